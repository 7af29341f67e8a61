/*
 * Prepares an SQL statement once in a server section and runs it with positional parameter values.
 * Each setter builds a DB2Parameter and stores it in parameters by position. executeStatement
 * prepares on first use, or when no section is held, then writes the execute or open-query request
 * followed by SQLDTA and, for LOB values, EXTDTA objects through requestWriter, and reads the
 * reply from replyReader. Statements that the connection's static SQL class holds skip the prepare
 * and use the class's section and description. prepareWithStreams, describeInput and
 * executeStatement open the streams and close them in a finally block; the lower request methods
 * expect the streams to be open.
 */
package hit.db2sql;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.BatchUpdateException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Vector;

/**
 * Db2PreparedStatement
 * A statement that is prepared once on the server (with a describe of its
 * parameters) and executed with the parameter values of DB2Parameter.
 * The values go to the server as SQLDTA (FDODSC descriptor and FDODTA data);
 * LOB values follow as EXTDTA objects.
 */
public class Db2PreparedStatement extends HitStatement implements PreparedStatement
{
	// The statement text, after escape processing
	protected String sql = null;

	// True when the statement is prepared on the server
	protected boolean prepared = false;

	// Parameter markers of a CALL parsed by the driver: count and the position of each one
	protected int placeholderCount = 0;
	/**
	 * The zero-based position of each marker in parameters; positionOf adds one. Only the
	 * constructor for subclasses creates this array, and addPlaceholder needs it.
	 */
	protected int[] placeholderIndexes = null;

	// The parameter values, by position
	protected Vector<DB2Parameter> parameters = new Vector<DB2Parameter>();

	// The pooled statement handed to the application, if any
	PreparedStatementWrapper wrapper = null;

	/**
	 * The text is settled before anything reads it: escape processing, optional white-space
	 * removal and appendCreateTable run in that order, so classifyStatement and runsStatic both
	 * see the final text.
	 */
	Db2PreparedStatement(Db2Connection conn, String sql, int rsType, int rsConcurrency, boolean holdCursor)
		throws SQLException
	{
		super(conn, rsType, rsConcurrency, holdCursor);
		// getMetaData and getParameterMetaData prepare on the server for any mode other than 3, so
		// statements built here are prepared by them.
		executionMode = 2;
		this.sql = escapeProcessing ? conn.nativeSQL(sql) : sql;

		if (conn.getRemoveSqlWhiteSpaces())
			this.sql = ByteArrays.removeWhiteSpaces(this.sql);
		this.sql = appendCreateTable(this.sql);
		classifyStatement(this.sql);

		// SQL that the use_static_sql class holds is not prepared; without deferred prepare
		// other statements are prepared now, else on their first execution
		if (!runsStatic() && !conn.deferPps)
		{
			// A failed prepare throws out of the constructor, so the caller never receives the
			// statement.
			prepareWithStreams();
		}
	}

	Db2PreparedStatement(Db2Connection conn, String sql, int rsType, int rsConcurrency) throws SQLException
	{
		// Holdability comes from the connection's default holdCursor.
		this(conn, sql, rsType, rsConcurrency, conn.holdCursor);
	}

