package hit.db2sql;

import org.junit.Test;

/** ResultSetMetaData.getColumnClassName: each DRDA type a described column can have names a class that exists. */
public class ColumnTest {

	@Test public void everyTypeNamesAnExistingClass() throws Exception {
		for (int type = 384; type <= 988; type += 2) {
			String name = new Column("C", type, 0, 4, 0, 0, 500).getClassName();
			if (name != null)
				Class.forName(name.equals("byte[]") ? "[B" : name);
		}
	}
}
