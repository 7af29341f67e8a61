/*
 * Serves big- and little-endian numbers, byte blocks and strings from a byte array through a
 * window from pos up to limit. Reads throw an IOException once pos reaches limit. fill refills the
 * window from source: it waits until a source exists, slides the unread bytes to the front, grows
 * the array as needed and reads. A sub-stream shares its outer stream's array and moves the outer
 * position past its bytes. close hands the source to parent through setSource, whose notify wakes
 * a thread blocked in fill.
 */
package hit.db2sql;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.DriverManager;
import java.sql.Timestamp;
import java.util.Date;

/**
 * Buffered input stream over the data received from the DB2 server.
 */
public class Db2InputStream extends InputStream
{

    /**
     * Starts empty: the array has room for i bytes but limit is 0 until fill or a subclass adds
     * data.
     */
    public Db2InputStream(int i) throws IOException
    {
        buffer = new byte[i];
        limit = 0;
    }

    Db2InputStream() throws IOException
    {
        this(1000);
    }

    /**
     * Takes the next i bytes of outer as its own window over the same array and advances outer
     * past them; i is not checked against outer.available(), so the caller must keep it in range.
     */
    Db2InputStream(Db2InputStream outer, int i) throws IOException
    {
        buffer = outer.buffer;
        pos = outer.pos;
        limit = outer.pos + i;
        outer.pos += i;
    }

    /**
     * The given array is used directly with all of it readable from position 0.
     */
    public Db2InputStream(byte[] newbuffer) throws IOException
    {
        limit = newbuffer.length;
        buffer = newbuffer;
    }

    /**
     * Returns 0 to 255 and signals end of data by throwing instead of returning -1.
     */
    public synchronized int read() throws IOException
    {
        if (pos == limit)
        {
            throw new IOException("HITDB2EOS");
        }
        return buffer[pos++] & 0xff;
    }

    /**
     * Silently does nothing at position 0 or on an empty stream.
     */
    public synchronized void unread() throws IOException
    {
        if ((limit <= 0) || (pos <= 0))
        {
            return;
        }
        pos--;
    }

    /**
     * Writes value into the array, so a stream sharing the array through the sub-stream
     * constructor sees it too.
     */
    public synchronized void unreadByte(byte value) throws IOException
    {
        if ((limit <= 0) || (pos <= 0))
        {
            return;
        }
        else
        {
            pos--;
            buffer[pos] = value;
            return;
        }
    }

    public synchronized int getPosition()
    {
        return pos;
    }

    /**
     * Sets no mark when nothing is left to read, and resetToMark then has no effect; a mark is
     * used once, as resetToMark clears it.
     */
    public synchronized int mark()
    {
        if (available() == 0)
        {
            markPos = -1;
            return -1;
        }
        markPos = pos;
        return markPos;
    }

    public synchronized void resetToMark()
    {
        if (markPos > -1)
        {
            pos = markPos;
            markPos = -1;
        }
    }

    /**
     * For example pos 300 and limit 1000 move 700 bytes to index 0, leaving pos 0 and limit 700.
     */
    public synchronized void compact()
    {
        if (pos > 0)
        {
            System.arraycopy(buffer, pos, buffer, 0, limit - pos);

            limit -= pos;
            pos = 0;
        }
    }

    /**
     * Grows to exactly limit + i and copies only up to limit, leaving pos untouched.
     */
    public synchronized void ensureCapacity(int i)
    {
        if (buffer.length - limit < i)
        {
            byte grown[] = new byte[limit + i];
            System.arraycopy(buffer, 0, grown, 0, limit);
            buffer = grown;
        }
    }

    public synchronized void reset()
    {
        limit = 0;
        pos = 0;
        markPos = -1;
    }

    /**
     * Returns 0, not -1, when j is below 1 or nothing remains, and copies at most available()
     * bytes.
     */
    public synchronized int read(byte dest[], int i, int j) throws IOException
    {
        if (j < 1 || pos == limit)
        {
            return 0;
        }
        if (j > limit - pos)
        {
            j = limit - pos;
        }
        System.arraycopy(buffer, pos, dest, i, j);
        pos += j;
        return j;
    }

    /**
     * Skips all i bytes or throws; it never skips part.
     */
    public synchronized int skip(int i) throws IOException
    {
        if (i == 0)
        {
            return 0;
        }
        if (i < 1 || pos == limit)
        {
            throw new IOException("HITDB2EOS");
        }
        if (i > limit - pos)
        {
            throw new IOException("HITDB2EOS");
        }
        else
        {
            pos += i;
            return i;
        }
    }

    public synchronized int available()
    {
        return limit - pos;
    }

    /**
     * Moving pos to limit makes every later read throw.
     */
    public synchronized void close() throws IOException
    {
        pos = limit;
        if (parent != null)
        {
            parent.setSource(source);
        }
        closed = true;
    }

    public synchronized int readUnsignedByte() throws IOException
    {
        int i = read();
        if (i < 0)
        {
            throw new EOFException("Db2InputStream.readUnsignedByte");
        }
        else
        {
            return i;
        }
    }

    /**
     * Bytes 0x12 then 0x34 give 0x1234.
     */
    public synchronized int readUnsignedShortBE() throws IOException
    {
        int i = read();
        int j = read();
        if ((i | j) < 0)
        {
            throw new EOFException("Db2InputStream.readUnsignedShort");
        }
        else
        {
            return (i << 8) + (j << 0);
        }
    }

