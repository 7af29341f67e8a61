/*
 * Hands out JDBC connections from a pool of Db2PooledConnection objects obtained from a
 * Db2ConnectionPoolDataSource, which setDataSourceName looks up in a JNDI context and which must
 * be set before getConnection. The first getConnection creates initialPoolSize pooled connections.
 * Later calls reuse an available one made with the same user and password, or create a new one
 * while the available and active totals stay below maxPoolSize. The class registers itself as
 * listener on every pooled connection it makes, so close and error events move a connection back
 * to the available list or close it and drop it. The size settings travel through a JNDI Reference
 * as a '+'-separated string written by getAllValues and read back by setAllValues.
 */
package hit.db2;

import hit.db2sql.Db2PooledConnection;
import hit.db2sql.Db2SqlException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;

public class Db2PooledDataSource extends Db2DataSource implements ConnectionEventListener {

    /**
     * Naming context that setDataSourceName uses to look up the pool data source.
     */
    Context context = null;
    /**
     * Stays null until setDataSourceName succeeds, and getConnection throws while it is null.
     */
    private Db2ConnectionPoolDataSource poolDataSource = null;
    /**
     * Idle pooled connections ready for reuse; each has an entry in madeFor that says which
     * credentials it serves.
     */
    private Vector availableConnections = new Vector();
    /**
     * Pooled connections whose logical connection has been handed out and not yet closed.
     */
    private Vector activeConnections = new Vector();
    // The user and password each pooled connection was made with (see credentials)
    private Hashtable madeFor = new Hashtable();

    /**
     * Setters ignore values below 1, so these defaults hold until a positive value is set;
     * maxIdleTime and propertyCycle cannot be set back to 0 once changed.
     */
    protected int initialPoolSize = 2;
    protected int minPoolSize = 5;
    protected int maxPoolSize = 10;
    protected int maxStatements = 0;
    protected int maxIdleTime = 0;
    protected int propertyCycle = 0;

    /**
     * Set only after fillInitialPool returns, so an exception during filling leaves it false and
     * the next getConnection tries to fill again.
     */
    protected boolean isInitPoolCreated = false;

    public Db2PooledDataSource() throws NamingException {
        // The empty string makes the String constructor choose the default factory.
        this("");
    }

    public Db2PooledDataSource(Hashtable jndiEnv) throws NamingException {
        traceOutThread("hit.db2.Db2PooledDataSource(java.util.Hashtable)");
        context = new InitialContext(jndiEnv);
    }

    public Db2PooledDataSource(Context context) throws NamingException {
        traceOutThread("hit.db2.Db2PooledDataSource(Context)");
        this.context = context;
    }

    // A null or empty factory name selects the default factory
    public Db2PooledDataSource(String initialContextFactoryName)
        throws NamingException {
        traceOutThread(new StringBuffer().append("hit.db2.Db2PooledDataSource(\"").append(initialContextFactoryName).append("\")").toString());
        Hashtable jndiEnv = new Hashtable();
        String defaultFactoryName = "hit.jndi.jdbccontext.JDBCNameContextFactory";
        // For example, both null and "" select the default factory, while any other name is passed
        // on unchanged.
        String factoryName =
            (initialContextFactoryName == null
                    || initialContextFactoryName.length() == 0)
                ? defaultFactoryName
                : initialContextFactoryName;
        jndiEnv.put(Context.INITIAL_CONTEXT_FACTORY, factoryName);
        context = new InitialContext(jndiEnv);
    }

    /**
     * Writes the same field as setMaxPoolSize, so the two setters replace each other's value.
     */
    public void setMaxConnections(int maxConnections) {
        if (maxConnections > 0) {
            maxPoolSize = maxConnections;
        }
    }

    /**
     * Writes the same field as setMinPoolSize.
     */
    public void setOptimalConnections(int optimalConnections) {
        if (optimalConnections > 0) {
            minPoolSize = optimalConnections;
        }
    }

    public int getMaxConnections() {
        return maxPoolSize;
    }

