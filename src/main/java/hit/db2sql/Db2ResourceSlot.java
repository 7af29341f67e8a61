/*
 * Plain record of one branch that the transaction context fills and xaLog stores.
 */
package hit.db2sql;

public class Db2ResourceSlot
{
  public long position;
  public int stateCode;
  public long timestamp;
  public XaId xid;
  public UowId uowId;
  public SyncLog primaryHost;
  public SyncLog secondaryHost;
}
