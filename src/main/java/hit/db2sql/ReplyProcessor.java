/*
 * Reads and decodes server replies for one statement. readReply pulls bytes from the shared
 * Db2InputStream, walks each DSS block header, decrypts encrypted blocks, and hands each object
 * inside to dispatchDss, which routes it by code point to a process method. Those methods store
 * results in this object's fields (SQL code and state, error tokens, XA values, end-of-data flag)
 * and in state on the HitStatement and its connection, such as column metadata, row buffers,
 * cursor names and server capabilities. Objects larger than one block are finished by their
 * handlers, which keep reading continuation blocks from inputBuffer. Errors found while decoding
 * are held in errorPending and turned into an IOException after the whole reply has been read.
 */
package hit.db2sql;

import java.io.IOException;
import java.net.SocketException;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One instance decodes replies for one HitStatement; the read entry points are synchronized, so
 * replies for that statement are decoded one at a time.
 */
public class ReplyProcessor
{
	protected byte[] rawBuffer;
	protected byte[] outBuffer = null;
	/**
	 * Parameter metadata built from the descriptor part of an SQL data object; a new instance
	 * replaces it each time a parameter row layout triplet is parsed.
	 */
	ColumnMetaData spParamMetaData = null;
	/**
	 * Raw parameter data from the last SQL data object, joined from any continuation blocks; set
	 * back to null at the start of every reply.
	 */
	protected byte[] spData;
	/**
	 * Set by readReply from its mode argument; processSqlData passes the inverse of this flag to
	 * each Column it builds.
	 */
	protected boolean readOnly = false;
	protected int sqlCode;
	protected String sqlState,sqlText,sqlErrP;
	protected int sqlErrD1,sqlErrD2,sqlErrD3,sqlErrD4,sqlErrD5,sqlErrD6;
	/**
	 * The eleven warning bytes of the last SQLCARD, in the order they arrive on the wire.
	 */
	protected int warn1, warn2, warn3, warn4, warn5, warn6, warn7, warn8, warn9, warn10,warn11;
	/**
	 * endOfData is set by an end-of-reply object; resultEnabled starts true for each reply, is
	 * cleared by SQLCA results and set again by a manager reply that carries a nonzero severity.
	 */
	protected boolean endOfData,resultEnabled;
	protected String message;
	/**
	 * First byte of an SQLCARD; 255 means no SQLCA body follows, and nothing else of the card is
	 * read.
	 */
	protected int cardFlag;
	protected int errorFlag;
	protected String sqlErrM,sqlErrMsg;
	/**
	 * Holds either the four-byte XA return value or the one-byte sync type, whichever arrived last
	 * in processXa.
	 */
	protected int xaReturnValue;
	protected int rsyncType,uowState;
	public byte[] getSpData(){return spData;}
	public int getSqlErrD3(){return sqlErrD3;}
	/**
	 * Chooses the diagnostic word by server platform: sqlErrD2 on LUW or AIX servers, sqlErrD1 on
	 * all others.
	 */
	public int getSqlErrD(){return ((connection.connection.luwServer || connection.connection.isAix()) ?sqlErrD2 : sqlErrD1);}
	public boolean isEndOfData(){return endOfData;}
	public boolean isResultEnabled() { return resultEnabled; }
	public String getMessage() {return message; }
	public int getXaReturnValue(){return xaReturnValue;}
	/**
	 * Returns the same field as getXaReturnValue.
	 */
	public int getXaReturnCode(){return xaReturnValue;}
	public int getUowState(){return uowState;}
	public String getErrorToken(){return sqlErrMsg;}


	/**
	 * Stream over the socket data; while an encrypted block is parsed it is swapped for a stream
	 * over the decrypted bytes and then restored.
	 */
	protected Db2InputStream inputBuffer = null;
	protected HitStatement connection = null;
	/**
	 * When true, the next query data or SQL data object begins with an SQLCARD that must be parsed
	 * before the row bytes; set through setUpdatedFlag and cleared by readBlock or once
	 * processQueryData has handled it.
	 */
	private boolean fetchPending = false;
	int columnCount;
	/**
	 * The first deferred error of a reply; readReply checks it after the whole reply is read, so
	 * later objects still get decoded.
	 */
	boolean errorPending;
	/**
	 * spCursorIndex starts each reply at -1 and is raised by processSpCursor, so the first
	 * procedure cursor gets index 0 in cursorNames.
	 */
	int errorCodePoint , spCursorIndex;
	/**
	 * Per-descriptor maps from a local type id to a base data type and to a CCSID; both are
	 * cleared when a new descriptor starts.
	 */
	private Hashtable typeMap,ccsidMap;
	protected int updateAttr;
	protected boolean cacheData;
	protected XaId[] xaIds;
	protected SQLException lastBatchException;
	/**
	 * Length of the current DSS block; data streaming objects take their size from it because
	 * their own header does not carry one.
	 */
	private int blockLength;
	private boolean dataStreaming,encrypted;
	/**
	 * Bytes of the current DSS already consumed, counting the 6-byte block header; dispatchDss
	 * adds each object's full size so readReply knows when the block is done.
	 */
	private int bytesRead;
	/**
	 * Both lookup maps start with an initial capacity of 20 entries.
	 */
	ReplyProcessor(Db2InputStream inputBuffer,HitStatement connection)
	{
		this.inputBuffer = inputBuffer;
		this.connection = connection;
		typeMap = new Hashtable(20);
		ccsidMap = new Hashtable(20);
	}
	public int getSqlCode() {return sqlCode;}
	/**
	 * Never returns null, so callers can compare the state without a null check.
	 */
	public String getSqlState() { return (sqlState == null) ? "" : sqlState; }
	public void setUpdatedFlag( boolean rowsUpdated ){fetchPending = rowsUpdated;}
	/**
	 * Joins the text for sqlCode with the trimmed error token, e.g. a token "T1 " gives the text
	 * followed by ": "T1""; a blank or null token leaves the text alone.
	 */
	public String getSqlErrorText()
	{
		String s = ByteArrays.errorMessage(sqlCode);
		if ( sqlErrMsg != null && sqlErrMsg.trim().length() > 0)
		{
			s +=": \"" + sqlErrMsg.trim() + "\"";
		}
		return s;
	}
	
	/**
	 * Reads a full reply in normal mode with data caching switched on, so procedure result rows
	 * are stored per result set.
	 */
	public synchronized int readResponse() throws IOException {return readReply(false,true);}
	/**
	 * Clears fetchPending first, so query data is copied as rows without looking for a leading
	 * SQLCARD; reads in read-only mode without caching.
	 */
	public synchronized int readBlock( int sendRequested ) throws IOException
	{
		fetchPending = false;
		return readReply(true,false);
	}
	/**
	 * Reads the next reply with neither read-only mode nor caching.
	 */
	public synchronized int readNext() throws IOException {return readReply(false,false);}
	/**
	 * Resets the per-reply state, then loops over DSS blocks until the buffered bytes run out and
	 * no block has announced a chained successor. Returns 0 on success; decoding failures,
	 * deferred protocol errors and socket errors all surface as exceptions.
	 */
	public synchronized int readReply(boolean readOnlyMode,boolean cacheMode)throws IOException
	{	
		readOnly = readOnlyMode;
		cacheData = cacheMode;
		outBuffer = null;
		spData = null;
		sqlCode = 0;
		sqlState = "";
		sqlText = "";
		sqlErrP = "";
		sqlErrMsg = null;
		sqlErrD2 = 0;
		sqlErrD3 = 0;
		endOfData = false;
		resultEnabled = true;
		// Reset so processSeverity keeps the first severity code of this reply rather than one
		// from an earlier reply.
		connection.connection.severityCode = 0;
		message = "";
		xaReturnValue = 0;
		rsyncType = 0;
		uowState = 0;
		spCursorIndex = -1;
		updateAttr = 0;
        blockLength = 0;
        dataStreaming = false;
        encrypted=false;
        errorPending = false;
		try
		{
            boolean chained = false;
            // Reset discards leftovers before fill reads the first bytes of the reply from the
            // connection.
            inputBuffer.reset();
            inputBuffer.fill(connection);
            
            // A chained block keeps the loop alive even when the buffer is momentarily empty,
            // because the server has promised another block.
            while ( inputBuffer.available() > 0 || chained==true)
        	{
                // read header DSSLEN,FMT
                while( chained==true && inputBuffer.available() < 2)
                    inputBuffer.fill(connection);
                // The first two header bytes give the block length including the header; 65535 is
                // treated as the full-size value 32767.
                int dssLen  = inputBuffer.readUnsignedShortValue();
                if ( dssLen == 65535 ) dssLen = 32767;
                
                this.blockLength = dssLen;
                // Waits until the rest of the block, minus the two length bytes already read, is
                // buffered, so handlers never block mid-object for ordinary blocks.
                while ( ( dssLen - 2 ) > inputBuffer.available() )
                    inputBuffer.fill(connection);
                
                // Skips one header byte and reads the format byte, which carries the chaining and
                // encryption flags.
                inputBuffer.skip(1);
                int format = inputBuffer.read();
                
                // Bit 0x40 marks a chained block and bit 4 an encrypted one; a format byte of 0x43
                // is chained and plain, 0x44 is unchained and encrypted.
                chained = ( format & 0x40 ) != 0 ;
                encrypted = ( format & 4 ) == 4;
                
                if (connection.connection.getTraceLevel()>=5)
                    connection.connection.log("DSSLEN="+dssLen+"(0x"+ByteArrays.toHex(dssLen)+")"+" * READ FORMAT BYTE: 0x"+ByteArrays.toHex(format)+( chained ? " CHAINED" : " NOT CHAINED") + ( encrypted ? ", ENCRYPTED" : ", PLAIN"));
                
                // Skips the last two header bytes, completing the 6-byte header that bytesRead
                // starts from.
                inputBuffer.skip(2);
                byte[] buffer,all;
                Db2InputStream oldInput = null;
                int extra=0;
                if ( encrypted )
                {
                    if (connection.connection.getTraceLevel()>=5)
                        connection.connection.log("1ST ENCRYPTED BLOCK LEN="+ dssLen+",0x"+ByteArrays.toHex(dssLen));
                    
                    // A block shorter than 32767 holds the whole encrypted payload of dssLen - 6
                    // bytes and needs no continuation reads.
                    if ( dssLen < 32767 )
                    {
                        buffer = inputBuffer.readBytes(dssLen-6);
                        connection.connection.stopEncryption();
                        
                        all = connection.connection.cipher.decrypt(buffer);
                        oldInput = inputBuffer;
                        // Decryption can change the length, so the difference is added to dssLen
                        // later; e.g. 100 encrypted bytes decrypting to 92 give extra = -8.
                        extra = all.length - buffer.length;
                        inputBuffer = new Db2InputStream(all);
                    }
                    else
                    {
                        // A full-size encrypted block is followed by continuation blocks, each
                        // with its own two-byte length, which are appended until one is shorter
                        // than full size.
                        boolean cont = true;
                        buffer = inputBuffer.readBytes(dssLen-6);
                        
                        while ( cont )
                        {
                            while ( inputBuffer.available() < 2)
                                inputBuffer.fill(connection);
                            
                            int moreLen  = inputBuffer.readUnsignedShortValue();
                            if ( moreLen == 65535 ) moreLen = 32767;
                            
                            if (connection.connection.getTraceLevel()>=5)
                                connection.connection.log("ENCRYPTED MOREDATA LEN="+ moreLen+",0x"+ByteArrays.toHex(moreLen));
                            
                            // The continuation length includes its own two bytes; a full block of
                            // 32767 leaves 32765 payload bytes, which is the signal that more
                            // follows.
                            moreLen -= 2;
                            // a full block announces more encrypted data
                            cont = moreLen==32765;
                            while ( inputBuffer.available() < moreLen)
                                inputBuffer.fill(connection);
                            
                            // Grows the buffer by copying, so the encrypted payload is held as one
                            // array before decryption.
                            all = new byte[buffer.length+moreLen];
                            System.arraycopy(buffer,0,all,0,buffer.length);
                            inputBuffer.readFully(all,buffer.length,moreLen);
                            buffer = all;
                        }
                        // Encryption is stopped on the connection before decrypting the collected
                        // bytes.
                        connection.connection.stopEncryption();
                        
                        all = connection.connection.cipher.decrypt(buffer);
                        if (connection.connection.getTraceLevel()>=5)
                            connection.connection.log("ORIG LEN="+buffer.length+", DECRYPTED LEN="+all.length);
                        
                        oldInput = inputBuffer;
                        // Handlers now read from the decrypted bytes; the socket stream is kept in
                        // oldInput and restored after this block.
                        inputBuffer = new Db2InputStream(all);
                    }
                    if (connection.connection.getTraceLevel()>=5)
                        ByteArrays.dumpBytes(connection.connection,connection,DriverManager.getLogWriter(), all, 0, all.length,false);
                }
                
                // read DSS data after the first 6 bytes
                bytesRead = 6;
                // Adjusts the block end by the decryption size difference so the dispatch loop
                // stops at the end of the decrypted data.
                dssLen += extra;
                
                // Dispatches objects until the block's bytes are used up; a full-size block holds
                // one object whose continuation blocks its handler reads itself, so the loop stops
                // after that one dispatch.
                while ( bytesRead < dssLen )
                {
                    dispatchDss();
                    if ( dssLen == 32767 ) break;
                }
                // Restores the socket stream after an encrypted block so the next header comes
                // from the network.
                if ( oldInput != null )
                    inputBuffer = oldInput;
            }
		}
		catch (SocketException soe)
		{
			// With a connection listener and a standalone (Sysplex reconnect) connection, the
			// socket error triggers a reconnect; either way an IOException is thrown, since the
			// failed request cannot be completed.
			if ( connection.connectionListener != null )
			{
				connection.connectionListener.setError(soe);
				if ( connection.connection.standalone ) {
					try {
						try {
							connection.closeStreams();
						} catch ( Exception ex ){}
						connection.connection.reconnect();
					} catch ( Exception ex ) {
						connection.connection.lastError = soe;
						throw new IOException(soe.getMessage() + ". Failed to reconnect.");
					}
					// Even after a successful reconnect the current call fails, telling the caller
					// that older statements and transactions are gone.
					throw new IOException(soe.getMessage() + ". Reconnected to database at "+connection.connection.socket.getInetAddress().getHostAddress() + ":"+connection.connection.socket.getPort() +". Existing statements and transactions are closed but new statements will work with the new connection.");
				}
			}
			connection.connection.lastError = soe;
			connection.connection.log("Exception: "+soe.toString());
			throw soe;
		}
		catch (IOException ex)
		{
			String s = ex.getMessage();
			// An IOException whose message is "HITDB2EOS" or null is rethrown without being
			// logged, recorded or closing the socket.
			if ( s != null && !s.equals("HITDB2EOS") )
			{
				connection.connection.lastError = ex;
				connection.connection.log("Exception: "+ex.toString());
				// When disconnectOnIoe is set, the socket is closed on a real IO error; a failure
				// while closing is logged and does not replace the original exception.
				if (connection.connection.disconnectOnIoe)
				{
					connection.connection.log("Connection id: "+connection.connection.connectionId+", socket will be closed!");
					try {
						connection.connection.socketExtras.close();
					} catch ( Exception cs ) {
						connection.connection.log("Close Socket Exception: "+cs.getMessage());
					}
				}
			}
			throw ex;
		}
        // Deferred errors are raised only after the whole reply has been consumed, so the stream
        // stays aligned for the next request.
        if ( errorPending )
        {
            if ( errorCodePoint == 8706 )
                throw new IOException("[FETCH] result set is closed (possibly because another statement was committed)" );
            // A pending error from code point 8723 with a negative sqlCode does not throw; the
            // caller reads sqlCode instead. Any other pending code point, or a nonnegative
            // sqlCode, throws a generic error naming the code point.
            if ( sqlCode >= 0 || errorCodePoint != 8723 )
                throw new IOException("Database Error, CodePoint: 0x"+ByteArrays.toHex(errorCodePoint)) ; 
        }
        return 0;
	}
	
