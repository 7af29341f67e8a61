package hit.db2sql;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The XA log file (xa_log_file) as LoggingTransactionContext and LoggingXAResource use it. */
public class XaLogTest {

	@ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
	private static File file;

	@BeforeClass public static void open() throws IOException {
		file = new File(tmp.getRoot(), "xa.log");
		XaLog.open(file.getPath());
	}

	/** A branch as LoggingTransactionContext.start fills it and prepare logs it (state 3). */
	private static Db2ResourceSlot branch(int n) {
		Db2ResourceSlot s = new Db2ResourceSlot();
		s.stateCode = 3;
		s.xid = new XaId(0x4242, new byte[] {1, 2, (byte) n}, new byte[] {(byte) n});
		s.uowId = new UowId(1000 + n);
		s.primaryHost = host("HOST" + n);
		s.secondaryHost = host("PEER" + n);
		return s;
	}

	private static SyncLog host(String name) {
		SyncLog f = new SyncLog();
		f.hostName = Arrays.copyOf(name.getBytes(), 18);
		f.logName = new byte[18];
		f.logTimestamp = new byte[18];
		f.connectionToken = new byte[] {0, 0, 0, 1};
		f.address = new byte[] {127, 0, 0, 1, 0x1F, 0x40};
		f.payload = new byte[] {5, 6};
		return f;
	}

	private static Db2ResourceSlot find(Db2ResourceSlot[] records, Db2ResourceSlot s) {
		for (int i = 0; records != null && i < records.length; i++)
			if (Db2BaseXaResource.sameXid(records[i].xid, s.xid))
				return records[i];
		return null;
	}

	@Test public void preparedBranchReadsBackWhole() throws Exception {
		byte[] header = Files.readAllBytes(file.toPath());
		assertEquals("# HiT JDBC/DB2 XA Log File", new String(header, 0, 26));
		assertEquals(13, header[2046]);
		assertEquals(10, header[2047]);

		Db2ResourceSlot s = branch(1);
		XaLog.appendRecord(s);
		assertEquals(0, s.position % 2048);
		assertEquals(s.position, XaLog.findRecordByXid(new XaId(s.xid)));
		assertEquals(s.position, XaLog.findRecord(s.xid, s.uowId));
		assertThrows(IOException.class, () -> XaLog.appendRecord(s));

		Db2ResourceSlot r = find(XaLog.readRecoveryRecords(), s);
		assertEquals(3, r.stateCode);
		assertEquals(s.position, r.position);
		assertEquals(s.timestamp, r.timestamp);
		assertArrayEquals(s.uowId.toBytes(), r.uowId.toBytes());
		assertArrayEquals(s.primaryHost.toBytes(), r.primaryHost.toBytes());
		assertArrayEquals(s.secondaryHost.toBytes(), r.secondaryHost.toBytes());
	}

	@Test public void statusMovesTheBranchAndAFreedRecordIsReused() throws Exception {
		Db2ResourceSlot s = branch(2), other = branch(3);
		XaLog.appendRecord(s);
		XaLog.appendRecord(other);
		assertTrue(other.position != s.position);

		XaLog.updateStatus(s, 30);                          // resynced: recover() reports it
		assertNull(find(XaLog.readRecoveryRecords(), s));
		assertEquals(30, find(XaLog.readTransactionRecords(), s).stateCode);
		XaLog.updateStatus(s, 21);                          // commit failed: the next recover() resyncs it
		assertEquals(21, find(XaLog.readRecoveryRecords(), s).stateCode);

		long freed = s.position;
		XaLog.updateStatus(s, 0);
		assertEquals(-1, XaLog.findRecordByXid(s.xid));
		assertNull(find(XaLog.readRecoveryRecords(), s));
		Db2ResourceSlot next = branch(4);
		XaLog.appendRecord(next);
		assertEquals(freed, next.position);
		assertEquals(other.position, XaLog.findRecordByXid(other.xid));
	}
}
