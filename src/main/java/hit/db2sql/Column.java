/*
 * Holds one result-set column's descriptor and turns a numeric internal type into its
 * java.sql.Types constant, type name, Java class name, precision, scale and display size. Most
 * constructors store the raw values and then call setTypeInfo. That method resolves the type
 * through TypeMap, may recompute length, precision and scale, rebuilds the flag bits and fills the
 * derived fields. The six-argument constructor skips that call. The accessors answer
 * ResultSetMetaData questions from these fields, mostly by testing bits in flags.
 */
package hit.db2sql;

import java.sql.ResultSetMetaData;
import java.sql.Types;

/**
 * Keeps track of the meta data for a single column of a result set.
 */
class Column implements Cloneable {

    /**
     * Numeric type code. setTypeInfo replaces it with the type stored in the TypeMap entry it
     * resolves.
     */
    int internalType = 0;
    int sqlType = 0;

    /**
     * Bit set rebuilt by setTypeInfo and tested by hasFlag. Within this class only 0x0001, 0x0002
     * and 0x2000 are ever set.
     */
    int flags = 0;
    int length = 0;
    int scale = 0;
    int precision = 0;
    int ccsid;

    boolean inputFlag;

    int displaySize = 0;
    boolean lob = false;
    boolean graphic = false;
    int platformType;
    /**
     * The server's CCSID (TYPDEFOVR), taken from the caller's last int argument. setTypeInfo
     * substitutes it for a CLOB or DBCLOB CCSID of 65535.
     */
    int serverCcsid;

    int reserved = 0;
    /**
     * Holds the constructor's flags argument. The methods here test flags, not this field.
     */
    int extraFlags = 0;

    String columnName = null;
    String typeName = null;

    String catalogName = "";
    String schemaName = "";
    String tableName = "";

    String className = null;

    /** Server version (e.g. 9070), set on parameter columns; LOBs there take 9 bytes from 9000. */
    int serverLevel = 0;
    /** Set on the columns of a parameter description. */
    boolean isParameter = false;

    private static boolean debug = false;

    Column(String name, String typeName, int internalType, int length, int scale, int precision, int flags, int ccsid,
            boolean inputFlag, int platformType, int serverCcsid) {
        this.columnName = name;
        // A null name becomes the empty string, so columns built this way never report a null
        // name.
        if (this.columnName == null)
            this.columnName = "";

        this.typeName = typeName;
        this.internalType = internalType;
        this.length = length;
        this.scale = scale;
        this.precision = precision;
        this.extraFlags = flags;
        this.ccsid = ccsid;
        this.inputFlag = inputFlag;
        this.platformType = platformType;
        this.serverCcsid = serverCcsid;
        // setTypeInfo takes a TypeMap key, so the internal type is first converted to its key.
        // Because isICS is false, DECIMAL and NUMERIC unpack the length only when the precision
        // passed in is 0.
        setTypeInfo(TypeMap.keyOf(TypeMap.forType(this.internalType)), this.length, false);
    }

    Column(String name, String typeName, int internalType, int length, int scale, int precision, int flags, int ccsid,
            boolean inputFlag, int platformType, int serverCcsid, String catName, String schemaName, String tabName) {

        // Delegates everything else, then replaces the empty-string defaults for the catalog,
        // schema and table.
        this(name, typeName, internalType, length, scale, precision, flags, ccsid, inputFlag, platformType, serverCcsid);
        catalogName = catName;
        this.schemaName = schemaName;
        tableName = tabName;
    }

