/*
 * Hands out XA-capable DB2 connections and lets JNDI store and rebuild this data source. Each XA
 * connection is a Db2Connection, opened with the given credentials plus a separate "XA"="YES"
 * property, wrapped in a Db2XAConnection. For naming, getReference packs every setting into one
 * string with getAllValues. getObjectInstance reads that string back into a new instance through
 * setAllValues.
 */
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

public class Db2XADataSource extends Db2DataSource implements XADataSource
{

    public XAConnection getXAConnection() throws SQLException
    {
        // The URL is built here and again in the delegated call; null credentials mean neither key
        // is put into the properties.
        constructURL();
        return getXAConnection(null, null);
    }


    public XAConnection getXAConnection(String user, String password) throws SQLException
    {
        traceOutThread("getXAConnection(user,password)");

        constructURL();
        Properties props = new Properties();
        // A null user or password leaves that key out entirely rather than storing an empty value.
        if (user!=null) props.put("user", user);
        if (password!=null) props.put("password", password);

        // extra connection properties requesting XA support
        Properties property = new Properties();
        // The XA request travels in its own Properties object, apart from the credentials, as the
        // fourth constructor argument.
        property.put("XA","YES");
         
        XAConnection xaCon = new Db2XAConnection(new Db2Connection(driver, getURL(),props, property));
        traceOutThread("returned XAConnection "+xaCon);
        return xaCon;
    }

    public Reference getReference() throws NamingException
    {
        traceOutThread("getReference()");
        // The single "ref" address holds the whole configuration string, and this class is named
        // as its own factory, so lookups come back through getObjectInstance.
        return new Reference(Db2XADataSource.class.getName(),
                    new StringRefAddr("ref", getAllValues()),
                    Db2XADataSource.class.getName(), null);
    }

    public Object getObjectInstance(
                    Object obj,
                    Name name,
                    Context nameCtx,
                    Hashtable environment) throws Exception
    {
        traceOutThread("getObjectInstance(Object@"+Integer.toHexString(obj.hashCode())+")");
        if (obj instanceof Reference)
        {
            Reference ref = (Reference)obj;
            // Only references naming this exact class are rebuilt; any other object or class name
            // falls through to return null.
            if (ref.getClassName().equals(Db2XADataSource.class.getName()))
            {
                Db2DataSource db2 = new Db2XADataSource();
                db2.setAllValues((String)ref.get("ref").getContent());
                traceOutThread("getObjectInstance returned " + db2);
                return db2;
            }
        }
        return null;
    }

}
