/*
 * Adapts a Clob to a Writer that writes at a moving position advanced by what setString returns.
 * The char-array write turns the slice into a String, and Writer routes whole-string writes to the
 * synchronized String method, so all paths meet there. After a failed write or close, every write
 * throws.
 */
package hit.db2sql;

import java.io.IOException;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;

class ClobWriter extends Writer
{
  private boolean closed = false;
  private long position;
  private Clob clob;

  ClobWriter(Clob clob, long pos)
  {
    this.clob = clob;
    position = pos;
  }

  public void write(char[] c,int off,int len) throws IOException
  {
    write (new String(c,off,len));
  }

  public synchronized void write(String s, int off, int len) throws IOException
  {
    if (closed) throw new IOException ("Stream closed.");
    try
    {
      position += clob.setString(position, s, off, len);
    }
    catch (SQLException e)
    {
      closed = true;
      throw new IOException (e.getMessage());
    }
  }

  public void flush ()
  {}

  public void close()
  {
    closed = true;
  }
}
