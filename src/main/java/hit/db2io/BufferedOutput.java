package hit.db2io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This is a BufferedOutput, much like {@link java.io.BufferedOutputStream}.
 * <br> It keeps a counter for written bytes. Read below...
 * @see java.io.BufferedOutputStream
 */
public class BufferedOutput extends OutputStream {
	
	/** The internal output stream */
	protected OutputStream out = null;
	/** This is the buffer. I may adjust it's size resetting the field. */
	protected byte[] buf = null;
	/** The end of buffer's used part, as if no holes were left */
	protected int count = 0;
	/** This counter holds how many bytes effectevly went thru, included
	    non-complete buffer fills */
	public int written = 0;

	/**
	 * Simply calls BufferedOutput( out, 4096 )
	 */
	public BufferedOutput( OutputStream out ) {
		this(out, 4096);
	}
	
	/**
	 * Builds a BufferedOutput with given buffer size.
	 * <br><b>NOTE:</b> buffer is always less than 2^23, because its
	 * length needs to be enclosed in a three byte field.
	 * @param bufSize proposed buffer size, will be adjusted
	 */
	public BufferedOutput( OutputStream out, int bufSize ) {
		this.out = out;
		if ( bufSize > 8388607 ) {
			bufSize = 8388607;
		}
		buf = new byte[bufSize];
	}
	
	public synchronized void write( int b ) throws IOException {
		buf[ count++ ] = (byte) (b & 0xFF);
		
		if ( count == buf.length ) {
			flush();
		}
	}
	
	public synchronized void write( byte[] b, int off, int len ) 
		throws IOException {
		
		// Copy as much as fits, flushing whenever the buffer is full
		while ( len > 0 ) {
			int now = Math.min( buf.length - count, len );
			System.arraycopy( b, off, buf, count, now );
			count += now;
			off += now;
			len -= now;
			if ( count == buf.length ) {
				flush();
			}
		}
	}
	
	public void write( byte[] b ) throws IOException {
		write( b, 0, b.length );
	}
	
	/**
	 * Writes buffer's bytes, inc. the <tt>written</tt> counter, and purges
	 * out the buffer.
	 */
	public synchronized void flush() throws IOException {

		// When you write nothing, nothing happens...
		if ( count > 0 ) {
			out.write( buf, 0, count );

			// Adjust counter
			written += count;
			// Nothing left
			count = 0;
		}
		
		out.flush();
	}
	
	/**
	 * Just like flush(), but besides it closes internal stream.
	 */
	public void close() throws IOException {
		flush();

		out.close();
	}
	
} // BufferedOutput
