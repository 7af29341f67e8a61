/*
 * Implements the XA resource protocol on a Db2 connection, following each branch through a context
 * whose numeric connectionState moves from start through end and prepare to commit or rollback,
 * and backing recovery with a log file. Each call first picks the branch's context: the resource's
 * own context when the XID is the one currently associated, otherwise the one found by
 * findContext. It then checks the state and hands the real work to the context. commit, rollback
 * and a read-only prepare drop the association and the registered context and mark all connection
 * cursors ready. recover resolves logged units of work by resync before reporting logged XIDs,
 * which forget then retires one at a time.
 */
package hit.db2sql;

import java.io.IOException;
import java.sql.SQLException;

import javax.transaction.xa.Xid;

// Context states: 0 idle, 1 started, 2 ended, 4 prepared, 11 suspended
public class LoggingXAResource extends Db2BaseXaResource
{
    /**
     * The context is built after the superclass constructor has run, because it is handed this
     * resource; an SQLException from building it is rethrown wrapped as a Db2XaException.
     */
    public LoggingXAResource (Db2Connection connection) throws Db2XaException
    {
        super (connection);

        try
        {
            context = new LoggingTransactionContext (this);
        }
        catch (SQLException e)
        {
            throw new Db2XaException (e);
        }
    }

    public void commit (Xid xid, boolean onePhase) throws Db2XaException
    {
        if (connection.getTraceLevel () >= 2)
            connection.trace ("commit(" + xidToString (xid) + ", " + onePhase + ")", this);

        checkXid (xid);
        // Both checks run before the context lookup, so they also apply to XIDs this resource has
        // no context for.
        checkSlotError (xid);

        Db2XaContext ctx;

        // The currently associated XID is matched first; any other XID has to be found through
        // findContext, and an unknown one fails with XAER_NOTA.
        if (sameXid (currentXid, xid))
            ctx = context;
        else
        {
            ctx = findContext (xid);

            if (ctx == null)
                throw new Db2XaException ("[hitdb2] Unrecognized commit XID", javax.transaction.xa.XAException.XAER_NOTA);
        }

        // A branch ended with TMFAIL is refused here with XAER_PROTO, so the only way to finish it
        // is rollback.
        if (ctx.resource.rollbackOnly)
            throw new Db2XaException ("[hitdb2] Invalid context, XID was marked for rollback (" + ctx.connectionState + ")",
                                      javax.transaction.xa.XAException.XAER_PROTO); 

        if (ctx.connectionState != 2 &&
            ctx.connectionState != 4)
            throw new Db2XaException ("[hitdb2] Invalid context, transaction has not been ended or prepared (" + ctx.connectionState + ")",
                                      javax.transaction.xa.XAException.XAER_PROTO); 

        // onePhase must match the state: a one-phase commit needs state 2 (ended, not prepared)
        // and a two-phase commit needs state 4, so commit(xid, true) after a prepare fails with
        // XAER_PROTO.
        if (onePhase && ctx.connectionState != 2)
            throw new Db2XaException ("[hitdb2] Invalid context for one phase commit (" + ctx.connectionState + ")",
                                      javax.transaction.xa.XAException.XAER_PROTO); 

        if (!onePhase && ctx.connectionState != 4)
            throw new Db2XaException ("[hitdb2] Invalid context for commit (" + ctx.connectionState + ")",
                                      javax.transaction.xa.XAException.XAER_PROTO); 

        try
        {
            if (onePhase)
                ctx.commitOnePhase (xid);
            else
                ctx.commit (xid);
        }
        finally
        {
            // The cleanup runs even when the context's commit throws, so the branch is set back to
            // 0, its association and registration are dropped, and the cursors are readied
            // whatever the outcome.
            if (ctx != null)
            {
                ctx.connectionState = 0;
                ctx.resource.currentXid = null;
            }
            removeContext (xid);
            connection.setAllCursorsReady (true);
        }
    }

