/*
 * Holds character large-object data as a char array and serves it back as a character reader, a
 * one-byte-per-char stream or substrings. Three constructors fill the shared data, offset and
 * count fields: one wraps a caller's array slice, one copies from a Reader, and one decodes bytes
 * from an InputStream with the platform default charset. The read methods use the characters from
 * data[offset] for count characters.
 */
package hit.db2sql;

import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

public class CharClob implements Clob {

	private char[] data = null;
	private int offset = 0;
	private int count = 0;

	CharClob(char[] value, int offset, int count) throws SQLException {
		// The caller's array is kept by reference, so later writes to that array show through this
		// clob.
		data = value;
		this.offset = offset;
		this.count = count;
	}

	CharClob(Reader stream, int len) throws SQLException {
		try {
			this. count = len;
			data = new char[this.count];

			int n, read = 0;
			while (read < this.count && (n = stream.read(data, read, this.count - read)) > 0)
				read += n;
		}
		catch (IOException ex) {
			throw new Db2SqlException(ex.getMessage());
		}
	}

	CharClob(InputStream stream, int len) throws SQLException {
		try {
			byte[] bytes = new byte[len];

			stream.readNBytes(bytes, 0, len);
			String str = new String(bytes);

			data = str.toCharArray();
			// count is the decoded char count, which can be smaller than len when the default
			// charset uses several bytes per character.
			count = data.length;
		}
		catch (IOException ex) {
			throw new Db2SqlException(ex.getMessage());
		}
	}

	public long length()
		throws SQLException {

		return count;
	}

	public Reader getCharacterStream()
		throws SQLException {

		return new CharArrayReader(data, offset, count);
	}

	public InputStream getAsciiStream()
		throws SQLException {

		byte[] by = new byte[count];

		// Keeps only each char's low 8 bits, so 'é' (0x00E9) becomes byte 0xE9 and higher chars
		// lose their upper byte.
		for (int i=0,j=offset; i<count; i++) {
			by[i] = (byte)(data[j++] & 0x00ff);
		}

		return new ByteArrayInputStream(by);
	}

	public String getSubString(long pos, int length)
		throws SQLException {

		if (pos < 1)
			throw new SQLException("Invalid parameter, lob position must be greater than zero.", "HY024", -99999);

		if (length < 1)
			throw new SQLException("Invalid parameter, lob length must be at least one.", "HY024", -99999);

		if (pos > count)
			throw new SQLException("Invalid parameters, lob postion exceeds lob length.", "HY024", -99999);

		// Worked case with count 5: pos 3 gives spos 2 and available 3, so a requested length of
		// 10 is cut to 3 and returns data[offset+2..offset+4].
		int spos = (int)pos - 1;

		int available = count - spos;

		if (length > available)
			length = available;

		return new String(data, offset+spos, length);
	}


	public long position(String searchstr, long start)
		throws SQLException {

		return -1;
	}

	public long position(Clob searchstr, long start)
		throws SQLException {

		return -1;
	}

	public int setString(long pos, String str)
		throws SQLException {
			
		return 0;
	}

	public int setString(long pos, String str, int offset, int len)
		throws SQLException {

		return 0;
	}

	public OutputStream setAsciiStream(long pos)
		throws SQLException {

		return null;
	}

	public Writer setCharacterStream(long pos)
		throws SQLException {

		return null;
	}

	public void truncate(long len)
		throws SQLException {
	}

	public Reader getCharacterStream(long pos, long length)
		throws SQLException {

		// Goes through getSubString, so the same position and length checks and clipping apply
		// after length is cast to int.
		return new StringReader(getSubString(pos, (int)length));
	}

	public void free()
		throws SQLException {

		throw new SQLFeatureNotSupportedException("free() is not supported");
	}

}
