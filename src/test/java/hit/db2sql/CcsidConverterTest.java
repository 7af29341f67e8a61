package hit.db2sql;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

/** Code-page conversion of the result job, each converter family against the JDK's own charsets. */
public class CcsidConverterTest {

	/** As Db2Connection does for customCcsid=937, before the first 937 lookup: the jdbc937.bin table. */
	@BeforeClass public static void forceTable937() {
		CcsidConverter.setForcedCodePage(937);
	}

	/** Every way a value crosses the converter: String and UTF-16 in, String and UTF-16 out. */
	private static void roundTrip(int ccsid, String jdkCharset, String text) {
		byte[] expected = text.getBytes(Charset.forName(jdkCharset));
		byte[] utf16 = text.getBytes(StandardCharsets.UTF_16BE);
		String at = ccsid + " " + text;
		assertArrayEquals(at, expected, CcsidConverter.encodeString(ccsid, text));
		assertArrayEquals(at, expected, CcsidConverter.encodeChars(ccsid, text.toCharArray()));
		assertArrayEquals(at, expected, CcsidConverter.encodeFromUtf16(ccsid, utf16));
		assertEquals(at, text, CcsidConverter.decodeToString(ccsid, expected));
		byte[] framed = new byte[expected.length + 2];
		System.arraycopy(expected, 0, framed, 1, expected.length);
		assertEquals(at, text, CcsidConverter.decodeString(ccsid, framed, 1, expected.length));
		assertArrayEquals(at, text.toCharArray(), CcsidConverter.decodeChars(ccsid, framed, 1, expected.length));
		assertArrayEquals(at, utf16, CcsidConverter.toUtf16Bytes(ccsid, framed, 1, expected.length));
	}

	@Test public void jdkBackedPagesMatchTheirCharsets() {
		roundTrip(37, "IBM037", "Ab[]!|9");
		roundTrip(500, "IBM500", "Ab[]!|9");
		roundTrip(285, "IBM285", "£$#[");
		roundTrip(290, "IBM290", "\uFF71\uFF72 AB12");
		roundTrip(819, "ISO-8859-1", "Äéÿ");
		roundTrip(850, "IBM850", "Äéÿ");
		roundTrip(1252, "windows-1252", "€Äé");
		roundTrip(424, "IBM424", "\u05E9\u05DC\u05D5\u05DD AB");
		roundTrip(1208, "UTF-8", "Ä€\u4E2D\uD83D\uDE00");
		roundTrip(1200, "UTF-16BE", "Ä€\u4E2D");
	}

	/** 1027 is the single-byte half of 939 (the JDK has no 1027 charset); it must not fall back to 500. */
	@Test public void japaneseLatin1027IsItsOwnTable() {
		roundTrip(1027, "x-IBM939", "a[]!$\\\uFF71\u203E");
		byte[] page = new byte[192];
		for (int i = 0; i < page.length; i++)
			page[i] = (byte) (0x40 + i);
		assertEquals(new String(page, Charset.forName("x-IBM939")), CcsidConverter.decodeToString(1027, page));
	}

	@Test public void doubleByte937TableShiftsOutAndIn() {
		assertEquals(Jdbc937Table.class, CcsidConverter.getConverter(937).getClass());
		roundTrip(937, "x-IBM937", "A\u4E2D\u6587a1\u81FA\u7063");
	}

	/** 420: shaped presentation forms, kept in the order the letters are written. */
	@Test public void arabic420IsShapedInContext() {
		roundTrip(420, "IBM420", "ABC 123");
		String[][] words = {
			{"\u0628\u0627\u0628", "\uFE91\uFE8E\uFE8F"},        // beh initial, alef final, beh isolated
			{"\u0633\u0644\u0627\u0645", "\uFEB3\uFEFC\uFEE1"},  // lam-alef ligature
			{"\u0644\u0627", "\uFEFB"},
			{"\u0639\u0639\u0639", "\uFECB\uFECC\uFECA"},        // ain initial, medial, final
			{"\u0628\u063A\u062F", "\uFE91\uFED0\uFEAA"},        // ghain medial
			{"\u0628\u0647\u0627", "\uFE91\uFEEC\uFE8E"},        // heh medial
			{"\u0628\u0639\u0621", "\uFE91\uFECA\u0621"},        // ain before hamza is final
			{"\u0628\u0628\u0621", "\uFE91\uFE90\u0621"},
			{"\u0628\u0621\u0628", "\uFE8F\u0621\uFE8F"},
			{"\u0628\u0621\u0639", "\uFE8F\u0621\uFEC9"},        // last ain after hamza is isolated
		};
		Charset ibm420 = Charset.forName("IBM420");
		for (String[] w : words) {
			byte[] expected = w[1].getBytes(ibm420);
			assertArrayEquals(w[0], expected, CcsidConverter.encodeString(420, w[0]));
			assertEquals(w[0], CcsidConverter.decodeToString(420, expected));
		}
	}

	/** The shaping helpers return only the characters they wrote, with no padding left over. */
	@Test public void arabicHelpersReturnNoPadding() {
		assertEquals("AB", new ArabicCodePageConverter().toCodePage("AB"));
		assertEquals("\u062Fx", new ArabicShaper().removeDigitSpaces("ab", "\u062F x"));
	}

	@Test public void everyListedPageIsServedAndOthersAreNot() {
		ConverterBase fallback = CcsidConverter.getConverter(500);
		for (String listed : CcsidConverter.listCodePages().split(",")) {
			int ccsid = Integer.parseInt(listed);
			assertTrue(listed, CcsidConverter.isSupported(ccsid));
			if (ccsid != 500)
				assertNotSame(listed, fallback, CcsidConverter.getConverter(ccsid));
			assertEquals(listed, "A1 x", CcsidConverter.decodeToString(ccsid, CcsidConverter.encodeString(ccsid, "A1 x")));
		}
		assertSame(CcsidConverter.getConverter(943), CcsidConverter.getConverter(897));
		assertFalse(CcsidConverter.isSupported(4711));
		assertSame(fallback, CcsidConverter.getConverter(4711));
	}
}
