/*
 * Holds the default binding-file path and the field delimiter.
 */
package hit.jndi.jdbccontext;

class JDBCNameContextConfig
{
  static String defaultBindingFile = "/hitjdbc.bindings";
  static String DELIM = "@@@";

  private JDBCNameContextConfig()
  {
  }
}
