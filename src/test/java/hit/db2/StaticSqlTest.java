/*
 * Checks the static SQL side of the driver without a server. It runs BindStaticSql.main in process
 * with both output streams captured. It also reads the effect of the record_static_sql and
 * use_static_sql URL options from the DriverManager trace, before the licence check refuses the
 * connection. Sample supplies the package settings both paths should report.
 */
package hit.db2;

import static hit.db2.Db2DriverTest.URL;
import static hit.db2.Db2DriverTest.assertRefused;
import static hit.db2.Db2DriverTest.connectFails;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** BindStaticSql's arguments and the static SQL options (record, use, bind) up to the licence refusal. */
public class StaticSqlTest {

	/** A static SQL class as BindStaticSql and use_static_sql name it. */
	public static class Sample extends Db2StaticSql {
		/**
		 * Each setting here should come back in BindStaticSql's printout, where REPEATABLE_READ is
		 * JDBC's 4.
		 */
		public Sample() {
			setPackageName("PKG1");
			setPackageCollectionId("COLL1");
			setConsToken("TOKEN001");
			setHoldCursor(true);
			setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
		}
	}

	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass public static void loadDriver() throws Exception {
		Class.forName("hit.db2.Db2Driver");
	}

	/** Runs BindStaticSql.main and returns what it printed on System.out and System.err. */
	private static String[] bind(String... args) {
		// Both streams are swapped and then restored in finally, so a main that throws still
		// leaves System.out and System.err as they were.
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream o = new ByteArrayOutputStream(), e = new ByteArrayOutputStream();
		System.setOut(new PrintStream(o, true));
		System.setErr(new PrintStream(e, true));
		try {
			BindStaticSql.main(args);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return new String[] {o.toString(), e.toString()};
	}

	@Test public void bindStaticSqlPrintsItsUsageOnWrongArguments() {
		String nl = System.lineSeparator();
		// Two arguments instead of five bring up the usage text on standard output.
		assertTrue(bind("localhost:50000", "sample")[0].startsWith("BindStaticSql: invalid program arguments." + nl
				+ "Usage: java hit.db2.BindStaticSql <server-address>:<port> <rdbname> <user> <password> <static-sql-class-name>"));
	}

	@Test public void bindStaticSqlBindsTheClassUpToTheRefusal() {
		String[] printed = bind("localhost:50000", "sample", "db2inst1", "secret", Sample.class.getName());
		// The rdbname shows upper-cased and followed by a space.
		for (String line : new String[] {"Connecting...", "Rdbname:               SAMPLE ", "Package Name:          PKG1",
				"Package Collection ID: COLL1", "Hold Cursor:           true", "Transaction Isolation: 4"}) {
			assertTrue(line, printed[0].contains(line));
		}
		// Done. is absent because the refusal ends the bind, and the exception text goes to
		// standard error.
		assertFalse(printed[0].contains("Done."));
		assertTrue(printed[1], printed[1].startsWith("Exception: Couldn't find a valid software license"));
	}

	@Test public void staticSqlOptionsAreAppliedBeforeTheRefusal() {
		StringWriter trace = new StringWriter();
		DriverManager.setLogWriter(new PrintWriter(trace));
		try {
			String record = new File(tmp.getRoot(), "Recorded.java").getPath();
			assertRefused(URL + ";record_static_sql=" + record);
			assertTrue(trace.toString().contains("record_static_sql       : " + record));
			// Recording on its own also shows auto_type_conversion as yes.
			assertTrue(trace.toString().contains("auto_type_conversion    : yes"));

			// Cleared so the checks below see only the second connection.
			trace.getBuffer().setLength(0);
			assertRefused(URL + ";record_static_sql=" + record + ";use_static_sql=" + Sample.class.getName());
			// With both options set, use_static_sql wins: the recording path is traced empty and
			// hold_cursor comes from Sample.
			for (String line : new String[] {"Option \"record_static_sql\" is ignored because \"use_static_sql\" is set",
					"record_static_sql       : " + System.lineSeparator(), "hold_cursor             : yes",
					"use_static_sql          : " + Sample.class.getName()}) {
				assertTrue(line, trace.toString().contains(line));
			}
			// No file exists at the recording path after either connection.
			assertFalse(new File(record).exists());

			// An unknown class fails before the licence check, with this message.
			assertEquals("Failed to load static sql class: \"hit.db2.NoSuchSql\" hit.db2.NoSuchSql",
					connectFails(URL + ";use_static_sql=hit.db2.NoSuchSql").getMessage());
		} finally {
			// Restored even when an assertion fails, so later tests write to no stale trace.
			DriverManager.setLogWriter(null);
		}
	}
}
