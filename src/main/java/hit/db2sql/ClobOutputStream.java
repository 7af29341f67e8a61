/*
 * Adapts a Clob to an OutputStream by decoding the whole byte array as ASCII and passing off and
 * len to setString; ASCII gives one char per byte, so the offsets still line up. The position
 * advances by the count setString returns, and after a failed write or close every write throws.
 */
package hit.db2sql;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Clob;
import java.sql.SQLException;

class ClobOutputStream extends OutputStream
{
  private boolean closed = false;
  private long position;
  private Clob clob;

  ClobOutputStream(Clob clob, long pos)
  {
    this.clob = clob;
    position = pos;
  }

  public synchronized void write(byte[] b, int off, int len) throws IOException
  {
    if (closed) throw new IOException ("Stream closed.");
    try
    {
      position += clob.setString(position, new String(b,"ASCII"), off, len);
    }
    catch (SQLException e)
    {
      closed = true;
      throw new IOException (e.getMessage());
    }
  }

  public synchronized void write(int b) throws IOException
  {
    byte buf[] = new byte[1];
    buf[0] = (byte)(b & 0xFF);
    write (buf,0,1);
  }

  public void flush ()
  {}

  public void close()
  {
    closed = true;
  }
}