	/**
	 * Reads one object header (two-byte length, two-byte code point), works out its payload size,
	 * wraps the payload in a bounded sub-stream and calls the handler for that code point. Unknown
	 * code points fall through to processSqlErr and become deferred errors when the severity
	 * exceeds 4.
	 */
	public void dispatchDss() throws IOException
	{
		// Largest payload handed to a handler in one piece: 32767 minus the 6-byte block header,
		// 4-byte object header and 4-byte extended length is 32753.
		int maxSize = 32753,totalLen=0;
		Db2InputStream is = null;
		dataStreaming = false;
		try
		{
			if (connection.connection.getTraceLevel()>=5)
			{
                // When tracing, peeks at the header and steps back the four bytes so the real read
                // below sees them again.
                inputBuffer.mark();
				int len = inputBuffer.readUnsignedShortValue();
				int codePoint  = inputBuffer.readUnsignedShortValue();
                inputBuffer.unread();
                inputBuffer.unread();
                inputBuffer.unread();
                inputBuffer.unread();
				connection.connection.log("LENGTH: "+len + " CODEPOINT: 0x"+ByteArrays.toHex(codePoint) + " <"+CodePoints.describe(codePoint)+">");
            }
            
            int codePoint, len = inputBuffer.readUnsignedShortValue();
            codePoint  = inputBuffer.readUnsignedShortValue();
            // Length 32776 means a 4-byte real length follows; for encrypted blocks no cap is
            // applied because the decrypted buffer already holds all bytes.
            if ( encrypted && len == 32776 ) 
            {
                len = inputBuffer.readIntValue(); // 4 bytes
                if ( connection.connection.getTraceLevel()>=5 )
                    connection.connection.log("ENCRYPTED 0x8008 READ 4 BYTES REAL LENGTH="+len);
                if ( len < 0 )
                    throw new IOException("Invalid extended length: "+len);
                bytesRead += 4;
            }
			else if ( len == 32776 ) 
			{
				len = inputBuffer.readIntValue(); // 4 bytes
				if ( connection.connection.getTraceLevel()>=5 )
					connection.connection.log("0x8008 READ 4 BYTES REAL LENGTH="+len);
				if ( len < 0 )
					throw new IOException("Invalid extended length: "+len);
				bytesRead += 4;
				// A larger object is capped to what fits in this block and its full size is passed
				// on as totalLen, so the handler reads the rest from continuation blocks; e.g.
				// 50000 gives len 32753 and totalLen 50000.
				if ( len > maxSize ) 
				{
					totalLen = len;
					len = maxSize;
				}
			} else if ( len == 32772 ) { // 0x8004 marks data streaming
                // Length 32772 marks data streaming, where the size comes from the block: the
                // block length minus 6 header bytes and 4 object header bytes.
                len = blockLength - 10;
                dataStreaming = true;
                if ( connection.connection.getTraceLevel()>=5 )
                    connection.connection.log("0x8004 DATA STREAMING len="+len);
            } else {
                // Ordinary lengths include the 4-byte object header, e.g. a length of 20 leaves a
                // 16-byte payload.
                len -= 4;
            }
            // Adds the payload plus its 4-byte header so readReply's loop can tell when the block
            // is used up.
            bytesRead+=len+4;
			while ( inputBuffer.available() < len) inputBuffer.fill(connection);
			
			connection.connection.log("LEN-4: "+len + " CODEPOINT: 0x"+ByteArrays.toHex(codePoint) + " <"+CodePoints.describe(codePoint)+">");
			is = new Db2InputStream( inputBuffer, len);
			switch (codePoint)
			{
				case 4207 :
					processSyncLog(is);
					return;
				case 4425 :
					processSeverity(is);
					return;
				case 4633 :
					processManagerReply(is);
					return;
				case 4680 :
					processXa(is);
					return;
				case 4684 : 
					processSyntaxError(is); 
					// Only the first error code point is recorded, so a later error cannot hide
					// the original one.
					if ( !errorPending )
					{
						errorPending = true;
						errorCodePoint = 4684;
					}
					return;
				case 4688 :
					processSqlErr(is);
					return;
				case 4690 :
					processValueNotSupported(is);
					// A value-not-supported reply becomes a deferred error only if the severity
					// read while parsing it is greater than 4.
					if ( connection.connection.severityCode > 4 )
					{
						errorPending = true;
						errorCodePoint = codePoint;
					}
					return;
				case 4691 :
					connection.connection.log("CODEPOINT OBJNSPRM: 0x"+ByteArrays.toHex(codePoint)+", length: "+len);
					processSqlErr(is);
					// This code point is parsed as an error reply but then forces sqlCode -312
					// with state "00000".
					sqlCode = -312;
					sqlState = "00000";
					return;
				case 4717 :
					processSyncInfo(is);
					return;
				case 5187 :
					processServerAttrs(is);
					connection.connection.log("hostSqlAm: "+connection.connection.sqlamLevel);
					// quoteSqlId is set only for SQLAM level 6 on servers that are neither iSeries
					// nor VM/VSE.
					connection.connection.quoteSqlId = connection.connection.sqlamLevel == 6 && !connection.connection.isIseries() && !connection.connection.isVmVseServer();
					connection.connection.log("DDM6ORABOVE: "+connection.connection.quoteSqlId);
					// For SQLAM 7 or higher with a release level starting "DSN" or "SQL",
					// characters 3 and 4 give the version: "DSN10015" yields 10 and sets all three
					// flags, "SQL09074" yields 9 and sets the first two.
					if ( connection.connection.sqlamLevel >= 7
						&& ( connection.connection.serverReleaseLevel.trim().startsWith("DSN") || connection.connection.serverReleaseLevel.trim().startsWith("SQL") ) )
					{
						String version = connection.connection.serverReleaseLevel.trim().substring(3,5);
						if ( Integer.parseInt(version) >= 8 )
							connection.connection.version8OrLater = true;
						if ( Integer.parseInt(version) >= 9 )
							connection.connection.version9OrLater = true;
						if ( Integer.parseInt(version) >= 10 )
							connection.connection.version10OrLater = true;
					}
					connection.connection.log("DB2V81: "+connection.connection.version8OrLater);
					connection.connection.log("DB2V91: "+connection.connection.version9OrLater);
					connection.connection.log("DB2V10: "+connection.connection.version10OrLater);
					return;
				case 5228 :
					// Extended data gets the full object size, since a large value spans
					// continuation blocks.
					processExtData(is,totalLen);
					return;
				case 5292 :
					processCommandComplete(is);
					return;
				case 8705 :
					processSqlcaResults(is);
					return;
				case 8709 :
					processOpenQuery(is);
					return;
				case 8712 :
					processRdbReply(is);
					return;
				case 8715 :
					processEndOfQuery(is);
					return;
				case 8716 :
				// These two code points carry nothing this reader uses; their payload is left in
				// the sub-stream and skipped.
				case 8728 :
					return;
				case 8721 :
					processEndReply(is);
					return;
				case 8722 :
					processOpenQueryFailure(is);
					return;
                case 8723 : 
                    connection.connection.log("CODEPOINT SQLERRRM: 0x"+ByteArrays.toHex(codePoint)+", length: "+len);
                    // Breaks out instead of returning so the shared error path below parses it,
                    // without the unknown code point log.
                    break;
				case 8729 :
					processResultSetReply(is);
					return;
				case 9224 :
					processSqlCard(is,0);	
					// Codes -805 and -84 clear the pending error, so readReply returns normally
					// and the caller handles the SQL code.
					if ( sqlCode == -805 || sqlCode == -84 )
					{
						errorPending = false;
					}
					return;
				case 9227 :
					processSpCursor(is);
					return;
				case 9230 :
					processResultSetDescriptors(is);
					return;
				case 9233 :
					processSqlda(is,totalLen);
					return;
				case 9235 :
					processSqlData(is);
					return;
				case 9242 :
					processQueryDescriptor(is);
					return;
				case 9243 :
					processQueryData(is,totalLen);
					return;
				default :
					break;
			}
			if (codePoint != 8723 )
				connection.connection.log("UNKNOWN CODEPOINT: 0x"+ByteArrays.toHex(codePoint)+", length: "+len);
			processSqlErr(is);	
			if ( connection.connection.severityCode > 4 )
			{
				errorPending = true;
				errorCodePoint = codePoint;
			}
		}
		finally
		{
			is = null;
		}
	}
	/**
	 * Walks a list of fields, each with a two-byte length k that includes its 4-byte header, a
	 * two-byte code point and k - 4 payload bytes. Known fields update connection state and the
	 * reply message; unknown ones are skipped by length, so the walk stays aligned.
	 */
	private synchronized void processFields( Db2InputStream is ) throws IOException
	{
		while ( is.available() > 0)
		{
			int k = is.readUnsignedShortValue();
			int cp  = is.readUnsignedShortValue();
			switch (cp)
			{
				case 12 :
					connection.connection.lastCodePoint = is.readUnsignedShortValue();
					connection.connection.log("   CODPNT: 0x"+ByteArrays.toHex(connection.connection.lastCodePoint));
					// Code point and syntax error values are added to message so the caller sees
					// them alongside the severity text.
					message = message + " CODPNT: 0x"+ByteArrays.toHex(connection.connection.lastCodePoint)+".";
					break;
				case 47 :
				{
					String typeName = is.readString(connection.connection.xaCcsid, k-4);
					connection.connection.log("   TYPDEFNAM: "+typeName);
					// The type definition name sets platformType 1 to 5, or -1 for any other name;
					// platformType 3 later switches integer reads to little-endian.
					if ( typeName.equals("QTDSQL370") )
						connection.connection.platformType = 1;
					else if ( typeName.equals("QTDSQL400") )
						connection.connection.platformType = 2;
					else if ( typeName.equals("QTDSQLX86") )
						connection.connection.platformType = 3;
					else if ( typeName.equals("QTDSQLASC") )
						connection.connection.platformType = 4;
					else if ( typeName.equals("QTDSQLVAX") )
						connection.connection.platformType = 5;
					else
						connection.connection.platformType = -1;
					break;
				}
				case 53 :
					// Reads three fixed two-byte values without using k, so the field must be
					// exactly 10 bytes long.
					connection.connection.singleByteCcsidLength = is.readUnsignedShortValue();
					connection.connection.singleByteCcsidCodePoint = is.readUnsignedShortValue();
					connection.connection.singleByteCcsid = is.readUnsignedShortValue();
					connection.connection.log("   TYPDEFOVR: "+connection.connection.singleByteCcsidLength+", "+connection.connection.singleByteCcsidCodePoint+", "+connection.connection.singleByteCcsid+".");
					break;
				case 4398 :
					connection.connection.productId = is.readString(connection.connection.xaCcsid, k-4);
					connection.connection.log("   PRDID: "+connection.connection.productId);
					// The version is the product id after its first three characters, e.g.
					// "XYZ11050" gives 11050; a non-numeric tail throws NumberFormatException.
					connection.connection.serverVersion = Integer.parseInt(connection.connection.productId.substring(3));
					connection.connection.log("   DBVER: "+connection.connection.serverVersion);
					break;
				case 4423 :
					connection.connection.serverPlatform = is.readString(connection.connection.xaCcsid, k-4).trim();
					if (connection.connection.serverPlatform.equals("QDB2"))
						connection.connection.luwServer = true; 
					else if ( connection.connection.serverPlatform.equals("QSQLDS/VM") || connection.connection.serverPlatform.equals("QSQLDS/VSE"))
						connection.connection.vmVseServer = true;
					connection.connection.log("   SRVCLSNM: "+connection.connection.serverPlatform);
					// A blank, non-null package collection defaults to "QGPL" padded to 18
					// characters on "QAS" servers and to the RDB name elsewhere.
					if (connection.packageCollectionId != null && connection.packageCollectionId.trim().length() == 0 )
					{
						if (connection.connection.serverPlatform.equals("QAS"))
							connection.packageCollectionId = ByteArrays.pad("QGPL",18);
						else
							connection.packageCollectionId = connection.connection.rdbName;
						connection.connection.log("USE DEFAULT COLLECTION ID: \""+connection.packageCollectionId+"\"");
					}
					break;
				case 4425 :
					// A severity nested in the field list is read through processSeverity so the
					// first-one-wins rule still applies.
					processSeverity(new Db2InputStream(is.readBytes(2)));
					break;
				case 4426 :
					connection.connection.syntaxErrorCode = is.read();
					connection.connection.log("   SYNERRCD: 0x"+ByteArrays.toHex(connection.connection.syntaxErrorCode));
					message = message + " SYNERRCD: 0x"+ByteArrays.toHex(connection.connection.syntaxErrorCode)+".";
					break;
				case 4435 :
					connection.connection.serverDiagnostic = is.readString(connection.connection.xaCcsid, k-4);
					connection.connection.log("   SRVDGN: 0x"+connection.connection.serverDiagnostic);
					break;
				case 4442 :
					connection.connection.serverReleaseLevel = is.readString(connection.connection.xaCcsid, k-4);
					connection.connection.log("   SRVRLSLV: " + connection.connection.serverReleaseLevel);
					break;
				case 4446 :
					connection.connection.applicationName = is.readString(connection.connection.xaCcsid, k-4);
					connection.connection.log("   EXTNAM: "+connection.connection.applicationName);
					break;
				case 4461 :
					connection.connection.serverInstanceName = is.readString(connection.connection.xaCcsid, k-4);
					connection.connection.log("   SRVNAM: "+ connection.connection.serverInstanceName);
					break;
				case 4508 :
				{
					int subcodepoint = is.readUnsignedShortValue();
					connection.connection.log("   CCSIDSBC: "+subcodepoint);
					break;
				}
				case 4509 :
				{
					int subcodepoint = is.readUnsignedShortValue();
					connection.connection.log("   CCSIDDBC: "+subcodepoint);
					break;
				}
				case 4510 :
				{
					int subcodepoint = is.readUnsignedShortValue();
					connection.connection.log("   CCSIDMBC: "+subcodepoint);
					// Marks the connection as multi-byte when the mixed-byte CCSID is one of the
					// listed values; processResultSetDescriptors uses this flag when a cursor name
					// is empty.
					connection.connection.multiByteCcsid = subcodepoint == 1208 || subcodepoint == 933 || subcodepoint == 935
						|| subcodepoint == 937 || subcodepoint == 942 || subcodepoint == 943 || subcodepoint == 948
						|| subcodepoint == 949 || subcodepoint == 950 || subcodepoint == 964 || subcodepoint == 970
						|| subcodepoint == 954 || subcodepoint == 930 || subcodepoint == 939 || subcodepoint == 1200
						|| subcodepoint == 33722;
					break;
				}
				case 4512 :
					connection.connection.userId = is.readString(connection.connection.xaCcsid, k-4);
					connection.connection.log("   USRID: "+connection.connection.userId);
					break;
				case 4514 :
				{
					byte[] rawbytes = is.readBytes(k-4);
					connection.connection.log("   SECMEC: 0x"+ByteArrays.toHex(rawbytes));
					// Security mechanisms arrive as big-endian two-byte values, e.g. bytes 00 09
					// 00 03 give [9, 3]; an odd trailing byte is dropped by the division.
					connection.connection.serverSecurityMechanisms = new int[rawbytes.length/2];
					int pos = 0;
					for ( int i = 0; i < connection.connection.serverSecurityMechanisms.length; ++i )
					{
						int high = rawbytes[pos++] & 0xff;
						int low = rawbytes[pos++] & 0xff;
						connection.connection.serverSecurityMechanisms[i] = (high << 8) + (low << 0);
					}
					break;
				}
				case 4516 :
					connection.connection.securityCheckCode = is.read();
					connection.connection.log("   SECCHKCD: 0x"+ByteArrays.toHex(connection.connection.securityCheckCode));
					break;
				case 4572 :
				{
					byte[] serverPublicKey = is.readBytes(k-4);
					// The server's public key is given to the cipher to derive the shared secret
					// that decrypts encrypted blocks later.
					connection.connection.cipher.deriveSecretKey(serverPublicKey);
					connection.connection.log("   SERVER_PUBKEY: 0x"+ByteArrays.toHex(serverPublicKey)+", bytes="+serverPublicKey.length);
					break;
				}
				case 5124 :
					// manager level list: pairs of manager code point and level
					for ( int j = k-4; j > 0; j-=4 )
					{
						// Each entry takes 4 bytes, e.g. k = 24 leaves 20 bytes and five
						// manager-level pairs.
						int scp = is.readUnsignedShortValue();
						int val = is.readUnsignedShortValue();
						switch (scp)
						{
							case 5123 :
								connection.connection.agentLevel = val;
								connection.connection.log("   AGENT: "+ connection.connection.agentLevel);
								break;
							case 5184 :
								connection.connection.securityManagerLevel = val;
								connection.connection.log("   SECMGR: "+ connection.connection.securityManagerLevel);
								break;
							case 5236 :
								connection.connection.tcpIpLevel = val;
								connection.connection.log("   CMNTCPIP: "+ connection.connection.tcpIpLevel);
								break;
							case 5312 :
								connection.connection.syncPointManagerLevel = val;
								connection.connection.log("   SYNCPTMGR: "+ connection.connection.syncPointManagerLevel);
								break;
							case 5313 :
								connection.connection.resyncManagerLevel = val;
								connection.connection.log("   RSYNCMGR: "+ connection.connection.resyncManagerLevel);
								break;
							case 5324 :
								connection.connection.ccsidManagerLevel = val;
								// A nonzero CCSID manager level becomes xaCcsid, which decodes
								// every later string field on this connection.
								if ( val != 0 ) connection.connection.xaCcsid = val;
								connection.connection.log("   CCSIDMGR: "+ connection.connection.ccsidManagerLevel);
								break;
							case 7169 :
								connection.connection.xaManagerLevel = val;
								connection.connection.log("   XAMGR: "+ connection.connection.xaManagerLevel);
								break;
							case 9223 :
								connection.connection.sqlamLevel = val;
								connection.connection.log("   SQLAM: "+ connection.connection.sqlamLevel);
								break;
							case 9231 :
								connection.connection.rdbLevel = val;
								connection.connection.log("   RDB: "+ connection.connection.rdbLevel);
								break;
							default:
								connection.connection.log("   IGNORED CODEPOINT: 0x"+ByteArrays.toHex(scp)+", value: "+ val);
								break;
						}
					}
					break;
				case 6419 :
				{
					int subcodepoint = is.readUnsignedShortValue();
					connection.connection.log("   CCSIDXML: "+subcodepoint);
					break;
				}
				case 8451 :
					connection.connection.interruptToken = is.readBytes(k-4);
					connection.connection.log("   RDBINTTKN: 0x"+ByteArrays.toHex(connection.connection.interruptToken));
					break;
				case 8464 :
					connection.connection.databaseName = is.readString(connection.connection.xaCcsid, k-4);
					connection.connection.log("   RDBNAM: "+connection.connection.databaseName);
					break;
				case 8485 :
				{
					int subcodepoint = is.readUnsignedShortValue();
					connection.connection.log("   PKGDFTCST: 0x"+ByteArrays.toHex(subcodepoint));
					break;
				}
				case 8501 :
				{
					String token = is.readString(connection.connection.xaCcsid, k-4);
					connection.connection.log("   CRRTKN: "+token);
					break;
				}
				case 8505 :
					// Nested parameter lists are copied into their own stream so their parsers
					// cannot read past the field.
					processResultSetInfo(new Db2InputStream(is.readBytes(k-4)));
					break;
				case 9294 :
					processServerList(new Db2InputStream(is.readBytes(k-4)));
					break;
				default :
					connection.connection.log("   IGNORED FIELD CODEPOINT: 0x"+ByteArrays.toHex(cp)+", length: "+k);
					// Unknown fields are skipped by their payload size, k - 4, to keep the walk
					// aligned.
					is.skip(k-4);
					break;
			}
		}
	}
	public void processServerAttrs( Db2InputStream is ) throws IOException { processFields(is); }
	
