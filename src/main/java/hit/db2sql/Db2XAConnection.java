package hit.db2sql;

import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

/**
 * A pooled connection that takes part in distributed transactions. The XA resource follows the
 * connection's properties: "XA" uses the transaction log (LoggingXAResource), "XAMGR" the
 * server's XA manager (SimpleXAResource).
 */
public class Db2XAConnection extends Db2PooledConnection implements XAConnection
{
    private XAResource resource = null;

    public Db2XAConnection (Db2Connection connection)
    {
        super (connection, 0);
    }

    public synchronized XAResource getXAResource () throws SQLException
    {
        if (resource == null)
            try
            {
                resource = connection.getXaEnabled ()? (XAResource) new LoggingXAResource (connection) : new SimpleXAResource (connection);
            }
            catch (Db2XaException e)
            {
                throw new Db2SqlException (e.getMessage ());
            }

        return resource;
    }
}
