/*
 * Drives Db2Driver through DriverManager the way an application would, with the JDBC log writer
 * pointed at a StringWriter. Each test can then search the trace for the option values the driver
 * settled on. Connections never get past the licence check, so the tests assert on the
 * SQLException thrown there, or on earlier configuration errors, and on the trace written before
 * it. The other test classes of the package reuse URL, REFUSAL, connectFails and assertRefused.
 */
package hit.db2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Db2Driver as a caller uses it: version line, registration, URLs, property info, connect up to the licence refusal. */
public class Db2DriverTest {

	static final String URL = "jdbc:db2://localhost:50000/SAMPLE";
	/**
	 * Only the start of the refusal message; the full text carries more after it.
	 */
	static final String REFUSAL = "Couldn't find a valid software license";

	/** A configuration class as a caller names it by config_class or rdbname=@class. */
	public static class Config extends Db2DefaultConfig {
		/**
		 * Each value set here should show in the trace unless the URL sets the same option.
		 */
		public Config() {
			rdbName = "CFGDB";
			holdCursor = "YES";
			queryTimeout = "30";
			appendCreateTable = "IN DATABASE DB1";
			defaultTransactionIsolation = "TRANSACTION_SERIALIZABLE";
		}
	}

	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private final StringWriter trace = new StringWriter();

	@BeforeClass public static void loadDriver() throws Exception {
		// Loading the class registers the driver, which DriverManager.getDriver in the tests below
		// relies on.
		Class.forName("hit.db2.Db2Driver");
	}

	@Before public void traceToString() {
		// A fresh writer for each test, so the trace holds only that test's output.
		DriverManager.setLogWriter(new PrintWriter(trace));
	}

	@After public void stopTrace() {
		// Reset so that later tests and classes do not write into this test's trace.
		DriverManager.setLogWriter(null);
	}

	static SQLException connectFails(String url) {
		// Always passes the same user and password, so only the URL varies between calls.
		return assertThrows(SQLException.class, () -> DriverManager.getConnection(url, "db2inst1", "secret"));
	}

	static void assertRefused(String url) {
		SQLException e = connectFails(url);
		assertTrue(e.getMessage(), e.getMessage().startsWith(REFUSAL));
		assertEquals("08004", e.getSQLState());
	}

	private void assertTraced(String... lines) {
		for (String line : lines) {
			// Each line need only appear somewhere in the trace collected so far.
			assertTrue(line, trace.toString().contains(line));
		}
	}

	@Test public void mainPrintsTheVersionLine() {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			Db2Driver.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// The whole output must be this one line ending with the platform line separator.
		assertEquals("HIT JDBC/DB2 - Version 3.80 build 169" + System.lineSeparator(), bytes.toString());
	}

	@Test public void loadingRegistersTheDriverForItsUrlsOnly() throws Exception {
		Driver driver = DriverManager.getDriver(URL);
		assertTrue(driver instanceof Db2Driver);
		// Both jdbc:db2: and jdbc:hit-db2: are accepted, with options after the database.
		assertTrue(driver.acceptsURL("jdbc:hit-db2://localhost:50000/SAMPLE;trace_level=0"));
		for (String url : new String[] {"jdbc:oracle:thin:@localhost:1521:XE", "jdbc:db2x://localhost/SAMPLE",
				"jdbc:sqlserver://localhost;databaseName=SAMPLE", "db2://localhost/SAMPLE"}) {
			assertFalse(url, driver.acceptsURL(url));
			// For a URL it does not accept, connect returns null, as JDBC requires, rather than
			// throwing.
			assertNull(url, driver.connect(url, new Properties()));
		}
	}

	@Test public void propertyInfoListsThePropertiesWithTheirValues() throws Exception {
		Properties props = new Properties();
		props.setProperty("user", "db2inst1");
		props.setProperty("query_timeout", "10");
		DriverPropertyInfo[] info = DriverManager.getDriver(URL).getPropertyInfo(URL + ";query_timeout=30;ssl=yes", props);

		Map<String, DriverPropertyInfo> byName = new HashMap<>();
		Set<String> required = new TreeSet<>();
		for (DriverPropertyInfo p : info) {
			byName.put(p.name, p);
			if (p.required) required.add(p.name);
		}
		// The map keys by name, so 44 distinct property names must be reported.
		assertEquals(44, byName.size());
		assertEquals("db2inst1", byName.get("user").value);
		// The URL's 30 wins over the 10 given in the Properties.
		assertEquals("30", byName.get("query_timeout").value);
		assertEquals("yes", byName.get("ssl").value);
		assertNull(byName.get("license").value);
		// A TreeSet sorts the names, so the expected text is alphabetical.
		assertEquals("[password, rdbname, user]", required.toString());
	}

