package hit.db2;

import hit.db2sql.Db2Connection;
import hit.db2sql.Db2XAConnection;

import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.sql.XAConnection;
import javax.sql.XADataSource;

/**
 * <p>Db2WLSXADataSource is a data source providing XA connections for
 * WebLogic and other distributed transaction coordinators (DTCs).</p>
 * @see Db2DataSource
 */
public class Db2WLSXADataSource extends Db2DataSource implements XADataSource
{
	/**
	 * Attempts to establish a connection with the data source that this Db2WLSXADataSource
	 * object represents.
	 *
	 * @return a connection to the data source
	 * @exception SQLException if a database access error occurs
	 */
	public XAConnection getXAConnection() throws SQLException
   	{
    	constructURL();
    	return getXAConnection (null,null);
   	 }
	/**
	 * Attempts to establish a connection with the data source that this Db2WLSXADataSource
	 * object represents.
	 *
	 * @param userId the database user on whose behalf the connection is being made
	 * @param password the user's password
	 * @return a connection to the data source
	 * @exception SQLException if a database access error occurs
	 */
	public XAConnection getXAConnection(String userId, String password)
	   throws SQLException
   	{ 
        traceOutThread("getXAConnection(user,password)");   
		constructURL();
		Properties connectionProp = new Properties();

		if(userId != null)
			connectionProp.put("user",userId);
	    if(password != null)
			connectionProp.put("password",password);

	    Properties xaProp = new Properties();
		xaProp.put("XA","YES");


	    Db2XAConnection xaConn = new Db2XAConnection(
	     new Db2Connection(Db2DataSource.driver, getURL(), connectionProp, xaProp));

	    traceOutThread(
		new StringBuffer().append(
		    "returned XAConnection ").append(
		    xaConn).toString());

	    return xaConn;
	    }

	/**
	 * Retrieves the Reference of this Db2WLSXADataSource.
	 *
	 * @exception NamingException if a naming exception occurs
	 * return the non-null Reference of this Db2WLSXADataSource
	 */
    public Reference getReference() throws NamingException {
	traceOutThread("getReference()");
	String cname = "hit.db2.Db2WLSXADataSource";
	String type = "hit.db2.Db2WLSXADataSource";
	
	// The reference carries all property values
	String stFactory = null;
	Reference ref = new Reference(cname, new StringRefAddr("ref", getAllValues()), type, stFactory);
	        return ref;
    }

	/**
	 * Creates a Db2WLSXADataSource object that is a copy of the Reference.
	 *
	 * @return a copy of Reference
	 * @param refObj - a reference Object of Db2WLSXADataSource
	 * @param n - the name of this Db2WLSXADataSource
	 * @param ctx - the context to be used for this Db2WLSXADataSource
	 * @param env - the environment to be used for this Db2WLSXADataSource
	 * @exception Exception - if an exception occurs
	 */

    public Object getObjectInstance(Object refObj, Name n, Context ctx, Hashtable env)
	throws Exception {
	traceOutThread(
	    new StringBuffer().append(
		"getObjectInstance(Object@").append(
		Integer.toHexString(refObj.hashCode())).append(")").toString());

	if (refObj instanceof Reference) {
	    Reference ref = (Reference) refObj;
	    if (ref.getClassName().equals("hit.db2.Db2WLSXADataSource")) {
		Db2DataSource newDataSource = new Db2WLSXADataSource();
		newDataSource.setAllValues((String) ref.get("ref").getContent());

		traceOutThread(
		    new StringBuffer().append(
			"getObjectInstance returned ").append(
			newDataSource).toString());
	
		return newDataSource;
	    } else {
		return null;
	    }

	} else {
	    return null;
	}
    }

    /**
     * Constructs the database url from the data source properties,
     * overriding the superclass constructURL().
     */
    public void constructURL()
	{
	String theURL = "jdbc:db2://" + serverName;


	
	if(!portNumber.equals("n-u-l-l"))
	    theURL += ":" + String.valueOf(portNumber);
        
	if(!databaseName.equals("n-u-l-l")) {
	    String dName = databaseName.replace(',',';');
	    theURL += ";rdbname=" + dName;
	}

	if(!user.equals("n-u-l-l"))
	    theURL += ";user=" + user;

	if(!password.equals("n-u-l-l"))
	    theURL += ";password=" + password;

	if(!connectOptions.equals("n-u-l-l"))
	    theURL += ";" + connectOptions;
  
	

	// A description in double quotes holds extra URL options
	if(description != null) {
	    String adhocDesc = description.trim();
	    int lenDesc = adhocDesc.length();
	    if ((lenDesc > 2) && (adhocDesc.startsWith("\"")) && (adhocDesc.endsWith("\""))){
		adhocDesc = adhocDesc.substring(1,lenDesc - 1);
		theURL += ";"+adhocDesc;
	    }
	}

	url = theURL;
	}
    
}
