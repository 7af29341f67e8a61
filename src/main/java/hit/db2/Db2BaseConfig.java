package hit.db2;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * DB2 main connection properties. Please refer to the documentation for a full description.
 */
public interface Db2BaseConfig {
  public String getServerName () ;
  
  public String getPortNumber () ;
  
  public String getUser () ;
  
  public String getPassword () ;
  
  public String getRdbName () ;
  
  public String getAutoCreatePackages () ;
  
  public String getPackageCollectionId () ;
  
  public String getConsistencyToken () ;
  
  public String getPackageNameIsoLvlNON () ;
  
  public String getPackageNameIsoLvlRUN () ;
  
  public String getPackageNameIsoLvlRCM () ;
  
  public String getPackageNameIsoLvlRPR () ;
  
  public String getPackageNameIsoLvlSER () ;
  
  public String getHoldCursor () ;
  
  public String getPackageNameHoldIsoLvlNON () ;
  
  public String getPackageNameHoldIsoLvlRUN () ;
    
  public String getPackageNameHoldIsoLvlRCM () ;
  
  public String getPackageNameHoldIsoLvlRPR () ;
  
  public String getPackageNameHoldIsoLvlSER () ;
  
  public String getLicenseKey () ;
  
  public String getCcsid () ;
  
  public String getFetchBlockSize () ;
  
  public String getUseSSL () ;
  
  public String getServerCertFingerPrint () ;
  
  public String getCACertFingerPrint () ;
  
  public String getCatalogQualifier () ;

  public String getSearchSchema () ;
  
  public String getBatchExecuteContinue () ;
  
  public String getRemoveTralingBlanks () ;
  
  public String getAutoTypeConversion () ;
  
  public String getDeferPPS () ;
  
  public String getConnectionTimeout () ;
  
  public String getDefaultTransactionIsolation () ;
  
  public String getTraceFile () ;
  
  public String getTraceLevel () ;
  
  public String getRemoteMonitorAddress () ;
  
  public String getRemoveSQLWhiteSpaces () ;
  
  public String getConnectionOptions () ;
  
  public String getXALogFile () ;
  
  public String getApplicationServer () ;
  
  public String getRecordStaticSqlFile () ;
  
  public String getUseStaticSqlFile () ;
  
  public String getCurrentSQLID () ;
  
  public String getCurrentFunctionPath () ;
  
  public String getDisconnectOnIOE () ;
  
  public String getAppendCreateTable () ;
  
  public String getJobName () ;
  
  public String getAlternateServers () ;
  
  public String getReconnectSysplex () ;
  
  public String getStreamAsClob () ;
  
  public String getQueryTimeout () ;
  
  public String getSecurityMechanism () ;
  
  public void initializeConnection ( Connection con ) throws SQLException ;

}
