package hit.db2sql;

import java.io.IOException;
import java.sql.DriverManager;

/**
 * Table decoding/encoding of bytes to chars/strings using
 * the "Code Page 937" table (that is, "jdbc937.bin" ).
 *
 */
public class Jdbc937Table extends CodePageConverter
{
  /**
   * constructor
   */
  public Jdbc937Table() {
    try {
      loadTable("jdbc937.bin");
    }
    catch (IOException e) {
      String m = "Failed to load conversion table, exception:"+e.getMessage();
      System.out.println(m);
      DriverManager.println(m);
    }
  }
}
