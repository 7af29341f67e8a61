package hit.db2sql;

/**
 * Performing the conversion between different CCSIDs
 */
public abstract class ConverterBase
{
  /** is converter ready to convert */
  boolean ready = false;

  /** code page CCSID */
  int codePage = -1;

  /** Java (or other) names of code page */
  String charsetName = null;

  /** convert text from char to byte
   * @param chars char array to encode to byte array
   * @return byte array representation of chars
   */
  public abstract byte[] encodeChars(char[] chars);

  /** convert byte to byte
   * @param bytes byte array in the platform default charset
   * @return byte array representation bytes in given codepage
   */
  public abstract byte[] transcode(byte[] bytes);

  /** convert text from byte-UTF16 to byte
   * @param bytes UTF-16 bytes to encode to byte array
   * @return byte array representation of string
   */
  public abstract byte[] encodeFromUtf16(byte[] bytes);

  /** convert text from String to byte
   * @param s string to encode to byte array
   * @return byte array representation of string
   */
  public abstract byte[] encodeString(String s);

  /** convert text from byte array to String
   * @param bytes byte array encoded in given CCSID
   * @return String from byte array
   */
  public abstract String decodeToString(byte[] bytes);

  /** convert text from byte to String
   * @param bytes byte array encoded in given CCSID
   * @param index where string starts
   * @param length of string to convert
   * @return String representation of byte array
   */
  public abstract String decodeString(byte[] bytes, int index, int length);

  /** convert text from byte to String
   * @param bytes byte array encoded in given CCSID
   * @param index where byte array starts for string
   * @param length of byte array of string to convert
   * @return byte array for a string
   */
  public abstract byte[] decodeToBytes(byte[] bytes, int index, int length);

  /** Get byte array as UTF-16 byte array
   * @param bytes byte array encoded in given CCSID
   * @param index where byte array starts for string
   * @param length of byte array
   * @return byte array in UTF-16
   */
  public abstract byte[] toUtf16Bytes(byte[] bytes, int index, int length);

  /** convert text from byte array to char array
   * @param bytes byte array encoded in given CCSID
   * @param index where string starts
   * @param length of string to convert
   * @return char array
   */
  public abstract char[] decodeChars(byte[] bytes, int index, int length);
}
