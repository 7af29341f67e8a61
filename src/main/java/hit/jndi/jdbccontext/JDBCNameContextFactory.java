package hit.jndi.jdbccontext;

import java.sql.DriverManager;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/** InitialContextFactory for the JDBC JNDI driver. */

public class JDBCNameContextFactory implements InitialContextFactory {

  //--------------------------------------------------------------------------
  //
  // Constructors/Methods
  //
  //--------------------------------------------------------------------------

  /** Constructs JDBCNameContextFactory. */
  public JDBCNameContextFactory() {
    DriverManager.println("[hitas400] hit.jndi.jdbccontext.JDBCNameContextFactory()");
  }

  /**
   * Returns an initial JDBC naming context.
   *
   * @return the initial JDBC naming context.
   * @throws NamingException if the context cannnot be retrieved
   */
  public Context getInitialContext(Hashtable env) throws NamingException {
    return new JDBCNameContext(env);
  }
}
