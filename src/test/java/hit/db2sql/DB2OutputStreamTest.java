/*
 * Frames DRDA requests in a DB2OutputStream that has no socket and checks the bytes against frames
 * built by hand. writeHeader and beginBlock return a mark, and endBlock on that mark fills in the
 * two-byte length once the content is written. Here the inner block is closed before the DSS that
 * holds it. A further test checks how chained streams hand their target on when one is closed or
 * reopened.
 */
package hit.db2sql;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import org.junit.Test;

/** DRDA framing of a request: DSS header (LL, 0xD0, format, correlator) around LL/CP objects. */
public class DB2OutputStreamTest {

	@Test public void chainedDssCarryTheirOwnHeaderAndNestedLengths() throws Exception {
		DB2OutputStream out = new DB2OutputStream(null, 500);
		int dss = out.writeHeader(0xD0, 0x41, 1);           // RQSDSS, chained to the next DSS
		int excsat = out.beginBlock(0x1041);
		out.writeEncodedStringBlock(0x116D, "HOST", 500);
		out.writeShortBlock(0x2407, 7);
		out.writeIntBlock(0x2408, 0x01020304);
		out.writeLongBlock(0x2409, 0x0102030405060708L);
		out.writeStringBlock(0x2414, "AB");
		out.endBlock(excsat);
		out.endBlock(dss);
		int second = out.writeHeader(0xD0, 0x01, 2);
		out.writeByteBlock(0x2115, 9);
		out.endBlock(second);

		// The block is written in CCSID 500, so the expected bytes use the IBM500 charset.
		byte[] host = "HOST".getBytes(Charset.forName("IBM500"));
		ByteBuffer b = ByteBuffer.allocate(65);
		// 54 is the 6-byte DSS header plus the 48-byte EXCSAT block, which is 4 + 8 + 6 + 8 + 12 +
		// 10.
		b.putShort((short) 54).put((byte) 0xD0).put((byte) 0x41).putShort((short) 1);
		b.putShort((short) 48).putShort((short) 0x1041);
		b.putShort((short) 8).putShort((short) 0x116D).put(host);
		b.putShort((short) 6).putShort((short) 0x2407).putShort((short) 7);
		b.putShort((short) 8).putShort((short) 0x2408).putInt(0x01020304);
		b.putShort((short) 12).putShort((short) 0x2409).putLong(0x0102030405060708L);
		// A string block carries a 4-byte character count before the text: 4 header + 4 count + 2
		// bytes = 10.
		b.putShort((short) 10).putShort((short) 0x2414).putInt(2);
		b.put(new byte[] {(byte) 0xC1, (byte) 0xC2});        // "AB" in the stream's CCSID 500
		// The second DSS is 11 bytes, a 6-byte header plus one 5-byte block, and its format byte
		// has no chain bit.
		b.putShort((short) 11).put((byte) 0xD0).put((byte) 0x01).putShort((short) 2);
		b.putShort((short) 5).putShort((short) 0x2115).put((byte) 9);
		// 54 + 11 = 65.
		assertEquals(65, out.size());
		assertArrayEquals(b.array(), out.toByteArray());
	}

	/** BaseLob's encrypted section: the block is taken out, replaced, and the DSS length follows. */
	@Test public void replacedBlockIsCountedInTheDssLength() throws Exception {
		DB2OutputStream out = new DB2OutputStream(null, 500);
		int dss = out.writeHeader(0xD0, 0x04, 1);
		int block = out.beginBlock(0x200C);
		out.writeBytes(new byte[] {1, 2, 3});
		out.endBlock(block);
		// takeBytes hands back the finished block with its own length of 7 and removes it from the
		// stream. The DSS then closes at 6 + 16 = 22, counting only the 16 replacement bytes.
		assertArrayEquals(new byte[] {0, 7, 0x20, 0x0C, 1, 2, 3}, out.takeBytes(block));
		out.writeBytes(new byte[16]);
		out.endBlock(dss);
		byte[] sent = out.toByteArray();
		assertEquals(22, sent.length);
		assertEquals(22, ((sent[0] & 0xFF) << 8) | (sent[1] & 0xFF));
	}

	/** Db2Connection.switchSection: a section waits for the socket until the one before it closes. */
	@Test public void closingASectionHandsTheSocketOn() throws Exception {
		ByteArrayOutputStream socket = new ByteArrayOutputStream();
		DB2OutputStream first = new DB2OutputStream(null, 500), second = new DB2OutputStream(null, 500),
				third = new DB2OutputStream(null, 500);
		// Only the first stream gets the socket; a chained stream's target stays null until its
		// predecessor closes.
		first.target = socket;
		first.chainTo(second);
		assertNull(second.target);
		first.close();
		assertSame(socket, second.target);
		second.close();
		// Chaining from a stream that is already closed hands the target on at once.
		second.chainTo(third);
		assertSame(socket, third.target);
		second.writeByte(1);
		// reopen drops the target and discards the byte written since the close.
		second.reopen();
		assertNull(second.target);
		assertEquals(0, second.size());
	}
}