    public int getOptimalConnections() {
        return minPoolSize;
    }

    public void setInitialPoolSize(int argInitialPoolSize) {
        traceOutThread(new StringBuffer().append("setInitialPoolSize(").append(argInitialPoolSize).append(")").toString());
        if (argInitialPoolSize > 0) {
            initialPoolSize = argInitialPoolSize;
        }
    }

    public int getInitialPoolSize() {
        traceOutThread("getInitialPoolSize()");
        return initialPoolSize;
    }

    public void setMinPoolSize(int argMinPoolSize) {
        traceOutThread(new StringBuffer().append("setMinPoolSize(").append(argMinPoolSize).append(")").toString());
        if (argMinPoolSize > 0) {
            minPoolSize = argMinPoolSize;
        }
    }

    public int getMinPoolSize() {
        traceOutThread("getMinPoolSize()");
        return minPoolSize;
    }

    public void setMaxPoolSize(int argMaxPoolSize) {
        traceOutThread(new StringBuffer().append("setMaxPoolSize(").append(argMaxPoolSize).append(")").toString());
        if (argMaxPoolSize > 0) {
            maxPoolSize = argMaxPoolSize;
        }
    }

    public int getMaxPoolSize() {
        traceOutThread("getMaxPoolSize()");
        return maxPoolSize;
    }

    public void setMaxStatements(int argMaxStatements) {
        traceOutThread(new StringBuffer().append("setMaxStatements(").append(argMaxStatements).append(")").toString());
        // Zero is accepted here, unlike in the other size setters, and negative values are
        // ignored.
        if (argMaxStatements >= 0) {
            maxStatements = argMaxStatements;
        }
        // The value is forwarded only if the lookup has already happened; setDataSourceName does
        // not forward the stored value afterwards.
        if (poolDataSource != null) {
            poolDataSource.setMaxStmt(getMaxStatements());
        }
    }

    public int getMaxStatements() {
        traceOutThread("getMaxStatements()");
        return maxStatements;
    }

    public void setMaxIdleTime(int argMaxIdleTime) {
        traceOutThread(new StringBuffer().append("setMaxIdleTime(").append(argMaxIdleTime).append(")").toString());
        if (argMaxIdleTime > 0) {
            maxIdleTime = argMaxIdleTime;
        }
    }

    public int getMaxIdleTime() {
        traceOutThread("getMaxIdleTime()");
        return maxIdleTime;
    }

    public void setPropertyCycle(int argPropertyCycle) {
        traceOutThread(new StringBuffer().append("setPropertyCycle(").append(argPropertyCycle).append(")").toString());
        if (argPropertyCycle > 0) {
            propertyCycle = argPropertyCycle;
        }
    }

    public int getPropertyCycle() {
        traceOutThread("getPropertyCycle()");
        return propertyCycle;
    }

    public void setDataSourceName(String dataSourceName)
        throws NamingException {
        // The name is stored before the lookup, so it changes even when the lookup throws
        // NamingException or the cast fails.
        this.dataSourceName = dataSourceName;
        poolDataSource =
            (Db2ConnectionPoolDataSource) context.lookup(this.dataSourceName);
    }

    public Db2ConnectionPoolDataSource getPoolDataSource() {
        traceOutThread(new StringBuffer().append("getPoolDataSource() returned ").append(poolDataSource).toString());
        return poolDataSource;
    }

    public Connection getConnection() throws SQLException {
        return getConnection(null, null);
    }

