package hit.db2sql;

/**
 * Converter for CCSID 500 (EBCDIC International)
 */
public class Cp500Converter extends JavaCharsetConverter
{
  public Cp500Converter() { super(500); }
}
