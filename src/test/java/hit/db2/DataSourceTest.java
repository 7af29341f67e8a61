/*
 * Exercises the data source classes against a server that is never reached. Each one, given the
 * same sample settings, must fail with SQLState 08004 and the refusal text that Db2DriverTest
 * defines. The tests also check the JDBC URL a data source builds from its settings and that a
 * reference round trip keeps those settings. They also check that a pooled data source, bound
 * through a temporary bindings file, finds its pool data source by name.
 */
package hit.db2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import hit.jndi.jdbccontext.JDBCNameContextFactory;

import java.io.File;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.XADataSource;

import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

/** Every data source kind connects up to the licence refusal; the pool finds its pool data source by JNDI. */
public class DataSourceTest {

	/**
	 * The JNDI test sets this system property to a file in the temporary folder before creating
	 * the context, and clears it afterwards.
	 */
	private static final String BINDINGS = "hit.jndi.jdbccontext.binding_file";

	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Generic, so each subclass comes back with its own type and callers can take method
	 * references such as getPooledConnection straight from the result.
	 */
	private static <T extends Db2DataSource> T sample(T ds) {
		ds.setServerName("localhost");
		ds.setPortNumber(50000);
		ds.setDatabaseName("SAMPLE");
		ds.setUser("db2inst1");
		ds.setPassword("secret");
		return ds;
	}

	/**
	 * The message is passed as the assertion text, so a different failure shows what was thrown.
	 */
	private static void assertRefused(ThrowingRunnable connect) {
		SQLException e = assertThrows(SQLException.class, connect);
		assertTrue(e.getMessage(), e.getMessage().startsWith(Db2DriverTest.REFUSAL));
		assertEquals("08004", e.getSQLState());
	}

	@Test public void everyKindReachesTheLicenceRefusal() {
		Db2DataSource plain = sample(new Db2DataSource());
		plain.setConnectionOptions("query_timeout=30");
		// The expected URL shows the description's text after the options with its quotes gone.
		// The order is server, port, rdbname, user, password, options, then description.
		plain.setDescription("\"trace_level=0\"");
		assertRefused(plain::getConnection);
		assertEquals("jdbc:db2://localhost:50000;rdbname=SAMPLE;user=db2inst1;password=secret;query_timeout=30;trace_level=0",
				plain.getURL());
		assertRefused(() -> plain.getConnection("db2inst2", "other"));

		assertRefused(sample(new Db2ConnectionPoolDataSource())::getPooledConnection);
		for (XADataSource xa : new XADataSource[] {sample(new Db2XADataSource()), sample(new Db2V8XADataSource()),
				sample(new Db2WLSXADataSource()), sample(new Db2WLSV8XADataSource())}) {
			assertRefused(xa::getXAConnection);
		}
	}

	@Test public void referenceKeepsValuesWithPlusSigns() throws Exception {
		// A fresh data source has port 0 until a setter gives one.
		assertEquals(0, new Db2DataSource().getPortNumber());
		Db2DataSource ds = sample(new Db2DataSource());
		// A '+' and the text %2B must come back unchanged, so neither the reference nor
		// getObjectInstance may decode them.
		ds.setPassword("se+cret%2B");
		ds.setConnectionOptions("query_timeout=30");
		Db2DataSource copy = (Db2DataSource) ds.getObjectInstance(ds.getReference(), null, null, null);
		assertEquals("jdbc:db2://localhost:50000;rdbname=SAMPLE;user=db2inst1;password=se+cret%2B;query_timeout=30",
				copy.getURL());
	}

	@Test public void pooledDataSourceFoundByJndiReachesTheRefusal() throws Exception {
		System.setProperty(BINDINGS, new File(tmp.getRoot(), "jdbc.bindings").getPath());
		try {
			Hashtable<String, String> env = new Hashtable<>();
			env.put(Context.INITIAL_CONTEXT_FACTORY, JDBCNameContextFactory.class.getName());
			Context context = new InitialContext(env);
			context.bind("jdbc/pool", sample(new Db2ConnectionPoolDataSource()));

			Db2PooledDataSource pooled = new Db2PooledDataSource(env);
			// Before setDataSourceName there is no pool data source to look up, and getConnection
			// fails with this message.
			assertEquals("A Db2ConnectionPoolDataSource object has not been set (by setDataSourceName)",
					assertThrows(SQLException.class, pooled::getConnection).getMessage());
			pooled.setDataSourceName("jdbc/pool");
			pooled.setMaxPoolSize(4);
			pooled.setMinPoolSize(1);
			pooled.setInitialPoolSize(3);
			pooled.setDescription("pool+one");
			context.bind("jdbc/pooled", pooled);

			Db2PooledDataSource found = (Db2PooledDataSource) context.lookup("jdbc/pooled");
			// The lookup must return every value as set, the '+' in the description included.
			assertEquals("4 1 3 pool+one", found.getMaxPoolSize() + " " + found.getMinPoolSize() + " " + found.getInitialPoolSize()
					+ " " + found.getDescription());
			assertEquals("jdbc:db2://localhost:50000;rdbname=SAMPLE;user=db2inst1;password=secret",
					found.getPoolDataSource().getURL());
			assertRefused(found::getConnection);
			// Though the minimum is 1 and the initial size 3, the refusal leaves the pool with no
			// active or available connection.
			assertEquals(0, found.getActiveConnectionCount() + found.getAvailableConnectionCount());
		} finally {
			// The property is cleared even on failure, so later tests do not pick up the temporary
			// path.
			System.clearProperty(BINDINGS);
		}
	}
}
