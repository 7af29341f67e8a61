package hit.db2;

import hit.db2sql.Db2PooledConnection;
import hit.db2sql.Db2Connection;

import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

/**
 * hit.db2 implementation of a connection pool datasource. Allows applications
 * to create pooled connections exposed by WebSphere, WebLogic, Tomcat, etc
 * 
 * Usually not called directly, called by Application Server.
 * 
 */
public class Db2ConnectionPoolDataSource extends Db2DataSource implements
    ConnectionPoolDataSource {
  // The maximum number of statements in one pooled connection
  private int maxStmt = 0;

  /**
   * Attempt to establish a database connection using the default user and
   * password.
   * 
   * @exception SQLException
   *              if a database-access error occurs
   * @return a PooledConnection object
   */
  public PooledConnection getPooledConnection() 
    throws SQLException 
    {
    constructURL();
    return getPooledConnection(null, null);
    }

  /**
   * Attempt to establish a database connection using the provided user and
   * password.
   * 
   * @param user
   *          the database user on whose behalf the connection is being made
   * @param password
   *          the user's password
   * @exception SQLException
   *              if a database-access error occurs
   * @return a PooledConnection object
   */
  public PooledConnection getPooledConnection ( String user, String password )
    throws SQLException 
    {
    traceOutThread("getPooledConnection(user,password)");
    constructURL();

    Properties info = new Properties();
    if (user != null) 
    {
      info.put("user", user);
    }

    if (password != null) 
    {
      info.put("password", password);
    }

    Db2PooledConnection result =
        new Db2PooledConnection( 
          new Db2Connection (Db2DataSource.driver, this.getURL(), info, null), this.maxStmt);
    traceOutThread("returned PooledConnection " + result);
    return result;
    }

  /**
   * Retrieve the Reference to the datasource
   */
  public Reference getReference() throws NamingException 
  {
    traceOutThread("getReference()");
    return (new Reference("hit.db2.Db2ConnectionPoolDataSource", new StringRefAddr("ref",
        this.getAllValues()), "hit.db2.Db2ConnectionPoolDataSource", null));
  }

  /**
   * Create a connectionpooldatasource instance
   */
  public Object getObjectInstance(Object refObj, Name name,
                                  Context nameCtx, Hashtable env)
      throws Exception 
  {
    traceOutThread("getObjectInstance(Object@"
        + Integer.toHexString(refObj.hashCode()) + ")");
    if (refObj instanceof Reference) 
    {
      Reference ref = (Reference) refObj;
      if (ref.getClassName().equals("hit.db2.Db2ConnectionPoolDataSource")) 
      {
        Db2ConnectionPoolDataSource db2ds = new Db2ConnectionPoolDataSource();
        db2ds.setAllValues((String) ref.get("ref").getContent());
        traceOutThread("getObjectInstance returned " + db2ds);
        return db2ds;
      }
    }
    return null;
  }

  protected void setMaxStmt ( int ms )
  {
    this.maxStmt = ms;
  }
  
  protected int getMaxStmt ()
  {
    return this.maxStmt;
  }
  
}
