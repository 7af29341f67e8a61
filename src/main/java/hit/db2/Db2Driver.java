package hit.db2;

import hit.db2sql.HitDb2Driver;
import hit.db2sql.Db2Connection;
import hit.db2sql.ConnectionInfo;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * This is the main class used by JDBC to load the driver.
 * 
 * It can be loaded explicitly by calling:
 * 
 * Class.forName("hit.db2.Db2Driver");
 * 
 * The static initializer creates an instance of the driver.
 */
public class Db2Driver extends hit.db2sql.HitDb2Driver 
{
  /** Version components of the JDBC HIT driver */
  public static final int majorVersion = 3;
  public static final int minorVersion = 80;
  public static final int buildVersion = 169;

  /** Whether this is a lite version of the driver */
  public static final boolean liteVersion = false;

  /** Product id value */
  public static final int PROD_HSJDBCDB2_V350 = 0x90;

  /** The product id */
  public static final int productID = 0x90; // 3.50

static
{
  // create a new instance when the class is loaded
  new Db2Driver ();
}

  /**
   * Creates the associated connection object for the given connection info.
   */
  public Connection newConnection(ConnectionInfo connectInfo) throws SQLException
  { 
    return new Db2Connection(this, connectInfo);
  }
  
  
  /** 
   * Indicate to the Driver manager if this driver can handle the specified
   * protocol.
   */  
  public boolean handlesSubprotocol(String subprotocol)
  {
    return ("hit-db2".equalsIgnoreCase(subprotocol) || "db2".equalsIgnoreCase(subprotocol));
  }

  /** Return version information about the driver */
  public int getMajorVersion() { return majorVersion; }
  public int getMinorVersion() { return minorVersion; }
  
  
  /** 
   * Prints the driver version.
   */
  public static void main(String args[])
  {
    System.out.println("HIT JDBC/DB2 - Version " + majorVersion + "." + minorVersion + " build " + buildVersion);
  }
 
}
