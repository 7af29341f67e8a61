package hit.db2sql;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

/** A DECIMAL parameter as setBigDecimal sends it: packed decimal, one digit a nibble, sign nibble C or D. */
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
}