	@Test public void connectIsRefusedByTheLicence() {
		// The full message appends a contact sentence after REFUSAL and ends with a space.
		assertEquals(REFUSAL + ". Please email license@acme.example for licensing information or to receive a trial license. ",
				connectFails(URL).getMessage());
		assertRefused(URL);
		// The password given to getConnection must not appear in the trace.
		assertFalse(trace.toString().contains("secret"));

		SQLException malformed = connectFails(URL + ";license=bad-key");
		assertTrue(malformed.getMessage().endsWith("Invalid license format. Valid format: XXXX-XXXX-XXXX"));
		assertEquals("08004", malformed.getSQLState());
		// The key shows upper-cased in the trace: bad-key becomes BAD-KEY.
		assertTraced("LicenseManager.register(BAD-KEY)");
	}

	@Test public void optionsComeFromTheUrlOverTheConfigClassBeforeTheRefusal() {
		String config = Config.class.getName();
		assertRefused(URL + ";config_class=" + config + ";rdbname=urldb;query_timeout=45;remove_sql_white_spaces=yes"
				+ ";auto_type_conversion=yes;catalog_qualifier=sysibm;search_schema=app");
		// URL values win over the config class: rdbname is URLDB rather than CFGDB, and the
		// timeout is 45 rather than 30. append_create_table, hold_cursor and transaction_isolation
		// come only from Config, where 8 is JDBC's TRANSACTION_SERIALIZABLE. The qualifier and
		// schema are upper-cased.
		assertTraced("config_class            : \"" + config + "\"",
				"rdbname                 : \"URLDB ",
				"query_timeout           : 45",
				"remove_sql_white_spaces : yes",
				"auto_type_conversion    : yes",
				"append_create_table     : IN DATABASE DB1",
				"hold_cursor             : yes",
				"transaction_isolation   : 8",
				"catalog_qualifier       : SYSIBM",
				"search_schema           : APP");

		// Emptying the buffer keeps the first connection's lines from satisfying the next checks.
		trace.getBuffer().setLength(0);
		// rdbname=@class names the config class, and the rdbname then comes from that class:
		// CFGDB.
		assertRefused(URL + ";rdbname=@" + config);
		assertTraced("config_class            : \"" + config + "\"", "rdbname                 : \"CFGDB ");
	}

	@Test public void configurationErrorsComeBeforeTheLicence() {
		SQLException missing = connectFails(URL + ";config_class=hit.db2.NoSuchConfig");
		assertEquals("Failed to load config class: \"hit.db2.NoSuchConfig\" hit.db2.NoSuchConfig", missing.getMessage());
		// These failures carry SQLState 58031, not the licence's 08004, which shows the
		// configuration is checked first.
		assertEquals("58031", missing.getSQLState());
		// java.lang.Object loads but is not a config class, and is refused with the same message.
		assertTrue(connectFails(URL + ";rdbname=@java.lang.Object").getMessage()
				.startsWith("Failed to load config class: \"java.lang.Object\""));
		// Without a database after the port and without an rdbname option, RDBNAME is missing.
		assertEquals("Missing required parameter: RDBNAME", connectFails("jdbc:db2://localhost:50000").getMessage());
		assertTrue(connectFails(URL + ";ccsid=12345").getMessage().startsWith("CCSID: 12345 is not valid. Valid CCSIDs are: "));
	}

	@Test public void traceFileTakesTheTraceWhenNoLogWriterIsSet() throws Exception {
		// With no log writer set, the trace_file option decides where the trace goes.
		DriverManager.setLogWriter(null);
		File quiet = new File(tmp.getRoot(), "quiet.log");
		assertRefused(URL + ";trace_level=0;trace_file=" + quiet);
		// trace_level=0 turns tracing off, so the file is never created.
		assertFalse(quiet.exists());

		File file = new File(tmp.getRoot(), "trace.log");
		assertRefused(URL + ";trace_file=" + file);
		// At the default level the file receives the trace, version line included.
		assertTrue(new String(Files.readAllBytes(file.toPath())).contains("driver version          : 3.80 build 169"));
	}
}
