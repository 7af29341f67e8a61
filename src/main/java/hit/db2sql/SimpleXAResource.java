/*
 * Implements the XA resource protocol on a Db2 connection without a log of its own, passing forget
 * and recover to a Db2XaSession context and following each branch by a numeric connectionState.
 * Calls pick the branch's context, either the current one or one found by findContext, check the
 * state and hand the work to the context. commit and rollback of an unknown XID fall through to
 * the resource's own context with no state checks. A TMFAIL end returns the branch to state 0
 * marked rollback-only, and prepare itself moves the branch to state 4. commit, rollback and a
 * read-only prepare release the association and the registered context.
 */
package hit.db2sql;

import java.sql.SQLException;

import javax.transaction.xa.Xid;

// Context states: 0 idle, 1 started, 2 ended, 4 prepared, 11 suspended
public class SimpleXAResource extends Db2BaseXaResource
{
    /**
     * The session context is given this resource; an SQLException from creating it is wrapped as a
     * Db2XaException.
     */
    public SimpleXAResource (Db2Connection connection) throws Db2XaException
    {
        super (connection);

        try
        {
            context = new Db2XaSession (this);
        }
        catch (SQLException sqle)
        {
            throw new Db2XaException (sqle);
        }
    }

    /**
     * An XID that is neither current nor found through findContext is still committed, using the
     * resource's own context and skipping every state check, so the context alone handles a branch
     * this resource has no record of.
     */
    public void commit (Xid xid, boolean onePhase) throws Db2XaException
    {
        if (connection.getTraceLevel () >= 2)
            connection.trace ("commit(" + xidToString (xid) + ", " + onePhase + ")", this);

        checkXid (xid);
        Db2XaContext ctx;
        boolean knownXid = true;

        if (sameXid (currentXid, xid))
            ctx = context;
        else
        {
            ctx = findContext (xid);

            if (ctx == null)
            {
                knownXid = false;
                ctx = context;
            }
        }

        // For a known branch the rules are: rollback-only is refused, a one-phase commit needs
        // state 2, and a two-phase commit needs state 4.
        if (knownXid)
        {
            if (ctx.resource.rollbackOnly)
                throw new Db2XaException ("[hitdb2] Invalid context, XID was marked for rollback (" + ctx.connectionState + ")",
                                          javax.transaction.xa.XAException.XAER_PROTO); 

            if (ctx.connectionState != 2 &&
                ctx.connectionState != 4)
                throw new Db2XaException ("[hitdb2] Invalid context, transaction has not been ended or prepared (" + ctx.connectionState + ")",
                                          javax.transaction.xa.XAException.XAER_PROTO); 

            if (onePhase && ctx.connectionState != 2)
                throw new Db2XaException ("[hitdb2] Invalid context for one phase commit (" + ctx.connectionState + ")",
                                          javax.transaction.xa.XAException.XAER_PROTO); 

            if (!onePhase && ctx.connectionState != 4)
                throw new Db2XaException ("[hitdb2] Invalid context for commit (" + ctx.connectionState + ")",
                                          javax.transaction.xa.XAException.XAER_PROTO); 
        }

        try
        {
            if (onePhase)
                ctx.commitOnePhase (xid);
            else
                ctx.commit (xid);
        }
        finally
        {
            // The cleanup runs even when the commit throws; for an unknown XID it also resets the
            // own context's state and association.
            ctx.connectionState = 0;
            ctx.resource.currentXid = null;
            removeContext (xid);
            connection.setAllCursorsReady (true);
        }
    }

