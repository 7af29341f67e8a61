/*
 * Keeps one process-wide list of license keys without duplicates and hands it to LicenseValidator
 * for checks and detail lookups; each method locks the class, so registration and checks never
 * interleave.
 */
package hit.license;

import java.sql.DriverManager;
import java.util.Hashtable;
import java.util.Vector;

public class LicenseManager
{
  private static Vector licenses = null;

  public static synchronized void register(String license)
  {
      DriverManager.println("[acmedb2] LicenseManager.register(" + license + ")");
      if (licenses == null)
      {
        licenses = new Vector();
      }
      else
      {
        // Exact, case-sensitive comparison; an identical key returns here without being added a
        // second time.
        for (int i = 0; i < licenses.size(); i++)
        {
          if (licenses.elementAt(i).toString().equals(license))
            return;
        }
      }

      licenses.addElement(license);
	  return;
  }

  public static synchronized String getLicenseList()
  {
      // Keys are joined with ';' in registration order; an empty string means none were
      // registered.
      String list = "";
      if (licenses != null)
      {
        int size = licenses.size();
        for (int i = 0; i < size; i++)
        {
          if (i > 0)
            list += ";";
          list += (String)licenses.elementAt(i);
        }
      }
      return list;
  }

  public static synchronized Hashtable getLicenseInfo(String license )
  {
      return LicenseValidator.getLicenseDetails( license );

  }

  public static synchronized LicenseException hasLicense(int product_code, int connections)
  {
		  return LicenseValidator.checkLicenses(licenses, product_code, connections);
  }
  
}
