package hit.db2sql;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/**
 * Table-driven converter between Unicode and DBCS byte encodings
 * that switch between single-byte and double-byte planes with
 * shift-out (0x0e) and shift-in (0x0f) bytes.
 * 
  */
abstract public class CodePageConverter extends ConverterBase
{
  /** 
   * name of the file holding the conversion table
   */
  String tableName = null;
  
  /**
   * the conversion table
   */
  short[][] table = null;
  
  /**
   * read a conversion table
   * @param tableName file name
   */
  public void loadTable(String tableName) throws IOException
  {
    this.tableName = ""+tableName;
    
    InputStream inStr = null;
    DataInputStream in = null;
    try {
      inStr = openResource(this.tableName);
      int fileSize = 0;
      while (true) {
        int cc = inStr.read();
        if (cc == -1)
          break;
        else
          fileSize++;
      }
      inStr.close();
      
      // each array holds 256 16-bit entries, i.e. 512 bytes
      int arrayCount = fileSize / 512;
      table = new short[arrayCount][];
      
      inStr = openResource(this.tableName);
      in = new DataInputStream(inStr);
      for (int t=0; t<arrayCount; t++) {
        table[t] = new short[256];
        for (int u=0; u<256; u++) {
          table[t][u] = in.readShort();
        }
      }
      
      inStr.close();
      inStr = null;
      
    } catch (IOException e) {
      throw e;
    } finally {
      if (inStr != null)
        inStr.close();
    }
    
  }

  /**
   * open the specified resource:
   * @param resourceName file name of the resource
   */
  InputStream openResource(String resourceName)
  {
    // first, try to load from the current thread's classloader:
    InputStream result = Thread.currentThread().getContextClassLoader()
    .getResourceAsStream(resourceName);
    if (null == result) {
      // if the file was not found, try loading from the driver-class's classloader:
      result = (cachedClass != null ? cachedClass : (cachedClass = loadClass("hit.db2.Db2Driver")))
      .getResourceAsStream(resourceName);
    }
    if (null == result) {
      // if we still can't find the file, give up
      throw new NoClassDefFoundError("Conversion-table file "+resourceName+" is not found. Make sure it is in the classpath.");
    }
    return result;
  }
  
  /**
   * Converts the specified single-byte characters to DBCS bytes.
   *
   * @param bytesToConvert the bytes to convert
   */
  public byte[] transcode(byte[] bytesToConvert)
  {
    final char[] unicodeChars = new char[bytesToConvert.length];
    for (int x=0; x<bytesToConvert.length; x++) {
      unicodeChars[x] = (char) (bytesToConvert[x] & 0xff);
    }
    return encodeChars(unicodeChars);
  }

  /**
   * Converts the specified big-endian UTF16 bytes to DBCS bytes.
   *
   * @param bytesToConvert the bytes to convert
   */
  public byte[] encodeFromUtf16(byte[] bytesToConvert)
  {
    // convert the bytes to utf16 characters:
    int charLength = bytesToConvert.length/2;
    final char[] unicodeChars = new char[charLength];
    for (int x=0; x<charLength; x++) {
      unicodeChars[x] = (char) (((bytesToConvert[2*x] & 0xff) << 8) + (bytesToConvert[2*x+1] & 0xff));
    }
    return encodeChars(unicodeChars);
  }

  /**
   * Converts the specified String to DBCS bytes.
   *
   * @param stringToConvert the string to convert
   */
  public byte[] encodeString(String stringToConvert)
  {
    return encodeChars(stringToConvert.toCharArray());
  }
  
  /**
   * Converts the specified DBCS bytes to a String.
   *
   * @param bytesToConvert the bytes to convert
   */
  public String decodeToString(byte[] bytesToConvert)
  {
    return new String(decodeToChars(bytesToConvert));
  }

  /**
   * Converts the specified DBCS bytes to a String.
   *
   * @param bytesToConvert the bytes to convert
   * @param offset offset in bytesToConvert, where to start converting
   * @param converterCount bytes to convert
   */
  public String decodeString(byte[] bytesToConvert, int offset, int converterCount)
  {
    char[] chars = new char[converterCount];
    int unicodeBytes = decodeInto(bytesToConvert, offset, converterCount, chars);
    return new String(chars, 0, unicodeBytes);
  }

  /**
   * Converts the specified DBCS bytes to a char array.
   *
   * @param bytesToConvert the bytes to convert
   */
  public char[] decodeToChars(byte[] bytesToConvert)
  {
    return decodeRangeToChars(bytesToConvert, 0, bytesToConvert.length);
  }
  
  /**
   * Converts the specified DBCS byte range to a char array.
   *
   * @param bytesToConvert the bytes to convert
   * @param offset offset in bytesToConvert, where to start converting
   * @param converterCount bytes to convert
   */
  public char[] decodeRangeToChars(byte[] bytesToConvert, int offset, int converterCount)
  {
    char[] unicodeChars = new char[converterCount];
    int unicodeBytes = decodeInto(bytesToConvert, offset, converterCount, unicodeChars);
    char[] result = new char[unicodeBytes];
    System.arraycopy(unicodeChars, 0, result, 0, unicodeBytes);
    return result;
  }
  
  /**
   * Converts the specified DBCS byte range to a char array.
   *
   * @param bytesToConvert the bytes to convert
   * @param offset offset in bytesToConvert, where to start converting
   * @param converterCount bytes to convert
   */
  public char[] decodeChars(byte[] bytesToConvert, int offset, int converterCount)
  {
    return decodeRangeToChars(bytesToConvert, offset, converterCount);
  }

