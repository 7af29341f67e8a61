package hit.db2;

import hit.db2sql.Db2StaticSqlInfo;

import java.util.Hashtable;
import java.util.Vector;

/**
 * <p>Db2StaticSql is a collection of Db2StaticSqlInfo for the collection
 * of SQL statements in a DB2 package.</p>
 */

public class Db2StaticSql
{
    private Vector sqlList = new Vector();
    private Hashtable sqlInfoByName = new Hashtable();

    private String packageName;
    private String packageCollectionId;
    private String defaultQualifier;
    private String consToken;
    private boolean holdCursor;
    private int transactionIsolation;

    private Db2StaticSqlInfo currentSqlInfo;
    protected int sectionNumber = 1;
    protected String sql;

    /**
     * Sets the SQL statement's package name
     * @param packageName The package name
     */
    public void setPackageName(String packageName)
    {
        this.packageName = packageName;
    }

    /**
     * Sets the SQL statement's package collection id
     * @param packageCollectionId The package collection id
     */
    public void setPackageCollectionId(String packageCollectionId)
    {
        this.packageCollectionId = packageCollectionId;
    }

    /**
     * Sets the SQL statement's default qualifier
     * @param defaultQualifier The default qualifier
     */
    public void setDefaultQualifier(String defaultQualifier)
    {
        this.defaultQualifier = defaultQualifier;
    }

    /**
     * Sets the SQL statement's consistency token
     * @param consToken The consistency token
     */
    public void setConsToken(String consToken)
    {
        this.consToken = consToken;
    }

    /**
	 * Sets whether cursors are held
	 */
	public void setHoldCursor(boolean holdCursor)
	{
    	this.holdCursor = holdCursor;
	}

    /**
	 * Sets the SQL statement's isolation level
     * @param isolationLevel The transaction isolation level
	 */
	public void setTransactionIsolation(int isolationLevel)
	{
    	this.transactionIsolation = isolationLevel;
	}

    /**
     * Starts a new Db2StaticSqlInfo object for the SQL
     * statement currently being parsed.
     */
    public void newStaticSqlInfo(String sqlText)
    {
        currentSqlInfo = new Db2StaticSqlInfo(sectionNumber++);
        sqlList.add(sqlText);
        sqlInfoByName.put(sqlText, currentSqlInfo);
    }

    /**
     * Sets the number of parameters for the current SQL statement.
     * @param paramCount The number of parameters
     */
    public void setParamCount(int paramCount)
    {
        currentSqlInfo.setColumnCount(paramCount);
    }

    /**
     * Sets the number of columns for the current SQL statement.
     * @param colCount The number of colums
     */
    public void setColumnCount(int colCount)
    {
        currentSqlInfo.setExtendedColumnCount(colCount);
    }

    /**
     * Sets the SQL text for the current SQL statement.
     * @param sql Full text of SQL statement
     */
    public void setManualSql(String sql)
    {
        currentSqlInfo.setName(sql);
    }

    /**
     * Sets the parameter information for the current SQL statement.
     */
    public void setParamInfo(int index, int ddm, int dataTypes,
        int len, int precision, int scale, int ccsid)
    {
        currentSqlInfo.setColumn(index-1,ddm,dataTypes,len,precision,scale,ccsid);
    }

    /**
     * Sets the column information for the current SQL statement.
     */
    public void setColumnInfo(int index, String name, int ddm, int dataTypes,
        int len, int precision, int scale, int ccsid)
    {
        currentSqlInfo.setExtendedColumn(index-1,name,ddm,dataTypes,len,precision,scale,ccsid);
    }

    public String getPackageName()
    {
        return packageName;
    }

    public String getPackageCollectionId()
    {
        return packageCollectionId;
    }

    public String getDefaultQualifier()
    {
        return defaultQualifier;
    }

    public String getConsToken()
    {
        return consToken;
    }

    public int getTransactionIsolation()
    {
        return transactionIsolation;
    }

    public boolean getHoldCursor()
    {
        return holdCursor;
    }

    /**
     * Returns a list of SQL statements.
     */
    public Vector getSqlList()
    {
        return sqlList;
    }

    /**
     * Returns the Db2StaticSqlInfo object for the specified SQL statement.
     */
    public Db2StaticSqlInfo getDb2SSInfo(String sqlText)
    {
        return (Db2StaticSqlInfo)sqlInfoByName.get(sqlText);
    }

    /**
     * Returns the number of SQL statements.
     */
    public int getSqlCount()
    {
        return sqlList.size();
    }
}
