package hit.db2sql;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Vector;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEvent;
import javax.sql.StatementEventListener;

/**
 * A physical connection held by a pool. getConnection hands out a logical handle: closing the handle
 * tells the listeners (connectionClosed) and keeps the physical connection open; an SQLException of
 * SQLState class 08 (connection failure) tells them connectionErrorOccurred. Prepared statements
 * made through the handle are PreparedStatementWrappers; up to maxStmt of them are kept when
 * closed and handed out again for the same SQL and result set attributes.
 */
public class Db2PooledConnection implements PooledConnection
{
    /** Marks a result set attribute that the prepareStatement call did not give. */
    static final int NOT_SET = -1;

    protected Db2Connection connection;
    protected int maxStmt;
    protected boolean invalid = false;

    private Handle handle = null;
    /** The logical connection last handed out, which the statement wrappers give as their connection. */
    Connection logical = null;
    private int statementCount = 0;
    private Vector cache = new Vector();
    private Vector listeners = new Vector();
    private Vector statementListeners = new Vector();

    public Db2PooledConnection (Db2Connection connection, int maxStmt)
    {
        this.connection = connection;
        this.maxStmt = maxStmt;
    }

    /** The logical connection: a proxy whose calls go to the physical connection. */
    private class Handle implements InvocationHandler
    {
        boolean closed = false;

        public Object invoke (Object proxy, Method method, Object[] args) throws Throwable
        {
            String name = method.getName ();

            if (method.getDeclaringClass () == Object.class)
                return name.equals ("equals")? Boolean.valueOf (proxy == args[0]) :
                       name.equals ("hashCode")? (Object) Integer.valueOf (System.identityHashCode (proxy)) : "Handle of " + connection;

            if (name.equals ("isClosed"))
                return Boolean.valueOf (closed || connection.isClosed ());

            if (closed)
            {
                if (name.equals ("close"))
                    return null;
                throw new Db2SqlException ("The connection handle was closed", "08003");
            }

            if (name.equals ("close"))
            {
                closed = true;
                fireConnectionEvent (null);
                return null;
            }

            try
            {
                // prepareStatement (sql [, type, concurrency [, holdability]]) goes through the cache
                if (name.equals ("prepareStatement") && args.length != 2)
                    return prepareStatement (args);

                return method.invoke (connection, args);
            }
            catch (InvocationTargetException e)
            {
                throw fatal (e.getCause ());
            }
            catch (SQLException e)
            {
                throw fatal (e);
            }
        }
    }

    /** Fires connectionErrorOccurred when t is a connection failure, and returns it. */
    Throwable fatal (Throwable t)
    {
        if (t instanceof SQLException &&
            ((SQLException) t).getSQLState () != null &&
            ((SQLException) t).getSQLState ().startsWith ("08"))
        {
            invalid = true;
            fireConnectionEvent ((SQLException) t);
        }
        return t;
    }

    public synchronized Connection getConnection () throws SQLException
    {
        if (connection.isClosed ())
            throw new Db2SqlException ("The pooled connection was closed", "08003");

        // A new handle closes the one handed out before.
        if (handle != null)
            handle.closed = true;

        handle = new Handle ();
        logical = (Connection) Proxy.newProxyInstance (Connection.class.getClassLoader (), new Class[] { Connection.class }, handle);
        return logical;
    }

    public synchronized void close () throws SQLException
    {
        if (handle != null)
            handle.closed = true;

        for (int i = 0; i < cache.size (); ++i)
            ((PreparedStatementWrapper) cache.elementAt (i)).closeStatement ();
        cache.removeAllElements ();

        connection.close ();
    }

    public boolean isConnectionInvalid ()
    {
        return invalid || connection.isClosed ();
    }

    Db2Connection getPhysicalConnection ()
    {
        return connection;
    }

    /** Takes a cached statement made for the same arguments, or prepares a new one. */
    synchronized PreparedStatement prepareStatement (Object[] args) throws SQLException
    {
        String sql = (String) args[0];
        int type = (args.length > 1)? ((Integer) args[1]).intValue () : NOT_SET;
        int concurrency = (args.length > 2)? ((Integer) args[2]).intValue () : NOT_SET;
        int holdability = (args.length > 3)? ((Integer) args[3]).intValue () : NOT_SET;

        for (int i = 0; i < cache.size (); ++i)
        {
            PreparedStatementWrapper ps = (PreparedStatementWrapper) cache.elementAt (i);

            if (ps.sql.equals (sql) && ps.getResultSetType () == type &&
                ps.getResultSetConcurrency () == concurrency && ps.getResultSetHoldability () == holdability)
            {
                cache.removeElementAt (i);
                ps.clearParameters ();
                return ps;
            }
        }

        if (args.length == 1)
            return new PreparedStatementWrapper (this, ++statementCount, sql);
        if (args.length == 3)
            return new PreparedStatementWrapper (this, ++statementCount, sql, type, concurrency);
        return new PreparedStatementWrapper (this, ++statementCount, sql, type, concurrency, holdability);
    }

    /** Called when a statement wrapper is closed: keeps it in the cache while there is room. */
    synchronized void releaseStatement (PreparedStatementWrapper statement) throws SQLException
    {
        if (cache.contains (statement))
            return;

        if (cache.size () < maxStmt && !isConnectionInvalid ())
            cache.addElement (statement);
        else
            statement.closeStatement ();

        StatementEvent event = new StatementEvent (this, statement);
        Object[] targets = statementListeners.toArray ();
        for (int i = 0; i < targets.length; ++i)
            ((StatementEventListener) targets[i]).statementClosed (event);
    }

    /** Tells the listeners that the handle was closed (e == null) or that e broke the connection. */
    void fireConnectionEvent (SQLException e)
    {
        ConnectionEvent event = (e == null)? new ConnectionEvent (this) : new ConnectionEvent (this, e);
        Object[] targets = listeners.toArray ();

        for (int i = 0; i < targets.length; ++i)
            if (e == null)
                ((ConnectionEventListener) targets[i]).connectionClosed (event);
            else
                ((ConnectionEventListener) targets[i]).connectionErrorOccurred (event);
    }

    public void addConnectionEventListener (ConnectionEventListener listener)
    {
        listeners.addElement (listener);
    }

    public void removeConnectionEventListener (ConnectionEventListener listener)
    {
        listeners.removeElement (listener);
    }

    public void addStatementEventListener (StatementEventListener listener)
    {
        statementListeners.addElement (listener);
    }

    public void removeStatementEventListener (StatementEventListener listener)
    {
        statementListeners.removeElement (listener);
    }
}
