/*
 * Implements the XA branch protocol on one Db2Connection. Each call looks up the context for the
 * XID, checks and advances its state, and leaves the wire exchange to a Db2XaSession created in
 * the constructor. The context is this resource's own when the XID is its current one; otherwise
 * it is the one registered in the shared static table, which may belong to another resource. start
 * registers a branch and end detaches it. prepare, then commit or rollback, finish it, and each of
 * these finishing paths clears the state, unbinds the XID, removes it from the table and marks the
 * connection's cursors ready.
 */
package hit.db2sql;

import java.sql.SQLException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class Db2XaResource
  extends Db2BaseXaResource
{
  public Db2XaResource(Db2Connection connection)
    throws Db2XaException
  {
    super(connection);
    try
    {
      // The session is created once and reused as this resource's context for every branch it
      // starts.
      context = new Db2XaSession(this);
    }
    catch (SQLException e)
    {
      throw new Db2XaException(e);
    }
  }
  
  public void commit(Xid xid, boolean onePhase)
    throws Db2XaException
  {
    if (connection.getTraceLevel() >= 2) {
      connection.trace("commit(" + xidToString(xid) + ", " + onePhase + ")", this);
    }
    checkXid(xid);
    Db2XaContext xaContext = null;
    boolean knownXid = true;
    if (sameXid(currentXid, xid)) {
      xaContext = context;
    } else {
      // An XID found neither as current nor in the table is still committed through this
      // resource's own session, but the state checks below are skipped.
      if ((xaContext = findContext(xid)) == null)
      {
        xaContext = context;
        knownXid = false;
      }
    }
    if (knownXid)
    {
      if (xaContext.resource.rollbackOnly) {
        throw new Db2XaException("[hitdb2] Invalid context, XID was marked for rollback (" + xaContext.connectionState + ")", XAException.XAER_PROTO);
      }
      // One-phase commit needs an ended branch (state 2) and two-phase commit needs a prepared one
      // (state 4); for example, commit(xid, true) after prepare fails with XAER_PROTO.
      if ((xaContext.connectionState != 2) && (xaContext.connectionState != 4)) {
        throw new Db2XaException("[hitdb2] Invalid context, transaction has not been ended or prepared (" + xaContext.connectionState + ")", XAException.XAER_PROTO);
      }
      if ((onePhase) && (xaContext.connectionState != 2)) {
        throw new Db2XaException("[hitdb2] Invalid context for one phase commit (" + xaContext.connectionState + ")", XAException.XAER_PROTO);
      }
      if ((!onePhase) && (xaContext.connectionState != 4)) {
        throw new Db2XaException("[hitdb2] Invalid context for commit (" + xaContext.connectionState + ")", XAException.XAER_PROTO);
      }
    }
    try
    {
      if (onePhase) {
        xaContext.commitOnePhase(xid);
      } else {
        xaContext.commit(xid);
      }
    }
    finally
    {
      // Runs even when the server call throws, so a failed commit still leaves the branch idle,
      // unbound and out of the table.
      xaContext.connectionState = 0;
      // Clears the XID on the resource that owns the context, which after a table hit may not be
      // this resource.
      xaContext.resource.currentXid = null;
      removeContext(xid);
      connection.setAllCursorsReady(true);
    }
  }
  
  public void end(Xid xid, int flags)
    throws Db2XaException
  {
    if (connection.getTraceLevel() >= 2) {
      connection.trace("end(" + xidToString(xid) + ", " + flagsToString(flags) + " - 0x" + ByteArrays.toHex(flags) + ")", this);
    }
    checkXid(xid);
    Db2XaContext xaContext = null;
    if (sameXid(currentXid, xid))
    {
      xaContext = context;
    }
    else
    {
      if ((xaContext = findContext(xid)) == null) {
        throw new Db2XaException("[hitdb2] Unrecognized end XID", XAException.XAER_NOTA);
      }
    }
    // Accepts an active (1), already ended (2) or suspended (11) branch.
    if ((xaContext.connectionState != 1) && (xaContext.connectionState != 2) && (xaContext.connectionState != 11)) {
      throw new Db2XaException("[hitdb2] Invalid context, transaction branch has not been started (" + xaContext.connectionState + ")", XAException.XAER_PROTO);
    }
    if (xaContext.resource.currentXid == null) {
      throw new Db2XaException("[hitdb2] Invalid context, no XID associated with this resource", XAException.XAER_PROTO);
    }
    if ((flags != XAResource.TMSUCCESS) && (flags != XAResource.TMFAIL) && (flags != XAResource.TMSUSPEND)) {
      throw new Db2XaException("[hitdb2] Invalid end flags 0x" + ByteArrays.toHex(flags) + ", valid: TMSUCCESS, TMFAIL or TMSUSPEND", XAException.XAER_INVAL);
    }
    // TMSUSPEND goes to the server as TMSUCCESS; only the local state records the suspension.
    int endFlags = (flags == XAResource.TMSUSPEND) ? XAResource.TMSUCCESS : flags;
    // The server is told only on TMFAIL or while the branch is still active; for example, suspend
    // followed by end(TMSUCCESS) sends one request and then just moves state 11 to 2.
    if ((flags == XAResource.TMFAIL) || ((xaContext.connectionState != 2) && (xaContext.connectionState != 11))) {
      xaContext.end(xid, endFlags);
    }
    // TMFAIL leaves the branch idle but marks its resource rollback-only, so prepare and commit
    // then reject it while rollback accepts it in any state.
    if (flags == XAResource.TMFAIL)
    {
      xaContext.connectionState = 0;
      xaContext.resource.rollbackOnly = true;
    }
    else if (flags == XAResource.TMSUSPEND)
    {
      xaContext.connectionState = 11;
    }
    else
    {
      xaContext.connectionState = 2;
    }
    if ((xaContext.resource.rollbackOnly) && (connection.getTraceLevel() >= 3)) {
      connection.trace("Mark transaction branch for rollback only", this);
    }
  }
  
  public synchronized void forget(Xid xid)
    throws Db2XaException
  {
    if (connection.getTraceLevel() >= 2) {
      connection.trace("forget(" + xidToString(xid) + ")", this);
    }
    checkXid(xid);
    // Passed straight to this resource's session, with no context lookup or state check.
    context.forget(xid);
  }
  
  public int getTransactionTimeout()
    throws Db2XaException
  {
    if (connection.getTraceLevel() >= 5) {
      connection.trace("getTransactionTimeout returns 0", this);
    }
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
    if (!(resource instanceof Db2XaResource)) {
      return false;
    }
    if (connection.getTraceLevel() >= 5) {
      connection.trace(((Db2XaResource)resource).managerId + " = " + managerId + " ?", this);
    }
    return ((Db2XaResource)resource).managerId == managerId;
  }
  
  public int prepare(Xid xid)
    throws Db2XaException
  {
    if (connection.getTraceLevel() >= 2) {
      connection.trace("prepare(" + xidToString(xid) + ")", this);
    }
    checkXid(xid);
    Db2XaContext xaContext;
    if (sameXid(currentXid, xid))
    {
      xaContext = context;
    }
    else
    {
      if ((xaContext = findContext(xid)) == null) {
        throw new Db2XaException("[hitdb2] Unrecognized prepare XID", XAException.XAER_NOTA);
      }
    }
    if (xaContext.resource.rollbackOnly) {
      throw new Db2XaException("[hitdb2] Invalid context, XID was marked for rollback (" + xaContext.connectionState + ")", XAException.XAER_PROTO);
    }
    // prepare needs a branch that is ended and not rollback-only.
    if (xaContext.connectionState != 2) {
      throw new Db2XaException("[hitdb2] Invalid context, transaction has not been ended (" + xaContext.connectionState + ")", XAException.XAER_PROTO);
    }
    int result = xaContext.prepare(xid);
    // A read-only vote finishes the branch here: it is cleaned up like a commit and its resource
    // is marked rollback-only; any other accepted result moves it to prepared (4).
    if (result == XAResource.XA_RDONLY)
    {
      if (connection.getTraceLevel() >= 3) {
        connection.trace("XA_RDONLY: " + result, this);
      }
      xaContext.resource.rollbackOnly = true;
      xaContext.connectionState = 0;
      xaContext.resource.currentXid = null;
      removeContext(xid);
      connection.setAllCursorsReady(true);
    }
    else
    {
      xaContext.connectionState = 4;
    }
    if (connection.getTraceLevel() >= 2) {
      connection.trace("prepare() returned " + result, this);
    }
    return result;
  }
  
  public Xid[] recover(int flags)
    throws Db2XaException
  {
    if (connection.getTraceLevel() >= 2)
    {
      connection.trace("recover(" + flags + ")", this);
      connection.trace("recover(" + flagsToString(flags) + " - 0x" + ByteArrays.toHex(flags) + ")", this);
    }
    // Accepts a start scan, an end scan, both together, or no flags; -5 is the value of
    // XAException.XAER_INVAL.
    if ((flags != XAResource.TMSTARTRSCAN) && (flags != XAResource.TMENDRSCAN) && (flags != (XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN)) && (flags != XAResource.TMNOFLAGS)) {
      throw new Db2XaException("[hitdb2] Invalid flag " + flags, -5);
    }
    return context.recover(flags);
  }
  
  public void rollback(Xid xid)
    throws Db2XaException
  {
    if (connection.getTraceLevel() >= 2) {
      connection.trace("rollback(" + xidToString(xid) + ")", this);
    }
    checkXid(xid);
    Db2XaContext xaContext = null;
    boolean knownXid = true;
    if (sameXid(currentXid, xid))
    {
      xaContext = context;
    }
    else
    {
      if ((xaContext = findContext(xid)) == null)
      {
        xaContext = context;
        knownXid = false;
      }
    }
    if (knownXid) {
      // Unlike commit, a rollback-only branch may be rolled back in any state; otherwise the
      // branch must be ended or prepared.
      if (!xaContext.resource.rollbackOnly) {
        if ((xaContext.connectionState != 2) && (xaContext.connectionState != 4)) {
          throw new Db2XaException("[hitdb2] Invalid context, transaction has not been ended or prepared (" + xaContext.connectionState + ")", XAException.XAER_PROTO);
        }
      }
    }
    try
    {
      xaContext.rollback(xid);
    }
    finally
    {
      xaContext.connectionState = 0;
      xaContext.resource.currentXid = null;
      removeContext(xid);
      connection.setAllCursorsReady(true);
      // Besides the cleanup that commit also does, rollback marks all cursors dirty.
      connection.setAllCursorsDirty(true);
    }
  }
  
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
  {
    if (connection.getTraceLevel() >= 2) {
      connection.trace("start(" + xidToString(xid) + ", " + flagsToString(flags) + " - 0x" + ByteArrays.toHex(flags) + ")", this);
    }
    checkXid(xid);
    // start uses this resource's own session, except for TMRESUME, which may pick up a suspended
    // branch registered by another resource.
    Db2XaContext xaContext = context;
    switch (flags)
    {
    case XAResource.TMJOIN: 
      // Rejoining the branch already bound here needs it ended or suspended and only reactivates
      // it; the XID is already in the table, so nothing is registered again.
      if (sameXid(xaContext.resource.currentXid, xid))
      {
        if ((xaContext.connectionState != 11) && (xaContext.connectionState != 2)) {
          throw new Db2XaException("[hitdb2] Invalid context, transaction was not ended or suspended ( state = " + xaContext.connectionState + ")", XAException.XAER_PROTO);
        }
        xaContext.start(xid, flags);
        xaContext.connectionState = 1;
        return;
      }
      // TMJOIN for a different XID needs an idle context and then takes the new-branch path below,
      // still sending the TMJOIN flag to the server.
      if (xaContext.connectionState != 0) {
        throw new Db2XaException("[hitdb2] Invalid context, transaction was started already (flags = TMJOIN) (state = " + xaContext.connectionState + ")", XAException.XAER_PROTO);
      }
      break;
    case XAResource.TMRESUME: 
      if (!sameXid(xaContext.resource.currentXid, xid))
      {
        if ((xaContext = findContext(xid)) == null) {
          throw new Db2XaException("[hitdb2] Unrecognized start resume XID", XAException.XAER_NOTA);
        }
      }
      if (xaContext.connectionState != 11) {
        throw new Db2XaException("[hitdb2] Invalid context, transaction was not suspended (" + xaContext.connectionState + ")", XAException.XAER_PROTO);
      }
      // Resume goes to the server as TMJOIN, and the branch becomes active again without changing
      // currentXid or the table.
      xaContext.start(xid, XAResource.TMJOIN);
      xaContext.connectionState = 1;
      return;
    case XAResource.TMNOFLAGS: 
      if (xaContext.connectionState != 0) {
        throw new Db2XaException("[hitdb2] Invalid context, transaction was started already (flags = TMNOFLAGS) (state = " + xaContext.connectionState + ")", XAException.XAER_PROTO);
      }
      break;
    default:
      throw new Db2XaException("[hitdb2] Invalid start flags 0x" + ByteArrays.toHex(flags) + ", valid: TMNOFLAGS", XAException.XAER_INVAL);
    }
    // New or joined branch: bind the XID to this resource's own context
    xaContext.resource.currentXid = xid;
    xaContext.start(xid, flags);
    xaContext.connectionState = 1;
    // A fresh branch clears any rollback-only mark left by an earlier TMFAIL or read-only prepare.
    xaContext.resource.rollbackOnly = false;
    putContext(xid, xaContext);
  }
}
