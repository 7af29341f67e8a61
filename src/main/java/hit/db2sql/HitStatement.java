/*
 * Implements a JDBC Statement that exchanges requests and replies with the database server over
 * the connection's socket. Nearly every operation follows the same pattern: openStreams, build one
 * or more chained parts in requestWriter, send them with sendRequest, read the reply through a
 * fresh ReplyProcessor and check its sqlCode, then closeStreams in a finally block.
 * executeInternal classifies the SQL as a query, a CALL or an update and takes one of three paths:
 * prepare plus open-query, prepare plus execute, or a batch sent through sendBatch. fetchData,
 * scrollFetchData and the other fetch methods pull further row blocks for Db2ResultSet, and
 * bindPackage declares the package's cursor, CALL and LOB sections. Fields such as cursor,
 * cursorId, currentMetaData and the per-result-set arrays are shared between these methods, so
 * requests and reply reads must stay in order.
 */
package hit.db2sql;

import java.io.DataInputStream;
import java.io.IOException;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.Vector;

/**
 * HitStatement
 * Here, all major functions that do data requests are implemented.
 * They create the outgoing packages using DB2OutputStream and
 * read the incoming answer using ReplyProcessor.
 * Query, insert and update is implemented in here
 */
public class HitStatement extends BaseHandler implements Statement
{

	// Concurrency, scroll type and updatability
	protected boolean scrollSensitive; // resultSetType != TYPE_FORWARD_ONLY
	/**
	 * Becomes true only on version8OrLater servers. On older servers the constructor forces
	 * read-only concurrency instead.
	 */
	protected boolean updatable; // resultSetConcurrency == CONCUR_UPDATABLE
	/**
	 * These can differ from the values the caller asked for, because the constructor downgrades or
	 * promotes them and adds a warning. The getters report the adjusted values.
	 */
	protected int resultSetType, resultSetConcurrency;

	// Batch
	// String elements added with addBatch
	protected Vector batchStatements = null;

	// Reference to the connection object
	protected Db2Connection connection = null;

	// Streams for requests and replys
	protected Db2InputStream   inputBuffer  = null;
	/**
	 * A new one is created by every openStreams and set to null by closeStreams, so it is usable
	 * only between those two calls.
	 */
	protected ReplyProcessor   replyReader    = null;
	/**
	 * Created on the first openStreams and only reopened after that. Every request is built here
	 * and sent by sendRequest.
	 */
	protected DB2OutputStream  requestWriter = null;

	/**
	 * Set by a query, or by a CALL that returns result sets. Cleared at the start of each
	 * execution and after a successful close. While it is non-null, getUpdateCount reports -1.
	 */
	protected Db2ResultSet resultSet = null;

	/**
	 * Number of result sets a CALL returned. It is zero for plain queries, and zero selects the
	 * section-based paths in closeCursor, writeContinueQuery and hasPendingRows.
	 */
	protected int resultSetCount = 0;
	/**
	 * Position of the exposed CALL result set. It starts at 0 after the CALL, and getMoreResults
	 * advances it by one.
	 */
	protected int resultSetIndex = 0;
	/**
	 * -1 means no update count. executeInternal fills it from the reply after a statement that is
	 * neither a query nor a CALL.
	 */
	protected int updateCount = -1;
	protected int sectionNumber = 0;
	protected int protocolLevel = 11;
	/**
	 * When true, the next executeInternal or closeStatement sends a close-query for this section
	 * before reusing it. closeCursor clears it after the reply is read.
	 */
	protected boolean needsCursorClose = false;
	// Release the cursor as soon as the server reports the end of the query
	protected boolean autoReleaseCursor = false;
	/**
	 * Column description of the current result. It is nulled at each execution, and while it is
	 * null computeFetchBufferSize falls back to 32767. A LOB column count above zero makes fetches
	 * send an output override.
	 */
	protected ColumnMetaData currentMetaData = null;
	protected ColumnMetaData lastMetaData = null;
	protected Vector resultSetSections = null;
	protected Vector metaDataList = null;
	/**
	 * One flag per CALL result set, indexed like metaDataList. A false flag sets endOfResultSet
	 * when that result set is exposed, so fetchData sends nothing for it.
	 */
	protected boolean[] resultSetOpen = null;
	protected String[] cursorNames = null;
	/**
	 * Row buffer per CALL result set. Empty slots are filled lazily: the first one with
	 * currentRowBuffer, later ones with new 1000-byte buffers.
	 */
	protected Db2InputStream[] rowBuffers = null;
	/**
	 * Per-result-set ids that are copied into cursorId and sent with continue requests for that
	 * result set.
	 */
	protected byte[][] queryInstanceIds = null;
	/**
	 * Set as the last constructor step. closeStatement does nothing while it is false.
	 */
	protected boolean initialized = false;

	// Kind of the current SQL statement
	protected boolean queryStatement = false;
	/**
	 * After classifyStatement, exactly one of queryStatement, isCall and isUpdate is true.
	 */
	protected boolean isUpdate = false;
	protected boolean isCall = false;
	/**
	 * Decided in sendPrepare. When true, a describe part with correlation id 2 is chained after
	 * the SQL text.
	 */
	protected boolean useFetchBlock = false;

	protected boolean hasParameterMarkers = false;
	/**
	 * Zero means not yet computed. The first request that needs the size calls
	 * computeFetchBufferSize, and the result is then reused by every later request of this
	 * statement.
	 */
	protected int fetchBufferSize = 0;
	/**
	 * When non-zero, computeFetchBufferSize sizes the buffer for this many rows instead of for a
	 * single row.
	 */
	protected int rowsPerFetch = 0;
	protected int fetchSize = 0;
	protected int isolationLevel;
	/**
	 * Set by executeInternal. While true, sendPrepare leaves its parts unsent, and sendOpenQuery
	 * or sendExecute append to the same request, so prepare and open or execute travel together.
	 */
	protected boolean inExecution = false;
	/**
	 * When true, releaseCursor leaves the section alone and close disables staticSqlInfo.
	 */
	protected boolean cursorClosed = false;

	protected boolean queryTimedOut = false;

	protected boolean aborted = false;
	protected Db2StaticSqlInfo staticSqlInfo;

	// Information describing the local package
	protected String packageCollectionId;
	protected String packageName;
	protected String consistencyToken;

	/**
	 * Chooses the package name in the constructor. In close, it also forces a close-query for a
	 * cursor that still has pending rows.
	 */
	protected boolean withHold;

	// Query instance id of the open cursor
	protected byte[] cursorId;

	/**
	 * Rows per block for scrollable cursors on version8OrLater servers. setFetchSize keeps it
	 * between 1 and 1000, and it defaults to 64.
	 */
	protected int blockSize = 64;
	/**
	 * Row count sent in writeOpenQuery, which is blockSize capped by maxRows. scrollFetchData and
	 * setRowPosition reuse it as their window size.
	 */
	protected int currentBlockRows;
	protected Vector currentRowSet;

	/**
	 * The constructor sets this to 1. sendPrepare chains a describe only in modes 2 and 3.
	 */
	protected int executionMode;

	// Can be set by user on per statement level
	protected int queryTimeout;

	// Buffer for the rows of the current result set
	protected Db2InputStream	currentRowBuffer;

	protected Db2InputStream	lastRowBuffer = null;

	protected HitStatement lobStatement = null;

	// Connection listener for multi connection
	ConnectionListener connectionListener = null;

	// Did describe output verb already
	protected boolean outputDescribed = false;

	// Batch
	protected boolean batchExecuting = false;
	/**
	 * Allocated with one slot per queued statement just before a batch is sent. executeBatch
	 * returns it on the single-request path.
	 */
	protected int[] batchUpdateCounts = null;
	protected int batchFailureIndex = 0;
	/**
	 * Cleared before a batch is sent. If it is non-null after the reply is read, executeInternal
	 * turns it into a BatchUpdateException.
	 */
	protected SQLException batchError = null;

	/**
	 * Reset at the start of every executeInternal. While true, a second cancel returns at once and
	 * getMoreResults returns false.
	 */
	protected boolean cancelRequested = false;

	protected boolean xmlFetchMode = false;

	/**
	 * Only stored and returned. Negative values are rejected and zero is accepted.
	 */
	private int maxFieldSize = 0; // byte
	/**
	 * Zero means no limit. It is passed to each Db2ResultSet, caps currentBlockRows, and caps the
	 * row count in computeFetchBufferSize.
	 */
	protected int maxRows = 0;
	protected boolean escapeProcessing = true;

	/**
	 * When true, fetchData returns null without sending anything.
	 */
	protected boolean endOfResultSet = false;

	// standard initialization
	HitStatement(Db2Connection conn, int rsType, int rsConcurrency, boolean holdCursor)
	{
		// Copy parameters to local variables
		connection = conn;
		
		//if connection is in multi-mode, listens for connection termination exceptions.
		//On receiving one, tries to reconnect.
		if (connection.standalone)
		{
			// Only standalone connections hand over their listener. sendRequest then refuses to
			// send while the listener reports failure, and it reconnects after a send error.
			connectionListener = connection.connectionListener;
		}
			
		queryTimeout = connection.queryTimeout;
		isolationLevel = connection.isolationLevel;
		packageCollectionId = connection.packageCollectionId;
		consistencyToken = connection.consistencyToken;
		withHold = holdCursor;
		// The package name depends on holdability, so it can only be chosen after withHold is set.
		packageName = connection.selectPackageName(withHold);
		resultSetType = rsType; // TYPE_FORWARD_ONLY, TYPE_SCROLL_INSENSITIVE, TYPE_SCROLL_SENSITIVE
		resultSetConcurrency = rsConcurrency; // CONCUR_READ_ONLY, CONCUR_UPDATABLE

		// Initialize local variables
		updatable = false;
		scrollSensitive = false;
		executionMode = 1;

		// On version8OrLater servers, any type other than forward-only makes the cursor
		// scrollable. An updatable, scroll-insensitive request is promoted to sensitive with a
		// warning, so TYPE_SCROLL_INSENSITIVE with CONCUR_UPDATABLE ends up as
		// TYPE_SCROLL_SENSITIVE and updatable.
		if (connection.version8OrLater)
		{
			if (resultSetType != ResultSet.TYPE_FORWARD_ONLY)
			{
				scrollSensitive = true;
			}
			if (resultSetConcurrency == ResultSet.CONCUR_UPDATABLE)
			{
				updatable = true;
			
				// look if needs to force INSENSITIVE to SENSITIVE
				if (scrollSensitive && resultSetType != ResultSet.TYPE_SCROLL_SENSITIVE)
				{
					resultSetType = ResultSet.TYPE_SCROLL_SENSITIVE;
					connection.addWarning(
						"Scroll insensitive updatable result set is not supported by database, "
							+ "SENSITIVE will be used",
						this);
				}
			}
		}
		else
		{
			// On older servers, updatable concurrency drops to read-only and any scrollable type
			// becomes TYPE_SCROLL_INSENSITIVE. Each change adds a warning to the connection, so
			// TYPE_SCROLL_SENSITIVE with CONCUR_UPDATABLE gives two warnings.
			if (resultSetConcurrency != ResultSet.CONCUR_READ_ONLY)
			{
				resultSetConcurrency = ResultSet.CONCUR_READ_ONLY;
				connection.addWarning("Updatable result set is not supported by database, READONLY will be used", this);
			}
			if (resultSetType != ResultSet.TYPE_FORWARD_ONLY)
			{
				scrollSensitive = true;
			
				if (resultSetType != ResultSet.TYPE_SCROLL_INSENSITIVE)
				{
					resultSetType = ResultSet.TYPE_SCROLL_INSENSITIVE;
					connection.addWarning(
						"Scroll sensitive result set is not supported by database, " + "INSENSITIVE will be used",
						this);
				}
			}
		}

		// Set last, so closeStatement treats an object whose constructor did not finish as having
		// nothing to close.
		initialized = true;
	}

	// Uses the connection's default holdability
	HitStatement(Db2Connection conn, int rsType, int rsConcurrency)
	{
		// Holdability is taken from the connection's holdCursor setting.
		this(conn, rsType, rsConcurrency, conn.holdCursor);
	}