    /**
     * Synchronized on this instance, so concurrent callers of this method run one at a time; the
     * event callbacks do not take this lock and rely on the Vector locks instead.
     */
    public synchronized Connection getConnection(
        String user,
        String password)
        throws SQLException {
        traceOutThread("getConnection(user,password)");

        if (poolDataSource == null) {
            throw new Db2SqlException(
                "A Db2ConnectionPoolDataSource object has not been set (by setDataSourceName)");
        }
        // If initial pool has not yet been created, then create it
        if (isInitPoolCreated == false){
            // The whole initial pool is created with the first caller's credentials, so only later
            // requests with those same credentials can reuse these connections.
            fillInitialPool(user,password);
            isInitPoolCreated = true;
        }

        Connection realConn = null;
        // Key for madeFor; null user or password yields the same key as a call with no
        // credentials.
        Object credentials = credentials(user, password);

        traceOutThread(
            new StringBuffer().append("Pool info, active: ")
                .append(activeConnections.size())
                .append(", avail: ")
                .append(availableConnections.size())
                .append(", max: ")
                .append(getMaxConnections())
                .toString());

        //fast-path; if an available connection made for the same credentials is available, use it
        Db2PooledConnection existingPooledConn = null;
        synchronized (availableConnections) {
            // Linear search that stops at the first idle connection whose recorded credentials are
            // equal.
            for (int i = 0; i < availableConnections.size() && existingPooledConn == null; i++) {
                if (credentials.equals(madeFor.get(availableConnections.elementAt(i)))) {
                    existingPooledConn =
                        (Db2PooledConnection) availableConnections.elementAt(i);
                }
            }
            // When nothing matched this removes nothing, because null is never added to the list.
            availableConnections.removeElement(existingPooledConn);
        }
        if (existingPooledConn != null) {
            synchronized (activeConnections) {
                activeConnections.addElement(existingPooledConn);
            }
            // Handing out the logical connection after moving the pooled one to the active list
            // keeps the close event consistent with the lists.
            realConn = existingPooledConn.getConnection();
            traceOutThread(
                new StringBuffer().append("Reuse from pool this connection: ")
                    .append(realConn)
                    .toString());
        } else {
            //otherwise we need a new one but can't have more than the max
            //we have no connections available, so if no more than max total connections are already allocated
            //(active + available), then allocate a new connection
            if ((availableConnections.size() + activeConnections.size())
                >= getMaxPoolSize()) {
                traceOutThread(
                    new StringBuffer().append("Pooled connection limit reached: ")
                        .append(getMaxConnections())
                        .toString());
                throw new Db2SqlException(
                    new StringBuffer().append("Pooled connection limit reached: ")
                        .append(getMaxConnections())
                        .toString());
            }

            traceOutThread("getting a new Db2PooledConnection...");
            Db2PooledConnection newPooledConn = null;
            // The same null test as in credentials, so the connection is created with exactly the
            // credentials under which it is recorded.
            if (user != null && password != null) {
                newPooledConn =
                    (Db2PooledConnection) poolDataSource.getPooledConnection(
                        user,
                        password);
            } else {
                newPooledConn =
                    (Db2PooledConnection) poolDataSource.getPooledConnection();
            }

            // Without this registration, closing the logical connection would never return the
            // pooled connection to the lists.
            newPooledConn.addConnectionEventListener(this);
            // Recorded before the connection is handed out so that a later request with equal
            // credentials can find it after it is closed.
            madeFor.put(newPooledConn, credentials);
            synchronized (activeConnections) {
                activeConnections.addElement(newPooledConn);
            }
            realConn = newPooledConn.getConnection();

            traceOutThread(
                new StringBuffer().append("Created new pooled connection: ")
                    .append(realConn)
                    .toString());
        }
        traceOutThread(
            new StringBuffer().append("Pool info, active: ")
                .append(activeConnections.size())
                .append(", avail: ")
                .append(availableConnections.size())
                .append(", max: ")
                .append(getMaxPoolSize())
                .toString());

        return realConn;
    }

    /** The key of madeFor for a user and password (empty for the defaults). */
    private static Object credentials(String user, String password) {
        // For example ("a","b") gives the list [a, b], while (null,"b") and (null,null) both give
        // the empty list; list equality compares elements, so equal strings from separate calls
        // match.
        return (user != null && password != null) ? Arrays.asList(user, password) : Arrays.asList();
    }