    /**
     * Constructs a new Column instance with the information provided.
     * 
     * @param name
     *            The name of the column.
     * @param internalType
     *            The internal type of the column.
     * @param sqlType
     *            The SQL type of the column.
     * @param length
     *            The length of the column.
     * @param precision
     *            The precision of the column.
     * @param scale
     *            The scale of the column.
     * @param ccsid
     *            The ccsid value.
     */
    public Column(String name, int internalType, int sqlType, int length, int precision, int scale, int ccsid) {
        // Unlike the 11-argument constructor, the name is stored as given, possibly null. The
        // sqlType passed in is overwritten by setTypeInfo whenever TypeMap resolves the type.
        columnName = name;
        this.internalType = internalType;
        this.sqlType = sqlType;
        this.length = length;
        this.precision = precision;
        this.scale = scale;
        this.ccsid = ccsid;
        setTypeInfo(TypeMap.keyOf(TypeMap.forType(internalType)), length, false);
    }

    public Column(int internalType, int sqlType, int length, int precision, int scale, int ccsid) {
        // There is no setTypeInfo call here, so className, typeName and displaySize stay unset,
        // flags stays 0 and sqlType keeps the given value.
        this.internalType = internalType;
        this.sqlType = sqlType;
        this.length = length;
        this.precision = precision;
        this.scale = scale;
        this.ccsid = ccsid;
    }

    protected boolean hasFlag(int flag) {
        // True only when every bit of flag is set: flags 0x0003 with flag 0x0001 gives true, with
        // 0x0004 false.
        return (flags & flag) == flag;
    }

    /**
     * Returns the number of characters or bytes for this column.
     */
    public int getLength() {
        return length;
    }