	public void processCommandComplete( Db2InputStream is ) throws IOException { processFields(is); }
	
	/**
	 * SQLCA results switch resultEnabled off for this reply before the fields are read.
	 */
	public void processSqlcaResults( Db2InputStream is ) throws IOException
	{
		resultEnabled = false;
		processFields(is);
	}
	
	public void processValueNotSupported( Db2InputStream is ) throws IOException
	{
		message = "Error: PARM VALUE NOT SUPPORTED.";
		processFields(is);
	}
	
	public void processResultSetReply( Db2InputStream is ) throws IOException
	{
		// Fresh vectors are created before the fields are parsed, because processResultSetInfo
		// appends a locator per result set.
		connection.resultSetSections = new Vector<>();
		connection.metaDataList = new Vector<>();
		processFields(is);
	}
	
	public void processResultSetDescriptors( Db2InputStream is ) throws IOException
	{
		int count;
		// Servers of version 8 or later on platform type 3 send the count little-endian.
		if ( connection.connection.version8OrLater && connection.connection.platformType == 3 )
			count = is.readUnsignedShortLE();
		else
			count = is.readUnsignedShortValue();
		if ( connection.connection.getTraceLevel() >= 3 )
			connection.connection.log("RESULT SETS COUNT: "+count);
		// Every result set starts marked open; processEndOfQuery closes them one by one.
		connection.resultSetOpen = new boolean[count];
		for ( int i = 0; i < count; i++ )
			connection.resultSetOpen[i] = true;
		connection.cursorNames = new String[count];
		if ( connection.connection.version8OrLater )
		{
			// Version 8 or later servers get a per-result-set row buffer and query instance id
			// slot; the empty buffers are replaced as data is cached.
			connection.rowBuffers = new Db2InputStream[count];
			connection.queryInstanceIds = new byte[count][];
			for ( int i = 0; i < count; i++ )
				connection.rowBuffers[i] = new Db2InputStream(0);
		}
		// Starts at -1 so the first open-query reply moves it to result set 0.
		connection.resultSetIndex = -1;
		// Each descriptor is three skipped two-byte values, a name length, the name and two more
		// skipped values; on a multi-byte connection a zero-length name ends the list early,
		// leaving the remaining names null.
		for ( int i = 0; i < count; i++ )
		{
			is.readUnsignedShortValue();
			is.readUnsignedShortValue();
			is.readUnsignedShortValue();
			int nameLength = is.readUnsignedShortValue();
			if ( nameLength == 0 && connection.connection.multiByteCcsid )
				break;
			connection.cursorNames[i] = is.readString(connection.connection.singleByteCcsid, nameLength).trim();
			if ( connection.connection.getTraceLevel() >= 3 )
				connection.connection.log("SP RS CURSOR NAME: "+connection.cursorNames[i]);
			is.readUnsignedShortValue();
			is.readUnsignedShortValue();
		}
	}
	
