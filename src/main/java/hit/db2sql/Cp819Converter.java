package hit.db2sql;

/**
 * Converter for CCSID 819 (ISO 8859-1)
 */
public class Cp819Converter extends JavaCharsetConverter
{
  public Cp819Converter() { super(819); }
}
