/*
 * Implements the ConverterBase operations on top of the JDK's built-in charsets. The constructor
 * turns the CCSID into a Java charset name through codePageName, falling back to Cp500, and also
 * tries to get a java.nio Charset for it. Every conversion then goes through String
 * constructors or getBytes with that name, except decodeInto, which prefers the java.nio Charset
 * and drops to the String path when that converter is absent or throws. toUtf16Bytes builds on
 * decodeInto. Each method catches its own failures and returns null, an empty result or zero
 * instead of throwing.
 */
package hit.db2sql;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.sql.DriverManager;

/**
 * Convert fom one CCSID to other CCSID
 * by using Sun's default codecs.
 */
public class JavaCharsetConverter extends ConverterBase
{
  public static int defaultCodePage = 500;

  /**
   * Stays null when java.nio has no charset for charsetName; decodeInto checks for null before
   * using it.
   */
  private Charset converter;  // for single-byte character set

  /**
   * Constructor
   * @param ccsid code page CCSID
   */
  public JavaCharsetConverter(int ccsid)
  {
    super.codePage = ccsid;

    // An unknown CCSID still yields a usable converter: the name falls back to Cp500 while
    // codePage keeps the requested number.
    charsetName = codePageName(ccsid);
    if (charsetName == null)
    {
      charsetName = "Cp500";
    }

    try
    {
      converter = Charset.forName(charsetName);
    }
    catch (Exception x)
    {
      // A missing java.nio charset is not fatal, because only decodeInto uses it and that method
      // has a String-based fallback.
      converter = null;
    }
  }

  /**
   * Get matching Java (Sun) code page name for given ccsid
   * @param ccsid CCSID to convert to name
   * @return Java (Sun) code page name
   */
  static String codePageName(int ccsid)
  {
    // Several CCSIDs share a Java name: 932 and 942 both give Cp942, 938 and 948 give Cp948, 5026
    // and 930 give Cp930, 5035 and 939 give Cp939, and 5050 and 33722 give Cp33722. A null result
    // marks the CCSID as unknown, which CcsidConverter.isSupported relies on.
    switch (ccsid)
    {
      case 37: return "Cp037";
      case 500: return "Cp500";
      case 819: return "Cp819";
      case 285: return "Cp285";
      case 290: return "Cp290";
      case 850: return "Cp850";
      case 420: return "Cp420";

      case 1252: return "Cp1252";
      case 273: return "Cp273";
      case 277: return "Cp277";
      case 278: return "Cp278";
      case 280: return "Cp280";
      case 284: return "Cp284";
      case 297: return "Cp297";
      case 424: return "Cp424";
      case 437: return "Cp437";
      case 737: return "Cp737";
      case 775: return "Cp775";
      case 838: return "Cp838";
      case 852: return "Cp852";
      case 855: return "Cp855";
      case 857: return "Cp857";
      case 860: return "Cp860";
      case 861: return "Cp861";
      case 862: return "Cp862";
      case 863: return "Cp863";
      case 864: return "Cp864";
      case 865: return "Cp865";
      case 866: return "Cp866";
      case 868: return "Cp868";
      case 869: return "Cp869";
      case 870: return "Cp870";
      case 871: return "Cp871";
      case 874: return "Cp874";
      case 875: return "Cp875";
      case 912: return "Cp912";
      case 918: return "Cp918";
      case 921: return "Cp921";
      case 922: return "Cp922";
      case 923: return "Cp923";
      case 932: return "Cp942";
      case 933: return "Cp933";
      case 935: return "Cp935";
      case 937: return "Cp937";
      case 938: return "Cp948";
      case 942: return "Cp942";
      case 943: return "Cp943";
      case 948: return "Cp948";
      case 949: return "Cp949";
      case 950: return "Cp950";
      case 964: return "Cp964";
      case 970: return "Cp970";
      case 1006: return "Cp1006";
      case 1025: return "Cp1025";
      case 1026: return "Cp1026";
      case 1046: return "Cp1046";
      case 1097: return "Cp1097";
      case 1098: return "Cp1098";
      case 1112: return "Cp1112";
      case 1122: return "Cp1122";
      case 1123: return "Cp1123";
      case 1124: return "Cp1124";
      case 1140: return "Cp1140";
      case 1141: return "Cp1141";
      case 1142: return "Cp1142";
      case 1143: return "Cp1143";
      case 1144: return "Cp1144";
      case 1145: return "Cp1145";
      case 1146: return "Cp1146";
      case 1147: return "Cp1147";
      case 1148: return "Cp1148";
      case 1149: return "Cp1149";
      case 1250: return "Cp1250";
      case 1251: return "Cp1251";
      case 1253: return "Cp1253";
      case 1254: return "Cp1254";
      case 1255: return "Cp1255";
      case 1256: return "Cp1256";
      case 1257: return "Cp1257";
      case 1258: return "Cp1258";
      case 1381: return "Cp1381";
      case 1383: return "Cp1383";

      case 5026: return "Cp930";
      case 5035: return "Cp939";
      case 930: return "Cp930";
      case 939: return "Cp939";
      case 5050: return "Cp33722";
      case 33722: return "Cp33722";
      case 1208: return "UTF8";
      case 1200: return "UTF-16BE";
      case 954: return "EUC_JP";
    }
    return null;
  }

  /** convert text from char to byte
   * @param chars char array to encode to byte array
   */
  public byte[] encodeChars(char[] chars)
  {
    try
    {
      String o = new String(chars);

      // getBytes replaces characters the charset cannot encode with its substitution bytes instead
      // of failing, so null comes back only when the charset name is rejected or chars is null.
      return o.getBytes(charsetName);
    }
    catch (Exception x)
    {
      System.err.println(x);
      x.printStackTrace();
    }
    return null;
  }