	public void processEndOfQuery( Db2InputStream is ) throws IOException
	{
		// Cursors numbered 1 to 256 are released when auto-release is on.
		if ( connection.autoReleaseCursor && connection.cursor > 0 && connection.cursor <= 256 )
			connection.releaseCursor(connection.cursor);
		connection.endOfResultSet = true;
		connection.needsCursorClose = false;
		if ( connection.resultSetCount > 0 && connection.connection.getTraceLevel() >= 5 )
		{
			connection.connection.log("   rsCount   = "+connection.resultSetCount);
			connection.connection.log("   rsOpened  = "+connection.resultSetOpen.length);
			connection.connection.log("   rsCurrent = "+connection.resultSetIndex);
		}
		// For procedure result sets, the current one is marked closed.
		if ( connection.resultSetCount > 0 && connection.resultSetOpen != null )
		{
			connection.resultSetOpen[connection.resultSetIndex] = false;
			if ( connection.connection.getTraceLevel() >= 5 )
				connection.connection.log("   rsOpened["+connection.resultSetIndex+"] = false");
		}
		processSqlErr(is);
	}
	
	public void processEndReply( Db2InputStream is ) throws IOException
	{
		processSqlErr(is);
		// Error fields are parsed first, then endOfData marks the end of the reply's data.
		endOfData = true;
	}
	
	public void processOpenQueryFailure( Db2InputStream is ) throws IOException
	{
		processSqlErr(is);
	}
	
	public void processSyntaxError( Db2InputStream is ) throws IOException
	{
		message = "Error: DDM SYNTAX ERROR.";
		processFields(is);
	}
	
	public void processRdbReply( Db2InputStream is ) throws IOException
	{
		processFields(is);
	}
	
	public void processSeverity( Db2InputStream is ) throws IOException
	{
		// only the first severity code of a reply is kept
		if ( connection.connection.severityCode == 0 )
		{
			// Kept only while severityCode is still 0; later severities in the same reply are
			// skipped as their two bytes.
			connection.connection.severityCode = is.readUnsignedShortValue();
			if ( connection.connection.getTraceLevel() >= 5 )
				connection.connection.log("   SRVCOD: "+connection.connection.severityCode);
			message = message + " SEVERITY CODE: "+connection.connection.severityCode+".";
		}
		else
			is.skip(2);
	}
	
	/**
	 * Parses an SQLCARD into sqlCode, sqlState, error tokens, diagnostic words and warnings. mode
	 * comes from the caller: 0 for plain cards and descriptors, 1 for query data, 2 for SQL data;
	 * it selects which trailing bytes are consumed on version 8 or later servers.
	 */
	public synchronized void processSqlCard( Db2InputStream is, int mode ) throws IOException
	{
		int code = 0;
		String state = "00000";
		int savedSqlCode = 0;
		String savedSqlState = null;
		String savedSqlErrMsg = null;
		if ( connection.connection.getTraceLevel() >= 5 )
			connection.connection.log("CODEPOINT: SQLCARD");
		cardFlag = is.read();
		if ( cardFlag != 255 )
		{
			// Platform type 3 sends integers little-endian, so the SQL code and diagnostic words
			// are read with readIntLE.
			if ( connection.connection.platformType == 3 )
				code = is.readIntLE();
			else
				code = is.readIntValue();
			// A -518 or -514 arriving after an earlier negative code does not replace it; the
			// earlier code, state and token are restored at the end, e.g. -204 followed by -518
			// leaves -204.
			if ( ( code == -518 || code == -514 ) && sqlCode < 0 )
			{
				savedSqlCode = sqlCode;
				savedSqlState = sqlState;
				savedSqlErrMsg = sqlErrMsg;
			}
			sqlCode = code;
			sqlErrMsg = null;
			sqlState = is.readString(connection.connection.singleByteCcsid, 5);
			state = sqlState;
			sqlErrP = is.readString(connection.connection.singleByteCcsid, 8);
			errorFlag = is.read();
			if ( connection.connection.getTraceLevel() >= 5 )
			{
				connection.connection.log("   sqlCode  = "+sqlCode+" \""+ByteArrays.errorMessage(sqlCode)+"\"");
				connection.connection.log("   sqlState = \""+sqlState+"\"");
				connection.connection.log("   sqlErrP  = \""+sqlErrP+"\"");
			}
			if ( errorFlag != 255 )
			{
				// Before version 8 the 18-byte error name sits before the diagnostic words; from
				// version 8 a length-prefixed name follows the warnings instead.
				if ( !connection.connection.version8OrLater )
					sqlErrM = is.readString(connection.connection.singleByteCcsid, 18);
				if ( connection.connection.platformType == 3 )
				{
					sqlErrD1 = is.readIntLE();
					sqlErrD2 = is.readIntLE();
					sqlErrD3 = is.readIntLE();
					sqlErrD4 = is.readIntLE();
					sqlErrD5 = is.readIntLE();
					sqlErrD6 = is.readIntLE();
				}
				else
				{
					sqlErrD1 = is.readIntValue();
					sqlErrD2 = is.readIntValue();
					sqlErrD3 = is.readIntValue();
					sqlErrD4 = is.readIntValue();
					sqlErrD5 = is.readIntValue();
					sqlErrD6 = is.readIntValue();
				}
				if ( connection.connection.getTraceLevel() >= 5 )
					connection.connection.log("   sqlErrD1:"+sqlErrD1+", D2:"+sqlErrD2+", D3:"+sqlErrD3+", D4:"+sqlErrD4+", D5:"+sqlErrD5+", D6:"+sqlErrD6);
				warn1 = is.read();
				warn2 = is.read();
				warn3 = is.read();
				warn4 = is.read();
				warn5 = is.read();
				warn6 = is.read();
				warn7 = is.read();
				warn8 = is.read();
				warn9 = is.read();
				warn10 = is.read();
				warn11 = is.read();
				if ( connection.connection.getTraceLevel() >= 5 )
					connection.connection.log("   warnings  = "+warn1+"-"+warn2+"-"+warn3+"-"+warn4+"-"+warn5+"-"+warn6+"-"+warn7+"-"+warn8+"-"+warn9+"-"+warn10+"-"+warn11);
				if ( connection.connection.version8OrLater )
				{
					int nameLength = is.readUnsignedShortValue();
					sqlErrM = is.readString(connection.connection.singleByteCcsid, nameLength);
				}
				byte[] bytes = null;
				// Two length-prefixed messages follow; when both are present the second one wins,
				// and bytes keeps it for the -727 split.
				int mixedMsgLength = is.readUnsignedShortValue();
				if ( mixedMsgLength > 0 )
				{
					bytes = is.readBytes(mixedMsgLength);
					sqlErrMsg = CcsidConverter.decodeToString(connection.connection.singleByteCcsid, bytes);
					if ( connection.connection.getTraceLevel() >= 5 )
						connection.connection.log("1 sqlErrM_S = \""+sqlErrMsg+"\"");
				}
				int singleMsgLength = is.readUnsignedShortValue();
				if ( singleMsgLength > 0 )
				{
					bytes = is.readBytes(singleMsgLength);
					sqlErrMsg = CcsidConverter.decodeToString(connection.connection.singleByteCcsid, bytes);
					if ( connection.connection.getTraceLevel() >= 5 )
						connection.connection.log("2 sqlErrM_S = \""+sqlErrMsg+"\"");
				}
				// -727 carries the original error as 0xFF separated tokens
				if ( code == -727 && bytes != null )
				{
					// Tokens 1 to 3 of the split message replace the SQL code, state and text;
					// token 0 must parse as an integer and at least four tokens must exist.
					byte[][] tokens = split(bytes, (byte) -1);
					Integer.parseInt(CcsidConverter.decodeToString(connection.connection.singleByteCcsid, tokens[0]));
					sqlCode = Integer.parseInt(CcsidConverter.decodeToString(connection.connection.singleByteCcsid, tokens[1]));
					sqlState = CcsidConverter.decodeToString(connection.connection.singleByteCcsid, tokens[2]);
					sqlErrMsg = CcsidConverter.decodeToString(connection.connection.singleByteCcsid, tokens[3]);
				}
				if ( connection.connection.version8OrLater )
					is.readByteValue();
				// While a batch runs, each card fills the next update count slot, so cards must
				// arrive in batch element order.
				if ( connection.batchExecuting && connection.batchFailureIndex < connection.batchUpdateCounts.length )
				{
					if ( sqlCode < 0 )
					{
						// A failed element gets count -3 and an SQLException chained onto the
						// batch error, whose head is created once per batch; successful elements
						// store sqlErrD3 as their count.
						connection.batchUpdateCounts[connection.batchFailureIndex] = -3;
						if ( connection.batchError == null )
						{
							connection.batchError = new SQLException("At least one of the batch operation failed. Use getNextException() to retrieve specific error information.", null, -99999);
							lastBatchException = connection.batchError;
						}
						SQLException batchError = new SQLException("Batch element #"+connection.batchFailureIndex+" error: "+getSqlErrorText(), getSqlState(), getSqlCode());
						lastBatchException.setNextException(batchError);
						lastBatchException = batchError;
					}
					else
						connection.batchUpdateCounts[connection.batchFailureIndex] = sqlErrD3;
					connection.batchFailureIndex++;
				}
			}
		}
		// Restores the error saved for a -518 or -514 card.
		if ( savedSqlCode != 0 )
		{
			sqlCode = savedSqlCode;
			sqlState = savedSqlState;
			sqlErrMsg = savedSqlErrMsg;
		}
		if ( connection.connection.version8OrLater )
		{
			int available = is.available();
			errorFlag = 0;
			if ( available > 0 )
			{
				errorFlag = is.read();
				is.unread();
			}
			// A leading 255 marks an empty trailing section and only that byte is skipped.
			if ( available > 0 && errorFlag == 255 )
				is.skip(1);
			else if ( mode != 2 )
			{
				if ( connection.connection.version8OrLater && mode == 2 && code == 0 && !state.equals("00000") )
					is.readBytes(1);
				else if ( !connection.connection.version8OrLater || mode != 1 || code == 0 || state.equals("00000") )
				{
					// A nonzero code consumes one byte; otherwise a zero code skips the 19-byte
					// trailer, or with extended diagnostics 13 bytes, a length-prefixed block and
					// 4 more bytes.
					if ( code != 0 && available > 0 )
						is.readBytes(1);
					else if ( connection.connection.hasExtendedDiagnostics() && available >= 19 )
					{
						is.readBytes(13);
						int diagLength = is.readUnsignedShortValue();
						if ( diagLength > 0 )
							is.readBytes(diagLength);
						is.readBytes(4);
					}
					else if ( available >= 19 )
						is.readBytes(19);
				}
			}
		}
	}
	
