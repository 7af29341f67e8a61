/*
 * Checks the byte layout XaId.serialize gives an Xid, that XaId reads those bytes back to the same
 * parts, and that Db2BaseXaResource.sameXid tells Xids apart by format id, global id and branch
 * qualifier.
 */
package hit.db2sql;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.transaction.xa.Xid;

import org.junit.Test;

/** The Xid as the XA log stores it, and the match the XA resources make between Xids. */
public class XaIdTest {

	/** A transaction manager's own Xid. */
	private static Xid xid(int format, byte[] gtrid, byte[] bqual) {
		return new Xid() {
			public int getFormatId() { return format; }
			public byte[] getGlobalTransactionId() { return gtrid; }
			public byte[] getBranchQualifier() { return bqual; }
		};
	}

	@Test public void serializedXidReadsBackAndMatches() throws Exception {
		Xid tm = xid(0x1234, new byte[] {1, 2, 3}, new byte[] {9, 8});
		byte[] bytes = XaId.serialize(tm);
		// Layout: total length 21 (counting itself), the 4-byte format id, then each id as a
		// 4-byte length and its bytes: 4 + 4 + (4 + 3) + (4 + 2) = 21.
		assertArrayEquals(new byte[] {0, 0, 0, 21, 0, 0, 0x12, 0x34, 0, 0, 0, 3, 1, 2, 3, 0, 0, 0, 2, 9, 8}, bytes);

		XaId back = new XaId(bytes);
		assertEquals(0x1234, back.getFormatId());
		assertArrayEquals(new byte[] {1, 2, 3}, back.getGlobalTransactionId());
		assertArrayEquals(new byte[] {9, 8}, back.getBranchQualifier());
		assertArrayEquals(bytes, back.toBytes());
		assertTrue(Db2BaseXaResource.sameXid(back, tm));

		// Each of these Xids differs from back in one part only.
		assertFalse(Db2BaseXaResource.sameXid(back, xid(0x1234, new byte[] {1, 2, 3}, new byte[] {9})));
		assertFalse(Db2BaseXaResource.sameXid(back, xid(0x1235, new byte[] {1, 2, 3}, new byte[] {9, 8})));
		assertFalse(Db2BaseXaResource.sameXid(back, xid(0x1234, new byte[] {1, 2}, new byte[] {9, 8})));
		// A null Xid gives false instead of an exception.
		assertFalse(Db2BaseXaResource.sameXid(back, null));

		// An empty branch qualifier is stored as a zero length and must still match after the
		// round trip.
		Xid empty = xid(1, new byte[] {7}, new byte[0]);
		assertTrue(Db2BaseXaResource.sameXid(new XaId(XaId.serialize(empty)), empty));
	}
}
