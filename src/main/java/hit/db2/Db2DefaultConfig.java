package hit.db2;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Default database connection parameter values. 
 *
 */
public class Db2DefaultConfig
    implements Db2BaseConfig {

  protected String serverName = "";

  /** The IP port number */
  protected String portNumber = "446";

  /** The user's name to connect */
  protected String user = "";

  /** The user's password to connect */
  protected String password = "";

  /** The name of the database */
  protected String rdbName = "";


  protected String autoCreatePackages = "YES";

  /**
   * Package collection Id.
   */  
  protected String packageCollectionId = "";

  /**
   * Package consistency token.
   */  
  protected String consistencyToken = "ABCD1234";

  /**
   * Default package name for isolation level TRANSACTION_NONE
   */
  protected String packageNameIsoLvlNON = "HITJ25C0";

  /**
   * Default package name for isolation level TRANSACTION_READ_UNCOMMITTED
   */
  protected String packageNameIsoLvlRUN = "HITJ25C1";

  /**
   * Default package name for isolation level TRANSACTION_READ_COMMITTED
   */
  protected String packageNameIsoLvlRCM = "HITJ25C2";

  /**
   * Default package name for isolation level TRANSACTION_REPEATABLE_READ
   */
  protected String packageNameIsoLvlRPR = "HITJ25C3";

  /**
   * Default package name for isolation level TRANSACTION_SERIALIZABLE
   */
  protected String packageNameIsoLvlSER = "HITJ25C4";

  protected String holdCursor = "NO";


  /**
   * Default package name with hold cursor for isolation level TRANSACTION_NONE
   */
  protected String packageNameHoldIsoLvlNON = "HITJ25H0";

  /**
   * Default package name with hold cursor for isolation level TRANSACTION_READ_UNCOMMITTED
   */
  protected String packageNameHoldIsoLvlRUN = "HITJ25H1";

  /**
   * Default package name with hold cursor for isolation level TRANSACTION_READ_COMMITTED
   */
  protected String packageNameHoldIsoLvlRCM = "HITJ25H2";

  /**
   * Default package name with hold cursor for isolation level TRANSACTION_REPEATABLE_READ
   */
  protected String packageNameHoldIsoLvlRPR = "HITJ25H3";

  /**
   * Default package name with hold cursor for isolation level TRANSACTION_SERIALIZABLE
   */
  protected String packageNameHoldIsoLvlSER = "HITJ25H4";

  /** The license key */
  protected String licenseKey = "";

  /** The CCSID */
  protected String ccsid = "0";

  /** The number of rows in a fetch block */
  protected String fetchBlockSize = "32";

  /**
   *  Whether to use SSL
   */
  protected String useSSL = "NO";

  /**
   *  Fingerprint of the expected server certificate
   */
  protected String serverCertFingerPrString = "";


  /**
   *  Fingerprint of the expected CA certificate
   */
  protected String CACertFingerPrString = "";

  protected String catalogQualifier = "";

  /**
   *  The search schema
   */
  protected String searchSchema = "";


  /**
   *  Whether batch execution continues after an error
   */
  protected String batchExecuteContinue = "YES";


  /**
   * Whether trailing blanks are removed
   */
  protected String removeTralingBlanks = "NO";


  protected String autoTypeConversion = "NO";

  protected String deferPPS = "YES";


  /**
   * The connection timeout
   */   
  protected String connectionTimeout = "0";

  protected String defaultTransactionIsolation = "TRANSACTION_READ_COMMITTED";

  protected String traceFile = "";

  protected String traceLevel = "5";

  protected String remoteMonitorAddress = ""; 

  protected String removeSQLWhiteSpaces = "NO";

  protected String connectionOptions = "";

  protected String xaLogFile = "";

  protected String applicationServer = "";

  protected String recordStaticSqlFile = "";

  protected String useStaticSqlFile = "";

  protected String currentSQLID = "";

  protected String currentFunctionPath = "";

  protected String disconnectOnIOE = "YES";

  protected String appendCreateTable = "";

  protected String jobName = "DB2JDBC";

  protected String alternateServers = "";

  protected String reconnectSysplex = "NO";

  protected String streamAsClob = "NO";

  protected String queryTimeout = "0";

  /**
   * The security mechanism
   */  
  protected String securityMechanism = "USER_PASSWORD";

  /**
   * Constructor.
   */
  public Db2DefaultConfig() {

  }


  /**
   * Initializes a connection. The default implementation does nothing.
   */
  public void initializeConnection(Connection con) throws SQLException {

  };


  public String getServerName () {
    return serverName;
  }

  public String getPortNumber () {
    return portNumber;
  }

  public String getUser () {
    return user;
  }

  public String getPassword () {
    return password;
  }

  public String getRdbName () {
    return rdbName;
  }

  public String getAutoCreatePackages () {
    return autoCreatePackages;
  }

  public String getPackageCollectionId () {
    return packageCollectionId;
  }

  public String getConsistencyToken () {
    return consistencyToken;
  }

  public String getPackageNameIsoLvlNON () {
    return packageNameIsoLvlNON;
  }

  public String getPackageNameIsoLvlRUN () {
    return packageNameIsoLvlRUN;
  }

  public String getPackageNameIsoLvlRCM () {
    return packageNameIsoLvlRCM;
  }

  public String getPackageNameIsoLvlRPR () {
    return packageNameIsoLvlRPR;
  }

  public String getPackageNameIsoLvlSER () {
    return packageNameIsoLvlSER;
  }

  public String getHoldCursor () {
    return holdCursor;
  }

  public String getPackageNameHoldIsoLvlNON () {
    return packageNameHoldIsoLvlNON;
  }

  public String getPackageNameHoldIsoLvlRUN () {
    return packageNameHoldIsoLvlRUN;
  }

  public String getPackageNameHoldIsoLvlRCM () {
    return packageNameHoldIsoLvlRCM;
  }

  public String getPackageNameHoldIsoLvlRPR () {
    return packageNameHoldIsoLvlRPR;
  }

  public String getPackageNameHoldIsoLvlSER () {
    return packageNameHoldIsoLvlSER;
  }

  public String getLicenseKey () {
    return licenseKey;
  }

  public String getCcsid () {
    return ccsid;
  }

  public String getFetchBlockSize () {
    return fetchBlockSize;
  }

  public String getUseSSL () {
    return useSSL;
  }

  public String getServerCertFingerPrint () {
    return serverCertFingerPrString;
  }

  public String getCACertFingerPrint () {
    return CACertFingerPrString;
  }


  public String getCatalogQualifier () {
    return catalogQualifier;
  }

  public String getSearchSchema () {
    return searchSchema;
  }

  public String getBatchExecuteContinue () {
    return batchExecuteContinue;
  }

  public String getRemoveTralingBlanks () {
    return removeTralingBlanks;
  }

  public String getAutoTypeConversion () {
    return autoTypeConversion;
  }

  public String getDeferPPS () {
    return deferPPS;
  }

  public String getConnectionTimeout () {
    return connectionTimeout;
  }

  public String getDefaultTransactionIsolation () {
    return defaultTransactionIsolation;
  }

  public String getTraceFile () {
    return traceFile;
  }

  public String getTraceLevel () {
    return traceLevel;
  }

  public String getRemoteMonitorAddress () {
    return remoteMonitorAddress;
  }

  public String getRemoveSQLWhiteSpaces () {
    return removeSQLWhiteSpaces;
  }

  public String getConnectionOptions () {
    return connectionOptions;
  }

  public String getXALogFile () {
    return xaLogFile;
  }

  public String getApplicationServer () {
    return applicationServer;
  }

  public String getRecordStaticSqlFile () {
    return recordStaticSqlFile;
  }

  public String getUseStaticSqlFile () {
    return useStaticSqlFile;
  }

  public String getCurrentSQLID () {
    return currentSQLID;
  }

  public String getCurrentFunctionPath () {
    return currentFunctionPath;
  }

  public String getDisconnectOnIOE () {
    return disconnectOnIOE;
  }

  public String getAppendCreateTable () {
    return appendCreateTable;
  }

  public String getJobName () {
    return jobName;
  }

  public String getAlternateServers () {
    return alternateServers;
  }

  public String getReconnectSysplex () {
    return reconnectSysplex;
  }

  public String getStreamAsClob () {
    return streamAsClob;
  }

  public String getQueryTimeout () {
    return queryTimeout;
  }
  
  public String getSecurityMechanism () {
    return securityMechanism;
  }


}//class