	Db2PreparedStatement(Db2Connection conn, String sql) throws SQLException
	{
		// Forward-only and read-only are the defaults for both result set attributes.
		this(conn, sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	}

	// For subclasses that set the statement text themselves (ProcedureCallStatement)
	Db2PreparedStatement(Db2Connection conn, int rsType, int rsConcurrency, boolean holdCursor)
	{
		super(conn, rsType, rsConcurrency, holdCursor);
		executionMode = 2;
		// Starts with eight slots; once placeholderCount reaches 8, addPlaceholder grows the array
		// to 16.
		placeholderIndexes = new int[8];
	}

	// Holds the values of an updatable result set's row, described by its columns
	Db2PreparedStatement(Db2Connection conn, ColumnMetaData metaData)
	{
		super(conn);
		executionMode = 2;
		// The row's column description also serves as the parameter description.
		lastMetaData = metaData;
		// With prepared set, positionOf uses indexes as given and clearParameters drops every
		// value.
		prepared = true;
	}

	// use_static_sql: SQL the class holds runs in its section of the class's package, described
	// by the class; its info stays locked until close()
	private boolean runsStatic()
	{
		// Without use_static_sql, or when the class does not hold this SQL, info is null and the
		// statement is prepared dynamically.
		Db2StaticSqlInfo info = connection.useStaticSql ? connection.staticSql.getDb2SSInfo(sql) : null;
		// An enabled info is still locked by a statement that has not been closed, so this
		// statement also falls back to a dynamic prepare.
		if (info == null || info.isEnabled())
		{
			return false;
		}
		// The package collection, package name and consistency token are padded to fixed widths of
		// 18, 18 and 8.
		packageCollectionId = ByteArrays.pad(connection.staticSql.getPackageCollectionId(), 18);
		packageName = ByteArrays.pad(connection.staticSql.getPackageName(), 18);
		consistencyToken = ByteArrays.pad(connection.staticSql.getConsToken(), 8);
		// The section number becomes the cursor. prepareWithStreams and executeStatement then find
		// a nonzero cursor with prepared set and skip the prepare. A section number of 0 would
		// make executeStatement allocate a cursor and prepare anyway.
		cursor = info.getSectionNumber();
		lastMetaData = describe(info.columns, info.getColumnCount());
		currentMetaData = describe(info.extendedColumns, info.getExtendedColumnCount());
		// From here on, a second statement with the same text fails the isEnabled test above and
		// is prepared dynamically.
		info.setEnabled(true);
		staticSqlInfo = info;
		cursorClosed = true;
		prepared = true;
		return true;
	}

	// The class's columns of a static statement, as a description from the server would hold them
	private ColumnMetaData describe(Column[] columns, int count)
	{
		ColumnMetaData description = new ColumnMetaData(connection, count);
		for (int i = 0; i < count; i++)
		{
			// This writes the connection's values into the class's own Column objects, so they are
			// overwritten each time a statement describes them. count must not exceed
			// columns.length.
			columns[i].platformType = connection.platformType;
			columns[i].serverCcsid = connection.singleByteCcsid;
			description.addColumn(columns[i]);
		}
		return description;
	}

	// ======================== Parameters ========================

	// A parameter index of the application is the position of its marker
	// unless the markers of a parsed CALL sit between literal values
	int positionOf(int index)
	{
		// Example: with placeholderIndexes {2, 4} and placeholderCount 2, index 1 maps to position
		// 3 and index 2 to position 5. Indexes outside 1..placeholderCount, and every index once
		// the statement is prepared, pass through unchanged.
		if (!prepared && index >= 1 && index <= placeholderCount)
		{
			return placeholderIndexes[index - 1] + 1;
		}
		return index;
	}

	DB2Parameter getParameter(int index) throws SQLException
	{
		int position = positionOf(index);
		// The bounds are checked after mapping. With three values held, getParameter(4) fails even
		// though setParameter(4, p) would succeed.
		if (position < 1 || position > parameters.size())
		{
			throw new SQLException("Invalid parameter index: " + index);
		}
		return parameters.get(position - 1);
	}

	void setParameter(int index, DB2Parameter p) throws SQLException
	{
		// The parameter is traced only at trace level 5 and above.
		if (connection.getTraceLevel() >= 5)
		{
			connection.traceDetail("setParameter(" + index + ", " + p + ")", this);
		}

		int position = positionOf(index);
		if (position < 1)
		{
			throw new SQLException("Invalid parameter index: " + index);
		}
		// Gaps are filled with unset parameters. Example: on an empty vector, setParameter(3, p)
		// adds positions 1, 2 and 3, then replaces the third with p; executing with positions 1
		// and 2 still unset fails in writeParameterData.
		while (parameters.size() < position)
		{
			parameters.add(new DB2Parameter(parameters.size() + 1));
		}
		// The element is replaced rather than the old DB2Parameter being changed, so vectors
		// copied by addBatch keep their values.
		parameters.set(position - 1, p);
	}

	// The parameter of a marker at the given position stays undefined until it is set;
	// room is kept for the position of the next marker
	void addPlaceholder(int position) throws SQLException
	{
		setParameter(position, new DB2Parameter(position));

		// When the array is full it doubles, copying the first placeholderCount entries.
		if (placeholderCount == placeholderIndexes.length)
		{
			int[] grown = new int[placeholderCount * 2];
			System.arraycopy(placeholderIndexes, 0, grown, 0, placeholderCount);
			placeholderIndexes = grown;
		}
	}

	// ======================== Server requests ========================

	// PRPSQLSTT, and DSCSQLSTT when sendPrepare chains the describe; the streams are open
	protected synchronized void prepareOnServer() throws IOException, SQLException
	{
		// The descriptions are cleared first, so a failed prepare leaves none from earlier text
		// behind; recordStatement below receives whatever the reply reading stored.
		currentMetaData = null;
		lastMetaData = null;
		outputDescribed = false;

		sendPrepare(sql);
		// Only a negative sqlCode fails the prepare; zero and positive codes go on to
		// recordStatement.
		replyReader.readNext();

		if (replyReader.sqlCode < 0)
		{
			throw new SQLException(
				"[PREPARE] " + replyReader.getSqlErrorText(),
				replyReader.getSqlState(),
				replyReader.getSqlCode());
		}
		connection.recordStatement(sql, lastMetaData, currentMetaData);
	}

	// Prepares the statement unless that is done, opening the streams for it
	private synchronized void prepareWithStreams() throws SQLException
	{
		// A statement that is already prepared on a section, static ones included, returns here
		// without opening the streams.
		if (prepared && cursor != 0)
		{
			return;
		}
		try
		{
			openStreams();
			if (cursor == 0)
			{
				// A section is allocated only when none is held; a later prepare reuses the same
				// cursor.
				cursor = connection.allocateCursor();
			}
			prepareOnServer();
			// prepared is set only after prepareOnServer returns, so a failed prepare is tried
			// again on the next call.
			prepared = true;
		}
		catch (IOException ioe)
		{
			throw new Db2SqlException(ioe);
		}
		finally
		{
			try
			{
				// The streams are closed whether the prepare succeeded or threw.
				closeStreams();
			}
			catch (IOException ioe)
			{
				throw new SQLException(ioe.getMessage());
			}
		}
	}

	// DSCSQLSTT of the input alone, as sendPrepare chains it; its SQLDARD becomes lastMetaData
	private synchronized void describeInput() throws SQLException
	{
		try
		{
			openStreams();
			// The writer is reset because this describe is a request of its own, not chained to an
			// execute.
			requestWriter.reset();
			useFetchBlock = true;
			// The block mark returned here is closed by endBlock once the describe has been
			// written into it.
			int b = requestWriter.writeHeader(208, 1, 1);
			writeDescribe(cursor);
			requestWriter.endBlock(b);
			sendRequest();
			replyReader.readNext();

			if (replyReader.sqlCode < 0)
			{
				throw new SQLException(
					"[DESCRIBE] " + replyReader.getSqlErrorText(),
					replyReader.getSqlState(),
					replyReader.getSqlCode());
			}
		}
		catch (IOException ioe)
		{
			throw new Db2SqlException(ioe);
		}
		finally
		{
			try
			{
				closeStreams();
			}
			catch (IOException ioe)
			{
				throw new SQLException(ioe.getMessage());
			}
		}
	}

	// Commits the work of an execution whose commit could not be chained to its request
	protected synchronized void postExecute() throws SQLException, IOException
	{
		// executeStatement calls this only after a successful reply, and only for an update under
		// auto-commit that carried LOB values.
		sendCommit();
	}

	// LOB values are sent after the SQLDTA, each one in an EXTDTA object
	private boolean isExternal(DB2Parameter p)
	{
		// A LOB that is null (invalid or dirty) is sent only as a null indicator in FDODTA and
		// gets no EXTDTA object. countExternalData, writeExternalData and the FDODTA lengths all
		// depend on this one test.
		return (p.getSqlType() == Types.BLOB || p.getSqlType() == Types.CLOB) && !p.isInvalid() && !p.isDirty();
	}

	// an empty LOB gives no bytes: a value of length 0 cannot be read from position 1
	private byte[] externalBytes(DB2Parameter p) throws SQLException
	{
		// Example: a CLOB of length 0 gives an empty array, and its EXTDTA object holds only the
		// null indicator byte.
		if ((p.getSqlType() == Types.BLOB ? p.getBlob().length() : p.getClob().length()) == 0)
		{
			return new byte[0];
		}
		// A CLOB is encoded with its own encoding, so the byte count written in FDODTA can differ
		// from its character length.
		return p.getSqlType() == Types.BLOB ? p.getBytes() : CcsidConverter.encodeString(p.getEncoding(), p.getString());
	}

	protected int countExternalData()
	{
		// This count decides, in executeWithParameters, whether the commit can be chained and
		// whether the request is split around the EXTDTA objects.
		int n = 0;
		for (int i = 0; i < parameters.size(); i++)
		{
			if (isExternal(parameters.get(i)))
			{
				n++;
			}
		}
		return n;
	}

	// SQLDTA: the FD:OCA description of the parameters (FDODSC) and their values (FDODTA)
	protected synchronized void writeParameterData(int fmt, int seq) throws IOException, SQLException
	{
		if (connection.getTraceLevel() >= 5)
		{
			connection.log("SQLDTA(" + parameters.size() + ")");
		}

		int count = parameters.size();
		int[] types = new int[count];
		int[] lengths = new int[count];

		// Every parameter is checked before anything is written, so an unset one throws before the
		// request holds a partial SQLDTA.
		for (int i = 0; i < count; i++)
		{
			DB2Parameter p = parameters.get(i);
			if (p.undefined)
			{
				throw new SQLException("Parameter " + (i + 1) + " is not set");
			}

			// the nullable DRDA type; a 4-byte float is a REAL
			types[i] = CodePoints.toDrdaType(p.getSqlType());
			// A JDBC type with no mapping gives 0; the type is then taken from the parameter's
			// flags through TypeMap.
			if (types[i] == 0)
			{
				types[i] = TypeMap.keyOf(TypeMap.forType(p.getFlags() | 1));
			}
			if (types[i] == 0x0B && p.getLength() == 4)
			{
				types[i] = 0x0D;
			}

			if (types[i] == 0x0F || types[i] == 0x11)
			{
				// Precision goes in the high byte and scale in the low byte; for example,
				// precision 10 and scale 2 give (10 << 8) | 2 = 0x0A02.
				lengths[i] = (p.getPrecision() << 8) | p.getScale();
			}
			else if (CodePoints.isLobType(types[i]))
			{
				lengths[i] = 0x8004; // a 4-byte length in FDODTA, the data in EXTDTA
			}
			else
			{
				lengths[i] = p.getLength();
			}
		}

		// The marks nest as header, then the sqldta block, then the descriptor and data blocks;
		// they are closed in the reverse order below.
		int inlineStart = requestWriter.writeHeader(208, fmt, seq);
		int sqldta = requestWriter.beginBlock(9234);

		// FDODSC: at most 84 parameters per descriptor group
		int ls = requestWriter.beginBlock(16);
		// Example: 100 parameters give 99 / 84 + 1 = 2 groups, with n = 84 and then n = 16. For 1
		// to 84 parameters there is one group.
		for (int bi = 0; bi < (count - 1) / 84 + 1; bi++)
		{
			int n = count - (bi * 84) > 84 ? 84 : count - (bi * 84);

			// The group length byte is 3 per parameter plus 3; for n = 84 that is 255, the most
			// one byte can hold.
			requestWriter.writeByte(3 * (n + 1));
			// The first group and the groups after it start with different two-byte prefixes.
			if (bi == 0) {
				requestWriter.writeByte(0x76);
				requestWriter.writeByte(0xD0);
			} else {
				requestWriter.writeByte(0x7F);
				requestWriter.writeByte(0x00);
			}
			for (int i = bi * 84; i < bi * 84 + n; i++)
			{
				requestWriter.writeByte(types[i]);
				requestWriter.writeShort(lengths[i]);
			}
		}
		// A fixed six-byte sequence closes the descriptor after all the groups.
		requestWriter.writeByte(0x06);
		requestWriter.writeByte(0x71);
		requestWriter.writeByte(0xE4);
		requestWriter.writeByte(0xD0);
		requestWriter.writeByte(0x00);
		requestWriter.writeByte(0x01);
		requestWriter.endBlock(ls);

		// FDODTA: the group's null indicator, then per value its null indicator and the value
		ls = requestWriter.beginBlock(5242);
		requestWriter.writeByte(0x00);
		for (int i = 0; i < count; i++)
		{
			DB2Parameter p = parameters.get(i);
			// An invalid or dirty parameter gets only the 0xFF indicator and no value bytes, LOBs
			// included.
			if (p.isInvalid() || p.isDirty())
			{
				requestWriter.writeByte(0xFF);
				continue;
			}
			requestWriter.writeByte(0x00);

			// LOBs are picked here by their DRDA type, while isExternal picks them by their JDBC
			// type. Both must select the same parameters, or the lengths written here will not
			// match the EXTDTA objects.
			if (CodePoints.isLobType(types[i]))
			{
				// Only the byte count goes here; externalBytes is called again in
				// writeExternalData for the data itself.
				requestWriter.writeInt(externalBytes(p).length);
				continue;
			}

			byte[] data = p.readBytes();
			// For a length-prefixed type, a 5-byte value is written as the short 5 followed by its
			// 5 bytes.
			if (TypeMap.isLengthPrefixed(TypeMap.forKey(types[i])))
			{
				requestWriter.writeShort(data.length);
			}
			requestWriter.writeBytes(data);
		}
		requestWriter.endBlock(ls);
		requestWriter.endBlock(sqldta);

		// When encryption is on, the finished sqldta block is taken out of the writer, encrypted,
		// and written back in its place inside the header.
		if ((fmt & 0x0F) == 4)
		{
			byte[] cnv = requestWriter.takeBytes(sqldta);
			connection.startEncryption();
			byte[] encrypted = connection.cipher.encrypt(cnv);
			requestWriter.writeBytes(encrypted);
		}
		requestWriter.endBlock(inlineStart);
	}

	// EXTDTA: one object per LOB value, chained to the next one
	protected synchronized void writeExternalData(int seq) throws IOException, SQLException
	{
		// remaining counts down so that only the last object drops the chaining flags. Example:
		// with three LOBs, the values after decrement are 2, 1 and 0, so the first two headers are
		// chained and the third is not.
		int remaining = countExternalData();
		// Encryption is chosen per connection, in the same way as for the SQLDTA in
		// executeWithParameters.
		int fmt = connection.dataEncryption ? 4 : 3;

		for (int i = 0; i < parameters.size(); i++)
		{
			DB2Parameter p = parameters.get(i);
			if (!isExternal(p))
			{
				continue;
			}

			if (connection.getTraceLevel() >= 5)
			{
				connection.log("EXTDTA(" + (i + 1) + ")");
			}

			int inlineStart = requestWriter.writeHeader(208, --remaining > 0 ? fmt | 0x40 | 0x10 : fmt, seq);
			int ls = requestWriter.beginBlock(5228);
			requestWriter.writeByte(0x00); // null indicator of the nullable LOB
			// externalBytes encodes the value a second time; its length was written earlier in
			// FDODTA.
			requestWriter.writeBytes(externalBytes(p));
			requestWriter.endBlock(ls);

			// Only the EXTDTA block is encrypted, not its header.
			if (fmt == 4)
			{
				byte[] cnv = requestWriter.takeBytes(ls);
				connection.startEncryption();
				byte[] encrypted = connection.cipher.encrypt(cnv);
				requestWriter.writeBytes(encrypted);
			}
			requestWriter.endBlock(inlineStart);
		}
	}

	// OPNQRY or EXCSQLSTT with the parameter values, and the commit when it can be chained
	protected synchronized void executeWithParameters(boolean commit) throws IOException, SQLException
	{
		int external = countExternalData();
		int fmt = connection.dataEncryption ? 4 : 3;
		int seq = 1;

		// During an execution already underway, the writer keeps what it holds and this request is
		// numbered 2; otherwise it starts empty at 1.
		if (inExecution)
			seq = 2;
		else
			requestWriter.reset();

		// The execute or open-query command goes first, in a header chained to the SQLDTA that
		// follows.
		int inlineStart = requestWriter.writeHeader(208, 0x50 | 1, seq);
		if (queryStatement)
		{
			writeOpenQuery();
		}
		else
		{
			writeExecute(cursor);
		}
		requestWriter.endBlock(inlineStart);

		// A commit is never chained to a CALL or a query.
		commit = commit && !isCall && !queryStatement;
		if (external > 0)
		{
			// With LOB values, the SQLDTA carries the same chaining flags as the EXTDTA objects
			// that follow it, and no commit is chained. executeStatement commits after the reply
			// instead.
			writeParameterData(fmt | 0x40 | 0x10, seq);
			// The request is sent before the EXTDTA objects are written, and the second
			// sendRequest below sends those objects.
			sendRequest();
			writeExternalData(seq);
		}
		else
		{
			// Without LOB values, the SQLDTA is chained to the commit only when one is written.
			writeParameterData(commit ? fmt | 0x40 : fmt, seq);
			if (commit)
			{
				// The commit takes the next request number after the execute.
				inlineStart = requestWriter.writeHeader(208, 1, seq + 1);
				writeCommit();
				requestWriter.endBlock(inlineStart);
			}
		}
		sendRequest();
	}

	protected synchronized void executeWithoutParameters(boolean commit) throws IOException, SQLException
	{
		// Without parameters, the command is sent on its own; any commit is handled inside
		// sendExecute.
		if (queryStatement)
			sendOpenQuery();
		else
			sendExecute(commit);
	}

	// Runs the statement; true when it produced a result set
	protected synchronized boolean executeStatement() throws SQLException
	{
		complainIfClosed();
		// The cancel flag is cleared at the start, so a cancel requested before this execution
		// does not carry over into it.
		cancelRequested = false;

		try
		{
			// Results of the previous execution are dropped before anything is sent, so a failure
			// leaves no stale result set or update count.
			resultSet = null;
			updateCount = -1;
			resultSetCount = 0;
			endOfResultSet = false;
			currentRowSet = null;
			outputDescribed = false;

			openStreams();
			// Rows still pending from an earlier open cursor are closed before the section is used
			// again.
			if (hasPendingRows())
			{
				closeCursor();
			}
			currentRowBuffer.reset();

			// a new section holds no prepared statement
			if (cursor == 0)
			{
				cursor = connection.allocateCursor();
				prepared = false;
			}
			// Covers a statement whose prepare was deferred, one that failed earlier, and one that
			// has just received a new section.
			if (!prepared)
			{
				prepareOnServer();
				prepared = true;
			}

			// The auto-commit setting is read once, so the chained commit and the later
			// postExecute follow the same value.
			boolean commit = connection.autoCommit;
			if (parameters.size() > 0)
				executeWithParameters(commit);
			else
				executeWithoutParameters(commit);

			// A CALL reply can hold several result sets, so the whole response is read; other
			// statements read one reply.
			if (isCall)
				replyReader.readResponse();
			else
				replyReader.readNext();

			if (replyReader.sqlCode < 0)
			{
				throw new SQLException(
					"[PREPAREDSTATEMENT-EXECUTE] " + replyReader.getSqlErrorText(),
					replyReader.getSqlState(),
					replyReader.getSqlCode());
			}

			// the commit of an execution with LOB values follows its reply
			if (commit && !queryStatement && !isCall && countExternalData() > 0)
			{
				// This condition matches the case in which executeWithParameters could not chain
				// the commit.
				postExecute();
			}

			if (queryStatement)
			{
				// A query always reports a result set, even when it has no rows.
				resultSet = new Db2ResultSet(this, currentMetaData, maxRows, currentRowBuffer);
				return true;
			}

			if (isCall)
			{
				// A CALL that returned no result sets reports false. Its update count stays at -1,
				// as set above.
				if (resultSetCount == 0)
				{
					return false;
				}

				resultSetIndex = 0;
				// The first result set of the CALL is opened from the per-set arrays the reply
				// filled. endOfResultSet is set at once when the server already closed that set.
				endOfResultSet = !resultSetOpen[resultSetIndex];
				currentMetaData = (ColumnMetaData) metaDataList.elementAt(resultSetIndex);
				if (rowBuffers[resultSetIndex] == null)
				{
					rowBuffers[resultSetIndex] = currentRowBuffer;
				}
				cursorId = queryInstanceIds[resultSetIndex];
				resultSet = new Db2ResultSet(this, currentMetaData, maxRows, rowBuffers[resultSetIndex], resultSetIndex);
				return true;
			}

			// For other statements, the update count is taken from getSqlErrD3 of the reply.
			updateCount = replyReader.getSqlErrD3();
			return false;
		}
		catch (IOException ioe)
		{
			throw new Db2SqlException(ioe);
		}
		finally
		{
			try
			{
				// The streams are closed after both success and failure.
				closeStreams();
			}
			catch (IOException ioe)
			{
				throw new SQLException(ioe.getMessage());
			}
		}
	}

	// ======================== Methods from PreparedStatement ========================

	public synchronized ResultSet executeQuery() throws SQLException
	{
		if (connection.getTraceLevel() >= 2)
		{
			connection.trace("executeQuery()", this);
		}

		// An update is rejected before anything is sent to the server.
		if (isUpdate)
		{
			throw new Db2SqlException(
				"Invalid SQL statement type, executeQuery method can only be used for SQL statements that return at least one result set");
		}
		// The statement has already run when this check fails, so its effects on the server
		// remain.
		if (!executeStatement())
		{
			throw new Db2SqlException("PreparedStatement.executeQuery method produced no result set");
		}

		if (connection.getTraceLevel() >= 2)
		{
			connection.trace("executeQuery() returns " + resultSet, this);
		}
		// executionFinished is reached only on success; any exception above skips it.
		connection.executionFinished();
		return resultSet;
	}

	public synchronized int executeUpdate() throws SQLException
	{
		if (connection.getTraceLevel() >= 2)
		{
			connection.trace("executeUpdate()", this);
		}

		if (queryStatement)
		{
			throw new Db2SqlException(
				"Invalid SQL statement type, executeUpdate method can only be used for SQL statements that do not return a result set");
		}
		// A CALL that returns result sets has run by this point and still throws.
		if (executeStatement())
		{
			throw new Db2SqlException("PreparedStatement.executeUpdate() - produced no update count");
		}

		if (connection.getTraceLevel() >= 2)
		{
			connection.trace("executeUpdate() returns " + updateCount, this);
		}
		connection.executionFinished();
		return updateCount;
	}

	public synchronized boolean execute() throws SQLException
	{
		if (connection.getTraceLevel() >= 2)
		{
			connection.trace("execute()", this);
		}

		boolean isRS = executeStatement();

		if (connection.getTraceLevel() >= 2)
		{
			connection.trace("execute() returns " + isRS, this);
		}
		connection.executionFinished();
		return isRS;
	}

	// A batch entry is a copy of the parameter values
	public void addBatch() throws SQLException
	{
		if (connection.getTraceLevel() >= 2)
		{
			connection.trace("addBatch()", this);
		}

		if (batchStatements == null)
		{
			batchStatements = new Vector();
		}
		// Vector.clone copies the list but not the DB2Parameter objects. Because setParameter
		// replaces elements rather than changing them, later setter calls do not alter an entry
		// already added.
		batchStatements.add(parameters.clone());
	}

	public void addBatch(String sql) throws SQLException
	{
		throw new SQLException("addBatch(String) cannot be used with a PreparedStatement");
	}

	public int[] executeBatch() throws SQLException
	{
		if (connection.getTraceLevel() >= 2)
		{
			connection.trace("executeBatch()", this);
		}

		if (batchStatements == null)
		{
			// Without a prior addBatch, nothing is sent and the result is empty.
			return new int[0];
		}

		Vector sets = batchStatements;
		int[] updateCounts = new int[sets.size()];
		String failureMessages = null;

		try
		{
			for (int j = 0; j < sets.size(); j++)
			{
				// Each entry becomes the statement's current parameters, so after the loop
				// parameters holds the last entry that ran.
				parameters = (Vector<DB2Parameter>) sets.get(j);
				try
				{
					updateCounts[j] = executeUpdate();
				}
				catch (SQLException sqle)
				{
					// A failed entry is counted as EXECUTE_FAILED.
					updateCounts[j] = EXECUTE_FAILED;
					if (!connection.getBatchExecuteContinue())
					{
						// Example: if entry 2 of 5 fails, the exception carries three counts, [c0,
						// c1, EXECUTE_FAILED], and entries 3 and 4 never run.
						int[] countsSoFar = new int[j + 1];
						System.arraycopy(updateCounts, 0, countsSoFar, 0, countsSoFar.length);
						throw new BatchUpdateException(sqle.getMessage(), sqle.getSQLState(), sqle.getErrorCode(), countsSoFar);
					}
					// With batch-execute-continue, messages are joined with no separator and
					// thrown once every entry has run.
					failureMessages = (failureMessages == null) ? sqle.getMessage() : failureMessages + sqle.getMessage();
				}
			}
		}
		finally
		{
			// The batch is cleared even when an entry throws.
			clearBatch();
		}

		if (failureMessages != null)
		{
			// Here the counts cover every entry, with EXECUTE_FAILED at each one that failed.
			throw new BatchUpdateException(failureMessages, updateCounts);
		}
		return updateCounts;
	}

	public void clearParameters() throws SQLException
	{
		if (connection.getTraceLevel() >= 2)
		{
			connection.trace("clearParameters()", this);
		}

		// the literal values of a parsed CALL stay, its markers become undefined again
		if (prepared || placeholderCount == 0)
		{
			// The vector is emptied, so the next execution sends no parameters at all unless the
			// setters are called again.
			parameters.clear();
		}
		else
		{
			for (int i = 1; i <= placeholderCount; i++)
			{
				// setParameter maps i through positionOf, so only the marker positions are reset
				// and the literal values between them stay.
				setParameter(i, new DB2Parameter(i));
			}
		}
	}

	public ResultSetMetaData getMetaData() throws SQLException
	{
		// a CALL that ProcedureCallStatement parsed itself is not prepared: it answers from what it holds
		if (executionMode != 3)
		{
			prepareWithStreams();
		}

		// Only a query has a result set description; for any other statement null is returned,
		// even after a successful prepare.
		ResultSetMetaData md = queryStatement ? currentMetaData : null;
		if (connection.getTraceLevel() >= 2)
		{
			connection.trace("getMetaData() returns " + md, this);
		}
		return md;
	}

	public ParameterMetaData getParameterMetaData() throws SQLException
	{
		if (executionMode != 3)
		{
			prepareWithStreams();
			// without auto_type_conversion the prepare brought no input description
			if (hasParameterMarkers && lastMetaData == null)
			{
				describeInput();
			}
		}

		// The metadata object reads from this statement itself.
		ParameterMetaData md = new ParameterMetaDataImpl(this);
		if (connection.getTraceLevel() >= 2)
		{
			connection.trace("getParameterMetaData() returns " + md, this);
		}
		return md;
	}

	// ======================== Setting parameters ========================

	// A DB2Parameter encodes its value when it is built, reading a stream value then;
	// an IOException of that becomes an SQLException
	private interface ParameterValue
	{
		/**
		 * Each setter passes a lambda that builds the parameter; setValue calls it at once, so
		 * stream values are read during the setter call.
		 */
		DB2Parameter encode() throws IOException;
	}

	private void setValue(int index, ParameterValue value) throws SQLException
	{
		try
		{
			// An IOException raised while reading a stream value reaches the caller as a
			// Db2SqlException.
			setParameter(index, value.encode());
		}
		catch (IOException ioe)
		{
			throw new Db2SqlException(ioe);
		}
	}

	public void setNull(int index, int sqlType) throws SQLException
	{
		// platformType is passed to each parameter constructor, as the setters do.
		int extra = connection.platformType;
		try
		{
			switch (sqlType)
			{
			case Types.BIT:
			case Types.BOOLEAN:
				// The primitive types use the same constructors as their setters, with true where
				// the setters pass false.
				setParameter(index, new DB2Parameter(index, false, true, extra));
				break;
			case Types.TINYINT:
				setParameter(index, new DB2Parameter(index, (byte) 0, true, extra));
				break;
			case Types.SMALLINT:
				setParameter(index, new DB2Parameter(index, (short) 0, true, extra));
				break;
			case Types.INTEGER:
				setParameter(index, new DB2Parameter(index, 0, true, extra));
				break;
			case Types.BIGINT:
				setParameter(index, new DB2Parameter(index, 0L, true, extra));
				break;
			case Types.REAL:
				setParameter(index, new DB2Parameter(index, 0.0f, true, extra));
				break;
			case Types.FLOAT:
			case Types.DOUBLE:
				setParameter(index, new DB2Parameter(index, 0.0d, true, extra));
				break;
			case Types.DECIMAL:
			case Types.NUMERIC:
				// Object types pass a typed null, which selects the constructor for that type.
				setParameter(index, new DB2Parameter(index, (BigDecimal) null, extra));
				break;
			case Types.DATE:
				setParameter(index, new DB2Parameter(index, (Date) null, connection.ccsid, extra, null));
				break;
			case Types.TIME:
				setParameter(index, new DB2Parameter(index, (Time) null, connection.ccsid, extra, null));
				break;
			case Types.TIMESTAMP:
				setParameter(index, new DB2Parameter(index, (Timestamp) null, connection.ccsid, extra, null));
				break;
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
				setParameter(index, new DB2Parameter(index, (byte[]) null, extra));
				break;
			case Types.BLOB:
				setParameter(index, new DB2Parameter(index, (Blob) null, extra));
				break;
			case Types.CLOB:
				setParameter(index, new DB2Parameter(index, (Clob) null, connection.ccsid, extra));
				break;
			default:
				// Every type not listed, such as CHAR or VARCHAR, is sent as a null string.
				setParameter(index, new DB2Parameter(index, (String) null, connection.ccsid, extra));
				break;
			}
		}
		catch (IOException ioe)
		{
			throw new Db2SqlException(ioe);
		}
	}

	public void setNull(int index, int sqlType, String typeName) throws SQLException
	{
		// The type name is not used.
		setNull(index, sqlType);
	}

	public void setBoolean(int index, boolean x) throws SQLException
	{
		// index and x are captured by the lambda; connection.platformType is read when setValue
		// calls it.
		setValue(index, () -> new DB2Parameter(index, x, false, connection.platformType));
	}

	public void setByte(int index, byte x) throws SQLException
	{
		setValue(index, () -> new DB2Parameter(index, x, false, connection.platformType));
	}

	public void setShort(int index, short x) throws SQLException
	{
		setValue(index, () -> new DB2Parameter(index, x, false, connection.platformType));
	}

	public void setInt(int index, int x) throws SQLException
	{
		setValue(index, () -> new DB2Parameter(index, x, false, connection.platformType));
	}

	public void setLong(int index, long x) throws SQLException
	{
		setValue(index, () -> new DB2Parameter(index, x, false, connection.platformType));
	}

	public void setFloat(int index, float x) throws SQLException
	{
		setValue(index, () -> new DB2Parameter(index, x, false, connection.platformType));
	}

	public void setDouble(int index, double x) throws SQLException
	{
		setValue(index, () -> new DB2Parameter(index, x, false, connection.platformType));
	}

	public void setBigDecimal(int index, BigDecimal x) throws SQLException
	{
		setValue(index, () -> new DB2Parameter(index, x, connection.platformType));
	}

	public void setString(int index, String x) throws SQLException
	{
		setValue(index, () -> new DB2Parameter(index, x, connection.ccsid, connection.platformType));
	}

	public void setBytes(int index, byte[] x) throws SQLException
	{
		setValue(index, () -> new DB2Parameter(index, x, connection.platformType));
	}

	public void setDate(int index, Date x, Calendar cal) throws SQLException
	{
		setValue(index, () -> new DB2Parameter(index, x, connection.ccsid, connection.platformType, cal));
	}

	public void setDate(int index, Date x) throws SQLException
	{
		setDate(index, x, null);
	}

	public void setTime(int index, Time x, Calendar cal) throws SQLException
	{
		setValue(index, () -> new DB2Parameter(index, x, connection.ccsid, connection.platformType, cal));
	}

	public void setTime(int index, Time x) throws SQLException
	{
		setTime(index, x, null);
	}

	public void setTimestamp(int index, Timestamp x, Calendar cal) throws SQLException
	{
		setValue(index, () -> new DB2Parameter(index, x, connection.ccsid, connection.platformType, cal));
	}

	public void setTimestamp(int index, Timestamp x) throws SQLException
	{
		setTimestamp(index, x, null);
	}

	// ASCII bytes, converted to the connection's encoding
	public void setAsciiStream(int index, InputStream x, int length) throws SQLException
	{
		setValue(index, () -> new DB2Parameter(index, x, length, connection.ccsid, false, connection.platformType));
	}

	// UTF-16 bytes, converted to the connection's encoding
	public void setUnicodeStream(int index, InputStream x, int length) throws SQLException
	{
		setValue(index, () -> new DB2Parameter(index, x, length, connection.ccsid, true, connection.platformType));
	}

	public void setBinaryStream(int index, InputStream x, int length) throws SQLException
	{
		setValue(index, () -> new DB2Parameter(index, x, length, connection.platformType));
	}

	// with stream_as_clob the reader's characters go as a CLOB
	public void setCharacterStream(int index, Reader reader, int length) throws SQLException
	{
		// With stream_as_clob, the reader is wrapped as a CharClob and takes the setClob path, so
		// a CLOB value is later sent as EXTDTA unless it is null.
		if (connection.streamAsClob)
			setClob(index, new CharClob(reader, length));
		else
			setValue(index, () -> new DB2Parameter(index, reader, length, connection.ccsid, connection.platformType));
	}

	public void setBlob(int index, Blob x) throws SQLException
	{
		setValue(index, () -> new DB2Parameter(index, x, connection.platformType));
	}

	public void setClob(int index, Clob x) throws SQLException
	{
		setValue(index, () -> new DB2Parameter(index, x, connection.ccsid, connection.platformType));
	}

	public void setObject(int index, Object x) throws SQLException
	{
		// A null with no type given is sent as a null VARCHAR. Any class not listed below throws.
		if (x == null)
			setNull(index, Types.VARCHAR);
		else if (x instanceof String)
			setString(index, (String) x);
		else if (x instanceof BigDecimal)
			setBigDecimal(index, (BigDecimal) x);
		else if (x instanceof Boolean)
			setBoolean(index, ((Boolean) x).booleanValue());
		else if (x instanceof Byte)
			setByte(index, ((Byte) x).byteValue());
		else if (x instanceof Short)
			setShort(index, ((Short) x).shortValue());
		else if (x instanceof Integer)
			setInt(index, ((Integer) x).intValue());
		else if (x instanceof Long)
			setLong(index, ((Long) x).longValue());
		else if (x instanceof Float)
			setFloat(index, ((Float) x).floatValue());
		else if (x instanceof Double)
			setDouble(index, ((Double) x).doubleValue());
		else if (x instanceof byte[])
			setBytes(index, (byte[]) x);
		else if (x instanceof Date)
			setDate(index, (Date) x);
		else if (x instanceof Time)
			setTime(index, (Time) x);
		else if (x instanceof Timestamp)
			setTimestamp(index, (Timestamp) x);
		else if (x instanceof Blob)
			setBlob(index, (Blob) x);
		else if (x instanceof Clob)
			setClob(index, (Clob) x);
		else
			throw new Db2SqlException("Unsupported object type: " + x.getClass().getName());
	}

	// Converts the value to the target SQL type
	public void setObject(int index, Object x, int targetSqlType) throws SQLException
	{
		// A null value takes the target type, through setNull.
		if (x == null)
		{
			setNull(index, targetSqlType);
			return;
		}

		try
		{
			switch (targetSqlType)
			{
			case Types.BIT:
			case Types.BOOLEAN:
				// Booleans map directly; other values are true when their numeric value is
				// nonzero. Example: "0.0" gives false and "-3" gives true.
				setBoolean(index, x instanceof Boolean ? ((Boolean) x).booleanValue() : new BigDecimal(x.toString()).signum() != 0);
				return;
			case Types.TINYINT:
				// The BigDecimal narrowing wraps values out of range. Example: 300 as TINYINT
				// gives the byte 44.
				setByte(index, new BigDecimal(x.toString()).byteValue());
				return;
			case Types.SMALLINT:
				setShort(index, new BigDecimal(x.toString()).shortValue());
				return;
			case Types.INTEGER:
				// Fractions are truncated. Example: "12.7" as INTEGER gives 12.
				setInt(index, new BigDecimal(x.toString()).intValue());
				return;
			case Types.BIGINT:
				setLong(index, new BigDecimal(x.toString()).longValue());
				return;
			case Types.REAL:
				setFloat(index, new BigDecimal(x.toString()).floatValue());
				return;
			case Types.FLOAT:
			case Types.DOUBLE:
				setDouble(index, new BigDecimal(x.toString()).doubleValue());
				return;
			case Types.DECIMAL:
			case Types.NUMERIC:
				setBigDecimal(index, x instanceof BigDecimal ? (BigDecimal) x : new BigDecimal(x.toString()));
				return;
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
				setString(index, x.toString());
				return;
			case Types.DATE:
				setDate(index, x instanceof Date ? (Date) x : Date.valueOf(x.toString()));
				return;
			case Types.TIME:
				setTime(index, x instanceof Time ? (Time) x : Time.valueOf(x.toString()));
				return;
			case Types.TIMESTAMP:
				setTimestamp(index, x instanceof Timestamp ? (Timestamp) x : Timestamp.valueOf(x.toString()));
				return;
			default:
				// For any other target type, the value is set by its own class and the target is
				// ignored.
				setObject(index, x);
			}
		}
		catch (IllegalArgumentException e)
		{
			// NumberFormatException, thrown by new BigDecimal, and the failures of the valueOf
			// date methods are both IllegalArgumentExceptions, so both end here.
			throw new Db2SqlException("Invalid data conversion");
		}
	}

	public void setObject(int index, Object x, int targetSqlType, int scale) throws SQLException
	{
		if (x != null && (targetSqlType == Types.DECIMAL || targetSqlType == Types.NUMERIC))
		{
			try
			{
				BigDecimal bd = x instanceof BigDecimal ? (BigDecimal) x : new BigDecimal(x.toString());
				// The value is rounded half up to the scale. Example: 2.345 with scale 2 gives
				// 2.35. For any other type, the scale is ignored.
				setBigDecimal(index, bd.setScale(scale, BigDecimal.ROUND_HALF_UP));
			}
			catch (NumberFormatException e)
			{
				throw new Db2SqlException("Invalid data conversion");
			}
			return;
		}
		setObject(index, x, targetSqlType);
	}

	public void setRef(int index, Ref x) throws SQLException
	{
		throw new SQLFeatureNotSupportedException("setRef() is not supported");
	}

	public void setArray(int index, Array x) throws SQLException
	{
		throw new SQLFeatureNotSupportedException("setArray() is not supported");
	}

	public void setURL(int index, URL x) throws SQLException
	{
		throw new SQLFeatureNotSupportedException("setURL() is not supported");
	}

	// ======================== JDBC 4.x ========================

	public void setRowId(int index, RowId x) throws SQLException
	{
		throw new SQLFeatureNotSupportedException("setRowId() is not supported");
	}

	public void setNString(int index, String value) throws SQLException
	{
		setString(index, value);
	}

	public void setNCharacterStream(int index, Reader value, long length) throws SQLException
	{
		// The long length is narrowed with a cast. Example: 4294967301 becomes 5. The same cast is
		// used in the other long-length overloads below.
		setCharacterStream(index, value, (int) length);
	}

	public void setNClob(int index, NClob value) throws SQLException
	{
		// NClob extends Clob, so the value takes the ordinary CLOB path.
		setClob(index, value);
	}

	public void setClob(int index, Reader reader, long length) throws SQLException
	{
		setCharacterStream(index, reader, (int) length);
	}

	public void setBlob(int index, InputStream inputStream, long length) throws SQLException
	{
		setBinaryStream(index, inputStream, (int) length);
	}

	public void setNClob(int index, Reader reader, long length) throws SQLException
	{
		setCharacterStream(index, reader, (int) length);
	}

	public void setSQLXML(int index, SQLXML xmlObject) throws SQLException
	{
		throw new SQLFeatureNotSupportedException("setSQLXML() is not supported");
	}

	public void setAsciiStream(int index, InputStream x, long length) throws SQLException
	{
		setAsciiStream(index, x, (int) length);
	}

	public void setBinaryStream(int index, InputStream x, long length) throws SQLException
	{
		setBinaryStream(index, x, (int) length);
	}

	public void setCharacterStream(int index, Reader reader, long length) throws SQLException
	{
		setCharacterStream(index, reader, (int) length);
	}

	public void setAsciiStream(int index, InputStream x) throws SQLException
	{
		// Every stream setter without a length throws, as the string is read or encoded when the
		// parameter is built.
		throw new SQLFeatureNotSupportedException("setAsciiStream() without a length is not supported");
	}

	public void setBinaryStream(int index, InputStream x) throws SQLException
	{
		throw new SQLFeatureNotSupportedException("setBinaryStream() without a length is not supported");
	}

	public void setCharacterStream(int index, Reader reader) throws SQLException
	{
		throw new SQLFeatureNotSupportedException("setCharacterStream() without a length is not supported");
	}

	public void setNCharacterStream(int index, Reader value) throws SQLException
	{
		throw new SQLFeatureNotSupportedException("setNCharacterStream() without a length is not supported");
	}

	public void setClob(int index, Reader reader) throws SQLException
	{
		throw new SQLFeatureNotSupportedException("setClob() without a length is not supported");
	}

	public void setBlob(int index, InputStream inputStream) throws SQLException
	{
		throw new SQLFeatureNotSupportedException("setBlob() without a length is not supported");
	}

	public void setNClob(int index, Reader reader) throws SQLException
	{
		throw new SQLFeatureNotSupportedException("setNClob() without a length is not supported");
	}
}