    /**
     * Bytes 0x00, 0x00, 0x01, 0x02 give 258; readIntLE gives 258 from 0x02, 0x01, 0x00, 0x00.
     */
    public synchronized int readIntBE() throws IOException
    {
        int i = read();
        int j = read();
        int k = read();
        int l = read();

        if ((i | j | k | l) < 0)
        {
            throw new EOFException("Db2InputStream.readInt");
        }
        else
        {
            return (i << 24) + (j << 16) + (k << 8) + (l << 0);
        }
    }

    public synchronized int readByteValue() throws IOException
    {
        return readUnsignedByte();
    }

    public synchronized int readUnsignedShortValue() throws IOException
    {
        return readUnsignedShortBE();
    }

    public synchronized int readIntValue() throws IOException
    {
        return readIntBE();
    }

    public synchronized int readIntLE() throws IOException
    {
        int i = read();
        int j = read();
        int k = read();
        int l = read();
        if ((i | j | k | l) < 0)
        {
            throw new EOFException("Db2InputStream.readInt");
        }
        else
        {
            return (l << 24) + (k << 16) + (j << 8) + (i << 0);
        }
    }

    public synchronized int readUnsignedShortLE() throws IOException
    {
        int i = read();
        int j = read();
        if ((i | j) < 0)
        {
            throw new EOFException("Db2InputStream.readUnsignedShort");
        }
        else
        {
            return (j << 8) + (i << 0);
        }
    }

    /**
     * A short read still consumes the bytes it got before throwing.
     */
    public synchronized byte[] readBytes(int i) throws IOException
    {
        byte bytes[] = new byte[i];
        if (read(bytes, 0, i) < i)
        {
            throw new IOException("HITDB2EOS");
        }
        else
        {
            return bytes;
        }
    }

    public synchronized void readFully(byte dest[], int i, int j) throws IOException
    {
        if (read(dest, i, j) < j)
        {
            throw new IOException("HITDB2EOS");
        }
        else
        {
            return;
        }
    }

    /**
     * Reads bytes from the input stream and converts them to a String using
     * the converter for the given ccsid.
     *
     * @param ccsid the ccsid that will be used to get the correct converter
     * @param i number of bytes to read
     * @return the String created from the read bytes
     */
    public synchronized String readString(int ccsid, int i) throws IOException
    {
        return CcsidConverter.decodeToString(ccsid, readBytes(i));
    }
    protected byte[] buffer;
    protected int limit;
    protected int pos = 0;
    /**
     * Set by close; no read method checks it.
     */
    private boolean closed = false;
    protected DataInputStream source = null;
    private Db2InputStream parent = null;
    /**
     * -1 means no mark is set.
     */
    int markPos = -1;

    protected synchronized void fill(HitStatement statement) throws IOException
    {

        // wait releases this monitor until setSource calls notify; an interrupt is only logged and
        // the loop waits again.
        while (source == null)
        {
            try
            {
                wait();
            }
            catch (InterruptedException ex)
            {
                DriverManager.println("[hitdb2][" + statement
                        + "] DB2INPUTSTREAM got an exception while sleeping: "
                        + ex);
            }

        }
        // Slides unread bytes to the front, for example pos 600 and limit 1000 copy 400 bytes to
        // index 0 and set limit to 400.
        if (available() > 0)
        {
            limit = available();
            System.arraycopy(buffer, pos, buffer, 0, limit);
        }
        else
        {
            limit = 0;
        }
        pos = 0;
        // A full array gains 0x9c40 + 1 bytes so the read below has room.
        if (limit == buffer.length)
        {
            byte grown[] = new byte[limit + 0x9c40 + 1];
            System.arraycopy(buffer, 0, grown, 0, limit);
            buffer = grown;
        }
        int i;
        while (true)
        {
            // Reads into the free space after limit, so bytes kept from earlier stay in front.
            i = source.read(buffer, limit, buffer.length - limit);
            if (statement != null)
            {
                // When the connection's vmVseServer flag is set, a read of zero bytes is followed
                // by a one-second pause before the next check.
                if (i == 0 && statement.connection.vmVseServer)
                {
                    // we got zero bytes back,
                    // so sleep for one second before reading again
                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException ex)
                    {
                    }
                }
                // At trace level 4 or above, dumps the i new bytes starting at the old limit.
                if (statement.connection.getTraceLevel() >= 4)
                {
                    Timestamp d = new Timestamp((new Date()).getTime());
                    statement.connection.trace(d + " reading "
                            + i + " bytes from server:", statement);
                    ByteArrays.dumpBytes(statement.connection,
                            statement,
                            DriverManager.getLogWriter(),
                            buffer,
                            limit,
                            i,
                            false);
                }
            }
            // A negative count means the source ended, which is an error here.
            if (i < 0)
            {
                throw new IOException("Unexpected EOF");
            }
            limit += i;

            // Keep reading only while the buffer was filled exactly
            // and more data is waiting
            if (limit != buffer.length || source.available() == 0)
            {
                return;
            }
            // The array was filled exactly and the source still reports bytes, so it grows and the
            // loop reads again.
            byte grown[] = new byte[limit + 0x9c40 + 1];
            System.arraycopy(buffer, 0, grown, 0, limit);
            buffer = grown;
        }
    }

    /**
     * notify wakes one thread waiting in fill on this stream.
     */
    private synchronized void setSource(DataInputStream input)
    {
        source = input;
        notify();
    }
}
