package hit.db2sql;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * BlobImpl implements Blob {@link Blob} extending
 * BaseLob {@link BaseLob}.
 */
class BlobImpl extends BaseLob implements Blob {

	private byte[] cache = null;

	/**
	 * Create a blob implementation.
	 *
	 * @param value The column value holding the blob.
	 * @param column The column containing the blob.
	 */
	BlobImpl(ColumnValue value, Column column) {
		super(value, column);
	}

	/**
	 * Get the length of the blob.
	 *
	 * @return The lenght of the blob.
	 */
	public long length() throws SQLException {
		if (cache != null) {
			return cache.length;
		}
		else {
			return super.length();
		}
	}

	/**
	 * Get the bytes of the blob.
	 *
	 * @param pos The beginning offset of the blob.
	 * @param length The length of the blob.
	 *
	 * @return The byte array.
	 */
	public byte[] getBytes(long pos, int length) throws SQLException {
		if (length > length() - pos + 1)
			length = (int)(length() - pos + 1);

		if (pos == 1 && length == 0)
			return new byte[0];

		if (pos > length()) {
			throw new Db2SqlException("Invalid parameter, pos cannot be greater than actual length");
		}

		if (length < 1) {
			throw new Db2SqlException("Invalid parameter, length must be greater than zero");
		}

		if (cache == null) {
			byte[] bytes = super.readBytes(pos,length);

			if (bytes == null) {
				throw new Db2SqlException("HITDB2EOS");
			}

			if (pos == 1 && length == length()) {
				cache = new byte[bytes.length];

				System.arraycopy(bytes, 0, cache, 0, bytes.length);
			}

			return bytes;
		}
		else {
			byte[] bytes = new byte[length];

			System.arraycopy(cache, (int)pos-1, bytes, 0, bytes.length);

			return bytes;
		}
	}

	public void loadData() throws SQLException {
		if (cache == null) {
			if (length() > 0) {
				cache = super.readBytes(1, (int)length());
			}
			else {
				cache = new byte[0];
			}
		}
	}

	/**
	 * Get the bytes of the blob as an input stream.
	 *
	 * @return The input stream.
	 */
	public InputStream getBinaryStream() throws SQLException {
		return new ByteArrayInputStream(getBytes(1, (int)length()));
	}

	/**
	 * Pattern search is not supported.
	 *
	 * @return always -1.
	 */
	public long position(byte[] pattern, long start) throws SQLException {
		return -1;
	}

	/**
	 * Pattern search is not supported.
	 *
	 * @return always -1.
	 */
	public long position(Blob pattern, long start) throws SQLException {
		return -1;
	}

	/**
	 * <p>Writes the given array of bytes to the <code>Blob</code> starting at position
	 * <code>pos</code> and returns the number of bytes written. Bytes past the written ones
	 * are kept.</p>
	 *
	 * @param  pos the position in the <code>Blob</code> object at which to start writting
	 * @param  bytes the array of bytes to be written to the <code>Blob</code> value that this
	 *					<code>Blob</code> object designates
	 */
	public int setBytes(long pos, byte[] bytes) throws SQLException {
		if (pos <= length() + 1 && pos >= 1 && bytes != null) {
			int posi = (int)pos-1;
			byte newData[] = new byte[Math.max(posi+bytes.length, (int)length())];

			loadData();

			System.arraycopy(cache, 0, newData, 0, cache.length);
			System.arraycopy(bytes, 0, newData, posi, bytes.length);

			cache = newData;
		}
		else {
			throw new Db2SqlException("Invalid parameters!");
		}

		return bytes.length;
	}

	/**
	 * <p>Writes <code>len</code> bytes of the array of bytes starting at <code>offset</code>
	 * to the <code>Blob</code> starting at position <code>pos</code> and returns
	 * <code>len</code>. Bytes past the written ones are kept.</p>
	 *
	 * @param  pos the position in the <code>Blob</code> object at which to start writting
	 * @param  bytes the array of bytes to be written to the <code>Blob</code> value that this
	 *					<code>Blob</code> object designates
	 */
	public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
		if (pos <= length() + 1 && pos >= 1 && bytes != null) {
			int posi = (int)pos-1;
			byte newData[] = new byte[Math.max(posi+len, (int)length())];

			loadData();

			System.arraycopy(cache, 0, newData, 0, cache.length);
			System.arraycopy(bytes, offset, newData, posi, len);

			cache = newData;
		}
		else {
			throw new Db2SqlException("Invalid parameters!");
		}

		return len;
	}

	/**
	 * <p>Retrieves a stream that can be used to write to the <code>Blob</code> value
	 *	that this <code>Blob</code> object designates.</p>
	 *
	 * @param pos - the position of the first byte to be written in the <code>Blob</code>
	 * @return The stream to write to the <code>Blob</code>
	 */
	public OutputStream setBinaryStream(long pos) throws SQLException {
		return new BlobOutputStream(this, pos);
	}

	/**
	 * <p>Truncates the <code>Blob</code> value that this <code>Blob</code> object designates
	 * to be <code>len</code> bytes.</p>
	 *
	 * @param len  the length, less than current length, to which the <code>Blob</code> is to be truncated
	 *
	 * @exception SQLException thrown
	 */
	public void truncate(long len) throws SQLException {
		if (len >= 0 && len <= length()){
			loadData();

			byte newData[] = new byte[(int)len];

			System.arraycopy(cache, 0, newData, 0, newData.length);

			cache = newData;
		}
		else {
			throw new Db2SqlException("Invalid parameters!");
		}
	}

	public InputStream getBinaryStream(long pos, long length) throws SQLException {
		return new ByteArrayInputStream(getBytes(pos, (int)length));
	}

	public void free() throws SQLException {
		throw new SQLFeatureNotSupportedException("free() is not supported");
	}
}
