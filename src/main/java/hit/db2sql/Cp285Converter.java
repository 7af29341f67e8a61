package hit.db2sql;

/**
 * Converter for CCSID 285 (EBCDIC United Kingdom)
 */
public class Cp285Converter extends JavaCharsetConverter
{
  public Cp285Converter() { super(285); }
}
