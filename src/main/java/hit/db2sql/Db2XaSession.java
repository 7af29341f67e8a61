/*
 * Sends each XA operation to the server as one request over the statement's streams, then turns
 * the reply's XA return value into a result or an exception. Every method follows the same
 * sequence: open the streams, reset the writer and write a header. It then opens a request block
 * holding an operation byte block and, except in recover, an XID block, and may add a flags block.
 * Finally it closes the blocks innermost first, sends, reads one reply, checks the status and
 * releases the streams in a finally clause. The methods differ only in the operation byte, the
 * flags block and which statuses they accept.
 */
package hit.db2sql;

import java.io.IOException;
import java.sql.SQLException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class Db2XaSession
  extends Db2XaContext
{
  public Db2XaSession(Db2BaseXaResource resource)
    throws SQLException
  {
    super(resource);
  }
  
  public void start(Xid xid, int flags)
    throws Db2XaException
  {
    if (resource.connection.getTraceLevel() >= 2) {
      resource.connection.trace("xa_start(" + Db2BaseXaResource.xidToString(xid) + ", " + Db2BaseXaResource.flagsToString(flags) + " - 0x" + ByteArrays.toHex(flags) + ")", this);
    }
    try
    {
      openStreams();
      requestWriter.reset();
      // Each handle from writeHeader or beginBlock must go to endBlock in reverse order of
      // opening: parameter blocks first, then the request block, then the header.
      int header = requestWriter.writeHeader(208, 1, 1);
      int request = requestWriter.beginBlock(4181);
      requestWriter.writeByteBlock(4487, 9);
      int param = requestWriter.beginBlock(6145);
      // The XID goes out as the format id and both lengths, then the global id bytes and the
      // branch qualifier bytes, so the receiver can split the two byte runs.
      requestWriter.writeInt(xid.getFormatId());
      requestWriter.writeInt(xid.getGlobalTransactionId().length);
      requestWriter.writeInt(xid.getBranchQualifier().length);
      requestWriter.writeBytes(xid.getGlobalTransactionId());
      requestWriter.writeBytes(xid.getBranchQualifier());
      requestWriter.endBlock(param);
      param = requestWriter.beginBlock(6403);
      // The caller's flags are sent unchanged; Db2XaResource passes TMNOFLAGS or TMJOIN, and it
      // also passes TMJOIN for a resume.
      requestWriter.writeInt(flags);
      requestWriter.endBlock(param);
      requestWriter.endBlock(request);
      requestWriter.endBlock(header);
      sendRequest();
      replyReader.readNext();
      // Any nonzero status fails the call and becomes the exception's error code, so the
      // transaction manager sees the server's XA code directly.
      int status = replyReader.getXaReturnValue();
      if (status != 0) {
        throw new Db2XaException("XA_START returned " + CodePoints.xaReturnDescription(status) + " (" + status + ")", status);
      }
    }
    catch (IOException e)
    {
      throw new Db2XaException(e);
    }
    finally
    {
      // Streams are released on success and failure alike, and the next request opens them again.
      release();
    }
  }
  
  public int prepare(Xid xid)
    throws Db2XaException
  {
    try
    {
      openStreams();
      requestWriter.reset();
      int header = requestWriter.writeHeader(208, 1, 1);
      int request = requestWriter.beginBlock(4181);
      requestWriter.writeByteBlock(4487, 1);
      int param = requestWriter.beginBlock(6145);
      requestWriter.writeInt(xid.getFormatId());
      requestWriter.writeInt(xid.getGlobalTransactionId().length);
      requestWriter.writeInt(xid.getBranchQualifier().length);
      requestWriter.writeBytes(xid.getGlobalTransactionId());
      requestWriter.writeBytes(xid.getBranchQualifier());
      requestWriter.endBlock(param);
      requestWriter.endBlock(request);
      requestWriter.endBlock(header);
      sendRequest();
      replyReader.readNext();
      int status = replyReader.getXaReturnValue();
      // XA_RDONLY counts as success and is returned to Db2XaResource, which then cleans up the
      // branch without a commit.
      if ((status != 0) && (status != XAResource.XA_RDONLY)) {
        throw new Db2XaException("XA_PREPARE returned " + CodePoints.xaReturnDescription(status) + " (" + status + ")", status);
      }
      // Returns 0 for a normal prepare or XA_RDONLY for a read-only one.
      return status;
    }
    catch (IOException e)
    {
      throw new Db2XaException(e);
    }
    finally
    {
      release();
    }
  }
  
  public void commit(Xid xid)
    throws Db2XaException
  {
    try
    {
      openStreams();
      requestWriter.reset();
      int header = requestWriter.writeHeader(208, 1, 1);
      int request = requestWriter.beginBlock(4181);
      requestWriter.writeByteBlock(4487, 3);
      int param = requestWriter.beginBlock(6145);
      requestWriter.writeInt(xid.getFormatId());
      requestWriter.writeInt(xid.getGlobalTransactionId().length);
      requestWriter.writeInt(xid.getBranchQualifier().length);
      requestWriter.writeBytes(xid.getGlobalTransactionId());
      requestWriter.writeBytes(xid.getBranchQualifier());
      requestWriter.endBlock(param);
      requestWriter.endBlock(request);
      requestWriter.endBlock(header);
      sendRequest();
      replyReader.readNext();
      int status = replyReader.getXaReturnValue();
      if (status != 0) {
        throw new Db2XaException("XA_COMMIT returned " + CodePoints.xaReturnDescription(status) + " (" + status + ")", status);
      }
    }
    catch (IOException e)
    {
      throw new Db2XaException(e);
    }
    finally
    {
      release();
    }
  }
  
  public void commitOnePhase(Xid xid)
    throws Db2XaException
  {
    try
    {
      openStreams();
      requestWriter.reset();
      int header = requestWriter.writeHeader(208, 1, 1);
      int request = requestWriter.beginBlock(4181);
      // Same operation value as commit; the one-phase variant differs only by the TMONEPHASE flags
      // block added below.
      requestWriter.writeByteBlock(4487, 3);
      int param = requestWriter.beginBlock(6145);
      requestWriter.writeInt(xid.getFormatId());
      requestWriter.writeInt(xid.getGlobalTransactionId().length);
      requestWriter.writeInt(xid.getBranchQualifier().length);
      requestWriter.writeBytes(xid.getGlobalTransactionId());
      requestWriter.writeBytes(xid.getBranchQualifier());
      requestWriter.endBlock(param);
      param = requestWriter.beginBlock(6403);
      requestWriter.writeInt(XAResource.TMONEPHASE);
      requestWriter.endBlock(param);
      requestWriter.endBlock(request);
      requestWriter.endBlock(header);
      sendRequest();
      replyReader.readNext();
      int status = replyReader.getXaReturnValue();
      if (status != 0) {
        throw new Db2XaException("XA_COMMIT1 returned " + CodePoints.xaReturnDescription(status) + " (" + status + ")", status);
      }
    }
    catch (IOException e)
    {
      throw new Db2XaException(e);
    }
    finally
    {
      release();
    }
  }
  
  public void end(Xid xid, int flags)
    throws Db2XaException
  {
    if (resource.connection.getTraceLevel() >= 2) {
      resource.connection.trace("xa_end(" + Db2BaseXaResource.xidToString(xid) + ", " + Db2BaseXaResource.flagsToString(flags) + " - 0x" + ByteArrays.toHex(flags) + ")", this);
    }
    try
    {
      openStreams();
      requestWriter.reset();
      int header = requestWriter.writeHeader(208, 1, 1);
      int request = requestWriter.beginBlock(4181);
      requestWriter.writeByteBlock(4487, 11);
      int param = requestWriter.beginBlock(6145);
      requestWriter.writeInt(xid.getFormatId());
      requestWriter.writeInt(xid.getGlobalTransactionId().length);
      requestWriter.writeInt(xid.getBranchQualifier().length);
      requestWriter.writeBytes(xid.getGlobalTransactionId());
      requestWriter.writeBytes(xid.getBranchQualifier());
      requestWriter.endBlock(param);
      param = requestWriter.beginBlock(6403);
      // Db2XaResource passes TMSUCCESS or TMFAIL here, because it maps TMSUSPEND to TMSUCCESS
      // before calling.
      requestWriter.writeInt(flags);
      requestWriter.endBlock(param);
      requestWriter.endBlock(request);
      requestWriter.endBlock(header);
      sendRequest();
      replyReader.readNext();
      int status = replyReader.getXaReturnValue();
      // XA_RBROLLBACK is tolerated, so ending a branch the server already rolled back returns
      // normally and the caller's state update goes ahead.
      if ((status != 0) && (status != XAException.XA_RBROLLBACK)) {
        throw new Db2XaException("XA_END returned " + CodePoints.xaReturnDescription(status) + " (" + status + ")", status);
      }
    }
    catch (IOException e)
    {
      throw new Db2XaException(e);
    }
    finally
    {
      release();
    }
  }
  
  public void forget(Xid xid)
    throws Db2XaException
  {
    try
    {
      openStreams();
      requestWriter.reset();
      int header = requestWriter.writeHeader(208, 1, 1);
      int request = requestWriter.beginBlock(4181);
      requestWriter.writeByteBlock(4487, 6);
      int param = requestWriter.beginBlock(6145);
      requestWriter.writeInt(xid.getFormatId());
      requestWriter.writeInt(xid.getGlobalTransactionId().length);
      requestWriter.writeInt(xid.getBranchQualifier().length);
      requestWriter.writeBytes(xid.getGlobalTransactionId());
      requestWriter.writeBytes(xid.getBranchQualifier());
      requestWriter.endBlock(param);
      requestWriter.endBlock(request);
      requestWriter.endBlock(header);
      sendRequest();
      replyReader.readNext();
      int status = replyReader.getXaReturnValue();
      if (status != 0) {
        throw new Db2XaException("XA_FORGET returned " + CodePoints.xaReturnDescription(status) + " (" + status + ")", status);
      }
    }
    catch (IOException e)
    {
      throw new Db2XaException(e);
    }
    finally
    {
      release();
    }
  }
  
  public void rollback(Xid xid)
    throws Db2XaException
  {
    try
    {
      openStreams();
      requestWriter.reset();
      int header = requestWriter.writeHeader(208, 1, 1);
      int request = requestWriter.beginBlock(4181);
      requestWriter.writeByteBlock(4487, 4);
      int param = requestWriter.beginBlock(6145);
      requestWriter.writeInt(xid.getFormatId());
      requestWriter.writeInt(xid.getGlobalTransactionId().length);
      requestWriter.writeInt(xid.getBranchQualifier().length);
      requestWriter.writeBytes(xid.getGlobalTransactionId());
      requestWriter.writeBytes(xid.getBranchQualifier());
      requestWriter.endBlock(param);
      requestWriter.endBlock(request);
      requestWriter.endBlock(header);
      sendRequest();
      replyReader.readNext();
      int status = replyReader.getXaReturnValue();
      if (status != 0) {
        throw new Db2XaException("XA_ROLLBACK returned " + CodePoints.xaReturnDescription(status) + " (" + status + ")", status);
      }
    }
    catch (IOException e)
    {
      throw new Db2XaException(e);
    }
    finally
    {
      release();
    }
  }
  
  public Xid[] recover(int flags)
    throws Db2XaException
  {
    try
    {
      openStreams();
      requestWriter.reset();
      int header = requestWriter.writeHeader(208, 1, 1);
      int request = requestWriter.beginBlock(4181);
      // The recover request carries only the operation block, with no XID block.
      requestWriter.writeByteBlock(4487, 12);
      requestWriter.endBlock(request);
      requestWriter.endBlock(header);
      // Cleared before sending so that only what the reading of this reply sets is returned; if it
      // sets nothing, the result is null.
      replyReader.xaIds = null;
      sendRequest();
      replyReader.readNext();
      int status = replyReader.getXaReturnValue();
      if (status != 0) {
        throw new Db2XaException("XA_RECOVER returned " + CodePoints.xaReturnDescription(status) + " (" + status + ")", status);
      }
      // The array is whatever replyReader filled in while reading the reply.
      return replyReader.xaIds;
    }
    catch (IOException e)
    {
      throw new Db2XaException(e);
    }
    finally
    {
      release();
    }
  }
}
