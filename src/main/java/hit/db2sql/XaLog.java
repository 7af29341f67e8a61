package hit.db2sql;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

import javax.transaction.xa.Xid;

/**
 * Methods to handle the XA transaction log.
 * <h3>Log format</h3>
 * The log is made of fixed size records of <tt>blockSize</tt> bytes.
 * The first block holds the header "# HiT JDBC/DB2 XA Log File" and
 * ends with a CRLF.
 * <br> Each following record holds a four bytes status, an eight bytes
 * time stamp, the XID, the UOWID and two further fields, and ends with
 * a CRLF. Records are distinguished by their XID and UOWID. A record whose
 * status is 0 is free.
 */
public class XaLog {

	/** Fixed record length */
	private static int blockSize = 2048;

	/** The open log file. */
	private static RandomAccessFile logFile = null;
	
	/**
	 * Opens the log file, writing its header when the file is empty.
	 * Multiple calls won't reopen the log.
	 * @exception IOException on I/O errors, or translating a SecurityException.
	 */
	public synchronized static void open(String filename) throws IOException {
		if ( logFile == null ) {
			try {
				logFile = new RandomAccessFile( filename, "rw" );
				if ( logFile.length() == 0 ) {
					logFile.write("# HiT JDBC/DB2 XA Log File".getBytes());
					logFile.seek( blockSize - 2 );
					logFile.write( 13 ); logFile.write( 10 );
				}
			} catch (SecurityException e) {
				throw new IOException(e.getMessage());
			}
		}
	}
	
	/**
	 * @return the position of the record associated with xid & uowid, -1 if not found.
	 */
	static synchronized long findRecord(Xid xid, UowId uowid) throws IOException {
		long currPos = 0;
		
		byte[] xidBytes = XaId.serialize( xid );
		byte[] uowidBytes = uowid.toBytes();
		byte[] findIt = new byte[ xidBytes.length + uowidBytes.length ];
		System.arraycopy( xidBytes, 0, findIt, 0, xidBytes.length );
		System.arraycopy( uowidBytes, 0, findIt, xidBytes.length, uowidBytes.length );
		byte[] maybe = new byte[ findIt.length ];
		do {
			currPos += blockSize;
			// Reached end of file?
			if ( currPos >= logFile.length() ) {
				return -1;
			}
			// Test given record
			logFile.seek( currPos );
			logFile.readInt();
			logFile.readLong();
			int reads = logFile.read( maybe );
			if ( reads < maybe.length ) {
				return -1;
			}
		} while ( ! java.util.Arrays.equals( findIt, maybe ) );
		
		return currPos;
	}
	
	/**
	 * @return the position of the record associated with xid (regardless the UOWID), -1 if not found.
	 */
	static synchronized long findRecordByXid(Xid xid) throws IOException {
		long currPos = 0;
		
		byte[] xidBytes = XaId.serialize( xid );
		byte[] maybe = new byte[ xidBytes.length ];
		do {
			currPos += blockSize;
			// Reached end of file?
			if ( currPos >= logFile.length() ) {
				return -1;
			}
			// Test given record
			logFile.seek( currPos );
			logFile.readInt();
			logFile.readLong();
			int reads = logFile.read( maybe );
			if ( reads < maybe.length ) {
				return -1;
			}
		} while ( ! java.util.Arrays.equals( xidBytes, maybe ) );
		
		return currPos;
	}
	
	/**
	 * Reads the record at given file position.
	 */
	static synchronized Db2ResourceSlot readRecord(long filePos) throws IOException {
		logFile.seek( filePos );
		
		Db2ResourceSlot record = new Db2ResourceSlot();
		record.position = filePos;
		// Read status
		record.stateCode = logFile.readInt();
		// Read time stamp
		record.timestamp = logFile.readLong();
		// Read XID, UOWID and the two further fields
		record.xid = new XaId( readLengthPrefixed() );
		record.uowId = new UowId( readLengthPrefixed() );
		record.primaryHost = new SyncLog( readLengthPrefixed() );
		record.secondaryHost = new SyncLog( readLengthPrefixed() );
		
		return record;
	}
	
