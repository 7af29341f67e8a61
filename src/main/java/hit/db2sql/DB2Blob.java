/*
 * Holds large-object bytes fully in memory and serves them through the Blob read methods. The
 * bytes are either read up front from a stream for a given length or wrapped from an existing
 * array. getBytes checks for a one-based position and a positive length, clips the length to the
 * bytes that remain and copies that slice. The ranged getBinaryStream reuses getBytes, while the
 * plain one streams the whole array.
 */
package hit.db2sql;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

public class DB2Blob implements Blob {
	
	private InputStream stream = null;
	/**
	 * Byte count reported by length() and used as the upper bound in getBytes; both constructors
	 * make it equal to the array's length.
	 */
	private int dataLength = 0;
	private byte [] data = null;
	
	DB2Blob ( InputStream stream, int dataLength ) throws SQLException {
		this.stream = stream;
		this.dataLength = dataLength;
		data = new byte[dataLength];
		try {
			// readNBytes stops at end of stream and its returned count is not checked, so a short
			// stream leaves the remaining positions of data as zeros.
			this.stream.readNBytes(data, 0, this.dataLength );
		} catch (IOException ie ) {
			// A read failure is rethrown as a Db2SqlException built from the IOException message.
			throw new Db2SqlException(ie.getMessage());
		}
	}
	
	/**
	 * Stores the caller's array reference itself as the content.
	 */
	DB2Blob (byte[] data ) {
		this.data = data;
		this.dataLength = data.length;
	}
	
	/* (non-Javadoc)
	 * @see java.sql.Blob#length()
	 */
	public long length() throws SQLException {
		return(this.dataLength);
	}

	/* (non-Javadoc)
	 * @see java.sql.Blob#getBytes(long, int)
	 */
	public byte[] getBytes(long pos, int length ) throws SQLException {

        if (pos < 1) { // Users must use one based position

          throw new Db2SqlException("Invalid parameter, lob position must be greater than zero.",

                                          "HY024", -99999);

        }



        if (length < 1) { // length must be at least one

          throw new Db2SqlException("Invalid parameter, lob length must be at least one.",

                                          "HY024", -99999);

        }



        // A pos equal to dataLength passes this check and yields only the last byte.
        if (pos > this.dataLength) { // start of range must not exceed the end of the lob

          throw new Db2SqlException("Invalid parameter, lob postion exceeds lob length.",

                                          "HY024", -99999);

        }

        // Positions pos through dataLength inclusive remain. With dataLength 10 and pos 4 that is
        // 11 - 4 = 7 bytes, so a request for 20 is cut to 7 and copied from array index 3.
        int amtAvail = (this.dataLength + 1) - (int)pos; // amount of bytes available

        if (length > amtAvail) {
          length = amtAvail;
        }
        byte bytesReturn [] = new byte [length];
        System.arraycopy(this.data, (int)pos - 1, bytesReturn, 0, length);
        return bytesReturn;
	}

	/* (non-Javadoc)
	 * @see java.sql.Blob#getBinaryStream()
	 */
	public InputStream getBinaryStream() throws SQLException {
		return new ByteArrayInputStream(this.data);

	}

	/* (non-Javadoc)
	 * @see java.sql.Blob#position(byte[], long)
	 */
	public long position(byte[] pattern, long start) throws SQLException {
		return -1;
	}

	/* (non-Javadoc)
	 * @see java.sql.Blob#position(java.sql.Blob, long)
	 */
	public long position(Blob pattern, long start) throws SQLException {
		return -1;
	}

	/* (non-Javadoc)
	 * @see java.sql.Blob#setBytes(long, byte[])
	 */
	public int setBytes(long pos, byte[] bytes) throws SQLException {
		return 0;
	}

	/* (non-Javadoc)
	 * @see java.sql.Blob#setBytes(long, byte[], int, int)
	 */
	public int setBytes(long pos, byte[] bytes, int offset, int len)
			throws SQLException {
		return 0;
	}

	/* (non-Javadoc)
	 * @see java.sql.Blob#setBinaryStream(long)
	 */
	public OutputStream setBinaryStream(long pos) throws SQLException {
		return null;
	}

	/* (non-Javadoc)
	 * @see java.sql.Blob#truncate(long)
	 */
	public void truncate(long len) throws SQLException {

	}

	public InputStream getBinaryStream(long pos, long length) throws SQLException {
		// The long length is narrowed to int, then goes through the same checks and clipping as
		// getBytes.
		return new ByteArrayInputStream(getBytes(pos, (int)length));
	}

	public void free() throws SQLException {
		throw new SQLFeatureNotSupportedException("free() is not supported");
	}

}
