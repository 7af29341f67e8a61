/*
 * Parses column descriptors from a Db2InputStream reply into an array of Column objects and
 * answers java.sql.ResultSetMetaData queries by 1-based column index. The stream constructors read
 * a column count and then one descriptor per column. They branch on agent.platformType,
 * agent.version8OrLater and agent.quoteSqlId to decide which fields are present and which readers to
 * use, and every field must be consumed in order or every later column is misread. Each parsed
 * Column is appended through addColumn, which also counts LOB columns. The metadata methods
 * resolve their index through getColumn and delegate to that Column, whose derived fields come
 * from Column.setTypeInfo.
 */
package hit.db2sql;

import java.io.IOException;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * A ColumnMetaData object contains the meta data for the columns in a result set.
 */
public class ColumnMetaData implements ResultSetMetaData {

    /**
     * Sized once by a constructor and never grown. Slots 0..columnCount-1 are filled in order by
     * addColumn, and setColumn may overwrite any slot.
     */
    private Column[] columns;
    /**
     * Number of slots filled through addColumn. This, not columns.length, is what getColumnCount
     * and toString report.
     */
    private int columnCount = 0;
    /**
     * Sum of the column lengths as read from the stream, the length of a row. It is taken before
     * the DECIMAL and NUMERIC lengths are recomputed from the precision.
     */
    private int rowLength = 0;

    public boolean autoIncrement = false;
    /**
     * Incremented by addColumn for each Column whose isLob() is true; setColumn does not adjust
     * it.
     */
    public int lobColumnCount = 0;
    public String name = null;
    /** Cursor name of a stored-procedure result set, as the server named it. */
    public String cursorName = null;
    /** Each row starts with an SQLCA group (null indicator and skip byte) before the first column. */
    public boolean hasSqlcaGroup = false;
    /** Holds whether the columns are updatable (see isWritable). */
    protected boolean updatable = false;

    /**
     * Constructs an empty ColumnMetaData object with room for the number of columns specified.
     * 
     * @param agent
     *            The agent controlling the connection.
     * @param metaDataColumns
     *            The number of columns.
     */
    ColumnMetaData(Db2Connection agent, int metaDataColumns) {
        // Leaves every slot null and columnCount at 0, so nothing is reported until columns are
        // added through addColumn or placed with setColumn.
        columns = new Column[metaDataColumns];
    }

