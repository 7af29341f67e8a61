package hit.db2sql;

/**
 * Converter for CCSID 290 (EBCDIC Japanese Katakana)
 */
public class Cp290Converter extends JavaCharsetConverter
{
  public Cp290Converter() { super(290); }
}
