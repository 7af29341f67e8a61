package hit.db2io;

import java.io.IOException;
import java.io.InputStream;

/**
 * This is a BufferedInput, much like {@link java.io.BufferedInputStream}:
 * it buffers data read from another stream.
 * @see java.io.BufferedInputStream
 */
public class BufferedInput extends InputStream {
	
	protected InputStream in = null;
	protected byte[] buf = null;
	protected int limit = 0;
	protected int pos = 0;

	/**
	 * Same as calling this(stream, 4096);
	 */
	public BufferedInput( InputStream stream ) {
		this(stream, 4096);
	}
	
	/**
	 * Builds a BufferedInput on another stream.
	 * The internal buffer will be of given size.
	 */
	public BufferedInput( InputStream in, int bufSize ) {
		this.in = in;
		buf = new byte[bufSize];
	}
	
	/**
	 * Fills the buffer calling available() and internal stream's read(),
	 * once all buffered data has been consumed, that is when pos >= limit.
	 * @throws IOException if any low-level I/O problem arises.
	 */
	protected void fill() throws IOException {
		if ( pos >= limit ) {
			// Reset buffer
			pos = limit = 0;
			// How much maximum can I read?
			int max = Math.max( Math.min( in.available(), buf.length ), 4 );
			// Read the buffer
			limit = in.read(buf, pos, max);
			// End of stream leaves the buffer empty
			if ( limit < 0 ) {
				limit = 0;
			}
		}
	}
	
	public synchronized int read() 
		throws IOException {
		
		if ( pos >= limit ) {
			fill();
			// Still nothing after filling: end of stream
			if ( pos >= limit ) {
				return -1;
			}
		}
		
		return buf[ pos++ ] & 0xFF;
	}
	
	public synchronized int read( byte[] dest, int off, int len ) 
		throws IOException {
		
		// When buffer's data ends, fill
		if ( ! (pos < limit) ) {
			fill();
		}
		
		if ( pos < limit ) {
			// How much to copy?
			int bytes = Math.min( len, limit - pos );
			// Copy!
			System.arraycopy( buf, pos, dest, off, bytes );
			// Move (absolute!)
			pos += bytes;
			
			return bytes;
		}
		
		// EOF, return error code
		return -1;
	}
	
	/**
	 * Skips given amount of bytes and returns a number which is always
	 * n unless stream ends before skipping (in the simple, normal case! ;-)
	 */
	public synchronized long skip( long n ) throws IOException {
		
		long count = 0;
		// Cicle until skipped n bytes
		while ( count < n ) {
			// Fill/move buffer if needed
			if ( pos >= limit ) {
				fill();
			}
			// Is there something more to skip?
			if ( limit <= pos ) {
				// The stream has finished...
				return count;
			}
			
			// How much data can I skip at this time?
			int skipNow = limit - pos;
			if ( skipNow > n - count ) {
				skipNow = (int) ( n - count );
			}
			// Skip!
			pos += skipNow;
			count += skipNow;
		}
		
		return count;
	}
	
	public synchronized int available() throws IOException {
		if ( pos >= limit && in.available() > 0 ) {
			fill();
		}
		return limit - pos;
	}
	
	/**
	 * Simply, method closes the internal stream.
	 */
	public void close() throws IOException {
		in.close();
	}
	
} // BufferedInput
