/*
 * Adapts a Blob to an OutputStream that writes at a moving position, starting where the
 * constructor says. Each write advances the position by the count setBytes returns. A failed write
 * marks the stream closed, so every later write throws, and close only sets that flag.
 */
package hit.db2sql;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

class BlobOutputStream extends OutputStream
{
  private boolean closed = false;
  private long position;
  private Blob blob;

  BlobOutputStream(Blob b, long pos)
  {
    blob = b;
    position = pos;
  }

  public synchronized void write(byte[] b, int off, int len) throws IOException
  {
    if (closed) throw new IOException ("Stream closed.");
    try
    {
      position += blob.setBytes(position, b, off, len);
    }
    catch (SQLException e)
    {
      closed = true;
      throw new IOException (e.getMessage());
    }
  }

  public synchronized void write(int b) throws IOException
  {
    byte[] buf = new byte[1];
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