  /** convert byte to byte
   * @param bytes byte array in the platform default charset
   * @return converted byte array
   */
  public byte[] transcode(byte[] bytes)
  {
    try
    {
      String o = new String(bytes);    // platform default charset

      return o.getBytes(charsetName);  // get in given code page
    }
    catch (Exception x)
    {
      System.err.println(x);
      x.printStackTrace();
    }
    return null;
  }

  /** convert text from byte-UTF16 to byte
   * @param bytes array to encode to given codepage
   */
  public byte[] encodeFromUtf16(byte[] bytes)
  {
    try
    {
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      OutputStreamWriter w = new OutputStreamWriter(bo, charsetName);

      // Each pair is read big-endian into one UTF-16 code unit, so bytes 0x01 0x02 give 0x0102.
      // With an odd length, the second read runs past the end and the catch returns null.
      for (int i = 0; i < bytes.length; )
      {
        int value = (bytes[i ++] & 0xFF);
        value <<= 8;
        value += bytes[i ++] & 0xFF;
        w.write(value);
      }
      // Closing flushes the writer's encoder into bo; reading bo before this would miss the
      // buffered output.
      w.close();
      return bo.toByteArray();
    }
    catch (Exception x)
    {
      System.err.println(x);
      x.printStackTrace();
    }
    return null;
  }

  /** convert text from String to byte
   * @param s string to encode to given codepage
   */
  public byte[] encodeString(String s)
  {
    try
    {
      return s.getBytes(charsetName);
    }
    catch (Exception x)
    {
      System.err.println(x);
      x.printStackTrace();
    }
    return null;
  }

  /** convert text from byte to String
   * @param bytes byte array encoded in given CCSID
   */
  public String decodeToString(byte[] bytes)
  {
    return decodeString(bytes, 0, bytes.length);
  }

  /** convert text from byte to String
   * @param bytes encoded in given CCSID
   * @param index where string starts
   * @param length of string to convert
   */
  public String decodeString(byte[] bytes, int index, int length)
  {
    try
    {
      return new String(bytes, index, length, charsetName);
    }
    catch (Exception x)
    {
      System.err.println(x);
      x.printStackTrace();
    }
    // Decode failures give an empty string, unlike the encoders in this class, which return null.
    return "";
  }

  /** convert text from byte to char and store at the start of the given array
   * @param bytes byte array encoded in given CCSID
   * @param index where array starts
   * @param length of byte   array to convert
   * @param retChars where to store characters
   * @return number of characters stored
   */
  public int decodeInto(byte[] bytes, int index, int length, char[] retChars)
  {
    try
    {
      if (converter != null)
      {
        // Converts bytes index to index+length into retChars from position 0, allowing at most
        // length chars, and returns the number written.
        CharBuffer chars = converter.decode(ByteBuffer.wrap(bytes, index, length));
        return chars.get(retChars, 0, Math.min(chars.remaining(), length)).position();
      }
    }
    catch (Exception x)
    {
      // A failure here is only logged and execution continues to the String-based path below.
      DriverManager.println("[" + this + "]" + x);
    }

    try
    {
      char[] tmp = new String(bytes, index, length, charsetName).toCharArray();

      // If retChars is shorter than the decoded text, the copy throws, the catch logs it and 0 is
      // returned.
      System.arraycopy(tmp, 0, retChars, 0, tmp.length);

      return tmp.length;
    }
    catch (Exception x)
    {
      DriverManager.println("[" + this + "]" + x);
    }
    // Zero means nothing was decoded, which toUtf16Bytes turns into an empty array.
    return 0;
  }

  /** convert text from byte to char
   * @param bytes byte array encoded in given CCSID
   * @param index where array starts
   * @param length of byte array to convert
   */
  public char[] decodeChars(byte[] bytes, int index, int length)
  {
    try
    {
      return new String(bytes, index, length, charsetName).toCharArray();
    }
    catch (Exception x)
    {
      DriverManager.println("[" + this + "]" + x);
    }
    // An empty array, not null, signals failure.
    return new char[0];
  }

  /** Decode text from the given CCSID and encode it in the platform default charset
   * @param bytes byte array encoded in given CCSID
   * @param index where array starts
   * @param length of byte array to convert
   */
  public byte[] decodeToBytes(byte[] bytes, int index, int length)
  {
    try
    {
      String o = new String(bytes, index, length, charsetName);

      // Characters the platform default charset cannot hold are replaced, so the result loses them
      // when that charset is narrower than the CCSID.
      return o.getBytes();  // platform default charset
    }
    catch (Exception x)
    {
      System.err.println(x);
      x.printStackTrace();
    }
    return null;
  }


  /** get CCSID as UTF16 bytes
   * @param bytes to get decoded
   * @param index
   * @param length
   * @return Utf16 bytes
   */
  public byte[] toUtf16Bytes(byte[] bytes, int index, int length)
  {
    char[] tmp = new char[length];
    // The result is sized from the number of chars decodeInto actually produced: for a double-byte
    // code page, 4 input bytes forming 2 characters give 4 output bytes, and a failed decode gives
    // an empty array.
    byte[] data = new byte[decodeInto(bytes, index, length, tmp) * 2];
    int x = 0;

    // only the decoded characters fit into data
    for (int i = 0; i < data.length / 2; i ++)
    {
      // High byte first, so the output is UTF-16BE.
      data[x ++] = (byte) ((tmp[i] >> 8) & 0xFF);
      data[x ++] = (byte) ((tmp[i] ) & 0xFF);
    }
    return data;
  }


}
