package hit.db2io;

import hit.db2compression.Compressor;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream with output buffer that compresses stream data.
 * Subclasses of {@link hit.db2compression.Compressor} are used to
 * compress buffers.
 * <br> The <tt>written</tt> counter reflects the bytes written to
 * the underlying stream.
 */
public class CompressedOutputStream extends BufferedOutput {
	
	/** The adopted compressor */
	protected Compressor compressor = null;
	
	/**
	 * The <tt>uncompressedTotal</tt> counter holds how much uncompressed
	 * bytes went throw this stream. If this stream wasn't here you'd need
	 * <tt>uncompressedTotal</tt> bytes in your enclosing stream.
	 */
	public int uncompressedTotal = 0;

	/**
	 * Builds a CompressedOutputStream which compresses data written
	 * by the user, and then it is sent to the second argument stream using
	 * provided compressor.
	 */
	public CompressedOutputStream( OutputStream stream, Compressor compressor ) {
		super( stream );

		this.compressor = compressor;
	}
	
	public synchronized void flush() throws IOException {
		
		if ( count > 0 ) {
			// Check size
			if ( count > 0x007fffff ) {
				throw new IOException("CompressedOutputStream - buffer is too big (" + count + " bytes).");
			}
			uncompressedTotal += count;
			// Try compress
			byte[] compressed = compressor.compress( super.buf, 0, count );
			// Use compressed data only if it is smaller
			if ( compressed != null && compressed.length < count ) {
				// Output buffer's header, which is: 1bit-isCompressed
				// and 3 bytes for buffer's length.
				int len = compressed.length;
				
				int c2 = ( len >> 16 ) & 0x000000FF;
				int c3 = ( len >> 8 ) & 0x000000FF;
				int c4 = ( len >> 0 ) & 0x000000FF;
				
				// The compressed buffer (we need no indexes here).
				super.out.write( c2 | 0x80 );
				super.out.write( c3 );
				super.out.write( c4 );
				super.out.write( compressed );
				
				// ... anyway, the written counter should reflect the
				// written bytes of -underlying- stream.
				written += compressed.length;
			} else {
				int len = count;
				
				int c2 = ( len >> 16 ) & 0x000000FF;
				int c3 = ( len >> 8 ) & 0x000000FF;
				int c4 = ( len >> 0 ) & 0x000000FF;
				
				// The raw buffer
				super.out.write( c2 );
				super.out.write( c3 );
				super.out.write( c4 );
				super.out.write( super.buf, 0, count );
				
				// ... anyway, the written counter should reflect the
				// written bytes of -underlying- stream.
				written += count;
			}
			count = 0;
		}
		
		super.out.flush();
	}
	
	
} // CompressedOutputStream