	// splits the bytes at every separator byte
	public static byte[][] split( byte[] bytes, byte separator )
	{
		int count = 0;
		for ( int i = 0; i < bytes.length; i++ )
		{
			if ( bytes[i] == separator )
				count++;
		}
		// Parts number one more than the separators, e.g. bytes 41 FF 42 43 give [41] and [42 43];
		// a trailing separator yields an empty last part and empty input yields one empty part.
		count++;
		byte[][] parts = new byte[count][];
		int start = 0;
		for ( int i = 0; i < count; i++ )
		{
			int end;
			for ( end = start; end != bytes.length && bytes[end] != separator; end++ ) {}
			parts[i] = new byte[end - start];
			System.arraycopy(bytes, start, parts[i], 0, parts[i].length);
			start = end + 1;
		}
		return parts;
	}
	
	/**
	 * Parses a descriptor reply: an SQLCARD followed by column descriptions, which become
	 * parameter metadata or result set metadata depending on the statement.
	 */
	public void processSqlda( Db2InputStream is, int totalLength ) throws IOException
	{
		connection.connection.log("Codepoint: SQLDARD");
		int available = is.available();
		// When the full size exceeds this block, continuation blocks are appended until
		// totalLength bytes are in one array, which then replaces the stream.
		if ( totalLength > available )
		{
			byte[] bytes = new byte[totalLength];
			is.readFully(bytes, 0, available);
			int blockLen;
			for ( ; available < totalLength; available += blockLen )
			{
				while ( inputBuffer.available() < 2 )
					inputBuffer.fill(connection);
				// Each continuation length counts its own two bytes, and 65535 means 32767; e.g. a
				// 32767 block adds 32765 bytes.
				blockLen = inputBuffer.readUnsignedShortValue();
				if ( connection.connection.getTraceLevel() >= 3 )
					connection.connection.log("EXTEND BLOCK SIZE: "+blockLen);
				if ( blockLen == 65535 ) blockLen = 32767;
				blockLen -= 2;
				while ( inputBuffer.available() < blockLen )
					inputBuffer.fill(connection);
				inputBuffer.readFully(bytes, available, blockLen);
			}
			is = new Db2InputStream(bytes);
		}
		processSqlCard(is,0);
		// With block fetching and an existing result description, or a call on version 8 or later,
		// the columns are parameters; otherwise they describe the result set.
		if ( connection.useFetchBlock && ( connection.currentMetaData != null || connection.connection.version8OrLater && connection.isCall ) )
		{
			connection.lastMetaData = new ColumnMetaData(connection.connection, is);
			if ( connection.connection.getTraceLevel() >= 3 )
				connection.connection.log("PARAMETERS METADATA - COLUMNS: "+connection.lastMetaData.getColumnCount());
			for ( int i = 1; i <= connection.lastMetaData.getColumnCount(); i++ )
			{
				Column column;
				try {
					column = connection.lastMetaData.getColumn(i);
				} catch ( SQLException e ) {
					throw new IOException(e.getMessage());
				}
				column.isParameter = true;
				column.serverLevel = connection.connection.serverVersion;
				if ( connection.connection.getTraceLevel() >= 3 )
					connection.connection.log("   "+column.toString());
			}
			// An empty parameter list is stored as null rather than as metadata with no columns.
			if ( connection.lastMetaData.getColumnCount() == 0 )
				connection.lastMetaData = null;
		}
		else
		{
			connection.currentMetaData = new ColumnMetaData(connection.connection, is);
			columnCount = connection.currentMetaData.getColumnCount();
			if ( connection.connection.getTraceLevel() >= 3 )
				connection.connection.log("RESULT SET METADATA - COLUMNS: "+columnCount);
		}
	}
	
	/**
	 * Reads query descriptor triplets, each a length byte, a type byte and a body, and applies
	 * column types, lengths and CCSIDs to currentMetaData, which must already exist.
	 */
	public void processQueryDescriptor( Db2InputStream is ) throws IOException
	{
		int type = 0;
		typeMap.clear();
		ccsidMap.clear();
		connection.needsCursorClose = true;
		while ( is.available() > 0 )
		{
			// The triplet length byte is not needed here; each branch reads its own fixed-size
			// body.
			is.read();
			switch ( is.read() )
			{
				case 112 :
				{
					// Maps a local id to the most recent base type from a 120 triplet and to its
					// CCSID; only the first mapping of an id is kept, later ones skip their 8
					// bytes.
					int lid = is.read();
					is.read();
					Integer key = new Integer(lid);
					if ( typeMap.get(key) == null )
					{
						typeMap.put(key, new Integer(type));
						is.skip(2);
						int ccsid = is.readUnsignedShortValue();
						// CCSID 367 is treated as 1208.
						if ( ccsid == 367 )
							ccsid = 1208;
						ccsidMap.put(key, new Integer(ccsid));
						is.skip(4);
						connection.connection.log("MAP 0x"+ByteArrays.toHex(lid)+" to TYPE 0x"+ByteArrays.toHex(type)+" CCSID "+ccsid);
					}
					else
						is.skip(8);
					break;
				}
				case 113 :
				{
					int lid = is.read();
					// A group triplet with group 84 marks an SQLCA group in the result metadata.
					if ( lid == 224 )
					{
						int group = is.read();
						is.readUnsignedShortValue();
						if ( group == 84 )
						{
							if ( connection.connection.getTraceLevel() >= 5 )
								connection.connection.log("CA_IDEN m_bSqlCaGrp");
							connection.currentMetaData.hasSqlcaGroup = true;
						}
						int nextGroup = is.read();
						is.readUnsignedShortValue();
						if ( nextGroup == 208 && connection.connection.getTraceLevel() >= 5 )
							connection.connection.log("GDA_IDEN");
					}
					else if ( lid == 240 )
					{
						if ( connection.connection.getTraceLevel() >= 5 )
							connection.connection.log("RDT_IDEN");
						is.read();
						is.read();
						is.read();
					}
					break;
				}
				case 118 :
					if ( is.read() == 208 )
					{
						columnCount = connection.currentMetaData.getColumnCount();
						if ( connection.connection.getTraceLevel() >= 3 )
							connection.connection.log("   COLUMNS: "+columnCount);
						for ( int i = 1; i <= columnCount; i++ )
						{
							Column column;
							try {
								column = connection.currentMetaData.getColumn(i);
							} catch ( SQLException e ) {
								throw new IOException(e.getMessage());
							}
							int dataType = is.read();
							// A type byte that TypeMap does not know is looked up in the local
							// mappings, taking their CCSID as well.
							if ( TypeMap.forKey(dataType) == null )
							{
								Integer mapped = (Integer) typeMap.get(new Integer(dataType));
								if ( mapped != null )
								{
									Integer ccsid = (Integer) ccsidMap.get(new Integer(dataType));
									if ( ccsid != null )
										column.setCcsid(ccsid.intValue());
									dataType = mapped;
								}
							}
							int length = is.readUnsignedShortValue();
							if ( column.getCcsid() == 0 )
							{
								// Columns without a CCSID get the connection CCSID for the listed
								// character type ranges and 65535 for all others.
								column.setCcsid(dataType >= 48 && dataType <= 53 || dataType >= 60 && dataType <= 65
									|| dataType >= 32 && dataType <= 37 || dataType >= 198 && dataType <= 199 ? connection.connection.ccsid
									: 65535);
							}
							// Type info is overwritten unless the column is already a LOB; a
							// column becoming a LOB for the first time raises lobColumnCount once.
							if ( !CodePoints.isLobType(dataType) && !column.isLob() || column.internalType == 0 )
							{
								boolean wasUnset = column.internalType == 0;
								column.setTypeInfo(dataType, length, true);
								connection.currentMetaData.setColumn(column, i);
								if ( wasUnset && column.isLob() )
									connection.currentMetaData.lobColumnCount++;
							}
							if ( connection.connection.getTraceLevel() >= 3 )
								connection.connection.log("   "+column.toString());
							// every 84 columns a new triplet header follows
							if ( i % 84 == 0 && i != columnCount )
							{
								// 84 columns of 3 bytes fill 252 bytes, which with a 3-byte header
								// reaches the 255-byte triplet limit, so a new 3-byte header is
								// skipped before column 85.
								is.read();
								is.read();
								is.read();
							}
						}
					}
					// For procedure result sets the metadata is kept in order, one entry per
					// result set.
					if ( connection.resultSetCount > 0 )
					{
						connection.metaDataList.addElement(connection.currentMetaData);
						if ( connection.connection.getTraceLevel() >= 5 )
							connection.connection.log("CACHED METADATA FOR SP CURSOR#"+(spCursorIndex + 1));
					}
					break;
				case 120 :
				{
					is.skip(4);
					int lid = is.read();
					// Only type ids 2 to 73 and 200 to 207 update the base type used by later 112
					// mappings.
					if ( lid >= 2 && lid <= 73 || lid >= 200 && lid <= 207 )
						type = lid;
					break;
				}
				default :
					break;
			}
		}
	}
	