    /**
     * Dissociates the branch from the resource. Flags must be TMSUCCESS, TMFAIL or TMSUSPEND;
     * TMSUSPEND moves the state to 11 so that a start with TMRESUME can reattach it, and the other
     * two move it to 2, the state prepare and a one-phase commit expect.
     */
    public void end (Xid xid, int flags) throws Db2XaException
    {
        if (connection.getTraceLevel () >= 2)
            connection.trace ("end(" + xidToString (xid) + ", " + flagsToString (flags) + " - 0x" + ByteArrays.toHex (flags) + ")", this);

        checkXid (xid);
        Db2XaContext ctx;

        if (sameXid (currentXid, xid))
            ctx = context;
        else
        {
            ctx = findContext (xid);

            if (ctx == null)
                throw new Db2XaException ("[hitdb2] Unrecognized end XID", javax.transaction.xa.XAException.XAER_NOTA);
        }

        // State 2 is accepted as well, so calling end again on an already ended branch passes this
        // check.
        if (ctx.connectionState != 1 &&
            ctx.connectionState != 2 &&
            ctx.connectionState != 11)
            throw new Db2XaException ("[hitdb2] Invalid context, transaction branch has not been started (" + ctx.connectionState + ")",
                                      javax.transaction.xa.XAException.XAER_PROTO); 

        if (ctx.resource.currentXid == null)
            throw new Db2XaException ("[hitdb2] Invalid context, no XID associated with this resource",
                                      javax.transaction.xa.XAException.XAER_PROTO); 

        if (flags != javax.transaction.xa.XAResource.TMSUCCESS &&
            flags != javax.transaction.xa.XAResource.TMFAIL &&
            flags != javax.transaction.xa.XAResource.TMSUSPEND)
            throw new Db2XaException ("[hitdb2] Invalid end flags 0x" + ByteArrays.toHex (flags) + ", valid: TMSUCCESS, TMFAIL or TMSUSPEND",
                                      javax.transaction.xa.XAException.XAER_INVAL); 

        // The context's end runs before the state changes, so if it throws, the state stays as it
        // was.
        ctx.end (xid, flags);
        ctx.connectionState = (flags == javax.transaction.xa.XAResource.TMSUSPEND)? 11 : 2;
        // rollbackOnly is reassigned on every end, so only the flags of the latest end decide
        // whether the branch is marked.
        ctx.resource.rollbackOnly = (flags == javax.transaction.xa.XAResource.TMFAIL);

        if (ctx.resource.rollbackOnly &&
            connection.getTraceLevel () >= 3)
            connection.trace ("Mark transaction branch for rollback only", this);
    }

    /**
     * Clears one heuristic entry that recover loaded into slots: the matching slot's state code is
     * set to 0, its log record is rewritten, and then the slot is removed from the array.
     */
    public synchronized void forget (Xid xid) throws Db2XaException
    {
        if (connection.getTraceLevel () >= 2)
            connection.trace ("forget(" + xidToString (xid) + ")", this);

        checkXid (xid);

        // With no slots loaded, no XID can be forgotten, so recover must run first.
        if (slots == null)
            throw new Db2XaException ("[hitdb2] Invalid forget XID", javax.transaction.xa.XAException.XAER_NOTA);

        int index = findSlot (slots, xid);

        if (index < 0)
            throw new Db2XaException ("[hitdb2] Invalid forget XID", javax.transaction.xa.XAException.XAER_NOTA);

        // The code is set before the rewrite so the log record carries the cleared state; if the
        // rewrite fails, the slot stays in the array with code 0 already set.
        slots[index].stateCode = 0;
    
        try
        {
            XaLog.rewriteRecord (slots[index]);
        }
        catch (java.io.IOException ioe)
        {
            throw new Db2XaException ("[hitdb2] Error updating log file. " + ioe);
        }

        if (connection.getTraceLevel () >= 5)
            connection.log ("FORGOT " + slots[index].xid);

        slots[index] = null;

        // Once every slot is null the array itself is dropped, so later forget calls fail with
        // XAER_NOTA until recover loads the records again.
        if (allNull (slots))
            slots = null;
    }

    /**
     * Transaction timeouts are not supported: 0 is returned here and setTransactionTimeout
     * declines every value.
     */
    public int getTransactionTimeout () throws Db2XaException
    {
        if (connection.getTraceLevel () >= 5)
            connection.trace ("getTransactionTimeout returns 0", this);

        return 0;
    }

