package hit.db2;

import java.sql.DriverManager;

/**
 * This class provides a static sql bind utility.
 */
public class BindStaticSql
{
  /**
   * The main program body.
   */
  public static void main(String[] args)
  {
    try
    {
      /*
       * Check program arguments.
       * 
       * The URL to Java DB2 Native consist of the host ip address and port number
       * (Ex: 203.0.113.1:446, usually, port 446 is the default db2 port number).
       * rdbname, user and password.
       * 
       * 
       * The program arguments follow the same pattern.
       * 
       * server address and port: in format <ip>:<port_whithout_blanks>.
       * rdbname (database name)
       * user
       * password
       * 
       * These parameters must be supplied and must not be --null--.
       */

      if (args.length != 5)
      {
        System.out.println("BindStaticSql: invalid program arguments.");
        System.out
            .println("Usage: java hit.db2.BindStaticSql <server-address>:<port> <rdbname> <user> <password> <static-sql-class-name>");
        System.out
            .println("Example: java hit.db2.BindStaticSql 203.0.113.1:446 sampledb dbusr dbpwd SSClass1");
        return;
      }

      String driverClassName="hit.db2.Db2Driver";
      String serverPort = args[0];
      String rdbname = args[1];
      String user = args[2];
      String password = args[3];
      String staticSqlClassName = args[4];

      Object driver = Class.forName(driverClassName);
      System.out.println("Instanciated driver:" + driver);
      
      String url = "jdbc:db2://" + serverPort + ";" + "rdbname=" + rdbname
          + ";bind_static_sql=" + staticSqlClassName;

      System.out.println("Connecting...");
      DriverManager.getConnection(url, user, password).close();
      System.out.println("Done.");
    }
    catch (Exception ex)
    {
      System.err.println("Exception: " + ex.getMessage());
    }

  }
}
