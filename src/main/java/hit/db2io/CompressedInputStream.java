package hit.db2io;

import hit.db2compression.Compressor;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream with input buffer that decompresses stream data.
 * Subclasses of {@link hit.db2compression.Compressor} are used to
 * decompress buffers.
 */
public class CompressedInputStream extends BufferedInput {
	
	protected Compressor compressor = null;

	/**
	 * Builds a CompressedInputStream which decompresses data issued by the
	 * first argument stream using provided compressor.
	 */
	public CompressedInputStream( InputStream stream, Compressor compressor ) {
		super( stream );

		this.compressor = compressor;
	}
	
	/** Overrided to decompress data stored in a read buffer. */
	public synchronized void fill() throws IOException {
		
		if ( pos >= limit ) {
			// Reset buffer
			limit = pos = 0;
			// Read buffer's header, which is: 1bit-isCompressed
			// and 3 bytes for buffer's length.
			int c1 = super.in.read();
			int c2 = super.in.read();
			int c3 = super.in.read();
			if ( c3 != -1 ) {
				// A buffer is available, decode tags
				boolean isCompressed = ( ( c1 & 0x80 ) != 0 );
				c1 &= 0x7f;
				// Get buffer's length
				int len = ( c1 << 16 ) | ( c2 << 8 ) | c3;
				// Check current buffer length, in case resize
				if ( len > buf.length ) {
					buf = new byte[len];
				}
				// Read data, which may come in pieces...
				int read = 0;
				while ( len > 0 ) {
					read = super.in.read( buf, limit, len );
					if ( read != -1 ) {
						limit += read;
						len -= read;
					} else {
						throw new EOFException("CompressedInputStream.fill - The stream ended unexpectedly, this is probably due to a trasmission error.");
					}
				}
				// Decompress if necessary
				if ( isCompressed ) {
					buf = compressor.decompress( buf, 0, limit );
					limit = buf.length;
				}
			}
		}
	}
	
	
} // CompressedInputStream
