package hit.db2sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.sql.SQLException;

import org.junit.Test;

/** ResultSetMetaData: each DRDA type a described column can have names a class that exists, and a column number is checked. */
public class ColumnTest {

	@Test public void everyTypeNamesAnExistingClass() throws Exception {
		for (int type = 384; type <= 988; type += 2) {
			String name = new Column("C", type, 0, 4, 0, 0, 500).getClassName();
			if (name != null)
				Class.forName(name.equals("byte[]") ? "[B" : name);
		}
	}

	/** A column number outside 1..count is refused with the error that names the valid range. */
	@Test public void metaDataRefusesAColumnNumberOutOfRange() {
		ColumnMetaData metaData = new ColumnMetaData(null, 2);
		metaData.addColumn(new Column("A", 496, 0, 4, 0, 0, 500));
		metaData.addColumn(new Column("B", 496, 0, 4, 0, 0, 500));
		for (int column : new int[] {0, 3})
			assertEquals("S1002", assertThrows(SQLException.class, () -> metaData.getColumnType(column)).getSQLState());
	}
}
