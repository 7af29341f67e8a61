package hit.db2io;

import java.io.IOException;
import java.io.InputStream;

/**
 * The HexInputStream presents a stream in which all bytes read from the
 * internal stream are returned in their two uppercase hex chars representation.
 * <br> It is also possible to specify a prefix to be returned first, and
 * the max number of bytes to be read from the internal stream.
 */
public class HexInputStream extends InputStream {

	// Vars...
	private InputStream in = null;
	private int limit = -1;
	private String prefix = null;
	private int pendingNibble = -1;
	
	/* An array with the 16 chars for all hex chars */
	private final static int[] HEX_CHARS = {
	//   0   1   2   3   4   5   6   7   8   9
		48, 49, 50, 51, 52, 53, 54, 55, 56, 57,
	//   A   B   C   D   E   F
		65, 66, 67, 68, 69, 70
	};
	
	/**
	 * Building with just one parameter makes the stream to convert the whole
	 * of provided stream.
	 * @param stream The stream to be converted into hexadecimal representation.
	 */
	public HexInputStream( InputStream stream ) {
		this( stream, null, -1 );
	}
	
	/**
	 * The more generic constructor.
	 * The prefix is a String which will be copied at the beginning of
	 * stream's data as soon as it is read.
	 * The limit is the max number of bytes read from the internal stream,
	 * each of which is converted to two chars hex; -1 means no limit.
	 */
	public HexInputStream( InputStream in, String prefix, int limit ) {
		this.in = in;
		this.limit = limit;
		if ( prefix != null && prefix.length() > 0 ) {
			this.prefix = prefix;
		}
	}
	
	public int read()
		throws IOException {
		
		// If to copy a prefix, do it...
		if ( prefix != null ) {
			int next = prefix.charAt(0);
			if ( prefix.length() > 1 ) {
				prefix = prefix.substring(1);
			} else {
				prefix = null;
			}
			return next;
		}
		
		// There is the second nibble to return
		if ( pendingNibble != -1 ) {
			int temp = HEX_CHARS[ pendingNibble % 16 ];
			pendingNibble = -1;
			return temp;
		}
		
		// In case I have a limit and I enforce it...
		if ( limit > -1 ) {
			if ( limit < 1 ) {
				return -1;
			} else {
				// There is a byte left to return
				--limit;
			}
		}
		
		// Read next byte...
		pendingNibble = in.read();
		if ( pendingNibble != -1 ) {
			return HEX_CHARS[ ( pendingNibble >> 4 ) % 16 ];
		}
		return -1;
	}
	
	public int available() throws IOException {
		return 
			((pendingNibble != -1) ? 1 : 0) +
			((limit == -1) ? in.available() : limit) * 2;
	}
	
} // HexInputStream
