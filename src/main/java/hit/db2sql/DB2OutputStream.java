package hit.db2sql;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.DriverManager;
import java.sql.Timestamp;
import java.util.Date;

/**
 * The DB2OutputStream is an output stream for assembling request blocks to be
 * sent to the DB2 server.
 */
class DB2OutputStream extends OutputStream {

	static int protocolVersion = 1;

	/**
	 * 
	 * The byte array containing the data of the buffer.
	 */
	private byte buffer[];

	/**
	 * 
	 * The number of bytes in the buffer.
	 */
	private int count;

	/**
	 * 
	 * The flag telling whether the stream is closed.
	 */
	private boolean closed;

	/**
	 * 
	 * The real output stream to be chained to.
	 */
	protected OutputStream target;

	/**
	 * 
	 * The chained DB2OutputStream
	 */
	private DB2OutputStream chained;

	/**
	 * 
	 * The character encoding
	 */
	private int encoding;

	/**
	 * 
	 * The character buffer
	 */
	private char charBuf[];

	/**
	 * 
	 * The scratch buffer
	 */
	private char scratch[];

	/**
	 * The constructor creates an instance of the DB2OutputStream with 2K data
	 * and using the specified encoding
	 * 
	 * @param handler
	 *            The BaseHandler instance
	 * @param encoding
	 *            A valid iDB2 encoding number
	 */
	DB2OutputStream(BaseHandler handler, int encoding) {

		this.buffer = new byte[2048];
		this.count = 0;
		this.closed = false;
		this.target = null;
		this.chained = null;
		this.charBuf = null;
		this.scratch = null;
		this.pendingStart = 0;
		this.pendingLength = 0;
		this.encoding = encoding;
	}

	/** used to mark any data appended by writeEncodedStringBlock for write to socket log */
	private int pendingStart;
	private int pendingLength;

	/**
	 * Creates a byte array from this stream's buffer.
	 */
	public synchronized byte[] toByteArray() {
		byte[] newBuffer = new byte[this.count];

		System.arraycopy(this.buffer, 0, newBuffer, 0, this.count);
		return newBuffer;
	}

	/**
	 * This methods writes the specified byte to the stream.
	 * 
	 * @param b
	 *            The byte
	 */
	public synchronized void write(int b) throws IOException {

		if (this.count == this.buffer.length) {
			byte[] newBuffer = new byte[this.buffer.length + 1024];

			System.arraycopy(this.buffer, 0, newBuffer, 0, this.count);
			this.buffer = newBuffer;
		}

		this.buffer[(this.count++)] = (byte) b;
	}

	/**
	 * Reopen this DB2OutputStream if it was closed, detaching it and resetting it.
	 */
	public synchronized void reopen() throws IOException {

		if (this.closed) {
			this.closed = false;
			this.target = null;
			reset();
		}
	}

	/**
	 * Close this DB2OutputStream, handing its target on to the chained stream
	 */
	public synchronized void close() throws IOException {

		if (this.chained != null) {
			this.chained.attach(this.target);
			this.chained = null;
		}
		this.closed = true;
	}

	/**
	 * Chain this DB2OutputStream to the next DB2OutputStream in the chain
	 * 
	 * @param dos
	 *            The next DB2OutputStream
	 */
	synchronized void chainTo(DB2OutputStream dos) {

		if (this.closed) {
			dos.attach(this.target);
		} else {
			this.chained = dos;
		}
	}

	/**
	 * Attach this thread to a new OutputStream
	 * 
	 * @param os
	 *            The new OutputStream
	 */
	private synchronized void attach(OutputStream os) {

		this.target = os;
		notify();
	}

	/**
	 * Send the buffered data to the target stream, waiting until a target is attached.
	 * 
	 * @param hitStatement
	 *            The HitStatement containing the connection
	 */
	public synchronized void sendTo(HitStatement hitStatement) throws IOException {

		while (this.target == null) {

			try {
				wait();
			} catch (InterruptedException e) {
				DriverManager.println(
						new StringBuffer().append("[hitdb2][").append(hitStatement).append("] DB2OUTPUTSTREAM got an exception while sleeping: ")
								.append(e).toString());
			}
		}

		if ((hitStatement.connectionListener != null) && (!hitStatement.connectionListener.isSuccess())) {
			throw new IOException("Connection to the database has been closed.");
		}

		if (this.count > 0) {
			if ((hitStatement != null) && (hitStatement.connection.getTraceLevel() >= 4)) {

				java.sql.Timestamp currentTime = new java.sql.Timestamp(new java.util.Date().getTime());

				hitStatement.connection.trace(new StringBuffer().append(currentTime.toString()).append(" sending ").append(this.count)
						.append(" bytes to server:").toString(), hitStatement);

				// data written in a 4513 block by writeEncodedStringBlock is blanked
				// out in the logged copy of the buffer
				if ((this.pendingStart > 0) && (this.pendingLength > 0)) {
					byte[] logBuffer = new byte[this.count];
					System.arraycopy(this.buffer, 0, logBuffer, 0, this.count);
					System.arraycopy(new byte[this.pendingLength], 0, logBuffer, this.pendingStart, this.pendingLength);
					ByteArrays.dumpBytes(hitStatement.connection, hitStatement, DriverManager.getLogWriter(), logBuffer, 0, this.count, true);
					// and we must be sure to only do this one time
					this.pendingStart = 0;
				} else {
					ByteArrays.dumpBytes(hitStatement.connection, hitStatement, DriverManager.getLogWriter(), this.buffer, 0, this.count, true);
				}
			}

			this.target.write(this.buffer, 0, this.count);
			this.target.flush();
			this.count = 0;
		}
	}

