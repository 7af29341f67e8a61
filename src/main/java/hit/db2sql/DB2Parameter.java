/*
 * Holds one parameter-marker value for a prepared statement. Each constructor takes one kind of
 * Java value, records a type code, a flag word, a length and the extra value, and encodes the
 * value into the bytes that readBytes later hands out. Fixed-width numbers are written big-endian
 * through a DataOutputStream into buffer. Text, dates and times are encoded with CcsidConverter in
 * the parameter's encoding. Stream and reader inputs either fill rawBytes or keep the source
 * stream for a later read. The typed getters convert back from the stored Java field by switching
 * on the type code; those that check nullFlag return null, or 0.0 for numbers, when it is set.
 */
package hit.db2sql;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * The DB2Parameter class is the class which contains data for a parameter marker
 * of a PreparedStatement. 
 */
class DB2Parameter
		implements Cloneable {

	protected int index;
	protected int sqlType;
	protected int flags;
	protected int length;
	protected int scale;
	protected int precision;
	protected int encoding = 0;
	/**
	 * Set by the encoded-stream constructor, but readBytes reads from it only when neither buffer
	 * nor rawBytes is set, which for that constructor means encoding 0.
	 */
	protected InputStream sourceStream = null;
	/**
	 * Encoded value built by the single-value constructors; readBytes prefers it over rawBytes and
	 * sourceStream.
	 */
	protected ByteArrayOutputStream buffer = null;
	protected boolean outputFlag = false;
	protected boolean dirty = false;
	protected boolean nullFlag = false;
	int extra;
	protected boolean swapped = false;
	/**
	 * Set only by the single-argument constructor; toString then prints a fixed placeholder
	 * instead of the fields.
	 */
	protected boolean undefined = false;
	protected boolean forced = false;
	protected byte[] rawBytes = null;
	protected InputStream inStream = null;
	protected Reader charReader = null;
	protected boolean boolValue;
	protected byte byteValue;
	protected short shortValue;
	protected int intValue;
	protected long longValue;
	protected float floatValue;
	protected double doubleValue;
	protected BigDecimal decimalValue;
	protected BigInteger bigIntValue;
	protected String stringValue;
	protected byte bytesValue[];
	protected Date dateValue;
	protected Time timeValue;
	protected Timestamp timestampValue;
	protected Blob blobValue;
	protected Clob clobValue;

	/**
	 * Every other field keeps its default, index included.
	 */
	DB2Parameter(int index) {
		this.undefined = true;
	}

	DB2Parameter(int index, int sqlType, int flags, int length, int extra) {
		this.index = index;
		this.sqlType = sqlType;
		this.flags = flags;
		this.length = length;
		this.extra = extra;
	}

	DB2Parameter(int index, int sqlType, int flags, int length, int encoding, int extra) {
		this.index = index;
		this.sqlType = sqlType;
		this.flags = flags;
		this.length = length;
		this.encoding = encoding;
		this.extra = extra;
	}

	/**
	 * Reads length bytes up front into rawBytes and shares that same array as bytesValue, so
	 * readBytes and getBytes return one array.
	 */
	DB2Parameter(int index, InputStream stream, int length, int extra) throws IOException {
		this(index, -4, 456, length, extra);
		this.rawBytes = new byte[this.length];

		stream.readNBytes(this.rawBytes, 0, this.length);

		this.bytesValue = this.rawBytes;
	}

	DB2Parameter(int index, Reader reader, int length, int encoding, int extra) throws IOException {
		this(index, -1, 456, length, extra);

		this.encoding = encoding;
		char[] inCharData = new char[this.length];

		// Reader.read may deliver fewer characters than asked, so reading repeats until length
		// characters arrive or a read returns 0 or -1.
		int n, read = 0;
		while (read < this.length && (n = reader.read(inCharData, read, this.length - read)) > 0)
			read += n;

		// length changes from the character count to the encoded byte count.
		this.rawBytes = CcsidConverter.encodeChars(this.encoding, inCharData);
		this.length = this.rawBytes.length;
	}

	DB2Parameter(int index, InputStream stream, int length, int encoding, boolean swapped, int extra) throws IOException {
		this(index, -1, 456, length, extra);

		this.encoding = encoding;
		this.swapped = swapped;
		this.sourceStream = stream;

		// With encoding 0 the bytes are left in the stream; any other encoding converts them now
		// and replaces length with the converted size.
		if (this.encoding == 0) {
			this.sourceStream = stream;
		} else {
			byte[] sourceBytes = new byte[length];
			stream.readNBytes(sourceBytes, 0, length);

			// swapped selects encodeFromUtf16; otherwise the source bytes go through transcode.
			if (this.swapped) {
				this.rawBytes = CcsidConverter.encodeFromUtf16(this.encoding, sourceBytes);
			} else {
				this.rawBytes = CcsidConverter.transcode(this.encoding, sourceBytes);
			}

			this.length = this.rawBytes.length;
		}

	}

	DB2Parameter(int index, boolean value, boolean nullFlag, int extra) throws IOException {
		this(index, -7, 500, 2, extra);

		// The boolean goes out as a two-byte big-endian short, 1 or 0, matching the declared
		// length of 2; the stream's initial capacity of 1 just grows.
		DataOutputStream outputStream = new DataOutputStream(this.buffer = new ByteArrayOutputStream(1));

		outputStream.writeShort(value ? 1 : 0);

		this.nullFlag = nullFlag;
		this.boolValue = value;
	}

	DB2Parameter(int index, byte value, boolean nullFlag, int extra) throws IOException {
		this(index, -6, 500, 2, extra);

		DataOutputStream outputStream = new DataOutputStream(this.buffer = new ByteArrayOutputStream(1));

		// writeShort keeps the low 16 bits of the sign-extended byte, so -1 is written as 0xFF
		// 0xFF.
		outputStream.writeShort(value);

		this.nullFlag = nullFlag;
		this.byteValue = value;
	}

	DB2Parameter(int index, short value, boolean nullFlag, int extra) throws IOException {
		this(index, 5, 500, 2, extra);

		DataOutputStream outputStream = new DataOutputStream(this.buffer = new ByteArrayOutputStream(2));

		outputStream.writeShort(value);

		this.nullFlag = nullFlag;
		this.shortValue = value;
	}

	DB2Parameter(int index, int value, boolean nullFlag, int extra) throws IOException {
		this(index, 4, 496, 4, extra);

		DataOutputStream outputStream = new DataOutputStream(this.buffer = new ByteArrayOutputStream(4));

		outputStream.writeInt(value);

		this.nullFlag = nullFlag;
		this.intValue = value;
	}

	DB2Parameter(int index, long value, boolean nullFlag, int extra) throws IOException {
		this(index, -5, 492, 8, extra);

		DataOutputStream outputStream = new DataOutputStream(this.buffer = new ByteArrayOutputStream(8));

		outputStream.writeLong(value);

		this.nullFlag = nullFlag;
		this.longValue = value;
	}

	DB2Parameter(int index, float value, boolean nullFlag, int extra) throws IOException {
		this(index, 6, 480, 4, extra);

		DataOutputStream outputStream = new DataOutputStream(this.buffer = new ByteArrayOutputStream(4));

		outputStream.writeFloat(value);

		this.nullFlag = nullFlag;
		this.floatValue = value;
	}

	DB2Parameter(int index, double value, boolean nullFlag, int extra) throws IOException {
		this(index, 8, 480, 8, extra);

		DataOutputStream outputStream = new DataOutputStream(this.buffer = new ByteArrayOutputStream(8));

		outputStream.writeDouble(value);

		this.nullFlag = nullFlag;
		this.doubleValue = value;
	}

	DB2Parameter(int index, BigDecimal value, int extra) throws IOException {
		this(index, 3, 484, 0, extra);
		boolean nullFlag = false;

		// A null value is encoded as 0.0 with nullFlag set, so length, scale and precision still
		// describe a real encoding.
		if (value == null) {
			value = new BigDecimal("0.0");
			nullFlag = true;
		}
		// a negative scale goes as the same number with scale 0
		if (value.scale() < 0)
			value = value.setScale(0);

		// The unscaled magnitude gives the digit string: -12.50 has scale 2, movePointRight gives
		// -1250, and abs gives "1250", so precision is 4 and scale is 2.
		String digits = value.movePointRight(value.scale()).abs().toString();

		// Leading zeros keep the digit count at least the scale: 0.05 yields "5" above, which is
		// padded to "05", so precision is 2.
		while (value.scale() > digits.length())
			digits = new StringBuffer().append("0").append(digits).toString();

		byte[] bytearray = ByteArrays.encodeDecimal(digits, value.signum());

		this.length = bytearray.length;
		this.scale = value.scale();
		this.precision = digits.length();

		DataOutputStream outputStream = new DataOutputStream(this.buffer = new ByteArrayOutputStream(bytearray.length));

		outputStream.write(bytearray);

		this.nullFlag = nullFlag;
		this.decimalValue = value;
	}

	DB2Parameter(int index, String value, int encoding, int extra) throws IOException {
		this(index, 12, 448, 0, extra);
		this.encoding = encoding;
		boolean nullFlag = false;

		// A null string is sent as an empty string with nullFlag set. length is the encoded byte
		// count, not value.length(), which only sizes the buffer.
		if (value == null) {
			value = "";
			nullFlag = true;
		}

		DataOutputStream outputStream = new DataOutputStream(this.buffer = new ByteArrayOutputStream(value.length()));

		byte[] bytearray = CcsidConverter.encodeString(this.encoding, value);

		this.length = bytearray.length;
		outputStream.write(bytearray);

		this.nullFlag = nullFlag;
		this.stringValue = value;
	}

	DB2Parameter(int index, byte[] value, int extra) throws IOException {
		this(index, -3, 448, 0, extra);
		boolean nullFlag = false;

		// A null array becomes a single zero byte, so length is 1 and the bytes to send are never
		// empty.
		if (value == null) {
			value = new byte[1];
			nullFlag = true;
		}

		this.length = value.length;

		DataOutputStream outputStream = new DataOutputStream(this.buffer = new ByteArrayOutputStream(this.length));

		outputStream.write(value);

		this.nullFlag = nullFlag;
		this.bytesValue = value;
	}

	DB2Parameter(int index, Date value, int encoding, int extra, Calendar calendar) throws IOException {
		this(index, 91, 384, 10, extra);

		boolean nullFlag = false;
		this.encoding = encoding;

		if (value == null) {
			value = new Date(0L);
			nullFlag = true;
		} else {
			if (null != calendar) {

				TimeZone timeZone = calendar.getTimeZone();

				// The shift is the default zone's raw offset minus the calendar zone's. With a
				// default of UTC+1 and a UTC calendar, 3600000 ms are added before formatting.
				// Only raw offsets are compared, so daylight saving does not enter the shift.
				int offSet = TimeZone.getDefault().getRawOffset() - timeZone.getRawOffset();

				value = new Date(value.getTime() + offSet);
			}
		}

		DataOutputStream outputStream = new DataOutputStream(this.buffer = new ByteArrayOutputStream(10));

		// SimpleDateFormat uses the JVM default zone and yields 10 characters, matching the
		// declared length.
		String dateStr = new SimpleDateFormat("yyyy-MM-dd").format(value);

		outputStream.write(CcsidConverter.encodeChars(this.encoding, dateStr.toCharArray()));

		this.nullFlag = nullFlag;
		this.dateValue = value;
	}

	DB2Parameter(int index, Time value, int encoding, int extra, Calendar calendar) throws IOException {
		this(index, 92, 388, 8, extra);

		boolean nullFlag = false;
		this.encoding = encoding;

		if (value == null) {
			value = new Time(0L);
			nullFlag = true;
		} else {
			if (null != calendar) {

				TimeZone timeZone = calendar.getTimeZone();

				int offSet = TimeZone.getDefault().getRawOffset() - timeZone.getRawOffset();

				value = new Time(value.getTime() + offSet);
			}
		}

		DataOutputStream outputStream = new DataOutputStream(this.buffer = new ByteArrayOutputStream(8));

		// Time.toString gives hh:mm:ss, eight characters, matching the declared length.
		outputStream.write(CcsidConverter.encodeChars(this.encoding, value.toString().toCharArray()));

		this.nullFlag = nullFlag;
		this.timeValue = value;
	}

	DB2Parameter(int index, Timestamp value, int encoding, int extra, Calendar calendar) throws IOException {
		this(index, 93, 392, 26, extra);

		boolean nullFlag = false;
		this.encoding = encoding;

		if (value == null) {
			value = new Timestamp(0L);
			nullFlag = true;
		} else {
			if (null != calendar) {

				TimeZone timeZone = calendar.getTimeZone();

				int offSet = TimeZone.getDefault().getRawOffset() - timeZone.getRawOffset();

				// The Timestamp(long) constructor keeps only millisecond precision, so the nanos
				// are saved here and restored after the shift.
				int nanos = value.getNanos();

				value = new Timestamp(value.getTime() + offSet);
				value.setNanos(nanos);
			}
		}

		DataOutputStream outputStream = new DataOutputStream(this.buffer = new ByteArrayOutputStream(26));

		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss");

		// The pattern gives 19 characters, and the dot plus a 6-wide microsecond field makes 26.
		// For example, nanos 123456789 becomes 123456 microseconds.
		String timestampValueStr =
		      new StringBuffer().append(df.format(value)).append(".").append(ByteArrays.padNumber(value.getNanos() / 1000, 6)).toString();

		outputStream.write(CcsidConverter.encodeChars(this.encoding, timestampValueStr.toCharArray()));

		this.nullFlag = nullFlag;
		this.timestampValue = value;
	}

	DB2Parameter(int index, Blob value, int extra) throws IOException {
		this(index, 2004, 404, 0, extra);

		this.blobValue = value;

		// Only the reference is kept; nothing is encoded into buffer for this type.
		if (this.blobValue == null) {
			this.nullFlag = true;
		}
	}

	DB2Parameter(int index, Clob value, int encoding, int extra) throws IOException {
		this(index, 2005, 408, 0, extra);

		this.clobValue = value;
		this.encoding = encoding;

		if (this.clobValue == null) {
			this.nullFlag = true;
		}
	}

	int getFlags() {
		return this.flags;
	}

	int getScale() {
		return this.scale;
	}

	int getPrecision() {
		return this.precision;
	}

	int getEncoding() {
		return this.encoding;
	}

	int getSqlType() {
		return this.sqlType;
	}

	int getLength() {
		return this.length;
	}

	boolean isNull() {
		return this.nullFlag;
	}

	boolean isDirty() {
		return this.dirty;
	}

	boolean isOutput() {
		return this.outputFlag;
	}

	/**
	 * A type 2004 without blobValue or a type 2005 without clobValue counts as invalid; any other
	 * type reports nullFlag.
	 */
	boolean isInvalid() {
		if (this.sqlType == 2004 && this.blobValue == null)
			return true;

		if (this.sqlType == 2005 && this.clobValue == null)
			return true;

		return this.nullFlag;
	}

	/**
	 * The sources are tried in order: buffer, rawBytes, then sourceStream, where each call
	 * consumes the next length bytes. If none of them is set, the result is a zero-filled array of
	 * length bytes.
	 */
	byte[] readBytes() throws IOException {
		if (this.buffer != null)
			return this.buffer.toByteArray();

		if (this.rawBytes != null)

			return this.rawBytes;

		if (this.sourceStream != null) {
			byte[] sourceBuffer = new byte[this.length];

			this.sourceStream.readNBytes(sourceBuffer, 0, this.length);
			return sourceBuffer;
		}

		return new byte[this.length];
	}

	void setOutput(boolean set) {

		this.outputFlag = set;
	}

	void setDirty(boolean set) {

		this.dirty = set;
	}

	void setForced(boolean set) {
		this.forced = set;
	}

	protected int getInt() throws SQLException {
		if (this.sqlType == 4)
			return this.intValue;

		// Other types go through getDouble, and the cast truncates toward zero, so 3.9 becomes 3.
		return (int) getDouble();
	}

	protected long getLong() throws SQLException {
		if (this.sqlType == -5)
			return this.longValue;

		return (long) getDouble();
	}

	@SuppressWarnings("deprecation")

	protected double getDouble() throws SQLException {

		// A null parameter reads as 0.0 before any type check, so even an unsupported type does
		// not throw.
		if (this.nullFlag) {
			return 0.0;
		}

		switch (this.sqlType) {
		case -7:
			return this.boolValue ? 1.0 : 0.0;

		case -6:
			// The byte is read as unsigned, so a stored -1 gives 255.0.
			return this.byteValue & 0xFF;

		case 16:
			return this.boolValue ? 1.0 : 0.0;

		case 5:
			return this.shortValue;

		case 4:
			return this.intValue;

		case -5:
			return this.longValue;

		case 6:
			return this.floatValue;

		case 8:
			return this.doubleValue;

		case 2:
			return this.bigIntValue.doubleValue();

		case 3:
			return this.decimalValue.doubleValue();

		case 1:

		case 12:
			try {
				// Types 1 and 12 both parse stringValue; any parse failure becomes an Invalid data
				// conversion error.
				return new Double(this.stringValue).doubleValue();
			} catch (Exception e) {
				throw new Db2SqlException("Invalid data conversion");
			}
		}

		throw new Db2SqlException("Incompatible data conversion");
	}

	protected BigDecimal getBigDecimal() throws SQLException {
		if (this.nullFlag)
			return null;
		switch (this.sqlType) {
		case 3:
			return this.decimalValue;

		case 1:
		case 12:
			try {
				return new BigDecimal(this.stringValue);
			} catch (Exception e) {
				throw new Db2SqlException("Invalid data conversion");
			}
		case 2:
			return new BigDecimal(this.bigIntValue);
		}
		// The remaining types go through getDouble, so a float 0.1 yields the exact binary
		// expansion of the widened double rather than 0.1.
		return new BigDecimal(getDouble());
	}

	protected String getString() throws SQLException {

		if (this.nullFlag) {
			return null;
		}

		switch (this.sqlType) {
		case 5:
		case 4:
		case -5:
		case 16:
		case -7:
		case -6:
			// Integer-like and boolean codes print through getLong, so a true boolean gives "1".
			return String.valueOf(getLong());

		case 6:
		case 8:
			return String.valueOf(getDouble());

		case 3:
			return this.decimalValue.toString();

		case 91:
			return this.dateValue.toString();

		case 92:
			return this.timeValue.toString();

		case 93:
			return this.timestampValue.toString();

		case 2:
			return this.bigIntValue.toString();

		case 1:
		case 12:
			return this.stringValue;

		case -3:
		case -4:
			return ByteArrays.toAsciiString(this.bytesValue);

		case -1:
			return CcsidConverter.decodeToString(this.encoding, this.rawBytes);

		case 2004:
			// The whole blob is read from position 1 and passed to ByteArrays.toAsciiString.
			return ByteArrays.toAsciiString(this.blobValue.getBytes(1L, (int) this.blobValue.length()));

		case 2005:
			return this.clobValue.getSubString(1L, (int) this.clobValue.length());
		}

		throw new Db2SqlException("Incompatible data conversion");

	}

	protected Date getDate() throws SQLException {

		if (this.nullFlag)
			return null;

		try {

			switch (this.sqlType) {
			case 91:
				return this.dateValue;

			case 93:
				return new Date(this.timestampValue.getTime());

			case 1:

			case 12:
				return Date.valueOf(this.stringValue);
			}
		} catch (Exception e) {
		}

		// valueOf parse failures are swallowed above and reported here, together with types that
		// have no case.
		throw new Db2SqlException("Invalid data conversion");
	}

	protected Time getTime() throws SQLException {

		if (this.nullFlag)
			return null;
		try {
			switch (this.sqlType) {
			case 92:
				return this.timeValue;

			case 93:
				return new Time(this.timestampValue.getTime());

			case 1:

			case 12:
				return Time.valueOf(this.stringValue);
			}
		} catch (Exception e) {
		}

		throw new Db2SqlException("Invalid data conversion");
	}

	protected Timestamp getTimestamp() throws SQLException {

		if (this.nullFlag)
			return null;
		try {
			switch (this.sqlType) {
			case 93:
				return this.timestampValue;

			case 1:

			case 12:
				return Timestamp.valueOf(this.stringValue);
			}
		} catch (Exception e) {
		}

		throw new Db2SqlException("Invalid data conversion");
	}

	protected byte[] getBytes() throws SQLException {

		if (this.nullFlag)
			return null;

		switch (this.sqlType) {
		case -3:
		case -4:
			return this.bytesValue;

		case 2004:
			return this.blobValue.getBytes(1L, (int) this.blobValue.length());

		case -1:
			// Type -1 returns a copy of rawBytes, while -3 and -4 return the stored array itself.
			byte[] bytes = new byte[this.rawBytes.length];

			System.arraycopy(this.rawBytes, 0, bytes, 0, this.rawBytes.length);
			return bytes;

		case 1:
		case 12:
			// String.getBytes uses the platform default charset, not this parameter's encoding.
			return this.stringValue.getBytes();
		}

		throw new Db2SqlException("Incompatible data conversion");
	}

	protected Blob getBlob() throws SQLException {

		if (this.nullFlag) {
			return null;
		}

		if (this.sqlType == 2004) {
			return this.blobValue;
		}

		throw new Db2SqlException("Incompatible data conversion");
	}

	protected Clob getClob() throws SQLException {

		if (this.nullFlag) {
			return null;
		}

		if (this.sqlType == 2005) {
			return this.clobValue;
		}

		throw new Db2SqlException("Incompatible data conversion");
	}

	protected InputStream getBinaryStream() throws SQLException {
		if (this.nullFlag)

			return null;
		// Wraps getBytes, so it supports the same type codes and throws for any other.
		return new ByteArrayInputStream(getBytes());

	}

	protected Reader getCharacterStream() throws SQLException {

		if (this.nullFlag)

			return null;
		// Wraps getString, so any type it converts becomes a character stream.
		return new CharArrayReader(getString().toCharArray());

	}

	public String toString() {
		// Shows index, type code, flags, length and extra for debugging output.
		return this.undefined ? "DB2PARAMETER[undefined]" : new StringBuffer().append("DB2PARAMETER[").append(this.index).append(",")
		      .append(this.sqlType).append(",").append(this.flags).append(",").append(this.length).append(",").append(this.extra)
		      .append("]").toString();
	}
}
