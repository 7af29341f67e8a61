/*
 * Implements a JDBC connection to a DB2 server. loadConfiguration merges connection properties, a
 * pluggable Db2BaseConfig and built-in defaults into fields. openConnection then opens a plain,
 * HTTP-proxied or SSL socket, falling back across alternate servers, and establishes the session.
 * Next it applies SET statements and runs the config's initializeConnection hook. Statements share
 * three 256-entry cursor tables guarded by the monitor lock. switchSection routes each section's
 * output to the socket stream. The package name sent to the server is recomputed from isolation
 * level and holdability. reconnect rebuilds socket, session and cursor tables from a
 * priority-ordered server list.
 */
package hit.db2sql;

import hit.db2.Db2BaseConfig;
import hit.db2.Db2DefaultConfig;
import hit.db2.Db2Driver;
import hit.db2.Db2StaticSql;
import hit.db2net.SocketExtras;
import hit.db2net.SocketTimeoutSetter;
import hit.license.LicenseManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.sql.CallableStatement;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.crypto.spec.IvParameterSpec;

public class Db2Connection
    extends BaseConnection
{

    /**
     * Section whose output currently owns the socket stream; switchSection compares the next
     * section against it to decide between chaining and retargeting, and both reconnect and close
     * reset it to null.
     */
    private DB2OutputStream  activeSection = null;
    private Db2InputStream   session       = null;

    /**
     * Lock shared by the cursor-table accessors below, including allocateCursor, so that two
     * statements on different threads cannot both see the same slot as free and claim it.
     */
    protected Object         monitor       = new Object ();
    protected Object         cursorLock    = new Object ();
    protected Object         ioLock        = new Object ();

    //------------------------------------------------------------------------------
    protected int ccsid;
    protected boolean configured;
    /**
     * Held within 1..32 by loadConfiguration: a configured 0 or 40 both become 32, while 16 is
     * kept.
     */
    protected int fetchBlockSize;
    /**
     * Selects between the hold and non-hold package name sets in selectPackageName; set from
     * hold_cursor, then overridden by a use_static_sql class and later by setHoldability.
     */
    protected boolean holdCursor;
    protected boolean useSsl;
    protected String serverCertFingerprint;
    protected String caCertFingerprint;
    /**
     * Separated by spaces, commas, tabs or line breaks; a token equal to http in any case turns on
     * the proxy preamble in openConnection, and the whole string is also handed to SocketExtras.
     */
    protected String options;

    protected boolean suspended = false;
    private int traceLevel = 1;


    /**
     * Each cursor table has 256 entries indexed by section number minus one; loadConfiguration
     * creates them and reconnect replaces them with fresh all-false arrays.
     */
    private boolean[] cursorAllocated;
    private boolean[] cursorReady;
    protected boolean batchExecuteContinue; 
    private boolean removeTrailingBlanks = false;
    private boolean autoTypeConversion = false;
    private boolean removeSqlWhiteSpaces = false;

    boolean reconnectSysplex = true;
    /**
     * Set by establishSession to the opposite of isNewServerVersion.
     */
    boolean postExecuteRequired = false;
    boolean standalone = false;
    ConnectionListener connectionListener = new ConnectionListener (); 
    /**
     * Entries are String arrays of host, port and priority, which reconnect orders by descending
     * priority; an empty list makes reconnect return without touching the socket.
     */
    ArrayList serverList = null;
    boolean streamAsClob = false;

    /**
     * Seconds, from query_timeout, default 0.
     */
    int queryTimeout = 0;

    private boolean[] cursorDirty;

    private long sentCount = 0;
    
    /**
     * packageName is the current 18-wide name from selectPackageName; rdbName and
     * packageCollectionId are padded to 18 and consistencyToken to 8 by loadConfiguration.
     */
    String packageName, consistencyToken, rdbName, packageCollectionId;
    int packageCount = 0;
    String serverPlatform, productId;
    String applicationName;
    String serverInstanceName;
    int agentLevel, tcpIpLevel, sqlamLevel, rdbLevel, ccsidManagerLevel, securityManagerLevel,
	 syncPointManagerLevel, resyncManagerLevel, xaManagerLevel;
    int platformType, severityCode, securityCheckCode;
    String userId, databasePassword;
    byte[] interruptToken = null;
    String databaseName;
    String serverReleaseLevel = "";
    int singleByteCcsidLength, singleByteCcsidCodePoint, singleByteCcsid, lastCodePoint, syntaxErrorCode;
    String serverDiagnostic;
    
    //------------------------------------------------------------------------------

    protected String catalogQualifier;
    protected String searchSchema;
    protected String traceFile;
    protected int connectionTimeout;

    //--------------------------------------------------------------------------------
    protected String transactionIsolation;
    protected boolean inCommit = false;
    boolean quoteSqlId;
    /**
     * Compared against 6000 and 8000 by isNewServerVersion, which in turn decides
     * postExecuteRequired.
     */
    protected int serverVersion;

    protected Properties connectionProperties;

    /**
     * openConnection sets at most one of these two, with XAMGR taking precedence over XA; usesXa
     * reports either, and doCommit and setTransactionIsolation skip their local commit when it is
     * true.
     */
    protected boolean xaEnabled = false;
    protected boolean xaMgrEnabled = false;

    protected String applicationServer;
    /**
     * From the acsp property only, not from the config class; loadConfiguration copies it into
     * implicitCommit.
     */
    protected boolean acspEnabled;
    protected boolean deferPps;
    protected boolean version8OrLater = false;
    protected boolean version9OrLater = false;
    protected boolean version10OrLater = false;

    
    /**
     * Created only when XA (not XAMGR) is enabled in openConnection.
     */
    SyncLog serverSyncLog;
    SyncLog xaLogHeader;
    protected String xaLogFile;


    /**
     * When false, setTransactionIsolation only switches the local package name and starts no new
     * server session.
     */
    protected boolean autoCreatePackages;
    protected String configClass;
    Db2BaseConfig config;

    //-------------------------------------------------------------------------------
    
    protected String recordStaticSqlFile;
    protected PrintWriter staticSqlWriter = null;
    protected Vector recordedStatements = null;
    protected String staticSqlClassName;
    protected boolean bindStaticSql = false;
    protected boolean useStaticSql = false;
    protected Db2StaticSql staticSql = null;

    //-------------------------------------------------------------------------------
    protected int xaCcsid = 500;

    /**
     * Built-in package names per isolation level; loadConfiguration replaces each with the
     * config's name when that is non-blank, and pads and upper-cases the result to 18 characters
     * either way.
     */
    protected String packageNameNone =              "HITJ25C0";
    protected String packageNameUncommitted =       "HITJ25C1";
    protected String packageNameCommitted =         "HITJ25C2";
    protected String packageNameRepeatable =        "HITJ25C3";
    protected String packageNameSerializable =      "HITJ25C4";
                                                    
    /**
     * Hold-cursor counterparts of the names above, chosen when holdCursor is true and treated by
     * loadConfiguration the same way.
     */
    protected String holdPackageNameNone =          "HITJ25H0";
    protected String holdPackageNameUncommitted =   "HITJ25H1";
    protected String holdPackageNameCommitted =     "HITJ25H2";
    protected String holdPackageNameRepeatable =    "HITJ25H3";
    protected String holdPackageNameSerializable =  "HITJ25H4";

    //--------------------------------------------------------------------------------
    String serverName;
    int portNumber;
    //--------------------------------------------------------------------------------

    protected String currentSqlId;
    protected String currentFunctionPath;
    protected boolean disconnectOnIoe;
    protected String appendCreateTable;
    protected String jobName;
    /**
     * Parsed with ByteArrays.parseServerList in openConnection; an empty string means only
     * serverName and portNumber are tried.
     */
    protected String alternateServers;

    protected boolean debugEnabled = false;


    /**
     * Written by openConnection and connectToServers; for a timed connect, connectToServers judges
     * success by this field being non-null after SocketConnector returns, and reads
     * connectException for the failure text.
     */
    protected java.net.Socket socket = null;
    protected Exception connectException = null;
    protected boolean multiByteCcsid = false;
    protected boolean luwServer = false;
    
    protected boolean vmVseServer = false;
    protected int  customCcsid = 0;

    protected String  securityMechanism;
    protected int     securityMechanismCode;
    

    protected int[] serverSecurityMechanisms = null;
    protected Db2DhEncryption cipher = null;
    /**
     * True only when the security mechanism code is 13
     * (ENCRYPTED_USER_PASSWORD_AND_DATA_SECURITY).
     */
    protected boolean dataEncryption = false;
    protected IvParameterSpec ivSpec = null;


    /**
     * Parses the URL, then delegates everything else to openConnection; a URL the driver cannot
     * parse fails with an SQLException before any configuration is read or socket opened.
     */
    public Db2Connection (HitDb2Driver driver, String url, Properties info, Properties props)
    throws SQLException 
    {    
        super (driver, url, info, props);

        // Keep the password out of the log.
        Properties loggedInfo = info;
        if ((info != null) && (info.getProperty ("password") != null))
        {
            // The copy gets the mask, so the caller's Properties still carry the real password to
            // parseUrl and the session below.
            loggedInfo = (Properties) info.clone ();
            loggedInfo.setProperty ("password", "********");
        }

        DriverManager.println ("[hitdb2]" + "[" + Thread.currentThread ().getName () + 
          "] new connection (" + driver + ", " + url + ", " + loggedInfo + ", " + props + ")");


        // These driver-level properties, not info, are where openConnection looks for XA, XAMGR
        // and INTRDBRQS.
        connectionProperties = props;
 
        // Parse the provided URL.

        super.connectionInfo = driver.parseUrl (url, info);

        // A null result from parseUrl is the only check made on the URL here.
        if (super.connectionInfo == null)
          throw new SQLException ("Invalid URL: \"" + url + "\"");
        

        openConnection (driver);
    }
    
    
    /**
     * Takes connection information that is already parsed, so no URL check is done before
     * openConnection.
     */
    public Db2Connection (HitDb2Driver driver, ConnectionInfo connection)
    throws SQLException 
    {    
        super (driver, connection);
        super.connectionInfo = connection;
        openConnection (driver);
    }

   
    /**
     * Hands the descriptor to the superclass and does not call openConnection, so no configuration
     * is loaded and no session is started here.
     */
    public Db2Connection (HitDb2Driver driver, String user, int fdes)
    throws IOException 
    {
        super (driver, user, fdes);
    }


    // A connection to another server of the same database, whose socket the caller opens (ResyncProcessor).
    Db2Connection (ConnectionInfo connection, String host, int port)
    throws IOException 
    {
        super (null, connection);
        // Only host and port are recorded; loadConfiguration and openConnection are not run, so
        // every configuration field keeps its declared default.
        serverName = host;
        portNumber = port;
    }


    
    /**
     * Loads settings, opens the socket, establishes the session, opens the XA log when needed and
     * runs the config hook, in that order; an SQLException from the socket step onward closes the
     * socket and, if the connection was never marked initialized, undoes the open-connection
     * count.
     */
    void openConnection (HitDb2Driver driver)
    throws SQLException 
    {
        // Must come first: it fills serverName, portNumber, options, alternateServers, useSsl, the
        // fingerprints and config, all read below. Exceptions from it and from prepareConnection
        // are outside the try below, so they skip that cleanup.
        loadConfiguration ();
        prepareConnection ();
        try {
        // serialize marks an INTRDBRQS connection, which stops after the socket is ready; proxy
        // marks the HTTP option.
        int serialize = 0;
        int proxy     = 0;

        if (connectionProperties != null)
        {
           String   xa          = connectionProperties.getProperty ("XA");
           String   xaMgr       = connectionProperties.getProperty ("XAMGR");
           String   intrdbrqs   = connectionProperties.getProperty ("INTRDBRQS");

           // The XA checks are exclusive: XAMGR=YES wins, then XA=YES, then INTRDBRQS=YES, all
           // compared case-insensitively, so XA=YES together with XAMGR=YES enables only the
           // manager mode.
           if ((xaMgr != null) && (xaMgr.equalsIgnoreCase ("YES")))
           {
                this.xaMgrEnabled = true;
           }
           else if ((xa != null) && (xa.equalsIgnoreCase ("YES")))
           {
                this.xaEnabled = true;
                serverSyncLog = new SyncLog ();
           }
           else if ((intrdbrqs != null) && (intrdbrqs.equalsIgnoreCase ("YES")))
           {
                serialize = 1;
           }
        }

	    if (options != null) {
		    // The first matching token is enough; for example "ssl,http" sets proxy on the second
		    // token and stops.
		    StringTokenizer st = new StringTokenizer(options, " ,\t\n\r");
		    while (st.hasMoreTokens()) {
		        if (st.nextToken().equalsIgnoreCase ("http")) {
		            proxy = 1;
		            break;
		        }
		    }
	    }


        try 
        {
            if (!this.useSsl) 
            {
                ArrayList connectList = null;

                // A parse result of null, like an empty alternateServers, falls back to a single
                // plain connect to serverName:portNumber with no timeout.
                if (alternateServers.length() > 0)
                    connectList = ByteArrays.parseServerList(alternateServers);


                if (connectList == null) socket = new java.net.Socket (serverName, portNumber);

                else connectToServers (connectList, connectionTimeout, serverName, portNumber);

                // The proxy preamble goes out on whichever socket was chosen, before any database
                // traffic, and returns only after the proxy's header block has been read.
                if (proxy != 0) sendHttpRequest (socket);

            } 
            else
            {           
                // The SSL socket comes from a class loaded by name whose static
                // makeSocket(Properties) method is invoked reflectively with host, port and both
                // fingerprints.
                String className = "hit.db2sql.Db2PhaosSSL";
                try 
                {
		            Class classObject                   =  Class.forName(className);
                    Class paramTypes[]                  =  new Class[1];
                    paramTypes[0]                       =  Class.forName("java.util.Properties");
                    Method methodObject                 =  classObject.getMethod("makeSocket", paramTypes);
                    Properties optionalParameter        =  new Properties ();
                    optionalParameter.setProperty ("host", serverName);
                    optionalParameter.setProperty ("port", String.valueOf (portNumber));
                    optionalParameter.setProperty ("server_fingerprint", serverCertFingerprint);
                    optionalParameter.setProperty ("ca_fingerprint", caCertFingerprint);
                    Object arglist[]         =  new Object[1];
                    arglist[0]               =  optionalParameter;
                    socket                   =  (java.net.Socket)methodObject.invoke(null, arglist);
                } 
                catch (InvocationTargetException ex)
                {
                    // The exception thrown inside makeSocket is unwrapped so its own message is
                    // logged and reported, not the reflection wrapper's.
                    DriverManager.println(ex.getTargetException().getMessage());
                    throw new SQLException(ex.getTargetException().getMessage(), "58030", -99999);
                }
                catch (Exception ex)
                {
                    DriverManager.println("Failed to connect (" + ex + ").");
                    throw new SQLException("Failed to connect (" + ex + ").", "58030", -99999);
                }
	        }
        }
        catch (Exception e) 
        {
            // This catch also receives the two SQLExceptions thrown just above, so every socket
            // failure leaves the method as SQLState 08001 with the inner exception's text embedded
            // in the message.
            String message =  "Cannot open a socket on host: " + serverName +
            ", port: " + portNumber + " (Exception: " + e + ").";
            throw new SQLException(message, "08001", -99999);
        }

        try 
        {
            traceDetail("Connected to " + socket.getInetAddress().getHostAddress() +
        	  ":"  + 	socket.getPort());

            // SocketExtras wraps the new socket together with options and supplies the output
            // stream that switchSection targets.
            socketExtras = new SocketExtras (socket, options);

            // An INTRDBRQS connection returns here with an open socket but no session, no
            // connection id and initialized still false.
            if (serialize != 0) return;

            establishSession (this, super.connectionInfo);
        } 
        catch (IOException ex)
        {
            throw new SQLException ("Failed to create socket extras (" + ex + ").", "58030", -99999);
        }   
 
        // Only the XA mode opens the log file; XAMGR connections skip it.
        if (getXaEnabled())
        {
            try
            {
                initXaLogHeader ();
                traceDetail("XA LOG FILE: " + xaLogFile);
                XaLog.open (xaLogFile);
            }
            catch (Exception ex)
            {
               DriverManager.println ("[hitdb2] Failed to open XA log file: " + 
                "\"" + xaLogFile + "\". " + ex.getMessage ());
               throw new Db2SqlException ("Failed to open XA log file: \"" + xaLogFile + "\" " + ex.getMessage (), "58031", -99999); 
            }
        }


        // The id is drawn only once the session and any XA log are in place, so failed attempts
        // before this point never consume one.
        super.connectionId = BaseConnection.nextConnectionId();

        log ("OPEN CONNECTION #" + BaseConnection.getOpenConnectionCount () + " - " + 
        toString() + " (connection id:" + super.connectionId + ")");

        RemoteMonitorSender.send (this, RemoteMonitorSender.typeOpen);

        // Set before the config hook runs; from here on the outer catch no longer decrements the
        // connection count, though it still closes the socket if the hook fails.
        initialized = true;

        try
        {
            // The hook receives a fully working connection and may run statements on it; its
            // SQLException is logged at trace level above 0 and rethrown.
            config.initializeConnection (this);
        }
        catch (SQLException ex)
        {
            if (getTraceLevel() > 0)
                log ("Exception while calling initializeConnection()");
            throw ex;  
        }
        } catch (SQLException ex) {
            // A connection that failed before it was initialized no longer counts.
            if (!initialized) BaseConnection.decrementConnectionCount ();
            // Nor does it keep the socket it opened.
            if (socket != null) try { socket.close (); } catch (IOException e) { }
            throw ex;
        }
    }
    
    
    // Tries the primary server first (if any), then each entry of the list in order.
    void connectToServers (ArrayList connectList, int seconds, String host, int port)
    throws Exception
    { 
        Exception exception = null;
 
        try
        {
            // A null host carries no primary server; throwing here jumps straight to the list and,
            // with host null, skips the trace line below. reconnect calls it this way.
            if (host == null) throw new Exception ("dummy");

            if (seconds == 0) socket = new java.net.Socket (host, port);

            else
            {
   	            SocketConnector sc = new SocketConnector ();
   	            sc.connect (this, host, port, seconds * 1000);
   	            // The connector reports through the socket and connectException fields of this
   	            // connection, so a socket still null after connect counts as a failure.
   	            if (socket == null) throw new Exception (connectException == null ? "Connection timeout" : connectException.toString ());
            }

            return;
        }
        catch (Exception ex)
        {
            exception = ex;

            if (host != null)
            traceDetail ("Failed to connect to primary server " + host + ":" + port + ", exception: " + exception);
        }


        int i;

        // Servers are tried strictly in list order and the loop stops at the first success.
        for (i = 0; i < connectList.size (); i++)
        {
            String[] item = (String[]) connectList.get (i);

            String server = item[0];
            // A missing port falls back to the caller's port, so {"hostB", null} with port 446
            // becomes hostB:446. This parse runs outside the per-server try, so a non-numeric port
            // propagates as NumberFormatException instead of moving on to the next entry.
            int serverPort = item[1] == null ? port : Integer.parseInt (item[1]);
 
            traceDetail ("Attempting to connect to " + server + ":" + serverPort + "...");
            
            try
            {
               if (seconds == 0) socket = new java.net.Socket (server, serverPort);

               else
               {
                   SocketConnector sc = new SocketConnector ();
                   sc.connect (this, server, serverPort, seconds * 1000);
                   if (socket == null) throw new Exception (connectException == null ? "Connection timeout" : connectException.toString ());
               }

               traceDetail ("Connected to " + server + ":" + serverPort);
               host = server;
               port = serverPort;
               
               break;
            }
            catch (Exception ex)
            {
                log ("Failed to connect to alternate server " + server + ":" + serverPort + ", exception: " + ex);
            }
        }

        // The counter reaches the list size only when no break happened, meaning every alternate
        // failed; an empty list after a failed primary also lands here.
        if (i == connectList.size ())
        {
           throw new Exception ("Failed to connect to any server");
        }
    } 


  
    
    
    /**
     * Reconnects to the server list, highest priority first, then repeats the session set-up of
     * openConnection without drawing a new connection id or opening the XA log.
     */
    void reconnect ()
    throws Exception 
    {
        String currentIP = socket.getInetAddress().getHostAddress();
        int currentPortNumber = socket.getPort();

        
        if (serverList.size () == 0) return;


        // Order the servers by descending priority.
        ArrayList connectList = new ArrayList ();
        Object[] serverArray = serverList.toArray ();

        // A selection sort: each round picks the remaining entry with the largest priority and
        // blanks its slot. With priorities 5, 9, 5 the order is the 9, then the second 5, then the
        // first 5.
        while (connectList.size () < serverArray.length)
        {
            int best = -1, bestIndex = 0;
            // A fresh array per round, so blanking the slot in serverArray does not alter the
            // entry already added to connectList.
            String[] currentServer = new String [3];

            for (int i = 0; i < serverArray.length; i++)
            {
                if (serverArray[i] == null) continue;

                String[] item = (String[]) serverArray[i];
                int priority = Integer.parseInt (item[2]);

                // Because ties compare with >=, among equal priorities the later entry in
                // serverList is chosen first.
                if (priority >= best)
                {
                   best = priority;
                   bestIndex = i;
                   currentServer[0] = item[0];
                   currentServer[1] = item[1];
                   currentServer[2] = item[2];
                }
            }

            connectList.add (currentServer);
            serverArray[bestIndex] = null;
        }

        
        try
        {
           // Passing a null host means no primary is tried; the ordered list is the only source of
           // servers, each attempt limited by connectionTimeout.
           connectToServers (connectList, connectionTimeout, null, 0);
        }
        catch (Exception ex)
        {
            String message = ex.getMessage ();
            // Any failure, including "Failed to connect to any server", becomes SQLState 08001
            // carrying only the message text.
            throw new SQLException (message, "08001", -99999);  
        }


         
        //---------------------------------------------------------------------------------- 
        connectionListener = new ConnectionListener ();
        activeSection = null;

        //------------------------------------------------------------------------
        
        try 
        {
            traceDetail("Connected to " + socket.getInetAddress().getHostAddress() +
        	   ":"  + 	socket.getPort());

            socketExtras = new SocketExtras (socket, options);

            establishSession (this, super.connectionInfo);
        } 
        catch (IOException ex)
        {
            throw new SQLException ("Failed to create socket extras (" + ex + ").", "58030", -99999);
        }   

        log ("RECONNECTED CONNECTION - " + toString() + " (connection id:" + super.connectionId + ")");


        RemoteMonitorSender.send (this, RemoteMonitorSender.typeOpen);

        // Marked initialized again before the config hook, as in openConnection, and the hook runs
        // again on the new session.
        initialized = true;

        try
        {
            config.initializeConnection (this);
        }
        catch (SQLException ex)
        {
            if (getTraceLevel() > 0)
                log ("Exception while calling initializeConnection()");
            throw ex;  
        }
        //---------------------------------------------------------------------------------- 
        this.cursorAllocated = new boolean[256];
        this.cursorReady     = new boolean[256];
        this.cursorDirty     = new boolean[256];
    }



    // Send HTTP Request for proxy connection

    private static synchronized void sendHttpRequest(java.net.Socket socket)
    throws IOException 
    {
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());

	    out.writeBytes("GET / HTTP/1.0\r\nAccept: */*\r\nConnection: Keep-Alive");

        byte cr = 13;
        byte lf = 10;

        // The CRLF written after the header, followed by one more, ends the header block with a
        // blank line.
        out.writeByte(cr);
        out.writeByte(lf);
        out.writeByte(cr);
        out.writeByte(lf);

        // Read until two CRLF sequences in a row (the blank line after the headers) have been seen.
        DataInputStream in = new DataInputStream(socket.getInputStream());
        int crlfs = 2;
        while (crlfs > 0) {
            // Bytes are examined in pairs only after a CR: a CR followed by LF counts down, while
            // any other byte, or a CR followed by a non-LF, restarts the count at 2. End of stream
            // before the blank line throws EOFException.
            if (in.readByte() == cr && in.readByte() == lf) {
                crlfs--;
            } else {
                crlfs = 2;
            }
        }
    }

    /**
     * Adds the driver's own set-up to the base session: package name, SQLID and function path, the
     * commit style, and a fresh static-SQL recording file.
     */
    protected void establishSession (BaseConnection connection, ConnectionInfo target)
    throws SQLException
    {
        super.establishSession (connection, target);

        // Needs isolationLevel and holdCursor, which loadConfiguration has already set.
        updatePackageName ();

        applySessionSettings (target);

        // Older servers do not commit with a CALL: the commit follows its opened result set.
        postExecuteRequired = !isNewServerVersion ();

        // Runs on every session set-up, reconnect included; FileOutputStream truncates, so a
        // reconnect starts the recorded file again with a new header and an empty statement list.
        if (this.recordStaticSqlFile.length() > 0) {
            this.recordedStatements = new Vector();
            generateStaticSqlFile();
        }
    } 

    /**
     * Opens a command executor on the session and issues SET CURRENT SQLID and SET CURRENT
     * FUNCTION PATH when those settings are non-blank; a failing SET is only logged and the
     * connection goes on without it, while a failure in connect propagates.
     */
    protected synchronized void applySessionSettings(ConnectionInfo info)
        throws SQLException 
    {
        SqlCommandExecutor executor = null;
        boolean ok = false;

        try 
        {
            executor = new SqlCommandExecutor(this);
            trace("created " + executor, this);

            executor.connect (info);

            try {
                if (this.currentSqlId.length() > 0) 
                {                
                    String id = this.currentSqlId;
                    // With quoteSqlId set, an unquoted id such as ADMIN is sent as 'ADMIN'; an id
                    // already starting with a quote is sent unchanged.
                    if (this.quoteSqlId && (id.charAt(0) != '\'')) 
                    {
                        id = "'" + id + "'";
                    }                
                    executor.executeUpdate("SET CURRENT SQLID=" + id);
                }
            } 
            catch (Exception ex) 
            {
                DriverManager.println("[hitdb2] Failed to set current sqlid: " + this.currentSqlId + ", exception: " + ex);
            }

            try {
                if (this.currentFunctionPath.length() > 0) {
                    executor.executeUpdate("SET CURRENT FUNCTION PATH=" + this.currentFunctionPath);
                }
            } 
            catch (Exception ex) 
            {
                DriverManager.println("[hitdb2] Failed to set current function path: " + this.currentFunctionPath + ", exception: " + ex);
            }

            // Reached only when connect and both SET blocks completed, so the executor is closed
            // only on that path.
            ok = true;
        } 
        finally 
        {
            if (executor != null) 
            {
                if (ok) executor.close();
                executor = null;
            }
        }
    }

    
    /**
     * The property wins when present, even if blank; otherwise value, or defValue when value is
     * blank, is used. The result is true when the trimmed, upper-cased text starts with Y, so
     * "yes" and " y" give true, while an explicitly empty property gives false despite a YES
     * default.
     */
    protected boolean getBooleanProperty(Properties properties, String name, String value, String defValue)
    {
        return properties.getProperty(name, defaultIfBlank(value, defValue)).trim().toUpperCase().startsWith("Y");
    }

    /**
     * Only the fallback passes through defaultIfBlank, so a property given as " 5" or "" reaches
     * parseInt untrimmed and throws NumberFormatException.
     */
    protected int getIntProperty(Properties properties, String name, String value, String defValue)
    {
        return Integer.parseInt(properties.getProperty(name, defaultIfBlank(value, defValue)));
    }

    /**
     * An absent or empty property yields value unchanged, which may be null and is not trimmed.
     */
    protected String getStringProperty(Properties properties, String name, String value)
    {
        String prop = properties.getProperty(name, "");
        return (prop.length() == 0) ? value : prop;
    }

    /**
     * Never returns null: a null value becomes "", and whichever text is chosen is trimmed.
     */
    protected String getTrimmedProperty(Properties properties, String name, String value)
    {
        if (value == null) value = "";
        return properties.getProperty(name, value).trim();
    }

    /**
     * The property is trimmed and upper-cased; if that leaves nothing, value is returned as given,
     * so a property of "  " with value "abc" returns "abc", not "ABC".
     */
    protected String getUpperProperty(Properties properties, String name, String value)
    {
        if (value == null) value = "";
        String prop = properties.getProperty(name, value).trim().toUpperCase();
        return (prop.length() == 0) ? value : prop;
    }

    protected String getUpperPropertyOrDefault(Properties properties, String name, String value, String defValue)
    {
        return getUpperProperty(properties, name, defaultIfBlank(value, defValue));
    }

    /**
     * value must be non-null when the property is absent, because the chosen text is trimmed
     * before ByteArrays.pad receives it with the requested length.
     */
    protected String getPaddedProperty(Properties properties, String name, String value, int length)
    {
        return ByteArrays.pad(properties.getProperty(name, value).trim().toUpperCase(), length);
    }

    /**
     * Uses defValue when value is null or blank, then trims, pads to length and upper-cases;
     * defValue must be non-null in that case.
     */
    protected String padUpper(String value, String defValue, int length)
    {
        if ((value == null) || (value.trim().length() == 0))
            value = defValue;
        return ByteArrays.pad(value.trim(), length).toUpperCase();
    }

    /**
     * The result is always trimmed; defValue must be non-null whenever value is null or blank.
     */
    protected String defaultIfBlank(String value, String defValue)
    {
        if ((value == null) || (value.trim().length() == 0))
            value = defValue;
        return value.trim();
    }

    /**
     * Fills every configuration field from the connection properties, each property falling back
     * to the matching getter of the config class and then to a built-in default. It runs before
     * any socket is opened, and a missing RDBNAME, an unsupported CCSID or an unloadable class
     * throws here.
     */
    protected void loadConfiguration()
        throws SQLException 
    {
        Properties info = super.connectionInfo.getProperties ();

        this.configClass = info.getProperty("config_class", "").trim();

        String rdbnameProp = getTrimmedProperty(info, "rdbname", "");
        // An rdbname starting with @ names the config class when config_class is empty, so
        // "@my.Cfg" loads my.Cfg.
        if ((rdbnameProp.startsWith("@")) && (this.configClass.length() == 0))
            this.configClass = rdbnameProp.trim().substring(1);

        if (this.configClass.length() > 0) {
            try 
            {
                this.config = (Db2BaseConfig) Class.forName(this.configClass).newInstance();
            } 
            catch (Exception ex) 
            {
                throw new SQLException("Failed to load config class: " + "\"" + this.configClass + "\" " + ex.getMessage(), "58031", -99999);
            }
        } 
        else
        {
            this.config = new Db2DefaultConfig();
        }


        // In the @ form the rdbname property held the class name, so the database name must come
        // from the config instead.
        if (rdbnameProp.startsWith("@")) 
        {
            this.rdbName = ByteArrays.pad(this.config.getRdbName().trim().toUpperCase(), 18);
        } 
        else 
        {
            this.rdbName = getPaddedProperty(info, "rdbname", this.config.getRdbName(), 18);
        }

        String urlDatabase = this.connectionInfo.getDatabase();
        // A blank name from both property and config falls back to the database part of the URL.
        if ((this.rdbName.trim().length() == 0) && (urlDatabase != null)) 
        {
           this.rdbName = ByteArrays.pad(urlDatabase.toUpperCase(), 18);
        }



        this.traceFile = getTrimmedProperty(info, "trace_file", this.config.getTraceFile());

        this.logLevel = getIntProperty(info, "trace_level", this.config.getTraceLevel(), "5");
        // A negative trace_level is clamped to 0, which disables the log file below.
        if (this.logLevel < 0) this.logLevel = 0;

        // A log writer that is already installed is never replaced, and a file is opened only when
        // trace_file is set and the level is non-zero.
        if ((DriverManager.getLogWriter() == null) && (this.traceFile.length() > 0) && (this.logLevel != 0)) 
        {
            try 
            {
                DriverManager.setLogWriter(new PrintWriter(new FileOutputStream(this.traceFile)));
            } 
            catch (Exception ex) 
            {
                throw new SQLException(ex.getMessage());
            }
        }

        String remoteMonitorAddress = getTrimmedProperty(info, "remote_monitor_address", this.config.getRemoteMonitorAddress());
        if (remoteMonitorAddress.length() > 0) 
        {
            try 
            {
                // Failure to reach the monitor is only logged; the connection proceeds without it.
                if (RemoteMonitorSender.connect(remoteMonitorAddress)) 
                    log("WILL SENT INFO TO REMOTE MONITOR AT " + remoteMonitorAddress);
            } 
            catch (Exception ex) 
            {
                DriverManager.println("[hitdb2] Failed to connect to remote monitor address: " + remoteMonitorAddress + ", exception: " + ex);
            }
        }

        this.serverName = defaultIfBlank(this.connectionInfo.getHost(), this.config.getServerName());        
        this.portNumber = this.connectionInfo.getPort ();
        
        if (this.portNumber < 0)
            this.portNumber = Integer.parseInt(defaultIfBlank(this.config.getPortNumber(), "446"));

        this.licenseKey = getUpperProperty(info, "license", this.config.getLicenseKey());
        this.user = getStringProperty(info, "user", this.config.getUser());
        this.userId = this.user;
        this.password = getStringProperty(info, "password", this.config.getPassword());
        this.autoCreatePackages = getBooleanProperty(info, "auto_create_packages", this.config.getAutoCreatePackages(), "YES");
        this.packageCollectionId = getPaddedProperty(info, "package_collection_id", this.config.getPackageCollectionId(), 18);

        // The config token is used when non-blank, else ABCD1234; the property still overrides
        // both, and the result is padded to 8.
        this.consistencyToken = getPaddedProperty(info, "consistency_token", defaultIfBlank(this.config.getConsistencyToken(), "ABCD1234"), 8);

        this.packageNameNone = padUpper(this.config.getPackageNameIsoLvlNON(), this.packageNameNone, 18);
        this.packageNameUncommitted = padUpper(this.config.getPackageNameIsoLvlRUN(), this.packageNameUncommitted, 18);
        this.packageNameCommitted = padUpper(this.config.getPackageNameIsoLvlRCM(), this.packageNameCommitted, 18);
        this.packageNameRepeatable = padUpper(this.config.getPackageNameIsoLvlRPR(), this.packageNameRepeatable, 18);
        this.packageNameSerializable = padUpper(this.config.getPackageNameIsoLvlSER(), this.packageNameSerializable, 18);

        // Read again below when use_static_sql is set, since the static SQL class's own
        // holdability replaces this value.
        this.holdCursor = getBooleanProperty(info, "hold_cursor", this.config.getHoldCursor(), "NO");

        this.removeSqlWhiteSpaces = getBooleanProperty(info, "remove_sql_white_spaces", this.config.getRemoveSQLWhiteSpaces(), "NO");

        this.holdPackageNameNone = padUpper(this.config.getPackageNameHoldIsoLvlNON(), this.holdPackageNameNone, 18);
        this.holdPackageNameUncommitted = padUpper(this.config.getPackageNameHoldIsoLvlRUN(), this.holdPackageNameUncommitted, 18);
        this.holdPackageNameCommitted = padUpper(this.config.getPackageNameHoldIsoLvlRCM(), this.holdPackageNameCommitted, 18);
        this.holdPackageNameRepeatable = padUpper(this.config.getPackageNameHoldIsoLvlRPR(), this.holdPackageNameRepeatable, 18);
        this.holdPackageNameSerializable = padUpper(this.config.getPackageNameHoldIsoLvlSER(), this.holdPackageNameSerializable, 18);

        this.ccsid = getIntProperty(info, "ccsid", this.config.getCcsid(), "0");

        this.fetchBlockSize = getIntProperty(info, "fetch_block_size", this.config.getFetchBlockSize(), "32");

        this.useSsl = getBooleanProperty(info, "ssl", this.config.getUseSSL(), "NO");
        this.serverCertFingerprint = getUpperProperty(info, "server_cert_fingerprint", this.config.getServerCertFingerPrint());
        this.caCertFingerprint = getUpperProperty(info, "ca_cert_fingerprint", this.config.getCACertFingerPrint());        

        this.batchExecuteContinue = getBooleanProperty(info, "continue_execute_batch", this.config.getBatchExecuteContinue(), "YES");        
        this.removeTrailingBlanks = getBooleanProperty(info, "remove_trailing_blanks", this.config.getRemoveTralingBlanks(), "NO");
        this.removeSqlWhiteSpaces = getBooleanProperty(info, "remove_sql_white_spaces", this.config.getRemoveSQLWhiteSpaces(), "NO");
        this.autoTypeConversion = getBooleanProperty(info, "auto_type_conversion", this.config.getAutoTypeConversion(), "NO");

        // Defaults to YES, unlike most of the other flags here, which default to NO.
        this.deferPps = getBooleanProperty(info, "defer_pps", this.config.getDeferPPS(), "YES");        

        this.catalogQualifier = getTrimmedProperty(info, "catalog_qualifier", this.config.getCatalogQualifier()).toUpperCase();
        this.searchSchema = getTrimmedProperty(info, "search_schema", this.config.getSearchSchema()).toUpperCase();
        this.connectionTimeout = getIntProperty(info, "connection_timeout", this.config.getConnectionTimeout(), "0");
        // Any text toIsolationLevel does not recognise later maps to TRANSACTION_READ_COMMITTED,
        // the same as the default.
        this.transactionIsolation = getUpperPropertyOrDefault(info, "transaction_isolation", this.config.getDefaultTransactionIsolation(), "TRANSACTION_READ_COMMITTED");

        this.securityMechanism = getUpperPropertyOrDefault(info, "security_mechanism", this.config.getSecurityMechanism(), "USER_PASSWORD");
        // Normalizing first guarantees that toSecurityMechanismCode below receives one of its five
        // known names.
        this.securityMechanism = normalizeSecurityMechanism(this.securityMechanism);

        this.options = getTrimmedProperty(info, "options", this.config.getConnectionOptions());
        this.applicationServer = getTrimmedProperty(info, "application_server", this.config.getApplicationServer());
        // Read from the properties only; the config class has no say in it.
        this.acspEnabled = info.getProperty("acsp", "NO").trim().toUpperCase().startsWith("Y");
        this.implicitCommit = this.acspEnabled;

        this.staticSqlClassName = info.getProperty("bind_static_sql", "").trim();

        // bind_static_sql is read straight from the properties. Loading the class sets
        // bindStaticSql and prints its package settings to standard output.
        if (this.staticSqlClassName.length() != 0) 
        {
            try 
            {
                this.staticSql = ((Db2StaticSql)Class.forName(this.staticSqlClassName).newInstance());
            } 
            catch (Exception ex) 
            {
                throw new SQLException("Failed to load static sql class: " + "\"" + this.staticSqlClassName + "\" " + ex.getMessage(), "58031", -99999);
            }
            this.bindStaticSql = true;
            System.out.println("Rdbname:               " + this.rdbName);
            System.out.println("Package Collection ID: " + this.staticSql.getPackageCollectionId());
            System.out.println("Package Name:          " + this.staticSql.getPackageName());
            System.out.println("Default Qualifier:     " + this.staticSql.getDefaultQualifier());
            System.out.println("Consistency Token:     " + this.staticSql.getConsToken());
            System.out.println("Hold Cursor:           " + this.staticSql.getHoldCursor());
            System.out.println("Transaction Isolation: " + this.staticSql.getTransactionIsolation());
        }

        // staticSqlClassName and, when non-empty, staticSql are overwritten here by the
        // use_static_sql value, which takes precedence over any bind_static_sql class loaded
        // above.
        this.staticSqlClassName = getTrimmedProperty(info, "use_static_sql", this.config.getUseStaticSqlFile());

        if (this.staticSqlClassName.length() != 0) 
        {
            try 
            {
                this.staticSql = ((Db2StaticSql)Class.forName(this.staticSqlClassName).newInstance());
            }
            catch (Exception ex) 
            {
                throw new SQLException("Failed to load static sql class: " + "\"" + this.staticSqlClassName + "\" " + ex.getMessage(), "58031", -99999);
            }
            this.useStaticSql = true;
            this.holdCursor = this.staticSql.getHoldCursor();
        }

        this.recordStaticSqlFile = getTrimmedProperty(info, "record_static_sql", this.config.getRecordStaticSqlFile());

        // Recording and using static SQL are exclusive: use_static_sql wins and record_static_sql
        // is cleared, while recording alone forces autoTypeConversion on.
        if ((this.useStaticSql) && (this.recordStaticSqlFile.length() > 0)) 
        {
            traceDetail("Option \"record_static_sql\" is ignored because \"use_static_sql\" is set");
            this.recordStaticSqlFile = "";
        } 
        else if (this.recordStaticSqlFile.length() > 0) 
        {
            this.autoTypeConversion = true;
        }

        // Checked only after every other property, so a missing name still lets the earlier
        // class-loading errors surface first.
        if (this.rdbName.trim().length() == 0) {
            throw new SQLException("Missing required parameter: RDBNAME");
        }

        String xaLogDefault = "";
        try 
        {
            // System.getProperty may throw SecurityException, caught here, leaving the default
            // empty.
            xaLogDefault = System.getProperty("hit.db2.xa_log_file");
            if (xaLogDefault == null) xaLogDefault = "";
        } 
        catch (Exception ex) 
        {
        }

        // Order of choice: xa_log_file property, then the config's file, then the
        // hit.db2.xa_log_file system property, then /hitdb2xa.log.
        this.xaLogFile = getTrimmedProperty(info, "xa_log_file", defaultIfBlank(this.config.getXALogFile(), xaLogDefault));
        if (this.xaLogFile.length() == 0) this.xaLogFile = "/hitdb2xa.log";

        if (this.packageCollectionId.trim().length() == 0) 
        {
            try 
            {
                // When hit.db2.package_collection_id is not set, getProperty returns null,
                // toUpperCase throws, and the catch falls back to the padded rdbName.
                this.packageCollectionId = ByteArrays.pad(System.getProperty("hit.db2.package_collection_id").toUpperCase(), 18);
            } 
            catch (Exception ex) 
            {
                this.packageCollectionId = this.rdbName;
            }
        }

        if ((this.ccsid != 0) && (!CcsidConverter.isSupported(this.ccsid))) 
        {
            throw new SQLException("CCSID: " + this.ccsid + " is not valid. Valid CCSIDs are: " + CcsidConverter.listCodePages());
        }

        // Values below 1 or above 32 become 32.
        if ((this.fetchBlockSize < 1) || (this.fetchBlockSize > 32)) 
        {
            this.fetchBlockSize = 32;
        }
        this.currentSqlId = getTrimmedProperty(info, "current_sqlid", this.config.getCurrentSQLID());

        this.currentFunctionPath = getTrimmedProperty(info, "current_function_path", this.config.getCurrentFunctionPath());

        this.disconnectOnIoe = getBooleanProperty(info, "disconnect_on_ioe", this.config.getDisconnectOnIOE(), "YES");

        this.appendCreateTable = getTrimmedProperty(info, "append_create_table", this.config.getAppendCreateTable());
        // An empty append_create_table is stored as null rather than "".
        if (this.appendCreateTable.length() == 0) {
            this.appendCreateTable = null;
        }
        this.jobName = getTrimmedProperty(info, "job_name", this.config.getJobName());

        this.alternateServers = getTrimmedProperty(info, "alternate_servers", this.config.getAlternateServers());

        // custom_ccsid is read only from the properties; when non-zero it is passed to the static
        // CcsidConverter.setForcedCodePage.
        this.customCcsid = getIntProperty(info, "custom_ccsid", "0", "0");
        if (this.customCcsid != 0) {
            CcsidConverter.setForcedCodePage(this.customCcsid);
        }
        this.reconnectSysplex = getBooleanProperty(info, "reconnect_sysplex", this.config.getReconnectSysplex(), "NO");
        this.streamAsClob = getBooleanProperty(info, "stream_as_clob", this.config.getStreamAsClob(), "NO");
        this.queryTimeout = getIntProperty(info, "query_timeout", this.config.getQueryTimeout(), "0");

        this.configured = true;

        this.isolationLevel = toIsolationLevel(this.transactionIsolation);
        this.securityMechanismCode = toSecurityMechanismCode(this.securityMechanism);
        // Only ENCRYPTED_USER_PASSWORD_AND_DATA_SECURITY enables data encryption.
        if (this.securityMechanismCode == 13) 
            this.dataEncryption = true;
        // Every connection starts in auto-commit mode, whatever the properties say.
        this.autoCommit = true;

        this.cursorAllocated = new boolean[256];
        this.cursorReady = new boolean[256];
        this.cursorDirty = new boolean[256];
        if (getTraceLevel() > 0) 
        {
            log(new Date().toString());
            // System properties may be unreadable under a security manager; the SecurityException
            // is swallowed and the settings dump continues.
            try 
            {
                traceDetail("Operating Systems:  " + System.getProperty("os.name"));
                traceDetail("OS Version:         " + System.getProperty("os.version"));
                traceDetail("OS Architecture:    " + System.getProperty("os.arch"));
                traceDetail("Java Version:       " + System.getProperty("java.version"));
                traceDetail("Java Vendor:        " + System.getProperty("java.vendor"));
                traceDetail("Java Class Version: " + System.getProperty("java.class.version"));
                traceDetail("Java Class Path:    " + System.getProperty("java.class.path"));
            } 
            catch (SecurityException ex) 
            {
            }
            traceDetail("URL: " + super.connectionInfo.getUrl());
            traceDetail("config_class            : \"" + this.configClass + "\"");
            traceDetail("server_name             : \"" + this.serverName + "\"");
            traceDetail("port_number             : " + this.portNumber);
            traceDetail("rdbname                 : \"" + this.rdbName + "\"");
            traceDetail("security_mechanism      : " + this.securityMechanism + " (" + this.securityMechanismCode + ")");
            traceDetail("auto_create_packages    : " + formatYesNo(this.autoCreatePackages));
            traceDetail("collection id           : \"" + this.packageCollectionId + "\"");
            traceDetail("ccsid                   : " + this.ccsid);
            traceDetail("fetch_block_size        : " + this.fetchBlockSize);
            traceDetail("job_name                : \"" + this.jobName + "\"");
            traceDetail("alternate_servers       : \"" + this.alternateServers + "\"");
            traceDetail("max section number      : 256");
            traceDetail("procedure section#      : 10");
            traceDetail("consistency token       : \"" + this.consistencyToken + "\"");
            traceDetail("options                 : \"" + this.options + "\"");
            traceDetail("hold_cursor             : " + formatYesNo(this.holdCursor));
            traceDetail("ssl                     : " + formatYesNo(this.useSsl));
            traceDetail("server cert fingerp     : \"" + this.serverCertFingerprint + "\"");
            traceDetail("ca cert fingerprint     : \"" + this.caCertFingerprint + "\"");
            traceDetail("catalog_qualifier       : " + this.catalogQualifier);
            traceDetail("search_schema           : " + this.searchSchema);
            traceDetail("trace_file              : " + this.traceFile);
            traceDetail("trace_level             : " + this.logLevel);
            traceDetail("record_static_sql       : " + this.recordStaticSqlFile);
            traceDetail("use_static_sql          : " + this.staticSqlClassName);
            traceDetail("connection_timeout      : " + this.connectionTimeout);
            traceDetail("query_timeout           : " + this.queryTimeout);
            traceDetail("transaction_isolation   : " +  this.isolationLevel);
            traceDetail("disconnect_on_ioe       : " + formatYesNo(this.disconnectOnIoe));
            traceDetail("current_sqlid           : " + this.currentSqlId);
            traceDetail("current_function_path   : " + this.currentFunctionPath);
            traceDetail("batch_execute_stop      : " + formatYesNo(this.batchExecuteContinue));
            traceDetail("remove_trailing_blanks  : " + formatYesNo(this.removeTrailingBlanks));

            traceDetail("remove_sql_white_spaces : " + formatYesNo(this.removeSqlWhiteSpaces));

            traceDetail("auto_type_conversion    : " + formatYesNo(this.autoTypeConversion));
            traceDetail("application_server      : " + this.applicationServer);
            traceDetail("acsp                    : " + formatYesNo(this.acspEnabled));
            traceDetail("defer_pps               : " + formatYesNo(this.deferPps));
            traceDetail("append_create_table     : " + this.appendCreateTable);
            if (this.customCcsid != 0) traceDetail("custom_ccsid            : " + this.customCcsid);
            traceDetail("reconnect_sysplex       : " + this.reconnectSysplex);
            traceDetail("stream_as_clob          : " + this.streamAsClob);
            traceDetail("product id              : " + getProductId());
            traceDetail("license                 : " + LicenseManager.getLicenseList());
            traceDetail("driver version          : 3.80 build 169");
        }
    }

    protected String formatYesNo(boolean value)
    {
        return value ? "yes" : "no";
    }


    
    /**
     * Starts the record_static_sql output: a Java source file holding a class that extends
     * Db2StaticSql and an unfinished constructor; recordStatement appends calls to it and close
     * writes the closing braces.
     */
    protected void generateStaticSqlFile() 
    throws SQLException 
    {
        try 
        {
            String currentDateTime = new Timestamp(new java.util.Date().getTime()).toString();
            // Timestamp.toString begins with year-month-day separated by dashes; taking characters
            // 0-4, 5-7 and 8-10 yields the eight date digits, which serve as the consistency
            // token.
            String currentDate = currentDateTime.substring(0, 4) + currentDateTime.substring(5, 7) + currentDateTime.substring(8, 10);

            staticSqlWriter = new PrintWriter(new FileOutputStream(recordStaticSqlFile));
            staticSqlWriter.println("// " + recordStaticSqlFile);
            staticSqlWriter.println("// Generated " + currentDateTime);
            staticSqlWriter.println("");
            staticSqlWriter.println("import java.lang.*;");
            staticSqlWriter.println("import java.util.*;");
            staticSqlWriter.println("");
            // The angle-bracket placeholders are written literally, so the generated file will not
            // compile until they are replaced.
            staticSqlWriter.println("public class <CLASS NAME> extends hit.db2.Db2StaticSql");
            staticSqlWriter.println("{");
            staticSqlWriter.println("    public <CLASS NAME>()");
            staticSqlWriter.println("    {");
            staticSqlWriter.println("        super();");
            staticSqlWriter.println("");
            staticSqlWriter.println("        setPackageName(\"<PACKAGE NAME>\");");
            staticSqlWriter.println("        setPackageCollectionId(\"<PACKAGE COLLECTION ID>\");");
            staticSqlWriter.println("        setDefaultQualifier(\"\");");
            staticSqlWriter.println("        setConsToken(\"" + currentDate + "\");");
            staticSqlWriter.println("        setHoldCursor(" + this.holdCursor + ");");
            staticSqlWriter.println("        setTransactionIsolation(java.sql.Connection." + this.transactionIsolation + ");");



            // Flushed with the class and constructor still open; close completes them.
            staticSqlWriter.flush();
        } 
        catch (Exception ex) 
        {
            throw new SQLException(ex.getMessage());
        }
    }

    // record_static_sql: the calls of the generated constructor for a statement prepared for the first time
    protected synchronized void recordStatement(String sql, ColumnMetaData parameters, ColumnMetaData columns) throws SQLException
    {
        // Does nothing unless recording is on, and each distinct SQL string is written once; the
        // match is exact, so the same text with different spacing is recorded twice.
        if ((this.staticSqlWriter == null) || this.recordedStatements.contains(sql))
        {
            return;
        }
        this.recordedStatements.add(sql);

        this.staticSqlWriter.println("");
        this.staticSqlWriter.println("        newStaticSqlInfo(" + javaString(sql) + ");");
        // A null metadata object counts as zero parameters; positions are 1-based, matching
        // ColumnMetaData.getColumn.
        int count = (parameters == null) ? 0 : parameters.getColumnCount();
        this.staticSqlWriter.println("        setParamCount(" + count + ");");
        for (int i = 1; i <= count; i++)
        {
            this.staticSqlWriter.println("        setParamInfo(" + i + ", " + typeInfo(parameters.getColumn(i)) + ");");
        }
        // The same rule applies to result columns, and each column's name is written as a quoted
        // Java literal.
        count = (columns == null) ? 0 : columns.getColumnCount();
        this.staticSqlWriter.println("        setColumnCount(" + count + ");");
        for (int i = 1; i <= count; i++)
        {
            Column column = columns.getColumn(i);
            this.staticSqlWriter.println("        setColumnInfo(" + i + ", " + javaString(column.getColumnName()) + ", " + typeInfo(column) + ");");
        }
        this.staticSqlWriter.flush();
    }

    // ddm type, driver type, length, precision, scale and ccsid, in the order of Db2StaticSql's setters;
    // a LOB's declared size, which setTypeInfo moved into precision
    static String typeInfo(Column column)
    {
        return column.internalType + ", " + column.sqlType + ", " + (column.lob ? column.precision : column.length) + ", " + column.precision + ", " + column.scale + ", " + column.ccsid;
    }

    private static String javaString(String text)
    {
        // Backslashes are doubled first, so the backslashes added for quotes, newlines and
        // carriage returns are not doubled again; a"b becomes "a\"b". Other control characters
        // pass through unchanged.
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\"";
    }

    /**
     * Called after session set-up, after setTransactionIsolation without auto-created packages,
     * and from setHoldability, so packageName always matches the current isolation level and
     * holdability.
     */
    protected void updatePackageName()
    {
        packageName = selectPackageName (holdCursor);
        traceDetail("SET PACKAGE NAME \"" + packageName + "\"");
    }

    /**
     * The name depends on both holdCursor and isolationLevel; for example, hold with
     * TRANSACTION_REPEATABLE_READ gives holdPackageNameRepeatable.
     */
    protected String selectPackageName(boolean holdCursor)
    {
        String packageName;

        if (holdCursor) {
            switch (isolationLevel) {
                case TRANSACTION_NONE:
                    packageName = holdPackageNameNone;
                    break;
                case TRANSACTION_READ_UNCOMMITTED:
                    packageName = holdPackageNameUncommitted;
                    break;
                case TRANSACTION_READ_COMMITTED:
                    packageName = holdPackageNameCommitted;
                    break;
                case TRANSACTION_REPEATABLE_READ:
                    packageName = holdPackageNameRepeatable;
                    break;
                case TRANSACTION_SERIALIZABLE:
                    packageName = holdPackageNameSerializable;
                    break;
                // An isolation value outside the five JDBC constants falls back to the
                // TRANSACTION_NONE package of the same set.
                default:
                    packageName = holdPackageNameNone;
                    break;
            }
        } else {
            switch (isolationLevel) {
                case TRANSACTION_NONE:
                    packageName = packageNameNone;
                    break;
                case TRANSACTION_READ_UNCOMMITTED:
                    packageName = packageNameUncommitted;
                    break;
                case TRANSACTION_READ_COMMITTED:
                    packageName = packageNameCommitted;
                    break;
                case TRANSACTION_REPEATABLE_READ:
                    packageName = packageNameRepeatable;
                    break;
                case TRANSACTION_SERIALIZABLE:
                    packageName = packageNameSerializable;
                    break;
                default:
                    packageName = packageNameNone;
                    break;
            }
        }

        // Padding again keeps the result 18 wide even if a name field was changed after
        // loadConfiguration.
        return ByteArrays.pad(packageName, 18);
    }

    /**
     * Case-insensitive match of a JDBC constant name; unrecognised text, including an empty
     * string, gives TRANSACTION_READ_COMMITTED.
     */
    protected int toIsolationLevel(String isolation)
    {
        if (isolation.equalsIgnoreCase("TRANSACTION_READ_COMMITTED"))
            return TRANSACTION_READ_COMMITTED;

        if (isolation.equalsIgnoreCase("TRANSACTION_READ_UNCOMMITTED"))
            return TRANSACTION_READ_UNCOMMITTED;

        if (isolation.equalsIgnoreCase("TRANSACTION_NONE"))
            return TRANSACTION_NONE;

        if (isolation.equalsIgnoreCase("TRANSACTION_REPEATABLE_READ"))
            return TRANSACTION_REPEATABLE_READ;

        if (isolation.equalsIgnoreCase("TRANSACTION_SERIALIZABLE"))
            return TRANSACTION_SERIALIZABLE;

        return TRANSACTION_READ_COMMITTED;
    }



    /**
     * Maps the five mechanism names, in any case, to their protocol codes; anything else gets the
     * code for USER_PASSWORD.
     */
    protected int toSecurityMechanismCode(String name)
    {
        if (name.equalsIgnoreCase("USER_PASSWORD"))
            return 3;

        if (name.equalsIgnoreCase("USER_ONLY"))
            return 4;

        if (name.equalsIgnoreCase("ENCRYPTED_PASSWORD"))
            return 7;

        if (name.equalsIgnoreCase("ENCRYPTED_USER_PASSWORD"))
            return 9;

        if (name.equalsIgnoreCase("ENCRYPTED_USER_PASSWORD_AND_DATA_SECURITY"))
            return 13;

        return 3;
    }

    /**
     * Returns the canonical upper-case spelling of a known mechanism; an unknown name is traced
     * and replaced by USER_PASSWORD, so connecting goes on with user and password.
     */
    protected String normalizeSecurityMechanism(String name)
    {
        if (name.equalsIgnoreCase("USER_PASSWORD"))
            return "USER_PASSWORD";

        if (name.equalsIgnoreCase("USER_ONLY"))
            return "USER_ONLY";

        if (name.equalsIgnoreCase("ENCRYPTED_PASSWORD"))
            return "ENCRYPTED_PASSWORD";

        if (name.equalsIgnoreCase("ENCRYPTED_USER_PASSWORD"))
            return "ENCRYPTED_USER_PASSWORD";

        if (name.equalsIgnoreCase("ENCRYPTED_USER_PASSWORD_AND_DATA_SECURITY"))
            return "ENCRYPTED_USER_PASSWORD_AND_DATA_SECURITY";

        traceDetail("Invalid Security Mechanism specified: " + name + ", driver will use: USER_PASSWORD");
        return "USER_PASSWORD";
    }


    /**
     * True for codes 7, 9 and 13, the three ENCRYPTED mechanisms; false for USER_PASSWORD and
     * USER_ONLY.
     */
    protected boolean isEncryptedMechanism()
    {
        return (securityMechanismCode != 3) &&
            (securityMechanismCode != 4);
    }
     
    protected int getConnectionCount ()
    throws SQLException 
    {
        return BaseConnection.getOpenConnectionCount ();
    }


    protected int getProductId () 
    {
        return 144;
    }

    /**
     * Create a Statement object for sending SQL statements to the database.
     *
     * @return a new Statement object
     * @exception java.sql.SQLException if the connection is closed or the statement cannot be created
     */

    public Statement createStatement() 
    throws SQLException 
    {
        log ("createStatement()");
        // The closed check runs before any statement object is built; the prepare and call methods
        // below follow the same log, check, build pattern.
        complainIfClosed ();
        HitStatement s = new HitStatement (this);
        log ("returned Statement " + s.toString ());
        return s;
    }


    /**
     * Create a PreparedStatement object for sending parameterized SQL statements to the
     * database.
     *
     * @param sql a SQL statement that may contain one or more ? IN parameter placeholders.
     * @return a new PreparedStatement object
     * @exception java.sql.SQLException if the connection is closed or the statement cannot be created
     */

    public PreparedStatement prepareStatement(String sql)
    throws SQLException 
    {

       log ("prepareStatement(" + "\"" + sql + "\"" + ")");
       complainIfClosed ();
       Db2PreparedStatement s = new Db2PreparedStatement (this, sql);
       log ("returned PreparedStatement " + s.toString ());
       return s;
    }


    /**
     * Create a CallableStatement object for calling database stored procedures.
     *
     * @param sql - a SQL statement that may contain one or more ? parameter placeholders.
     *
     * @return a new CallableStatement object
     * @exception java.sql.SQLException if the connection is closed or the statement cannot be created
     */

    public CallableStatement prepareCall (String sql)
    throws SQLException 
    {
        log ("prepareCall(" + "\"" + sql + "\"" + ")");
        complainIfClosed ();
       
        ProcedureCallStatement pcs = new ProcedureCallStatement (this, sql);
        
        log ("returned CallableStatement " + pcs.toString ());
       
        return pcs;
    }

    
    /**
     * Set this connection to be either in auto-commit or manually-commit mode.
     *
     * @param autoCommitFlag - true enables auto-commit; false disables it
     * @exception java.sql.SQLException when this connection has already been closed
     */

    public void setAutoCommit(boolean autoCommitFlag) 
    throws SQLException 
    {
        log ("call setAutoCommit(" + autoCommitFlag + ")");
        complainIfClosed ();

        // Only the flag changes: no commit is sent for pending work and there is no server round
        // trip.
        autoCommit = autoCommitFlag;
    }


    /**
     * Commit all statements executed since the previous commit or rollback.
     *
     * @exception java.sql.SQLException on any problem communicating with the database
     *
     */

    protected synchronized void doCommit(boolean hold)
    throws SQLException 
    {
        // The hold argument appears only in this trace line; the commit request below does not use
        // it.
        if (getTraceLevel() >= 5) log("DOCOMMIT(" + hold + ")");

        complainIfClosed ();

        // XA transactions are not committed here.
        if (usesXa()) return;
       
        SqlCommandExecutor executor = null;

        try 
        {
            // The executor is closed in the finally block whether endTransaction succeeds or
            // throws.
            executor = new SqlCommandExecutor (this);
            executor.endTransaction (true);
        } 
        finally 
        {
            if (executor != null) 
            {
                executor.close (); executor = null;
            }
        }
    }


    /**
     * Set the transaction isolation level for this connection.
     *
     * @param level - one of the TRANSACTION_* isolation values
     *
     * @exception java.sql.SQLException on any problem communicating with the database
     */


    public synchronized void setTransactionIsolation(int level)
    throws SQLException 
    {
        log("setTransactionIsolation(" + level + ")");

        complainIfClosed();


    
        // Setting the current level again is a no-op and does not commit.
        if (this.isolationLevel == level) 
        {
            return;
        }

        // Outside XA, pending work is committed under the old level before the level changes.
        if (!usesXa()) commit();

        // Without auto-created packages, switching means choosing the prebound package for the new
        // level; no server call is made.
        if (!this.autoCreatePackages) 
        {
            this.isolationLevel = level;
            updatePackageName();
            return;
        }

        SqlCommandExecutor executor = null;

        try 
        {
            executor = new SqlCommandExecutor(this);
            // The level is assigned before startSession so the new session uses it; if
            // startSession throws, the level stays changed.
            this.isolationLevel = level;
            executor.startSession ();
        } 
        finally 
        {
            if (executor != null) 
            {
                executor.close();
                executor = null;
            }  
        }      
    }


    /**
     * Closes the Connection.
     *
     * @exception java.sql.SQLException on any problem communicating with the database
     */

    public synchronized void close()
    throws SQLException 
    {
        log("close()(connection id:" + super.connectionId + ")");

        // The recording file is completed even when the connection is already closed: the two
        // braces finish the constructor and the class opened by generateStaticSqlFile.
        if (this.staticSqlWriter != null) 
        {
            this.staticSqlWriter.println("    }");
            this.staticSqlWriter.println("}");
            this.staticSqlWriter.close();
            this.staticSqlWriter = null;
        }

        // The connection count, monitor notice and reference clearing happen only on the first
        // close, so repeated calls do not decrement the count again.
        if (!isClosed()) 
        { 
            BaseConnection.decrementConnectionCount();
            log("NUMBER OF CONNECTIONS REMAINS OPENED: " + BaseConnection.getOpenConnectionCount());
            RemoteMonitorSender.send(this, RemoteMonitorSender.typeClose);

            this.session = null;
            this.activeSection = null;
            super.metaData = null;
            super.close();
        }
    }     


    public synchronized void finalize ()
    throws Throwable 
    {
        // Only connections that finished initialization are closed from the finalizer.
        if (initialized)
        {
           log ("finalize()");
           close ();
        }

        super.finalize ();
    }


    /**
     * Get the metadata describing the database of this connection.
     *
     * @return the DatabaseMetaData of this connection
     * @exception java.sql.SQLException on any problem communicating with the database
     */

    public DatabaseMetaData getMetaData() 
    throws SQLException 
    {
         complainIfClosed ();
         // Created on first use and cached until close clears it.
         if (super.metaData == null)
         {
            super.metaData = new Db2DatabaseMetaData (this, (Db2Driver) super.driver);
         }

         log ("getMetaData() returns " + super.metaData);

         return super.metaData;
    }


    /**
     * Routes a section's output. When a different section is still active, the new one is chained
     * behind it rather than writing to the socket directly. Otherwise, including when the same
     * section is switched to again, its target becomes the socket output stream. Either way, it
     * becomes the active section.
     */
    protected void switchSection(DB2OutputStream section)
    {
        // Check for concurrent output request.
 
        if ((this.activeSection != null) && (this.activeSection != section))
        {
            this.activeSection.chainTo (section);
        }

        // Section change.
 
        else
        {
            section.target = this.socketExtras.getOutputStream();
        }

        this.activeSection = section;
    }




    // ------------------------------- XA--------------------------------------------


    protected void initXaLogHeader ()
    {
       // Fills the XA log header: local host name fitted to 18 characters, a fixed log name padded
       // to 18, fixed timestamp and token strings, and a six-byte address, all encoded in xaCcsid.
       if (getTraceLevel() >= 5) traceDetail("INITCLIENTSYNCLOG ccsidMgr: " + this.xaCcsid);

       xaLogHeader = new SyncLog ();

       int ccsidMgr = this.xaCcsid;

       try
       {
           String hostName = ByteArrays.fit (InetAddress.getLocalHost().getHostName(), 18, 18);
           xaLogHeader.hostName = CcsidConverter.encodeChars(ccsidMgr, hostName.toCharArray ()); 
           xaLogHeader.logName = CcsidConverter.encodeChars(ccsidMgr, ByteArrays.pad ("HITJDBCXALOG", 18).toCharArray ());
           xaLogHeader.logTimestamp = CcsidConverter.encodeChars(ccsidMgr, "200203121300001234".toCharArray ());
           xaLogHeader.connectionToken = CcsidConverter.encodeChars(ccsidMgr, "ABCD".toCharArray ());

           // Only the first four bytes of the local address are copied and two bytes of 1 are
           // appended; an address shorter than four bytes makes arraycopy throw.
           byte[] addr = InetAddress.getLocalHost().getAddress();
           xaLogHeader.address = new byte [6];
           System.arraycopy (addr, 0, xaLogHeader.address, 0, 4);
           xaLogHeader.address[4] = 1; xaLogHeader.address[5] = 1;

           xaLogHeader.address = CcsidConverter.transcode(ccsidMgr, xaLogHeader.address);
           xaLogHeader.payload = CcsidConverter.encodeChars(ccsidMgr, hostName.trim().toCharArray ());
       }

       catch (Exception ex)
       {
           // Any failure is printed and swallowed, so the header may be left partly filled and the
           // connection opens anyway.
           ex.printStackTrace();
       }
    }



   //--------------------------------------------------------------------------------------
   // Section Pool Routines

    protected void setAllCursorsReady(boolean ready)
    {
       synchronized (monitor)
       {
            for (int i = 0 ; i < 256 ; i++)
            {
                this.cursorReady[i] = ready;
            }
       }
    }

    protected void setCursorReady(int cursor, boolean ready)
    {
       synchronized (monitor)
       {
            // Out-of-range numbers such as 0 or 257 are silently ignored.
            if ((cursor > 0) && (cursor <= 256))
                this.cursorReady[cursor - 1] = ready;
       }
    }

    /**
     * True only when all 256 entries are ready, including slots allocateCursor never hands out.
     */
    protected boolean allCursorsReady()
    {
       synchronized (monitor)
       {
            for (int i = 0 ; i < 256 ; i++)
            {
                if (!this.cursorReady[i])
                    return false;
            }

            return true;
        }
    }

     
    protected boolean isCursorReady(int cursor)
    {
        synchronized (monitor)
        {
            if ((cursor > 0) && (cursor <= 256))
                return this.cursorReady[cursor - 1];

            return false;
        }
    }

    /**
     * Sets the dirty flag of all 256 slots, despite the parameter name.
     */
    protected void setAllCursorsDirty(boolean ready)
    {
       synchronized (monitor)
       {
            for (int i = 0 ; i < 256 ; i++)
            {
                this.cursorDirty[i] = ready;
            }
       }
    }

    protected void setCursorDirty(int cursor, boolean dirty)
    {
       synchronized (monitor)
       {
            if ((cursor > 0) && (cursor <= 256))
            {
                this.cursorDirty[cursor - 1] = dirty;
            }
       }
    }

    protected boolean isCursorDirty(int cursor)
    {
       synchronized (monitor)
       {
            if ((cursor > 0) && (cursor <= 256))
            {
                return this.cursorDirty[cursor - 1];
            }

            return false;
       }
    }


    /**
     * Returns the lowest free cursor number, from 1 to 245, and marks it allocated. With 1 and 2
     * taken it returns 3; numbers above 245 are never handed out here, and with all 245 taken it
     * throws.
     */
    protected int allocateCursor ()
    throws SQLException
    {
        synchronized (monitor)
        {
            for (int i = 0; i < 245; i++)
            {
               if (!this.cursorAllocated[i])
               {
                   this.cursorAllocated[i] = true;
                   return i + 1;
               }
            }
        }

        throw new SQLException ("[GETCURSOR] Exceeded maximum number of SQL statements in package (" + 246 + ")");
    }


    /**
     * True when no cursor other than this one is allocated among numbers 1..246; for example,
     * cursor 3 alone gives true, and 3 plus 7 gives false.
     */
    protected boolean isSoleCursor(int cursor)
    {
       synchronized (monitor)
       {
            cursor = cursor - 1;

            for (int i = 0; i < 246; i++)
            {
               if ((cursor == i) || (!this.cursorAllocated[i]))
                   continue;

               return false;
            }
        }

        return true;
    }

    /**
     * Counts all 256 slots.
     */
    protected int countAllocatedCursors()
    {
        int n = 0;

        for (int i = 0 ; i < 256 ; i++)
        {
            if (cursorAllocated[i]) n++;
        }

        return n;
    }


    /**
     * Frees the slot and clears its ready flag; the dirty flag is left as it was.
     */
    protected void releaseCursor(int cursor)
    {
       synchronized (monitor)
       {
            if ((cursor > 0) && (cursor <= 256))
            {
                this.cursorAllocated[cursor - 1] = false;
                this.cursorReady[cursor - 1] = false;
            }
       }
    }



    /**
     * Requires cipher and ivSpec to be set beforehand; with a null cipher this throws
     * NullPointerException.
     */
    protected void startEncryption()
    throws IOException 
    {
      this.cipher.initEncryptCipher (this.ivSpec);
    }


    /**
     * Reinitialises the decrypt side with the same IV used for encryption.
     */
    protected void stopEncryption()
    throws IOException 
    {
      this.cipher.initDecryptCipher (this.ivSpec);
    }


    /**
     * Counts a request both globally and for this connection, and pushes a status update to the
     * remote monitor.
     */
    protected void recordRequest()
    {
        BaseConnection.incrementRequestCount ();
        sentCount++;
        RemoteMonitorSender.send (this, RemoteMonitorSender.typeStatus);
    } 
   
    /**
     * Runs one SQL string through a plain Statement of this connection; the savepoint methods use
     * it.
     */
    protected void executeSql(String sql)
        throws SQLException 
    {
        Statement stmt = createStatement ();
        stmt.execute (sql);
        stmt.close ();
    }

    protected long getSentCount()
    {
        return this.sentCount;
    }

    // Applies a statement's query timeout (seconds, 0 for none) to reads from the server.
    protected void setTimeout(int seconds)
    {
        // Does nothing until socketExtras exists; seconds are converted to milliseconds, so 5
        // becomes 5000.
        if (socketExtras != null) new SocketTimeoutSetter (socketExtras.getSocket (), seconds * 1000);
    }

    /**
     * Prefix tests on the platform string reported by the server, so a name such as QDB2/NT64 also
     * matches.
     */
    protected boolean isSupportedPlatform()
    {
        return (this.serverPlatform.startsWith("QDB2/NT")) || 
               (this.serverPlatform.startsWith("QDB2/LINUX")) || 
               (this.serverPlatform.startsWith("QDB2/SUN")) || 
               (this.serverPlatform.startsWith("QDB2/AIX")) || 
               (this.serverPlatform.startsWith("QDB2/6000"));
    }

    protected boolean isAix()
    {
        // Exact matches only, unlike the prefix checks above.
        return (this.serverPlatform.equals("QDB2/6000")) ||
               (this.serverPlatform.equals("QDB2/AIX64"));
    }


    protected boolean isWindowsServer()
    {
        return (this.serverPlatform.startsWith("QDB2/NT"));
    }

    protected boolean isLuwServer ()
    {
        return luwServer;
    }

    protected boolean isLuwVersion8OrLater()
    {
        return (this.luwServer) && (this.version8OrLater);
    }


    protected boolean isNewServerVersion()
    {
        // An LUW server qualifies from version 6000 up, any other server only above 8000; LUW at
        // 7000 gives true, while a non-LUW server at 8000 gives false and at 8001 gives true.
        return ((this.luwServer) && (this.serverVersion >= 6000)) ||
                (this.serverVersion > 8000);
    }

    protected boolean isSunServer()
    {
        return (this.serverPlatform.equals("QDB2/SUN")) ||
               (this.serverPlatform.equals("QDB2/SUN64"));
    }

    protected boolean isIseries()
    {
        return (this.serverPlatform.startsWith("QAS"));
    }

    // DB2 9.1 and later may send a variable diagnostic part after the SQLCA.
    protected boolean hasExtendedDiagnostics()
    {
        return this.version9OrLater;
    }

    // A connection in an XA transaction is not silently replaced by a sysplex reconnect.
    protected boolean isReconnectDisabled()
    {
        return usesXa();
    }

    protected boolean isVmVseServer ()
    {
        return vmVseServer;
    }


    protected boolean usesWebSphere ()
    {
        // Exact, case-sensitive match, and applicationServer is trimmed but not upper-cased, so a
        // setting of was gives false.
        return this.applicationServer.equals ("WAS");
    }   


    //-----------------------------------------------------------------------------------

    public Statement createStatement(int resultSetType, int resultSetConcurrency) 
    throws SQLException 
    {
        log ("createStatement(" + resultSetType + "," + resultSetConcurrency + ")");
        complainIfClosed ();
        HitStatement s = new HitStatement (this, resultSetType, resultSetConcurrency);
        log ("returned Statement " + s.toString ());
        return s;
    }



    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
    throws SQLException  
    {

       log ("prepareStatement(" + "\"" + sql + "\"" + "," + resultSetType + "," + resultSetConcurrency + ")");
       complainIfClosed ();
       Db2PreparedStatement s = new Db2PreparedStatement (this, sql, resultSetType, resultSetConcurrency);
       log ("returned PreparedStatement " + s.toString ());

       return s;
    }   



    public CallableStatement prepareCall (String sql, int resultSetType, int resultSetConcurrency)
    throws SQLException  
    {
        log ("prepareCall(" + "\"" + sql + "\"" + resultSetType + "," + resultSetConcurrency + ")");
        complainIfClosed ();
        ProcedureCallStatement pcs = new ProcedureCallStatement (this, sql, resultSetType, resultSetConcurrency);
        log ("returned CallableStatement " + pcs.toString ());
        return pcs;
    }


    //----------------------------------------------------------------------------------------

    public boolean getRemoveTrailingBlanks()
    {
        return this.removeTrailingBlanks;
    }

    public boolean getRemoveSqlWhiteSpaces()
    {
        return this.removeSqlWhiteSpaces;
    }

    public boolean getAutoTypeConversion()
    {
        return this.autoTypeConversion;
    }


    public boolean getBatchExecuteContinue()
    {
        return this.batchExecuteContinue;
    }

    public boolean getXaEnabled ()
    {
        return this.xaEnabled;
    }

    public boolean getXaMgrEnabled ()
    {
        return this.xaMgrEnabled;
    }

    public boolean usesXa ()
    {
        // The check that doCommit, setTransactionIsolation and isReconnectDisabled rely on.
        return this.xaEnabled || this.xaMgrEnabled;
    }


    public void setHoldability(int holdability) throws SQLException
    {
       // Any value other than HOLD_CURSORS_OVER_COMMIT turns hold off; the package name switches
       // at once, with no closed check and no commit.
       holdCursor = (holdability == ResultSet.HOLD_CURSORS_OVER_COMMIT);
       updatePackageName();
    }


    public int getHoldability() throws SQLException
    {
       return (holdCursor ? ResultSet.HOLD_CURSORS_OVER_COMMIT : ResultSet.CLOSE_CURSORS_AT_COMMIT);
    }




    public Savepoint setSavepoint() throws SQLException
    {
       log("setSavepoint()");
       complainIfClosed ();
       
       // Passes no name, leaving naming to SavepointImpl.
       return createSavepoint (null); 
    }

    public Savepoint setSavepoint(String name) throws SQLException
    {
       log("setSavepoint(" + name + ")");
       complainIfClosed ();
 
       // Unlike the no-argument form, a null name is rejected before any SQL is sent.
       if (name == null)
       {
           throw new Db2SqlException ("savepoint name cannot be null");
       }

       return createSavepoint (name); 
    }



    private Savepoint createSavepoint(String name) throws SQLException
    {
        SavepointImpl savepoint = new SavepointImpl (name);
        // Each savepoint is created UNIQUE and keeps cursors and locks on rollback; the name comes
        // from SavepointImpl.
        String sql = "SAVEPOINT " + savepoint.getName() + " UNIQUE ON ROLLBACK RETAIN CURSORS ON ROLLBACK RETAIN LOCKS";
        executeSql (sql);
        return savepoint;
    }


    public void rollback(Savepoint savepoint) throws SQLException
    {
       log("rollback(" + savepoint + ")"); 

       if (savepoint == null)
       {
           throw new SQLException ("Null savepoint");
       } 

       // A Savepoint not created by this driver fails this cast with ClassCastException.
       SavepointImpl savepointImpl = (SavepointImpl) savepoint;

       if (!savepointImpl.isValid ())
       {
           throw new SQLException ("Savepoint no longer active");
       }

       String sql = "ROLLBACK WORK TO SAVEPOINT " + savepointImpl.getName();

       executeSql (sql);

       // Marked invalid only after the rollback statement succeeds, so a failed rollback leaves
       // the savepoint usable.
       savepointImpl.setValid (false);
    }

    public void releaseSavepoint(Savepoint savepoint) throws SQLException
    {
       log("releaseSavepoint(" + savepoint + ")");

       if (savepoint == null)
       {
           throw new SQLException ("Null savepoint");
       } 

       SavepointImpl savepointImpl = (SavepointImpl) savepoint;

       if (!savepointImpl.isValid ())
       {
           throw new SQLException ("Savepoint no longer active");
       }

       String sql = "RELEASE SAVEPOINT " + savepointImpl.getName();

       executeSql (sql);

       // As with rollback, invalidated only after the release succeeds; a second release of the
       // same object then throws "Savepoint no longer active".
       savepointImpl.setValid (false);
    }




    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) 
    throws SQLException 
    {
        log ("createStatement(" + resultSetType + "," + resultSetConcurrency + "," + resultSetHoldability + ")");
        complainIfClosed ();
        // The holdability argument is reduced to a boolean: only HOLD_CURSORS_OVER_COMMIT asks for
        // hold; the prepare and call variants below do the same.
        HitStatement s = new HitStatement (this, resultSetType, resultSetConcurrency, resultSetHoldability == ResultSet.HOLD_CURSORS_OVER_COMMIT);
        log ("returned Statement " + s.toString ());
        return s;
    }


    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) 
    throws SQLException  
    {
       log ("prepareStatement(" + "\"" + sql + "\"" + "," + resultSetType + "," + resultSetConcurrency + "," + resultSetHoldability + ")");
       complainIfClosed ();
       Db2PreparedStatement s = new Db2PreparedStatement (this, sql, resultSetType, resultSetConcurrency, resultSetHoldability == ResultSet.HOLD_CURSORS_OVER_COMMIT);
       log ("returned PreparedStatement " + s.toString ());
       return s;
    }   


    public CallableStatement prepareCall (String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
    throws SQLException 
    {
        log ("prepareCall(" + "\"" + sql + "\"" + resultSetType + "," + resultSetConcurrency + "," + resultSetHoldability + ")");
        complainIfClosed ();
        ProcedureCallStatement pcs = new ProcedureCallStatement (this, sql, resultSetType, resultSetConcurrency, resultSetHoldability == ResultSet.HOLD_CURSORS_OVER_COMMIT);
        log ("returned CallableStatement " + pcs.toString ());
        return pcs;
    }



    /**
     * Generated-key requests are rejected, and so are the two overloads below taking column
     * indexes or names.
     */
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException
    {
       throw new SQLException ("Method not supported");
    }


    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException
    {
       throw new SQLException ("Method not supported");
    }

    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException
    {
       throw new SQLException ("Method not supported");
    }



//--------------------------------------------------------------------------------------
}
