/*
 * Implements a flat JNDI context whose bindings are stored one text line per name in a binding
 * file. bind turns a Referenceable's Reference into a delimited line and appends it. lookup, and
 * the enumeration class, parse such a line back into a Reference and let NamingManager build the
 * object from it. unbind rewrites the file without the matching lines. The file is the only shared
 * state and is re-read on every call. Names are matched by the prefix name plus delimiter, and
 * Name arguments use only their first component.
 */
package hit.jndi.jdbccontext;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.sql.DriverManager;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.naming.spi.NamingManager;

/**
 * This class represents a JDBC naming context used by the JDBC JNDI driver.
 * This is a private implementation of the javax.naming.Context interface.
 */
class JDBCNameContext implements Context {

  //--------------------------------------------------------------------------
  //
  // Member Variables
  //
  //--------------------------------------------------------------------------

  /** Binding file where data source objects are managed */
  String bindingFile = null;

  //--------------------------------------------------------------------------
  //
  // Constructors/Methods
  //
  //--------------------------------------------------------------------------

  /**
   * Constructs a JDBCNameContext with a binding file.
   *
   * @param  env
   *         The possibly null environment properties for the context.
   * @exception NamingException
   *            If a naming error occurs
   */
  public JDBCNameContext(Hashtable env) throws NamingException {

    // The env argument is never read; only the system property below chooses the file.
    DriverManager.println("[hitas400] hit.jndi.jdbccontext.JDBCNameContext()");

    // The system property hit.jndi.jdbccontext.binding_file overrides the default path from
    // JDBCNameContextConfig.
    if (bindingFile == null)
      bindingFile = System.getProperty("hit.jndi.jdbccontext.binding_file", JDBCNameContextConfig.defaultBindingFile);

    DriverManager.println("[hitas400] binding file: \"" + bindingFile + "\"");

    File f = new File(bindingFile);

    // An existing file is reused as is; only a missing one is created and given a header.
    if (!f.exists()) {
      try {
        f.createNewFile();
        PrintWriter pw;
        // The two header lines start with '#', so JDBCNameEnumeration skips them when listing.
        pw = new PrintWriter(new BufferedWriter(new FileWriter(bindingFile, true)));
        pw.println("# This file is generated and used by hit.jndi.jdbccontext.JDBCNameContext");
        pw.println("# " + new Date().toString());
        pw.close();
      }
      catch (Exception e) {
        e.printStackTrace();
        // Any failure to create or write the file is reported as a NamingException carrying the
        // original message.
        throw new NamingException(e.getMessage());
      }
    }
  }

  public Object addToEnvironment(String propName, Object propVal) throws NamingException {
    throw new OperationNotSupportedException("addToEnvironment() is not supported");
  }

  public void bind(String name, Object obj) throws NamingException {
    try {
      DriverManager.println("[hitas400] hit.jndi.jdbccontext.JDBCNameContext.bind(" + name + ", " + obj + ")");

      FileInputStream  is = null;
      BufferedReader   br = null;
      PrintWriter      pw = null;
      String           s = null, prefix = name;
      // Input stream code and buffered reader code
      is = new FileInputStream(bindingFile);
      br = new BufferedReader(new InputStreamReader(is));
      // The delimiter is appended so that binding "ds" does not match an existing "ds2" line.
      prefix = name + JDBCNameContextConfig.DELIM;
      while ((s = br.readLine()) != null) {
        if (s.startsWith(prefix)){
          is.close();
          throw new NameAlreadyBoundException(name + " has already been bound");
        }
      }
      is.close(); // Do not forget to close the I/O source

      // Builds name@@@class@@@factory@@@location@@@value@@@ with a closing delimiter; each missing
      // part is written as the literal text null.
      String str  = "";
      str = name + JDBCNameContextConfig.DELIM;

      // Write reference to the file
      if (obj instanceof Referenceable) {
        Referenceable ref = (Referenceable)obj;
        Reference ur = ref.getReference();
        String cn = ur.getClassName();
        if (cn==null) cn = "null";
        str += cn + JDBCNameContextConfig.DELIM;
        String fc = ur.getFactoryClassName();
        if (fc==null) fc = "null";
        str += fc + JDBCNameContextConfig.DELIM;
        String fcl = ur.getFactoryClassLocation();
        if (fcl==null) fcl = "null";
        str += fcl + JDBCNameContextConfig.DELIM;
        // Only the address of type "ref" is stored, and its content must be a String. lookup
        // rebuilds it as a StringRefAddr of the same type.
        RefAddr ra = ur.get("ref");
        String v = (String)ra.getContent();
        if (v==null) v = "null";
        str += v + JDBCNameContextConfig.DELIM;
      }
      else throw new Exception("Bind object must be an instance of Referenceable");

      // Opens in append mode, so the new line goes after all existing bindings.
      pw = new PrintWriter(new BufferedWriter(new FileWriter(bindingFile, true)));
      DriverManager.println("[hitas400] Add to binding file: " + str);
      pw.println(str);
      pw.close(); // Do not forget to close the I/O source
    }
    catch (Exception e) {
      // Every failure here is reported as NameAlreadyBoundException, including a non-Referenceable
      // object and I/O errors.
      throw new NameAlreadyBoundException(e.getMessage());
    }
  }

