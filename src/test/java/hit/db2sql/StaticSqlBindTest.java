/*
 * Checks the comma-separated column description that Db2Connection.typeInfo gives and the
 * statement text that ByteArrays.buildStatement produces for binding.
 */
package hit.db2sql;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** What record_static_sql writes of a column and how bindStaticSql binds a statement's text. */
public class StaticSqlBindTest {

	@Test public void recordedLobKeepsItsDeclaredSize() {
		// The second field is the java.sql.Types code, 2005 for CLOB and 12 for VARCHAR.
		assertEquals("408, 2005, 1048576, 1048576, 0, 500", Db2Connection.typeInfo(new Column("C", 408, 0, 1048576, 0, 0, 500)));
		assertEquals("448, 12, 20, 20, 0, 500", Db2Connection.typeInfo(new Column("C", 448, 0, 20, 0, 0, 500)));
	}

	@Test public void queriesAreBoundAsCursors() {
		// The number names the cursor and true adds WITH HOLD. The text is trimmed, and only a ?
		// outside quotes becomes :H00001.
		assertEquals("DECLARE CUR5 CURSOR WITH HOLD FOR VALUES (:H00001, '?')", ByteArrays.buildStatement(5, " VALUES (?, '?') ", true));
		assertEquals("DECLARE CUR6 CURSOR FOR select * from T where A = :H00001", ByteArrays.buildStatement(6, "select * from T where A = ?", false));
		// A non-query gets no cursor declaration.
		assertEquals("UPDATE T SET A = :H00001", ByteArrays.buildStatement(7, "UPDATE T SET A = ?", false));
	}
}
