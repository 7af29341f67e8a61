package hit.db2sql;

/**
 * Converter for CCSID 850 (PC Latin-1)
 */
public class Cp850Converter extends JavaCharsetConverter
{
  public Cp850Converter() { super(850); }
}