  /**
   * Converts the specified DBCS byte range to US-ASCII.
   *
   * @param bytesToConvert the bytes to convert
   * @param conversionOffset offset in bytesToConvert, where to start converting
   * @param converterCount bytes to convert
   */
  public byte[] decodeRangeToAscii(byte[] bytesToConvert, int conversionOffset, int converterCount)
  {
    try {
      String convertedString = decodeString(bytesToConvert, conversionOffset, converterCount);
      byte[] convertedBytes = convertedString.getBytes("ASCII");
      return convertedBytes;
    }
    catch (UnsupportedEncodingException ex) {
      ex.printStackTrace();
      return null;
    }
  }
  
  /**
   * Converts the specified DBCS byte range to the default VM-encoding.
   *
   * @param bytesToConvert the bytes to convert
   * @param offset offset in bytesToConvert, where to start converting
   * @param converterCount bytes to convert
   */
  public byte[] decodeToBytes(byte[] bytesToConvert, int offset, int converterCount)
  {
    return decodeString(bytesToConvert, offset, converterCount).getBytes();
  }

  /**
   * Converts the specified DBCS byte range to big-endian UTF16 bytes.
   *
   * @param bytesToConvert the bytes to convert
   * @param offset offset in bytesToConvert, where to start converting
   * @param converterCount bytes to convert
   */
  public byte[] toUtf16Bytes(byte[] bytesToConvert, int offset, int converterCount)
  {
    return decodeString(bytesToConvert, offset, converterCount).getBytes(StandardCharsets.UTF_16BE);
  }
  
  /**
   * Converts the specified DBCS bytes to chars.
   *
   * @param bytesToConvert the bytes to convert
   * @param offset offset in bytesToConvert, where to start converting
   * @param converterCount bytes to convert
   * @param unicodeChars output - the chars will be stored in the array
   * @return the number of chars stored in unicodeChars, which may be
   * smaller than the number of bytes passed in
   */
  public int decodeInto(final byte[] bytesToConvert, int offset, int converterCount, char[] unicodeChars)
  {
    boolean inBasePage = true;
    int unicodeBytes = 0;
    int c = offset;
    while (c<offset+converterCount) {
      byte convertBuffer = bytesToConvert[c];
            
      if (convertBuffer == ((byte) 0x0e)) {
        inBasePage = false;
        c++;
      } else 
      if (convertBuffer == ((byte) 0x0f)) {
        inBasePage = true;
        c++;
      } else
      
      if (inBasePage) {
        // this is a single-byte character in lower plane:
        unicodeChars[unicodeBytes++]=((char) (table[0][(convertBuffer&0xff)] & 0xffff));
        c++;
      } else {
        // this is a double-byte character in upper plane:
        int pl1 = (table[2][(convertBuffer&0xff)] & 0xffff);
        c++;
        convertBuffer = bytesToConvert[c];
        c++;
        unicodeChars[unicodeBytes++]=((char) (table[pl1][(convertBuffer&0xff)] & 0xffff));
      }
    }
    return unicodeBytes;
  }
  
  /**
   * Converts the specified char-array to DBCS bytes.
   *
   * @param stringToConvert the chars to convert
   */
  public byte[] encodeChars(char[] stringToConvert)
  {
    boolean inBasePage = true;
    byte[] targetArray = new byte[stringToConvert.length*2+2];
    int c = 0;
    for (int x=0; x<stringToConvert.length; x++) {
      int convertBuffer = stringToConvert[x];
      if (convertBuffer < 256) {
        // convert char to a value between 0 and 255: 
        convertBuffer = (table[1][convertBuffer] & 0xffff);
      } else {
        // convert char to a value greater than 256:
        int pl2 = (table[3][(convertBuffer >> 8)] & 0xffff);
        convertBuffer = (table[pl2][(convertBuffer & 0x0ff)] & 0xffff);
      }

      // make sure that our array is big enough:
      if (c+4 > targetArray.length) {
        int restChars = stringToConvert.length-x;
        byte[] bigger = new byte[targetArray.length + 1 + restChars*2 + 2];
        System.arraycopy(targetArray, 0, bigger, 0, c);
        targetArray = bigger;
      }

      if (convertBuffer < 0x100) {
        // this is a single-byte character in lower plane:
        if (!inBasePage) {
          targetArray[c++] = ((byte) 0x0f);
          inBasePage = true;
        }
        targetArray[c++] = ((byte) (convertBuffer & 0xff));
      } else {
        // this is a double-byte character in upper plane:
        if (inBasePage) {
          targetArray[c++] = ((byte) 0x0e);
          inBasePage = false;
        }
        targetArray[c++] = ((byte) ((convertBuffer >> 8) & 0xff));
        targetArray[c++] = ((byte) (convertBuffer & 0xff));
      }
    }
    // always end on the lower, single-byte page:
    if (!inBasePage) {
      targetArray[c++] = ((byte) 0x0f);
    }

    // remove any unused bytes at the end of the array:
    if (c != targetArray.length) {
      byte[] smaller = new byte[c];
      System.arraycopy(targetArray, 0, smaller, 0, c);
      targetArray = smaller;
    }
    return targetArray;
  }
  
// static and private methods
// ===================================================================================================
  
  /**
   * internal cached class
   */
  static Class cachedClass;

  static Class loadClass(String aClassName)
  {
    Class result = null;
    try {
      result = Class.forName(aClassName);
    } catch (ClassNotFoundException exc) {
      throw new NoClassDefFoundError(exc.getMessage());
    }
    return result;
  }

}