    /**
    * Fills the pool with the number of pooled connections set by initialPoolSize.
    *
    * @exception SQLException if a pooled connection cannot be created
    */
    private void fillInitialPool(String user, String password)
        throws SQLException {
            
        Db2PooledConnection initialConn;
        // For example initial 12 and max 10 lowers the stored initial size to 10, a change that
        // getAllValues later writes out.
        if (getInitialPoolSize() > getMaxPoolSize())
            setInitialPoolSize(getMaxPoolSize());

        traceOutThread(
            new StringBuffer().append("Creating initial pool of ")
                .append(getInitialPoolSize())
                .append(" connections...")
                .toString());

        int i = 0;
        // Each connection made here is registered as listener target and keyed by the caller's
        // credentials just as in getConnection, but goes straight to the available list.
        while (i < getInitialPoolSize()) {
            if (user != null && password != null) {
                initialConn =
                    (Db2PooledConnection) poolDataSource.getPooledConnection(
                        user,
                        password);
            } else {
                initialConn =
                    (Db2PooledConnection) poolDataSource.getPooledConnection();
            }
            initialConn.addConnectionEventListener(this);
            madeFor.put(initialConn, credentials(user, password));
            synchronized (availableConnections) {
                availableConnections.addElement(initialConn);
                i++;
            }
        }

    }

    /**
     * Called by a pooled connection when its logical connection is closed.
     */
    public void connectionClosed(ConnectionEvent event) {
        Db2PooledConnection connectionInUse =
            (Db2PooledConnection) event.getSource();

        traceOutThread(
            new StringBuffer().append(
                "connectionClosed(").append(
                connectionInUse).append(
                ")").toString());

        try {

            // With min 5, a total of 6 and at least one active connection closes this one; a total
            // of 5 keeps it; a connection reported invalid is closed whatever the counts.
            if (((availableConnections.size() + activeConnections.size())
                > getMinPoolSize()
                && activeConnections.size() > 0)
                    || connectionInUse.isConnectionInvalid()) {
                // If close throws, the steps below are skipped, so the connection stays in the
                // active list and in madeFor while the error is printed.
                connectionInUse.close();
                synchronized (activeConnections) {
                    activeConnections.removeElement(connectionInUse);
                }
                madeFor.remove(connectionInUse);

                traceOutThread(
                    "REMOVE closed connection from pool");

                //recycle the connection object
            } else {
                // Its madeFor entry is kept, so getConnection can match it again by credentials.
                synchronized (availableConnections) {
                    availableConnections.addElement(connectionInUse);
                }
                synchronized (activeConnections) {
                    activeConnections.removeElement(connectionInUse);
                }

                traceOutThread(
                    "RECYCLE closed connection back to pool");
            }

            traceOutThread(
                new StringBuffer().append("Pool info, active: ")
                    .append(activeConnections.size())
                    .append(", avail: ")
                    .append(availableConnections.size())
                    .append(", max: ")
                    .append(getMaxPoolSize())
                    .toString());
        } catch (SQLException e) {
            // Errors are printed rather than thrown because the listener method declares no
            // checked exception.
            System.err.println(e);
        }
    }

    /**
     * A connection reporting an error is always closed and dropped, never returned to the
     * available list.
     */
    public void connectionErrorOccurred(ConnectionEvent event) {
        Db2PooledConnection connectionInError =
            (Db2PooledConnection) event.getSource();
        traceOutThread(
            new StringBuffer().append("connectionErrorOccurred(")
                .append(connectionInError)
                .append(") - close the connection")
                .toString());

        try {
            connectionInError.close();
            synchronized (activeConnections) {
                activeConnections.removeElement(connectionInError);
            }
            madeFor.remove(connectionInError);

            // The event's exception is printed only after the cleanup above succeeds.
            SQLException e = event.getSQLException();
            System.err.println(e);
        } catch (SQLException e) {
            System.err.println(e);
        }
    }

    public int getActiveConnectionCount() {
        return activeConnections.size();
    }

    public int getAvailableConnectionCount() {
        return availableConnections.size();
    }

