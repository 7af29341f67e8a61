/*
 * Runs one XA transaction branch on a database connection and tracks its progress in a transaction
 * log. Each request method resets requestWriter, builds nested blocks, sends them with
 * sendRequest, then sets connectionState and writes the same value into xaLog for the shared
 * slot. start fills the slot with the branch's identifiers. prepare appends the slot to the log as
 * a new record, and commit and rollback only update its status. commitOnePhase leaves the log
 * alone. Every request method calls release from finally, so the connection is released on success
 * and failure alike.
 */
package hit.db2sql;

import java.io.IOException;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class LoggingTransactionContext
  extends Db2XaContext
{
  
  public LoggingTransactionContext(Db2BaseXaResource resource)
    throws SQLException
  {
    super(resource);
    slot = new Db2ResourceSlot();
  }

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
  {
    // The socket is read before openStreams runs, so the connection must already have one when
    // start is called; its local port becomes the counter part of the UOW ID.
    uowId = new UowId(connection.socketExtras.getSocket().getLocalPort());

    try
    {
      openStreams();

      requestWriter.reset();
      // Each position returned by writeHeader or beginBlock is closed by endBlock in reverse
      // order, innermost first; the inner block holds the UOW ID's text, timestamp and sequence.
      int pos = requestWriter.writeHeader(208, 5, 1);
      int block = requestWriter.beginBlock(4181);
      requestWriter.writeByteBlock(4487, 9);
      int uowBlock = requestWriter.beginBlock(4522);
      requestWriter.writeString(uowId.getText());
      requestWriter.writeBytes(uowId.getTimestamp());
      requestWriter.writeBytes(uowId.getSequence());
      requestWriter.endBlock(uowBlock);
      requestWriter.endBlock(block);
      requestWriter.endBlock(pos);
      sendRequest();
    }
    catch (IOException e)
    {
      throw new Db2XaException(e);
    }
    finally
    {
      release();
    }

    // The slot is filled only after sending succeeded; if sending throws, start leaves before here
    // and the slot keeps its old contents.
    slot.xid = new XaId(xid);
    slot.uowId = uowId;
    slot.primaryHost = connection.xaLogHeader;
    slot.secondaryHost = connection.serverSyncLog;
  }

  public int prepare(Xid xid)
    throws Db2XaException
  {
    try
    {
      openStreams();
      int pos = -1;
      int block = -1;
      requestWriter.reset();
      // Two requests go out in one flush: a one-byte block, then the connection's log header
      // fields; pos and block are reused for the second.
      pos = requestWriter.writeHeader(208, 81, 1);
      block = requestWriter.beginBlock(4181);
      requestWriter.writeByteBlock(4487, 1);
      requestWriter.endBlock(block);
      requestWriter.endBlock(pos);

      pos = requestWriter.writeHeader(208, 3, 1);
      block = requestWriter.beginBlock(4207);
      requestWriter.writeBytesBlock(8464, connection.xaLogHeader.hostName);
      requestWriter.writeBytesBlock(4484, connection.xaLogHeader.logName);
      requestWriter.writeBytesBlock(4485, connection.xaLogHeader.logTimestamp);
      requestWriter.writeBytesBlock(4208, connection.xaLogHeader.connectionToken);
      requestWriter.writeBytesBlock(4584, connection.xaLogHeader.address);
      requestWriter.writeBytesBlock(4573, connection.xaLogHeader.payload);
      requestWriter.endBlock(block);
      requestWriter.endBlock(pos);
      try
      {
        // A send failure throws before anything reaches xaLog, so no record exists for a prepare
        // that could not be sent.
        sendRequest();
      }
      catch (IOException e)
      {
        DriverManager.println("[db2drv] Error sending PREPARE-TO-COMMIT request: " + e.toString());
        throw new Db2XaException(e);
      }
      
      // State 3 is set on the slot before appendRecord, and the record is written before the reply
      // is read, so the log holds the branch while its outcome is still open.
      connectionState = 3;
      slot.stateCode = 3;
      XaLog.appendRecord(slot);

      try
      {
        // A reply that cannot be read and one with sqlCode below zero both log state 20 before
        // throwing.
        replyReader.readNext();
      }
      catch (IOException e)
      {
        connectionState = 20;
        XaLog.updateStatus(slot, 20);
        DriverManager.println("[db2drv] Error reading PREPARE-TO-COMMIT reply: " + e.toString());
        throw new Db2XaException(e);
      }
      
      if (replyReader.sqlCode < 0)
      {
        connectionState = 20;
        XaLog.updateStatus(slot, 20);
        DriverManager.println("[db2drv][xa_prepare] DRDA Error " + replyReader.getSqlCode() + " " + replyReader.getErrorToken() + " " + replyReader.getSqlErrorText());
        throw new Db2XaException("[db2drv][xa_prepare] DRDA Error", XAException.XAER_RMFAIL);
      }

      // Reply code 6 logs state 0 and returns XA_RDONLY; any other good reply logs 4, the state
      // rollback checks for.
      if (replyReader.getXaReturnValue() == 6)
      {
        connectionState = 0;
        XaLog.updateStatus(slot, 0);
        return XAResource.XA_RDONLY;
      }
      else
      {
        connectionState = 4;
        XaLog.updateStatus(slot, 4);
        return XAResource.XA_OK;
      }
    }
    catch (IOException e)
    {
      DriverManager.println("[db2drv] Exception " + e.toString());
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
      int pos = -1;
      int block = -1;
      requestWriter.reset();
      pos = requestWriter.writeHeader(208, 1, 1);
      block = requestWriter.beginBlock(4181);
      // Unlike commitOnePhase, this is a single request carrying two byte values, 3 and 0xf1.
      requestWriter.writeByteBlock(4487, 3);
      requestWriter.writeByteBlock(4486, 0xf1);
      requestWriter.endBlock(block);
      requestWriter.endBlock(pos);

      try
      {
        sendRequest();
      }
      catch (IOException e)
      {
        DriverManager.println("[db2drv] Error sending commit request: " + e.toString());
        throw new Db2XaException(e);
      }

      // State 5 is logged between sending and reading the reply; a read failure or negative
      // sqlCode then logs 21 and throws XAER_RMFAIL, and a good reply logs 0.
      connectionState = 5;
      XaLog.updateStatus(slot, 5);

      try
      {
        replyReader.readNext();
      }
      catch (IOException e)
      {
        connectionState = 21;
        XaLog.updateStatus(slot, 21);
        DriverManager.println("[db2drv] Error reading commit reply: " + e.toString());
        throw new Db2XaException(e, XAException.XAER_RMFAIL);
      }

      if (replyReader.sqlCode < 0)
      {
        connectionState = 21;
        XaLog.updateStatus(slot, 21);
        DriverManager.println("[db2drv][xa_prepare] DRDA Error " + replyReader.getSqlCode() + " " + replyReader.getErrorToken() + " " + replyReader.getSqlErrorText());
        throw new Db2XaException("[db2drv][xa_prepare] DRDA Error", XAException.XAER_RMFAIL);
      }

      connectionState = 0;
      XaLog.updateStatus(slot, 0);
    }
    catch (IOException e)
    {
      // IOExceptions from openStreams or from building the request arrive here as XAER_RMFAIL
      // with no log update.
      throw new Db2XaException(e, XAException.XAER_RMFAIL);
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
      int pos;
      int block;
      openStreams();
      pos = -1;
      block = -1;
      requestWriter.reset();
      // Two chained requests share one flush and one reply; connectionState and xaLog are never
      // touched, so a one-phase commit leaves no log entry.
      pos = requestWriter.writeHeader(208, 65, 1);
      block = requestWriter.beginBlock(4181);
      requestWriter.writeByteBlock(4487, 2);
      requestWriter.endBlock(block);
      requestWriter.endBlock(pos);

      pos = requestWriter.writeHeader(208, 1, 2);
      block = requestWriter.beginBlock(4181);
      requestWriter.writeByteBlock(4487, 5);
      requestWriter.endBlock(block);
      requestWriter.endBlock(pos);
      sendRequest();
      replyReader.readNext();
      if (replyReader.sqlCode < 0)
      {
        throw new Db2XaException("[xa_commit] DRDA Error " + replyReader.getSqlCode() + " " + replyReader.getErrorToken() + " " + replyReader.getSqlErrorText());
      }
    }
    catch (IOException e)
    {
      throw new Db2XaException(e, XAException.XAER_RMFAIL);
    }
    finally
    {
      release();
    }
  }

  public void end(Xid xid, int flags)
    throws Db2XaException
  {
  }

  public void forget(Xid xid)
    throws Db2XaException
  {
  }

  public void rollback(Xid xid)
    throws Db2XaException
  {
    try
    {
      int pos;
      int block;
      openStreams();
      pos = -1;
      block = -1;
      requestWriter.reset();
      pos = requestWriter.writeHeader(208, 5, 1);
      block = requestWriter.beginBlock(4181);
      requestWriter.writeByteBlock(4487, 4);
      requestWriter.endBlock(block);
      requestWriter.endBlock(pos);

      // Only a branch that prepare left in state 4 logs 8 before sending and 22 if sending fails;
      // in any other state a send failure reaches the outer catch with no log change.
      if (connectionState == 4)
      {
        connectionState = 8;
        XaLog.updateStatus(slot, 8);

        try
        {
          sendRequest();
        }
        catch (IOException e)
        {
          connectionState = 22;
          XaLog.updateStatus(slot, 22);
          DriverManager.println("[db2drv] Error sending rollback request: " + e.toString());
          throw new Db2XaException(e);
        }
      }
      else
      {
        sendRequest();
      }
      // After a successful send a logged branch is freed (state 0); an unprepared branch has no
      // record, and its slot (state 0) still holds an earlier record's position. rollback never
      // calls readReply.
      connectionState = 0;
      if (slot.stateCode != 0)
      {
        XaLog.updateStatus(slot, 0);
      }
    }
    catch (IOException e)
    {
      throw new Db2XaException(e, XAException.XAER_RMFAIL);
    }
    finally
    {
      release();
    }
  }

  public Xid[] recover(int flags)
  {
    return null;
  }
}