    /**
     * Dissociates the branch; flags must be TMSUCCESS, TMFAIL or TMSUSPEND, and the branch must be
     * in state 1, 2 or 11 with an XID associated.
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

        int endFlags = flags;

        // The context never sees TMSUSPEND: a suspend reaches it as TMSUCCESS.
        if (flags == javax.transaction.xa.XAResource.TMSUSPEND)
            endFlags = javax.transaction.xa.XAResource.TMSUCCESS;

        // Once the state check has passed, the second condition means state 1, so the context's
        // end runs for TMFAIL or for an active branch. For example, suspend (1 to 11, context ends
        // with TMSUCCESS) followed by end TMSUCCESS (11 to 2) makes only one context call.
        if (flags == javax.transaction.xa.XAResource.TMFAIL ||
            (ctx.connectionState != 2 &&
             ctx.connectionState != 11))
            ctx.end (xid, endFlags);

        ctx.connectionState = (flags == javax.transaction.xa.XAResource.TMSUSPEND)? 11 : 2;
        // TMFAIL leaves the branch at 0 rather than 2; prepare and commit then refuse it through
        // rollbackOnly, while rollback skips its state check for it.
        if (flags == javax.transaction.xa.XAResource.TMFAIL)
        {
            ctx.connectionState = 0;
            ctx.resource.rollbackOnly = true;
        }

        if (ctx.resource.rollbackOnly &&
            connection.getTraceLevel () >= 3)
            connection.trace ("Mark transaction branch for rollback only", this);
    }

    /**
     * After the XID check, forgetting is handed wholly to the context.
     */
    public synchronized void forget (Xid xid) throws Db2XaException
    {
        if (connection.getTraceLevel () >= 2)
            connection.trace ("forget(" + xidToString (xid) + ")", this);

        checkXid (xid);

        context.forget (xid);
    }

    public int getTransactionTimeout () throws Db2XaException
    {
        if (connection.getTraceLevel () >= 5)
            connection.trace ("getTransactionTimeout returns 0", this);

        return 0;
    }

    public boolean isSameRM (javax.transaction.xa.XAResource xares) throws Db2XaException
    {
        if (connection.getTraceLevel () >= 2)
            connection.trace ("isSameRM(" + xares + ")", this);

        if (xares == null)
            return false;

        // Only SimpleXAResource instances with an equal managerId count as the same resource
        // manager.
        if (!(xares instanceof SimpleXAResource))
            return false;

        if (connection.getTraceLevel () >= 5)
            connection.trace (((SimpleXAResource)xares).managerId + " = " + managerId + " ?", this);

        if (((SimpleXAResource)xares).managerId == managerId)
            return true;
        else
            return false;
    }

    public int prepare (Xid xid) throws Db2XaException
    {
        if (connection.getTraceLevel () >= 2)
            connection.trace ("prepare(" + xidToString (xid) + ")", this);

        checkXid (xid);

        Db2XaContext ctx;

        if (sameXid (currentXid, xid))
            ctx = context;
        else
        {
            ctx = findContext (xid);

            if (ctx == null)
                throw new Db2XaException ("[hitdb2] Unrecognized prepare XID", javax.transaction.xa.XAException.XAER_NOTA);
        }

        if (ctx.resource.rollbackOnly)
            throw new Db2XaException ("[hitdb2] Invalid context, XID was marked for rollback (" + ctx.connectionState + ")",
                                      javax.transaction.xa.XAException.XAER_PROTO); 

        if (ctx.connectionState != 2)
            throw new Db2XaException ("[hitdb2] Invalid context, transaction has not been ended (" + ctx.connectionState + ")",
                                      javax.transaction.xa.XAException.XAER_PROTO); 

        int result = ctx.prepare (xid);

        // A read-only vote closes the branch at once: the state returns to 0 and the association
        // and registration are dropped. rollbackOnly stays set until the next start clears it.
        if (result == javax.transaction.xa.XAResource.XA_RDONLY)
        {
            if (connection.getTraceLevel () >= 3)
                connection.trace ("XA_RDONLY: " + result, this);

            ctx.resource.rollbackOnly = true;
            ctx.connectionState = 0;
            ctx.resource.currentXid = null;
            removeContext (xid);
            connection.setAllCursorsReady (true);
        }
        else
            ctx.connectionState = 4;

        if (connection.getTraceLevel () >= 2)
            connection.trace ("prepare() returned " + result, this);

        return result;
    }