    /**
     * Two resources count as one resource manager only when both are LoggingXAResource instances
     * with an equal managerId; null or any other XAResource type gives false.
     */
    public boolean isSameRM (javax.transaction.xa.XAResource xares) throws Db2XaException
    {
        if (connection.getTraceLevel () >= 2)
            connection.trace ("isSameRM(" + xares + ")", this);

        if (xares == null)
            return false;

        if (!(xares instanceof LoggingXAResource))
            return false;

        if (connection.getTraceLevel () >= 5)
            connection.trace (((LoggingXAResource)xares).managerId + " = " + managerId + " ?", this);

        if (((LoggingXAResource)xares).managerId == managerId)
            return true;
        else
            return false;
    }

    /**
     * Votes on a branch that has been ended: it must be in state 2 and not marked rollback-only,
     * otherwise the call fails with XAER_PROTO.
     */
    public int prepare (Xid xid) throws Db2XaException
    {
        if (connection.getTraceLevel () >= 2)
            connection.trace ("prepare(" + xidToString (xid) + ")", this);

        checkXid (xid);
        checkSlotError (xid);

        Db2XaContext ctx;

        if (sameXid (currentXid, xid))
            ctx = context;
        else
        {
            ctx = findContext (xid);

            if (ctx == null)
                throw new Db2XaException ("[hitdb2] Unrecognized prepare XID", javax.transaction.xa.XAException.XAER_NOTA);
        }

        if (ctx.connectionState != 2)
            throw new Db2XaException ("[hitdb2] Invalid context, transaction has not been ended (" + ctx.connectionState + ")",
                                      javax.transaction.xa.XAException.XAER_PROTO); 

        if (ctx.resource.rollbackOnly)
            throw new Db2XaException ("[hitdb2] Invalid context, XID was marked for rollback (" + ctx.connectionState + ")",
                                      javax.transaction.xa.XAException.XAER_PROTO); 

        int result = ctx.prepare (xid);

        // A read-only vote means no commit or rollback will follow, so the association, the
        // registered context and the cursors are released now, as at the end of commit.
        if (result == javax.transaction.xa.XAResource.XA_RDONLY)
        {
            if (connection.getTraceLevel () >= 3)
                connection.trace ("XA_RDONLY: " + result, this);

            ctx.resource.currentXid = null;
            removeContext (xid);
            connection.setAllCursorsReady (true);
        }

        if (connection.getTraceLevel () >= 2)
            connection.trace ("prepare() returned " + result, this);

        return result;
    }

