/*
 * Subclass of SQLException whose constructors fill in defaults: a fixed message for the
 * no-argument form, "unknown" for a null reason, and for I/O failures SQLState 08S01 with vendor
 * code -4498 when the exception text contains "Reconnected to database at", -99999 otherwise.
 */
package hit.db2sql;

import java.io.IOException;
import java.sql.SQLException;

/**
 * HIT Db2 SQL exceptions.
 * This class has methods to create SQL exceptions,
 * they're thrown to user and they include error
 * message, SQL state and error code.
 */
public class Db2SqlException extends SQLException
{
  public Db2SqlException()
  {
    super("Error");
  }

  public Db2SqlException(String reason)
  {
    super(reason != null ? reason : "unknown");
  }

  public Db2SqlException(String reason, String sqlState)
  {
    super(reason, sqlState);
  }

  public Db2SqlException(String reason, String sqlState, int vendorCode)
  {
    super(reason, sqlState, vendorCode);
  }

  public Db2SqlException(IOException x)
  {
    super("I/O exception while talking to the server, " + x.toString(), "08S01", (x.toString() != null ? (x.toString().indexOf("Reconnected to database at") >= 0 ? -4498 : -99999) : -99999));
  }
}