	/**
	 * Appends a query data object's row bytes to currentRowBuffer, first parsing a leading SQLCARD
	 * when a fetch is pending. maxSize is the object's full size, nonzero only for extended
	 * lengths, and drives reading of continuation blocks.
	 */
	public void processQueryData( Db2InputStream is, int maxSize ) throws IOException
	{
		if ( connection.connection.getTraceLevel() >= 5 )
			connection.connection.log("GET QRYDTA(s,"+maxSize+")");
		int available = is.available();
		// The card flag is peeked and pushed back; a non-null card that returns anything but 0 or
		// 445 ends the result set without copying rows.
		if ( fetchPending )
		{
			cardFlag = is.read();
			is.unread();
			if ( cardFlag != 255 )
			{
				processSqlCard(is,1);
				if ( sqlCode != 445 && sqlCode != 0 )
				{
					connection.endOfResultSet = true;
					return;
				}
				// Puts a single 0xFF byte back at the read position, so the copied row data starts
				// with that byte in place of the parsed SQLCARD.
				is.unreadByte((byte) -1);
			}
			fetchPending = false;
		}
		int count = is.available();
		connection.currentRowBuffer.ensureCapacity(count);
		// Rows are appended after the bytes already in the buffer, and limit grows by the same
		// count, so data from several blocks forms one stream.
		is.readFully(connection.currentRowBuffer.buffer, connection.currentRowBuffer.available(), count);
		connection.currentRowBuffer.limit += count;
		if ( connection.connection.getTraceLevel() >= 5 )
			connection.connection.log("QRYDTA byteCount="+connection.currentRowBuffer.limit);
		if ( available < maxSize )
			connection.currentRowBuffer.ensureCapacity(maxSize - available);
		// Continuation blocks are read until the full size is reached, e.g. maxSize 40000 with
		// 32753 in hand reads one more block.
		while ( available < maxSize )
		{
			while ( inputBuffer.available() < 2 )
				inputBuffer.fill(connection);
			int blockLen = inputBuffer.readUnsignedShortValue();
			if ( blockLen == 65535 ) blockLen = 32767;
			blockLen -= 2;
			while ( inputBuffer.available() < blockLen )
				inputBuffer.fill(connection);
			inputBuffer.readFully(connection.currentRowBuffer.buffer, connection.currentRowBuffer.available(), blockLen);
			connection.currentRowBuffer.limit += blockLen;
			available += blockLen;
			if ( connection.connection.getTraceLevel() >= 5 )
				connection.connection.log("QRYDTA more byteCount="+connection.currentRowBuffer.limit);
		}
		connection.needsCursorClose = true;
		// With caching on a version 8 or later server, the buffer for the current procedure result
		// set is stored by index so it can be read after later result sets arrive.
		if ( cacheData && connection.connection.version8OrLater && connection.resultSetCount > 0 )
		{
			if ( connection.connection.getTraceLevel() >= 5 )
			{
				connection.connection.log("CACHED DATA FOR SP CURSOR #"+(connection.resultSetIndex + 1));
				connection.connection.log("               DATA LENGTH="+available);
			}
			connection.rowBuffers[connection.resultSetIndex] = connection.currentRowBuffer;
		}
	}
	
	/**
	 * Collects externalized data in one of four ways: streamed data, XML fetches and call results
	 * go into currentRowSet as whole arrays, and any other data replaces lastRowBuffer.
	 * totalLength is the extended size, or 0 when the object fits in one block.
	 */
	public void processExtData( Db2InputStream is, int totalLength ) throws IOException
	{
		if ( connection.connection.getTraceLevel() >= 5 )
			connection.connection.log("GET EXTDTA(s,"+totalLength+") bytes avail="+is.available()+( dataStreaming ? " (DATA STREAMING)" : "" ));
		if ( dataStreaming )
		{
			if ( connection.connection.getTraceLevel() >= 5 )
				connection.connection.log("   DATA STREAMING");
			if ( connection.currentRowSet == null )
				connection.currentRowSet = new Vector<>();
			int available = is.available();
			byte[] data;
			// One leading byte is dropped except on version 10 or later for non-XML, non-call
			// fetches.
			if ( connection.connection.version10OrLater && !connection.xmlFetchMode && !connection.isCall )
				data = new byte[available];
			else
			{
				is.skip(1);
				data = new byte[available - 1];
			}
			is.readFully(data, 0, data.length);
			// 32757 is a full block minus 10 header bytes; only a full block means more streamed
			// data follows, and each further full block leaves 32765 payload bytes.
			boolean more = available == 32757;
			while ( more )
			{
				while ( inputBuffer.available() < 2 )
					inputBuffer.fill(connection);
				int blockLen = inputBuffer.readUnsignedShortValue();
				if ( blockLen == 65535 ) blockLen = 32767;
				if ( connection.connection.getTraceLevel() >= 5 )
					connection.connection.log("   DATA STREAMING MORE DATA len="+blockLen);
				blockLen -= 2;
				while ( inputBuffer.available() < blockLen )
					inputBuffer.fill(connection);
				byte[] grown = new byte[data.length + blockLen];
				System.arraycopy(data, 0, grown, 0, data.length);
				inputBuffer.readFully(grown, data.length, blockLen);
				data = grown;
				more = blockLen == 32765;
			}
			connection.currentRowSet.add(data);
			if ( connection.connection.getTraceLevel() >= 5 )
				connection.connection.log("   DATA STREAMING MORE DATA bytes="+data.length);
		}
		else if ( connection.xmlFetchMode )
		{
			if ( connection.connection.getTraceLevel() >= 5 )
				connection.connection.log("   XML QUERY");
			if ( connection.currentRowSet == null )
				connection.currentRowSet = new Vector<>();
			// Without an extended length the whole payload is the value; one leading byte is
			// skipped and not counted.
			if ( totalLength == 0 )
				totalLength = is.available();
			totalLength--;
			byte[] data = new byte[totalLength];
			int read = is.available() - 1;
			is.skip(1);
			is.readFully(data, 0, read);
			int blockLen;
			for ( ; read < totalLength; read += blockLen )
			{
				while ( inputBuffer.available() < 2 )
					inputBuffer.fill(connection);
				blockLen = inputBuffer.readUnsignedShortValue();
				if ( blockLen == 65535 ) blockLen = 32767;
				blockLen -= 2;
				while ( inputBuffer.available() < blockLen )
					inputBuffer.fill(connection);
				inputBuffer.readFully(data, read, blockLen);
			}
			connection.currentRowSet.add(data);
		}
		else if ( connection.isCall )
		{
			if ( connection.connection.getTraceLevel() >= 5 )
				connection.connection.log("   CALL STATEMENT");
			if ( connection.currentRowSet == null )
				connection.currentRowSet = new Vector<>();
			if ( totalLength == 0 )
				totalLength = is.available();
			byte[] data;
			int read;
			// On version 8 or later one leading byte is dropped and not counted in the length.
			if ( connection.connection.version8OrLater )
			{
				totalLength--;
				data = new byte[totalLength];
				read = is.available() - 1;
				is.read();
			}
			else
			{
				data = new byte[totalLength];
				read = is.available();
			}
			is.readFully(data, 0, read);
			int blockLen;
			for ( ; read < totalLength; read += blockLen )
			{
				while ( inputBuffer.available() < 2 )
					inputBuffer.fill(connection);
				blockLen = inputBuffer.readUnsignedShortValue();
				if ( blockLen == 65535 ) blockLen = 32767;
				if ( connection.connection.getTraceLevel() >= 5 )
					connection.connection.log("   EXTDTA MORE DATA LEN="+blockLen+" (0x"+ByteArrays.toHex(blockLen)+")");
				blockLen -= 2;
				while ( inputBuffer.available() < blockLen )
					inputBuffer.fill(connection);
				inputBuffer.readFully(data, read, blockLen);
			}
			connection.currentRowSet.add(data);
			if ( connection.connection.getTraceLevel() >= 5 )
				connection.connection.log("   EXTDTA DATA: "+data.length+" bytes");
		}
		else
		{
			if ( connection.connection.getTraceLevel() >= 5 )
				connection.connection.log("   LOB DATA RETRIEVAL");
			// The LOB bytes replace the contents of lastRowBuffer, growing it as needed, and limit
			// marks their end.
			int available = is.available();
			if ( connection.lastRowBuffer == null )
				connection.lastRowBuffer = new Db2InputStream(available);
			else
				connection.lastRowBuffer.ensureCapacity(available);
			is.readFully(connection.lastRowBuffer.buffer, 0, available);
			connection.lastRowBuffer.limit = available;
			rawBuffer = is.readBytes(is.available());
			if ( connection.connection.getTraceLevel() >= 5 )
				connection.connection.log("   EXTDTA DATA: "+available+" bytes");
		}
	}
	
	public void processManagerReply( Db2InputStream is ) throws IOException
	{
		processFields(is);
		// A manager reply with any severity turns resultEnabled back on.
		if ( connection.connection.severityCode != 0 )
			resultEnabled = true;
	}
	