  public void bind(Name name, Object obj) throws NamingException {
    bind(name.get(0), obj);
  }

  public void close() throws NamingException {
  }

  public String composeName(String name, String prefix) throws NamingException {
    throw new OperationNotSupportedException("composeName(Name name, Object obj) not supported");
  }

  public Name composeName(Name name, Name prefix) throws NamingException {
    throw new OperationNotSupportedException("composeName(Name name, Name name1) not supported");
  }

  public Context createSubcontext(String s) throws NamingException {
    throw new OperationNotSupportedException("createSubcontext(String s) not supported");
  }

  public Context createSubcontext(Name name) throws NamingException {
    throw new OperationNotSupportedException("createSubcontext(Name name) not supported");
  }

  public void destroySubcontext(String s) throws NamingException {
    throw new OperationNotSupportedException("destroySubcontext(String s) not supported");
  }

  public void destroySubcontext(Name name) throws NamingException {
    throw new OperationNotSupportedException("destroySubcontext(Name name) not supported");
  }

  public Hashtable getEnvironment() throws NamingException {
    // Always returns a new, empty table.
    return new Hashtable(5, 0.75f);
  }

  public String getNameInNamespace() throws NamingException {
    throw new OperationNotSupportedException("getNameInNamespace() not supported");
  }

  public NameParser getNameParser(String name) throws NamingException {
    throw new OperationNotSupportedException("getNameParser(String s) not supported");
  }

  public NameParser getNameParser(Name name) throws NamingException {
    throw new OperationNotSupportedException("getNameParser(Name name) not supported");
  }

  public Reference getReference() throws Exception {
    throw new OperationNotSupportedException("getReference() not supported");
  }

  public NamingEnumeration list(String name) throws NamingException {
    // Names and class names only; listBindings below builds each object.
    return new JDBCNameEnumeration(bindingFile, true);
  }

  public NamingEnumeration list(Name name) throws NamingException {
    return list(name.get(0));
  }

  public NamingEnumeration listBindings(String name) throws NamingException {
    return new JDBCNameEnumeration(bindingFile, false);
  }

  public NamingEnumeration listBindings(Name name) throws NamingException {
    return listBindings(name.get(0));
  }

  public Object lookup(String name) throws NamingException {
    DriverManager.println("[hitas400] hit.jndi.jdbccontext.JDBCNameContext.lookup(" + name + ")");

    Object o = null;

    // An empty name returns a fresh context over the same binding file.
    if (name.length() == 0) {
      return new JDBCNameContext(null);
    }

    try {
      FileInputStream  is = null;
      BufferedReader   br = null;
      String           str  = "", cn, fc, fcl, v, prefix = name;

      is = new FileInputStream(bindingFile);
      br = new BufferedReader(new InputStreamReader(is));
      prefix = name + JDBCNameContextConfig.DELIM;

      // Read reference from binding file
      while ((str = br.readLine()) != null) {
        // Only the first line with a matching prefix is used.
        if (str.startsWith(prefix)){
          // name, class, factory and location, then the value up to the line's closing delimiter
          String[] fields = str.split(JDBCNameContextConfig.DELIM, 5);
          cn = fields[1];
          fc = fields[2];
          fcl = fields[3];
          v = fields[4].substring(0, fields[4].length() - JDBCNameContextConfig.DELIM.length());
          // Only the factory location is turned back into null; class and factory names are passed
          // as written.
          if (fcl.equals("null")) fcl=null;
          // Passes this context as the naming context, unlike the enumeration, which passes null.
          o = NamingManager.getObjectInstance(new Reference(cn, new StringRefAddr("ref", v), fc, fcl), null, this, null);
          break;
        }
      }

      is.close(); // Do not forget to close the I/O source
    }
    catch (Exception e) {
      throw new NamingException(e.getMessage());
    }
    // The name is also reported as not found when the factory returns null for it.
    if (o==null) throw new NameNotFoundException("\""+name+"\" not found");
    return o;
  }