	// This constructor has the minimal set of features:
	// Read only, forward only
	HitStatement(Db2Connection conn)
	{
		this(conn, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	}

	// ================= Handling Streams and Packages ======================

    /**
     * Closes the streams if they exist.
     */
    public synchronized void closeStreams() throws IOException {
		// The writer is closed under the connection's I/O lock, which openStreams also holds while
		// it creates or reopens the writer and switches the section.
		synchronized (connection.ioLock)
    	{ if (requestWriter != null) {
      	requestWriter.close();
    	}
    	}
    	if (inputBuffer != null)
    	{
		inputBuffer.close();
    	}
    	// set replyReader to null to cause an error if we use it without opening it
    	replyReader = null;
    }

    /**
     * Opens the streams (or reopens existing ones), sends the pending request
     * and prepares the reply reader.
     */
    public synchronized void openStreams() throws IOException {
	  // Creating or reusing the writer and switching the section both happen under the connection
	  // I/O lock. The pending request is sent after that lock is released.
	  synchronized (connection.ioLock)
      { if (requestWriter == null)
  		{
			// Only the first call creates the writer and the two buffers. Later calls keep
			// currentRowBuffer and whatever rows it holds.
			requestWriter = new DB2OutputStream(this, connection.ccsid);
			inputBuffer = new Db2InputStream();

			// row buffer shared by all methods that retrieve data from this statement
			currentRowBuffer = new Db2InputStream(1000);
  		}
  		else
  		{
			requestWriter.reopen(); // just reset existing streams
  		}

		connection.switchSection(requestWriter);
      }
      // The request goes out before the reply stream is attached, and every reply is read through
      // the ReplyProcessor built just below.
      sendRequest();

      // create new reply stream
	  inputBuffer.source = new DataInputStream(connection.socketExtras.getInputStream());
	  // Built over the reply buffer, whose source is the connection socket's input stream, and
	  // bound to this statement.
	  replyReader = new ReplyProcessor(inputBuffer, this);

      // pass the query timeout to the connection
      connection.setTimeout(queryTimeout);
    }

	// ======================== Cursor management ========================

	/** releases a cursor */
	protected synchronized void releaseCursor(int section)
    {
		// Does nothing once cursorClosed is set. Otherwise the connection frees the section and
		// cursor drops to 0, which executeInternal and close later test to decide whether to
		// allocate or release.
		if (!cursorClosed)
		{
			connection.releaseCursor(section);
			cursor = 0;
		}
    }

	// ======================== Creating and closing Statements ========================
    public synchronized ResultSet executeQuery(String sql) throws SQLException
  {
	  if (connection.getTraceLevel() >= 2)
	  {
	  	connection.trace("executeQuery(\"" + sql + "\")", this);
	  }

      // verify that this is not an update statement
      classifyStatement(sql);
      // Only statements classified as updates are rejected before anything is sent, so queries and
      // CALLs pass. executeInternal classifies again after escape processing.
      if (isUpdate) {
		  throw new Db2SqlException(
			  "Invalid SQL statement type, executeQuery method can only be used for SQL statements that return at least one result set");
      }

      // True means a result set was produced. A CALL that returns no result set reaches the
      // exception below.
      boolean isResultSet = executeInternal(sql);
      if (isResultSet) {
	  	if (connection.getTraceLevel() >= 2)
	  	{
			connection.trace("executeQuery(sql) returns " + resultSet, this);
	  	}
		// Reached only on success. A thrown exception skips executionFinished.
		connection.executionFinished();
		return this.resultSet;
      }
   	  else
      {
	  	throw new Db2SqlException("Statement.executeQuery method produced no result set");
      }
    }

    public synchronized int executeUpdate(String sql) throws SQLException
  {
	  if (connection.getTraceLevel() >= 2)
	  {
		connection.trace("executeUpdate(\"" + sql + "\")", this);
	  }

      // verify that this is not a query
      classifyStatement(sql);
      // Only SELECT, WITH and VALUES are rejected. A CALL is accepted and succeeds only if it
      // produces no result set.
      if (queryStatement) {
    	throw new Db2SqlException(
	  "Invalid SQL statement type, executeUpdate method can only be used for SQL statements that do not return a result set");
      }


      boolean isUpdateCount = !executeInternal(sql);
      if(isUpdateCount) {
	  if (connection.getTraceLevel() >= 2)
	  {
		connection.trace("executeUpdate(sql) returns " + updateCount, this);
	  }
	  connection.executionFinished();
    	// This is the value executeInternal took from the reply. For a CALL it is whatever the
    	// field already held.
    	return updateCount;
      }
   	  else
      {
    	throw new Db2SqlException("Statement.executeUpdate() - produced no update count");
      }
    }


    public synchronized boolean execute(String sql) throws SQLException
    {

		if (connection.getTraceLevel() >= 2)
		{
	  		connection.trace("execute(\"" + sql + "\")", this);
		}

		// Returns true for a query, a CALL with result sets, or a successful batch, and false
		// otherwise.
		boolean isRS = executeInternal(sql);
	  	if (connection.getTraceLevel() >= 2)
	  	{
	  		connection.trace("execute(sql) returns " + isRS, this);
	  	}
		connection.executionFinished();
		return isRS;
    }

    // append_create_table: its value follows the text of a CREATE TABLE statement
    protected String appendCreateTable(String sql)
    {
		// Matches case-insensitively and across lines, allowing leading whitespace. For example,
		// with the setting "IN TS1", "create table t (a int)" becomes "create table t (a int) IN
		// TS1". A null setting or any other statement leaves the text unchanged.
		if (connection.appendCreateTable != null && sql.matches("(?is)\\s*CREATE\\s+TABLE\\b.*"))
		{
			return sql + " " + connection.appendCreateTable;
		}
		return sql;
    }

    public synchronized boolean executeInternal(String sql) throws SQLException
    {
    	complainIfClosed();
		cancelRequested = false;
		// The text passes through escape processing, optional whitespace removal and the CREATE
		// TABLE suffix, in that order. That final text is what gets classified and sent.
		String nativeSql = sql; // nativeSql will have the same SQL string but after escape processing

		if (escapeProcessing)
		{
			nativeSql = connection.nativeSQL(sql);
		}
		if (connection.getRemoveSqlWhiteSpaces())
		{
			nativeSql = ByteArrays.removeWhiteSpaces(nativeSql);
		}
		nativeSql = appendCreateTable(nativeSql);
		classifyStatement(nativeSql);

		try
		{
	    	// Per-execution state is cleared before the streams open, so a failed execution leaves
	    	// no result set or metadata from the previous one.
	    	resultSet = null;
    		resultSetCount = 0;
    	 	closed = false;
			endOfResultSet = false;
    	 	currentMetaData = null;
    	 	outputDescribed = false;
    	 	// Makes sendPrepare, sendOpenQuery and sendExecute build a single chained request
    	 	// instead of sending each part separately.
    	 	inExecution = true;
    	 	openStreams();
			// Empties the shared row buffer so rows from an earlier result cannot be read as part
			// of this one.
			currentRowBuffer.reset();
    	 	
    	 	if (needsCursorClose)
			{
			   closeCursor(); // If we already use the statement again we must first close the old cursor
			}

			// A section is allocated only on first use and then kept across executions. Batches
			// skip this because they use section 246 below.
			if (cursor == 0 && ! batchExecuting)
			{  
				cursor = connection.allocateCursor();
			}

			if (batchExecuting)
			{
				batchError = null;
				batchFailureIndex = 0;
				// Sized to the queue so that counts line up with batchStatements by index.
				batchUpdateCounts = new int[batchStatements.size()];

				// Batch requests target section 246 instead of the statement's own section.
				cursor = 246;
				sendBatch();
				// One readNext consumes the batch reply. Failures are detected only through
				// batchError here, not through sqlCode.
				replyReader.readNext();

				if (batchError != null)
				{
					// Carries the message, state, code and counts array of the batch error, and
					// keeps its next-exception chain.
					BatchUpdateException bue = new BatchUpdateException(
						batchError.getMessage(),
						batchError.getSQLState(),
						batchError.getErrorCode(),
						batchUpdateCounts);
					bue.setNextException(batchError.getNextException());
					throw bue;
				}
				else
				{
					// On success executeBatch returns batchUpdateCounts, not this flag.
					return true;
				}
			}
			else
			{
				// executeQuery
				if (queryStatement)
				{
					// Because inExecution is set, sendPrepare only writes its parts and
					// sendOpenQuery appends the open-query and sends the whole request.
					sendPrepare(nativeSql);
					sendOpenQuery();
	
					// A negative sqlCode in the reply becomes an SQLException carrying the
					// server's text, state and code.
					replyReader.readNext();
					if (replyReader.sqlCode < 0)
					{
						throw new SQLException(
							"[STATEMENT-EXECUTE] " + replyReader.getSqlErrorText(),
							replyReader.getSqlState(),
							replyReader.getSqlCode());
					}
					connection.recordStatement(nativeSql, null, currentMetaData);
	
					// The result set starts from the rows already received into currentRowBuffer.
					resultSet = new Db2ResultSet(this, currentMetaData, maxRows, currentRowBuffer);
					return true;
				}
	
				if (isCall)
				{
					// CALL requires version8OrLater. Older servers get an exception before any
					// prepare is written.
					if (!connection.version8OrLater)
					{
						throw new SQLException("[STATEMENT-EXECUTE] this db2 version does not allow CALL statements in this interface");
					}

					sendPrepare(nativeSql);
					sendExecute(connection.autoCommit);
					replyReader.readResponse();

					if (replyReader.sqlCode < 0)
					{
						throw new SQLException(
							"[STATEMENT-EXECUTE] " + replyReader.getSqlErrorText(),
							replyReader.getSqlState(),
							replyReader.getSqlCode());
					}
					connection.recordStatement(nativeSql, null, null);

					// The CALL returned no result set, so the method returns false and updateCount
					// is not changed.
					if (resultSetCount == 0)
					{
						return false;
					}

					// Exposes the first result set. endOfResultSet is true when the server marked
					// it as not open, and then no continue request is sent for it.
					resultSetIndex = 0;
					endOfResultSet = !resultSetOpen[resultSetIndex];
					currentMetaData = (ColumnMetaData) metaDataList.elementAt(resultSetIndex);

					// The rows of the first result set are already in the current row buffer
					if (rowBuffers[resultSetIndex] == null)
					{
						rowBuffers[resultSetIndex] = currentRowBuffer;
					}

					// Continue requests for this result set send this id.
					cursorId = queryInstanceIds[resultSetIndex];
					resultSet =	new Db2ResultSet(	this,
												currentMetaData,
												maxRows,
												rowBuffers[resultSetIndex],
												resultSetIndex);

					return true;
				}
				else
				{
					// Any statement that is neither a query nor a CALL. With autocommit,
					// sendExecute also chains a commit part.
					sendPrepare(nativeSql);
					sendExecute(connection.autoCommit);
					replyReader.readNext();
		
					if (replyReader.sqlCode < 0)
					{
						throw new SQLException(
							"[STATEMENT-EXECUTE] " + replyReader.getSqlErrorText(),
							replyReader.getSqlState(),
							replyReader.getSqlCode());
					}
					connection.recordStatement(nativeSql, null, currentMetaData);
					// The count is taken from getSqlErrD3 of the reply.
					updateCount = replyReader.getSqlErrD3();
					return false;
				}
			}
		}
		catch (IOException ioe)
      	{
        	// I/O failures reach the caller as Db2SqlException, which wraps the original
        	// exception.
        	throw new Db2SqlException(ioe);
      	}
		catch (SQLException sqle)
		{
			throw sqle;
		}
		finally
		{
			try
			{
				// The streams are closed whether execution returned normally or threw.
				closeStreams();
			}
			catch (IOException ioe)
			{
				throw new SQLException(ioe.getMessage());
			}
		}
    }


    protected synchronized String classifyStatement(String sql)
  {
      // eliminate leading and trailing blanks
      String upperSql = sql.trim().toUpperCase();

      // All three kind flags are cleared first, so each call fully reclassifies the statement.
      isCall = false;
      isUpdate = false;
      queryStatement = false;

      // Any "?" after the first character counts, including one inside a string literal, so SELECT
      // '?' FROM T sets the flag.
      hasParameterMarkers = (upperSql.indexOf("?") > 0);

      // This is a prefix test on the trimmed upper-case text. SELECT, WITH and VALUES mean a
      // query, CALL means a call, and anything else is an update. For example, "  select 1" is a
      // query but "(SELECT 1)" is an update.
      if (
      		upperSql.startsWith("SELECT")
      		|| upperSql.startsWith("WITH")
      		|| upperSql.startsWith("VALUES")
      	)
      {
	  queryStatement = true;
      }
      else if (upperSql.startsWith("CALL"))
      {
	     isCall = true;
      }
      else
      {
	      isUpdate = true;
      }
      // Returns the trimmed upper-case text. sendPrepare tests it for a DECLARE prefix.
      return upperSql;
  }

  // do nothing.. subclasses may override.
  protected void subclassHook()
  {
  }

  public synchronized void close() throws SQLException
  {
      if (connection.getTraceLevel() >= 5) {
	  connection.trace(
		  "CLOSE(" + cursor + ")"
		  + (closed ? " CLOSED" : ""),
		  this);
      }

      // Closing before a cursor was allocated
      if (cursor == 0)
      {
	  // With autocommit, a query statement that never opened a cursor still sends a commit
	  if (connection.autoCommit && !connection.usesXa() && queryStatement)
	  {
		  // The commit is sent only when the connection counts no allocated cursors. Otherwise the
		  // statement is just marked closed.
		  if (connection.countAllocatedCursors() == 0)
		  {
			try
			{
				// Streams are opened just for the commit and closed again in the finally block
				// below.
				openStreams();
				sendCommit();
			}
			catch (IOException ioe)
			{
				DriverManager.println("[hitdb2] " + this + ".close() - closing the stream raised this exception: " + ioe);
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
	  }
	  // Every path through this branch ends here, and super.close is not called on it.
	  closed = true;
	  return;
      }

      if (!isClosed())
      {
		try
		{
			// Once the cursor is marked closed, staticSqlInfo is disabled.
			if (cursorClosed)
	    	{
		  		staticSqlInfo.setEnabled(false);
	    	}

			// Maybe another Db2ResultSet is still open, so pending data must be flushed (i.e. the reply must be read).
			boolean flush = hasPendingRows();
			// The && operators bind tighter than ||. Streams open when rows are pending, or when
			// an autocommit query has metadata and holds the connection's only cursor.
			if (flush || connection.autoCommit && queryStatement && currentMetaData != null
					&& connection.isSoleCursor(cursor))
			{
		  		openStreams();

			    // A close-query is sent for pending rows only when the cursor is held, or when the
			    // connection does not mark it as ready.
			    if (flush && (withHold || !connection.isCursorReady(cursor)))
			    {
			    	closeCursor();
			    }

			    // A commit needs autocommit and a cursor not marked ready. It also needs either
			    // LOB columns, or a query that holds the only cursor.
			    if( (connection.autoCommit && !connection.isCursorReady(cursor)) && (currentMetaData.lobColumnCount > 0 || (queryStatement && connection.isSoleCursor(cursor))))
			    {
			    	sendCommit();
			    }
			}

			// Frees the section, unless cursorClosed is set.
			releaseCursor(cursor); // cursor is set to 0
		}
		catch (IOException ioe)
		{
			DriverManager.println("[hitdb2] " + this + ".close() - closing the stream raised this exception: " + ioe);
			throw new Db2SqlException(ioe);
		}
		finally
		{
			// Cleared again here, so a failed close still leaves the statement without a section
			// number.
			cursor = 0;
			try
			{
				closeStreams();
			}
			catch (IOException ioe)
			{
				throw new SQLException(ioe.getMessage());
			}
		}

		// Result and update count are cleared only after the section is released without an
		// exception.
		resultSet = null;
		updateCount = -1;
		super.close();

		if (connection.getTraceLevel() >= 5)
		{
			connection.trace("CLOSED", this);
		}
      }
  }

  public int getMaxFieldSize() throws SQLException {
      if (connection.getTraceLevel() >= 2) {
	  	connection.trace("getMaxFieldSize() returns " + maxFieldSize, this);
      }

      return maxFieldSize;

  }

  public void setMaxFieldSize(int max) throws SQLException {
      if (connection.getTraceLevel() >= 2) {
	  connection.trace(
		  "setMaxFieldSize(" + max + ")",
		  this);
      }

      // Negative values throw. Zero is accepted.
      if (max < 0) {
	  throw new Db2SqlException("Invalid max field size specified: " + max);
      }

      maxFieldSize = max;

  }

  public int getMaxRows() throws SQLException {
      if (connection.getTraceLevel() >= 2) {
	  connection.trace(
		  "getMaxRows() returns " + maxRows,
		  this);
      }
      return maxRows;
  }

  public void setMaxRows(int rows) throws SQLException {
      if (connection.getTraceLevel() >= 2) {
	  connection.trace(
		  "setMaxRows(" + rows + ")",
		  this);
      }

      // Negative values throw. Zero means no row limit.
      if (rows < 0) {
	  throw new Db2SqlException(
                         "Invalid rows value specified: " + rows);
      }

      maxRows = rows;
  }

  public int getQueryTimeout() throws SQLException {
      if (connection.getTraceLevel() >= 2) {
	  connection.trace(
		  "getQueryTimeout() returns " + queryTimeout,
		  this);
      }
      return queryTimeout;
  }

  public void setQueryTimeout(int seconds) throws SQLException {
      if (connection.getTraceLevel() >= 2) {
		  connection.trace(
			  "setQueryTimeout(" + seconds + ")",
			  this);
      }

      // Negative values throw. The value is passed to the connection on every openStreams.
      if (seconds < 0) {
		  throw new Db2SqlException(
                              "Invalid query timeout specified: " + seconds);
      }

      queryTimeout = seconds;
  }

  public void cancel() throws SQLException {

      // Locks the connection's cursor lock, not this statement, so cancel can run while another
      // thread holds this statement inside an execute.
      synchronized (connection.cursorLock)
      {
			if (connection.getTraceLevel() >= 2)
			{
				connection.trace("cancel()", this);
			}

			// Repeated calls do nothing until the next executeInternal clears cancelRequested.
			if (cancelRequested)
			{
				if (connection.getTraceLevel() >= 2)
				{
					connection.trace("Cancelling already in progress.", this);
				}
				return;
			}
			cancelRequested = true;

			// Without an interrupt token nothing is sent, yet cancelRequested stays true, so
			// getMoreResults will return false.
			if (connection.interruptToken == null || connection.interruptToken.length == 0)
			{
				if (connection.getTraceLevel() >= 2)
				{
					connection.trace("No RDBUBTTKN, INTRDBRQS not sent.", this);
				}
				return;
			}

			// The interrupt request is sent over a separate, transient connection
			try
			{
				// A second connection is opened with this extra property and given the original
				// token. A temporary statement on it sends the interrupt, and the connection is
				// closed in finally even if the send fails.
				Properties p = new Properties();
				p.put("INTRDBRQS", "YES");
	
				Db2Connection cancelConn =
					new Db2Connection(
						connection.driver,
						connection.url,
						connection.connectionInfo.getProperties(),
						p);
		
				cancelConn.interruptToken = connection.interruptToken;
				try
				{
					HitStatement st = new HitStatement(cancelConn);
					st.sendInterruptRequest();
				}
				finally
				{
					cancelConn.close();
				}
			}
			catch (SQLException sqle)
			{
				throw sqle;
			}
		}
  }


  // Sends INTRDBRQS with the interrupt token of the connection
  synchronized void sendInterruptRequest() throws SQLException
  {
      try
      {
		  if (connection.getTraceLevel() >= 4)
		  {
			  connection.trace(">>> sendINTRDBRQS()", this);
		}

		// A positive connectionTimeout replaces this statement's query timeout before openStreams
		// passes it to the connection.
		if (connection.connectionTimeout > 0)
		{
			setQueryTimeout(connection.connectionTimeout);
		}

		openStreams();

		// Reset after opening, so the request contains only the two parts built below.
		requestWriter.reset();

		// First part, correlation id 1. It holds the server name and two fixed name strings in
		// code page 500, followed by a list of short values whose start position goes to endBlock.
		int inlineStart = requestWriter.writeHeader(208, 65, 1);
		int inlineOuter = requestWriter.beginBlock(4161);

		int inlineEnd = requestWriter.beginBlock(4446);
		requestWriter.writeStringWithEncoding(connection.serverName, 500);
		requestWriter.writeStringWithEncoding(".", 500);
		requestWriter.writeShort(123);
		requestWriter.endBlock(inlineEnd);

		requestWriter.writeEncodedStringBlock(4461, "HITJDBCDB2", 500);
		requestWriter.writeEncodedStringBlock(4423, "JDBCDRIVER", 500);

		// writeShort(0) returns its position, and endBlock later closes the list that starts
		// there.
		int lengthPos = requestWriter.writeShort(0);
		requestWriter.writeShort(5124);
		requestWriter.writeShort(5123);
		requestWriter.writeShort(7);
		requestWriter.writeShort(9223);
		requestWriter.writeShort(7);
		requestWriter.writeShort(9231);
		requestWriter.writeShort(7);
		requestWriter.writeShort(5184);
		requestWriter.writeShort(7);
		requestWriter.writeShort(5236);
		requestWriter.writeShort(5);
		requestWriter.endBlock(lengthPos);

		requestWriter.endBlock(inlineOuter);
		requestWriter.endBlock(inlineStart);

  		// Second part, correlation id 2. It holds the database name padded to 18 characters and
  		// the raw interrupt token bytes.
  		inlineStart = requestWriter.writeHeader(208, 1, 2);
		inlineOuter = requestWriter.beginBlock(8195);
		requestWriter.writeEncodedStringBlock(8464, ByteArrays.pad(connection.rdbName, 18), 500);

		inlineEnd = requestWriter.beginBlock(8451);
		connection.log("   RDBINTTKN: <0x" + ByteArrays.toHex(connection.interruptToken) + ">");
		requestWriter.writeBytes(connection.interruptToken);
		requestWriter.endBlock(inlineEnd);

		requestWriter.endBlock(inlineOuter);
		requestWriter.endBlock(inlineStart);

      	sendRequest();
		// One reply is read and its sqlCode is not checked.
		replyReader.readNext();

		if (connection.getTraceLevel() >= 4)
		{
			connection.trace("<<< sendINTRDBRQS()", this);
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
		if (connection.getTraceLevel() >= 4)
		{
			connection.trace("... sendINTRDBRQS()", this);
		}
      }
  }


  public void setCursorName(String name) throws SQLException {
      if (connection.getTraceLevel() >= 2) {
	  connection.trace(
		  "setCursorName(\"" + name + "\")",
		  this);
      }

      // Cursor names are not supported; the call is only traced.
  }

  public synchronized ResultSet getResultSet() {
      if (connection.getTraceLevel() >= 2) {
	  connection.trace(
		  "getResultSet() returns " + resultSet,
		  this);
      }

      return resultSet;
  }
  /**
   * Returns -1 whenever a result set is current. Otherwise it returns updateCount, which close and
   * getMoreResults reset to -1.
   */
  public int getUpdateCount() {
      int count = resultSet == null ? updateCount : -1;
      if (connection.getTraceLevel() >= 2) {
	  connection.trace(
		  "getUpdateCount() returns " + count,
		  this);
      }
      return count;
  }

  public void setEscapeProcessing(boolean enable) throws SQLException {
      if (connection.getTraceLevel() >= 2) {
	  connection.trace(
		  "setEscapeProcessing(" + enable + ")" + resultSet,
		  this);
      }

     // Takes effect at the next executeInternal, which runs nativeSQL only while this flag is
     // true.
     escapeProcessing = enable;

    }

	// ========================= Methods from Statement ========================

    public synchronized boolean getMoreResults() throws SQLException
    {
		complainIfClosed();
		// After a cancel request, no further results are returned.
		if (cancelRequested)
	   	{
			return false;
	   	}

	   	// See if we have retrieved multiple result sets from a stored procedure...
     	if (resultSetCount > 0 && resultSetIndex < resultSetCount - 1)
	 	{
	    	// Advances only through CALL result sets. With resultSetCount 3 and resultSetIndex 1
	    	// the index becomes 2, and the next call falls through and returns false.
	    	try
	    	{
		    	resultSetIndex += 1;
	    		if (connection.getTraceLevel() >= 5)
	    		{
					connection.trace("getMoreResults() RETRIEVE RS #" + (resultSetIndex + 1), this);
	    		}

				// On version8OrLater servers, nothing is sent here. The result set is built from
				// the stored metadata, open flag and query instance id, with an empty buffer if
				// none exists yet.
				if (connection.version8OrLater)
				{
					endOfResultSet = !resultSetOpen[resultSetIndex];
					currentMetaData = (ColumnMetaData) metaDataList.elementAt(resultSetIndex);

					if (rowBuffers[resultSetIndex] == null)
					{
						rowBuffers[resultSetIndex] = new Db2InputStream(1000);
					}
	
					cursorId = queryInstanceIds[resultSetIndex];
					resultSet = new Db2ResultSet(this, currentMetaData, maxRows, rowBuffers[resultSetIndex], resultSetIndex);

		     	   	if (connection.getTraceLevel() >= 2)
	 	    	   	{
	        			connection.trace("getMoreResults() returns true", this);
	     		   	}

		    	   	// Cleared so that the next fetchData for a LOB result sends an output override
		    	   	// again.
		    	   	outputDescribed = false;
					return true;
				}

				// On older servers, a continue request for this result set is sent now and its
				// rows are read into the shared buffer.
				resultSet = null;
	    	   	openStreams();
	    	   	currentRowBuffer.reset();

     	   		currentMetaData = (ColumnMetaData) metaDataList.elementAt(resultSetIndex);

            	requestWriter.reset();

			 	// Plain requests use flags 1. With LOB columns, 0x40 and 0x10 are added to give
			 	// 81, because an output-override part follows in the same request.
			 	int flags = 1;
     	   		if (currentMetaData.lobColumnCount > 0)
			 	{
					flags |= 0x40 | 0x10;
     	   		}
				int b = requestWriter.writeHeader(
							208,
							flags,
							1);

				// The cursor argument 0 is ignored because resultSetCount is positive, so the
				// stored section bytes of this result set are written instead.
				writeContinueQuery(0, resultSetIndex);
       	    	requestWriter.endBlock(b);

    	     	// add OUTOVR
    	     	if (currentMetaData.lobColumnCount > 0)
	 	    	{
        			// The output override goes out as a second part with correlation id 1 and
        			// flags 3, which marks it as the last part.
        			b = requestWriter.writeHeader(
								    				208,
								    				3, 1);
					writeOutputOverride();
		 			requestWriter.endBlock(b);
    	     	}

    	     	sendRequest();

	        	// Now read data until end of Data Set
		    	replyReader.setUpdatedFlag(true);
				// Cleared before reading, so the reply alone decides whether this result set ends.
				endOfResultSet = false;
				replyReader.readNext();

		    	if (replyReader.sqlCode < 0)
		    	{
					throw new SQLException(
					   "[EXECUTE] " + replyReader.getSqlErrorText(),
					   replyReader.getSqlState(),
					   replyReader.getSqlCode());
		    	}

	      	 	resultSet = new Db2ResultSet(this, currentMetaData, maxRows, currentRowBuffer, resultSetIndex);

		     	if (connection.getTraceLevel() >= 2)
	 	     	{
	  				connection.trace("getMoreResults() returns true", this);
	     	 	}
	         	return true;
            }
	    	catch (IOException ioe)
	    	{
				throw new Db2SqlException(ioe);
	    	}
	    	catch (SQLException sqle)
	    	{
				throw sqle;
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

		// Nothing is left, so both the update count and the result set are cleared.
		updateCount = -1;
		resultSet = null;

		if (connection.getTraceLevel() >= 2)
		{
	  		connection.trace("getMoreResults() returns false", this);
		}
		return false;
      }


    // Binds the package: BGNBND, the cursor declarations, the CALL and LOB statements, ENDBND and commit
    protected synchronized void bindPackage() throws SQLException, IOException
    {
    		int inlineStart, inlineLS, inlineEnd;

    		if (connection.getTraceLevel() >= 5)
    		{
	    		connection.log("SEND BGNBND");
    		}

        	// The first part is the begin-bind, with the package name and bind options. Later
        	// parts declare sections, CALL and LOB statements, then the end-bind and the commit.
        	requestWriter.reset();
        	inlineStart = requestWriter.writeHeader(208, 65, 1);

          	// BGNBND
          	inlineEnd = requestWriter.beginBlock(8194);

    		// PKGNAMCT
    		inlineLS = requestWriter.beginBlock(8466);

    			// Database, collection, package and consistency token, in the same order
    			// writePackageName uses.
    			requestWriter.writeStringWithEncoding(connection.rdbName, 500);
    			requestWriter.writeStringWithEncoding(packageCollectionId, 500);
    			requestWriter.writeStringWithEncoding(packageName, 500);
    			requestWriter.writeStringWithEncoding(consistencyToken, 500);

    		requestWriter.endBlock(inlineLS);

    		// luwServer and version8OrLater servers get the consistency token again, trimmed.
    		if (connection.luwServer || connection.version8OrLater)
    		{
        			requestWriter.writeEncodedStringBlock(4420, consistencyToken.trim(), 500);
    		}

    		requestWriter.writeShortBlock(8476, 9247);
    		requestWriter.writeShortBlock(8477, 9250);
    		requestWriter.writeShortBlock(8478, 9253);
    		// An unknown isolation level throws here, before anything is sent.
    		requestWriter.writeShortBlock(8484, toIsolationCode(connection.isolationLevel));
    		requestWriter.writeShortBlock(8498, 9239);
    		requestWriter.writeShortBlock(8482, 9257);
    		requestWriter.writeShortBlock(8483, 9262);

	   		// Servers below version 8000 get two more options and a package description string.
	   		if (connection.serverVersion < 8000)
	   		{
            	requestWriter.writeShortBlock(8481, 9276);
			   	requestWriter.writeShortBlock(8480, 9254);
        		requestWriter.writeEncodedStringBlock(69, "HiT JDBC Package", 500);
	   		}

          	requestWriter.endBlock(inlineEnd);

          	requestWriter.endBlock(inlineStart);

			// Format 4 is used with data encryption and 3 without. 0x40 is added when another part
			// follows, as in sendBatch.
			int gdsFsmt = (connection.dataEncryption) ? 4 : 3;

			int section;

		   	// declare the cursors
	    	for (section = 0; section < 246; section++)
		 	{
			  	// Sections 1 to 246 each get a bind part with correlation id section+2, from 2 to
			  	// 247, and a "DECLARE CURn CURSOR FOR Cn" text. WITH HOLD is added when the
			  	// connection holds cursors, so section 0 writes "DECLARE CUR1 CURSOR FOR C1".
			  	inlineStart = requestWriter.writeHeader(
							208,
							81,
							section + 2);

			  	writeBindStatement(section + 1);
			  	requestWriter.endBlock(inlineStart);

			  	inlineStart = requestWriter.writeHeader(
						        		208,
							0x40 | gdsFsmt,
							section + 2);

			  	if (connection.holdCursor)
		   		{
		      		writeSqlStatement(
						"DECLARE CUR" + (section + 1)
							+ " CURSOR WITH HOLD FOR C"
							+ (section + 1));
		   		}
		   		else
		   		{
		      		writeSqlStatement(
						"DECLARE CUR" + (section + 1)
							+ " CURSOR FOR C"
							+ (section + 1));
		   		}

		   		requestWriter.endBlock(inlineStart);
	        }

	   		String minDb2Version;
	   		// The minimum version is chosen by the first three characters of productId. Unknown
	   		// prefixes get "00000".
	   		if (connection.productId.startsWith("QSQ"))
	   			minDb2Version = "03010";
	   		else if (connection.productId.startsWith("DSN"))
	   			minDb2Version = "04010";
		   	else if (connection.productId.startsWith("ARI"))
		   		minDb2Version = "99999";
		   	else
		   		minDb2Version = "00000";

		   	if (connection.getTraceLevel() >= 5) {
			  	connection.log("DB MIN VERSION " + minDb2Version);
		   	}

	  		// Compares the rest of productId with the minimum as strings. When the minimum sorts
	  		// higher, sections 247 to 256 become ten more non-holding cursors instead of CALL
	  		// statements; for example, "04010" against "03010" gives a positive result.
	  		if (minDb2Version.compareTo(connection.productId.substring(3)) > 0)
			{
				for (section = 246; section < 256; section++)
			 	{
				  	inlineStart = requestWriter.writeHeader(
								208,
								81,
								section + 2);

					writeBindStatement(section + 1);
				  	requestWriter.endBlock(inlineStart);

				 	inlineStart = requestWriter.writeHeader(
								        		208,
								0x40 | gdsFsmt,
								section + 2);

					writeSqlStatement("DECLARE CUR" + (section + 1) + " CURSOR FOR C" + (section + 1));

					requestWriter.endBlock(inlineStart);
			  	}

	   		}
			else if (connection.serverVersion < 8000)
			{
				// For servers below 8000, section 247 gets "CALL :H USING DESCRIPTOR :H" with a
				// two-entry descriptor. At 6000 and above, section 248 also gets a plain "CALL :H"
				// with one entry.
				section = 246;
		    	inlineStart = requestWriter.writeHeader(208, 81, section + 2);

			 	writeBindStatement(section + 1);
			 	requestWriter.endBlock(inlineStart);

			 	inlineStart = requestWriter.writeHeader(208, 0x40 | gdsFsmt, section + 2);

				writeSqlStatement("CALL :H USING DESCRIPTOR :H");

		 	 	int sqlDaLS = requestWriter.beginBlock(9241);

				requestWriter.writeShort(2);
				requestWriter.writeShort(0);
				requestWriter.writeShort(0);
				requestWriter.writeInt(128);
				// luwServer connections write an extra int in every descriptor entry.
				if (connection.luwServer)
				{
					requestWriter.writeInt(0);
				}
				requestWriter.writeShort(448);
				requestWriter.writeShort(500);
				requestWriter.writeShort(0);
				requestWriter.writeShort(6);
				requestWriter.writeStringWithEncoding("PRCNAM", 500);
            	requestWriter.writeShort(0);
            	requestWriter.writeShort(0);

            	requestWriter.writeShort(0);
            	requestWriter.writeShort(0);
				requestWriter.writeInt(128);
				if (connection.luwServer)
				{
					requestWriter.writeInt(0);
				}
				requestWriter.writeShort(448);
				requestWriter.writeShort(500);
				requestWriter.writeShort(0);
				requestWriter.writeShort(10);
				requestWriter.writeStringWithEncoding("DESCRIPTOR", 500);
            	requestWriter.writeShort(0);
            	requestWriter.writeShort(0);
	   			requestWriter.endBlock(sqlDaLS);

            	requestWriter.endBlock(inlineStart);

				if (connection.serverVersion >= 6000)
				{
					section = 247;
			    	inlineStart = requestWriter.writeHeader(208, 81, section + 2);

				 	writeBindStatement(section + 1);
				 	requestWriter.endBlock(inlineStart);

				 	inlineStart = requestWriter.writeHeader(208, 0x40 | gdsFsmt, section + 2);

					writeSqlStatement("CALL :H");

			 	 	sqlDaLS = requestWriter.beginBlock(9241);

					requestWriter.writeShort(1);
					requestWriter.writeShort(0);
					requestWriter.writeShort(0);
					requestWriter.writeInt(128);
					if (connection.luwServer)
					{
						requestWriter.writeInt(0);
					}
					requestWriter.writeShort(448);
					requestWriter.writeShort(500);
					requestWriter.writeShort(0);
					requestWriter.writeShort(6);
					requestWriter.writeStringWithEncoding("PRCNAM", 500);
	            	requestWriter.writeShort(0);
	            	requestWriter.writeShort(0);
		   			requestWriter.endBlock(sqlDaLS);

	            	requestWriter.endBlock(inlineStart);
				}
	   		}
			else if (connection.isSupportedPlatform())
			{
				// On supported platforms, sections 247 and 248 get the CALL texts. Each SQL text
				// and its descriptor go out as separate chained parts, with 0x50 and then 0x40
				// flags.
				int callSection = 246;
				inlineStart = requestWriter.writeHeader(
						208,
						81,
						callSection + 2);

		 		writeBindStatement(callSection + 1);
		 		requestWriter.endBlock(inlineStart);

	     		inlineStart = requestWriter.writeHeader(
					        		208,
					    			0x50 | gdsFsmt,
								callSection + 2);
		 		writeSqlStatement("CALL :H USING DESCRIPTOR :H");
		 		requestWriter.endBlock(inlineStart);

		 		inlineStart = requestWriter.writeHeader(208,
						0x40 | gdsFsmt,
						callSection + 2);

	    		int sqlDaLS = requestWriter.beginBlock(9241);

        		requestWriter.writeShort(2);
        		requestWriter.writeShort(0);
        		requestWriter.writeShort(0);
        		requestWriter.writeInt(0);
        		requestWriter.writeInt(255);
        		requestWriter.writeShort(460);
        		requestWriter.writeShort(0);
        		requestWriter.writeShort(6);
        		requestWriter.writeStringWithEncoding("PRCNAM", 500);
        		requestWriter.writeShort(0);
        		requestWriter.writeShort(0);
        		requestWriter.writeShort(0);
        		requestWriter.writeByte(255);

        		requestWriter.writeShort(0);
        		requestWriter.writeShort(0);
        		requestWriter.writeInt(0);
        		requestWriter.writeInt(60);
        		requestWriter.writeShort(452);
        		requestWriter.writeShort(0);
        		requestWriter.writeShort(10);
        		requestWriter.writeStringWithEncoding("DESCRIPTOR", 500);
        		requestWriter.writeShort(0);
        		requestWriter.writeShort(0);
        		requestWriter.writeShort(0);
        		requestWriter.writeByte(255);
	    		requestWriter.endBlock(sqlDaLS);

	    		// With encryption, the descriptor block just written is taken out of the writer,
	    		// encrypted with the connection's cipher and written back in its place.
	    		if (connection.dataEncryption)
	    		{
	       			byte[] cnv = requestWriter.takeBytes(sqlDaLS);
	       			connection.startEncryption();
	       			byte[] encrypted = connection.cipher.encrypt(cnv);
	       			requestWriter.writeBytes(encrypted);
    	    	}

    	    	requestWriter.endBlock(inlineStart);

	    	    section = 247;
	    	    inlineStart = requestWriter.writeHeader(
						208,
				       	81,
					   	section + 2);

	     		writeBindStatement(section + 1);
	     		requestWriter.endBlock(inlineStart);

			  	inlineStart = requestWriter.writeHeader(
				    			        		208,
								    			0x50 | gdsFsmt,
										section + 2);
			 	writeSqlStatement("CALL :H");
			 	requestWriter.endBlock(inlineStart);

		    	inlineStart = requestWriter.writeHeader(208,
						0x40 | gdsFsmt,
						section + 2);

        		sqlDaLS = requestWriter.beginBlock(9241);

        		requestWriter.writeShort(1);
        		requestWriter.writeShort(0);
        		requestWriter.writeShort(0);
        		requestWriter.writeInt(0);
        		requestWriter.writeInt(15);
        		requestWriter.writeShort(460);
        		requestWriter.writeShort(0);
        		requestWriter.writeShort(6);
        		requestWriter.writeStringWithEncoding("PRCNAM", 500);
        		requestWriter.writeShort(0);
        		requestWriter.writeShort(0);
        		requestWriter.writeShort(0);
        		requestWriter.writeByte(255);
    	    	requestWriter.endBlock(sqlDaLS);

	    	    if (connection.dataEncryption)
	    	    {
	       			byte[] cnv = requestWriter.takeBytes(sqlDaLS);
	       			connection.startEncryption();
	       			byte[] encrypted = connection.cipher.encrypt(cnv);
	       			requestWriter.writeBytes(encrypted);
    	    	}

    	    	requestWriter.endBlock(inlineStart);
			}

		   	// bindLobStatements returns the next free section, 261. That makes the end-bind id 264
		   	// and the commit id 265, whereas after the 6000 branch section 247 gives 250 and 251.
		   	if (connection.luwServer || connection.version8OrLater)
		   	{
				section = bindLobStatements();
		   	}

          	// ENDBND
          	inlineStart = requestWriter.writeHeader(208, 65, section + 3);
          	// A record count of 0 lets writeEndBind pick the default.
          	writeEndBind(0);
	     	requestWriter.endBlock(inlineStart);

	     	// RDBCMM
		   	inlineStart = requestWriter.writeHeader(208, 1, section + 4);
		   	writeCommit();
	     	requestWriter.endBlock(inlineStart);

          	// The whole bind goes out as one request, and no reply is read here.
          	sendRequest();
      }

    // Binds the LOB length and substring statements; returns the next free section number
	protected synchronized int bindLobStatements() throws IOException
    {
    	if (connection.getTraceLevel() >= 5)
    	{
	    	connection.log("BIND LOB STATEMENTS");
    	}

    	int inlineStart;

		// A length query and a substring query, with host-variable placeholders that the
		// descriptors below describe.
		String[] lobSQL = new String[] {"VALUES ( LENGTH ( :H ) ) INTO :H  :H",
										"VALUES ( SUBSTR ( :H, :H, :H ) ) INTO :H"};

		String[] sqlDs = new String[] { "H00032", "H00033", "H00034", "H00035", "H00036",
										"H00040", "H00042", "H00043", "H00044", "H00045"};

		// per statement: {sql, variable count}, then {sql type, length, name} for each variable
		Object[][][] sqlDas = {
			{ {lobSQL[0], new Integer(3)},
				{new Integer(960), new Integer(4), sqlDs[0]},
				{new Integer(496), new Integer(4), sqlDs[3] },
				{new Integer(500), new Integer(2), sqlDs[4]},
			},
			{ {lobSQL[0], new Integer(3)},
				{new Integer(964), new Integer(4), sqlDs[1]},
				{new Integer(496), new Integer(4), sqlDs[3]},
				{new Integer(500), new Integer(2), sqlDs[4]}
			},
			{ {lobSQL[0], new Integer(3)},
				{new Integer(968), new Integer(4), sqlDs[2]},
				{new Integer(496), new Integer(4), sqlDs[3]},
				{new Integer(500), new Integer(2), sqlDs[4]}
			},
			{ {lobSQL[1], new Integer(4)},
				{new Integer(960), new Integer(4), sqlDs[5]},
				{new Integer(496), new Integer(4), sqlDs[6] },
				{new Integer(496), new Integer(4), sqlDs[7]},
				{new Integer(404), new Integer(32768), sqlDs[8]}
			},
			{ {lobSQL[1], new Integer(4)},
				{new Integer(964), new Integer(4), sqlDs[5]},
				{new Integer(496), new Integer(4), sqlDs[6]},
				{new Integer(496), new Integer(4), sqlDs[7]},
				{new Integer(408), new Integer(32768), sqlDs[9]}
			}
		};

		// Each of the five sqlDas entries binds one section, 257 to 261 (nc+1), with correlation
		// ids 258 to 262. The loop ends with nc at 261, which is returned.
		int nc = 256;
		int gdsFsmt = (connection.dataEncryption) ? 4 : 3;

		for (int i = 0; i < sqlDas.length; i++) {
	       	inlineStart = requestWriter.writeHeader(
							208,
							81,
							nc + 2);

			writeBindStatement(nc + 1);
	     	requestWriter.endBlock(inlineStart);

		 	// The SQL text part has flags 0x50, since the descriptor part follows it with 0x40.
		 	inlineStart = requestWriter.writeHeader(208, 0x50 | gdsFsmt, nc + 2);
			writeSqlStatement((String)sqlDas[i][0][0]);
			requestWriter.endBlock(inlineStart);

	  	   	inlineStart = requestWriter.writeHeader(208, 0x40 | gdsFsmt, nc + 2);

			int sqlDaLS = requestWriter.beginBlock(9241);
			// Entry count written at the head of the descriptor: 3 for the length statements and 4
			// for the substring statements.
			int setSize = ((Integer)sqlDas[i][0][1]).intValue();

			requestWriter.writeShort(setSize);

			// Each entry writes zeros, the length, the SQL type, zeros, a name length of 6, the
			// name, and two more zeros.
			for (int index = 1; index <= setSize; index++) {

            	requestWriter.writeShort(0);
            	requestWriter.writeShort(0);
            	requestWriter.writeInt(0);
            	requestWriter.writeInt(((Integer)sqlDas[i][index][1]).intValue()); 	// length

		    	requestWriter.writeShort(((Integer)sqlDas[i][index][0]).intValue()); 	// SQL type
            	requestWriter.writeShort(0);
            	requestWriter.writeShort(0);
            	requestWriter.writeShort(6); 	// name length
		    	// Names are written in ccsid 943 when the connection uses it, and in code page 500
		    	// otherwise.
		    	int codePage = (connection.ccsid == 943) ? connection.ccsid : 500;

			    requestWriter.writeStringWithEncoding((String)sqlDas[i][index][2], codePage);
            	requestWriter.writeShort(0);
            	requestWriter.writeShort(0);

            	// version8OrLater servers get a trailing 255 byte on every entry.
            	if(connection.version8OrLater)
            	{
            		requestWriter.writeByte(255);
            	}
			}
			requestWriter.endBlock(sqlDaLS);

		    if (connection.dataEncryption)
		    {
		       byte[] cnv = requestWriter.takeBytes(sqlDaLS);
		       connection.startEncryption();
		       byte[] encrypted = connection.cipher.encrypt(cnv);
		       requestWriter.writeBytes(encrypted);
	    	}

	    	requestWriter.endBlock(inlineStart);
	    	nc++;
	 	}
	 	return nc;
    }

    protected synchronized void writeCommit() throws IOException
    {
    	if (connection.getTraceLevel() >= 5)
    	{
	    	connection.log("RDBCMM C(" + cursor + ")");
    	}

	 	// RDBCMM
		int ls = requestWriter.beginBlock(8206);
	 	requestWriter.endBlock(ls);
	 	// Every cursor is marked ready as soon as the commit is written, before any reply is read.
	 	connection.setAllCursorsReady(true);
	}

    protected synchronized void writeRollback() throws IOException
    {
    	if (connection.getTraceLevel() >= 5) {
	    	connection.log("RDBRLLBCK");
    	}

	 	int ls = requestWriter.beginBlock(8207);
	 	requestWriter.endBlock(ls);

	 	// Like writeCommit, and it also marks every cursor dirty.
	 	connection.setAllCursorsReady(true);
	 	connection.setAllCursorsDirty(true);
	}

    protected synchronized void writeBindStatement(int section) throws IOException
    {
    	if (connection.getTraceLevel() >= 5) {
	    	connection.log("BNDSQLSTT(" + section + ")");
    	}

		// Wraps the package section reference for the given section number.
		int inlineStart = requestWriter.beginBlock(8196);
	 	writePackageSection(section);
	 	requestWriter.endBlock(inlineStart);
    }

    protected synchronized void writeEndBind(int recordCount) throws IOException
    {
    	if (connection.getTraceLevel() >= 5) {
	    	connection.log("ENDBND");
    	}

    	int inlineStart = requestWriter.beginBlock(8201);

	 	writePackageName();

	 	// The record count is written only for platforms that are not supported. A value of 0
	 	// becomes 256, plus 5 for luwServer, giving 261, the section count after
	 	// bindLobStatements.
	 	if (!connection.isSupportedPlatform())
		{
			int inlineEnd = requestWriter.beginBlock(8487);

			if (recordCount == 0)
			{
				recordCount = 256 + (connection.luwServer ? 5 : 0);
	    	}
	 		requestWriter.writeShort(recordCount);
			requestWriter.endBlock(inlineEnd);
        }

  		requestWriter.endBlock(inlineStart);
	}

    protected synchronized void writePackageName() throws IOException
    {
    	if (connection.getTraceLevel() >= 5) {
	    	connection.log("PKGNAMCT");
    	}

	 	int pkgLS = requestWriter.beginBlock(8466);

	 	requestWriter.writeStringWithEncoding(connection.rdbName, 500);
	 	requestWriter.writeStringWithEncoding(packageCollectionId, 500);
	 	requestWriter.writeStringWithEncoding(packageName, 500);
	 	requestWriter.writeStringWithEncoding(consistencyToken, 500);

	 	requestWriter.endBlock(pkgLS);
    }

    protected synchronized void writePackageSection(int cursor) throws IOException
  	{ if (connection.getTraceLevel() >= 5) {
       connection.log("PKGNAMCSN(" + cursor + ")");
       }
	 	// The same four names as writePackageName, followed by the section number, identify one
	 	// statement of the package.
	 	int pkgLS = requestWriter.beginBlock(8467);

	 	requestWriter.writeStringWithEncoding(connection.rdbName, 500);
	 	requestWriter.writeStringWithEncoding(packageCollectionId, 500);
	 	requestWriter.writeStringWithEncoding(packageName, 500);
	 	requestWriter.writeStringWithEncoding(consistencyToken, 500);
	 	requestWriter.writeShort(cursor);
	 	requestWriter.endBlock(pkgLS);
    }

    // PRPSQLSTT
    protected synchronized void writePrepareStatement(int cursor) throws IOException
    {
    	int inlineStart = requestWriter.beginBlock(8205);
		writePackageSection(cursor);

		// Non-CALL statements get an extra option, and a second one on version8OrLater servers.
		if (!isCall) {
	 		int inlineEnd = requestWriter.beginBlock(8470);
	 		requestWriter.writeByte(241);
	 		requestWriter.endBlock(inlineEnd);
		}

		if(connection.version8OrLater && !isCall)
		{
			int i = requestWriter.beginBlock(8518);
			requestWriter.writeByte(4);
			requestWriter.endBlock(i);
		}

	 	requestWriter.endBlock(inlineStart);
	}


    protected synchronized void writeSqlStatement(String sql) throws IOException
    {
    	if (connection.getTraceLevel() >= 5) {
	    	connection.log("SQLSTT(\"" + sql + "\")");
    	}

	 	// On version8OrLater servers, the text is encoded in the connection's ccsid and written as
	 	// a 0 byte, a 4-byte byte length, the bytes and a 255 byte. An 8-character text in a
	 	// single-byte ccsid therefore gives length 8.
	 	if (connection.version8OrLater)
	 	{
			if (connection.dataEncryption)
			{
				// With encryption, the block is built in a separate writer, encrypted and copied,
				// so the unencrypted bytes are never written to requestWriter.
				DB2OutputStream sqlWriter = new DB2OutputStream(null, 0);

				int inlineStart = sqlWriter.beginBlock(9236);

				sqlWriter.writeByte(0);

				byte[] cnv = CcsidConverter.encodeChars(connection.ccsid, sql.toCharArray());

				sqlWriter.writeInt(cnv.length);
				sqlWriter.writeBytes(cnv);
				sqlWriter.writeByte(255);
				sqlWriter.endBlock(inlineStart);

				// the whole SQLSTT block is converted
				connection.startEncryption();
				byte[] encrypted = connection.cipher.encrypt(sqlWriter.toByteArray());
				requestWriter.writeBytes(encrypted);
		    }
		    else
		    {
				int inlineStart = requestWriter.beginBlock(9236);

				requestWriter.writeByte(0);

				byte[] cnv = CcsidConverter.encodeChars(connection.ccsid, sql.toCharArray());

				requestWriter.writeInt(cnv.length);
				requestWriter.writeBytes(cnv);
				requestWriter.writeByte(255);
				requestWriter.endBlock(inlineStart);
			}
		}
	 	else
	   		requestWriter.writeStringBlock(9236, sql);
	}


    protected synchronized void writeDescribe(int section) throws IOException
    {
    	if (connection.getTraceLevel() >= 5) {
	    	connection.log("DSCSQLSTT");
    	}

	 	int inlineStart = requestWriter.beginBlock(8200);

	 	writePackageSection(section);

	 	int b = requestWriter.beginBlock(8518);
		// The option byte is 1 for supported platforms and older servers, and 5 for other
		// version8OrLater servers.
		if (connection.isSupportedPlatform()) {
	    	requestWriter.writeByte(0x01);
			}
			else if (connection.version8OrLater)
			{
				requestWriter.writeByte(0x05);
			}
			else {
		    requestWriter.writeByte(0x01);
			}
	 		requestWriter.endBlock(b);

	 	requestWriter.endBlock(inlineStart);
    }

    protected synchronized void sendPrepare(String originalSql) throws IOException {

      int gdsFsmt = (connection.dataEncryption) ? 4 : 3;

      // The section is marked not ready and not dirty before a new statement is prepared on it.
      connection.setCursorReady(cursor, false);
      connection.setCursorDirty(cursor, false);
      isolationLevel = connection.isolationLevel;

      // Reclassifies the text, so the kind flags match this SQL even when called outside
      // executeInternal.
      String sql = classifyStatement(originalSql);

	// Decide whether a describe is chained to the prepare
	if (executionMode == 2
		&& (connection.quoteSqlId || connection.version8OrLater)
		&& connection.getAutoTypeConversion()
		&& hasParameterMarkers
		&& (queryStatement || isUpdate || isCall))
	{
		// Mode 2 chains a describe only with automatic type conversion, parameter markers, and
		// either quoteSqlId or version8OrLater. Mode 3 needs only version8OrLater, and DECLARE
		// texts never get one.
		useFetchBlock = true;
	}
	else if (executionMode == 3 && connection.version8OrLater)
	{
		useFetchBlock = true;
	}
	else
	{
		useFetchBlock = false;
	}
	if(sql.startsWith("DECLARE"))
	  	useFetchBlock = false;

      requestWriter.reset();
      int inlineStart;

      // Part 1 is the prepare for this section, with flags 81 because the SQL text follows.
      inlineStart = requestWriter.writeHeader(208, 81, 1);

      writePrepareStatement(cursor);
      requestWriter.endBlock(inlineStart);

 	// Cursor attributes for scrollable or updatable cursors
 	if (connection.version8OrLater && (scrollSensitive || updatable))
 	{
  		// Sensitive and updatable gives "SENSITIVE STATIC SCROLL FOR UPDATE", insensitive gives
  		// "INSENSITIVE SCROLL", and updatable alone gives " FOR UPDATE" with a leading space.
  		String sensitivity = "";
  		if (scrollSensitive)
  		{
	  		if (resultSetType == ResultSet.TYPE_SCROLL_SENSITIVE)
	  		{
		  		sensitivity = "SENSITIVE STATIC SCROLL";
	  		}
	  		else
	  		{
		  		sensitivity = "INSENSITIVE SCROLL";
	  		}
  		}

  		if (updatable)
  		{
    		sensitivity += " FOR UPDATE";
  		}

  		inlineStart = requestWriter.writeHeader(208, 0x50 | gdsFsmt, 1);

  		int ls = requestWriter.beginBlock(9296);

			requestWriter.writeByte(0);
	 		// The length written is the string's character count, and the text follows encoded in
	 		// the connection's ccsid.
	 		requestWriter.writeInt(sensitivity.length());
	 		requestWriter.writeStringWithEncoding(sensitivity, connection.ccsid);
			requestWriter.writeByte(255);
			requestWriter.endBlock(ls);

			if (connection.dataEncryption)
		    	{
		       	byte[] cnv = requestWriter.takeBytes(ls);
		       	connection.startEncryption();
		       	byte[] encrypted = connection.cipher.encrypt(cnv);
		       	requestWriter.writeBytes(encrypted);
	    	}
	    	requestWriter.endBlock(inlineStart);
  	}	
	
	// The SQL text part gets 0x40 when a describe follows, or when an execute or open-query
	// follows during execution.
	if (useFetchBlock)
	{
		inlineStart = requestWriter.writeHeader(208, 0x40 | gdsFsmt, 1);
	}
	else if(inExecution)
	{
		inlineStart = requestWriter.writeHeader(208, 0x40 | gdsFsmt, 1);
	}
	else
	{
		inlineStart = requestWriter.writeHeader(208, gdsFsmt, 1);
	}
	// The caller's text is sent as given, not the upper-case copy used for classification.
	writeSqlStatement(originalSql);
	requestWriter.endBlock(inlineStart);

	if (useFetchBlock)
	{
		// The describe is chained as correlation id 2.
		inlineStart = requestWriter.writeHeader(208, 1, 2);
		writeDescribe(cursor);
		requestWriter.endBlock(inlineStart);
	}

	// During execution the request is left unsent, so sendOpenQuery or sendExecute can append to
	// it and send it.
	if (!inExecution) {
	  sendRequest();
      }
    }

    protected synchronized void sendBatch() throws IOException, SQLException
    {
        connection.setCursorReady(cursor, false);
        connection.setCursorDirty(cursor, false);
        isolationLevel = connection.isolationLevel;

        int c = 1;
        requestWriter.reset();
        int inlineStart;

        int batchSize = batchStatements.size();
        // Each statement becomes a section part and a text part that share one correlation id.
        // Three statements use ids 1, 2 and 3, and the autocommit commit uses 4.
        for (int i = 0; i < batchSize; i++) {
	    String sql = (String) batchStatements.get(i);

            inlineStart = requestWriter.writeHeader(208, 81, c);
            int ls = requestWriter.beginBlock(8202);
            writePackageSection(cursor);
            requestWriter.endBlock(ls);
            requestWriter.endBlock(inlineStart);

			int format = (connection.dataEncryption) ? 4 : 3;
            // The text part carries 0x40 unless it is the last part of the whole request.
            if (i < (batchSize - 1) || connection.autoCommit) format |= 0x40;
			inlineStart = requestWriter.writeHeader(208, format, c++);
            writeSqlStatement(sql);
            requestWriter.endBlock(inlineStart);

            // Once more than 102400 bytes are buffered, they are sent and the writer is reset,
            // while correlation ids keep counting.
            if(requestWriter.size() > 100 * 1024)
            {
            	sendRequest();
            	requestWriter.reset();
            }
        }

        if (connection.autoCommit) {
            inlineStart = requestWriter.writeHeader(208, 1, c);
            writeCommit();
            requestWriter.endBlock(inlineStart);
        }

        // Sends whatever remains unless the last flush emptied the writer.
        if (requestWriter.size() > 0) {
            sendRequest();
        }
    }

    protected synchronized void sendOpenQuery() throws IOException, SQLException
    {
    	// Outside execution the writer is reset, so only the open-query is sent. During execution
    	// the open-query is appended to the pending prepare and both go out here.
    	if (!inExecution)
    	{
        		requestWriter.reset();
		}

        int b = requestWriter.writeHeader(208, 1, 2);
        writeOpenQuery();
		requestWriter.endBlock(b);
        sendRequest();
    }


    protected synchronized void writeOpenQuery() throws IOException, SQLException {


      if (connection.getTraceLevel() >= 5) {
	  connection.log("SEND OPNQRY(" + cursor + ")");
      }

      replyReader.setUpdatedFlag(true);

      int inlineStart = requestWriter.beginBlock(8204);

      writePackageSection(cursor);

		// Inside executeInternal currentMetaData is still null at this point, so a first
		// computation gives 32767, and that value is kept for later fetches.
		if (fetchBufferSize == 0)
		{
			computeFetchBufferSize();
    	}

      requestWriter.writeIntBlock(8468, fetchBufferSize);

	  // Scrollable cursors on version8OrLater servers also send a row count. For example,
	  // blockSize 64 with maxRows 10 sends 10.
	  if(connection.version8OrLater && scrollSensitive)
	  {
 		  currentBlockRows = blockSize;
		  if (maxRows > 0 && maxRows < currentBlockRows)
		  {
			  currentBlockRows = maxRows;
		  }

		  requestWriter.writeIntBlock(8534, currentBlockRows);
		  requestWriter.writeShortBlock(8513, 65535);
	  }

      requestWriter.endBlock(inlineStart);

    }

    protected synchronized void writeOutputOverride() throws IOException, SQLException {


	if (connection.getTraceLevel() >= 5) {
	    connection.log("SEND OUTOVR");
	}

	int cc = 1;
	int inlineStart = requestWriter.beginBlock(9237);

	int totalColumns = currentMetaData.getColumnCount();

        // at most 84 columns per descriptor group
        for (int bi = 0; bi < (totalColumns - 1) / 84 + 1; bi++)
		{

            // Columns go in groups of at most 84. For example, 100 columns give (100-1)/84+1 = 2
            // groups of 84 and 16.
            int columnCount = totalColumns - (bi * 84) > 84 ? 84 : totalColumns - (bi * 84);

            // The group length byte is 3*(columns+1): three bytes per column plus three for the
            // group header. A full group of 84 gives 255.
            requestWriter.writeByte(3 * (columnCount + 1));
            // The first group has a different two-byte header from the groups that follow it.
            if (bi == 0) {
                requestWriter.writeByte(118);
                requestWriter.writeByte(208);
            } else {
                requestWriter.writeByte(127);
                requestWriter.writeByte(0);
            }

            for (int i = 0; i < columnCount; i++, cc++) {
                Column cd = currentMetaData.getColumn(cc);

                // LOB columns get 0x10 combined with the low four bits of their converted type,
                // plus a length of 4. Other columns get a zero byte and a zero short.
                if (cd.isLob()) {
                    int byteType = CodePoints.toFdocaType(CodePoints.toDrdaType(cd.getType()));

                    requestWriter.writeByte(0x10 | (byteType & 0x0F));

                    requestWriter.writeShort(   4);
                } else {
                    requestWriter.writeByte(0x00);
                    requestWriter.writeShort(0);
                }
            }
        }

        // A fixed trailer follows the last column group.
        requestWriter.writeByte(9);
        requestWriter.writeByte(0x71);
        requestWriter.writeByte(0xE0);
        requestWriter.writeByte(0x54);

        requestWriter.writeShort(1);
        requestWriter.writeByte(208);

        requestWriter.writeShort(1);
        requestWriter.writeByte(6);
        requestWriter.writeByte(0x71);

        requestWriter.writeByte(240);

        requestWriter.writeByte(224);
        requestWriter.writeShort(0);

    requestWriter.endBlock(inlineStart);

    // Prevents fetchData from sending another override for this result.
    outputDescribed = true;

    }

	protected synchronized void sendCommit() throws SQLException, IOException {
		requestWriter.reset();

		// A single-part request. Its reply is read right away, and a negative sqlCode throws.
		int inlineStart = requestWriter.writeHeader(208, 1, 1);
		writeCommit();
		requestWriter.endBlock(inlineStart);
		sendRequest();

		// read the reply and check for error
		replyReader.readNext();
		if (replyReader.sqlCode < 0) {
			throw new SQLException("[COMMIT] " + replyReader.getSqlErrorText(), replyReader.getSqlState(), replyReader.getSqlCode());
		}
	}

	protected synchronized void sendExecute(boolean commit) throws SQLException, IOException {

	   	// During execution this part follows the prepare, which has id 1, so it takes id 2.
	   	// Otherwise it starts a fresh request with id 1.
	   	int correlationId = 1;
	   	if (inExecution)
	   		correlationId = 2;
	   	else
	    	requestWriter.reset();

	   	// When a commit is requested and the statement is not a CALL, the execute part gets flags
	   	// 65 and a commit follows with the next id. During execution that gives ids 2 and 3.
	   	if (commit && !isCall)
	   	{
		    int inlineStart = requestWriter.writeHeader(208, 65, correlationId);
	    	writeExecute(cursor);
	   		requestWriter.endBlock(inlineStart);
	     	inlineStart = requestWriter.writeHeader(208, 1, correlationId+1);
	   		writeCommit();
	   		requestWriter.endBlock(inlineStart);
		}
		else
		{
		    int inlineStart = requestWriter.writeHeader(208, 1, correlationId);
	    	writeExecute(cursor);
	   		requestWriter.endBlock(inlineStart);
		}
		sendRequest();
	}

    protected synchronized void writeExecute(int cursor) throws IOException {

	if (connection.getTraceLevel() >= 5) {
	    connection.log("SEND EXCSQLSTT(" + cursor + ")");
	}

	replyReader.setUpdatedFlag(true);

	int inlineStart = requestWriter.beginBlock(8203);

	writePackageSection(cursor);

	// CALLs on version8OrLater servers add options, including a buffer size of fetchBlockSize KiB
	// minus one, so 32 gives 32767.
	if (connection.version8OrLater && isCall)
	{
		requestWriter.writeByteBlock(  8453	, 241);
		requestWriter.writeIntBlock(8468, connection.fetchBlockSize * 1024 -1);
		requestWriter.writeShortBlock( 8512	, 65535);
		requestWriter.writeByteBlock(  8514	, connection.isSupportedPlatform() ? 64 : 255);
	}

	requestWriter.endBlock(inlineStart);
    }

    // CNTQRY for the given cursor or, with stored procedure result sets, for the given result set
    protected synchronized void writeContinueQuery(int cursor, int rsIndex) throws IOException
    {
       currentRowSet = null;
	  replyReader.setUpdatedFlag(false);

       int inlineStart = requestWriter.beginBlock(8198);


	  // With CALL result sets, the stored section bytes of result set rsIndex are written and the
	  // cursor argument is ignored. Otherwise the statement's own section is used.
	  if (resultSetCount > 0)
	  {
		 if (connection.getTraceLevel() >= 5)
		 {
			connection.log("SEND CNTQRY RS#" + (rsIndex + 1));
		 }

		 byte[] sb = (byte[]) resultSetSections.elementAt(rsIndex);
		 requestWriter.writeBytes(sb);

		 if (fetchBufferSize == 0)
		 {
			computeFetchBufferSize();
    	 }

		 requestWriter.writeIntBlock(8468, fetchBufferSize);

		 if (connection.version8OrLater)
		 {
			// As a side effect, cursorId is switched to this result set's id.
			cursorId = queryInstanceIds[rsIndex];
			requestWriter.writeBytesBlock(8539, cursorId);
		 }
	  }
	  else
	  {
		 if (connection.getTraceLevel() >= 5)
		 {
			connection.log("SEND CNTQRY (" + cursor + ")");
		 }

		 writePackageSection(cursor);
		 if (fetchBufferSize == 0)
		 {
			computeFetchBufferSize();
    	 }

		 requestWriter.writeIntBlock(8468, fetchBufferSize);

		 if (connection.version8OrLater)
		 {	
		   requestWriter.writeBytesBlock(8539, cursorId);
		 }
	  }
	  requestWriter.endBlock(inlineStart);
    }

    // CLSQRY for the current cursor
    protected synchronized void closeCursor() throws IOException, SQLException
    {

		// Runs only for sections 1 to 256 of a plain cursor. With CALL result sets nothing is sent
		// and needsCursorClose is left unchanged.
		if (cursor > 0 && cursor <= 256 && resultSetCount == 0)
		{

		if (connection.getTraceLevel() >= 5) {
	    	connection.log("SEND CLSQRY (" + cursor + ")");
		}

		    // Resetting discards anything already built in the writer.
		    requestWriter.reset();
	    	int b = requestWriter.writeHeader(208, 1, 1);
	    	int clsQueryLS = requestWriter.beginBlock(8197);

	    	writePackageSection(cursor);
	    	if (connection.version8OrLater)
	    	{
				requestWriter.writeBytesBlock(8539, cursorId);
	    	}

 	 	 	requestWriter.endBlock(clsQueryLS);
    		requestWriter.endBlock(b);
   	 		sendRequest();
	 		// The reply is read, but its sqlCode is not checked before the flag is cleared.
	 		replyReader.readNext();
	 		needsCursorClose = false;
	 	}
    }

  // Check if any result set starting at the given index still has rows to be read
  protected synchronized boolean hasMoreRowsFrom(int first)
  {
  	// For example, with resultSetOpen {false, true}, starting at 0 returns true and starting at 2
  	// returns false.
  	for (int i = first; i < resultSetCount; i++)
  	{
  		if (resultSetOpen[i])
  		{
  			return true;
  		}
  	}
  	return false;
  }

  protected synchronized boolean hasPendingRows() throws SQLException
  {
	// For a plain cursor, rows count as pending while a close is still needed and the connection
	// has not marked the section dirty.
	if (resultSetCount == 0)
	{
		return needsCursorClose && !connection.isCursorDirty(cursor);
	}

	return hasMoreRowsFrom(0);
  }

  // Closes the cursor of the statement without reading rows.
  public synchronized void closeStatement() throws SQLException
  {
  	// Applies only to a plain cursor whose metadata is absent or has no LOB columns. Unlike close,
  	// it never sends a commit.
  	if	(
  			initialized
  			&& resultSetCount == 0
  			&& cursor > 0
  			&& (currentMetaData == null || currentMetaData.lobColumnCount == 0)
  		)
  	{
  		try
  		{
			if (needsCursorClose)
			{
				openStreams();
				closeCursor();
			}

			releaseCursor(cursor); // this sets cursor to 0
  		}
		catch (IOException ioe)
		{
			// I/O failures are logged through DriverManager, not thrown, and the streams are still
			// closed.
			DriverManager.println("[hitdb2] " + this + ".closeStatement() - closing the stream raised this exception " + ioe);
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
  }

  static int toIsolationCode(int isolation) throws SQLException {

    // Maps the five JDBC isolation levels to fixed bind option values. Any other value throws.
    switch(isolation) {
    case  Connection.TRANSACTION_NONE:
        return 9285;

    case  Connection.TRANSACTION_READ_UNCOMMITTED:
        return 9281;

    case  Connection.TRANSACTION_READ_COMMITTED:
        return 9282;

    case  Connection.TRANSACTION_REPEATABLE_READ:
        return 9283;

    case  Connection.TRANSACTION_SERIALIZABLE:
        return 9284;

    default:
    	throw new SQLException("Invalid Transaction Isolation Level");
    }

  }

  public boolean isEndOfResultSet() {
    return endOfResultSet;
  }



  /**
    * Fetches the next block of rows of the current result set into the given buffer.
    * Returns null when the end of the result set was already reached.
    */
    protected synchronized Db2InputStream fetchData(Db2InputStream rowSet, int rsIndex, int lb)
    	throws SQLException
    {

    if (connection.getTraceLevel() >= 5) {
	connection.log("FETCHDATA");
    }

    // Once the end is reached, no request is sent and null is returned.
    if (endOfResultSet)
    {
    	return null;
    }

	xmlFetchMode = false;

    try {

    openStreams();

     	requestWriter.reset();
			int flags = 1;
     	// The first fetch of a LOB result after the describe state was cleared adds an output
     	// override, and the flags become 81.
     	if ((currentMetaData.lobColumnCount > 0) && !outputDescribed)
			{
				flags |= 0x40 | 0x10;
     	}

  		int b = requestWriter.writeHeader(208, flags, 1);

		writeContinueQuery(cursor, rsIndex);

       requestWriter.endBlock(b);

     // add OUTOVR if the output has not been described yet
     if ((currentMetaData.lobColumnCount > 0) && !outputDescribed)
	 {
	    b = requestWriter.writeHeader(208, 3, 1);

		writeOutputOverride();
	 	  requestWriter.endBlock(b);
     }

     sendRequest();

     // The caller's buffer is compacted and becomes currentRowBuffer before the reply is read.
     // That same object is what gets returned.
     rowSet.compact();
     currentRowBuffer = rowSet;

	   // Now read data until end of Data Set
	   replyReader.readNext();

     if (replyReader.sqlCode < 0)
     {
	  throw new SQLException(
			 "[FETCHDATA] " + replyReader.getSqlErrorText(),
			 replyReader.getSqlState(),
			 replyReader.getSqlCode());
     }

     return currentRowBuffer;

    } catch (IOException ioe) {
      throw new Db2SqlException(ioe);
  	} catch (SQLException sqle) {
      throw sqle;
    } finally {
      try {
	  closeStreams();
      } catch (IOException ioe) {
	  throw new SQLException(ioe.getMessage());
      }
    }
  }


    protected synchronized void fetchXmlData(int rsIndex) throws SQLException
    {
    	if (connection.getTraceLevel() >= 5)
    	{
	    	connection.log("FETCHXMLDATA(" + rsIndex + ")");
		}

		// Marks XML mode, sends a continue request without an output override, and returns
		// nothing.
		xmlFetchMode = true;
    	try
    	{
			openStreams();

			requestWriter.reset();
			int b = requestWriter.writeHeader(208, 1, 1);

			writeContinueQuery(cursor, rsIndex);
			requestWriter.endBlock(b);
			sendRequest();

			// Now read data until end of Data Set
			replyReader.readNext();

			if (replyReader.sqlCode < 0)
			{
				throw new SQLException(
				   "[FETCHXMLDATA] " + replyReader.getSqlErrorText(),
				   replyReader.getSqlState(),
				   replyReader.getSqlCode());
			}
		}
		catch (IOException ioe)
		{
			throw new Db2SqlException(ioe);
		}
		catch (SQLException sqle)
		{
			throw sqle;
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


    protected synchronized Db2InputStream scrollFetchData(int row, boolean absolute) throws SQLException
    {

		if (connection.getTraceLevel() >= 5)
		{
			connection.log("SCROLLFETCHDATA(" + row + "," + absolute + ")");
		}

		try
		{
			openStreams();
			requestWriter.reset();

			int b = requestWriter.writeHeader(208, 1, 1);

			// A continue-query carrying scroll options, the cursor id and a starting row.
			int ls = requestWriter.beginBlock(8198);

			writePackageSection(cursor);

			if (fetchBufferSize == 0)
			{
				computeFetchBufferSize();
			}

			requestWriter.writeIntBlock(8468, fetchBufferSize);
			requestWriter.writeShortBlock(8513, 65535);
			requestWriter.writeByteBlock(8532, 241);
			requestWriter.writeByteBlock(8533, 241);
			requestWriter.writeBytesBlock(8539, cursorId);

			// Absolute mode starts at row and asks for currentBlockRows rows. Relative mode ends
			// the window at row: row 100 with a block of 64 starts at 37 for 64 rows, and row 10
			// starts at 1 for 10 rows.
			int startRow = row;
			int numRows = currentBlockRows;

			if (!absolute)
			{
				startRow = row - currentBlockRows + 1;
				if (startRow < 1)
				{
					startRow = 1;
				}
				if (numRows > row)
				{
					numRows = row;
				}
			}

			requestWriter.writeByteBlock(8530, 2);
			requestWriter.writeLongBlock(8509, (long) startRow);
			requestWriter.writeIntBlock(8534, numRows);

			requestWriter.endBlock(ls);
			requestWriter.endBlock(b);
			sendRequest();
			// The row buffer is reset after sending and before the reply is read, so it holds only
			// this window.
			currentRowBuffer.reset();

			// Now read data until end of Data Set
			replyReader.setUpdatedFlag(false);
			replyReader.readNext();
			if (replyReader.sqlCode < 0) {
				throw new SQLException(
				   "[SCROLLFETCHDATA] " + replyReader.getSqlErrorText(),
				   replyReader.getSqlState(),
				   replyReader.getSqlCode());
			}
			return currentRowBuffer;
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


    protected synchronized void setRowPosition(int row) throws SQLException {

	if (connection.getTraceLevel() >= 5) {
	    connection.log("SETROWPOSITION(" + row + ")");
	}

	try {
	    openStreams();
	    requestWriter.reset();

	    int b = requestWriter.writeHeader(
				208,
				1,
				1);

	    // Builds the same kind of request as scrollFetchData in absolute mode, with one option
	    // byte different. The row buffer is neither reset nor returned.
	    int ls = requestWriter.beginBlock(8198);

	    writePackageSection(cursor);
		  if (fetchBufferSize == 0)
		  {
				computeFetchBufferSize();
	    	}

	    requestWriter.writeIntBlock(  8468, fetchBufferSize);
	    requestWriter.writeShortBlock(8513, 65535);
	    requestWriter.writeByteBlock( 8532, 241);
	    requestWriter.writeByteBlock( 8533, 240);
	    requestWriter.writeIntBlock(  8534, currentBlockRows);
	    requestWriter.writeBytesBlock(8539, cursorId);
	    requestWriter.writeByteBlock( 8530, 2);
	    requestWriter.writeLongBlock( 8509, (long) row);

	    requestWriter.endBlock(ls);
	    requestWriter.endBlock(b);
	    sendRequest();

	    // Now read data until end of Data Set
      replyReader.setUpdatedFlag(false);
      replyReader.readNext();
      if (replyReader.sqlCode < 0) {
        throw new SQLException(
				   "[EXECUTEPOSITIONUPDATE] " + replyReader.getSqlErrorText(),
				   replyReader.getSqlState(),
				   replyReader.getSqlCode());
      }

    } catch (IOException ioe) {
      throw new Db2SqlException(ioe);
  	} finally {
      try {
	  closeStreams();
      } catch (IOException ioe) {
	  throw new SQLException(ioe.getMessage());
      }
    }

  }

  protected synchronized int setAfterLast() throws SQLException {

	if (connection.getTraceLevel() >= 5) {
	    connection.log("SETAFTERLAST()");
	}
    try {
	openStreams();

  	requestWriter.reset();
 	  int b = requestWriter.writeHeader(
					208,
					1,
					1);

	    int ls = requestWriter.beginBlock(8198);

   	writePackageSection(cursor);

		if (fetchBufferSize == 0)
		{
			computeFetchBufferSize();
    	}

   	requestWriter.writeIntBlock(  8468, fetchBufferSize);
   	// Uses a different orientation value with row 0 and a row count of 1.
   	requestWriter.writeByteBlock( 8530, 3);
   	requestWriter.writeLongBlock( 8509, 0L);
   	requestWriter.writeByteBlock( 8532, 241);
   	requestWriter.writeByteBlock( 8533, 240);
   	requestWriter.writeIntBlock(  8534, 1);
   	requestWriter.writeBytesBlock(8539, cursorId);

   	requestWriter.endBlock(ls);
	    requestWriter.endBlock(b);
	    sendRequest();

	// read the reply
      replyReader.setUpdatedFlag(true);
      replyReader.readNext();

  	if (replyReader.sqlCode < 0) {
  		throw new SQLException(
  			     "[SETAFTERLAST] " + replyReader.getSqlErrorText(),
  			     replyReader.getSqlState(),
  			     replyReader.getSqlCode());
    }

  	// Returns the reply's getSqlErrD value to the caller.
  	return replyReader.getSqlErrD();

		} catch (IOException ioe) {
      throw new Db2SqlException(ioe);
  	} finally {
      try {
	  closeStreams();
	} catch (IOException ioe) {
	    throw new SQLException(ioe.getMessage());
	}
    }

  }

	// ================= Utility methods and error handling =================

	/**
	 * Sends the current stored Request over the stream.
	 */
	protected void sendRequest() throws IOException
	{
	   // we will not send a request if the connection is not open
	   if(connectionListener != null && !connectionListener.isSuccess())
	   {
			// Nothing is sent while a listener reports the connection as failed.
			throw new IOException("Connection to the database is closed.");
	   }

	   try
	   {
		   // Any exception thrown while sending is handled below.
		   requestWriter.sendTo(this);
	   }catch(Exception e)
	   {
			// tell the listener about the failure
			if(connectionListener != null)
			{
			   connectionListener.setError(e);

				// For a standalone connection, the streams are closed with errors ignored and the
				// connection is reconnected. Either way an IOException is thrown, so the failed
				// request is not resent.
				if(connection.standalone)
				{
					// try to reconnect the connection
					try{

						try{
							closeStreams();
						}catch(Exception ex){}

						connection.reconnect();
					}catch(Exception ex){
						// Recorded on the connection only when the reconnect itself fails.
						connection.lastError = new IOException(e.getMessage());
						throw new IOException(e.getMessage() + ". Failed to reconnect.");
					}

					// The message names the host and port the connection reconnected to.
					throw new IOException(e.getMessage() +
						". Reconnected to database at " + connection.socket.getInetAddress().getHostAddress() + ":" + connection.socket.getPort() + ". " +
						"Existing statements and transactions are closed but new statements will work with the new connection.");
				}
		   }

		   // remember the failure on the connection and report it to the caller
		   connection.lastError = new IOException(e.getMessage());
		   // The failure is stored on the connection and the same exception is thrown.
		   throw connection.lastError;
	   }
	}

	protected void finalize() throws Throwable {
	  try {
	      // Only a statement still holding a section is closed here. Exceptions are logged when
	      // tracing is on and never propagate.
	      if (cursor > 0) {
		  if (connection.getTraceLevel() >= 5) {
		      connection.log("finalize(" + cursor + ")");
		  }
		  try {
		      close();
		  } catch (Exception e) {
		      if (connection.getTraceLevel() > 0) {
			  connection.log("finalize(" + cursor + ") threw " + e);
		      }
		  }
	      }
	  } finally {
	      super.finalize();
	  }
      }


    public void setFetchDirection(int direction) throws SQLException {
      if (connection.getTraceLevel() >= 2) {
	  connection.log(
		  "setFetchDirection(" + direction + "), this");
      }

      // Validates the direction but stores nothing, and getFetchDirection always reports
      // FETCH_UNKNOWN.
      if (direction != ResultSet.FETCH_FORWARD && direction != ResultSet.FETCH_REVERSE &&
      		direction != ResultSet.FETCH_UNKNOWN)
      {
      	throw new Db2SqlException(
      		"Invalid fetch direction: " + direction);
      }
     }

    public int getFetchDirection() throws SQLException {
      if (connection.getTraceLevel() >= 2) {
	  connection.trace(
		  "getFetchDirection() returns " + ResultSet.FETCH_UNKNOWN,
		  this);
      }
      return ResultSet.FETCH_UNKNOWN;
    }

    public void setFetchSize(int rows) throws SQLException {
      if (connection.getTraceLevel() >= 2) {
	  connection.trace(
		  "setFetchSize(" + rows + ")",
		  this);
      }

      if (rows < 0) {
      	  throw new Db2SqlException(
                         "Invalid rows value specified: " + rows);
      }

      // On version8OrLater scrollable cursors, blockSize is also set: 0 gives 64 and anything
      // above 1000 gives 1000, so 5000 becomes 1000.
      fetchSize = rows;

		if (connection.version8OrLater && scrollSensitive)
		{
			if (rows <= 0)
			{
				rows = 64;
			}

			blockSize = rows > 1000 ? 1000 : rows;
		}
	}

    void computeFetchBufferSize()
    {
    	// Starts from fetchBlockSize KiB minus one, so 32 gives 32767.
    	fetchBufferSize = connection.fetchBlockSize * 1024 - 1;

    	// With metadata and no rowsPerFetch, the size grows to fit at least one row, using 32767
    	// when the row length is 0. With rowsPerFetch it is rows times row length, so 100 rows
    	// capped by maxRows 20 at 40 bytes gives 800, then raised to 1024.
    	if (currentMetaData != null)
    	{
    		if (rowsPerFetch == 0)
    		{
    			// at least one full row must fit
				int rowLen = currentMetaData.getRowLength();
				// it will be 0 if no size was set
				if (rowLen == 0)rowLen = 32767;
				if (fetchBufferSize < rowLen) fetchBufferSize = rowLen;
			}
			else
			{
				int rows = rowsPerFetch;
				if (maxRows > 0 && rows > maxRows) rows = maxRows;
				fetchBufferSize = rows * currentMetaData.getRowLength();
			}
		}
		else
		{
			// Without metadata the size is 32767.
			fetchBufferSize = 32767;
		}

		// keep the value between 1024 and 32767
		if (fetchBufferSize > 32767)
			fetchBufferSize = 32767;
		else if (fetchBufferSize < 1024)
			fetchBufferSize = 1024;
    }

    public int getFetchSize() throws SQLException {
      return fetchSize;
    }

    public int getResultSetConcurrency() throws SQLException {
      if (connection.getTraceLevel() >= 2) {
	  connection.trace(
		  "getResultSetConcurrency() returns " + resultSetConcurrency,
		  this);
      }

      return resultSetConcurrency;
    }

    public int getResultSetType() throws SQLException {
      if (connection.getTraceLevel() >= 2) {
	  connection.trace(
		  "getResultSetType() returns " + resultSetType,
		  this);
      }

      return resultSetType;
    }

    /**
     * add to Batch
     */
    public void addBatch(String sql) throws SQLException
    {
		if (connection.getTraceLevel() >= 2)
		{
	    	connection.trace("addBatch(\"" + sql + "\")", this);
		}

    	// Rejects the same query prefixes that classifyStatement treats as queries. Everything
    	// else, including CALL, is queued trimmed.
    	String upperSql = sql.trim().toUpperCase();

    	if (upperSql.startsWith("SELECT") || upperSql.startsWith("WITH") || upperSql.startsWith("VALUES"))
    	{
			throw new SQLException("SELECT, WITH or VALUES is not an update statement");
    	}

    	if (batchStatements == null)
    	{
			batchStatements = new Vector();
		}

		batchStatements.add(sql.trim());
    }

    /**
     * Clear add to Batch
     */
    public void clearBatch() throws SQLException
    {
		if (connection.getTraceLevel() >= 2)
	    	connection.trace("clearBatch()", this);

    	// Dropping the vector makes a following executeBatch return an empty array.
    	batchStatements = null;
    }


    /**
     * Execute batch
     */
    public int[] executeBatch() throws SQLException
    {
		if (connection.getTraceLevel() >= 2)
		{
	    	connection.trace("excecuteBatch()", this);
		}

		if (batchStatements == null)
		{
			// With no queued statements, nothing is sent.
			return new int[0];
		}

		// More than one statement with batchExecuteContinue goes out as a single request through
		// sendBatch. The first statement's text is only classified, because batchExecuting skips
		// the prepare paths.
		if (batchStatements.size() > 1 && connection.getBatchExecuteContinue())
		{
			// send all statements in one request
			boolean b = false;
			try
			{
	    		b = true;
            	// Cleared in finally, so later executions take the normal paths even after a
            	// failed batch.
            	batchExecuting = true;
            	executeInternal((String) batchStatements.get(0));
            	connection.executionFinished();
            	// The queue is cleared only on success, so after a BatchUpdateException the
            	// statements stay queued.
            	clearBatch();
				return batchUpdateCounts;
			}
        	finally
        	{
        		if (b)
	    			batchExecuting = false;
        	}
		}

		// execute the statements one by one
	 	int[] updateCounts = new int[batchStatements.size()];

    	String failureMessages = null;
    	boolean anyFailed = false;

		// Each statement is a separate executeUpdate round trip, with its own classification and
		// update count.
		for (int j = 0; j < batchStatements.size(); j++)
		{
	    	String sql = (String) batchStatements.get(j);
			try
			{
				updateCounts[j] = executeUpdate(sql);
	    	}
	    	catch (SQLException sqle)
	    	{
				// Multi-statement batches with batchExecuteContinue took the single-request path
				// above, so here this applies only to a one-statement batch. Its count becomes
				// EXECUTE_FAILED and the exception is raised after the loop.
				if (connection.getBatchExecuteContinue())
				{
					updateCounts[j] = EXECUTE_FAILED;
		    		anyFailed = true;
	            	if (failureMessages != null)
	            	{
	                	failureMessages = failureMessages + sqle.getMessage();
	            	}
	            	else
	            	{
	                	failureMessages = sqle.getMessage();
	            	}
	        	}
	        	else
	        	{
	        		// Stops at the first failure. A failure at index 0 gives null counts, and a
	        		// failure at index 2 gives three counts ending with EXECUTE_FAILED.
	        		if (j == 0)
	        		{
	            		// no updates performed
	            		throw new BatchUpdateException(sqle.getMessage(), sqle.getSQLState(), sqle.getErrorCode(), null);
	        		}
	        		else
	        		{
	            		// report the counts up to and including the failed statement
	            		updateCounts[j] = EXECUTE_FAILED;
	            		int[] countsSoFar = new int[j + 1];
	           			System.arraycopy(updateCounts, 0, countsSoFar, 0, countsSoFar.length);
	            		throw new BatchUpdateException(sqle.getMessage(), sqle.getSQLState(), sqle.getErrorCode(), countsSoFar);
	        		}
	        	}
		    }
		}

		try
		{
			clearBatch();
		}
	    catch (SQLException sqle)
	    {
	    	throw new BatchUpdateException(sqle.getMessage(), sqle.getSQLState(), sqle.getErrorCode(), null);
		}

		// Collected failure messages are concatenated without a separator and reported together
		// with the full counts array.
		if (anyFailed)
		{
	    	throw new BatchUpdateException(failureMessages, updateCounts);
		}

		if (connection.getTraceLevel() >= 2)
		{
        	connection.trace("excecuteBatch() returns " + updateCounts.length + " items", this);
		}

		return updateCounts;
    }

    /**
     * Gets a reference to the connection used by this statement.
     * @return the connection used by this statement
     */
    public Connection getConnection() throws SQLException {
	  if (connection.getTraceLevel() >= 2) {
	    connection.trace(
		    "getConnection() returns " + connection,
		    this);
      }

	return connection;
    }

    /* JDBC 3.0 */

    public boolean getMoreResults(int current) throws SQLException {

	// The current argument is only traced. Behavior is identical to getMoreResults().
	boolean val = getMoreResults();

      if (connection.getTraceLevel() >= 2) {
	  connection.trace(
		  "getMoreResults(" + current + ") returns " + val,
		  this);
      }

	return val;
    }

	public java.sql.ResultSet getGeneratedKeys() throws SQLException {
		return null;
	}

    public int executeUpdate(String sql, int autoGeneratedKeys)
	throws SQLException {
	return 0;
    }

    public int executeUpdate(String sql, int[] columnIndexes)
	throws SQLException {
	return 0;
    }

    public int executeUpdate(String sql, String[] columnNames)
	throws SQLException {
	return 0;
    }

    public boolean execute(String sql, int autoGeneratedKeys)
	throws SQLException {
	return false;
    }

    public boolean execute(String sql, int[] columnIndexes)
	throws SQLException {
	return false;
    }

    public boolean execute(String sql, String[] columnNames)
	throws SQLException {
	return false;
    }

    public int getResultSetHoldability()
	throws SQLException {
	return 0;
    }

    /* JDBC 4.x */

    public void setPoolable(boolean poolable) throws SQLException {
	throw new SQLFeatureNotSupportedException("setPoolable() is not supported");
    }

    public boolean isPoolable() throws SQLException {
	throw new SQLFeatureNotSupportedException("isPoolable() is not supported");
    }

    public void closeOnCompletion() throws SQLException {
	throw new SQLFeatureNotSupportedException("closeOnCompletion() is not supported");
    }

    public boolean isCloseOnCompletion() throws SQLException {
	throw new SQLFeatureNotSupportedException("isCloseOnCompletion() is not supported");
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
	// Unwraps only to types this object itself is an instance of.
	if (iface.isInstance(this)) return iface.cast(this);
	throw new SQLException("Not a wrapper for " + iface);
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
	return iface.isInstance(this);
    }
}
