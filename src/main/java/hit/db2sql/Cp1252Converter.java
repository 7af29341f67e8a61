package hit.db2sql;

/**
 * Converter for CCSID 1252 (Windows Latin-1)
 */
public class Cp1252Converter extends JavaCharsetConverter
{
  public Cp1252Converter() { super(1252); }
}