  public Object lookup(Name name) throws NamingException {
    return lookup(name.get(0));
  }

  public Object lookupLink(String name) throws NamingException {
    throw new OperationNotSupportedException("lookupLink() is not supported");
  }

  public Object lookupLink(Name name) throws NamingException {
    return lookupLink(name.get(0));
  }

  public void rebind(String name, Object obj) throws NamingException {
    DriverManager.println("[hitas400] hit.jndi.jdbccontext.JDBCNameContext.rebind(" + name + ", " + obj + ")");
    try {
      // isBound throws IOException, which is caught below. Unbinding first keeps bind from
      // rejecting the name as already bound.
      if (this.isBound(name)) {
        unbind(name);
      }
      bind(name, obj);
    }
    catch (IOException e) {
      throw new NamingException(e.getMessage());
    }
  }

  public void rebind(Name name, Object obj) throws NamingException {
    rebind(name.get(0), obj);
  }

  public Object removeFromEnvironment(String propName) throws NamingException {
    throw new OperationNotSupportedException("removeFromEnvironment() is not supported");
  }

  public void rename(String oldName, String newName) throws NamingException {
    DriverManager.println("[hitas400] hit.jndi.jdbccontext.JDBCNameContext.rename(" + oldName + ", " + newName + ")");

    Object obj = lookup(oldName);

    if (obj == null) {
      throw new NamingException("\""+oldName+"\" not found");
    }
    // The old entry is removed before the new name is written. bind accepts the object only if it
    // is Referenceable.
    this.unbind(oldName);
    this.bind(newName, obj);
  }

  public void rename(Name oldName, Name newName) throws NamingException {
    rename(oldName.get(0), newName.get(0));
  }

  public void unbind(String name) throws NamingException {
    DriverManager.println("[hitas400] hit.jndi.jdbccontext.JDBCNameContext.unbind(" + name + ")");

    try {
      FileInputStream is = null;
      BufferedReader  br = null;
      PrintWriter     pw = null;
      String          str  = null, prefix = null;
      boolean isfound = false;

      /*
       * Input stream code and buffered reader code
       */
      is = new FileInputStream(bindingFile);
      br = new BufferedReader(new InputStreamReader(is));
      Vector keep = new Vector();
      // Every line with the prefix is dropped, so duplicates of a name all go. Header lines stay
      // unless the name itself starts with '#'.
      prefix = name + JDBCNameContextConfig.DELIM;
      while ((str = br.readLine()) != null) {
        if (str.startsWith(prefix)){
          isfound = true;
        }
        else keep.add(str);
      }

      is.close(); // Do not forget to close the I/O source

      // Throws before the file is opened for writing, so an unknown name leaves the file
      // untouched.
      if(!isfound)
        throw new NamingException("\""+name+"\" not found");

      // Opens without append, which truncates the file; it is then rewritten from the kept lines.
      pw = new PrintWriter(new BufferedWriter(new FileWriter(bindingFile)));
      for (int i = 0; i < keep.size(); i++) {
        pw.println((String)keep.get(i));
      }
      pw.close();
    }
    catch (Exception e) {
      throw new NamingException(e.getMessage());
    }
  }

  public void unbind(Name name) throws NamingException {
    unbind(name.get(0));
  }

  public boolean isBound(String name) throws IOException {
    DriverManager.println("[hitas400] hit.jndi.jdbccontext.JDBCNameContext.isBound(" + name + ")");

    // An empty name is never bound; this matches lookup treating it as the context itself.
    if (name.length() == 0) return false;

    FileInputStream is = new FileInputStream(bindingFile);
    BufferedReader  br = new BufferedReader(new InputStreamReader(is));
    String          str  = null, prefix = null;

    prefix = name + JDBCNameContextConfig.DELIM;
    // Stops at the first matching line; a non-null str means a match was found before the end of
    // the file.
    while ((str = br.readLine()) != null && !str.startsWith(prefix)) {
    }
    // Do not forget to close the io source
    is.close();
    return (str != null);
  }

}
