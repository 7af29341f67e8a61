package hit.db2sql;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.SequenceInputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;

import org.junit.Test;

/**
 * A DECIMAL parameter as setBigDecimal sends it: packed decimal, one digit a nibble, sign nibble C or D.
 * Stream and reader parameters, and the LOBs a statement is given, read to their length.
 */
public class DB2ParameterTest {

	private static void sends(String value, int precision, int scale, int... packed) throws Exception {
		DB2Parameter p = new DB2Parameter(1, new BigDecimal(value), 0);
		byte[] expected = new byte[packed.length];
		for (int i = 0; i < packed.length; i++)
			expected[i] = (byte) packed[i];
		assertArrayEquals(value, expected, p.readBytes());
		assertEquals(value, packed.length, p.getLength());
		assertEquals(value, precision, p.getPrecision());
		assertEquals(value, scale, p.getScale());
		assertEquals(value, 0, new BigDecimal(value).compareTo(p.getBigDecimal()));
	}

	@Test public void bigDecimalIsPackedWithPrecisionAndScale() throws Exception {
		sends("-123.45", 5, 2, 0x12, 0x34, 0x5D);
		sends("1234", 4, 0, 0x01, 0x23, 0x4C);        // even digit count: a leading zero nibble
		sends("0.05", 2, 2, 0x00, 0x5C);              // precision never below scale
		sends("-0.5", 1, 1, 0x5D);
		sends("1E+3", 4, 0, 0x01, 0x00, 0x0C);        // a negative scale goes as scale 0
		sends("12345678901234567890123456789.01", 31, 2,
				0x12, 0x34, 0x56, 0x78, 0x90, 0x12, 0x34, 0x56, 0x78, 0x90, 0x12, 0x34, 0x56, 0x78, 0x90, 0x1C);

		DB2Parameter none = new DB2Parameter(1, (BigDecimal) null, 0);
		assertTrue(none.isInvalid());         // goes out as the 0xFF null indicator
		assertNull(none.getBigDecimal());
	}

	private static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.ISO_8859_1);
	}

	/** A stream whose first read gives only two bytes. */
	private static InputStream inTwoReads(String text) {
		byte[] b = bytes(text);
		return new SequenceInputStream(new ByteArrayInputStream(b, 0, 2), new ByteArrayInputStream(b, 2, b.length - 2));
	}

	/** A reader that gives two chars a read. */
	private static Reader inPairs(String text) {
		return new StringReader(text) {
			@Override public int read(char[] c, int off, int len) throws IOException {
				return super.read(c, off, Math.min(len, 2));
			}
		};
	}

	@Test public void streamsAndReadersAreReadToTheirLength() throws Exception {
		assertArrayEquals(bytes("abcdef"), new DB2Parameter(1, inTwoReads("abcdef"), 6, 0).readBytes());
		assertArrayEquals(bytes("abcdef"), new DB2Parameter(1, inTwoReads("abcdef"), 6, 0, false, 0).readBytes());
		assertEquals("abcdef", new DB2Parameter(1, inTwoReads("abcdef"), 6, 1208, false, 0).getString());
		assertEquals("abcdef", new DB2Parameter(1, inPairs("abcdef"), 6, 1208, 0).getString());
		assertEquals("abcdef", new CharClob(inPairs("abcdef"), 6).getSubString(1, 6));
		assertEquals("abcdef", new CharClob(inTwoReads("abcdef"), 6).getSubString(1, 6));
		DB2Blob blob = new DB2Blob(inTwoReads("abcdef"), 6);
		assertArrayEquals(bytes("abcdef"), blob.getBytes(1, 6));
		assertArrayEquals(bytes("abcdef"), blob.getBinaryStream().readAllBytes());
	}

	@Test public void timestampGivesItsDateAndTime() throws Exception {
		DB2Parameter p = new DB2Parameter(1, Timestamp.valueOf("2024-05-06 07:08:09.5"), 1208, 0, null);
		assertEquals("2024-05-06", p.getDate().toString());
		assertEquals("07:08:09", p.getTime().toString());
	}
}
