/*
 * Maps DRDA data types (the one-byte types of FD:OCA descriptors) to DB2 SQLTYPE codes and back.
 * An entry is an Object[] of {DRDA type, SQLTYPE, type name, nullable, length-prefixed}. Each
 * row of the table below stands for two entries: the even, non-nullable types and the odd,
 * nullable ones one above. Several DRDA types may share one SQLTYPE (single-byte and mixed
 * character data, 4- and 8-byte floats); forType then gives the first of them.
 */
package hit.db2sql;

import java.util.HashMap;

class TypeMap {

	private static final int KEY = 0, TYPE = 1, NAME = 2, NULLABLE = 3, LENGTH_PREFIXED = 4;

	/** DRDA type, SQLTYPE, name and whether a 2-byte length precedes the value. */
	private static final Object[][] TYPES = {
		{0x02, 496, "INTEGER", false},
		{0x04, 500, "SMALLINT", false},
		{0x16, 492, "BIGINT", false},
		{0x0A, 480, "DOUBLE", false},
		{0x0C, 480, "REAL", false},
		{0x0E, 484, "DECIMAL", false},
		{0x10, 488, "NUMERIC", false},
		{0x14, 972, "RESULT SET LOCATOR", false},
		{0x18, 960, "BLOB LOCATOR", false},
		{0x1A, 964, "CLOB LOCATOR", false},
		{0x1C, 968, "DBCLOB LOCATOR", false},
		{0x1E, 904, "ROWID", true},
		{0x20, 384, "DATE", false},
		{0x22, 388, "TIME", false},
		{0x24, 392, "TIMESTAMP", false},
		{0x26, 912, "BINARY", false},
		{0x28, 908, "VARBINARY", true},
		{0x30, 452, "CHAR", false},
		{0x32, 448, "VARCHAR", true},
		{0x34, 456, "LONG VARCHAR", true},
		{0x2A, 456, "LONG VARCHAR FOR BIT DATA", true},
		{0x36, 468, "GRAPHIC", false},
		{0x38, 464, "VARGRAPHIC", true},
		{0x3A, 472, "LONG VARGRAPHIC", true},
		{0x3C, 452, "CHAR", false},
		{0x3E, 448, "VARCHAR", true},
		{0x40, 456, "LONG VARCHAR", true},
		{0xC8, 404, "BLOB", false},
		{0xCA, 408, "CLOB", false},
		{0xCC, 412, "DBCLOB", false},
		{0xCE, 408, "CLOB", false},
		{0xDC, 988, "XML", false},
	};

	private static final HashMap<Integer, Object[]> byKey = new HashMap<Integer, Object[]>();
	private static final HashMap<Integer, Object[]> byType = new HashMap<Integer, Object[]>();

	static {
		for (Object[] row : TYPES) {
			for (int n = 0; n < 2; n++) {
				Object[] entry = {(Integer) row[0] + n, (Integer) row[1] + n, row[2], n == 1, row[3]};
				byKey.putIfAbsent((Integer) entry[KEY], entry);
				byType.putIfAbsent((Integer) entry[TYPE], entry);
			}
		}
	}

	/** The entry for a DRDA type, or null when the type is unknown. */
	static Object[] forKey(int drdaType) {
		return byKey.get(drdaType);
	}

	/** The entry for a DB2 SQLTYPE, or null when there is none (as for type 0, not yet known). */
	static Object[] forType(int sqlType) {
		return byType.get(sqlType);
	}

	/** The DRDA type of an entry; 0, which no entry has, for null. */
	static int keyOf(Object[] entry) {
		return entry == null ? 0 : (Integer) entry[KEY];
	}

	/** The SQLTYPE of an entry; 0 for null. */
	static int typeOf(Object[] entry) {
		return entry == null ? 0 : (Integer) entry[TYPE];
	}

	static String nameOf(Object[] entry) {
		return entry == null ? null : (String) entry[NAME];
	}

	/** True when a null indicator byte precedes the value. */
	static boolean isNullable(Object[] entry) {
		return entry != null && (Boolean) entry[NULLABLE];
	}

	/** True when a 2-byte length precedes the value. */
	static boolean isLengthPrefixed(Object[] entry) {
		return entry != null && (Boolean) entry[LENGTH_PREFIXED];
	}
}