    public String getAllValues() {
        // Eight fields in a fixed order that setAllValues reads back token by token.
        String separator = "+";
        String allValues =
            Db2DataSource.escapeValue(dataSourceName)
                + separator
                + Db2DataSource.escapeValue(description)
                + separator
                + Db2DataSource.escapeValue(
                    String.valueOf(maxPoolSize))
                + separator
                + Db2DataSource.escapeValue(
                    String.valueOf(minPoolSize))
                + separator
                + Db2DataSource.escapeValue(
                    String.valueOf(initialPoolSize))
                + separator
                + Db2DataSource.escapeValue(
                    String.valueOf(maxStatements))
                + separator
                + Db2DataSource.escapeValue(
                    String.valueOf(maxIdleTime))
                + separator
                + Db2DataSource.escapeValue(
                    String.valueOf(propertyCycle));
        return allValues;
    }

    public void setAllValues(String allValues) throws NamingException {
        String separator = "+";
        // StringTokenizer skips empty tokens; fewer than eight tokens make nextToken throw
        // NoSuchElementException, and a non-numeric size makes Integer.parseInt throw
        // NumberFormatException.
        StringTokenizer st = new StringTokenizer(allValues, separator);
        String curValue;
        // The order of the values below must match exactly the order returned in getAllValues() above
        if (!(curValue = st.nextToken()).equals("n-u-l-l")) {
            // Performs the JNDI lookup on this object's context, so restoring values needs that
            // context to be reachable; NamingException propagates.
            setDataSourceName(Db2DataSource.unescapeValue(curValue));
        }
        if (!(curValue = st.nextToken()).equals("n-u-l-l")) {
            setDescription(Db2DataSource.unescapeValue(curValue));
        }
        // Values below 1 pass through the setters' checks and are ignored, leaving the defaults.
        if (!(curValue = st.nextToken()).equals("n-u-l-l")) {
            setMaxPoolSize(Integer.parseInt(curValue));
        }
        if (!(curValue = st.nextToken()).equals("n-u-l-l")) {
            setMinPoolSize(Integer.parseInt(curValue));
        }
        if (!(curValue = st.nextToken()).equals("n-u-l-l")) {
            setInitialPoolSize(Integer.parseInt(curValue));
        }
        if (!(curValue = st.nextToken()).equals("n-u-l-l")) {
            // Comes after setDataSourceName, so the restored value is forwarded to the pool data
            // source found by that lookup.
            setMaxStatements(Integer.parseInt(curValue));
        }
        if (!(curValue = st.nextToken()).equals("n-u-l-l")) {
            setMaxIdleTime(Integer.parseInt(curValue));
        }
        if (!(curValue = st.nextToken()).equals("n-u-l-l")) {
            setPropertyCycle(Integer.parseInt(curValue));
        }
    }

    public Reference getReference() throws NamingException {
        traceOutThread("getReference()");
        String cname = "hit.db2.Db2PooledDataSource";
        String type = "hit.db2.Db2PooledDataSource";
        // No factory class is named; the class name alone is what getObjectInstance checks.
        String stFactory = null;
        Reference ref =
            new Reference(cname, new StringRefAddr("ref", getAllValues()), type, stFactory);

        return ref;
    }

    public Object getObjectInstance(
        Object refObj,
        Name n,
        Context ctx,
        Hashtable env)
        throws Exception {
        traceOutThread( new StringBuffer().append("getObjectInstance(Object@").append(Integer.toHexString(refObj.hashCode())).append(")").toString());
        if (refObj instanceof Reference) {
            Reference ref = (Reference) refObj;
            if (ref.getClassName().equals("hit.db2.Db2PooledDataSource")) {
                // Built with the default factory context; the ctx and env arguments are not used.
                Db2PooledDataSource newDataSource = new Db2PooledDataSource();
                newDataSource.setAllValues(
                    (String) ref.get("ref").getContent());
                return newDataSource;
            } else {
                // Null tells the JNDI caller that this factory cannot build the referenced object.
                return null;
            }

        } else {
            return null;
        }

    }

}
