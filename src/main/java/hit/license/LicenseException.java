/*
 * Checked exception for license failures; the no-argument form carries a fixed expiry notice with
 * contact details.
 */
package hit.license;

public class LicenseException extends Exception
{
  public LicenseException(String message)
  {
    super(message);
  }

  public LicenseException()
  {
	    super("This version of Acme JDBC/DB2 expired, please register your license at license@acme.example or call (555) 555-0100");
  }
}
