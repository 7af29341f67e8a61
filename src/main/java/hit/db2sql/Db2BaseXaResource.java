/*
 * Holds the XA state and helpers shared by the driver's resource managers. Each instance takes a
 * unique manager id from a static counter under a static lock. A static table maps each started
 * XID to the context running it, so any resource can find a branch that another resource
 * registered. The instance fields track the XID bound to this resource's own context and whether
 * its branch must roll back. Static helpers compare XIDs by content, render XIDs and XA flags for
 * tracing, and scan the static slot array for heuristic outcomes. The XA operations other than
 * isSameRM do nothing or return fixed values here, and Db2XaResource overrides them.
 */
package hit.db2sql;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class Db2BaseXaResource
  implements XAResource
{
  int managerId;
  Db2Connection connection;
  Xid currentXid = null;
  Db2XaContext context = null;
  /**
   * Static, so every resource in the JVM shares it; it is keyed by the Xid objects passed to
   * start, so get and remove depend on those objects' own equals and hashCode.
   */
  static Hashtable contexts = new Hashtable();
  boolean rollbackOnly = false;
  /**
   * Guards nextId only; synchronized instance methods lock the resource itself, and static
   * synchronized helpers lock the class.
   */
  static Object lock = new Object();
  /**
   * Next manager id to hand out; the first resource built gets 40961, the second 40962, and so on.
   */
  static int nextId = 40961;
  static Db2ResourceSlot[] slots = null;
  int reserved = 0;
  
  public Db2BaseXaResource(Db2Connection connection)
    throws Db2XaException
  {
    this.connection = connection;
    synchronized (lock)
    {
      managerId = (nextId++);
      if (connection.getTraceLevel() >= 5) {
        connection.trace("NEW RESOURCE MANAGER ID: " + managerId, this);
      }
    }
  }
  
  public void commit(Xid xid, boolean onePhase)
    throws Db2XaException
  {}
  
  public void end(Xid xid, int flags)
    throws Db2XaException
  {}
  
  public synchronized void forget(Xid xid)
    throws Db2XaException
  {}
  
  public int getTransactionTimeout()
    throws Db2XaException
  {
    return 0;
  }
  
  public boolean isSameRM(XAResource resource)
    throws Db2XaException
  {
    if (connection.getTraceLevel() >= 2) {
      connection.trace("isSameRM(" + resource + ")", this);
    }
    if (resource == null) {
      return false;
    }
    if (!(resource instanceof Db2BaseXaResource)) {
      return false;
    }
    if (connection.getTraceLevel() >= 5) {
      connection.trace(((Db2BaseXaResource)resource).managerId + " = " + managerId + " ?", this);
    }
    // Ids come from the shared counter, so two separately constructed resources never compare
    // equal here.
    return ((Db2BaseXaResource)resource).managerId == managerId;
  }
  
  public int prepare(Xid xid)
    throws Db2XaException
  {
    return 0;
  }
  
  public Xid[] recover(int flags)
    throws Db2XaException
  {
    return null;
  }
  
  public void rollback(Xid xid)
    throws Db2XaException
  {}
  
  public boolean setTransactionTimeout(int seconds)
    throws Db2XaException
  {
    if (connection.getTraceLevel() >= 2) {
      connection.trace("setTransactionTimeout() always returns false", this);
    }
    return false;
  }
  
  public void start(Xid xid, int flags)
    throws Db2XaException
  {}
  
  public String toString()
  {
    return getClass().getName() + "[ResMgrID=" + managerId + "]";
  }
  
  public void checkXid(Xid xid)
    throws Db2XaException
  {
    if (xid == null) {
      throw new Db2XaException("[hitdb2] Null XID", XAException.XAER_INVAL);
    }
  }
  
  public static String xidToString(Xid xid)
  {
    if (xid == null) {
      return "[Null XID]";
    }
    // The format id, global transaction id and branch qualifier are joined by dashes, with both
    // byte arrays shown as hex.
    return "[XID " + xid.getFormatId() + "-" + ByteArrays.toHex(xid.getGlobalTransactionId()) + "-" + ByteArrays.toHex(xid.getBranchQualifier()) + "]";
  }
  
  /**
   * Compares by content: format id, then global id bytes, then branch qualifier bytes; a null on
   * either side gives false, so two null XIDs are not the same.
   */
  public static boolean sameXid(Xid first, Xid second)
  {
    if ((first == null) || (second == null)) {
      return false;
    }
    if (first.getFormatId() != second.getFormatId()) {
      return false;
    }
    if (!java.util.Arrays.equals(first.getGlobalTransactionId(), second.getGlobalTransactionId())) {
      return false;
    }
    return java.util.Arrays.equals(first.getBranchQualifier(), second.getBranchQualifier());
  }
  
  static void putContext(Xid xid, Db2XaContext xaContext)
  {
    contexts.put(xid, xaContext);
  }
  
  static Db2XaContext findContext(Xid xid)
  {
    return (Db2XaContext)contexts.get(xid);
  }
  
  static void removeContext(Xid xid)
  {
    contexts.remove(xid);
  }
  
  /**
   * Unlike findContext, this matches keys by content through sameXid, so an equal-valued Xid of
   * another class is still found; it walks every key.
   */
  static boolean containsXid(Xid xid)
  {
    for (Enumeration keys = contexts.keys(); keys.hasMoreElements();)
    {
      Xid key = (Xid)keys.nextElement();
      if (sameXid(key, xid)) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Returns the index of the first non-null slot whose XID matches by content, or -1 when the
   * array or XID is null or nothing matches.
   */
  static synchronized int findSlot(Db2ResourceSlot[] slotArray, Xid xid)
  {
    if ((slotArray == null) || (xid == null)) {
      return -1;
    }
    for (int i = 0; i < slotArray.length; i++) {
      if ((slotArray[i] != null) && (sameXid(slotArray[i].xid, xid))) {
        return i;
      }
    }
    return -1;
  }
  
  /**
   * A null or empty array counts as all null.
   */
  static synchronized boolean allNull(Object[] array)
  {
    if (array != null) {
      for (int i = 0; i < array.length; i++) {
        if (array[i] != null) {
          return false;
        }
      }
    }
    return true;
  }
  
  /**
   * Any slot matching the XID signals a heuristic outcome: state code 31 maps to XA_HEURCOM and
   * every other code to XA_HEURRB; no slots or no match returns normally.
   */
  public synchronized void checkSlotError(Xid xid)
    throws Db2XaException
  {
    if (slots == null) {
      return;
    }
    int index = findSlot(slots, xid);
    if (index < 0) {
      return;
    }
    if (slots[index].stateCode == 31) {
      throw new Db2XaException(XAException.XA_HEURCOM);
    }
    throw new Db2XaException(XAException.XA_HEURRB);
  }
  
  /**
   * Only single known flags get a name; combined values such as TMSTARTRSCAN | TMENDRSCAN, or
   * unknown values, give an empty string, which is why callers also trace the hex value.
   */
  public static String flagsToString(int flags)
  {
    switch (flags)
    {
    case XAResource.TMNOFLAGS: 
      return "TMNOFLAGS";
    case XAResource.TMJOIN: 
      return "TMJOIN";
    case XAResource.TMENDRSCAN: 
      return "TMENDRSCAN";
    case XAResource.TMSTARTRSCAN: 
      return "TMSTARTRSCAN";
    case XAResource.TMSUSPEND: 
      return "TMSUSPEND";
    case XAResource.TMSUCCESS: 
      return "TMSUCCESS";
    case XAResource.TMRESUME: 
      return "TMRESUME";
    case XAResource.TMFAIL: 
      return "TMFAIL";
    case XAResource.TMONEPHASE: 
      return "TMONEPHASE";
    }
    return "";
  }
}