    /**
     * Works in two phases. When the flags include a scan start or end, it first resolves each
     * logged unit of work by resync against its secondary host. It then reads the transaction
     * records into slots and returns their XIDs.
     */
    public Xid[] recover (int flags) throws Db2XaException
    {
        if (connection.getTraceLevel () >= 2)
        {
            connection.trace ("recover(" + flags + ")", this);
            connection.trace ("recover(" + flagsToString (flags) + " - 0x" + ByteArrays.toHex (flags) + ")", this);
        }
        
        // Resync
        if (flags == javax.transaction.xa.XAResource.TMSTARTRSCAN ||
            flags == javax.transaction.xa.XAResource.TMENDRSCAN ||
            flags == (javax.transaction.xa.XAResource.TMSTARTRSCAN | javax.transaction.xa.XAResource.TMENDRSCAN))
        {
            // Resync runs for TMSTARTRSCAN, TMENDRSCAN or both together, so a scan opened and
            // closed by separate calls resyncs twice.
            Db2ResourceSlot[] recoverySlots;

            try
            {
                recoverySlots = XaLog.readRecoveryRecords (); 
            }
            catch (java.io.IOException ioe)
            {
                throw new Db2XaException (ioe);
            }

            if (recoverySlots != null)
                for (int i = 0; i < recoverySlots.length; ++i)
                {
                    // Records whose XID containsXid reports are skipped and get no resync.
                    if (!containsXid (recoverySlots[i].xid))
                        try 
                        {
                            if (connection.getTraceLevel () >= 5)
                            {
                                connection.trace ("RESYNC ATTEMPT " + xidToString (recoverySlots[i].xid), this);
                                connection.trace ("RESYNC TO " + recoverySlots[i].secondaryHost.getIpAddress () + ":" + recoverySlots [i].secondaryHost.getPort (), this);
                            }

                            ResyncProcessor resync = new ResyncProcessor (connection, recoverySlots[i].secondaryHost.getIpAddress (), recoverySlots[i].secondaryHost.getPort ());

                            // State code 21 or 5 selects commit and passes 2 to resyncUow, and any
                            // other code passes 1; a result of 2 then sets the record's code to
                            // 31, any other result to 30, and the record is rewritten with that
                            // code.
                            boolean commit = (recoverySlots[i].stateCode == 21 || recoverySlots[i].stateCode == 5);
                            int result = resync.resyncUow ((commit)? 2 : 1,
                                                        recoverySlots[i].uowId,
                                                        recoverySlots[i].primaryHost,
                                                        recoverySlots[i].secondaryHost);

                            recoverySlots[i].stateCode = (result == 2)? 31 : 30; 

                            XaLog.rewriteRecord (recoverySlots[i]);
                        }
                        catch (java.io.IOException ioe)
                        {
                            // An IOException from the resync or the rewrite ends the loop, so the
                            // records after it wait for the next scan.
                            throw new Db2XaException ("[hitdb2]" + ioe, javax.transaction.xa.XAException.XAER_RMFAIL);
                        }
                }
        }

        // Begin recover
        if (connection.usesWebSphere ())
        {
            // Without WebSphere, TMSTARTRSCAN returns null after its resync; TMENDRSCAN, both
            // flags together, or TMNOFLAGS return XIDs; any other flag is XAER_INVAL. With
            // WebSphere, TMNOFLAGS returns null and every other flag, TMSTARTRSCAN included,
            // returns XIDs.
            if (flags == javax.transaction.xa.XAResource.TMNOFLAGS)
                return null;
        }
        else if (flags == javax.transaction.xa.XAResource.TMSTARTRSCAN)
            return null;

        if (flags != javax.transaction.xa.XAResource.TMENDRSCAN &&
            flags != (javax.transaction.xa.XAResource.TMSTARTRSCAN | javax.transaction.xa.XAResource.TMENDRSCAN) &&
            flags != javax.transaction.xa.XAResource.TMNOFLAGS &&
            !connection.usesWebSphere ())
            throw new Db2XaException ("[hitdb2] Invalid flag " + flags,
                                      javax.transaction.xa.XAException.XAER_INVAL);

        try
        {
            // slots is replaced on every reporting call and is the array forget searches; when it
            // is null, null is returned rather than an empty array.
            slots = XaLog.readTransactionRecords ();
        }
        catch (java.io.IOException ioe)
        {
            throw new Db2XaException (ioe);
        }

        if (slots == null)
        {
            connection.trace ("NO TRANSACTION TO BE RECOVERED", this);
            return null;
        }

        connection.trace ("FOUND " + slots.length + " TRANSACTIONS IN HEURISTIC STATE", this);

        Xid[] results = new Xid[slots.length];

        for (int i = 0; i < slots.length; ++i)
            results[i] = slots[i].xid;

        return results;
    }
    
    /**
     * Rolls back a branch in state 2 or 4. Unlike commit it does not refuse a branch marked
     * rollback-only, so this is how a TMFAIL end gets resolved.
     */
    public void rollback (Xid xid) throws Db2XaException
    {
        if (connection.getTraceLevel () >= 2)
            connection.trace ("rollback(" + xidToString (xid) + ")", this);

        checkXid (xid);
        checkSlotError (xid);

        Db2XaContext ctx;

        if (sameXid (currentXid, xid))
            ctx = context;
        else
        {
            ctx = findContext (xid);

            if (ctx == null)
                throw new Db2XaException ("[hitdb2] Unrecognized rollback XID", javax.transaction.xa.XAException.XAER_NOTA);
        }

        if (ctx.connectionState != 2 &&
            ctx.connectionState != 4)
            throw new Db2XaException ("[hitdb2] Invalid context, transaction has not been ended or prepared (" + ctx.connectionState + ")",
                                      javax.transaction.xa.XAException.XAER_PROTO); 

        try
        {
            ctx.rollback (xid);
        }
        finally
        {
            if (ctx != null)
            {
                ctx.connectionState = 0;
                ctx.resource.currentXid = null;
            }
            removeContext (xid);
            connection.setAllCursorsReady (true);
            connection.setAllCursorsDirty (true);
        }
    }

