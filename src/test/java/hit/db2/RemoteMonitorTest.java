/*
 * Feeds hand-built status datagrams to RemoteMonitor.decodePackage and compares what it prints. It
 * also runs RemoteMonitor.main in a child JVM to check its usage and port messages. datagram fixes
 * the byte layout the decoder must read. decode captures System.out and strips the second
 * bracketed tag of each line, so the expected text can be fixed.
 */
package hit.db2;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** RemoteMonitor decoding the status datagrams that hit.db2sql.RemoteMonitorSender.send writes, and its usage. */
public class RemoteMonitorTest {

	private static final String NL = System.lineSeparator();

	/** A datagram laid out as send writes it; type 1 (typeOpen) carries the rdb name, 2 closes, 3 reports statements. */
	private static byte[] datagram(long startTime, int type, int open, long connection, long total, long sent, String rdb)
			throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		byte[] name = (rdb == null) ? new byte[0] : rdb.getBytes();
		// The length counts itself: 4 + 8 + 8 + 4 + 4 + 8 + 8 + 8 = 52 bytes, plus 4 and the name
		// bytes when an rdb name is given, so SAMPLE makes 62.
		out.writeInt(52 + (rdb == null ? 0 : 4 + name.length));
		out.writeLong(startTime);
		out.writeLong(0);
		out.writeInt(type);
		out.writeInt(open);
		out.writeLong(connection);
		out.writeLong(total);
		out.writeLong(sent);
		if (rdb != null) {
			out.writeInt(name.length);
			out.write(name);
		}
		return bytes.toByteArray();
	}

	private static String decode(byte[]... datagrams) {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			for (byte[] d : datagrams) RemoteMonitor.decodePackage(d);
		} finally {
			System.setOut(out);
		}
		// Turns "[drv-1][x] text" into "[drv-1] text" by removing the bracketed part that follows
		// the first.
		return bytes.toString().replaceAll("\\]\\[[^\\]]*\\] ", "] ");
	}

	@Test public void printsALineForEachNewClosedAndExecutedDatagram() throws Exception {
		// Cut to 40 bytes, short of the 52 a close datagram needs; the expected output has no line
		// for it.
		byte[] truncated = Arrays.copyOf(datagram(1000, 2, 0, 9, 0, 0, null), 40);
		// Labels follow start times, so 1000 is drv-1 and 2000 is drv-2. The sent count picks the
		// singular or plural (1 stmnt, 3 stmnts), and the total is shown after "all".
		assertEquals("[drv-1] 2 active connections, NEW connection #7, rdb=SAMPLE" + NL
				+ "[drv-1] conn #7 executed 1 stmnt (all: 10)" + NL
				+ "[drv-1] conn #7 executed 3 stmnts (all: 12)" + NL
				+ "[drv-2] 1 active connection, CLOSED connection #3" + NL,
				decode(datagram(1000, 1, 2, 7, 9, 0, "SAMPLE"), datagram(1000, 3, 2, 7, 10, 1, null),
						datagram(1000, 3, 2, 7, 12, 3, null), truncated, datagram(2000, 2, 1, 3, 0, 0, null)));

		// The flag is static, so it is reset in finally for the other tests; while set, the
		// statement datagram prints nothing.
		RemoteMonitor.noStmntInfo = true; // -ns
		try {
			assertEquals("[drv-1] 1 active connection, CLOSED connection #7" + NL,
					decode(datagram(1000, 3, 2, 7, 13, 4, null), datagram(1000, 2, 1, 7, 13, 4, null)));
		} finally {
			RemoteMonitor.noStmntInfo = false;
		}
	}

	@Test public void mainExplainsItsUsageAndABadPort() throws Exception {
		assertEquals("Missing <listening-port> parameter" + NL + "Usage: java RemoteMonitor <listening-port> [-ns]" + NL
				+ "   where -ns is to suppress statements information" + NL, run());
		// Port 0 is rejected with the nested exception's text.
		assertEquals("Invalid port number, java.lang.Exception: Port number must be greater than zero." + NL, run("0", "-ns"));
	}

	/** Runs RemoteMonitor.main in a JVM of its own, since it ends with System.exit. */
	private static String run(String... args) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList(
				System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), RemoteMonitor.class.getName()));
		command.addAll(Arrays.asList(args));
		// Error output is merged in, so messages printed on either stream are compared.
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		// main must exit with status 0 even for these usage errors.
		assertEquals(0, p.waitFor());
		return out;
	}
}