	/**
	 * Parses an open-query reply: advances the procedure result set index when needed and reads
	 * query attributes, chiefly the query instance id used as cursorId.
	 */
	public void processOpenQuery( Db2InputStream is ) throws IOException
	{
		if ( connection.connection.version8OrLater && connection.resultSetCount > 0 )
		{
			connection.resultSetIndex++;
			if ( connection.connection.getTraceLevel() >= 5 )
				connection.connection.log("STATEMENT.rsCurrent = "+(connection.resultSetIndex + 1));
			// Result sets after the first get a new row buffer, because the earlier buffer may
			// already be cached in rowBuffers.
			if ( connection.resultSetIndex > 0 )
				connection.currentRowBuffer = new Db2InputStream(1000);
		}
		while ( is.available() > 0 )
		{
			int len = is.readUnsignedShortValue();
			int cp = is.readUnsignedShortValue();
			if ( cp == 4425 )
			{
				processSeverity(new Db2InputStream(is.readBytes(2)));
			}
			else if ( cp == 8450 )
			{
				int processingType = is.readUnsignedShortValue();
				if ( processingType == 9239 )
				{
					if ( connection.connection.getTraceLevel() >= 5 )
						connection.connection.log("QRYPRCTYP = <Limited Block>");
				}
				else if ( processingType == 9240 )
				{
					if ( connection.connection.getTraceLevel() >= 5 )
						connection.connection.log("QRYPRCTYP = <Fix Row>");
				}
				else if ( connection.connection.getTraceLevel() >= 5 )
					connection.connection.log("QRYPRCTYP = <"+ByteArrays.toHex(processingType)+">");
			}
			else if ( cp == 8521 )
			{
				int scrollable = is.readByteValue();
				if ( connection.connection.getTraceLevel() >= 5 )
					connection.connection.log("QRYATTSCR = <"+ByteArrays.toHex(scrollable)+">");
			}
			else if ( cp == 8535 )
			{
				int sensitivity = is.readByteValue();
				if ( connection.connection.getTraceLevel() >= 5 )
					connection.connection.log("QRYATTSNS = <"+sensitivity+"> (0-UNK 1-INSENS 2-SENS-STA 4-SENS-DYN)");
			}
			else if ( cp == 8528 )
			{
				updateAttr = is.readByteValue();
				if ( connection.connection.getTraceLevel() >= 5 )
					connection.connection.log("QRYATTUPD = <"+updateAttr+"> (0-UNK 1-RDO 2-DEL 4-UPD)");
				// Update attribute 4 marks the current result metadata as updatable.
				if ( updateAttr == 4 && connection.currentMetaData != null )
					connection.currentMetaData.setUpdatable(true);
			}
			else if ( cp == 8539 )
			{
				if ( connection.connection.version8OrLater && connection.resultSetCount > 0 )
				{
					// Each procedure result set keeps its own instance id; only the first one also
					// becomes cursorId.
					connection.queryInstanceIds[connection.resultSetIndex] = is.readBytes(len - 4);
					if ( connection.resultSetIndex == 0 )
						connection.cursorId = connection.queryInstanceIds[connection.resultSetIndex];
				}
				else
					connection.cursorId = is.readBytes(len - 4);
				if ( connection.connection.getTraceLevel() >= 5 )
					connection.connection.log("QRYINSID = <"+ByteArrays.toHex(connection.cursorId)+">");
			}
			else if ( cp == 8543 )
			{
				int optionValue = is.readIntValue();
				if ( connection.connection.getTraceLevel() >= 5 )
					connection.connection.log("QRYOPTVAL = <"+optionValue+">");
			}
			else
			{
				if ( connection.connection.getTraceLevel() >= 5 )
					connection.connection.log("UNKNOWN OPNQRYRM Codepoint = <"+ByteArrays.toHex(cp)+"> len = "+len);
				// Unknown attributes are skipped by length to keep parsing aligned.
				is.skip(len - 4);
			}
		}
	}
	
	/**
	 * Reads the parameters of an error reply, keeping severity, diagnostic text and the offending
	 * code point on the connection; anything else is skipped by its length.
	 */
	public void processSqlErr( Db2InputStream is ) throws IOException
	{
		while ( is.available() > 0 )
		{
			int len = is.readUnsignedShortValue();
			int cp = is.readUnsignedShortValue();
			if ( cp == 4425 )
			{
				processSeverity(new Db2InputStream(is.readBytes(2)));
			}
			else if ( cp == 8464 )
			{
				// The RDB name is only read for tracing and is not stored.
				if ( len > 0 )
				{
					String rdbName = is.readString(connection.connection.xaCcsid, len - 4);
					if ( connection.connection.getTraceLevel() >= 5 )
						connection.connection.log("   RDBNAM: "+rdbName);
				}
			}
			else if ( cp == 4435 )
			{
				if ( len > 0 )
				{
					connection.connection.serverDiagnostic = is.readString(connection.connection.xaCcsid, len - 4);
					if ( connection.connection.getTraceLevel() >= 5 )
						connection.connection.log("   SRVDGN: "+connection.connection.serverDiagnostic);
				}
			}
			else if ( cp == 12 )
			{
				connection.connection.lastCodePoint = is.readUnsignedShortValue();
				if ( connection.connection.getTraceLevel() >= 5 )
					connection.connection.log("   CODPNT: 0x"+ByteArrays.toHex(connection.connection.lastCodePoint));
			}
			else if ( cp == 4415 )
			{
				int conversationCode = is.read();
				if ( connection.connection.getTraceLevel() >= 5 )
					connection.connection.log("   PRCCNVCD: 0x"+ByteArrays.toHex(conversationCode));
			}
			else
			{
				if ( connection.connection.getTraceLevel() >= 5 )
					connection.connection.log("   IGNORED SQLERRRM codepoint: 0x"+ByteArrays.toHex(cp)+", length: "+len);
				is.skip(len - 4);
			}
		}
	}
	
	/**
	 * Parses an SQL data object: an optional descriptor (code point 16) that builds
	 * spParamMetaData, then the data part (code point 5242) whose bytes become spData. Local type
	 * mappings are reset first, as in processQueryDescriptor.
	 */
	public void processSqlData( Db2InputStream is ) throws IOException
	{
		int type = 0;
		typeMap.clear();
		ccsidMap.clear();
		int len = is.readUnsignedShortValue();
		int cp = is.readUnsignedShortValue();
		// end marks where the descriptor's triplets stop, based on the length read above.
		int end = is.getPosition() + len - 4;
		if ( cp == 16 )
		{
			if ( connection.connection.getTraceLevel() >= 5 )
				connection.connection.log("   CODEPOINT: FDODSC");
			while ( end > is.getPosition() )
			{
				int tripletLength = is.read();
				switch ( is.read() )
				{
					case 112 :
					{
						int lid = is.read();
						is.read();
						Integer key = new Integer(lid);
						if ( typeMap.get(key) == null )
						{
							typeMap.put(key, new Integer(type));
							is.skip(2);
							int ccsid = is.readUnsignedShortValue();
							if ( ccsid == 367 )
								ccsid = 1208;
							ccsidMap.put(key, new Integer(ccsid));
							is.skip(4);
							connection.connection.log("MAP 0x"+ByteArrays.toHex(lid)+" to TYPE 0x"+ByteArrays.toHex(type)+" CCSID "+ccsid);
						}
						else
							is.skip(8);
						break;
					}
					case 113 :
					{
						int lid = is.read();
						if ( lid == 224 )
						{
							int group = is.read();
							is.readUnsignedShortValue();
							if ( group == 84 )
							{
								spParamMetaData.hasSqlcaGroup = true;
								if ( connection.connection.getTraceLevel() >= 5 )
									connection.connection.log("sp CA_IDEN m_bSqlCaGrp");
							}
							int nextGroup = is.read();
							is.readUnsignedShortValue();
							if ( nextGroup == 208 && connection.connection.getTraceLevel() >= 5 )
								connection.connection.log("sp GDA_IDEN");
						}
						else if ( lid == 240 )
						{
							if ( connection.connection.getTraceLevel() >= 5 )
								connection.connection.log("sp RDT_IDEN");
							is.read();
							is.read();
							is.read();
						}
						break;
					}
					case 118 :
					{
						// Each parameter takes 3 bytes after a 3-byte header, e.g. a length of 30
						// gives 9 parameters and 255 gives 84.
						int paramCount = tripletLength / 3 - 1;
						if ( is.read() == 208 )
						{
							if ( connection.connection.getTraceLevel() >= 3 )
								connection.connection.log("SP PARAMETERS METADATA");
							// A fresh metadata object with room for 256 columns replaces any
							// earlier parameter metadata.
							spParamMetaData = new ColumnMetaData(connection.connection, 256);
							int index = 1;
							for ( int i = 0; i < paramCount; i++ )
							{
								int ccsid = 0;
								int dataType = is.read();
								int length = is.readUnsignedShortValue();
								Object[] typeInfo = TypeMap.forKey(dataType);
								if ( typeInfo == null )
								{
									Integer mapped = (Integer) typeMap.get(new Integer(dataType));
									if ( mapped != null )
									{
										Integer mappedCcsid = (Integer) ccsidMap.get(new Integer(dataType));
										if ( mappedCcsid != null )
											ccsid = mappedCcsid;
										dataType = mapped;
										typeInfo = TypeMap.forKey(dataType);
									}
								}
								if ( ccsid == 0 )
								{
									ccsid = dataType >= 48 && dataType <= 53 || dataType >= 60 && dataType <= 65
										|| dataType >= 198 && dataType <= 199 || dataType >= 32 && dataType <= 37
										? connection.connection.ccsid : 65535;
								}
								Column column = new Column(String.valueOf(index), "", TypeMap.typeOf(typeInfo), length, 0, 0, 0, ccsid, !readOnly,
									connection.connection.platformType, connection.connection.singleByteCcsid);
								column.serverLevel = connection.connection.serverVersion;
								spParamMetaData.addColumn(column);
								if ( connection.connection.getTraceLevel() >= 3 )
									connection.connection.log("   "+column.toString());
								// every 84 parameters a continuation triplet may follow
								if ( index % 84 == 0 )
								{
									// After every 84th parameter a continuation triplet of type
									// 127 may follow; if present, its parameters are added to the
									// count, e.g. a length of 15 adds 4, otherwise the two bytes
									// are pushed back.
									int nextLength = is.read();
									if ( is.read() == 127 )
									{
										paramCount += nextLength / 3 - 1;
										is.read();
										if ( connection.connection.getTraceLevel() >= 5 )
											connection.connection.log("REMOVED 3 CPT BYTES, COLUMNS COUNT="+paramCount);
									}
									else
									{
										is.unread();
										is.unread();
									}
								}
								index++;
							}
						}
						break;
					}
					case 120 :
					{
						is.skip(4);
						int lid = is.read();
						if ( lid >= 2 && lid <= 73 || lid >= 200 && lid <= 207 )
							type = lid;
						break;
					}
					default :
						break;
				}
			}
		}
		int start = is.getPosition();
		int totalSize = is.readUnsignedShortValue();
		if ( is.readUnsignedShortValue() == 5242 )
		{
			// An extended size 32776 is replaced by the 4-byte real length plus 8 header and
			// length bytes.
			if ( totalSize == 32776 )
				totalSize = is.readIntValue() + 8;
			if ( connection.connection.getTraceLevel() >= 5 )
				connection.connection.log("   CODEPOINT: FDODTA, nTotSize: "+totalSize);
			// With a pending fetch, an SQLCARD is parsed in mode 2 when present, and one more byte
			// is skipped before the data.
			if ( fetchPending )
			{
				cardFlag = is.read();
				if ( cardFlag != 255 )
				{
					is.unread();
					processSqlCard(is,2);
				}
				is.skip(1);
			}
			// The data size is the total minus the header and card bytes already read since start.
			int dataLength = totalSize - ( is.getPosition() - start );
			spData = new byte[dataLength];
			int available = is.available();
			// Only the bytes of this object are copied from the current block; the rest come from
			// continuation blocks.
			if ( available > dataLength )
				available = dataLength;
			is.readFully(spData, 0, available);
			int blockLen;
			for ( ; available < dataLength; available += blockLen )
			{
				while ( inputBuffer.available() < 2 )
					inputBuffer.fill(connection);
				blockLen = inputBuffer.readUnsignedShortValue();
				if ( blockLen == 65535 ) blockLen = 32767;
				blockLen -= 2;
				while ( inputBuffer.available() < blockLen )
					inputBuffer.fill(connection);
				inputBuffer.readFully(spData, available, blockLen);
			}
			if ( connection.connection.getTraceLevel() >= 5 )
				connection.connection.log("FDODTA (0x"+ByteArrays.toHex(5242)+") SP DATA byte count: "+spData.length);
		}
	}
	
