/*
 * Exposes the rows of a query result through the JDBC ResultSet interface by decoding each row,
 * column by column, from a byte stream supplied by the owning statement, and asking the statement
 * for further blocks when the stream runs dry. Forward-only cursors read one row at a time into
 * currentRow, and rows after the first reuse the same ColumnValue objects. Scroll-sensitive
 * cursors on version8OrLater connections first learn the row count through setAfterLast, then keep
 * one block of rows in rowCache and refetch around a target row when absolute leaves the range
 * firstRowIndex..lastRowIndex. Scroll-sensitive cursors on older connections append every decoded
 * row to rowCache and navigate through moveToRow. Getters resolve a column through getColumn,
 * which records it for wasNull. Updates stage converted values on each ColumnValue, and updateRow
 * sends them as a positioned UPDATE.
 */
package hit.db2sql;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Iterates through the result of a database query
 * (as a sequence of rows).
 * The data of one row can be queried
 * by one or more columns.
 * Columns are identified either by position (first column is #1) or identified by an alias string.
 * 
 */
public class Db2ResultSet extends BaseHandler implements ResultSet {
	
    /**
     * Owning statement: it supplies the cursor flags (scrollSensitive, updatable, cancelRequested,
     * withHold) and fetches more data, and the forward scan closes it once the rows run out.
     */
    public HitStatement statement = null;
	/**
	 * Column descriptions used to decode every column and to resolve labels; close() sets this to
	 * null.
	 */
	public ColumnMetaData metaData = null;

	/**
	 * Column most recently returned by getColumn; wasNull reads it, and resetCurrentColumn clears
	 * it after a failed fetch.
	 */
	private ColumnValue currentColumn = null;
    /**
     * Row cap; every check tests maxRows > 0 first, so zero or a negative value means no cap.
     */
    private int maxRows = 0;
	/**
	 * Number of rows fetchRow has decoded so far; moveToRow, isValidRow and the older scroll
	 * checks compare cursor positions against it.
	 */
	protected int knownRowCount = 0;
    /**
     * Raw bytes handed over at construction; fetchRow or the constructor wraps them in a
     * Db2InputStream on first use and then nulls this field, so null means the bytes are consumed
     * or there were none.
     */
    private byte[] pendingData = null;
    /**
     * Becomes true once the statement reports the end of the result set or the stream signals
     * "EOF2"; after that fetchRow never asks the statement for another block.
     */
    private boolean endOfData = false;
	/**
	 * Stream currently being decoded; null counts as exhausted in isInputExhausted.
	 */
	Db2InputStream dataStream = null;
    /**
     * 0 means before the first row, and a value past the last row means after the last row.
     */
    private int cursorRow = 0;  // row number of current row (first row is 1)
    /**
     * Holds ColumnValue[] rows. In version8OrLater scroll mode it is one block whose first entry
     * is row firstRowIndex; in older scroll mode fetchRow appends every row, so row n sits at
     * index n - 1.
     */
    private java.util.Vector rowCache = new java.util.Vector();
    /**
     * Columns of the current row, held in a 0-based array while column numbers are 1-based;
     * setColumn allocates and grows it.
     */
    ColumnValue[] currentRow;
    /**
     * Row count reported by statement.setAfterLast in version8OrLater scroll mode.
     */
    protected int totalRows = 0;
    /**
     * Rows reachable in version8OrLater scroll mode: totalRows capped at maxRows, so totalRows 500
     * with maxRows 100 gives 100; zero means empty, and every navigation method then returns
     * false.
     */
    protected int rowLimit = 0;
    /**
     * 1-based row number of the first entry in rowCache; for example, a 50-row block loaded
     * forward from row 101 gives 101 here and 150 in lastRowIndex.
     */
    protected int firstRowIndex = 0;
    /**
     * 1-based row number of the last entry in rowCache; absolute reloads the cache when its target
     * falls outside firstRowIndex..lastRowIndex.
     */
    protected int lastRowIndex = 0;
    /**
     * Created lazily by getColumnForUpdate and used only to turn update values into parameter
     * objects; updateRow and cancelRowUpdates set it back to null.
     */
    protected Db2PreparedStatement updateStatement = null;
	/**
	 * Block size passed to fetchData and fetchXmlData; it stays -1 unless the
	 * stream-and-block-size constructor sets it.
	 */
	protected int blockSize = -1;
	protected final Calendar calendar = Calendar.getInstance();

	/**
	 * Value recorded by setFetchDirection; nothing in this class reads rows differently because of
	 * it.
	 */
	private int fetchDirection = 0;

	Db2ResultSet(HitStatement statement, ColumnMetaData metaData, int maxRows,
		byte[] data, boolean endOfData) throws SQLException {
		// The delegated constructor may already fill the row cache in scroll mode; endOfData is
		// recorded afterwards so that later fetchRow calls do not request blocks after these
		// bytes.
		this(statement, metaData, maxRows, data);
		this.endOfData = endOfData;
	}

	Db2ResultSet(HitStatement statement, ColumnMetaData metaData, int maxRows,
		 Db2InputStream dataStream, int blockSize) throws SQLException {
        // blockSize is assigned after delegation; loadRowCache, which the delegated constructor
        // may run, does not read it.
        this(statement, metaData, maxRows, dataStream);
        this.blockSize = blockSize;
	}

    /**
     * Takes the first data block as raw bytes. In version8OrLater scroll mode it asks the
     * statement for the row count, caps it at maxRows, and when rows exist decodes the whole block
     * into rowCache at once, so the cache starts out covering rows 1 through its size.
     */
    Db2ResultSet(HitStatement statement, ColumnMetaData metaData, int maxRows,
        byte[] data) throws SQLException {
        this.statement = statement;
        this.metaData = metaData;
        this.maxRows = maxRows;
        this.pendingData = data;
        if (this.statement.scrollSensitive) {
            if (this.statement.connection.version8OrLater) {
                // A scroll sensitive cursor is requested and user has auth
                // for move-to-end-of-result-set - go to end-of-result-set,
                // cache the result, and reset to beginning of result-set
                totalRows = this.statement.setAfterLast();
                rowLimit = totalRows;
                if (this.maxRows > 0 && this.maxRows < rowLimit) {
                    if (rowLimit > 0) rowLimit = this.maxRows;
                }
                if (totalRows > 0) {
                    try {
                        // The bytes are wrapped here, not in fetchRow, because loadRowCache reads
                        // dataStream directly; pendingData is then nulled so fetchRow does not
                        // wrap them a second time.
                        dataStream = new Db2InputStream(pendingData);
                    } catch (IOException ioe) {
                        throw new SQLException(ioe.getMessage());
                    }
                    pendingData = null;
                    loadRowCache();
                    firstRowIndex = 1;
                    lastRowIndex = getCachedRowCount();
                }
            }
        }
    }
	
	/**
	 * Same setup as the byte-array constructor, except the first block already arrives as a
	 * stream, so no wrapping step is needed before the cache is loaded.
	 */
	Db2ResultSet(HitStatement statement, ColumnMetaData metaData, int maxRows,
		Db2InputStream dataStream) throws SQLException {
		this.statement = statement;
		this.metaData = metaData;
        this.maxRows = maxRows;
		this.dataStream = dataStream;
        if (this.statement.scrollSensitive) {
            if (this.statement.connection.version8OrLater) {
                // A scroll sensitive cursor is requested and user has auth
                // for move-to-end-of-result-set - go to end-of-result-set,
                // cache the result, and reset to beginning of result-set
                totalRows = this.statement.setAfterLast();
                rowLimit = totalRows;
                if (this.maxRows > 0 && this.maxRows < rowLimit) {
                    if (rowLimit > 0) rowLimit = this.maxRows;
                }
                if (totalRows > 0) {
                    loadRowCache();
                    firstRowIndex = 1;
                    lastRowIndex = getCachedRowCount();
                }
            }
        }
	}	

/**
 * Moves the cursor to the next row.
 *
 * @return <code>true</code> if a new row is ready; <code>false</code> if there
 * are no more rows
 */
	public synchronized boolean next() throws SQLException	{
        // A cancel request ends iteration without moving the cursor or closing the statement.
        if (statement.cancelRequested) {
        	return false;
        }			
		if (!statement.scrollSensitive) {
			return fetchNextRow();
		} else {
			// The cursor is pre-incremented and handed to absolute; past the end, absolute clamps
			// it to rowLimit + 1, so repeated calls keep returning false without drifting further.
			if (statement.connection.version8OrLater) {
				// A scroll sensitive cursor is requested and user has auth
				// for move-to-end-of-result-set - the result is cached
				if (rowLimit == 0) {
                    return false;
				} else
					return absolute(++cursorRow);
			} else
				return moveToRow(cursorRow + 1);
		}
	}
	
	
	// Checks whether the input stream is exhausted.
	private boolean isInputExhausted(){
		// A null stream counts as exhausted, so callers that must see every byte also check
		// pendingData, which may still hold an unwrapped block.
		if (dataStream == null) return true;
		else return (dataStream.available() < 1);
	}

	
	/**
	 * Fetch next row from data source to rowStream in order to read the data into
	 * a new rows object.
	 */
	public synchronized boolean fetchNextRow() throws SQLException {
		// endOfData only moves from false to true; once the server reports the end, the statement
		// is not asked again.
		if (!endOfData) {
			endOfData = statement.isEndOfResultSet();
		}
		complainIfClosed();			
		try {
			// Check whether there is really no more data 
            if ((pendingData == null && isInputExhausted() && endOfData)
                || (maxRows > 0 && knownRowCount >= maxRows)) {
				statement.closeStatement();
				return false;
			}
			boolean fetchResult = fetchRow();
            // A decoded row stays readable in currentRow even when the statement is closed here
            // because the server has reported the end.
            if (!fetchResult || statement.isEndOfResultSet()) {
				// either the last fetch has failed or the end of the
				// result set has been reached
            	statement.closeStatement();
            }
	        return fetchResult;
		} catch (SQLException exc) {
			// On failure the current row and column are cleared, so getters report that no row is
			// fetched until the next successful call; the error is rethrown carrying only its
			// message.
			resetCurrentColumn();
		    throw new Db2SqlException(exc.getMessage());
		}
	}
	
	
	/**
	 * Decodes one row from dataStream into currentRow and returns false when no row is left. The
	 * loop first makes sure there is a stream with a valid mark, wrapping pendingData or fetching
	 * a new block from the statement; a negative mark, or no stream at all, counts as needing a
	 * new block.
	 */
	protected synchronized boolean fetchRow() throws SQLException {
		clearWarnings();
		int mark = -1;  // current position in data input stream that may be reset later

		for (;;) {
			if (pendingData != null) {
				try {
					dataStream = new Db2InputStream(pendingData);
				} catch (IOException ioe) {
					throw new SQLException(ioe.getMessage());
				}
				pendingData = null;
			}
			if (dataStream != null) {
				mark = dataStream.mark();
			}
			// With no usable stream and the server already at its end, there is nothing left to
			// read.
			if (mark < 0) {
				// still on the same batch?
				if (endOfData) {
					return false;
				}
				// maxRows is passed as 0 so that the block size is not capped here; fetchNextRow
				// enforces the cap by counting rows instead.
				dataStream = statement.fetchData(dataStream, blockSize, /* maxRows */ 0);
				endOfData = statement.isEndOfResultSet();
			} else {
				break;
			}
		}
		
		int columns = metaData.getColumnCount();

		try {
            ColumnValue newColumn = null;
            ColumnValue sessionColumn = null;

			// New ColumnValue objects are built for the first row, and for every row in scroll
			// mode, because scroll mode keeps each row in rowCache and rows must not share
			// objects; forward rows after the first overwrite the current objects in place.
			if (knownRowCount == 0 || statement.scrollSensitive) {
				// create new rows structure
				currentRow = null;
                // Index into statement.currentRowSet: each LOB or long column with a non-zero
                // length takes the next entry, so entries are matched to columns in column order.
                int nextLob = 0;
				for (int i = 1; i <= columns; i++) {
					Column column = metaData.getColumn(i);
					newColumn = new ColumnValue(this);
					newColumn.readColumn(dataStream, column,
						i == 1 ? metaData.hasSqlcaGroup : false);
					// A long, updatable column holds its length as its int value: zero gives an
					// empty array, otherwise the data is the next currentRowSet entry.
					if (column.isLongData() && column.getInputFlag()) {
					    // -- long and updatable
                        if (newColumn.getIntValue() == 0) {
                            // zero length - blank lob clob
                            newColumn.setLobData(new byte[0]);
                        } else {
                            // fill it up with data
                            newColumn.setLobData((byte[]) statement.currentRowSet.get(nextLob));
                            nextLob++;
                        }
                    } else if (column.isLob() && !newColumn.nullIndicator) {
                    	// actually doing lob
                        if (nextLob == 0 && newColumn.getIntValue() != 0) {
                            statement.fetchXmlData(blockSize);
                        }
                        if (newColumn.getIntValue() == 0){
                            // zero length - blank lob clob
                            newColumn.setData(new byte[0]);
                        } else {
                            // fill it up with data
                            newColumn.setData((byte[]) statement.currentRowSet.get(nextLob));
                            nextLob++;
                        }
					}
                    // currentRow was nulled above, so the first setColumn call allocates a fresh
                    // array for this row.
                    setColumn(i, newColumn);
				}
			} else {
				// reuse the columns of the current row
		        int nextLob = 0;
				for (int i = 1; i <= columns; i++) {
					Column column = metaData.getColumn(i);
					sessionColumn = currentRow[i - 1];
					// The value left by a previous updateRow belongs to the old row and is dropped
					// before the same object is refilled.
					sessionColumn.fallbackValue = null;
					sessionColumn.readColumn(dataStream,
						metaData.getColumn(i), i == 1 ? metaData.hasSqlcaGroup : false);
                        if (column.isLob() && !sessionColumn.nullIndicator)
                  		{
                        	// actually doing lob
                        	if (nextLob == 0 && sessionColumn.getIntValue() != 0) {
                            	statement.fetchXmlData(blockSize);
                            }
                            if (sessionColumn.getIntValue() == 0){
                            // zero length - blank lob clob
                                sessionColumn.setData(new byte[0]);
                            } else {
                            // fill it up with data
                               sessionColumn.setData((byte[]) statement.currentRowSet.get(nextLob));
                               nextLob++;
                            }
						}
				}
			}
			
		} catch (Exception e) {
			// "HITDB2EOS" means the stream ran out in the middle of a row: it rewinds to the mark
			// taken before the row, asks for the next block, and retries through fetchNextRow so
			// the whole row is decoded again.
			if (e.getMessage().equals("HITDB2EOS")) {
				// if no more data is available then fetch the next data
				if (!endOfData) {
					dataStream.resetToMark();
					dataStream = statement.fetchData(dataStream, blockSize, /* maxRows */ 0);
					endOfData = statement.isEndOfResultSet();
					return fetchNextRow(); // FETCH THE NEXT ROW
				} else /* if nothing remained */
					return false;
			} else if (e.getMessage().equals("EOF2")) {
				// "EOF2" ends the result outright; dropping the stream makes isInputExhausted
				// report true from now on.
				endOfData = true;
				dataStream = null;
				return false;
			}
            // Any other failure becomes a plain SQLException carrying only the original message.
            throw new SQLException(e.getMessage());
		}
		// Scroll mode appends the row to rowCache and leaves cursorRow to moveToRow, while forward
		// mode advances cursorRow here.
		knownRowCount++;
        if (statement.scrollSensitive) {
            rowCache.add(currentRow);
        } else {
            cursorRow++;
        }
        return true;
	}
	
	
	/**
	 * Decodes every row still in dataStream into a new rowCache sized from
	 * statement.currentBlockRows. Setting currentRow to null before each row makes setColumn
	 * allocate a separate array per row. Unlike fetchRow, it leaves knownRowCount unchanged and
	 * fills no LOB data from currentRowSet.
	 */
	protected synchronized void loadRowCache() throws SQLException {
		int columns = metaData.getColumnCount();
        rowCache = new java.util.Vector(statement.currentBlockRows);
		while (dataStream.available() > 0) {
			currentRow = null;
			try {
                ColumnValue newColumn = null;
				for (int i = 1; i <= columns; i++) {
					Column column = metaData.getColumn(i);
					newColumn = new ColumnValue(this);
					newColumn.readColumn(dataStream, column,
						i == 1 ? metaData.hasSqlcaGroup : false);
					setColumn(i, newColumn);
				}
                rowCache.add(currentRow);
			} catch (Exception e) {
                String errorMessage = e.getMessage();
				// For "SQLCODE222", every column of the row is replaced with a ColumnValue built
				// by the two-argument constructor, and that row is still cached, so the row count
				// stays aligned with the block.
				if (errorMessage.equals("SQLCODE222")) {   // no data
    				for (int i = 1; i <= columns; i++) {
                        setColumn(i, new ColumnValue(this, true));
                    }
                    rowCache.add(currentRow);
                } else if (!errorMessage.equals("HITDB2EOS")
                    && !errorMessage.equals("EOF2")) {
                    throw new SQLException(errorMessage);
                }
			}
		}
	}

	private int getCachedRowCount() {
        return rowCache.size();
	}
	
	/**
	 * Asks the statement for a block around the given row and rebuilds the cache bounds. A forward
	 * block starts at the row; a backward block ends at it, so a backward fetch to row 200 that
	 * yields 50 rows covers rows 151 through 200.
	 */
	private void repositionCursor(int row, boolean forward)
		throws SQLException
	{
		dataStream = statement.scrollFetchData(row, forward);
		loadRowCache();
		if (forward) {
			firstRowIndex = row;
			lastRowIndex = row + getCachedRowCount() - 1;
		}
		else {
			firstRowIndex = row - getCachedRowCount() + 1;
			lastRowIndex = row;
		}
	}
	
	private void checkScrollable() throws SQLException {
		// Every navigation method except next() and getRow() calls this first.
		if (!statement.scrollSensitive)
			throw new SQLException("Invalid operation, not a scrollable result set.");
	}
	
	private void checkUpdatable() throws SQLException { 
		 // Checks run in order: the statement must be updatable, then the metadata, and then the
		 // cursor must be on a real row, bounded by rowLimit in version8OrLater scroll mode and by
		 // knownRowCount otherwise; cursorRow 0, before the first row, always fails.
		 if (!statement.updatable) 
			 throw new SQLException("Invalid operation, not an updatable result set."); 
		 else if (!metaData.isUpdatable()) 
			 throw new SQLException("Columns of this result set are not updatable."); 
		 else if (statement.scrollSensitive && statement.connection.version8OrLater) { 
			 if (cursorRow < 1 || cursorRow > rowLimit) 
				 throw new SQLException("Attempted operation on a invalid row."); 
		 } else { 
			 if (cursorRow < 1 || cursorRow > knownRowCount) 
				 throw new SQLException("Attempted operation on a invalid row."); 
		 } 
	}
	
	/**
	 * Refuses columns that deleteRow marked as holes, then creates updateStatement on first use;
	 * one prepared statement gathers all pending values for the row until updateRow or
	 * cancelRowUpdates resets it.
	 */
	private ColumnValue getColumnForUpdate(int i) throws SQLException {
		ColumnValue column = getColumn(i);
		if (column.hole) {
			throw new SQLException("Attempted operation on a deleted row or hole.");
		}
		if (updateStatement == null) {
			updateStatement = new Db2PreparedStatement(statement.connection, metaData);
		}
		return column;
	}

    /**
     * A row past knownRowCount still counts as valid while more data may arrive, so "valid" means
     * the row may exist, not that it has been decoded.
     */
    private boolean isValidRow(int i) throws SQLException {
		if (i < 1
			|| (maxRows > 0 && i > maxRows)
            || (i > knownRowCount && endOfData && isInputExhausted())) {
			return false;
        } else {
            return true;
        }
    }

    /**
     * Relies on older scroll mode storing row n at index n - 1; the array is reloaded only when
     * the position changes, and the method always returns true.
     */
    private boolean setCurrentRow(int i) {
        if (cursorRow != i) {
			cursorRow = i;
			currentRow =
				(ColumnValue[])rowCache.elementAt(cursorRow - 1);
        }
		return true;
    }

    /**
     * Below 1, the cursor parks at 0; beyond maxRows or beyond a finished result, it parks at
     * knownRowCount + 1. Otherwise rows are fetched until the target is reached: with 3 rows known
     * and row 5 requested, if only one more row arrives then knownRowCount becomes 4, the cursor
     * parks at 5, and the call returns false.
     */
    public boolean moveToRow(int rowNumber) throws SQLException {
        if (rowNumber < 1) {
            cursorRow = 0;
            return false;
        } else if (maxRows > 0 && rowNumber > maxRows
            || rowNumber > knownRowCount && endOfData && isInputExhausted()) {
            cursorRow = knownRowCount + 1;
            return false;
        } else {
            while (rowNumber > knownRowCount && fetchNextRow()) {
            }
            if (rowNumber <= knownRowCount) {
                return setCurrentRow(rowNumber);
            } else {
                cursorRow = knownRowCount + 1;
				return false;
            }
        }
    }

    /**
     * Shifts the instant by the default zone's raw offset minus the calendar zone's raw offset, so
     * daylight saving is ignored; with a default of UTC+1 and a UTC calendar the delta is
     * 3,600,000 ms and the value moves one hour later. Null passes through unchanged.
     */
    private Timestamp adjustForTimeZone(Timestamp value,
        Calendar calendar) {
        if (value != null) {
            TimeZone myTimeZone = calendar.getTimeZone();
            TimeZone defTimeZone = TimeZone.getDefault();
            int delta = defTimeZone.getRawOffset()
                - myTimeZone.getRawOffset();
            int nanos = value.getNanos();
            value = new Timestamp(value.getTime() + delta);
            // Timestamp(long) derives nanos only from the millisecond part, so the original
            // sub-millisecond precision is restored afterwards.
            value.setNanos(nanos);
        }
        return value;
    }
	
	 

	private void resetCurrentColumn() {
		if (currentRow != null) {
			currentRow = null;
		}
		currentColumn = null;
	}
	
	
	/**
	 * Resolves a 1-based column in the current row and records it for wasNull. An empty slot
	 * raises S1002 naming the index; an out-of-range index raises S1002 listing the valid range,
	 * plus a hint to call next() when no row is loaded.
	 */
	private ColumnValue getColumn(int i) throws SQLException {
		int cols = currentRow != null ? currentRow.length : 0;
		if (i >= 1 && i <= cols){
			currentColumn = currentRow[i - 1];
			if (currentColumn != null){
				return currentColumn;
			}
			else throw new Db2SqlException("Invalid index " + i + ".", "S1002");
		} else {
			String errorText = "Invalid column number (" + i + ").";
			if (cols > 0)
				errorText += " This table has " + cols
					+ " columns (a valid index is 1 through " + cols + ").";
			if (currentRow == null) {
				errorText +=
					" Use next() to fetch the data before calling any getXXX method.";
			}
			throw new SQLException(errorText, "S1002");
		}
	}

	/**
	 * The first call allocates an array sized by the metadata, or 256 slots without metadata; an
	 * index past the end grows the array by 256, so a 3-slot row written at index 4 becomes 259
	 * slots long.
	 */
	protected void setColumn(int i, ColumnValue columnValue) throws SQLException {
		if (currentRow == null) {
			int columns = metaData != null ? metaData.getColumnCount() : 256;
			currentRow = new ColumnValue[columns];
		} else if (i > currentRow.length) {
			ColumnValue columnValueTmp[] = new ColumnValue[currentRow.length + 256];
			System.arraycopy(currentRow, 0, columnValueTmp, 0, currentRow.length);
			currentRow = columnValueTmp;
		}
		currentRow[i - 1] = columnValue;
	}

	public int getLobIntValue(int i) throws SQLException {
		return getColumn(i).getLobIntValue(metaData.getColumn(i));
	}
	/**
	 * Closes the result set.
	 */
	public void close() throws SQLException {
		// Only the first close releases the row and metadata before the base class closes, so
		// repeated calls do nothing.
		if (!isClosed()) {
			currentRow = null;
			metaData = null;
			super.close();
		}
	}
	
	 /**
	 * Checks whether the last column read had a <code>null</code> value.
	 * 
	 * @return <code>true</code> if the last column read was SQL
	 * <code>NULL</code> and <code>false</code> otherwise
	 * @exception SQLException if a database access error occurs
	 */
	public boolean wasNull() throws SQLException {
		// Before any column has been read, or after a failed fetch, this reports true.
		if (currentColumn == null)
			return true;
		else
			return currentColumn.isNull();
	}

	public String getString(int i) throws SQLException {
        Column column = metaData.getColumn(i);
        // The raw string comes from the column; trimming is decided per call from the connection
        // settings.
        String result = getColumn(i).getString(column);
        
        // Trim trailing white spaces with remove_trailing_blanks,
        // and from VARCHAR fields depending on the connection
        if (statement.connection.getRemoveTrailingBlanks()
            || (statement.connection.isNewServerVersion()
            && column.getType() == Types.VARCHAR)) {
            result = trimTrailingSpaces(result);
        }

        return result;
	}
	
	/**
	 *  Remove trailing spaces from a string.
	 */
	
	private String trimTrailingSpaces(String orig){
	    // Only U+0020 is removed, not tabs or other whitespace; "AB  " becomes "AB", and null or
	    // empty input is returned unchanged.
	    if (orig == null || orig.length() == 0) return orig;
	    char ca[] = orig.toCharArray();
	    int l=ca.length;
	    while (l>0 && ca[l-1]==' ') l--;
	    return new String(ca, 0, l);
	}
	
	public boolean getBoolean(int i) throws SQLException {
		// Any non-zero small integer reads as true.
		return getColumn(i).getSmallInt(metaData.getColumn(i)) != 0;
	}
	
	public byte getByte(int i) throws SQLException {
		// The narrowing cast keeps only the low byte, so a stored 300 reads as 44.
		return (byte)getColumn(i).getSmallInt(metaData.getColumn(i));
	}

	public short getShort(int i) throws SQLException {
		return (short)getColumn(i).getSmallInt(metaData.getColumn(i));
	}

	public int getInt(int i) throws SQLException {
		// Whole-number reads up to int go through getSmallInt; long values use getLong.
		return getColumn(i).getSmallInt(metaData.getColumn(i));
	}

	public long getLong(int i) throws SQLException {
		return getColumn(i).getLong(metaData.getColumn(i));
	}

	public float getFloat(int i) throws SQLException {
		// Read as a double, then narrowed to float.
		return (float)getColumn(i).getDouble(metaData.getColumn(i));
	}
	
	public double getDouble(int i) throws SQLException {
		return getColumn(i).getDouble(metaData.getColumn(i));
	}
	
	public BigDecimal getBigDecimal(int i, int scale) throws SQLException {
		return getColumn(i).getBigDecimal(scale, metaData.getColumn(i));
	}
	
	public byte[] getBytes(int i) throws SQLException {
		return getColumn(i).getBytes(metaData.getColumn(i));
	}

	public Date getDate(int i) throws SQLException {
		return getColumn(i).getDate(metaData.getColumn(i));
	}
	
	public Time getTime(int i) throws SQLException {
		return getColumn(i).getTime(metaData.getColumn(i));
	}

	public Timestamp getTimestamp(int i) throws SQLException {
		return getColumn(i).getTimestamp(metaData.getColumn(i));
	}
	
	public InputStream getAsciiStream(int i) throws SQLException {
		return getColumn(i).getAsciiStream(metaData.getColumn(i));
	}
	
	public InputStream getUnicodeStream(int i) throws SQLException {
		return getColumn(i).getUnicodeStream(metaData.getColumn(i));
	}
	
	public InputStream getBinaryStream(int i) throws SQLException {
		return getColumn(i).getBinaryStream(metaData.getColumn(i));
	}
	
	public Object getObject(int i) throws SQLException {
		return getColumn(i).getObject(metaData.getColumn(i));
	}


	public String getString(String columnName) throws SQLException {
		// Name-based getters look up the label and return null, false or 0 for an unknown name
		// instead of throwing; findColumn is the throwing variant.
		int i = findColumnIndex(columnName);
		return i != -1 ? getString(i) : null;
	}

	public boolean getBoolean(String columnName) throws SQLException {
		int i = findColumnIndex(columnName);
		return i != -1 ? getBoolean(i) : false;
	}
	
	public byte getByte(String columnName) throws SQLException {
		int i = findColumnIndex(columnName);
		return i != -1 ? getByte(i) : 0;
	}
	
	public short getShort(String columnName) throws SQLException {
		int i = findColumnIndex(columnName);
		return i != -1 ? getShort(i) : 0;
	}

	public int getInt(String columnName) throws SQLException {
		int i = findColumnIndex(columnName);
		return i != -1 ? getInt(i) : 0;
	}

	public long getLong(String columnName) throws SQLException {
		int i = findColumnIndex(columnName);
		return i != -1 ? getLong(i) : 0;
	}
	
	public float getFloat(String columnName) throws SQLException {
		int i = findColumnIndex(columnName);
		return i != -1 ? getFloat(i) : 0;
	}
	
	public double getDouble(String columnName) throws SQLException {
		int i = findColumnIndex(columnName);
		return i != -1 ? getDouble(i) : 0;
	}
	
	public BigDecimal getBigDecimal(String columnName, int scale) throws SQLException {
		int i = findColumnIndex(columnName);
		return i != -1 ? getBigDecimal(i, scale) : null;
	}
	
	public byte[] getBytes(String columnName) throws SQLException {
		int i = findColumnIndex(columnName);
		return i != -1 ? getBytes(i) : null;
	}

	public Date getDate(String columnName) throws SQLException {
		int i = findColumnIndex(columnName);
		return i != -1 ? getDate(i) : null;
	}
	
	public Time getTime(String columnName) throws SQLException {
		int i = findColumnIndex(columnName);
		return i != -1 ? getTime(i) : null;
	}

	public Timestamp getTimestamp(String columnName) throws SQLException {
		int i = findColumnIndex(columnName);
		return i != -1 ? getTimestamp(i) : null;
	}
	
	public InputStream getAsciiStream(String columnName) throws SQLException {
		int i = findColumnIndex(columnName);
		return i != -1 ? getAsciiStream(i) : null;
	}
	
	public InputStream getUnicodeStream(String columnName) throws SQLException {
		int i = findColumnIndex(columnName);
		return i != -1 ? getUnicodeStream(i) : null;
	}
	
	public InputStream getBinaryStream(String columnName) throws SQLException {
		int i = findColumnIndex(columnName);
		return i != -1 ? getBinaryStream(i) : null;
	}

	public Object getObject(String columnName) throws SQLException {
		int i = findColumnIndex(columnName);
		return i != -1 ? getObject(i) : null;
	}
	
	public String getCursorName() throws SQLException {
		// Cursor named by the metadata if present, otherwise "CUR" plus the statement's cursor
		// number, so cursor 3 gives "CUR3"; updateRow and deleteRow use this in WHERE CURRENT OF.
		if (metaData.cursorName != null)
			return metaData.cursorName;
		else
			return "CUR" + String.valueOf(statement.cursor);
	}
	
	public ResultSetMetaData getMetaData() throws SQLException {
		// Throws once the result set is closed, even though close() already nulled the metadata.
		complainIfClosed();
		return metaData;
	}
	
	public int findColumn(String columnName) throws SQLException {
		int i = findColumnIndex(columnName);
		if (i == -1) {
			// Unlike the name-based getters, an unknown name is an error here, with state "01000"
			// and code -49.
			throw new Db2SqlException("Invalid column name '" + columnName + "'.","01000", -49);   
		} else
			return i;
	}
	
	protected int findColumnIndex(String columnName) throws SQLException
	{
	    // Linear scan over column labels, ignoring case; with duplicate labels the lowest index
	    // wins, and a null name yields -1.
	    complainIfClosed();
		if (columnName != null) {
			int cols = metaData.getColumnCount();
			for (int i = 1; i <= cols; i++) {
				String label = metaData.getColumn(i).getLabel();
				if (label != null && columnName.equalsIgnoreCase(label))
					return i;
			}
		}
		return -1;
	}

	/**
	 * Name resolver used by the update methods, so an unknown column name fails there rather than
	 * being silently ignored as the getters do.
	 */
	int requireColumnIndex(String columnName)
		throws SQLException
	{
        // Find the column that has the specified name
        int foundIx = findColumnIndex(columnName);

        // If we didn't find a column, it's an error
        if (foundIx < 0) {
            throw new SQLException(
                        "Invalid column name: "
                        + columnName);
        }

        // Return what we found
        return foundIx;
    }

	public Reader getCharacterStream(int i) throws SQLException {
		return getColumn(i).getCharacterStream(metaData.getColumn(i));
	}
	
	public Reader getCharacterStream(String columnName) throws SQLException {
		int i = findColumnIndex(columnName);
		return i != -1 ? getCharacterStream(i) : null;
	}

	public BigDecimal getBigDecimal(int i) throws SQLException {
		return getColumn(i).getBigDecimal(-1, metaData.getColumn(i));
	}
	
	public BigDecimal getBigDecimal(String columnName) throws SQLException {
		int i = findColumnIndex(columnName);
		return i != -1 ? getBigDecimal(i) : null;
	}
	
	public boolean isBeforeFirst() throws SQLException {
		checkScrollable();
        if (statement.connection.version8OrLater) {
            // An empty result is never before its first row; in version8OrLater mode empty means
            // rowLimit 0.
            if (rowLimit == 0)
                return false;
            else
                return cursorRow == 0;
        } else {
            // On older connections the result is known to be empty only when the server has ended,
            // no bytes are pending and no row was decoded.
            if ((endOfData && pendingData == null && knownRowCount == 0))
                return false;
            else
                return (cursorRow == 0);
        }
	}
	
	public boolean isAfterLast() throws SQLException {
		checkScrollable();
        if (statement.connection.version8OrLater) {
            if (rowLimit == 0)
                return false;
            else
                return cursorRow > rowLimit;
        } else {
            if ((endOfData && pendingData == null && knownRowCount == 0)) {
                return false;
            } else
                return maxRows > 0 && cursorRow > maxRows
                || (cursorRow > knownRowCount && endOfData && isInputExhausted());
        }
	}
	
	public boolean isFirst() throws SQLException {
		checkScrollable();
        if (statement.connection.version8OrLater) {
            if (rowLimit == 0)
                return false;
            else
                return (cursorRow == 1);
        } else
            return (cursorRow == 1);
	}
	
	public boolean isLast() throws SQLException {
		checkScrollable();
        if (statement.connection.version8OrLater) {
            if (rowLimit == 0)
                return false;
            else
                return (cursorRow == rowLimit);
        } else {
            // Older mode can be on the last row only when the cursor sits on the last decoded row;
            // hitting the maxRows cap settles it without reading.
            if (cursorRow < knownRowCount || cursorRow > knownRowCount) {
                return false;
            } else if (maxRows > 0 && cursorRow == knownRowCount && knownRowCount == maxRows) {
                return true;
            } else {
                // Otherwise one row is read ahead and the current row is restored; the look-ahead
                // row stays in rowCache and knownRowCount, and the fetch may close the statement
                // if the data is exhausted.
                ColumnValue[] row = currentRow;
                fetchNextRow();
                currentRow = row;
                return (cursorRow == knownRowCount);
            }
        }
	}
	
	public void beforeFirst() throws SQLException {
		checkScrollable();
        if (statement.connection.version8OrLater) {
            // For an empty version8OrLater result the cursor is left untouched.
            if (rowLimit == 0)
                return;
        }
		cursorRow = 0;
	}
	
	public void afterLast() throws SQLException {
		checkScrollable();
        if (statement.connection.version8OrLater) {
            // On an empty version8OrLater result the cursor stays where it was.
            if (rowLimit > 0) {
                cursorRow = rowLimit + 1;
            }
        } else
            moveToRow(999999999);
	}
	
	public boolean first() throws SQLException {
		checkScrollable();
        if (statement.connection.version8OrLater) {
            if (rowLimit == 0)
                return false;
            else
                return absolute(1);
        } else
            return moveToRow(1);
	}
	
	public boolean last() throws SQLException {
		checkScrollable();
        if (statement.connection.version8OrLater) {
            if (rowLimit == 0)
                return false;
            else
                return absolute(-1);
        } else {
            // Older mode reads all rows first so that knownRowCount is the true last row.
            afterLast();
            return moveToRow(knownRowCount);
        }
	}
	
	public int getRow() throws SQLException {
        if (statement.scrollSensitive) {
            // A cursor past the end reports row 0, as does one before the first row, since
            // cursorRow is then 0.
            if (isAfterLast()) {
                return 0;
            }
        } else if (cursorRow > knownRowCount) {
            return 0;
        }
		return cursorRow;
	}
	
	public boolean absolute(int row) throws SQLException {
		checkScrollable();
        if (row == 0) {
            throw new SQLException("Invalid row number, must not be zero.");
        } else if (statement.connection.version8OrLater) {
            if (rowLimit == 0)
                return false;
            else if (row > rowLimit) {
                cursorRow = rowLimit + 1;
                return false;
            } else if (-row > rowLimit) {
                cursorRow = 0;
                return false;
            } else {
                // Negative rows count from the end: with rowLimit 100, row -3 becomes 98 and -1
                // becomes 100.
                cursorRow = (row > 0) ? row : rowLimit + row + 1;
				// The sign picks the fetch direction, so a backward move loads a block that ends
				// at the target row.
				if (cursorRow < firstRowIndex || cursorRow > lastRowIndex)
					repositionCursor(cursorRow, (row > 0) ? true : false);
				
                // The cache is indexed relative to firstRowIndex, not to row 1.
                currentRow =
					(ColumnValue[])rowCache.elementAt(cursorRow - firstRowIndex);
				return true;
            }
        } else if (row >= 0) {
			return moveToRow(row);
        } else {
			// Older mode resolves negative rows only after reading everything: row -1 becomes
			// knownRowCount.
			afterLast();
			return moveToRow(knownRowCount + row + 1);
        }
	}
	
	public boolean relative(int rows) throws SQLException {
		checkScrollable();
        if (statement.connection.version8OrLater) {
            // Without a current row, version8OrLater mode returns false.
            if (rowLimit == 0 || cursorRow == 0 || cursorRow > rowLimit)
                return false;
            else if (rows > 0)
                return absolute(cursorRow + rows);
            else if (rows < 0)
                return absolute(cursorRow + rows - rowLimit - 1);
            else
                return true;
        } else if (isValidRow(cursorRow)) {
            if (rows == 0)
                return true;
            else {
                return moveToRow(cursorRow + rows);
            }
        } else {
            throw new SQLException("There is no current row.");
        }
	}
	
	public boolean previous() throws SQLException {
		checkScrollable();
        if (statement.connection.version8OrLater) {
            if (rowLimit == 0)
                return false;
            else {
                // Reaching 0 leaves the cursor before the first row.
                --cursorRow;
                if (cursorRow == 0)
                    return false;
                else
					return absolute(cursorRow - rowLimit - 1);
            }
        } else
            return moveToRow(cursorRow - 1);
	}
	
	public void setFetchDirection(int direction) throws SQLException {
		checkScrollable();
		// The direction is only recorded; row reading is unaffected.
		fetchDirection = direction;
	}
	
	public int getFetchDirection() throws SQLException {
		if (statement.scrollSensitive)
			return fetchDirection;
		else
			return ResultSet.FETCH_FORWARD;
	}
	
	public void setFetchSize(int rows) throws SQLException {
		// Fetch size lives on the statement, so both getter and setter share its value.
		statement.setFetchSize(rows);
	}
	
	public int getFetchSize() throws SQLException {
		return statement.getFetchSize();
	}
	
	public int getType() throws SQLException {
		return statement.resultSetType;
	}
	
	public int getConcurrency() throws SQLException {
		return statement.resultSetConcurrency;
	}
	
	public boolean rowUpdated() throws SQLException {
		// The status queries run the same checks as an update, so they fail on a non-updatable
		// cursor or an invalid row, and otherwise report false.
		checkUpdatable();
		return false;
	}
	
	public boolean rowInserted() throws SQLException {
		checkUpdatable();
		return false;
	}
	
	public boolean rowDeleted() throws SQLException {
		checkUpdatable();
		return false;
	}
	
	public void updateNull(int index) throws SQLException {
		// Each update method follows one pattern: validate, set the value on updateStatement at
		// the same index so it converts the value, then keep the resulting parameter object on the
		// column; updateRow later sends every kept value.
		checkUpdatable();
		ColumnValue column = getColumnForUpdate(index);
		updateStatement.setNull(index, metaData.getColumn(index).getType());
		column.overrideValue = updateStatement.getParameter(index);
	}
	
	public void updateBoolean(int index, boolean x) throws SQLException {
		checkUpdatable();
		ColumnValue column = getColumnForUpdate(index);
		updateStatement.setBoolean(index, x);
		column.overrideValue = updateStatement.getParameter(index);
	}
	
	public void updateByte(int index, byte x) throws SQLException {
		checkUpdatable();
		ColumnValue column = getColumnForUpdate(index);
		updateStatement.setByte(index, x);
		column.overrideValue = updateStatement.getParameter(index);
	}
	
	public void updateShort(int index, short x) throws SQLException {
		checkUpdatable();
		ColumnValue column = getColumnForUpdate(index);
		updateStatement.setShort(index, x);
		column.overrideValue = updateStatement.getParameter(index);
	}
	
	public void updateInt(int index, int x) throws SQLException {
		checkUpdatable();
		ColumnValue column = getColumnForUpdate(index);
		updateStatement.setInt(index, x);
		column.overrideValue = updateStatement.getParameter(index);
	}
	
	public void updateLong(int index, long x) throws SQLException {
		checkUpdatable();
		ColumnValue column = getColumnForUpdate(index);
		updateStatement.setLong(index, x);
		column.overrideValue = updateStatement.getParameter(index);
	}
	
	public void updateFloat(int index, float x) throws SQLException {
		checkUpdatable();
		ColumnValue column = getColumnForUpdate(index);
		updateStatement.setFloat(index, x);
		column.overrideValue = updateStatement.getParameter(index);
	}
	
	public void updateDouble(int index, double x) throws SQLException {
		checkUpdatable();
		ColumnValue column = getColumnForUpdate(index);
		updateStatement.setDouble(index, x);
		column.overrideValue = updateStatement.getParameter(index);
	}
	
	public void updateBigDecimal(int index, BigDecimal x) throws SQLException {
		checkUpdatable();
		ColumnValue column = getColumnForUpdate(index);
		updateStatement.setBigDecimal(index, x);
		column.overrideValue = updateStatement.getParameter(index);
	}
	
	public void updateString(int index, String x) throws SQLException {
		checkUpdatable();
		ColumnValue column = getColumnForUpdate(index);
		updateStatement.setString(index, x);
		column.overrideValue = updateStatement.getParameter(index);
	}
	
	public void updateBytes(int index, byte[] x) throws SQLException {
		checkUpdatable();
		ColumnValue column = getColumnForUpdate(index);
		updateStatement.setBytes(index, x);
		column.overrideValue = updateStatement.getParameter(index);
	}
	
	public void updateDate(int index, Date x) throws SQLException {
		checkUpdatable();
		ColumnValue column = getColumnForUpdate(index);
		updateStatement.setDate(index, x);
		column.overrideValue = updateStatement.getParameter(index);
	}
	
	public void updateTime(int index, Time x) throws SQLException {
		checkUpdatable();
		ColumnValue column = getColumnForUpdate(index);
		updateStatement.setTime(index, x);
		column.overrideValue = updateStatement.getParameter(index);
	}
	
	public void updateTimestamp(int index, Timestamp x) throws SQLException {
		checkUpdatable();
		ColumnValue column = getColumnForUpdate(index);
		updateStatement.setTimestamp(index, x);
		column.overrideValue = updateStatement.getParameter(index);
	}
	
	public void updateAsciiStream(int index, InputStream x, int length) throws SQLException {
		checkUpdatable();
		ColumnValue column = getColumnForUpdate(index);
		updateStatement.setAsciiStream(index, x, length);
		column.overrideValue = updateStatement.getParameter(index);
	}
	
	public void updateBinaryStream(int index, InputStream x, int length) throws SQLException {
		checkUpdatable();
		ColumnValue column = getColumnForUpdate(index);
		updateStatement.setBinaryStream(index, x, length);
		column.overrideValue = updateStatement.getParameter(index);
	}
	
	public void updateCharacterStream(int index, Reader x, int length) throws SQLException {
		checkUpdatable();
		ColumnValue column = getColumnForUpdate(index);
		updateStatement.setCharacterStream(index, x, length);
		column.overrideValue = updateStatement.getParameter(index);
	}
	
	public void updateObject(int index, Object x, int scale) throws SQLException {
		checkUpdatable();
		ColumnValue column = getColumnForUpdate(index);
		// The column's declared SQL type from the metadata drives the conversion with the given
		// scale.
		updateStatement.setObject(index, x, metaData.getColumn(index).getType(), scale);
		column.overrideValue = updateStatement.getParameter(index);
	}
	
	public void updateObject(int index, Object x) throws SQLException {
		checkUpdatable();
		ColumnValue column = getColumnForUpdate(index);
		updateStatement.setObject(index, x);
		column.overrideValue = updateStatement.getParameter(index);
	}
	
	public void updateNull(String columnName) throws SQLException {
		// Name-based updates go through requireColumnIndex, so an unknown name throws before
		// anything is staged.
		updateNull(requireColumnIndex(columnName));
	}
	
	public void updateBoolean(String columnName, boolean x) throws SQLException {
		updateBoolean(requireColumnIndex(columnName), x);
	}
	
	public void updateByte(String columnName, byte x) throws SQLException {
		updateByte(requireColumnIndex(columnName), x);
	}
	
	public void updateShort(String columnName, short x) throws SQLException {
		updateShort(requireColumnIndex(columnName), x);
	}
	
	public void updateInt(String columnName, int x) throws SQLException {
		updateInt(requireColumnIndex(columnName), x);
	}
	
	public void updateLong(String columnName, long x) throws SQLException {
		updateLong(requireColumnIndex(columnName), x);
	}
	
	public void updateFloat(String columnName, float x) throws SQLException {
		updateFloat(requireColumnIndex(columnName), x);
	}
	
	public void updateDouble(String columnName, double x) throws SQLException {
		updateDouble(requireColumnIndex(columnName), x);
	}
	
	public void updateBigDecimal(String columnName, BigDecimal x) throws SQLException {
		updateBigDecimal(requireColumnIndex(columnName), x);
	}
	
	public void updateString(String columnName, String x) throws SQLException {
		updateString(requireColumnIndex(columnName), x);
	}
	
	public void updateBytes(String columnName, byte[] x) throws SQLException {
		updateBytes(requireColumnIndex(columnName), x);
	}
	
	public void updateDate(String columnName, Date x) throws SQLException {
		updateDate(requireColumnIndex(columnName), x);
	}
	
	public void updateTime(String columnName, Time x) throws SQLException {
		updateTime(requireColumnIndex(columnName), x);
	}
	
	public void updateTimestamp(String columnName, Timestamp x) throws SQLException {
		updateTimestamp(requireColumnIndex(columnName), x);
	}
	
	public void updateAsciiStream(String columnName, InputStream x, int length) throws SQLException {
		updateAsciiStream(requireColumnIndex(columnName), x, length);
	}
	
	public void updateBinaryStream(String columnName, InputStream x, int length) throws SQLException {
		updateBinaryStream(requireColumnIndex(columnName), x, length);
	}
	
	public void updateCharacterStream(String columnName, Reader x, int length) throws SQLException {
		updateCharacterStream(requireColumnIndex(columnName), x, length);
	}
	
	public void updateObject(String columnName, Object x, int scale) throws SQLException {
		updateObject(requireColumnIndex(columnName), x, scale);
	}
	
	public void updateObject(String columnName, Object x) throws SQLException {
		updateObject(requireColumnIndex(columnName), x);
	}
	
	public void insertRow() throws SQLException {
		// The updatable checks run first, so a read-only cursor reports that instead of the insert
		// limitation.
		checkUpdatable();
		throw new SQLException("Inserting row is not supported");
	}
	
	public void updateRow() throws SQLException {
		checkUpdatable();
		// Without a staged value there is nothing to send.
		if (updateStatement == null) {
			return;
		}
		StringBuffer sql = new StringBuffer();
		// Catalog, schema and table names come from column 1, so every updated column is taken to
		// belong to that table.
		sql.append("UPDATE ").append(metaData.getCatalogName(1))
				.append(".").append(metaData.getSchemaName(1)).append(".")
				.append(metaData.getTableName(1)).append(" SET ");
		int columns = metaData.getColumnCount();
		int updates = 0;
		for (int i = 1; i <= columns; i++) {
			if (getColumn(i).overrideValue != null) {
				// A comma goes before every assignment except the first; with columns 2 and 4
				// staged this yields "SET C2=?,C4=?" using their column names.
				if (++updates > 1) sql.append(",");
				sql.append(metaData.getColumnName(i));
				sql.append("=?");
			}
		}
		sql.append(" WHERE CURRENT OF ");
		sql.append(getCursorName());
		Db2PreparedStatement ps = (Db2PreparedStatement)statement.connection.prepareStatement(sql.toString());
		for (int i = 1; i <= columns; i++) {
			ColumnValue column = getColumn(i);
			if (column.overrideValue != null) {
				// Parameters are added in the same ascending column order as the SET list, so each
				// placeholder gets its own value.
				ps.parameters.add(column.overrideValue);
			}
		}
		// The server cursor is moved to cursorRow first, so WHERE CURRENT OF refers to the row the
		// caller sees.
		if (statement.scrollSensitive)
			statement.setRowPosition(cursorRow);
		ps.executeUpdate();
		ps.close();
		// Sent values move to fallbackValue and the staged values are cleared, so the next update
		// starts empty.
		for (int i = 1; i <= columns; i++) {
			ColumnValue column = getColumn(i);
			column.fallbackValue = column.overrideValue;
			column.overrideValue = null;
		}
		updateStatement = null;
	}
	

	public void deleteRow() throws SQLException {
		checkUpdatable();
		// Column 1 stands for the whole row when checking for a hole.
		if (getColumn(1).hole) {
			throw new SQLException("Attempted operation on a deleted row or hole.");
		}
		if (statement.scrollSensitive)
			statement.setRowPosition(cursorRow);

		Statement stmt = statement.connection.createStatement();
		stmt.executeUpdate("DELETE FROM " + metaData.getCatalogName(1)
			+ "." + metaData.getSchemaName(1) + "."
			+ metaData.getTableName(1) + " WHERE CURRENT OF " + getCursorName() );
		stmt.close();

		// The deleted row keeps its position and cache slot, but every column is marked a hole and
		// null, so later updates on it are refused.
		int cols = metaData.getColumnCount();
		for (int i = 1; i <= cols; i++) {
			ColumnValue column = getColumn(i);
			column.hole = true;
			column.nullIndicator = true;
		}
	}
	
	public void refreshRow() throws SQLException {
	}
	
	public void cancelRowUpdates() throws SQLException {
		checkUpdatable();
		// Staged values are dropped only if an update was started; sent values in fallbackValue
		// are kept.
		if (updateStatement != null) {
			updateStatement = null;
			int columns = metaData.getColumnCount();
			for (int i = 1; i <= columns; i++) {
				ColumnValue column = getColumn(i);
				column.overrideValue = null;
			}
		}
	}
	
	public void moveToInsertRow() throws SQLException {
		checkUpdatable();
		throw new SQLException("Inserting row is not supported");
	}
	
	public void moveToCurrentRow() throws SQLException {
		checkUpdatable();
		return;
	}

	public Statement getStatement() throws SQLException {
		return statement;
	}

	public Object getObject(int index, Map map) throws SQLException {
		return null;
	}

	public Ref getRef(int index) throws SQLException {
		return null;
	}

	public Blob getBlob(int index) throws SQLException {
		return getColumn(index).getBlob(metaData.getColumn(index));
	}

	public Clob getClob(int index) throws SQLException {
		return getColumn(index).getClob(metaData.getColumn(index));
	}

	public Array getArray(int index) throws SQLException {
		return null;
	}

	public Object getObject(String columnName, Map map) throws SQLException {
		return null;
	}

	public Ref getRef(String columnName) throws SQLException {
		return null;
	}

	public Blob getBlob(String columnName) throws SQLException {
		int i = findColumnIndex(columnName);
		return i != -1 ? getBlob(i) : null;
	}

	public Clob getClob(String columnName) throws SQLException {
		int i = findColumnIndex(columnName);
		return i != -1 ? getClob(i) : null;
	}

	public Array getArray(String columnName) throws SQLException {
		return null;
	}

	public Date getDate(int index, Calendar cal) throws SQLException {
		// The column is read as a timestamp so that the zone shift can apply to the full instant
		// before it is cut down to a Date.
		Timestamp value = getColumn(index).getTimestamp(metaData.getColumn(index));
		if (value == null) {
			return null;
		}
		return new Date(adjustForTimeZone(value, cal).getTime());
	}

	public Date getDate(String columnName, Calendar cal)
		throws SQLException {
		int i = findColumnIndex(columnName);
		return i != -1 ? getDate(i, cal) : null;
	}

	public Time getTime(int index, Calendar cal) throws SQLException {
		Timestamp value = getColumn(index).getTimestamp(metaData.getColumn(index));
		if (value == null) {
			return null;
		}
		return new Time(adjustForTimeZone(value, cal).getTime());
	}

	public Time getTime(String columnName, Calendar cal)
		throws SQLException {
		int i = findColumnIndex(columnName);
		return i != -1 ? getTime(i, cal) : null;
	}

	public Timestamp getTimestamp(int index, Calendar cal)
		throws SQLException {
		// A null timestamp passes through the zone shift and comes back as null.
		return adjustForTimeZone(getColumn(index).getTimestamp(metaData.getColumn(index)), cal);
	}

	public Timestamp getTimestamp(String columnName, Calendar cal)
		throws SQLException {
		int i = findColumnIndex(columnName);
		return i != -1 ? getTimestamp(i, cal) : null;
	}

	public URL getURL(int i) throws SQLException {
		throw new SQLException("Method not supported");
	}

	public URL getURL(String columnName) throws SQLException {
		throw new SQLException("Method not supported");
	}

	public void updateRef(int i, Ref x) throws SQLException {
		throw new SQLException("Method not supported");
	}

	public void updateRef(String columnName, Ref x) throws SQLException {
		throw new SQLException("Method not supported");
	}

	public void updateBlob(int index, Blob x) throws SQLException {
		checkUpdatable();
		ColumnValue column = getColumnForUpdate(index);
		updateStatement.setBlob(index, x);
		column.overrideValue = updateStatement.getParameter(index);
	}

	public void updateBlob(String columnName, Blob x) throws SQLException {
		updateBlob(requireColumnIndex(columnName), x);
	}

	public void updateClob(int index, Clob x) throws SQLException {
		checkUpdatable();
		ColumnValue column = getColumnForUpdate(index);
		updateStatement.setClob(index, x);
		column.overrideValue = updateStatement.getParameter(index);
	}

	public void updateClob(String columnName, Clob x) throws SQLException {
		updateClob(requireColumnIndex(columnName), x);
	}

	public void updateArray(int i, Array x) throws SQLException {
		throw new SQLException("Method not supported");
	}

	public void updateArray(String columnName, Array x)
		throws SQLException {
		throw new SQLException("Method not supported");
	}

	// JDBC 4.x

	public int getHoldability() throws SQLException {
		// Holdability mirrors the statement's withHold flag.
		return statement.withHold ? HOLD_CURSORS_OVER_COMMIT : CLOSE_CURSORS_AT_COMMIT;
	}

	public String getNString(int index) throws SQLException { return getString(index); }
	public String getNString(String columnName) throws SQLException { return getString(columnName); }
	public Reader getNCharacterStream(int index) throws SQLException { return getCharacterStream(index); }
	public Reader getNCharacterStream(String columnName) throws SQLException { return getCharacterStream(columnName); }

	public void updateNString(int index, String x) throws SQLException { updateString(index, x); }
	public void updateNString(String columnName, String x) throws SQLException { updateString(columnName, x); }
	public void updateNClob(int index, NClob x) throws SQLException { updateClob(index, x); }
	public void updateNClob(String columnName, NClob x) throws SQLException { updateClob(columnName, x); }

	/**
	 * Long lengths are narrowed with an int cast, so a length above Integer.MAX_VALUE wraps to a
	 * different, possibly negative, int.
	 */
	public void updateAsciiStream(int index, InputStream x, long length) throws SQLException { updateAsciiStream(index, x, (int)length); }
	public void updateAsciiStream(String columnName, InputStream x, long length) throws SQLException { updateAsciiStream(columnName, x, (int)length); }
	public void updateBinaryStream(int index, InputStream x, long length) throws SQLException { updateBinaryStream(index, x, (int)length); }
	public void updateBinaryStream(String columnName, InputStream x, long length) throws SQLException { updateBinaryStream(columnName, x, (int)length); }
	public void updateCharacterStream(int index, Reader x, long length) throws SQLException { updateCharacterStream(index, x, (int)length); }
	public void updateCharacterStream(String columnName, Reader x, long length) throws SQLException { updateCharacterStream(columnName, x, (int)length); }
	public void updateNCharacterStream(int index, Reader x, long length) throws SQLException { updateCharacterStream(index, x, (int)length); }
	public void updateNCharacterStream(String columnName, Reader x, long length) throws SQLException { updateCharacterStream(columnName, x, (int)length); }
	/**
	 * Length-bounded Blob streams are staged as binary streams, and Clob or NClob readers as
	 * character streams.
	 */
	public void updateBlob(int index, InputStream x, long length) throws SQLException { updateBinaryStream(index, x, (int)length); }
	public void updateBlob(String columnName, InputStream x, long length) throws SQLException { updateBinaryStream(columnName, x, (int)length); }
	public void updateClob(int index, Reader x, long length) throws SQLException { updateCharacterStream(index, x, (int)length); }
	public void updateClob(String columnName, Reader x, long length) throws SQLException { updateCharacterStream(columnName, x, (int)length); }
	public void updateNClob(int index, Reader x, long length) throws SQLException { updateCharacterStream(index, x, (int)length); }
	public void updateNClob(String columnName, Reader x, long length) throws SQLException { updateCharacterStream(columnName, x, (int)length); }

	/**
	 * Stream updates without a length throw SQLFeatureNotSupportedException.
	 */
	public void updateAsciiStream(int index, InputStream x) throws SQLException { throw notSupported("updateAsciiStream"); }
	public void updateAsciiStream(String columnName, InputStream x) throws SQLException { throw notSupported("updateAsciiStream"); }
	public void updateBinaryStream(int index, InputStream x) throws SQLException { throw notSupported("updateBinaryStream"); }
	public void updateBinaryStream(String columnName, InputStream x) throws SQLException { throw notSupported("updateBinaryStream"); }
	public void updateCharacterStream(int index, Reader x) throws SQLException { throw notSupported("updateCharacterStream"); }
	public void updateCharacterStream(String columnName, Reader x) throws SQLException { throw notSupported("updateCharacterStream"); }
	public void updateNCharacterStream(int index, Reader x) throws SQLException { throw notSupported("updateNCharacterStream"); }
	public void updateNCharacterStream(String columnName, Reader x) throws SQLException { throw notSupported("updateNCharacterStream"); }
	public void updateBlob(int index, InputStream x) throws SQLException { throw notSupported("updateBlob"); }
	public void updateBlob(String columnName, InputStream x) throws SQLException { throw notSupported("updateBlob"); }
	public void updateClob(int index, Reader x) throws SQLException { throw notSupported("updateClob"); }
	public void updateClob(String columnName, Reader x) throws SQLException { throw notSupported("updateClob"); }
	public void updateNClob(int index, Reader x) throws SQLException { throw notSupported("updateNClob"); }
	public void updateNClob(String columnName, Reader x) throws SQLException { throw notSupported("updateNClob"); }

	public NClob getNClob(int index) throws SQLException { throw notSupported("getNClob"); }
	public NClob getNClob(String columnName) throws SQLException { throw notSupported("getNClob"); }
	public SQLXML getSQLXML(int index) throws SQLException { throw notSupported("getSQLXML"); }
	public SQLXML getSQLXML(String columnName) throws SQLException { throw notSupported("getSQLXML"); }
	public void updateSQLXML(int index, SQLXML x) throws SQLException { throw notSupported("updateSQLXML"); }
	public void updateSQLXML(String columnName, SQLXML x) throws SQLException { throw notSupported("updateSQLXML"); }
	public RowId getRowId(int index) throws SQLException { throw notSupported("getRowId"); }
	public RowId getRowId(String columnName) throws SQLException { throw notSupported("getRowId"); }
	public void updateRowId(int index, RowId x) throws SQLException { throw notSupported("updateRowId"); }
	public void updateRowId(String columnName, RowId x) throws SQLException { throw notSupported("updateRowId"); }
	public <T> T getObject(int index, Class<T> type) throws SQLException { throw notSupported("getObject(int, Class)"); }
	public <T> T getObject(String columnName, Class<T> type) throws SQLException { throw notSupported("getObject(String, Class)"); }

	private static SQLFeatureNotSupportedException notSupported(String method) {
		// Only builds the exception; each caller throws it itself.
		return new SQLFeatureNotSupportedException(method + " is not supported");
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		// Only this object itself can be unwrapped; there is no wrapped delegate.
		if (iface.isInstance(this)) return iface.cast(this);
		throw new SQLException("Not a wrapper for " + iface);
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this);
	}
}