    /**
     * This method sets the SQL and java types according to the type key specified.
     * 
     * @param typeKey
     *            The key of the type information to use.
     * @param length
     *            The length of the column; for decimal and numeric types the precision and scale packed into one value.
     * @param isICS
     *            Whether precision and scale are taken from the length even when a precision is already set.
     */
    public void setTypeInfo(int typeKey, int length, boolean isICS) {
        Object[] typeInfo = TypeMap.forKey(typeKey);
        // When there is no entry for the key, every field is left as it was.
        if (typeInfo == null) {
            return;
        }
        this.internalType = TypeMap.typeOf(typeInfo);
        this.typeName = TypeMap.nameOf(typeInfo);

        // For DECIMAL the length argument packs the precision above the low byte and the scale in
        // the low byte. For example, 0x0A02 gives precision 10, scale 2 and a byte length of
        // 10/2+1 = 6.
        if (this.internalType == 484 || this.internalType == 485) {
            if (isICS || precision == 0) {
                precision = length >> 8;
                scale = length & 0xFF;
                this.length = precision / 2 + 1;
            }
        }
        else if (this.internalType == 488 || this.internalType == 489) {
            // NUMERIC unpacks the same way, but its byte length equals the precision, so 0x0A02
            // gives a length of 10.
            if (isICS || precision == 0) {
                precision = length >> 8;
                scale = length & 0xFF;
                this.length = precision;
            }
        }
        else {
            // All other types drop any precision and scale; the switch below sets fixed values for
            // the types that have them.
            precision = 0;
            scale = 0;
            this.length = length;
        }

        // Flags restart from zero on every call, so any bits set earlier, including by a previous
        // setTypeInfo call, are lost.
        flags = 0;
        if (TypeMap.isNullable(typeInfo))
            flags |= 0x0001;
        if (TypeMap.isLengthPrefixed(typeInfo))
            flags |= 0x0002;

        // CCSID 65535 marks binary (FOR BIT DATA) character data.
        switch (this.internalType) {
        case 384:
        case 385:
            className = "java.sql.Date";
            typeName = "DATE";
            sqlType = Types.DATE;
            flags |= 0x2000;
            precision = 10;
            displaySize = 10;
            break;
        case 388:
        case 389:
            className = "java.sql.Time";
            typeName = "TIME";
            sqlType = Types.TIME;
            flags |= 0x2000;
            precision = 8;
            displaySize = 8;
            break;
        case 392:
        case 393:
            className = "java.sql.Timestamp";
            typeName = "TIMESTAMP";
            sqlType = Types.TIMESTAMP;
            flags |= 0x2000;
            precision = 26;
            scale = 6;
            displaySize = 26;
            break;
        case 404:
        case 405:
            className = "java.sql.Blob";
            typeName = "BLOB";
            sqlType = Types.BLOB;
            lob = true;
            // The declared LOB size moves into precision and displaySize, and length becomes 4.
            precision = displaySize = this.length;
            this.length = 4;
            break;
        case 408:
        case 409:
            className = "java.sql.Clob";
            typeName = "CLOB";
            sqlType = Types.CLOB;
            flags |= 0x2000;
            lob = true;
            precision = displaySize = this.length;
            this.length = 4;
            // For a character LOB with CCSID 65535, the CCSID is replaced by serverCcsid.
            if (ccsid == 65535)
                ccsid = serverCcsid;
            break;
        case 412:
        case 413:
            className = "java.sql.Clob";
            typeName = "DBCLOB";
            sqlType = Types.CLOB;
            flags |= 0x2000;
            lob = true;
            precision = displaySize = this.length;
            this.length = 4;
            if (ccsid == 65535)
                ccsid = serverCcsid;
            break;
        case 448:
        case 449:
            // The character length also serves as the precision. For a binary CCSID the display
            // size is doubled, so 20 bytes display as 40.
            displaySize = precision = this.length;
            if (ccsid != 65535) {
                sqlType = Types.VARCHAR;
                className = "java.lang.String";
                typeName = "VARCHAR";
                flags |= 0x2000;
            }
            else {// binary
                sqlType = Types.VARBINARY;
                className = "byte[]";
                typeName = "VARCHAR() FOR BIT DATA";
                displaySize *= 2;
            }
            break;
        case 452:
        case 453:
            displaySize = precision = this.length;
            if (ccsid != 65535) {
                sqlType = Types.CHAR;
                className = "java.lang.String";
                typeName = "CHAR";
                flags |= 0x2000;
            }
            else {// binary
                sqlType = Types.BINARY;
                className = "byte[]";
                typeName = "CHAR() FOR BIT DATA";
                displaySize *= 2;
            }
            break;
        case 456:
        case 457:
            displaySize = precision = this.length;
            if (ccsid != 65535) {
                sqlType = Types.LONGVARCHAR;
                className = "java.lang.String";
                typeName = "LONGVARCHAR";
                flags |= 0x2000;
            }
            else {// binary
                sqlType = Types.LONGVARBINARY;
                className = "byte[]";
                typeName = "LONG VARCHAR FOR BIT DATA";
                displaySize *= 2;
            }
            break;
        case 464:
        case 465:
            displaySize = precision = this.length;
            sqlType = Types.VARCHAR;
            className = "java.lang.String";
            typeName = "VARGRAPHIC";
            graphic = true;
            flags |= 0x2000;
            break;
        case 468:
        case 469:
            displaySize = precision = this.length;
            sqlType = Types.CHAR;
            className = "java.lang.String";
            typeName = "GRAPHIC";
            graphic = true;
            flags |= 0x2000;
            break;
        case 472:
        case 473:
            displaySize = precision = this.length;
            sqlType = Types.LONGVARCHAR;
            className = "java.lang.String";
            typeName = "LONGVARGRAPHIC";
            graphic = true;
            flags |= 0x2000;
            break;
        case 480:
        case 481:
            // A length of 4 selects REAL; any other length, such as 8, selects DOUBLE.
            if (this.length == 4) {
                className = "java.lang.Float";
                typeName = "REAL";
                sqlType = Types.REAL;
                precision = 7;
                displaySize = 13;
            }
            else {
                className = "java.lang.Double";
                typeName = "FLOAT";
                sqlType = Types.DOUBLE;
                precision = 15;
                displaySize = 22;
            }
            break;
        case 484:
        case 485:
            className = "java.math.BigDecimal";
            typeName = "DECIMAL";
            sqlType = Types.DECIMAL;
            // Two more than the precision, so precision 10 gives a display width of 12.
            displaySize = precision + 2;
            break;
        case 488:
        case 489:
            className = "java.math.BigDecimal";
            typeName = "NUMERIC";
            sqlType = Types.NUMERIC;
            displaySize = precision + 2;
            break;
        case 492:
        case 493:
            className = "java.lang.Long";
            typeName = "BIGINT";
            sqlType = Types.BIGINT;
            precision = 19;
            displaySize = 20;
            break;
        case 496:
        case 497:
            className = "java.lang.Integer";
            typeName = "INTEGER";
            sqlType = Types.INTEGER;
            precision = 10;
            displaySize = 11;
            break;
        case 500:
        case 501:
            className = "java.lang.Short";
            typeName = "SMALLINT";
            sqlType = Types.SMALLINT;
            precision = 5;
            displaySize = 6;
            break;
        case 904:
        case 905:
            displaySize = precision = this.length;
            sqlType = Types.VARBINARY;
            className = "byte[]";
            typeName = "ROWID";
            displaySize *= 2;
            break;
        case 908:
        case 909:
            displaySize = precision = this.length;
            sqlType = Types.VARBINARY;
            className = "byte[]";
            typeName = "VARBINARY";
            displaySize *= 2;
            break;
        case 912:
        case 913:
            displaySize = precision = this.length;
            sqlType = Types.BINARY;
            className = "byte[]";
            typeName = "BINARY";
            displaySize *= 2;
            break;
        case 988:
        case 989:
            className = "java.lang.String";
            typeName = "XML";
            sqlType = Types.OTHER;
            flags |= 0x2000;
            // XML gets a fixed length of 9. Precision stays 0 from the reset above, and
            // displaySize keeps its earlier value.
            this.length = 9;
            break;
        default:
            className = "java.lang.String";
            sqlType = Types.VARCHAR;
            flags |= 0x2000;
            // Precision was reset to 0 above for every type that reaches here, so displaySize
            // becomes 0, and typeName keeps the TypeMap name.
            displaySize = precision;
        }
    }