	/**
	 * Reads a list of result set locators; each one is kept with its 4-byte header and raises
	 * resultSetCount.
	 */
	public void processResultSetInfo( Db2InputStream is ) throws IOException
	{
		while ( is.available() > 0 )
		{
			int len = is.readUnsignedShortValue();
			if ( is.readUnsignedShortValue() == 8467 )
			{
				// Steps back over the header just read, so the stored locator includes its length
				// and code point.
				is.unread();
				is.unread();
				is.unread();
				is.unread();
				byte[] locator = is.readBytes(len);
				connection.resultSetSections.addElement(locator);
				connection.resultSetCount++;
				if ( connection.connection.getTraceLevel() >= 3 )
					connection.connection.log("   RESULT SET COUNT: "+connection.resultSetCount);
			}
			else
				is.skip(len - 4);
		}
	}
	
	/**
	 * Reads the server list of a group of servers, records every server other than the current
	 * host and port as address, port and priority strings, and turns on Sysplex reconnect when
	 * more than one server is listed and reconnect is allowed.
	 */
	public void processServerList( Db2InputStream is ) throws IOException
	{
		connection.connection.log("   SRVLST:");
		String hostAddress = connection.connection.socket.getInetAddress().getHostAddress();
		int port = connection.connection.socket.getPort();
		is.readUnsignedShortValue();
		is.readUnsignedShortValue();
		int serverCount = is.readUnsignedShortValue();
		connection.connection.log("      SRVLCNT: "+serverCount);
		is.readUnsignedShortValue();
		is.readUnsignedShortValue();
		connection.connection.serverList = new ArrayList<>();
		for ( int i = 0; i < serverCount; i++ )
		{
			int priority = 0;
			String address = "";
			int serverPort = 0;
			String[] server = new String[3];
			for ( int j = 0; j < 2; j++ )
			{
				int len = is.readUnsignedShortValue();
				int cp = is.readUnsignedShortValue();
				if ( cp == 9295 )
				{
					priority = is.readUnsignedShortValue();
					server[2] = String.valueOf(priority);
				}
				else if ( cp == 4584 )
				{
					byte[] bytes = is.readBytes(6);
					address = String.valueOf(bytes[0] & 0xff)+"."+String.valueOf(bytes[1] & 0xff)+"."+String.valueOf(bytes[2] & 0xff)+"."+String.valueOf(bytes[3] & 0xff);
					serverPort = ((bytes[4] & 0xff) << 8) + (bytes[5] & 0xff);
					server[0] = address;
					server[1] = String.valueOf(serverPort);
				}
				else
				{
					connection.connection.log("      Unrecognized codepoint: "+cp);
					is.skip(len - 4);
				}
			}
			connection.connection.log("      "+address+":"+serverPort+", SRVPRTY: "+priority);
			// The server already connected to is left out of serverList.
			if ( !hostAddress.equals(address) || port != serverPort )
				connection.connection.serverList.add(server);
		}
		// standalone drives the reconnect attempt in readReply's socket error handling.
		connection.connection.standalone = !connection.connection.isReconnectDisabled() && connection.connection.reconnectSysplex && serverCount > 1;
		if ( connection.connection.standalone )
			connection.connection.log("      Sysplex reconnection enabled.");
	}
	
	/**
	 * Builds result metadata for the next procedure cursor and attaches the cursor name with the
	 * same index.
	 */
	public void processSpCursor( Db2InputStream is ) throws IOException
	{
		spCursorIndex++;
		if ( connection.connection.getTraceLevel() >= 5 )
			connection.connection.log("      PROCESSING SP CURSOR# "+(spCursorIndex + 1));
		if ( connection.connection.version8OrLater )
			is.readByteValue();
		connection.currentMetaData = new ColumnMetaData(connection.connection, is, true);
		columnCount = connection.currentMetaData.getColumnCount();
		if ( connection.cursorNames != null )
			connection.currentMetaData.cursorName = connection.cursorNames[spCursorIndex];
	}
	
	/**
	 * Copies the server sync log fields as raw bytes into serverSyncLog, which is created on first
	 * use; unknown fields are skipped by length.
	 */
	public void processSyncLog( Db2InputStream is ) throws IOException
	{
		if ( connection.connection.serverSyncLog == null )
			connection.connection.serverSyncLog = new SyncLog();
		while ( is.available() > 0 )
		{
			int len = is.readUnsignedShortValue();
			int cp = is.readUnsignedShortValue();
			if ( cp == 8464 )
			{
				connection.connection.serverSyncLog.hostName = is.readBytes(len - 4);
				connection.connection.log("   RDBNAM: "+CcsidConverter.decodeToString(connection.connection.xaCcsid, connection.connection.serverSyncLog.hostName));
			}
			else if ( cp == 4484 )
			{
				connection.connection.serverSyncLog.logName = is.readBytes(len - 4);
				connection.connection.log("   LOGNAM: "+CcsidConverter.decodeToString(connection.connection.xaCcsid, connection.connection.serverSyncLog.logName));
			}
			else if ( cp == 4485 )
			{
				connection.connection.serverSyncLog.logTimestamp = is.readBytes(len - 4);
				connection.connection.log("   LOGTSTMP: "+CcsidConverter.decodeToString(connection.connection.xaCcsid, connection.connection.serverSyncLog.logTimestamp));
			}
			else if ( cp == 4208 )
			{
				connection.connection.serverSyncLog.connectionToken = is.readBytes(len - 4);
				connection.connection.log("   CNNTKN: "+ByteArrays.toHex(connection.connection.serverSyncLog.connectionToken));
			}
			else if ( cp == 4584 )
			{
				connection.connection.serverSyncLog.address = is.readBytes(len - 4);
				connection.connection.log("   IPADDR: "+ByteArrays.toHex(connection.connection.serverSyncLog.address));
				connection.connection.log("   IPADDR: "+connection.connection.serverSyncLog.getIpAddress()+":"+connection.connection.serverSyncLog.getPort());
			}
			else if ( cp == 4573 )
			{
				connection.connection.serverSyncLog.payload = is.readBytes(len - 4);
				connection.connection.log("   TCPHOST: "+ByteArrays.toHex(connection.connection.serverSyncLog.payload));
			}
			else
			{
				connection.connection.log("   IGNORED SYNCLOG CODEPOINT: 0x"+ByteArrays.toHex(cp)+", length: "+len);
				is.skip(len - 4);
			}
		}
	}
	
	/**
	 * Reads XA reply parameters: the return value, the sync type, or a list of prepared
	 * transaction ids stored in xaIds.
	 */
	public void processXa( Db2InputStream is ) throws IOException
	{
		while ( is.available() > 0 )
		{
			int len = is.readUnsignedShortValue();
			int cp = is.readUnsignedShortValue();
			if ( connection.connection.getTraceLevel() >= 5 )
				connection.connection.log("   CODEPOINT: 0x"+ByteArrays.toHex(cp)+", LEN-4: "+(len - 4));
			if ( cp == 6404 )
			{
				xaReturnValue = is.readIntValue();
				if ( connection.connection.getTraceLevel() >= 5 )
					connection.connection.log("   XARETVAL VALUE:  "+xaReturnValue+" ("+CodePoints.xaReturnDescription(xaReturnValue)+")");
			}
			else if ( cp == 4487 )
			{
				// The sync type also goes into xaReturnValue, overwriting any return value read
				// before it.
				xaReturnValue = is.readByteValue();
				if ( connection.connection.getTraceLevel() >= 5 )
				{
					connection.connection.log("   SYNCTYPE SYNCTYPE:  0x"+ByteArrays.toHex(xaReturnValue));
					if ( xaReturnValue == 3 )
						connection.connection.log("   SYNCTYPE: UOW COMMITED");
					else if ( xaReturnValue == 4 )
						connection.connection.log("   SYNCTYPE: UOW ROLLBACKED");
					else if ( xaReturnValue == 5 )
						connection.connection.log("   SYNCTYPE: REQUEST TO COMMIT");
					else if ( xaReturnValue == 6 )
						connection.connection.log("   SYNCTYPE: FORGET UOW");
					else if ( xaReturnValue == 10 )
						connection.connection.log("   SYNCTYPE: MIGRATED");
					else
						connection.connection.log("   SYNCTYPE: UNKNOWN");
				}
			}
			else if ( cp == 6405 )
			{
				if ( connection.connection.getTraceLevel() >= 5 )
					connection.connection.log("   CODEPOINT: PRPHRCLST");
				is.readUnsignedShortValue();
				int countCodePoint = is.readUnsignedShortValue();
				if ( countCodePoint != 6406 )
					connection.connection.log("   SKIP UNKNOWN CODEPOINT: 0x"+ByteArrays.toHex(countCodePoint)+", EXPECTED: XIDCNT");
				int xidCount = is.readUnsignedShortValue();
				if ( connection.connection.getTraceLevel() >= 5 )
					connection.connection.log("   XIDCNT: "+xidCount);
				xaIds = new XaId[xidCount];
				for ( int i = 0; i < xidCount; i++ )
				{
					is.readUnsignedShortValue();
					is.readUnsignedShortValue();
					int formatId = is.readIntValue();
					int globalTransactionIdLen = is.readIntValue();
					int branchQualifierLen = is.readIntValue();
					// Both id lengths must be nonnegative and fit in the remaining bytes together,
					// else the reply is rejected with an IOException.
					if ( globalTransactionIdLen < 0 || branchQualifierLen < 0
						|| globalTransactionIdLen > is.available()
						|| branchQualifierLen > is.available() - globalTransactionIdLen )
						throw new IOException("Invalid XID length: gtrid="+globalTransactionIdLen+", bqual="+branchQualifierLen);
					xaIds[i] = new XaId(formatId, is.readBytes(globalTransactionIdLen), is.readBytes(branchQualifierLen));
					if ( connection.connection.getTraceLevel() >= 5 )
						connection.connection.log("   XID#: "+(i + 1)+": "+xaIds[i]);
				}
			}
			else
			{
				connection.connection.log("   SKIP UNKNOWN XA CODEPOINT: 0x"+ByteArrays.toHex(cp));
				is.skip(len - 4);
			}
		}
	}
	
	/**
	 * Reads resync type and unit-of-work state into fields the caller reads; the unit-of-work id
	 * is only traced.
	 */
	public void processSyncInfo( Db2InputStream is ) throws IOException
	{
		while ( is.available() > 0 )
		{
			int len = is.readUnsignedShortValue();
			int cp = is.readUnsignedShortValue();
			if ( cp == 4586 )
			{
				rsyncType = is.readByteValue();
				if ( connection.connection.getTraceLevel() >= 5 )
					connection.connection.log("   RSYNCTYP: 0x"+ByteArrays.toHex(rsyncType));
			}
			else if ( cp == 4522 )
			{
				byte[] uowId = is.readBytes(len - 4);
				if ( connection.connection.getTraceLevel() >= 5 )
					connection.connection.log("   UOWID: "+ByteArrays.toHex(uowId));
			}
			else if ( cp == 4524 )
			{
				uowState = is.readByteValue();
				if ( connection.connection.getTraceLevel() >= 5 )
					connection.connection.log("   UOWSTATE: 0x"+ByteArrays.toHex(uowState));
			}
			else
			{
				connection.connection.log("UNKNOWN CODEPOINT: 0x"+ByteArrays.toHex(cp)+", LENGTH: "+len);
				is.skip(len - 4);
			}
		}
	}
}
