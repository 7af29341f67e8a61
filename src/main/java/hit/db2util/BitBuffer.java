/*
 * Packs integers into a growable byte array as bit fields, least significant bit first, and reads
 * them back. Writes and reads move one shared cursor (byteIndex plus bitMask), so a buffer is
 * either filled by writeBits and taken with toByteArray, or built from bytes and read from the
 * start.
 */
package hit.db2util;

public class BitBuffer
{

  private byte[] buffer = null;
  private int byteIndex = 0;
  /**
   * The bit of buffer[byteIndex] used next. It becomes 256 after bit 7, and that makes the next
   * access move on to the following byte.
   */
  private int bitMask = 1;

  public BitBuffer()
  {
    buffer = new byte[1024];
    for (int i=0; i<buffer.length; i++) {
      buffer[i] = 0;
    }
  }

  public BitBuffer(byte[] buf, int offset, int length)
  {
    buffer = new byte[length];
    System.arraycopy(buf, offset, buffer, 0, length);
  }

  public void writeBits(int numberOfBits, int value)
  {
    for (int i=numberOfBits; i-- > 0; value>>=1, bitMask<<=1)
    {
      if ((bitMask&0xFF) == 0) // if masked bits are all 0s
      {
        if (++byteIndex >= buffer.length) // if buffer is not large enough
        {
          // Grows by a fixed 2048 bytes whenever a write steps past the last byte.
          byte[] larger = new byte[buffer.length + 2048];
          System.arraycopy(buffer, 0, larger, 0, buffer.length);
          for (int j=buffer.length; j<larger.length; j++) {
            larger[j] = 0;
          }
          buffer = larger;
        }
        bitMask = 1;
      }
      if ((value&1) != 0) {
        buffer[byteIndex] |= bitMask;
      }
    }
  }

  public int readBits(int numberOfBits)
  {
    int value = 0;
    int mask = 1;

    for (int i=numberOfBits; i-- > 0; mask<<=1, bitMask<<=1)
    {
      if ((bitMask&0xFF) == 0) // if masked bits are all 0s
      {
        ++byteIndex;
        bitMask = 1;
      }
      if ((buffer[byteIndex]&bitMask) != 0) {
        value |= mask;
      }
    }
    return value;
  }

  public int size()
  {
    // Counts a partly used byte as a whole one. For example, writeBits(3, 5) leaves 0x05 in byte 0
    // with bitMask 8, so size() is 1.
    return byteIndex + (bitMask == 1 ? 0 : 1);
  }

  public byte[] toByteArray()
  {
    byte[] array = new byte[size()];
    System.arraycopy(buffer, 0, array, 0, array.length);
    return array;
  }

}
