package hit.db2sql;

/**
 * Converter for CCSID 37 (EBCDIC US/Canada)
 */
public class Cp037Converter extends JavaCharsetConverter
{
  public Cp037Converter() { super(37); }
}