	/**
	 * Get the size of the data in the buffer.
	 * 
	 * @return The current size of the buffer
	 */
	public synchronized int size() throws IOException {
		return this.count;
	}

	/**
	 * Write a unsigned byte as a java byte.
	 * 
	 * @param b
	 *            The number
	 */
	public synchronized void writeByte(int b) throws IOException {
		write(b);
	}

	/**
	 * Write a unsigned short as a java short.
	 * 
	 * @param s
	 *            The number
	 * @return The location to eventually insert the length of the block
	 */
	public synchronized int writeShort(int s) throws IOException {

		int retLoc = this.count;

		write(s >> 8 & 0xFF);
		write(s & 0xFF);
		return retLoc;
	}

	/**
	 * Write an int as a java int.
	 * 
	 * @param i
	 *            The number
	 * @return The location to eventually insert the length of the block
	 */
	public synchronized int writeInt(int i) throws IOException {

		int retLoc = this.count;

		write(i >> 24 & 0xFF);
		write(i >> 16 & 0xFF);
		write(i >> 8 & 0xFF);
		write(i & 0xFF);
		return retLoc;
	}

	/**
	 * Write a unsigned short as a java short in little endian format.
	 * 
	 * @param s
	 *            The number
	 * @return The location to eventually insert the length of the block
	 */
	public synchronized int writeShortLittleEndian(int s) throws IOException {

		int retLoc = this.count;

		write(s & 0xFF);
		write(s >> 8 & 0xFF);
		return retLoc;
	}

	/**
	 * Write an int as a java int in little endian format.
	 * 
	 * @param i
	 *            The number
	 * @return The location to eventually insert the length of the block
	 */
	public synchronized int writeIntLittleEndian(int i) throws IOException {

		int retLoc = this.count;

		write(i & 0xFF);
		write(i >> 8 & 0xFF);
		write(i >> 16 & 0xFF);
		write(i >> 24 & 0xFF);
		return retLoc;
	}

	/**
	 * Write an array of bytes.
	 * 
	 * @param b
	 *            The array of bytes
	 */
	public synchronized void writeBytes(byte[] b) throws IOException {
		write(b);
	}

	/**
	 * Write a String.
	 * 
	 * @param s
	 *            The String
	 */
	public synchronized void writeString(String s) throws IOException {

		writeBytes(CcsidConverter.encodeChars(this.encoding, s.toCharArray()));
	}

	/**
	 * Write a String at a specified encoding.
	 * 
	 * @param s
	 *            The String
	 */
	public synchronized void writeStringWithEncoding(String s, int e) throws IOException {

		writeBytes(CcsidConverter.encodeChars(e, s.toCharArray()));
	}

	/**
	 * Write a short at the specified place.
	 * 
	 * @param s
	 *            The short
	 * @param location
	 *            The location
	 */
	public synchronized void writeShortAt(int s, int location) throws IOException {
		int oldcount = this.count;

		this.count = location;
		writeShort(s);
		this.count = oldcount;
	}

	/**
	 * End the block started with beginBlock. This method fills in the length
	 * field.
	 * 
	 * @param blockLocation
	 *            The location of the block
	 */
	public synchronized void endBlock(int blockLocation) throws IOException {

		writeShortAt(this.count - blockLocation, blockLocation);
	}

	/**
	 * Reset the DB2OutputStream
	 */
	public synchronized void reset() {
		this.count = 0;
		this.pendingStart = 0;
	}

