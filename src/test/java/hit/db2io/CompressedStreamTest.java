/*
 * Writes bytes through CompressedOutputStream with an LzCompressor, then reads the captured wire
 * bytes back through CompressedInputStream and checks that they match the input. Repetitive input
 * must shrink to under half its size and set the top bit of the first wire byte. Random input must
 * keep that bit clear and cost exactly three bytes more than its length.
 */
package hit.db2io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import hit.db2compression.LzCompressor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** The options=compress transport: blocks written compressed are read back whole. */
public class CompressedStreamTest {

	/**
	 * The same wire stream is handed back so callers can inspect what was sent.
	 */
	private static byte[] roundTrip(byte[] data, ByteArrayOutputStream wire) throws Exception {
		CompressedOutputStream out = new CompressedOutputStream(wire, new LzCompressor());
		out.write(data);
		// Without flush the last block could still sit in the writer, and the read below would
		// find fewer bytes than it needs.
		out.flush();
		byte[] back = new byte[data.length];
		// DataInputStream.readFully keeps reading until back is full and throws EOFException if
		// the wire runs out first, so a block given over several reads is still gathered whole.
		new DataInputStream(new CompressedInputStream(
				new ByteArrayInputStream(wire.toByteArray()), new LzCompressor())).readFully(back);
		return back;
	}

	@Test
	public void repetitiveDataTravelsCompressed() throws Exception {
		byte[] data = new byte[6000];
		// The SQL text is 31 characters long, so i % 31 repeats it across all 6000 bytes.
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) "SELECT * FROM SYSIBM.SYSTABLES ".charAt(i % 31);
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		assertArrayEquals(data, roundTrip(data, wire));
		assertTrue(wire.size() < data.length / 2);
		assertEquals(0x80, wire.toByteArray()[0] & 0x80);
	}

	@Test
	public void incompressibleDataTravelsRaw() throws Exception {
		byte[] data = new byte[300];
		// A fixed seed gives the same bytes on every run.
		new java.util.Random(7).nextBytes(data);
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		assertArrayEquals(data, roundTrip(data, wire));
		assertEquals(data.length + 3, wire.size());
		assertEquals(0, wire.toByteArray()[0] & 0x80);
	}
}
