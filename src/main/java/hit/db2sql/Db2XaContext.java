/*
 * Base for the per-resource XA context: a HitStatement on the owning resource's connection that
 * holds the branch state Db2XaResource checks; its XA operations do nothing, and Db2XaSession
 * sends the real requests.
 */
package hit.db2sql;

import java.io.IOException;
import java.sql.SQLException;

import javax.transaction.xa.Xid;

public class Db2XaContext
  extends HitStatement
{
  /**
   * Set by Db2XaResource: 0 idle, 1 after start, 2 after a successful end, 11 after suspend, 4
   * after prepare.
   */
  int connectionState = 0;
  Db2BaseXaResource resource;
  UowId uowId;
  Db2ResourceSlot slot;
  
  public Db2XaContext(Db2BaseXaResource resource)
    throws SQLException
  {
    super(resource.connection);
    this.resource = resource;
  }
  
  /**
   * Closes the streams after each request; an IOException becomes an XAException with XAER_RMFAIL.
   */
  public void release()
    throws Db2XaException
  {
    try
    {
      super.closeStreams();
    }
    catch (IOException e)
    {
      throw new Db2XaException(e);
    }
  }
  
  public void start(Xid xid, int flags)
    throws Db2XaException
  {}
  
  public int prepare(Xid xid)
    throws Db2XaException
  {
    return 0;
  }
  
  public void commit(Xid xid)
    throws Db2XaException
  {}
  
  public void commitOnePhase(Xid xid)
    throws Db2XaException
  {}
  
  public void end(Xid xid, int flags)
    throws Db2XaException
  {}
  
  public void forget(Xid xid)
    throws Db2XaException
  {}
  
  public void rollback(Xid xid)
    throws Db2XaException
  {}
  
  public Xid[] recover(int flags)
    throws Db2XaException
  {
    return null;
  }
}
