/*
 * Builds a buffer of fixed-size column entries and a parallel stream of row values for a request.
 * The constructor sizes buffer for rowCount entries that addColumn fills in turn. writeNull,
 * writeInt, writeShort and the string writers append values to a DB2OutputStream, each prefixed by
 * an indicator byte. The connection's platformType selects byte order: when it is 3, putShort, putInt
 * and the int and short writers put the least significant byte first; otherwise the most
 * significant byte comes first. increment counts finished rows.
 */
package hit.db2sql;

import java.io.IOException;

public class RequestBuffer extends BaseHandler
{
  private byte[] buffer = null;
  private byte[] headerBuffer = null;
  private byte[] dataBuffer = null;
  private byte[] scratchBuffer = null;
  private int count = 0;
  private int index = -1;
  private int rowLimit = 20;
  private int offset = 0;
  private int rowCount = 0;
  private int[] lookup = new int[256];
  private int rowsWritten = 0;
  /**
   * Size of one column entry in bytes: 54, plus 35 when version8OrLater is set, or plus 5 when only
   * quoteSqlId is set; version8OrLater wins if both are set.
   */
  int rowLength;
  private Db2Connection connection;
  private DB2OutputStream writer;

  RequestBuffer(Db2Connection dbcon, int rowCount)
  {
    connection = dbcon;
    this.rowCount = rowCount;
    rowLength = 54;
    if (connection.version8OrLater)
    {
      rowLength = rowLength + 35;
    }
    else if (connection.quoteSqlId)
    {
      rowLength = rowLength + 5;
    }

    // The first two bytes hold the entry count, so three entries with neither flag set need 2 + 3
    // * 54 = 164 bytes; addColumn may run at most rowCount times before it writes past the end.
    buffer = new byte[2 + this.rowCount * rowLength];
    putShort(buffer, 0, this.rowCount);

    writer = new DB2OutputStream(this, connection.singleByteCcsid);
  }

  private void putShort(byte[] buf, int bufPtr, int value)
  {
    if (connection.platformType == 3)
    {
      buf[(1 + bufPtr)] = (byte)(value >> 8);
      buf[bufPtr] = (byte)value;
    }
    else
    {
      buf[bufPtr] = (byte)(value >> 8);
      buf[(1 + bufPtr)] = (byte)value;
    }
  }

  private void putInt(byte[] buf, int bufPtr, int value)
  {
    if (connection.platformType == 3)
    {
      buf[(bufPtr + 3)] = (byte)(value >> 24);
      buf[(bufPtr + 2)] = (byte)(value >> 16);
      buf[(bufPtr + 1)] = (byte)(value >> 8);
      buf[bufPtr] = (byte)value;
    }
    else
    {
      buf[bufPtr] = (byte)(value >> 24);
      buf[(bufPtr + 1)] = (byte)(value >> 16);
      buf[(bufPtr + 2)] = (byte)(value >> 8);
      buf[(bufPtr + 3)] = (byte)value;
    }
  }

  private void putByte(byte[] buf, int bufPtr, int value)
  {
    buf[bufPtr] = (byte)value;
  }

  /**
   * Puts the most significant byte first whatever platformType says, for fields whose order is fixed.
   */
  private void putShortBigEndian(byte[] buf, int bufPtr, int value)
  {
    buf[bufPtr] = (byte)(value >> 8);
    buf[(bufPtr + 1)] = (byte)value;
  }

  private void putBytes(byte[] buf, int bufPtr, byte[] value)
  {
    System.arraycopy(value, 0, buf, bufPtr, value.length);
  }
  
