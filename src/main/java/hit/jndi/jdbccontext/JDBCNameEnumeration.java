package hit.jndi.jdbccontext;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.DriverManager;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.naming.Binding;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.naming.spi.NamingManager;

/**
 * Enumerates the names and objects bound in a flat name space in a binding file.
 * This class is used by the JDBC naming context class JDBCNameContext.
 * This is a private implementation of the javax.naming.NamingEnumeration interface.
 *
 * @see JDBCNameContext
 */
public class JDBCNameEnumeration implements NamingEnumeration {

  private Vector entries;
  private int count;
  private int index;
  private boolean nameOnly;

  //--------------------------------------------------------------------------
  //
  // Constructors/Methods
  //
  //--------------------------------------------------------------------------

  /**
   * Constructs an enumeration from a binding file.
   *
   * @param bindingFile  binding file name to retrieve objects
   * @param nameOnly     if true then returns name only; otherwise returns bindings
   * @throws NamingException if cannot read from the binding files.
   */
  JDBCNameEnumeration(String bindingFile, boolean nameOnly) throws NamingException
  {
    DriverManager.println("[hitas400] hit.jndi.jdbccontext.JDBCNameEnumeration()");

    this.nameOnly = nameOnly;

    try {
      FileInputStream  is = null;
      BufferedReader   br = null;
      String           str  = null;

      is = new FileInputStream(bindingFile);
      br = new BufferedReader(new InputStreamReader(is));
      entries = new Vector();

      while ((str = br.readLine()) != null) {
        if (!str.startsWith("#")) entries.add(str);
      }

      is.close(); // Do not forget to close the I/O source

      count = entries.size();
      index = 0;
    }
    catch (Exception e) {
      throw new NamingException(e.getMessage());
    }
  }

  /**
   * Determines whether there are more elements in the enumeration.
   * This method might do extra work
   * to determine whether there are more elements to report.
   * @throws NamingException if encounter an error
   * @return true if there are more elements in the enumeration;
            false otherwise.
   */
  public boolean hasMore() throws NamingException {
    return (count > 0 && index < count);
  }

  /** Returns true if this enumeration contains more elements. */
  public boolean hasMoreElements() {
    try {
      return hasMore();
    }
    catch (Exception e) {}
    return false;
  }

  /**
   * Retrieves the next element in the enumeration.  It can be either a Binding or NameClassPair.
   * @throws NamingException if encounter an error
   * @return The non-null element of the enumeration.
   */
  public Object next() throws NamingException {
    if (!hasMore()) {
      throw new NoSuchElementException();
    }

    try {
      String str = (String)entries.get(index++);
      String[]  fields              = str.split(JDBCNameContextConfig.DELIM, 5);
      String  key                   = fields[0];
      String  cn                    = fields[1];
      if (nameOnly) return new NameClassPair(key, cn);

      String  fc                    = fields[2];
      String  fcl                   = fields[3];
      String  v                     = fields[4].substring(0, fields[4].length() - JDBCNameContextConfig.DELIM.length());

      if (fcl.equals("null")) fcl=null;

      Object  o = NamingManager.getObjectInstance(new Reference(cn, new StringRefAddr("ref", v), fc, fcl), null, null, null);
      return (new Binding(key, o));
    }
    catch (Exception e) {
      throw new NamingException(e.getMessage());
    }
  }

  /** Returns the next element in the enumeration. */
  public Object nextElement() {
    try {
      return next();
    }
    catch (NamingException e) {
      throw new NoSuchElementException(e.toString());
    }
  }

  /**
   * Closes this enumeration and release the resources.
   * @throws NamingException if encounter an error
   */
  public void close() throws NamingException {
    index = count;
  }

}