    public Xid[] recover (int flags) throws Db2XaException
    {
        if (connection.getTraceLevel () >= 2)
        {
            connection.trace ("recover(" + flags + ")", this);
            connection.trace ("recover(" + flagsToString (flags) + " - 0x" + ByteArrays.toHex (flags) + ")", this);
        }
        
        // Only TMSTARTRSCAN, TMENDRSCAN, both together, or TMNOFLAGS are accepted; the scan itself
        // belongs to the context, whose result is returned unchanged.
        if (flags != javax.transaction.xa.XAResource.TMSTARTRSCAN &&
            flags != javax.transaction.xa.XAResource.TMENDRSCAN &&
            flags != (javax.transaction.xa.XAResource.TMSTARTRSCAN | javax.transaction.xa.XAResource.TMENDRSCAN) &&
            flags != javax.transaction.xa.XAResource.TMNOFLAGS)
            throw new Db2XaException ("[hitdb2] Invalid flag " + flags,
                                      javax.transaction.xa.XAException.XAER_INVAL);

        return context.recover (flags);
    }
    
    public void rollback (Xid xid) throws Db2XaException
    {
        if (connection.getTraceLevel () >= 2)
            connection.trace ("rollback(" + xidToString (xid) + ")", this);

        checkXid (xid);
        Db2XaContext ctx;
        boolean knownXid = true;

        if (sameXid (currentXid, xid))
            ctx = context;
        else
        {
            ctx = findContext (xid);

            if (ctx == null)
            {
                ctx = context;
                knownXid = false;
            }
        }

        // The state is checked only for a known branch not marked rollback-only, so a TMFAIL-ended
        // branch in state 0 can be rolled back, and an unknown XID goes to the own context with no
        // check.
        if (knownXid && 
            !ctx.resource.rollbackOnly)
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
            // Cleanup runs even if the rollback throws, and all cursors are also marked dirty.
            ctx.connectionState = 0;
            ctx.resource.currentXid = null;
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
    
    public void start (Xid xid, int flags) throws Db2XaException
    {
        if (connection.getTraceLevel () >= 2)
            connection.trace ("start(" + xidToString (xid) + ", " + flagsToString (flags) + " - 0x" + ByteArrays.toHex (flags) + ")", this);
        
        checkXid (xid);
        Db2XaContext ctx = context;

        // TMJOIN is treated like TMNOFLAGS and needs an idle context; TMRESUME needs state 11 and,
        // after the check, still goes on to the context's start.
        if (flags == javax.transaction.xa.XAResource.TMNOFLAGS ||
            flags == javax.transaction.xa.XAResource.TMJOIN)
        {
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
        }
        else
            throw new Db2XaException ("[hitdb2] Invalid start flags 0x" + ByteArrays.toHex (flags) + ", valid: TMNOFLAGS",
                                      javax.transaction.xa.XAException.XAER_INVAL); 

        // TMRESUME and TMJOIN reach the context as TMJOIN, and TMNOFLAGS as 0; for example,
        // resuming after a suspend calls ctx.start(xid, TMJOIN).
        int startFlags = (flags == javax.transaction.xa.XAResource.TMRESUME ||
                          flags == javax.transaction.xa.XAResource.TMJOIN)? javax.transaction.xa.XAResource.TMJOIN : 0;

        ctx.resource.currentXid = xid;
        ctx.start (xid, startFlags);
        ctx.connectionState = 1;
        // Each start clears rollbackOnly, so a branch failed with TMFAIL leaves no mark on the
        // next one; registration under the XID comes last, after the context's start has returned.
        ctx.resource.rollbackOnly = false;
        putContext (xid, ctx);
    }
}
