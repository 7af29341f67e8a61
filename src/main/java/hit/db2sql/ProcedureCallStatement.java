/*
 * Runs stored-procedure CALL statements through the JDBC CallableStatement interface, on top of
 * the driver's prepared-statement machinery. The constructor takes one of two routes. It either
 * prepares the CALL on the server and takes the parameter descriptions from lastMetaData, or it
 * parses the CALL text itself to get the procedure name, bind each literal argument and record
 * where each '?' marker sits. executeCall sends the call by the matching route and reads the
 * reply. It builds the one-row outputSet of OUT values whenever OUT parameters were registered,
 * and opens the first returned result set if there is one. Callers bind inputs and register OUT
 * parameters, then execute, then read OUT values; the value getters other than wasNull first
 * require that outputSet exists.
 */
package hit.db2sql;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;

/**
 * The constructor and executeCall use the same test, version8OrLater set and luwServer not set, to
 * choose the server-prepared route, so parameters are described and executed by the same route; a
 * change to one test needs the same change in the other.
 */
public class ProcedureCallStatement
        extends Db2PreparedStatement
        implements CallableStatement {
    /**
     * Upper-cased procedure name taken from the CALL text; within this class only parseCallParams
     * assigns it and only writeProcCall sends it.
     */
    protected String procName;
    /**
     * Number of arguments found by parseCallParams, literals and markers alike; for CALL P(1, ?,
     * 'x') it ends at 3 while placeholderCount ends at 1.
     */
    protected int paramCount;
    /**
     * Set by registerOutParameter(int, int, int) and never cleared in this class, so once any OUT
     * parameter is registered every later execution rebuilds outputSet.
     */
    protected boolean outRegistered = false;

    /**
     * One-row set of OUT values, rebuilt from the reply's spParamMetaData and getSpData after each
     * execution with outRegistered set; next() is called right after it is built, so the getters
     * can read it at once.
     */
    protected Db2ResultSet outputSet = null;
    protected ColumnMetaData outputRow = null;

    /**
     * Applies nativeSQL only when escapeProcessing is set and strips whitespace only when the
     * connection asks for it, so classifyStatement and later parseCallParams both see the final
     * text.
     */
    ProcedureCallStatement(Db2Connection connection, String sql,
                           int resultSetType, int resultSetConcurrency,
                           boolean holdCursor) throws SQLException {

        super(connection, resultSetType, resultSetConcurrency, holdCursor);
        executionMode = 3;
        this.sql = escapeProcessing ? connection.nativeSQL(sql) : sql;

        if (connection.getRemoveSqlWhiteSpaces())
            this.sql = ByteArrays.removeWhiteSpaces(this.sql);
        // A statement that is not a CALL fails here, before any stream is opened or any cursor is
        // allocated.
        classifyStatement(this.sql);
        if (!isCall)
            throw new Db2SqlException("Not a CALL statement.");

        // Prepare the call on the server and take the parameter
        // descriptions from its reply; otherwise parse the CALL text locally.
        if ((connection.version8OrLater == true) && (connection.luwServer != true)) {
            try {
                resultSet = null;
                updateCount = -1;
                resultSetCount = 0;
                closed = false;

                // Streams are opened before the cursor is allocated and the prepare is sent; the
                // finally block below closes them on every exit, success or failure.
                openStreams();
                cursor = connection.allocateCursor();

                prepareOnServer();
                prepared = true;

                // Without a description the call has no markers. Otherwise each described column
                // stands for one marker, so placeholderCount equals the column count, and each
                // column is flagged as a parameter and tagged with connection.serverVersion.
                if (lastMetaData == null) {
                    placeholderCount = 0;
                } else {
                    placeholderCount = lastMetaData.getColumnCount();
                    for (int i = 1; i <= placeholderCount; ++i) {
                        lastMetaData.getColumn(i).isParameter = true;
                        lastMetaData.getColumn(i).serverLevel = connection.serverVersion;
                    }
                }
            } catch (IOException e) {
                // IOException is wrapped in Db2SqlException; SQLException passes through
                // unchanged.
                throw new Db2SqlException(e);
            } catch (SQLException e) {
                throw e;
            } finally {
                try {
                    // If closing the streams fails, the new SQLException carries only the message
                    // and, being thrown from finally, replaces any exception already on its way
                    // out.
                    closeStreams();
                } catch (IOException e) {
                    throw new SQLException(e.getMessage());
                }
            }
        } else {
            // On this route initialized is set only for supported platforms.
            if (connection.isSupportedPlatform())
                initialized = true;
            try {
                resultSet = null;
                updateCount = -1;
                resultSetCount = 0;
                closed = false;
                // placeholderCount starts at zero because parseCallParams increments it once for
                // each '?' marker it finds.
                placeholderCount = 0;

                // prepared is true only while parseCallParams binds the literal arguments and is
                // cleared afterwards, so on this route the statement leaves the constructor
                // unprepared.
                prepared = true;
                parseCallParams();
                prepared = false;
            } catch (SQLException e) {
                throw e;
            }
        }
    }

    ProcedureCallStatement(Db2Connection connection, String sql,
                           int resultSetType, int resultSetConcurrency) throws SQLException {
        this(connection, sql, resultSetType, resultSetConcurrency,
                connection.holdCursor);
    }

    ProcedureCallStatement(Db2Connection connection, String sql) throws SQLException {
        this(connection, sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }


    // Utility Methods

    int indexOfColumn(String columnName) throws SQLException {
        String tempName;

        if (columnName != null)
            for (int i = 1; i <= placeholderCount; ++i) {
                tempName = lastMetaData.getColumn(i).getColumnName();
                if (tempName != null && columnName.equalsIgnoreCase(tempName))
                    return i;
            }
        throw new SQLException("Invalid column name: " + columnName);
    }

    // The OUT values exist once the call ran with registered OUT parameters
    void checkOutputAvailable() throws SQLException {
        // outputSet starts null and is assigned only by executeCall when outRegistered is set;
        // until then this check throws.
        if (outputSet == null)
            throw new SQLException("No OUT parameter values: the statement was not executed with registered OUT parameters.");
    }

    // The column of outputSet for a parameter index: with a parsed CALL the
    // values of all parameters come back, the markers at their positions
    int outputColumnIndex(int index) throws SQLException {
        // The bounds are 1..placeholderCount, the count of markers rather than of all arguments;
        // with two markers, index 3 throws before positionOf is asked.
        if (index < 1 || index > placeholderCount)
            throw new SQLException("Invalid parameter index: " + index);
        return positionOf(index);
    }


    // PreparedStatement Methods

    public ResultSet executeQuery() throws SQLException {
        if (connection.getTraceLevel() >= 2)
            connection.trace("executeQuery()", this);
        boolean select = executeCall();
        if (connection.getTraceLevel() >= 2)
            if (select)
                connection.trace("executeQuery() returns " + resultSet, this);
            else
                connection.trace("executeQuery() returns no result set", this);
        connection.executionFinished();
        return (select ? resultSet : null);
    }

    /**
     * Always reports -1; no count the procedure may have produced is passed on.
     */
    public int executeUpdate() throws SQLException {
        if (connection.getTraceLevel() >= 2)
            connection.trace("executeUpdate()", this);
        executeCall();
        if (connection.getTraceLevel() >= 2)
            connection.trace("executeUpdate() returns -1", this);
        connection.executionFinished();
        return -1;
    }

    /**
     * Returns true when executeCall opened a first result set and false otherwise.
     */
    public boolean execute() throws SQLException {
        if (connection.getTraceLevel() >= 2)
            connection.trace("execute()", this);
        boolean select = executeCall();
        if (connection.getTraceLevel() >= 2)
            connection.trace("execute() returns " + select, this);
        connection.executionFinished();
        return select;
    }

    /**
     * Resets per-execution state, sends the call and, on success, leaves resultSet on the first
     * returned result set and outputSet on the OUT values. It returns false when the reply lists
     * no result sets.
     */
    public boolean executeCall() throws SQLException {
        complainIfClosed();
        cancelRequested = false;
        try {
            openStreams();
            // A cursor still holding rows from an earlier execution is closed before the row
            // buffer and counters are reset below.
            if (hasPendingRows())
                closeCursor();
            // Clearing these first means a call that returns no result set leaves resultSet null
            // and updateCount at -1.
            currentRowBuffer.reset();
            updateCount = -1;
            resultSet = null;
            resultSetCount = 0;
            endOfResultSet = false;
            currentRowSet = null;
            outputDescribed = false;

            // Same route test as in the constructor, so this branch runs only for statements
            // prepared on the server there.
            if (connection.version8OrLater && !connection.luwServer) {
                // With no entries in parameters, the execute request carries no parameter data;
                // implicitCommit is passed through in both cases.
                if (parameters.size() > 0)
                    executeWithParameters(connection.implicitCommit);
                else
                    executeWithoutParameters(connection.implicitCommit);

                replyReader.readResponse();
                // Only a negative SQLCODE fails the call; zero or positive codes go on to read OUT
                // values and result sets.
                if (replyReader.sqlCode < 0)
                    throw new SQLException("[CALL-EXECUTE] " +
                            replyReader.getMessage(), replyReader.getSqlState(), replyReader.getSqlCode());
                // The OUT values are read before the result-set check, so they are available even
                // when the method returns false; outputSet.next() moves it onto its single row.
                if (outRegistered) {
                    outputSet = new Db2ResultSet(this, replyReader.spParamMetaData, 1,
                            replyReader.getSpData(), true);
                    outputSet.next();
                }

                if (resultSetCount == 0) return false;

                resultSetIndex = 0;
                // endOfResultSet starts true when the reply marks the first result set as not
                // open.
                endOfResultSet = (resultSetOpen[resultSetIndex] ?
                        false : true);
                currentMetaData = (ColumnMetaData) metaDataList.elementAt(resultSetIndex);
                // The first result set falls back to the shared currentRowBuffer when its own slot
                // in rowBuffers is empty.
                if (rowBuffers[resultSetIndex] == null)
                    rowBuffers[resultSetIndex] = currentRowBuffer;
                // cursorId is switched to this result set's query instance before the Db2ResultSet
                // is built on it.
                cursorId = queryInstanceIds[resultSetIndex];
                resultSet = new Db2ResultSet(this, currentMetaData, maxRows,
                        rowBuffers[resultSetIndex], resultSetIndex);

                return true;
            } else {
                // Pick the cursor by whether the call has any parameters
                if (cursor == 0)
                    cursor = ((paramCount > 0) || (placeholderCount > 0)) ?
                            247 : 248;

                // writeProcCall writes and sends the whole request, parameter data included,
                // before the reply is read.
                writeProcCall();
                replyReader.readResponse();
                if (replyReader.sqlCode < 0)
                    throw new SQLException("[EXECPROC] " +
                            replyReader.getMessage(), replyReader.getSqlState(), replyReader.getSqlCode());

                // Newer server versions are handled exactly as in the server-prepared branch: OUT
                // values first, then the first result set from the reply's lists.
                if (connection.isNewServerVersion()) {

                    if (outRegistered) {
                        outputSet = new Db2ResultSet(this, replyReader.spParamMetaData, 1,
                                replyReader.getSpData(), true);
                        outputSet.next();
                    }

                    if (resultSetCount == 0) return false;
                    resultSetIndex = 0;
                    endOfResultSet = (resultSetOpen[resultSetIndex] ?
                            false : true);
                    currentMetaData = (ColumnMetaData) metaDataList.elementAt(resultSetIndex);
                    if (rowBuffers[resultSetIndex] == null)
                        rowBuffers[resultSetIndex] = currentRowBuffer;
                    cursorId = queryInstanceIds[resultSetIndex];
                    resultSet = new Db2ResultSet(this, currentMetaData, maxRows,
                            rowBuffers[resultSetIndex], resultSetIndex);

                    return true;
                }

                // For older versions the OUT values are also read first, then any result set is
                // opened here.
                if (outRegistered) {
                    outputSet = new Db2ResultSet(this, replyReader.spParamMetaData, 1,
                            replyReader.getSpData(), true);
                    outputSet.next();
                }


                if (resultSetCount > 0) {
                    // Every result set is marked open, and only the first is opened below.
                    resultSetOpen = new boolean[resultSetCount];
                    for (int i = 0; i < resultSetCount; ++i)
                        resultSetOpen[i] = true;
                    resultSetIndex = 0;

                    if (currentRowBuffer.available() > 0) {
                        // We already have the row data, so no need to open the query.
                        currentMetaData = (ColumnMetaData) metaDataList.elementAt(resultSetIndex);
                        resultSet = new Db2ResultSet(this, currentMetaData, maxRows,
                                currentRowBuffer, resultSetIndex);
                    } else {
                        currentMetaData = (ColumnMetaData) metaDataList.elementAt(resultSetIndex);
                        // Otherwise a continue-query request for the first result set is built;
                        // when it has LOB columns, flags 0x40 and 0x10 are added and a second
                        // block carries the output override.
                        requestWriter.reset();
                        int flags = 1;
                        if (currentMetaData.lobColumnCount > 0)
                            flags = flags | 0x40 | 0x10;
                        int hdr = requestWriter.writeHeader(208, flags, 1);
                        writeContinueQuery(0, resultSetIndex);
                        requestWriter.endBlock(hdr);

                        if (currentMetaData.lobColumnCount > 0) {
                            hdr = requestWriter.writeHeader(208, 3, 1);
                            writeOutputOverride();
                            requestWriter.endBlock(hdr);
                        }
                        sendRequest();
                        // The updated flag is set and endOfResultSet cleared before readNext reads
                        // the reply to this request.
                        replyReader.setUpdatedFlag(true);
                        endOfResultSet = false;
                        replyReader.readNext();
                        // SQLCODE 0, 100 and 595 are accepted here; any other value, positive or
                        // negative, throws, which is stricter than the check after the call
                        // itself.
                        if (replyReader.sqlCode != 0 &&
                                replyReader.sqlCode != 100 &&
                                replyReader.sqlCode != 595)
                            throw new SQLException("[EXECUTE] " +
                                    replyReader.getMessage(), replyReader.getSqlState(), replyReader.getSqlCode());

                        resultSet = new Db2ResultSet(this, currentMetaData, maxRows,
                                currentRowBuffer, resultSetIndex);
                    }
                    // postExecute runs only on this path, after a result set is opened on an older
                    // server, and only when the connection asks for both implicit commit and
                    // post-execute.
                    if (connection.implicitCommit && connection.postExecuteRequired)
                        postExecute();
                    return true;
                }
                return false;
            }
        } catch (IOException e) {
            // Same handling as in the constructor: IOException becomes Db2SqlException,
            // SQLException passes through, and the finally block closes the streams.
            throw new Db2SqlException(e);
        } catch (SQLException e) {
            throw e;
        } finally {
            try {
                closeStreams();
            } catch (IOException e) {
                throw new SQLException(e.getMessage());
            }
        }
    }


    // CallableStatement Methods

    public void registerOutParameter(int index, int varType) throws SQLException {
        if (connection.getTraceLevel() >= 2)
            connection.traceDetail("registerOutParameter(" + index + ", " + varType + ")", this);
        int dataLen = 0;
        switch (varType) {
            // Handle the fixed length types
            case Types.INTEGER:
                dataLen = 4;
                break;
            case Types.DATE:
                dataLen = 10;
                break;
            case Types.TIME:
                dataLen = 8;
                break;
            case Types.TIMESTAMP:
                dataLen = 26;
                break;
            case Types.BIT:
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.BOOLEAN:
                dataLen = 2;
                break;
            case Types.DOUBLE:
                dataLen = 8;
                break;
            case Types.REAL:
            case Types.FLOAT:
                dataLen = 4;
                break;
            case Types.BIGINT:
                dataLen = 8;
                break;
            // Handle variable length types
            case Types.VARCHAR:
                dataLen = 255;
                break;
            default:
                break;
        }
        registerOutParameter(index, varType, dataLen);
    }

    /**
     * Fixed-length types take their length from this table and ignore scale; any other type uses
     * scale as its data length, e.g. (2, Types.CHAR, 20) gives 20 and (2, Types.DECIMAL, 2) gives
     * 2.
     */
    public void registerOutParameter(int index, int varType, int scale) throws SQLException {
        if (connection.getTraceLevel() >= 2)
            connection.traceDetail("registerOutParameter(" + index + ", " + varType + ", " + scale + ")", this);

        int dataLen = 0;
        switch (varType) {
            // Handle the fixed length types
            case Types.INTEGER:
                dataLen = 4;
                break;
            case Types.DATE:
                dataLen = 10;
                break;
            case Types.TIME:
                dataLen = 8;
                break;
            case Types.TIMESTAMP:
                dataLen = 26;
                break;
            case Types.BIT:
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.BOOLEAN:
                dataLen = 2;
                break;
            case Types.DOUBLE:
                dataLen = 8;
                break;
            case Types.REAL:
            case Types.FLOAT:
                dataLen = 4;
                break;
            case Types.BIGINT:
                dataLen = 8;
                break;
            // Handle variable length types
            default:
                dataLen = scale;
                break;
        }


        // The OUT descriptor is built with the connection's ccsid and platformType and marked
        // dirty before setParameter takes it for this index.
        DB2Parameter outParam = new DB2Parameter(index, varType, 0, dataLen,
                connection.ccsid, connection.platformType);
        outParam.setDirty(true);
        setParameter(index, outParam);
        // This flag makes every following executeCall build outputSet from the reply.
        outRegistered = true;
    }

    /**
     * Asks outputSet about the value read last and, unlike the value getters, does not call
     * checkOutputAvailable first, so an execution with registered OUT parameters must have come
     * before.
     */
    public boolean wasNull() throws SQLException {
        return outputSet.wasNull();
    }

    /**
     * Each index-based getter takes the same two steps: it requires outputSet, then translates the
     * parameter index with outputColumnIndex, so an index outside 1..placeholderCount throws
     * before any value is read.
     */
    public String getString(int index) throws SQLException {
        checkOutputAvailable();
        return outputSet.getString(outputColumnIndex(index));
    }

    public boolean getBoolean(int index) throws SQLException {
        checkOutputAvailable();
        return outputSet.getBoolean(outputColumnIndex(index));
    }

    public byte getByte(int index) throws SQLException {
        checkOutputAvailable();
        return outputSet.getByte(outputColumnIndex(index));
    }

    public short getShort(int index) throws SQLException {
        checkOutputAvailable();
        return outputSet.getShort(outputColumnIndex(index));
    }

    public int getInt(int index) throws SQLException {
        checkOutputAvailable();
        return outputSet.getInt(outputColumnIndex(index));
    }

    public long getLong(int index) throws SQLException {
        checkOutputAvailable();
        return outputSet.getLong(outputColumnIndex(index));
    }

    public float getFloat(int index) throws SQLException {
        checkOutputAvailable();
        return outputSet.getFloat(outputColumnIndex(index));
    }

    public double getDouble(int index) throws SQLException {
        checkOutputAvailable();
        return outputSet.getDouble(outputColumnIndex(index));
    }

    /**
     * The caller's scale is passed on unchanged to outputSet.
     */
    public BigDecimal getBigDecimal(int index, int scale) throws SQLException {
        checkOutputAvailable();
        return outputSet.getBigDecimal(outputColumnIndex(index), scale);
    }

    public byte[] getBytes(int index) throws SQLException {
        checkOutputAvailable();
        return outputSet.getBytes(outputColumnIndex(index));
    }

    public Date getDate(int index) throws SQLException {
        checkOutputAvailable();
        return outputSet.getDate(outputColumnIndex(index));
    }

    public Time getTime(int index) throws SQLException {
        checkOutputAvailable();
        return outputSet.getTime(outputColumnIndex(index));
    }

    public Timestamp getTimestamp(int index) throws SQLException {
        checkOutputAvailable();
        return outputSet.getTimestamp(outputColumnIndex(index));
    }

    public Object getObject(int index) throws SQLException {
        checkOutputAvailable();
        return outputSet.getObject(outputColumnIndex(index));
    }


    // Additional Methods

    protected synchronized void writeProcCall() throws IOException,
            SQLException {
        // External data is counted before the writer is reset; a nonzero count switches the
        // parameter request below to the two-send form.
        int externalCount = countExternalData();

        replyReader.setUpdatedFlag(true);
        requestWriter.reset();
        int block = 0;
        int hdr;
        // The header flags gain 80 only when parameters follow, and the same condition picks 241
        // rather than 240 for the byte written below.
        hdr = requestWriter.writeHeader(208, (parameters.size() > 0 ? 80 : 0) | 1, 1);
        block = requestWriter.beginBlock(8203);
        // The package section is written for the cursor that executeCall chose before calling
        // here.
        writePackageSection(cursor);
        requestWriter.writeShort(5);
        requestWriter.writeShort(8465);
        requestWriter.writeByte(parameters.size() > 0 ? 241 : 240);
        requestWriter.writeEncodedStringBlock(8504, procName, 500);
        // Enhanced block query support
        if ((connection.isLuwServer() || connection.isSupportedPlatform()) &&
                Integer.parseInt(connection.productId.substring(3)) > 5000) {
            // Override the default settings
            requestWriter.writeIntBlock(8468,
                    connection.fetchBlockSize * 1024 - 1);
            requestWriter.writeShortBlock(8512,
                    65535);
            // Newer server versions get a single 8514 value; older ones get an 8513 value of 0 and
            // an 8514 value that depends on isSupportedPlatform.
            if (connection.isNewServerVersion()) {
                requestWriter.writeByteBlock(8514,
                        32);
            } else {
                requestWriter.writeShortBlock(8513, 0);
                requestWriter.writeByteBlock(8514,
                        (connection.isSupportedPlatform() ?
                                192 : 255));
            }
            requestWriter.writeByteBlock(8453,
                    241);
        }
        // The inner block is closed before the header that holds it, since beginBlock came after
        // writeHeader.
        requestWriter.endBlock(block);
        requestWriter.endBlock(hdr);

        // There are three send patterns. Parameter data goes in the same send as the call; or
        // parameter data flagged with 0x40 and 0x10 is followed by a second send of the external
        // data; or the call is sent alone. The base flag is 4 with dataEncryption and 3 without.
        if (parameters.size() > 0) {
            if (externalCount == 0) {
                writeParameterData(connection.dataEncryption ?
                        4 : 3, 1);
                sendRequest();
            } else {
                writeParameterData((connection.dataEncryption ?
                        4 : 3) |
                        0x40 |
                        0x10, 1);
                sendRequest();
                writeExternalData(1);
                sendRequest();
            }
        } else
            sendRequest();
    }

    /**
     * Parses the CALL text locally: the procedure name is upper-cased into procName, each literal
     * argument is bound at its 1-based position, and each '?' records its position in
     * placeholderIndexes. E.g. CALL myproc(7, 'ab', ?) gives procName MYPROC, setInt(1, 7),
     * setString(2, "ab") and a marker at 0-based position 2, with paramCount 3 and
     * placeholderCount 1.
     */
    protected void parseCallParams() throws SQLException {

        int i, nameLength, start;
        boolean breakout;
        String call = new String(sql).trim();
        int len = call.length();
        // The scan starts past the first four characters, where the CALL keyword stands, and then
        // skips the spaces after it.
        i = 4;
        char[] param = new char[len];
        while (i < len && call.charAt(i) == ' ') ++i;

        nameLength = 0;
        start = i;
        // The name runs up to the first space or '(', so a name followed by spaces still ends
        // correctly, as in CALL p (1).
        while (i < len && call.charAt(i) != ' ' && call.charAt(i) != '(')
            param[nameLength++] = call.charAt(i++);

        // i - start equals nameLength, the number of characters copied into param.
        procName = (new String(param, 0, i - start)).toUpperCase();

        while (i < len && call.charAt(i) != '(') ++i;
        // Steps over '('; without one, i reaches len and no arguments are parsed.
        if (i < len) ++i;

        paramCount = 0;
        while (i < len && call.charAt(i) != ')') {
            while (i < len && call.charAt(i) == ' ') ++i;
            breakout = false;
            start = i;
            // quoteOn marks the inside of a quoted literal, where spaces, commas, ')' and '?'
            // count as ordinary characters.
            boolean quoteOn = false;
            for (; i < len; ++i) {
                switch (call.charAt(i)) {
                    case ' ':
                    case ',':
                    case ')':
                        if (!quoteOn) {
                            // A delimiter with nothing before it counts no argument; it only ends
                            // the scan of this token.
                            if (i > start) {
                                ++paramCount;
                                // is it a String
                                if (call.charAt(start) == '\'') {
                                    param = new char[i - start - 2];
                                    call.getChars(start + 1, i - 1, param, 0);
                                    String literal = new String(param).replace("''", "'");
                                    this.setString(paramCount, literal);
                                } else {
                                    param = new char[i - start];
                                    call.getChars(start, i, param, 0);
                                    String literal = new String(param);
                                    // An unquoted NULL, in any letter case, binds SQL NULL with
                                    // Types.NULL.
                                    if (literal.equalsIgnoreCase("NULL")) {
                                        this.setNull(paramCount, Types.NULL);
                                    } else if (literal.indexOf(".") != -1 || new BigDecimal(literal).precision() > 9) {
                                        this.setBigDecimal(paramCount, new BigDecimal(literal));
                                    } else {
                                        this.setInt(paramCount, Integer.parseInt(literal));
                                    }
                                }
                            }
                            breakout = true;
                        }
                        break;
                    case '\'':
                        if (quoteOn) {
                            // Inside a literal, a quote followed by another quote is an escaped
                            // quote: quoteOn stays set and the second quote is skipped, while a
                            // single quote closes the literal.
                            if (call.charAt(i + 1) != '\'')
                                quoteOn = false;
                            else {
                                // a doubled quote stays inside the literal
                                quoteOn = true;
                                ++i;
                            }
                        } else
                            quoteOn = true;
                        break;
                    case '?':
                        if (!quoteOn) {
                            // The 0-based position of the marker among all arguments goes into
                            // placeholderIndexes before paramCount is incremented, and
                            // addPlaceholder receives the 1-based position; in CALL P(5, ?) the
                            // marker gets 1 and addPlaceholder(2) is called.
                            placeholderIndexes[placeholderCount++] = paramCount++;
                            addPlaceholder(paramCount);
                            breakout = true;
                        }
                        break;
                }
                if (breakout) break;
            }
            // Steps past the delimiter or marker, then past spaces and any commas, so the next
            // token starts at its first character.
            if (i < len) ++i;
            while (i < len && call.charAt(i) == ' ') ++i;
            // Skip the separating commas
            while (i < len && call.charAt(i) == ',') ++i;
        }
        // At trace level 5 and above, both counts are reported.
        if (connection.getTraceLevel() >= 5)
            connection.traceDetail("PARSEPROC ALL PARMS COUNT: " + paramCount +
                    ", ? PARMS COUNT: " + placeholderCount, this);
    }

    /**
     * Without a caller scale, -1 goes to outputSet in its place.
     */
    public BigDecimal getBigDecimal(int index) throws SQLException {
        checkOutputAvailable();
        return outputSet.getBigDecimal(outputColumnIndex(index), -1);
    }

    /**
     * Returns null without reading outputSet; the type map is ignored.
     */
    public Object getObject(int index, java.util.Map map) throws SQLException {
        return null;
    }

    /**
     * Returns null without reading any value.
     */
    public Ref getRef(int index) throws SQLException {
        return null;
    }

    public Blob getBlob(int index) throws SQLException {
        checkOutputAvailable();
        return outputSet.getBlob(outputColumnIndex(index));
    }

    public Clob getClob(int index) throws SQLException {
        checkOutputAvailable();
        return outputSet.getClob(outputColumnIndex(index));
    }

    /**
     * Like getRef, returns null without reading outputSet.
     */
    public Array getArray(int index) throws SQLException {
        return null;
    }

    public Date getDate(int index, Calendar cal) throws SQLException {
        checkOutputAvailable();
        return outputSet.getDate(outputColumnIndex(index), cal);
    }

    public Time getTime(int index, Calendar cal) throws SQLException {
        checkOutputAvailable();
        return outputSet.getTime(outputColumnIndex(index), cal);
    }

    public Timestamp getTimestamp(int index, Calendar cal) throws SQLException {
        checkOutputAvailable();
        return outputSet.getTimestamp(outputColumnIndex(index), cal);
    }

    /**
     * Does nothing: no descriptor is stored and outRegistered is left unchanged; the name-based
     * form with a type name also ends here.
     */
    public void registerOutParameter(int index, int varType, String typeName)
            throws SQLException {
    }

    /**
     * Delegates unchanged to the base class.
     */
    public void addBatch() throws SQLException {
        super.addBatch();
    }

    /**
     * Name-based registration resolves the name through indexOfColumn against the described
     * parameters, then takes the index path.
     */
    public void registerOutParameter(String name, int varType) throws SQLException {
        registerOutParameter(indexOfColumn(name), varType);
    }

    public void registerOutParameter(String name, int varType, int scale)
            throws SQLException {
        registerOutParameter(indexOfColumn(name), varType, scale);
    }

    public void registerOutParameter(String name, int varType, String typeName)
            throws SQLException {
        registerOutParameter(indexOfColumn(name), varType, typeName);
    }

    /**
     * Returns null without reading outputSet.
     */
    public URL getURL(int index) throws SQLException {
        return null;
    }

    /**
     * Accepts the value and does nothing with it.
     */
    public void setURL(String name, URL val) throws SQLException {
    }

    /**
     * Each name-based setter resolves the name through indexOfColumn and then calls the
     * index-based setter, so an unknown name throws before anything is bound.
     */
    public void setNull(String name, int varType) throws SQLException {
        setNull(indexOfColumn(name), varType);
    }

    public void setBoolean(String name, boolean val) throws SQLException {
        setBoolean(indexOfColumn(name), val);
    }

    public void setByte(String name, byte val) throws SQLException {
        setByte(indexOfColumn(name), val);
    }

    public void setShort(String name, short val) throws SQLException {
        setShort(indexOfColumn(name), val);
    }

    public void setInt(String name, int val) throws SQLException {
        setInt(indexOfColumn(name), val);
    }

    public void setLong(String name, long val) throws SQLException {
        setLong(indexOfColumn(name), val);
    }

    public void setFloat(String name, float val) throws SQLException {
        setFloat(indexOfColumn(name), val);
    }

    public void setDouble(String name, double val) throws SQLException {
        setDouble(indexOfColumn(name), val);
    }

    public void setBigDecimal(String name, BigDecimal val) throws SQLException {
        setBigDecimal(indexOfColumn(name), val);
    }

    public void setString(String name, String val) throws SQLException {
        setString(indexOfColumn(name), val);
    }

    public void setBytes(String name, byte[] val) throws SQLException {
        setBytes(indexOfColumn(name), val);
    }

    public void setDate(String name, Date val) throws SQLException {
        setDate(indexOfColumn(name), val);
    }

    public void setTime(String name, Time val) throws SQLException {
        setTime(indexOfColumn(name), val);
    }

    public void setTimestamp(String name, Timestamp val) throws SQLException {
        setTimestamp(indexOfColumn(name), val);
    }

    public void setAsciiStream(String name, java.io.InputStream val, int length)
            throws SQLException {
        setAsciiStream(indexOfColumn(name), val, length);
    }

    public void setBinaryStream(String name, java.io.InputStream val, int length)
            throws SQLException {
        setBinaryStream(indexOfColumn(name), val, length);
    }

    public void setObject(String name, Object val, int varType, int scale)
            throws SQLException {
        setObject(indexOfColumn(name), val, varType, scale);
    }

    public void setObject(String name, Object val, int varType)
            throws SQLException {
        setObject(indexOfColumn(name), val, varType);
    }

    public void setObject(String name, Object val) throws SQLException {
        setObject(indexOfColumn(name), val);
    }

    public void setCharacterStream(String name, java.io.Reader reader, int length)
            throws SQLException {
        setCharacterStream(indexOfColumn(name), reader, length);
    }

    public void setDate(String name, Date val, Calendar cal)
            throws SQLException {
        setDate(indexOfColumn(name), val, cal);
    }

    public void setTime(String name, Time val, Calendar cal)
            throws SQLException {
        setTime(indexOfColumn(name), val, cal);
    }

    public void setTimestamp(String name, Timestamp val, Calendar cal)
            throws SQLException {
        setTimestamp(indexOfColumn(name), val, cal);
    }

    public void setNull(String name, int varType, String typeName)
            throws SQLException {
        setNull(indexOfColumn(name), varType, typeName);
    }

    /**
     * Name-based getters skip indexOfColumn and outputColumnIndex: outputSet itself matches the
     * name against the columns of the OUT reply.
     */
    public String getString(String name) throws SQLException {
        checkOutputAvailable();
        return outputSet.getString(name);
    }

    public boolean getBoolean(String name) throws SQLException {
        checkOutputAvailable();
        return outputSet.getBoolean(name);
    }

    public byte getByte(String name) throws SQLException {
        checkOutputAvailable();
        return outputSet.getByte(name);
    }

    public short getShort(String name) throws SQLException {
        checkOutputAvailable();
        return outputSet.getShort(name);
    }

    public int getInt(String name) throws SQLException {
        checkOutputAvailable();
        return outputSet.getInt(name);
    }

    public long getLong(String name) throws SQLException {
        checkOutputAvailable();
        return outputSet.getLong(name);
    }

    public float getFloat(String name) throws SQLException {
        checkOutputAvailable();
        return outputSet.getFloat(name);
    }

    public double getDouble(String name) throws SQLException {
        checkOutputAvailable();
        return outputSet.getDouble(name);
    }

    public byte[] getBytes(String name) throws SQLException {
        checkOutputAvailable();
        return outputSet.getBytes(name);
    }

    public Date getDate(String name) throws SQLException {
        checkOutputAvailable();
        return outputSet.getDate(name);
    }

    public Time getTime(String name) throws SQLException {
        checkOutputAvailable();
        return outputSet.getTime(name);
    }

    public Timestamp getTimestamp(String name) throws SQLException {
        checkOutputAvailable();
        return outputSet.getTimestamp(name);
    }

    public Object getObject(String name) throws SQLException {
        checkOutputAvailable();
        return outputSet.getObject(name);
    }

    public BigDecimal getBigDecimal(String name) throws SQLException {
        checkOutputAvailable();
        return outputSet.getBigDecimal(name);
    }

    /**
     * Unlike the index form, which returns null, this one passes the map on to outputSet.
     */
    public Object getObject(String name, java.util.Map map) throws SQLException {
        checkOutputAvailable();
        return outputSet.getObject(name, map);
    }

    /**
     * Returns null without reading outputSet, as the index form does.
     */
    public java.sql.Ref getRef(String name) throws SQLException {
        return null;
    }

    public Blob getBlob(String name) throws SQLException {
        checkOutputAvailable();
        return outputSet.getBlob(name);
    }

    public Clob getClob(String name) throws SQLException {
        checkOutputAvailable();
        return outputSet.getClob(name);
    }

    /**
     * Returns null without reading outputSet.
     */
    public Array getArray(String name) throws SQLException {
        return null;
    }

    public Date getDate(String name, Calendar cal) throws SQLException {
        checkOutputAvailable();
        return outputSet.getDate(name, cal);
    }

    public Time getTime(String name, Calendar cal) throws SQLException {
        checkOutputAvailable();
        return outputSet.getTime(name, cal);
    }

    public Timestamp getTimestamp(String name, Calendar cal) throws SQLException {
        checkOutputAvailable();
        return outputSet.getTimestamp(name, cal);
    }

    /**
     * Returns null without reading outputSet.
     */
    public URL getURL(String name) throws SQLException {
        return null;
    }


    // JDBC 4.x

    public <T> T getObject(int index, Class<T> type) throws SQLException {
        // Uses the same index translation as the other index getters before outputSet converts the
        // value to the requested class.
        checkOutputAvailable();
        return outputSet.getObject(outputColumnIndex(index), type);
    }

    public <T> T getObject(String name, Class<T> type) throws SQLException {
        checkOutputAvailable();
        return outputSet.getObject(name, type);
    }

    public Reader getCharacterStream(int index) throws SQLException {
        checkOutputAvailable();
        return outputSet.getCharacterStream(outputColumnIndex(index));
    }

    public Reader getCharacterStream(String name) throws SQLException {
        checkOutputAvailable();
        return outputSet.getCharacterStream(name);
    }

    /**
     * The N-prefixed getters return the same values as their plain counterparts.
     */
    public String getNString(int index) throws SQLException {
        return getString(index);
    }

    public String getNString(String name) throws SQLException {
        return getString(name);
    }

    public Reader getNCharacterStream(int index) throws SQLException {
        return getCharacterStream(index);
    }

    public Reader getNCharacterStream(String name) throws SQLException {
        return getCharacterStream(name);
    }

    public NClob getNClob(int index) throws SQLException {
        // NClob, SQLXML and RowId values cannot be read; each of these forms throws
        // SQLFeatureNotSupportedException.
        throw new SQLFeatureNotSupportedException("getNClob() is not supported");
    }

    public NClob getNClob(String name) throws SQLException {
        throw new SQLFeatureNotSupportedException("getNClob() is not supported");
    }

    public SQLXML getSQLXML(int index) throws SQLException {
        throw new SQLFeatureNotSupportedException("getSQLXML() is not supported");
    }

    public SQLXML getSQLXML(String name) throws SQLException {
        throw new SQLFeatureNotSupportedException("getSQLXML() is not supported");
    }

    public RowId getRowId(int index) throws SQLException {
        throw new SQLFeatureNotSupportedException("getRowId() is not supported");
    }

    public RowId getRowId(String name) throws SQLException {
        throw new SQLFeatureNotSupportedException("getRowId() is not supported");
    }

    public void setRowId(String name, RowId x) throws SQLException {
        // Binding these types by name uses the same indexOfColumn resolution as the other setters.
        setRowId(indexOfColumn(name), x);
    }

    public void setNString(String name, String value) throws SQLException {
        setNString(indexOfColumn(name), value);
    }

    public void setNCharacterStream(String name, Reader value, long length) throws SQLException {
        setNCharacterStream(indexOfColumn(name), value, length);
    }

    public void setNCharacterStream(String name, Reader value) throws SQLException {
        setNCharacterStream(indexOfColumn(name), value);
    }

    public void setNClob(String name, NClob value) throws SQLException {
        setNClob(indexOfColumn(name), value);
    }

    public void setNClob(String name, Reader reader, long length) throws SQLException {
        setNClob(indexOfColumn(name), reader, length);
    }

    public void setNClob(String name, Reader reader) throws SQLException {
        setNClob(indexOfColumn(name), reader);
    }

    public void setClob(String name, Clob x) throws SQLException {
        setClob(indexOfColumn(name), x);
    }

    public void setClob(String name, Reader reader, long length) throws SQLException {
        setClob(indexOfColumn(name), reader, length);
    }

    public void setClob(String name, Reader reader) throws SQLException {
        setClob(indexOfColumn(name), reader);
    }

    public void setBlob(String name, Blob x) throws SQLException {
        setBlob(indexOfColumn(name), x);
    }

    public void setBlob(String name, java.io.InputStream inputStream, long length) throws SQLException {
        setBlob(indexOfColumn(name), inputStream, length);
    }

    public void setBlob(String name, java.io.InputStream inputStream) throws SQLException {
        setBlob(indexOfColumn(name), inputStream);
    }

    public void setSQLXML(String name, SQLXML xmlObject) throws SQLException {
        setSQLXML(indexOfColumn(name), xmlObject);
    }

    public void setAsciiStream(String name, java.io.InputStream x, long length) throws SQLException {
        setAsciiStream(indexOfColumn(name), x, length);
    }

    public void setAsciiStream(String name, java.io.InputStream x) throws SQLException {
        setAsciiStream(indexOfColumn(name), x);
    }

    public void setBinaryStream(String name, java.io.InputStream x, long length) throws SQLException {
        setBinaryStream(indexOfColumn(name), x, length);
    }

    public void setBinaryStream(String name, java.io.InputStream x) throws SQLException {
        setBinaryStream(indexOfColumn(name), x);
    }

    public void setCharacterStream(String name, Reader reader, long length) throws SQLException {
        setCharacterStream(indexOfColumn(name), reader, length);
    }

    public void setCharacterStream(String name, Reader reader) throws SQLException {
        setCharacterStream(indexOfColumn(name), reader);
    }

}