    /**
     * Returns whether the column should contain auto incrementing values.
     * 
     * @return This method always returns false.
     */
    public boolean isAutoIncrement() {
        return false;
    }

    /**
     * Returns whether the column's case matters or not.
     * 
     * @return <b>true</b> if the column's case matters. <b>false</b> if it does not.
     */
    public boolean isCaseSensitive() {
        // setTypeInfo never sets bit 0x0200, so this stays false unless flags is changed directly.
        return hasFlag(0x0200);
    }

    /**
     * Returns whether the column can be used in a WHERE clause.
     * 
     * @return <b>true</b> if the column can be used in a WHERE clause. <b>false</b> if it cannot.
     */
    public boolean isSearchable() {
        // Searchable unless bit 0x1000 is set, which setTypeInfo does not do.
        return !hasFlag(0x1000);
    }

    /**
     * Returns whether the column is a cash value.
     * 
     * @return <b>true</b> if the column is a cash value. <b>false</b> if it is not.
     */
    public boolean isCurrency() {
        return hasFlag(0x0400);
    }

    /**
     * Returns whether the column can contain null values.
     * 
     * @return <b>ResultSetMetaData.columnNullable</b> if the column can contain nulls. <b>
     *         ResultSetMetaData.columnNoNulls</b> if it cannot.
     */
    public int getNullable() {
        // Any of the bits 0x0001, 0x0002 or 0x0100 counts as nullable; for example, flags 0x2002
        // gives columnNullable.
        return (flags & 0x0103) != 0 ? ResultSetMetaData.columnNullable : ResultSetMetaData.columnNoNulls;
    }