	/**
	 * Collects records whose status is 30 or 31.
	 */
	static synchronized Db2ResourceSlot[] readTransactionRecords() throws IOException {
		Vector collect = new Vector();
		
		long filePos = 0;
		do {
			filePos += blockSize;
			// Reached end of file?
			if ( filePos >= logFile.length() ) {
				break;
			}
			// Read the record's status
			logFile.seek( filePos );
			int status = logFile.readInt();
			// Yes, I need them
			if ( status == 31 || status == 30 ) {
				collect.add( readRecord( filePos ) );
			}
		} while ( true );
		
		if ( collect.size() == 0 ) {
			return null;
		}
		
		// Slots, finally!
		return (Db2ResourceSlot[]) collect.toArray( new Db2ResourceSlot[collect.size()] );
	}
	
	/**
	 * Collects records whose status is 3, 4, 5, 8, 20, 21 or 22.
	 */
	static synchronized Db2ResourceSlot[] readRecoveryRecords() throws IOException {
		Vector collect = new Vector();
		
		long filePos = 0;
		do {
			filePos += blockSize;
			// Reached end of file?
			if ( filePos >= logFile.length() ) {
				break;
			}
			// Record I may need
			logFile.seek( filePos );
			int status = logFile.readInt();
			if (	status == 3 || status == 4 || status == 5 ||
					status == 20 || status == 21 || status == 22 ||
					status == 8) {
				collect.add( readRecord( filePos ) );
			}
		} while ( true );
		
		if ( collect.size() == 0 ) {
			return null;
		}
		
		// Slots, finally!
		return (Db2ResourceSlot[]) collect.toArray( new Db2ResourceSlot[collect.size()] );
	}
	
	/**
	 * Finds an -empty- record in fixed size terms, that is one whose
	 * status is 0 or which lies past the end of file.
	 * @return open slot.
	 */
	static synchronized long findFreePosition() throws IOException {
		long freePosition = 0;
		
		do {
			freePosition += blockSize;
			logFile.seek( freePosition );
			boolean empty = false;
			try {
				empty = ( 0== logFile.readInt() );
			} catch ( EOFException e ) {
				empty = true;
			}
			if ( empty ) {
				return freePosition;
			}
		} while ( true );
	}
	
	/**
	 * Sets the new status of given record and writes it to the log.
	 */
	public synchronized static void updateStatus(Db2ResourceSlot record, int status) throws IOException {
		record.stateCode = status;
		rewriteRecord( record );
	}
	
	/**
	 * Writes the status of given record to the log: a free record is
	 * blanked, otherwise its time stamp is renewed.
	 */
	public synchronized static void rewriteRecord(Db2ResourceSlot record) throws IOException {
		if ( record.position < 0 ) {
			throw new IOException("Bad position " + record.position);
		}
		
		logFile.seek( record.position );
		logFile.writeInt( record.stateCode );
		// Free, no further it's enough
		if ( record.stateCode == 0 ) {
			// Still write away the CRLF, please
			logFile.write( new byte[ blockSize - 6 ] );
			logFile.write(13); logFile.write(10);
		} else {
			// Set new time stamp
			logFile.writeLong(
				record.timestamp = System.currentTimeMillis() );
		}
	}
	
	/**
	 * Adds given record to log.
	 * @param record xa & uow ids are used to discern records.
	 * @exception IOException if those are already in log.
	 */
	public synchronized static void appendRecord(Db2ResourceSlot record) throws IOException {
		if ( findRecord(
			record.xid, record.uowId ) > 0 ) {
			throw new IOException("Specified XID & UOWID are already in log.");
		}
		
		record.position = findFreePosition();
		logFile.seek( record.position );
		logFile.writeInt( record.stateCode );
		logFile.writeLong(
			record.timestamp = System.currentTimeMillis() );
		logFile.write( record.xid.toBytes() );
		logFile.write( record.uowId.toBytes() );
		logFile.write( record.primaryHost.toBytes() );
		logFile.write( record.secondaryHost.toBytes() );
		logFile.seek( record.position + blockSize -2 );
		logFile.write( 13 ); logFile.write( 10 );
	}
	
	
	/**
	 * Reads a field whose first four bytes hold its total length,
	 * the length field included.
	 */
	public synchronized static byte[] readLengthPrefixed()
		throws IOException {
		
		long filePos = logFile.getFilePointer();
		int length = logFile.readInt();
		logFile.seek( filePos );
		byte[] data = new byte[ length ];
		
		logFile.read( data );
		return data;
	}
	

} // XaLog
