/*
 * Builds, serializes and parses the unit-of-work identifier that the XA start request carries. The
 * counter constructor assembles the text from the local IP address and the counter, takes the next
 * value of the class-wide sequence under lock, and stores the low six bytes of the current time.
 * toBytes writes these parts behind a length prefix and parse reads the same layout back, so the
 * two must stay in step.
 */
package hit.db2sql;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.sql.DriverManager;

/**
 * Unit of work (UOW) ID sent with the XA start request. It is composed of the local IP address,
 * a counter value given to the constructor, a timestamp and a sequence number.
 */
public class UowId
{
  /**
   * 16-bit (two byte) sequence number, shared by all instances of the class and counted up for
   * every new UOW ID.
   */
  private static short sequence = 0;

  /**
   * Guards the read and increment of sequence, so concurrent constructors each take a distinct
   * value.
   */
  private static Object lock = new Object();

  /** The text is the first part of the UOW ID: the IP address bytes as hex, a "." char,
   * the counter as hex and four spaces.
   */
  String text;

  /**
   * Six low-order bytes of the creation time in milliseconds, least significant byte first.
   */
  byte[] timestamp;

  /** Sequence number, most significant byte first. */
  byte[] sequenceBytes;

  /**
   * Constructor. Creates an empty UOW ID.
   */
  public UowId()
  {
  }

  /**
   * Constructor. For cases where we want to contruct a UOW Id from a given byte array.
   * @param b The data that holds the UOW ID. This data is parsed to populate the object.
   */
  public UowId(byte[] b)
  {
    parse(b);
  }

  /**
   * Constructor. For cases where we want to create the UOW ID from scratch.
   * @param i The counter value that becomes part of the text.
   */
  public UowId(int i)
  {
   	InetAddress _ip = null;
    byte[] addr = null;

    try
    {
    	_ip = InetAddress.getLocalHost();
    	addr = _ip.getAddress();
    }
    catch (Exception e)
    {
    	e.printStackTrace();
    	addr = InetAddress.getLoopbackAddress().getAddress();
    }

    // Convert the counter into a hex string, left-padded with zeros to at least 4 chars.
    String hex = ByteArrays.toHex(i);
    while (hex.length() < 4)
    {
      hex = "0" + hex;
    }

    // Constructed from the IP address, the converted hex number and four spaces.
    text = ByteArrays.toHex(addr[0]) + ByteArrays.toHex(addr[1]) + ByteArrays.toHex(addr[2]) + ByteArrays.toHex(addr[3]) + "." + hex + "    ";

    synchronized (lock)
    {
      // Populate the sequence number
      sequenceBytes = new byte[2];
      // sequence is a signed short, so after 32767 it wraps to -32768, while the two bytes simply
      // count on from 0x7FFF to 0x8000 and later from 0xFFFF to 0x0000.
      sequenceBytes[0] = (byte)(sequence >>> 8);
      sequenceBytes[1] = (byte)(sequence >>> 0);
      sequence++;
    }

    // Encode the timestamp
    long timestampLong = System.currentTimeMillis();

    // Six bytes of the current time, in milliseconds since midnight January 1, 1970 UTC.
    timestamp = new byte[6];
    // Example: millis 0x010203040506 gives timestamp bytes 06 05 04 03 02 01; the top two bytes of
    // the long are dropped.
    timestamp[5] = (byte)(timestampLong >>> 40);
    timestamp[4] = (byte)(timestampLong >>> 32);
    timestamp[3] = (byte)(timestampLong >>> 24);
    timestamp[2] = (byte)(timestampLong >>> 16);
    timestamp[1] = (byte)(timestampLong >>> 8);
    timestamp[0] = (byte)(timestampLong >>> 0);
  }

  /**
   * Output a byte array of data that represents this UOW ID object.
   * @return The length value 29 as a 4 byte integer, the text bytes,
   * the six byte timestamp and the two byte sequence number.
   */
  protected byte[] toBytes()
    throws IOException
  {
    // 29 is 4 length bytes plus 17 text bytes, 6 timestamp bytes and 2 sequence bytes; it holds
    // only when the text encodes to 17 bytes, the size parse reads.
    ByteArrayOutputStream boas = new ByteArrayOutputStream();
    DataOutputStream darray = new DataOutputStream(boas);

    // First 4 bytes contain the length of this whole structure
    darray.writeInt(29);

    // Next 17 bytes contain the IP address and the counter.
    darray.write(text.getBytes());

    // Next six bytes are the timestamp
    darray.write(timestamp);

    // Two bytes for the sequence.
    darray.write(sequenceBytes);

    // And return the resulting byte array.
    return boas.toByteArray();
  }

  /**
   * Represent this UOW ID object as a string.
   * @return The string representation of this UOW ID object.
   */
  public String toString()
  {
    return "UOWID <" + text + "><" + ByteArrays.toHex(timestamp) + "><" + ByteArrays.toHex(sequenceBytes) + ">";
  }

  /**
   * Populate the state of this UOW ID object, given the byte array.
   * @param b The byte array representing a UOW ID object.
   */
  protected void parse(byte[] b)
  {
    // Extract the data from the given parameter.
    try
    {
      DataInputStream darray = new DataInputStream(new ByteArrayInputStream(b));
      // The length prefix is read and ignored; the remaining fields are read at fixed sizes 17, 6
      // and 2, matching toBytes.
      darray.readInt(); // Length

      byte[] textBytes = new byte[17];
      darray.read(textBytes);
      text = new String(textBytes);

      timestamp = new byte[6];
      darray.read(timestamp);

      sequenceBytes = new byte[2];
      darray.read(sequenceBytes);
    }
    catch (Exception e)
    {
      // On a read error the message goes to the DriverManager log, and the fields not yet read
      // stay null.
      DriverManager.println("[db2drv] Constructing UOWID failed: " + e.getMessage());
    }
  }

  /**
   * Obtain the text from the UOW ID.
   * @return The first part of the UOW ID.
   */
  protected String getText()
  {
    return text;
  }

  /**
   * Obtain the timestamp.
   * @return A six byte array containing a timestamp value.
   */
  protected byte[] getTimestamp()
  {
    // The getters return the stored arrays themselves, so a caller that changes them changes this
    // ID.
    return timestamp;
  }

  /**
   * Obtain the sequence bytes.
   * @return A two byte array containing a sequence number.
   */
  protected byte[] getSequence()
  {
    return sequenceBytes;
  }
}