    public boolean setTransactionTimeout (int seconds) throws Db2XaException
    {
        if (connection.getTraceLevel () >= 2)
            connection.trace ("setTransactionTimeout() always returns false", this);

        return false;
    }
    
    /**
     * Associates a branch with this resource's own context. TMNOFLAGS needs an idle context.
     * TMJOIN on the current XID reactivates an ended or suspended branch, and on any other XID it
     * is treated as a fresh start. TMRESUME reactivates a suspended branch, looking up XIDs other
     * than the current one. Any other flag fails with XAER_INVAL.
     */
    public void start (Xid xid, int flags) throws Db2XaException
    {
        if (connection.getTraceLevel () >= 2)
            connection.trace ("start(" + xidToString (xid) + ", " + flagsToString (flags) + " - 0x" + ByteArrays.toHex (flags) + ")", this);

        checkXid (xid);
        Db2XaContext ctx = context;

        if (flags == javax.transaction.xa.XAResource.TMNOFLAGS)
        {
            if (ctx.connectionState != 0)
                throw new Db2XaException ("[hitdb2] Invalid context, transaction was started already (" + ctx.connectionState + ")",
                                          javax.transaction.xa.XAException.XAER_PROTO); 
        }
        else if (flags == javax.transaction.xa.XAResource.TMJOIN)
        {
            if (sameXid (ctx.resource.currentXid, xid))
            {
                if (ctx.connectionState != 11 &&
                    ctx.connectionState != 2)
                    throw new Db2XaException ("[hitdb2] Invalid context, transaction was not ended or suspended (" + ctx.connectionState + ")",
                                              javax.transaction.xa.XAException.XAER_PROTO); 

                // A rejoin returns before the duplicate check and before the context's start, so
                // the branch simply continues on its current work.
                ctx.connectionState = 1;
                return;
            }

            if (ctx.connectionState != 0)
                throw new Db2XaException ("[hitdb2] Invalid context, transaction was started already (flags 0x" + ByteArrays.toHex (flags) + ")" +
                                          " (" + ctx.connectionState + ")",
                                          javax.transaction.xa.XAException.XAER_PROTO); 
        }
        else if (flags == javax.transaction.xa.XAResource.TMRESUME)
        {
            if (!sameXid (ctx.resource.currentXid, xid))
            {
                ctx = findContext (xid);

                if (ctx == null)
                    throw new Db2XaException ("[hitdb2] Unrecognized start resume XID", javax.transaction.xa.XAException.XAER_NOTA);
            }

            if (ctx.connectionState != 11)
                throw new Db2XaException ("[hitdb2] Invalid context, transaction was not suspended (" + ctx.connectionState + ")",
                                          javax.transaction.xa.XAException.XAER_PROTO); 

            ctx.connectionState = 1;
            return;
        }
        else
            throw new Db2XaException ("[hitdb2] Invalid start flags 0x" + ByteArrays.toHex (flags) + ", valid: TMNOFLAGS",
                                      javax.transaction.xa.XAException.XAER_INVAL); 

        try
        {
            // A new XID is refused with XAER_DUPID when findRecordByXid returns a positive value
            // or containsXid finds it; an IOException reading the log is wrapped instead.
            if (XaLog.findRecordByXid (xid) > 0 ||
                containsXid (xid))
                throw new Db2XaException ("[hitdb2] duplicate XID (flags 0x" + ByteArrays.toHex (flags) + ")",
                                          javax.transaction.xa.XAException.XAER_DUPID); 
        }
        catch (IOException e)
        {
            throw new Db2XaException (e);
        }

        ctx.resource.currentXid = xid;
        // The context's start always receives flags 0 here, even for a TMJOIN on a new XID. State
        // 1 and registration under the XID follow only if that call returns normally.
        ctx.start (xid, 0);
        ctx.connectionState = 1;
        putContext (xid, ctx);
    }
}
