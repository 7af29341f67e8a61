package hit.jndi.jdbccontext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import hit.db2.Db2DataSource;
import hit.db2.Db2XADataSource;

import java.io.File;
import java.util.Hashtable;
import java.util.NoSuchElementException;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The file-backed context as java.naming.factory.initial, over a temporary bindings file. */
public class JDBCNameContextTest {

	private static final String BINDINGS = "hit.jndi.jdbccontext.binding_file";

	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private Context context;

	@Before public void openContext() throws NamingException {
		System.setProperty(BINDINGS, new File(tmp.getRoot(), "jdbc.bindings").getPath());
		Hashtable<String, String> env = new Hashtable<>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, JDBCNameContextFactory.class.getName());
		context = new InitialContext(env);
	}

	@After public void clearBindingFile() {
		System.clearProperty(BINDINGS);
	}

	private static <T extends Db2DataSource> T dataSource(T ds, String database) {
		ds.setServerName("localhost");
		ds.setPortNumber(50000);
		ds.setDatabaseName(database);
		ds.setUser("db2@inst1");
		ds.setConnectionOptions("query_timeout=30");
		return ds;
	}

	@Test public void bindLookupRebindAndList() throws Exception {
		context.bind("jdbc/sample", dataSource(new Db2DataSource(), "SAMPLE"));
		assertEquals("jdbc:db2://localhost:50000;rdbname=SAMPLE;user=db2@inst1;query_timeout=30",
				((Db2DataSource) context.lookup("jdbc/sample")).getURL());
		assertThrows(NameAlreadyBoundException.class, () -> context.bind("jdbc/sample", new Db2DataSource()));

		context.rebind("jdbc/sample", dataSource(new Db2DataSource(), "OTHER"));
		context.bind("jdbc/xa", dataSource(new Db2XADataSource(), "XADB"));
		assertEquals("OTHER", ((Db2DataSource) context.lookup("jdbc/sample")).getDatabaseName());

		StringBuilder listed = new StringBuilder();
		for (NamingEnumeration<NameClassPair> e = context.list(""); e.hasMore();) {
			NameClassPair pair = e.next();
			listed.append(pair.getName()).append('=').append(pair.getClassName()).append(' ');
		}
		for (NamingEnumeration<Binding> e = context.listBindings(""); e.hasMore();) {
			Binding binding = e.next();
			listed.append(binding.getName()).append('=').append(((Db2DataSource) binding.getObject()).getDatabaseName()).append(' ');
		}
		assertEquals("jdbc/sample=hit.db2.Db2DataSource jdbc/xa=hit.db2.Db2XADataSource jdbc/sample=OTHER jdbc/xa=XADB ",
				listed.toString());
	}

	@Test public void renameAndUnbind() throws Exception {
		context.bind("jdbc/old", dataSource(new Db2DataSource(), "SAMPLE"));
		context.rename("jdbc/old", "jdbc/new");
		assertThrows(NameNotFoundException.class, () -> context.lookup("jdbc/old"));
		assertEquals("SAMPLE", ((Db2DataSource) context.lookup("jdbc/new")).getDatabaseName());

		context.unbind("jdbc/new");
		assertFalse(context.list("").hasMore());
		assertThrows(NoSuchElementException.class, () -> context.list("").nextElement());
		assertThrows(NamingException.class, () -> context.unbind("jdbc/new"));
		assertThrows(NamingException.class, () -> context.bind("jdbc/plain", "not a Referenceable"));
	}

	@Test public void emptyStoredValueIsLookedUp() throws Exception {
		context.bind("jdbc/empty", (Referenceable) () -> new Reference("x.Empty", new StringRefAddr("ref", ""), null, null));
		assertEquals("", ((Reference) context.lookup("jdbc/empty")).get("ref").getContent());
	}
}