    /**
     * Constructs a ColumnMetaData object from the data in the stream specified.
     * 
     * @param agent
     *            The agent controlling the connection.
     * @param stream
     *            The reply data stream.
     * 
     * @exception IOException
     *                If the meta data in the stream cannot be read for any reason.
     */
    ColumnMetaData(Db2Connection agent, Db2InputStream stream) throws IOException {

        // Any exception raised while parsing, including runtime ones, is printed and rethrown
        // below as an IOException that carries only its message.
        try {
            int count;
            // With platformType 3 the count and the fixed per-column fields are read with the LE
            // readers; otherwise the Value readers are used. The count and every descriptor must
            // use the same choice, or the stream falls out of step.
            if (agent.platformType == 3)
                count = stream.readUnsignedShortLE(); // columnCount
            else
                count = stream.readUnsignedShortValue(); // columnCount
            if (agent.getTraceLevel() >= 5)
                agent.log("a ResultSetMetaData COLUMN COUNT: " + count);
            columns = new Column[count];
            // A zero count leaves a zero-length array and reads nothing more from the stream.
            if (count == 0) {
                return;
            }
            for (int i = 0; i < count; i++) {
                int ccsid;
                // Get metadata for this column.
                int prec, len, scale, ltype;
                // Fixed part in this branch: precision, scale, length, then an extra int present
                // only when quoteSqlId or version8OrLater is set, then the type code. The extra int is
                // read only to move past it.
                if (agent.platformType == 3) {
                    prec = stream.readUnsignedShortLE();
                    scale = stream.readUnsignedShortLE();
                    len = stream.readIntLE();
                    if (agent.quoteSqlId || agent.version8OrLater)
                        stream.readIntLE();
                    ltype = stream.readUnsignedShortLE();
                }
                else {
                    // In this branch the extra int comes before the length, so its read must
                    // stay between the scale and length reads.
                    prec = stream.readUnsignedShortValue();
                    scale = stream.readUnsignedShortValue();
                    if (agent.quoteSqlId || agent.version8OrLater)
                        stream.readIntValue();
                    len = stream.readIntValue();
                    ltype = stream.readUnsignedShortValue();
                }
                // Adds the raw length. For example, a DECIMAL column sent with length 10
                // adds 10 even though len is replaced just below.
                rowLength += len;
                // The CCSID is always read with readUnsignedShortValue, whichever reader branch
                // was used above. Under version8OrLater three further bytes follow and are skipped.
                ccsid = stream.readUnsignedShortValue(); // ccsid
                if (agent.version8OrLater)
                    stream.skip(3);

                // For the types Column maps to DECIMAL (484/485) the byte length is derived from the
                // precision: a prec of 6 gives 6/2+1 = 4. For NUMERIC (488/489) the length
                // equals the precision.
                if (ltype == 484 || ltype == 485)
                    len = prec / 2 + 1;
                else if (ltype == 488 || ltype == 489)
                    len = prec;

                String columnName = null;
                // Two length-prefixed names follow. A zero length keeps the previous value, so a
                // non-empty second name replaces the first, and the name stays null when both are
                // empty.
                int len1 = stream.readUnsignedShortValue();
                if (len1 > 0)
                    columnName = stream.readString(agent.singleByteCcsid, len1).trim();
                len1 = stream.readUnsignedShortValue();
                if (len1 > 0)
                    columnName = stream.readString(agent.singleByteCcsid, len1).trim();
                // Four length-prefixed fields that are not used.
                len1 = stream.readUnsignedShortValue();
                // Each of these fields is skipped by its declared length, so that the stream stays
                // aligned with the next descriptor field.
                if (len1 > 0)
                    stream.skip(len1);
                len1 = stream.readUnsignedShortValue();
                if (len1 > 0)
                    stream.skip(len1);
                len1 = stream.readUnsignedShortValue();
                if (len1 > 0)
                    stream.skip(len1);
                len1 = stream.readUnsignedShortValue();
                if (len1 > 0)
                    stream.skip(len1);

                String catalogName = "";
                String schemaName = "";
                String tableName = "";
                if (agent.version8OrLater) {// this info exists ONLY when version8OrLater is set
                    // One byte is consumed, then a marker byte; 0xFF means no name block follows.
                    // Otherwise 8 bytes are skipped and nine length-prefixed strings are read. The
                    // first gives the catalog, the fourth and fifth the table and the sixth and
                    // seventh the schema, with the later of each pair winning when it is
                    // non-empty. The rest are read and discarded.
                    stream.readByteValue();
                    if (stream.read() != 0xFF) {
                        stream.skip(8);
                        if ((len1 = stream.readUnsignedShortValue()) > 0)
                            catalogName = stream.readString(agent.singleByteCcsid, len1).trim();
                        if ((len1 = stream.readUnsignedShortValue()) > 0)
                            stream.readString(agent.singleByteCcsid, len1).trim();// skip
                        if ((len1 = stream.readUnsignedShortValue()) > 0)
                            stream.readString(agent.singleByteCcsid, len1).trim();// skip
                        if ((len1 = stream.readUnsignedShortValue()) > 0)
                            tableName = stream.readString(agent.singleByteCcsid, len1).trim();
                        if ((len1 = stream.readUnsignedShortValue()) > 0)
                            tableName = stream.readString(agent.singleByteCcsid, len1).trim();
                        // Schema names are kept untrimmed, unlike the catalog and table names.
                        if ((len1 = stream.readUnsignedShortValue()) > 0)
                            schemaName = stream.readString(agent.singleByteCcsid, len1);
                        if ((len1 = stream.readUnsignedShortValue()) > 0)
                            schemaName = stream.readString(agent.singleByteCcsid, len1);

                        if ((len1 = stream.readUnsignedShortValue()) > 0)
                            stream.readString(agent.singleByteCcsid, len1).trim();// skip
                        if ((len1 = stream.readUnsignedShortValue()) > 0)
                            stream.readString(agent.singleByteCcsid, len1).trim();// skip
                    }
                }

                // With quoteSqlId one marker byte is always consumed. Unless it is 0xFF, two
                // length-prefixed fields follow and are skipped.
                if (agent.quoteSqlId && stream.read() != 0xFF) {
                    if ((len1 = stream.readUnsignedShortValue()) > 0)
                        stream.skip(len1);// skip
                    if ((len1 = stream.readUnsignedShortValue()) > 0)
                        stream.skip(len1);// skip
                }

                int flag = 0;
                // Create a Column object and add it to the array of Column objects.
                Object[] typeInfo = TypeMap.forType(ltype);
                // Arguments are positional against Column's (name, typeName, internalType, length,
                // scale, precision, ...) order. platformType and singleByteCcsid fill platformType and
                // serverCcsid.
                // Column.setTypeInfo then derives the SQL type, class name and display size.
                Column column = new Column(columnName, TypeMap.nameOf(typeInfo), ltype, len, scale, prec, flag, ccsid,
                        false, agent.platformType, agent.singleByteCcsid, catalogName, schemaName, tableName);

                // addColumn writes slot columnCount, so count descriptors exactly fill the array
                // sized above.
                addColumn(column);
                if (agent.getTraceLevel() >= 5)
                    agent.log("   " + column);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException(e.getMessage());
        }
    }

    /**
     * The rsMeta argument is not consulted; agent.version8OrLater alone picks the layout. Unlike the
     * constructor above, exceptions here propagate unwrapped.
     */
    ColumnMetaData(Db2Connection agent, Db2InputStream stream, boolean rsMeta) throws IOException {
        // Name-only layout: per column, two names followed by four skipped length-prefixed fields.
        // No type, length or CCSID is read.
        if (!agent.version8OrLater) {
            int count;
            if (agent.platformType == 3)
                count = stream.readUnsignedShortLE(); // columnCount
            else
                count = stream.readUnsignedShortValue(); // columnCount
            if (agent.getTraceLevel() >= 5)
                agent.log("b ResultSetMetaData COLUMN COUNT: " + count);
            columns = new Column[count];
            if (count == 0) {
                return;
            }
            for (int i = 0; i < count; i++) {
                String businessName = null;
                int internalType = 0;

                String columnName = null;

                int len;
                // Get metadata for this column.
                len = stream.readUnsignedShortValue();
                // The first name goes into businessName, which is not stored anywhere; only the
                // second becomes the column name.
                if (len > 0)
                    businessName = stream.readString(agent.singleByteCcsid, len).trim();
                len = stream.readUnsignedShortValue();
                if (len > 0)
                    columnName = stream.readString(agent.singleByteCcsid, len).trim();
                // Four length-prefixed fields that are not used.
                len = stream.readUnsignedShortValue();
                if (len > 0)
                    stream.skip(len);
                len = stream.readUnsignedShortValue();
                if (len > 0)
                    stream.skip(len);
                len = stream.readUnsignedShortValue();
                if (len > 0)
                    stream.skip(len);
                len = stream.readUnsignedShortValue();
                if (len > 0)
                    stream.skip(len);

                // internalType is always 0 here, so every column gets TypeMap's entry for type 0
                // together with zero length, precision, scale and CCSID.
                Object[] typeInfo = TypeMap.forType(internalType);
                Column column = new Column(columnName, TypeMap.nameOf(typeInfo), 0, 0, 0, 0, 0, 0, false,
                        agent.platformType, agent.singleByteCcsid);
                addColumn(column);
            }
        }
        else {// this is a return from stored procedure
            // Stored-procedure layout: the fixed fields match the stream constructor. Because
            // version8OrLater is true in this branch, the extra int and the 3-byte skip always apply.
            int count;
            if (agent.platformType == 3)
                count = stream.readUnsignedShortLE(); // columnCount
            else
                count = stream.readUnsignedShortValue(); // columnCount
            if (agent.getTraceLevel() >= 5)
                agent.log("SP ResultSetMetaData COLUMN COUNT: " + count);
            // Here the zero check comes before the allocation, so no array is created for an empty
            // result.
            if (count == 0) {
                return;
            }
            columns = new Column[count];
            for (int i = 0; i < count; i++) {
                int ccsid;
                // Get metadata for this column.
                int prec, len, scale, ltype;
                if (agent.platformType == 3) {
                    prec = stream.readUnsignedShortLE();
                    scale = stream.readUnsignedShortLE();
                    len = stream.readIntLE();
                    if (agent.quoteSqlId || agent.version8OrLater)
                        stream.readIntLE();

                    ltype = stream.readUnsignedShortLE();
                }
                else {
                    prec = stream.readUnsignedShortValue();
                    scale = stream.readUnsignedShortValue();
                    if (agent.quoteSqlId || agent.version8OrLater)
                        stream.readIntValue();

                    len = stream.readIntValue();
                    ltype = stream.readUnsignedShortValue();
                }
                rowLength += len;
                ccsid = stream.readUnsignedShortValue(); // ccsid
                if (agent.version8OrLater)
                    stream.skip(3);

                // Same DECIMAL/NUMERIC precision recomputation as in the stream constructor;
                // rowLength has already taken the raw value.
                if (ltype == 484 || ltype == 485)
                    len = prec / 2 + 1;
                else if (ltype == 488 || ltype == 489)
                    len = prec;

                String columnName = null;
                int len1 = stream.readUnsignedShortValue();
                if (len1 > 0) {
                    columnName = stream.readString(agent.singleByteCcsid, len1).trim();
                }
                len1 = stream.readUnsignedShortValue();
                if (len1 > 0) {
                    columnName = stream.readString(agent.singleByteCcsid, len1).trim();
                }
                // Four length-prefixed fields that are not used.
                len1 = stream.readUnsignedShortValue();
                if (len1 > 0)
                    stream.skip(len1);
                len1 = stream.readUnsignedShortValue();
                if (len1 > 0)
                    stream.skip(len1);
                len1 = stream.readUnsignedShortValue();
                if (len1 > 0)
                    stream.skip(len1);
                len1 = stream.readUnsignedShortValue();
                if (len1 > 0)
                    stream.skip(len1);

                // After the four skipped fields, one extra byte is read when the last of them was
                // empty, and one more byte is always skipped. This layout has no catalog, schema
                // or table block.
                if (len1 == 0) {
                    stream.readByteValue();
                }

                stream.skip(1);

                if (agent.quoteSqlId && stream.read() != 0xFF) {
                    if ((len1 = stream.readUnsignedShortValue()) > 0)
                        stream.skip(len1);// skip
                    if ((len1 = stream.readUnsignedShortValue()) > 0)
                        stream.skip(len1);// skip
                }

                int flag = 0;

                // Create a Column object and add it to the array of Column objects.
                Object[] typeInfo = TypeMap.forType(ltype);
                // Uses the 11-argument Column constructor, so the catalog, schema and table names
                // stay empty strings.
                addColumn(new Column(columnName, TypeMap.nameOf(typeInfo), ltype, len, scale, prec, flag, ccsid, false,
                        agent.platformType, agent.singleByteCcsid));
            }
        }
    }

    protected boolean isUpdatable() {
        return updatable;
    }

    protected void setUpdatable(boolean updatable) {
        this.updatable = updatable;
    }

    /**
     * Retrieves the Column object for the column number specified.
     * 
     * @param columnIndex
     *            The index of the column about which we are requesting information. The index is 1-based.
     * 
     * @return The Column object the column number specified.
     */
    protected Column getColumn(int columnIndex) throws SQLException {
        int metaDataColumnCount = columns.length;
        if (columnIndex < 1 || columnIndex > metaDataColumnCount) {
            String errorMsg = "Invalid column number (" + columnIndex + ").";
            if (metaDataColumnCount > 0) {
                if (metaDataColumnCount > 1)
                    errorMsg += "There are " + metaDataColumnCount + " columns (a valid index is 1 to "
                            + metaDataColumnCount + ").";
                else
                    errorMsg += "There's only one column (the only valid index is 1).";
            }
            else {
                errorMsg = "The result set is empty.";
            }
            throw new SQLException(errorMsg, "S1002");
        }

        // Converts the 1-based index to slot index-1. A slot that was never filled returns null.
        return columns[--columnIndex];
    }

    /**
     * Adds a Column object to the end of the array of Columns.
     * 
     * @param column
     *            The Column object to be added to the end of the array of Columns.
     */
    protected void addColumn(Column column) {
        // Appends at columnCount and then advances it. Adding more columns than the array was
        // sized for throws ArrayIndexOutOfBoundsException.
        columns[columnCount++] = column;
        if (column.isLob())
            lobColumnCount++;
    }

    protected void setColumn(Column column, int columnIndex) {
        // Takes a 1-based index and leaves columnCount and lobColumnCount unchanged. A slot beyond
        // columnCount set this way is not reported by getColumnCount or toString.
        columns[columnIndex - 1] = column;
    }

    /**
     * Formats this ColumnMetaData in a readable format.
     * 
     * @return A String containing a nicely formatted version of this ColumnMetaData.
     */
    public String toString() {
        int columnCountL = columnCount;
        // The singular wording is used only when the count is exactly 1; for example, 0 gives "0
        // columns.".
        String output = "Db2ResultSetMetaData - "
                + ((columnCountL != 1) ? (columnCountL + " columns.") : "one column.");
        for (int i = 0; i < columnCountL; ++i)
            output += "\n   " + columns[i].toString();
        return output;
    }

    /**
     * Returns the total length of all the columns read from the stream.
     * 
     * @return The total length of all the columns read from the stream.
     */
    public int getRowLength() {
        return rowLength;
    }

    /**
     * Retrieves the number of columns in this ResultSet object.
     * 
     * @return The number of columns.
     */
    public int getColumnCount() {
        // Counts columns added with addColumn, not the array capacity, so a metadata object filled
        // only through setColumn reports 0.
        return columnCount;
    }

    /**
     * Specifies whether or not the column in the specified column number is automatically numbered. This always
     * returns false.
     * 
     * @param column
     *            The column number. The first column is 1, the second is 2, …
     * 
     * @return <code>false</code>
     */
    public boolean isAutoIncrement(int column) throws SQLException {
        // Column.isAutoIncrement returns false for every column. The index is still resolved
        // first, so an invalid index throws instead of returning false.
        return getColumn(column).isAutoIncrement();
    }

    /**
     * Indicates whether or not a column's case matters.
     * 
     * @param column
     *            The column number. The first column is 1, the second is 2, …
     * 
     * @return <code>true</code> if the column case matters, <code>false</code> if not.
     */
    public boolean isCaseSensitive(int column) throws SQLException {
        return getColumn(column).isCaseSensitive();
    }

    /**
     * Indicates whether or not the column can be used in a WHERE clause.
     * 
     * @param column
     *            The column number. The first column is 1, the second is 2, …
     * 
     * @return <code>true</code> if the column can be used in a WHERE clause, <code>false</code> if not.
     */
    public boolean isSearchable(int column) throws SQLException {
        return getColumn(column).isSearchable();
    }

    /**
     * Indicates whether or not a column is a cash value.
     * 
     * @param column
     *            The column number. The first column is 1, the second is 2, …
     * 
     * @return <code>true</code> if the column is cash value, <code>false</code> if not.
     */
    public boolean isCurrency(int column) throws SQLException {
        return getColumn(column).isCurrency();
    }

    /**
     * Indicates whether or not the column can contain null values.
     * 
     * @param col
     *            The column number. The first column is 1, the second is 2, …
     * 
     * @return <code>columnNullable</code> or <code>columnNoNulls</code>
     */
    public int isNullable(int col) throws SQLException {
        // Column.getNullable reports columnNullable when any of the flag bits 0x0001, 0x0002 or
        // 0x0100 is set, otherwise columnNoNulls.
        return getColumn(col).getNullable();
    }

    /**
     * Indicates whether the values for the column can be negative.
     * 
     * @param column
     *            The column number. The first column is 1, the second is 2, …
     * 
     * @return <code>true</code> if the values for the column can be negative, <code>false</code> if not.
     */
    public boolean isSigned(int column) throws SQLException {
        return getColumn(column).isSigned();
    }

    /**
     * Indicates the normal maximum number of characters for a column.
     * 
     * @param column
     *            The column number. The first column is 1, the second is 2, …
     * 
     * @return The normal maximum number of characters for the column.
     */
    public int getColumnDisplaySize(int column) throws SQLException {
        // The display size is set by Column.setTypeInfo: for example 11 for INTEGER, precision + 2
        // for DECIMAL, and double the byte length for binary character data.
        return getColumn(column).getDisplaySize();
    }

    /**
     * Indicates the column label, which is the column name.
     * 
     * @param column
     *            The column number. The first column is 1, the second is 2, …
     * 
     * @return The label of the column.
     */
    public String getColumnLabel(int column) throws SQLException {
        // The label always equals the column name, which for stream-built columns is the trimmed
        // second non-empty name or the empty string.
        return getColumn(column).getLabel();
    }

    /**
     * Indicates the column name.
     * 
     * @param column
     *            The column number. The first column is 1, the second is 2, …
     * 
     * @return The column name.
     */
    public String getColumnName(int column) throws SQLException {
        return getColumn(column).getColumnName();
    }

    /**
     * Indicates the schema of the table that includes the column.
     * 
     * @param column
     *            The column number. The first column is 1, the second is 2, …
     * 
     * @return The schema of the table that includes the column.
     */
    public String getSchemaName(int column) throws SQLException {
        return getColumn(column).getSchemaName();
    }

    /**
     * Indicates the number of decimal digits.
     * 
     * @param column
     *            The column number. The first column is 1, the second is 2, …
     * 
     * @return The precision for the column.
     */
    public int getPrecision(int column) throws SQLException {
        // For fixed-size types setTypeInfo overwrites the stored precision; for example, INTEGER
        // always reports 10 and TIMESTAMP 26.
        return getColumn(column).getPrecision();
    }

    /**
     * Indicates the number of digits to the right of the decimal point.
     * 
     * @param column
     *            The column number. The first column is 1, the second is 2, …
     * 
     * @return The number of digits to the right of the decimal point.
     */
    public int getScale(int column) throws SQLException {
        return getColumn(column).getScale();
    }

    /**
     * Indicates the designated column's table name.
     * 
     * @param column
     *            The column number. The first column is 1, the second is 2, …
     * 
     * @return The name of the table that contains the column.
     */
    public String getTableName(int column) throws SQLException {
        return getColumn(column).getTableName();
    }

    /**
     * Indicates the designated column's table's catalog name or an empty string if it's not applicable.
     * 
     * @param column
     *            The column number. The first column is 1, the second is 2, …
     * @return The catalog name of the table that contains the column.
     */
    public String getCatalogName(int column) throws SQLException {
        return getColumn(column).getCatalogName();
    }

    /**
     * Retrieves the SQL type of the column at the index specified.
     * 
     * @param column
     *            The column number. The first column is 1, the second is 2, …
     * 
     * @return The constant value from java.sql.Types representing the column type.
     */
    public int getColumnType(int column) throws SQLException {
        // A java.sql.Types constant chosen by the type switch in Column.setTypeInfo. It stays 0 if
        // TypeMap has no entry for the column's type key.
        return getColumn(column).getType();
    }

    /**
     * Retrieves the type name for the index specified.
     * 
     * @param column
     *            The column number. The first column is 1, the second is 2, …
     * 
     * @return The type name associated with the index specified.
     */
    public String getColumnTypeName(int column) throws SQLException {
        return getColumn(column).getTypeName();
    }

    /**
     * Indicates whether the column is read-only.
     * 
     * @param column
     *            The column number.
     * 
     * @return The negation of the <code>updatable</code> field.
     */
    public boolean isReadOnly(int column) {
        return !updatable;
    }

    /**
     * Indicates whether it is possible for the column to be written to.
     * 
     * @param column
     *            The column number.
     * 
     * @return The value of the <code>updatable</code> field.
     */
    public boolean isWritable(int column) {
        return updatable;
    }

    /**
     * Indicates whether the column will definitely be written to.
     * 
     * @param column
     *            The column number.
     * 
     * @return The value of the <code>updatable</code> field.
     */
    public boolean isDefinitelyWritable(int column) {
        return updatable;
    }

    protected int getColumnCcsid(int column) throws SQLException {
        // For CLOB and DBCLOB columns whose stream CCSID was 65535, this returns the serverCcsid
        // passed to Column, which for stream-built columns is agent.singleByteCcsid.
        return getColumn(column).getCcsid();
    }

    /**
     * Retrieves the name of the class for which the getObject() method returns an instance.
     * 
     * @param column
     *            The column number.
     * 
     * @return The name of the class for which the getObject() method returns an instance.
     */
    public String getColumnClassName(int column) throws SQLException {
        // The class name is set by Column.setTypeInfo and is null if that method returned early.
        return getColumn(column).getClassName();
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this))
            return iface.cast(this);
        throw new SQLException("Not a wrapper for " + iface);
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this);
    }

}