  // Writes one fixed-size column descriptor entry; the layout depends on the connection flags
  void addColumn(int dbType, int actualLength, int requiredDataBufferSize, int phpType, int scale, int fcccid, String name)
  {
    // For dbType 449 the buffer size field takes the actual length instead of the given size.
    if (dbType == 449)
    {
      requiredDataBufferSize = actualLength;
    }
    
    name.length();
    
    if (!connection.version8OrLater)
    {
      // An entry holds two size shorts, a 4-byte length, type, scale, capacity 30, the name and
      // five zero shorts, ending at byte 54. quoteSqlId shifts everything after byte 4 by a zero
      // int and adds a final 255 byte, giving 59.
      int extra = connection.quoteSqlId ? 4 : 0;
      int offset = 2 + rowsWritten * rowLength;
      putShort(buffer, offset + 0, phpType);
      putShort(buffer, offset + 2, requiredDataBufferSize);
      if (connection.quoteSqlId)
      {
        putInt(buffer, offset + 4 +  0, 0);
      }
      putInt(buffer,    offset + 4 +  extra, actualLength);
      putShort(buffer,   offset + 8 +  extra, dbType); // SQL type
      putShortBigEndian(buffer,   offset + 10 + extra, scale); // scale
      putShortBigEndian(buffer, offset + 12 + extra,  30); // capacity
      putBytes(buffer, offset + 14 + extra, CcsidConverter.encodeChars(fcccid, ByteArrays.pad(name, 30).toCharArray())); // name
      
      putShortBigEndian(buffer, offset + 44 + extra, 0);
      putShortBigEndian(buffer, offset + 46 + extra, 0);
      putShortBigEndian(buffer, offset + 48 + extra, 0);
      putShortBigEndian(buffer, offset + 50 + extra, 0);
      putShortBigEndian(buffer, offset + 52 + extra, 0);
      if (connection.quoteSqlId)
      {
        putByte(buffer,   offset + 54 + extra, 255);
      }
      
      rowsWritten++;
    }
    else
    {
      // The version8OrLater layout writes fields in sequence: two size shorts, an 8-byte length, type,
      // scale, 3 zero bytes, capacity, the name, five zero shorts and 28 zero bytes, matching the
      // 89-byte rowLength.
      int offset = 0 + 2 + rowsWritten * rowLength;
      putShort(buffer, offset, phpType);
      offset +=2;
      putShort(buffer, offset, requiredDataBufferSize);
      offset += 2;
      // The two ints form one 8-byte length in the connection's byte order. With platformType 3 both
      // are little-endian and actualLength comes first; otherwise the zero int comes first. Either
      // way actualLength lands in the low half.
      if (connection.platformType == 3)
      {
        putInt(buffer, offset, actualLength);
        offset += 4;
        putInt(buffer, offset, 0);
        offset += 4;
      }
      else
      {
        putInt(buffer, offset, 0);
        offset += 4;
        putInt(buffer, offset, actualLength);
        offset += 4;
      }
      putShort(buffer, offset, dbType); // SQL type
      offset += 2;
      putShortBigEndian(buffer, offset, scale); // scale
      offset += 2;
      putBytes(buffer, offset, new byte[3]);
      offset += 3;
      putShortBigEndian(buffer, offset, 30); // capacity
      offset += 2;
      putBytes(buffer, offset, CcsidConverter.encodeChars(fcccid, ByteArrays.pad(name, 30).toCharArray())); // name
      offset += 30;
      putShortBigEndian(buffer, offset, 0);
      offset += 2;
      putShortBigEndian(buffer, offset, 0);
      offset += 2;
      putShortBigEndian(buffer, offset, 0);
      offset += 2;
      putShortBigEndian(buffer, offset, 0);
      offset += 2;
      putShortBigEndian(buffer, offset, 0);
      offset += 2;
      putBytes(buffer, offset, new byte[28]);
      offset += 28;
      rowsWritten++;
    }
  }

  protected byte[] getBuffer()
  {
    return this.buffer;
  }

  protected int getCount()
  {
    return this.count;
  }

  protected byte[] getData()
  {
    // count is raised only by increment, so before the first row is finished this returns null
    // rather than an empty array.
    if (count == 0)
    {
      return null;
    }
    return writer.toByteArray();
  }

  void increment()
  {
    count++;
    index++;
  }

  /**
   * A null value is the single indicator byte 255 with no data; non-null values start with
   * indicator 0.
   */
  void writeNull(int i) throws IOException
  {
    writer.writeByte(255);
  }

  void writeInt(int i, int v) throws IOException
  {
    writer.writeByte(0);
    if (connection.platformType == 3)
    {
      writer.writeIntLittleEndian(v);
    }
    else
    {
      writer.writeInt(v);
    }
  }

  void writeShort(int i, int v) throws IOException
  {
    writer.writeByte(0);
    if (connection.platformType == 3)
    {
      writer.writeShortLittleEndian(v);
    }
    else
    {
      writer.writeShort(v);
    }
  }

  void writeString(int i, String v) throws IOException
  {
    appendString(i, v, false);
  }

  void writeTrimmedString(int i, String v) throws IOException
  {
    appendString(i, v, true);
  }

  /**
   * After an optional trim, the string's char count is written as a short and the text follows. An
   * empty string writes only the indicator and a zero length, and null goes through writeNull.
   */
  void appendString(int i, String v, boolean trim) throws IOException
  {
    if (v == null)
    {
      writeNull(i);
    }
    else
    {
      if (trim)
      {
        v = v.trim();
      }

      writer.writeByte(0);
      writer.writeShort(v.length());
      if (v.length() > 0)
        writer.writeString(v);
    }
  }
}
