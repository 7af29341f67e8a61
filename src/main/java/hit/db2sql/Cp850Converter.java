package hit.db2sql;

/**
 * Converter for CCSID 850 (PC Latin-1)
 */
public class Cp850Converter extends CodePageConverter2
{
  public Cp850Converter() { super(850); }
}