    /**
     * Returns whether the values for the column can be negative.
     * 
     * @return <b>true</b> if the column values can be negative, or <b>false</b> if they cannot.
     */
    public boolean isSigned() {
        // Only the numeric SQL types can be signed, and only while bit 0x0800 is clear. Character,
        // date, LOB and binary types report false.
        switch (sqlType) {
        case java.sql.Types.DECIMAL:
        case java.sql.Types.NUMERIC:
        case java.sql.Types.DOUBLE:
        case java.sql.Types.REAL:
        case java.sql.Types.FLOAT:
        case java.sql.Types.BIGINT:
        case java.sql.Types.INTEGER:
        case java.sql.Types.SMALLINT:
        case java.sql.Types.TINYINT:
            return !hasFlag(0x0800);
        default:
            return false;
        }
    }

    /**
     * Returns the usual maximum number of characters for the column.
     * 
     * @return Returns the usual maximum number of characters for the column.
     */
    public int getDisplaySize() {
        return displaySize;
    }

    /**
     * Get the designated column's suggested title for use in printouts and displays.
     * 
     * @return Returns the suggested title.
     */
    public String getLabel() {
        return getColumnName();
    }

    /**
     * Returns the column's name. This is the same as the column label.
     * 
     * @return The name of the column.
     */
    public String getColumnName() {
        return columnName;
    }

    /**
     * Get the designated column's number of decimal digits.
     * 
     * @return Returns the precision for the column.
     */
    public int getPrecision() {
        return precision;
    }

    /**
     * Get the designated column's number of digits to the right of the decimal point.
     * 
     * @return Returns the number of digits to the right of the decimal point.
     */
    public int getScale() {
        return scale;
    }

    /**
     * Get the designated column's table schema.
     * 
     * @return Returns the designated column's table schema.
     */
    public String getSchemaName() {
        return schemaName;
    }

    /**
     * Get the designated column's table name.
     * 
     * @return Returns the designated column's table name, or the empty string if name not applicable.
     */
    public String getTableName() {
        return tableName;
    }

    /**
     * Get the designated column's table's catalog name.
     * 
     * @return Returns the catalog name or the empty string if name not applicable.
     */
    public String getCatalogName() {
        return catalogName;
    }

    /**
     * Retrieves the column's SQL type.
     * 
     * @return Returns the column's SQL type, which is a constant in java.sql.Types class.
     */
    public int getType() {
        return sqlType;
    }

    /**
     * Retrieves the type name for the column.
     * 
     * @return Returns the column's type name.
     */
    public String getTypeName() {
        return typeName;
    }

    /**
     * Retrieves the name of the class for which the getObject() method returns an instance.
     * 
     * @return Returns the column's Java class name.
     */
    public String getClassName() {
        return className;
    }

    protected boolean getInputFlag() {
        return inputFlag;
    }

    protected int getInternalType() {
        return internalType;
    }

    protected int getCcsid() {
        return ccsid;
    }

    protected boolean isLob() {
        return lob;
    }

    protected boolean isXml() {
        return internalType == 988 || internalType == 989;
    }

    /** Whether the value comes as EXTDTA after the row, as LOB and XML values do. */
    protected boolean isLongData() {
        return lob || isXml();
    }

    /** Whether values come in the parameter layout (null indicator in bit 0x80, no SQLCA). */
    protected boolean isExtended() {
        return isParameter || inputFlag;
    }

    protected void setCcsid(int ccsid) {
        this.ccsid = ccsid;
    }

    public Object clone() {
        try {
            // Object.clone copies the fields one by one, so the copy shares the same String
            // references.
            return super.clone();
        }
        catch (CloneNotSupportedException e) {
            // Not reached in practice, because the class implements Cloneable.
            throw new InternalError();
        }
    }

    public String toString() {
        // A null name prints as empty, and the length is taken through getLength.
        return ((columnName != null) ? columnName : "") + " [" + typeName + ",l:" + getLength() + ",p:" + precision
                + ",s:" + scale + ",ccsid:" + ccsid + "," + internalType + "," + sqlType + "]";
    }

}