	/**
	 * Write a header block: a length placeholder, the connection RCR, the
	 * server connection ID and the message sequence number.
	 * <p>
	 * A new block is started.
	 * 
	 * @param connectionRCR
	 *            The connection RCR
	 * @param serverConnectionID
	 *            The server id for this connection
	 * @param messageSequenceNumber
	 *            The message sequence number for the message to be sent.
	 * @return the Position where to write the length when endBlock is called
	 */
	public synchronized int writeHeader(int connectionRCR, int serverConnectionID, int messageSequenceNumber) throws IOException {

		int serverIDLocation = this.count;

		writeShort(0);
		writeByte(connectionRCR);
		writeByte(serverConnectionID);
		writeShort(messageSequenceNumber);
		return serverIDLocation;
	}

	/**
	 * A new block is started.
	 * 
	 * @param codePoint
	 *            The code point for this block
	 * @return the Position where to write the length when endBlock is called
	 */
	public synchronized int beginBlock(int codePoint) throws IOException {

		int lengthLocation = writeShort(0);
		writeShort(codePoint);
		return lengthLocation;
	}

	/**
	 * A new block is started, where the short s is just written.
	 * 
	 * @param codePoint
	 *            The code point for this block
	 * @param s
	 *            The short
	 */
	public synchronized void writeShortBlock(int codePoint, int s) throws IOException {

		int lengthLocation = writeShort(0);
		writeShort(codePoint);
		writeShort(s);
		endBlock(lengthLocation);
	}

	/**
	 * A new block is started, where the int i is just written.
	 * 
	 * @param codePoint
	 *            The code point for this block
	 * @param i
	 *            The int
	 */
	public synchronized void writeIntBlock(int codePoint, int i) throws IOException {

		int lengthLocation = writeShort(0);
		writeShort(codePoint);
		writeInt(i);
		endBlock(lengthLocation);
	}

	/**
	 * A new block is started, where the long l is just written.
	 * 
	 * @param codePoint
	 *            The code point for this block
	 * @param l
	 *            The long
	 */
	public synchronized void writeLongBlock(int codePoint, long l) throws IOException {

		int lengthLocation = writeShort(0);
		writeShort(codePoint);
		writeInt((int) (l >>> 32 & 0xFFFFFFFF));
		writeInt((int) (l & 0xFFFFFFFF));
		endBlock(lengthLocation);
	}

	/**
	 * A new block is started, where the byte B is just written.
	 * 
	 * @param codePoint
	 *            The code point for this block
	 * @param b
	 *            The byte
	 */
	public synchronized void writeByteBlock(int codePoint, int b) throws IOException {

		int lengthLocation = writeShort(0);
		writeShort(codePoint);
		writeByte(b);
		endBlock(lengthLocation);
	}

	/**
	 * A new block is started, where the bytes B is just written.
	 * 
	 * @param codePoint
	 *            The code point for this block
	 * @param b
	 *            The bytes
	 */
	public synchronized void writeBytesBlock(int codePoint, byte[] b) throws IOException {

		int lengthLocation = writeShort(0);
		writeShort(codePoint);
		writeBytes(b);
		endBlock(lengthLocation);
	}

	/**
	 * A new block is started, where the encoded string s is just written.
	 * 
	 * @param codePoint
	 *            The code point for this block
	 * @param s
	 *            The string
	 * @param e
	 *            The encoding
	 */
	public synchronized void writeEncodedStringBlock(int codePoint, String s, int e) throws IOException {

		int lengthLocation = writeShort(0);
		writeShort(codePoint);
		writeStringWithEncoding(s, e);
		endBlock(lengthLocation);
		if (codePoint == 4513) {
			this.pendingStart = lengthLocation + 2 + 2;
			this.pendingLength = this.count - this.pendingStart;
		}
	}

	/**
	 * A new block is started, where the length prefixed string s is just written.
	 * 
	 * @param codePoint
	 *            The code point for this block
	 * @param s
	 *            The string
	 */
	public synchronized void writeStringBlock(int codePoint, String s) throws IOException {

		int lengthLocation = writeShort(0);
		writeShort(codePoint);
		writeLengthPrefixedString(s);
		endBlock(lengthLocation);
	}

	/**
	 * Write a length prefixed String (4 bytes of Length).
	 * 
	 * @param s
	 *            The String
	 */
	public synchronized void writeLengthPrefixedString(String s) throws IOException {

		byte[] byteArray = CcsidConverter.encodeChars(this.encoding, s.toCharArray());

		writeInt(byteArray.length);
		writeBytes(byteArray);
	}

	/**
	 * Removes the bytes from the specified offset to the end of the buffer
	 * and returns them.
	 * 
	 * @param offset
	 *            The offset to preserve in the buffer.
	 * @return A byte array containing the bytes from the specified offset on.
	 */
	public synchronized byte[] takeBytes(int offset) throws IOException {
		int remainder = this.count - offset;
		byte[] newBuffer = new byte[remainder];

		System.arraycopy(this.buffer, offset, newBuffer, 0, remainder);

		this.count -= remainder;

		return newBuffer;
	}
}
