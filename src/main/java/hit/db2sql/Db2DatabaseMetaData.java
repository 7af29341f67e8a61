/*
 * Answers JDBC metadata calls for a DB2 connection in two ways: fixed answers returned straight
 * from Java, and result sets built as SQL over the catalog tables by the inner Query class. Each
 * catalog method writes a SELECT whose aliases are the JDBC column names, adds filters through
 * Query's where, is, like and in, and calls run last. run prepares the text on the connection,
 * binds the collected values in order and executes it. The TYPES table feeds both typeCase, which
 * turns a catalog type name into a java.sql.Types value, size or radix inside SQL, and
 * getTypeInfo, which builds one row per type. Product and version answers read fields the
 * connection filled when it connected, while its catalog qualifier, search schema and trace level
 * shape every query.
 */
package hit.db2sql;

import hit.db2.Db2Driver;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.ArrayList;

/**
 * Describes the database of a connection and what this driver does with it. The product comes
 * from what the server reported at connect time; the catalog calls are queries on the DB2
 * catalog tables (SYSIBM, or the connection's catalog_qualifier), run through the connection's
 * own prepared statements. Each call runs one query; nothing is cached. The catalog of a JDBC
 * name is the server's location (CURRENT SERVER), as in three-part names.
 */
public class Db2DatabaseMetaData implements DatabaseMetaData {

	/**
	 * The connection whose server this describes. Every catalog query is prepared and run on it,
	 * and its connect-time fields (product id, release level, server version, qualifier, search
	 * schema) feed the answers.
	 */
	private final Db2Connection connection;
	/**
	 * Source of the version numbers the getDriver methods report.
	 */
	private final Db2Driver driver;

	// Leading characters of a DRDA product id (PRDID) and the product they name
	private static final String[] PRODUCTS = {
		"DSN", "DB2 for z/OS",
		"SQL", "DB2 for Linux, UNIX and Windows",
		"QSQ", "DB2 for i",
		"ARI", "DB2 for VM and VSE" };

	/**
	 * The DB2 data types: the names the catalog gives them (the first is the SQL name, the others
	 * the catalog's spellings), their java.sql.Types value, maximum precision, radix and the
	 * parameters they are declared with. A type declared with parameters takes its size from the
	 * catalog; one without a precision is not a type of its own.
	 */
	private static final Object[][] TYPES = {
		{ "SMALLINT",                 Types.SMALLINT,    5,          10,   null },
		{ "INTEGER|INT",              Types.INTEGER,     10,         10,   null },
		{ "BIGINT",                   Types.BIGINT,      19,         10,   null },
		{ "DECIMAL|DEC|NUMERIC",      Types.DECIMAL,     31,         10,   "PRECISION,SCALE" },
		{ "REAL",                     Types.REAL,        24,         2,    null },
		{ "DOUBLE|FLOAT",             Types.DOUBLE,      53,         2,    null },
		{ "CHAR|CHARACTER",           Types.CHAR,        255,        null, "LENGTH" },
		{ "VARCHAR",                  Types.VARCHAR,     32704,      null, "LENGTH" },
		{ "LONG VARCHAR|LONGVAR",     Types.LONGVARCHAR, 32704,      null, null },
		{ "GRAPHIC",                  Types.CHAR,        127,        null, "LENGTH" },
		{ "VARGRAPHIC|VARGRAPH|VARG", Types.VARCHAR,     16352,      null, "LENGTH" },
		{ "LONG VARGRAPHIC|LONGVARG", Types.LONGVARCHAR, 16352,      null, null },
		{ "DATE",                     Types.DATE,        10,         null, null },
		{ "TIME",                     Types.TIME,        8,          null, null },
		{ "TIMESTAMP|TIMESTMP",       Types.TIMESTAMP,   26,         null, null },
		{ "BLOB",                     Types.BLOB,        2147483647, null, "LENGTH" },
		{ "CLOB",                     Types.CLOB,        2147483647, null, "LENGTH" },
		{ "DBCLOB",                   Types.CLOB,        1073741823, null, "LENGTH" },
		{ "ROWID",                    Types.ROWID,       40,         null, null },
		{ "DISTINCT",                 Types.DISTINCT,    null,       null, null } };

	// The table privileges, each held in the SYSTABAUTH column of its name with AUTH appended
	private static final String[] PRIVILEGES = { "ALTER", "DELETE", "INDEX", "INSERT", "REFERENCES", "SELECT", "UPDATE" };

	/**
	 * A null of a stated type, for JDBC result columns DB2 has no value for, so the result column
	 * still has a definite type.
	 */
	private static final String NAME = "CAST(NULL AS VARCHAR(128))";
	/**
	 * The integer counterpart of NAME, for numeric columns that have no value.
	 */
	private static final String NUMBER = "CAST(NULL AS INTEGER)";
	/**
	 * Turns the one-letter TYPE code of SYSTABLES into a table type name, and any other code
	 * counts as TABLE. getTables uses the same expression as the TABLE_TYPE column and as the
	 * target of its types filter, so the names passed in must be these, such as VIEW or TABLE.
	 * getTableTypes lists only the names that occur.
	 */
	private static final String TABLE_TYPE =
		"RTRIM(CASE TYPE WHEN 'V' THEN 'VIEW' WHEN 'A' THEN 'ALIAS' WHEN 'G' THEN 'GLOBAL TEMPORARY' ELSE 'TABLE' END)";
	// The declared size of a column: a LOB's is in LENGTH2
	private static final String COLUMN_LENGTH = "CASE WHEN LENGTH2 > 0 THEN LENGTH2 ELSE LENGTH END";

	/**
	 * Package-private, so only the driver's own classes create it, each time with the connection
	 * it describes.
	 */
	Db2DatabaseMetaData(Db2Connection connection, Db2Driver driver) {
		this.connection = connection;
		this.driver = driver;
	}

	// ------------------------------------------------------------------ catalog queries

	/**
	 * One catalog query: its text and the values of its ? markers. The conditions go into the
	 * WHERE clause one after the other; a null condition, name, pattern or list does not narrow
	 * the search. Names and patterns go in as values, never into the text.
	 */
	private final class Query {
		/**
		 * The query text so far. Clauses are appended in call order, and run adds ORDER BY at the
		 * very end.
		 */
		private final StringBuffer sql = new StringBuffer();
		/**
		 * Values for the ? markers, in the order their markers appear in sql. Each of is, like and
		 * in adds its markers and its values in the same call, which keeps the two in step.
		 */
		private final ArrayList<Object> values = new ArrayList<Object>();
		/**
		 * The word put before the next condition: WHERE for the first and AND after it, so all
		 * conditions combine with AND.
		 */
		private String glue = " WHERE ";

		// select is the query up to its WHERE clause, catalog tables written as SYSIBM.x;
		// catalog_qualifier replaces their schema (SYSIBM.SYSDUMMY1 stays), search_schema restricts the owner column
		Query(String select, String owner) {
			// A null or empty qualifier leaves the SYSIBM tables as written.
			String qualifier = connection.catalogQualifier;
			// Example: with qualifier Q1, FROM SYSIBM.SYSTABLES becomes FROM Q1.SYSTABLES.
			// SYSIBM.SYSDUMMY1 first becomes Q1.SYSDUMMY1, and the second replace turns it back.
			sql.append(qualifier == null || qualifier.length() == 0 ? select
				: select.replace("SYSIBM.", qualifier + ".").replace(qualifier + ".SYSDUMMY1", "SYSIBM.SYSDUMMY1"));
			// With a search schema set, the owner column must equal it exactly. This condition is
			// added before any other, so its value is bound to the first marker. Callers that pass
			// a null owner (getCatalogs, getTableTypes, getTypeInfo) are never restricted.
			String schema = connection.searchSchema;
			if (owner != null && schema != null && schema.length() > 0) is(owner, schema);
		}

		/**
		 * Appends a condition as raw SQL. Callers pass fixed text or text built from this class's
		 * constants. A null condition is skipped, which lets getIndexInfo pass its unique filter
		 * only when asked.
		 */
		Query where(String condition) {
			if (condition != null) {
				sql.append(glue).append(condition);
				glue = " AND ";
			}
			return this;
		}

		/**
		 * Exact match with no pattern characters, so the methods that use it take names exactly as
		 * the catalog stores them. A null name adds nothing.
		 */
		Query is(String column, String name) {
			if (name != null) {
				where(column + " = ?");
				values.add(name);
			}
			return this;
		}

		// JDBC patterns escape with a backslash
		Query like(String column, String pattern) {
			// The pattern is bound as given. % and _ keep their LIKE meaning, and a backslash
			// before one makes it literal, matching getSearchStringEscape.
			if (pattern != null) {
				where(column + " LIKE ? ESCAPE '\\'");
				values.add(pattern);
			}
			return this;
		}

		/**
		 * Matches the expression against a list, with one marker per element. A null list adds
		 * nothing, while an empty one adds the always-false 0 = 1, so no rows come back rather
		 * than all. Example: {"TABLE", "VIEW"} gives expression IN (?, ?) with values TABLE and
		 * VIEW.
		 */
		Query in(String expression, Object[] list) {
			if (list != null) {
				StringBuffer markers = new StringBuffer();
				for (int i = 0; i < list.length; i++) {
					markers.append(i == 0 ? "?" : ", ?");
					values.add(list[i]);
				}
				where(list.length == 0 ? "0 = 1" : expression + " IN (" + markers + ")");
			}
			return this;
		}

		/**
		 * Appends the order, traces the text and values at trace level 2 or above, prepares a new
		 * statement on the connection, binds the values from index 1 upward with setObject, and
		 * returns the result of executing it. Each caller builds a Query and runs it once.
		 */
		ResultSet run(String order) throws SQLException {
			if (order != null) sql.append(" ORDER BY ").append(order);
			if (connection.getTraceLevel() >= 2) connection.trace("CATALOG QUERY " + sql + " " + values, Db2DatabaseMetaData.this);
			PreparedStatement statement = connection.prepareStatement(sql.toString());
			for (int i = 0; i < values.size(); i++) statement.setObject(i + 1, values.get(i));
			return statement.executeQuery();
		}
	}

	/**
	 * A CASE over a column that holds a catalog type name, giving for each type of TYPES its
	 * java.sql.Types value (field 1) or radix (field 3), or its precision (field 2) where the type
	 * has a fixed size. Unknown types, and for field 2 the declared sizes, give otherwise.
	 */
	private static String typeCase(String column, int field, String otherwise) {
		// The CASE keys on RTRIM of the column, so trailing blanks in the catalog value do not
		// stop a match, and unknown names fall to ELSE otherwise.
		StringBuffer sql = new StringBuffer("CASE RTRIM(").append(column).append(")");
		// Every name of every type gets its own WHEN. Example: typeCase("COLTYPE", 1, "1111")
		// starts CASE RTRIM(COLTYPE) WHEN 'SMALLINT' THEN 5 WHEN 'INTEGER' THEN 4 WHEN 'INT' THEN
		// 4 and ends ELSE 1111 END.
		for (int i = 0; i < TYPES.length; i++) {
			Object value = TYPES[i][field];
			// For size, a type declared with parameters (DECIMAL, the CHAR and GRAPHIC families,
			// the LOBs) or one with no precision (DISTINCT) takes otherwise, which is the caller's
			// declared-length expression. So INTEGER reports 10 while VARCHAR reports the length
			// the catalog holds.
			if (field == 2 && (TYPES[i][4] != null || value == null)) value = otherwise;
			String[] names = ((String) TYPES[i][0]).split("\\|");
			// For field 3, a null radix is appended as the text null, which SQL reads as NULL.
			for (int j = 0; j < names.length; j++)
				sql.append(" WHEN '").append(names[j]).append("' THEN ").append(value);
		}
		return sql.append(" ELSE ").append(otherwise).append(" END").toString();
	}

	/**
	 * The catalog argument is not used: every row's TABLE_CAT is CURRENT SERVER. The schema and
	 * name arguments are LIKE patterns, and the types, if given, must be names TABLE_TYPE
	 * produces. With a search schema set, CREATOR must both equal it and match schemaPattern.
	 */
	public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
		return new Query("SELECT CURRENT SERVER AS TABLE_CAT, CREATOR AS TABLE_SCHEM, NAME AS TABLE_NAME, " + TABLE_TYPE
			+ " AS TABLE_TYPE, REMARKS, " + NAME + " AS TYPE_CAT, " + NAME + " AS TYPE_SCHEM, " + NAME + " AS TYPE_NAME, "
			+ NAME + " AS SELF_REFERENCING_COL_NAME, " + NAME + " AS REF_GENERATION FROM SYSIBM.SYSTABLES", "CREATOR")
			.like("CREATOR", schemaPattern).like("NAME", tableNamePattern).in(TABLE_TYPE, types)
			.run("TABLE_TYPE, TABLE_SCHEM, TABLE_NAME");
	}

	public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
		return new Query("SELECT CURRENT SERVER AS TABLE_CAT, TBCREATOR AS TABLE_SCHEM, TBNAME AS TABLE_NAME, NAME AS COLUMN_NAME, "
			+ typeCase("COLTYPE", 1, "" + Types.OTHER) + " AS DATA_TYPE, TYPENAME AS TYPE_NAME, "
			+ typeCase("COLTYPE", 2, COLUMN_LENGTH) + " AS COLUMN_SIZE, " + NUMBER + " AS BUFFER_LENGTH, SCALE AS DECIMAL_DIGITS, "
			+ typeCase("COLTYPE", 3, "NULL") + " AS NUM_PREC_RADIX, CASE \"NULLS\" WHEN 'N' THEN " + columnNoNulls + " ELSE "
			+ columnNullable + " END AS NULLABLE, REMARKS, DEFAULTVALUE AS COLUMN_DEF, " + NUMBER + " AS SQL_DATA_TYPE, "
			+ NUMBER + " AS SQL_DATETIME_SUB, " + COLUMN_LENGTH + " AS CHAR_OCTET_LENGTH, COLNO AS ORDINAL_POSITION, "
			+ "CASE \"NULLS\" WHEN 'N' THEN 'NO' ELSE 'YES' END AS IS_NULLABLE, " + NAME + " AS SCOPE_CATALOG, " + NAME
			+ " AS SCOPE_SCHEMA, " + NAME + " AS SCOPE_TABLE, CAST(NULL AS SMALLINT) AS SOURCE_DATA_TYPE, "
			+ "CASE WHEN \"DEFAULT\" IN ('I', 'J') THEN 'YES' ELSE 'NO' END AS IS_AUTOINCREMENT, "
			+ "CASE WHEN \"DEFAULT\" IN ('I', 'J', 'E', 'F') THEN 'YES' ELSE 'NO' END AS IS_GENERATEDCOLUMN FROM SYSIBM.SYSCOLUMNS", "TBCREATOR")
			.like("TBCREATOR", schemaPattern).like("TBNAME", tableNamePattern).like("NAME", columnNamePattern)
			.run("TABLE_SCHEM, TABLE_NAME, ORDINAL_POSITION");
	}

	/**
	 * Only rows with ROUTINETYPE 'P' count, and each reports procedureNoResult. Ordering last by
	 * SPECIFIC_NAME keeps routines that share a schema and name in a stable order.
	 */
	public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
		return new Query("SELECT CURRENT SERVER AS PROCEDURE_CAT, \"SCHEMA\" AS PROCEDURE_SCHEM, NAME AS PROCEDURE_NAME, "
			+ NUMBER + " AS RESERVED1, " + NUMBER + " AS RESERVED2, " + NUMBER + " AS RESERVED3, REMARKS, " + procedureNoResult
			+ " AS PROCEDURE_TYPE, SPECIFICNAME AS SPECIFIC_NAME FROM SYSIBM.SYSROUTINES", "\"SCHEMA\"")
			.where("ROUTINETYPE = 'P'").like("\"SCHEMA\"", schemaPattern).like("NAME", procedureNamePattern)
			.run("PROCEDURE_SCHEM, PROCEDURE_NAME, SPECIFIC_NAME");
	}

	/**
	 * One row per SYSPARMS parameter of a procedure. ROWTYPE P, B and O map to in, in-out and out,
	 * and any other code gives procedureColumnUnknown. PRECISION is the fixed precision or else
	 * the parameter's LENGTH, and every parameter is reported nullable.
	 */
	public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException {
		return new Query("SELECT CURRENT SERVER AS PROCEDURE_CAT, \"SCHEMA\" AS PROCEDURE_SCHEM, NAME AS PROCEDURE_NAME, "
			+ "PARMNAME AS COLUMN_NAME, CASE ROWTYPE WHEN 'P' THEN " + procedureColumnIn + " WHEN 'B' THEN " + procedureColumnInOut
			+ " WHEN 'O' THEN " + procedureColumnOut + " ELSE " + procedureColumnUnknown + " END AS COLUMN_TYPE, "
			+ typeCase("TYPENAME", 1, "" + Types.OTHER) + " AS DATA_TYPE, TYPENAME AS TYPE_NAME, " + typeCase("TYPENAME", 2, "LENGTH")
			+ " AS PRECISION, LENGTH, SCALE, " + typeCase("TYPENAME", 3, "NULL") + " AS RADIX, " + procedureNullable + " AS NULLABLE, "
			+ NAME + " AS REMARKS, " + NAME + " AS COLUMN_DEF, " + NUMBER + " AS SQL_DATA_TYPE, " + NUMBER + " AS SQL_DATETIME_SUB, "
			+ "LENGTH AS CHAR_OCTET_LENGTH, ORDINAL AS ORDINAL_POSITION, 'YES' AS IS_NULLABLE, SPECIFICNAME AS SPECIFIC_NAME "
			+ "FROM SYSIBM.SYSPARMS", "\"SCHEMA\"")
			.where("ROUTINETYPE = 'P'").like("\"SCHEMA\"", schemaPattern).like("NAME", procedureNamePattern)
			.like("PARMNAME", columnNamePattern).run("PROCEDURE_SCHEM, PROCEDURE_NAME, SPECIFIC_NAME, ORDINAL_POSITION");
	}

	/**
	 * Schema and table are matched exactly. Primary key columns are those with KEYSEQ above zero,
	 * and that number is KEY_SEQ. PK_NAME is looked up for each row from the type 'P' constraint
	 * of the same table in SYSTABCONST. Rows are ordered by column name.
	 */
	public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
		return new Query("SELECT CURRENT SERVER AS TABLE_CAT, C.TBCREATOR AS TABLE_SCHEM, C.TBNAME AS TABLE_NAME, C.NAME AS COLUMN_NAME, "
			+ "C.KEYSEQ AS KEY_SEQ, (SELECT K.CONSTNAME FROM SYSIBM.SYSTABCONST K WHERE K.TBCREATOR = C.TBCREATOR "
			+ "AND K.TBNAME = C.TBNAME AND K.TYPE = 'P') AS PK_NAME FROM SYSIBM.SYSCOLUMNS C", "C.TBCREATOR")
			.where("C.KEYSEQ > 0").is("C.TBCREATOR", schema).is("C.TBNAME", table).run("COLUMN_NAME");
	}

	/**
	 * Joins each SYSINDEXES row to its SYSKEYS columns, giving one row per key column. UNIQUERULE
	 * D gives NON_UNIQUE 1, and when unique is set those indexes are left out. NULLIF turns an
	 * ORDERING of R into NULL and keeps other codes. approximate is not used: CARDINALITY and
	 * PAGES come directly from FULLKEYCARDF and NLEAF.
	 */
	public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {
		return new Query("SELECT CURRENT SERVER AS TABLE_CAT, I.TBCREATOR AS TABLE_SCHEM, I.TBNAME AS TABLE_NAME, "
			+ "CASE I.UNIQUERULE WHEN 'D' THEN 1 ELSE 0 END AS NON_UNIQUE, I.CREATOR AS INDEX_QUALIFIER, I.NAME AS INDEX_NAME, "
			+ "CASE I.CLUSTERING WHEN 'Y' THEN " + tableIndexClustered + " ELSE " + tableIndexOther + " END AS TYPE, "
			+ "K.COLSEQ AS ORDINAL_POSITION, K.COLNAME AS COLUMN_NAME, NULLIF(K.ORDERING, 'R') AS ASC_OR_DESC, "
			+ "I.FULLKEYCARDF AS CARDINALITY, I.NLEAF AS PAGES, " + NAME + " AS FILTER_CONDITION "
			+ "FROM SYSIBM.SYSINDEXES I, SYSIBM.SYSKEYS K", "I.TBCREATOR")
			.where("K.IXCREATOR = I.CREATOR AND K.IXNAME = I.NAME").is("I.TBCREATOR", schema).is("I.TBNAME", table)
			.where(unique ? "I.UNIQUERULE <> 'D'" : null).run("NON_UNIQUE, TYPE, INDEX_NAME, ORDINAL_POSITION");
	}

	// Foreign keys, by their parent (referenced) table, their own table or both
	private ResultSet keys(String parentSchema, String parentTable, String foreignSchema, String foreignTable, String order) throws SQLException {
		// Each SYSRELS row is one relationship. SYSFOREIGNKEYS gives its columns, and SYSKEYS
		// gives the columns of the parent index named by IXOWNER and IXNAME. Equal COLSEQ pairs
		// the nth foreign column with the nth parent column, so a two-column key gives rows with
		// KEY_SEQ 1 and 2. UPDATE_RULE is always restrict. DELETERULE C, N and A map to cascade,
		// set null and no action, and others to restrict. Null names leave that side open, and the
		// search schema restricts R.CREATOR, the foreign side.
		return new Query("SELECT CURRENT SERVER AS PKTABLE_CAT, R.REFTBCREATOR AS PKTABLE_SCHEM, R.REFTBNAME AS PKTABLE_NAME, "
			+ "K.COLNAME AS PKCOLUMN_NAME, CURRENT SERVER AS FKTABLE_CAT, R.CREATOR AS FKTABLE_SCHEM, R.TBNAME AS FKTABLE_NAME, "
			+ "F.COLNAME AS FKCOLUMN_NAME, F.COLSEQ AS KEY_SEQ, " + importedKeyRestrict + " AS UPDATE_RULE, CASE R.DELETERULE WHEN 'C' THEN "
			+ importedKeyCascade + " WHEN 'N' THEN " + importedKeySetNull + " WHEN 'A' THEN " + importedKeyNoAction + " ELSE "
			+ importedKeyRestrict + " END AS DELETE_RULE, R.RELNAME AS FK_NAME, R.IXNAME AS PK_NAME, " + importedKeyNotDeferrable
			+ " AS DEFERRABILITY FROM SYSIBM.SYSRELS R, SYSIBM.SYSFOREIGNKEYS F, SYSIBM.SYSKEYS K", "R.CREATOR")
			.where("F.CREATOR = R.CREATOR AND F.TBNAME = R.TBNAME AND F.RELNAME = R.RELNAME")
			.where("K.IXCREATOR = R.IXOWNER AND K.IXNAME = R.IXNAME AND K.COLSEQ = F.COLSEQ")
			.is("R.REFTBCREATOR", parentSchema).is("R.REFTBNAME", parentTable).is("R.CREATOR", foreignSchema).is("R.TBNAME", foreignTable)
			.run(order);
	}

	/**
	 * The given table is the foreign side: these are the keys pointing from it to others.
	 */
	public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
		return keys(null, null, schema, table, "PKTABLE_SCHEM, PKTABLE_NAME, KEY_SEQ");
	}

	/**
	 * The given table is the parent side: these are the keys of other tables pointing to it.
	 */
	public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
		return keys(schema, table, null, null, "FKTABLE_SCHEM, FKTABLE_NAME, KEY_SEQ");
	}

	public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable,
		String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {
		// Both sides are fixed, and neither catalog argument is used.
		return keys(parentSchema, parentTable, foreignSchema, foreignTable, "FKTABLE_SCHEM, FKTABLE_NAME, KEY_SEQ");
	}

	/**
	 * A schema is listed only if it owns at least one SYSTABLES row, and DISTINCT removes repeats.
	 */
	public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
		return new Query("SELECT DISTINCT CREATOR AS TABLE_SCHEM, CURRENT SERVER AS TABLE_CATALOG FROM SYSIBM.SYSTABLES", "CREATOR")
			.like("CREATOR", schemaPattern).run("TABLE_SCHEM");
	}

	/**
	 * With no pattern every schema passes, limited only by the search schema.
	 */
	public ResultSet getSchemas() throws SQLException {
		return getSchemas(null, null);
	}

	/**
	 * One row from SYSDUMMY1: the location of the server this connection reaches.
	 */
	public ResultSet getCatalogs() throws SQLException {
		return new Query("SELECT CURRENT SERVER AS TABLE_CAT FROM SYSIBM.SYSDUMMY1", null).run(null);
	}

	/**
	 * Only types that some SYSTABLES row actually has appear.
	 */
	public ResultSet getTableTypes() throws SQLException {
		return new Query("SELECT DISTINCT " + TABLE_TYPE + " AS TABLE_TYPE FROM SYSIBM.SYSTABLES", null).run("TABLE_TYPE");
	}

	// One row a type of TYPES, each a SELECT on SYSDUMMY1
	public ResultSet getTypeInfo() throws SQLException {
		// Built as a UNION ALL of single-row SELECTs on SYSDUMMY1, with every value cast so all
		// branches have the same column types. The table name stays SYSIBM.SYSDUMMY1 whatever the
		// qualifier is.
		StringBuffer sql = new StringBuffer();
		for (int i = 0; i < TYPES.length; i++) {
			// DISTINCT has no precision and gets no row, so 19 of the 20 entries appear.
			if (TYPES[i][2] == null) continue;
			int type = ((Integer) TYPES[i][1]).intValue();
			// The character types, which include GRAPHIC, VARGRAPHIC and DBCLOB through their
			// Types values, are reported case sensitive and quoted.
			boolean text = type == Types.CHAR || type == Types.VARCHAR || type == Types.LONGVARCHAR || type == Types.CLOB;
			// '''' is the SQL literal for a single quote, so text and datetime types report a
			// quote as prefix and suffix, and the others report NULL.
			String quote = text || type == Types.DATE || type == Types.TIME || type == Types.TIMESTAMP ? "''''" : "NULL";
			// Long and LOB types report typePredChar (searchable only with LIKE), and all others
			// report typeSearchable.
			boolean lob = type == Types.LONGVARCHAR || type == Types.BLOB || type == Types.CLOB;
			// Only the first spelling is used, so INTEGER|INT reports INTEGER.
			String name = ((String) TYPES[i][0]).split("\\|")[0];
			// Example, the VARCHAR row: DATA_TYPE 12, PRECISION 32704, a quote as prefix and
			// suffix, CREATE_PARAMS LENGTH, CASE_SENSITIVE 1, MAXIMUM_SCALE 0, and NUM_PREC_RADIX
			// NULL because the null radix appends as null. For DECIMAL, MAXIMUM_SCALE equals its
			// precision, 31.
			sql.append(sql.length() == 0 ? "SELECT " : " UNION ALL SELECT ")
				.append("CAST('").append(name).append("' AS VARCHAR(128)) AS TYPE_NAME, CAST(").append(type).append(" AS INTEGER) AS DATA_TYPE, ")
				.append("CAST(").append(TYPES[i][2]).append(" AS INTEGER) AS PRECISION, CAST(").append(quote).append(" AS VARCHAR(128)) AS LITERAL_PREFIX, ")
				.append("CAST(").append(quote).append(" AS VARCHAR(128)) AS LITERAL_SUFFIX, CAST(")
				.append(TYPES[i][4] == null ? "NULL" : "'" + TYPES[i][4] + "'").append(" AS VARCHAR(128)) AS CREATE_PARAMS, ")
				.append("CAST(").append(typeNullable).append(" AS SMALLINT) AS NULLABLE, CAST(").append(text ? 1 : 0).append(" AS SMALLINT) AS CASE_SENSITIVE, ")
				.append("CAST(").append(lob ? typePredChar : typeSearchable).append(" AS SMALLINT) AS SEARCHABLE, CAST(0 AS SMALLINT) AS UNSIGNED_ATTRIBUTE, ")
				.append("CAST(0 AS SMALLINT) AS FIXED_PREC_SCALE, CAST(0 AS SMALLINT) AS AUTO_INCREMENT, ").append(NAME).append(" AS LOCAL_TYPE_NAME, ")
				.append("CAST(0 AS SMALLINT) AS MINIMUM_SCALE, CAST(").append(type == Types.DECIMAL ? TYPES[i][2] : "0").append(" AS SMALLINT) AS MAXIMUM_SCALE, ")
				.append(NUMBER).append(" AS SQL_DATA_TYPE, ").append(NUMBER).append(" AS SQL_DATETIME_SUB, CAST(").append(TYPES[i][3])
				.append(" AS INTEGER) AS NUM_PREC_RADIX FROM SYSIBM.SYSDUMMY1");
		}
		// The owner is null, so the search schema does not apply, and the ORDER BY sorts the whole
		// union.
		return new Query(sql.toString(), null).run("DATA_TYPE, TYPE_NAME");
	}

	public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
		// names becomes a derived table with one row per privilege. auth becomes a CASE that
		// picks, for that row's privilege, the matching SYSTABAUTH column, such as A.SELECTAUTH
		// for SELECT.
		StringBuffer names = new StringBuffer(), auth = new StringBuffer("CASE P.PRIVILEGE");
		for (int i = 0; i < PRIVILEGES.length; i++) {
			names.append(i == 0 ? "" : " UNION ALL ").append("SELECT '").append(PRIVILEGES[i]).append("' AS PRIVILEGE FROM SYSIBM.SYSDUMMY1");
			auth.append(" WHEN '").append(PRIVILEGES[i]).append("' THEN A.").append(PRIVILEGES[i]).append("AUTH");
		}
		auth.append(" END");
		// Crossing each SYSTABAUTH row with P and keeping the rows whose chosen column is Y or G
		// gives one row per privilege held. Example: a grant with SELECTAUTH G and UPDATEAUTH Y
		// yields SELECT with IS_GRANTABLE YES and UPDATE with NO. The auth CASE appears in both
		// the select list and the WHERE.
		return new Query("SELECT CURRENT SERVER AS TABLE_CAT, A.TCREATOR AS TABLE_SCHEM, A.TTNAME AS TABLE_NAME, A.GRANTOR, A.GRANTEE, "
			+ "RTRIM(P.PRIVILEGE) AS PRIVILEGE, CASE " + auth + " WHEN 'G' THEN 'YES' ELSE 'NO' END AS IS_GRANTABLE "
			+ "FROM SYSIBM.SYSTABAUTH A, (" + names + ") AS P", "A.TCREATOR")
			.where(auth + " IN ('Y', 'G')").like("A.TCREATOR", schemaPattern).like("A.TTNAME", tableNamePattern)
			.run("TABLE_SCHEM, TABLE_NAME, PRIVILEGE");
	}

	/**
	 * A SYSCOLAUTH privilege of R is reported as REFERENCES and any other as UPDATE, and
	 * IS_GRANTABLE is always null. Schema and table are exact, while the column name is a pattern.
	 */
	public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException {
		return new Query("SELECT CURRENT SERVER AS TABLE_CAT, CREATOR AS TABLE_SCHEM, TNAME AS TABLE_NAME, COLNAME AS COLUMN_NAME, "
			+ "GRANTOR, GRANTEE, CASE PRIVILEGE WHEN 'R' THEN 'REFERENCES' ELSE 'UPDATE' END AS PRIVILEGE, " + NAME
			+ " AS IS_GRANTABLE FROM SYSIBM.SYSCOLAUTH", "CREATOR")
			.is("CREATOR", schema).is("TNAME", table).like("COLNAME", columnNamePattern).run("COLUMN_NAME, PRIVILEGE");
	}

	// Columns of a table that meet a condition, in the form of getBestRowIdentifier and getVersionColumns
	private ResultSet rowColumns(String schema, String table, String scope, String condition) throws SQLException {
		// scope is the SQL for SCOPE, condition picks the columns, and schema and table are exact.
		// Types and sizes are worked out as in getColumns. Every column is reported as not a
		// pseudo column, and rows follow COLNO.
		return new Query("SELECT " + scope + " AS SCOPE, NAME AS COLUMN_NAME, " + typeCase("COLTYPE", 1, "" + Types.OTHER)
			+ " AS DATA_TYPE, TYPENAME AS TYPE_NAME, " + typeCase("COLTYPE", 2, COLUMN_LENGTH) + " AS COLUMN_SIZE, " + NUMBER
			+ " AS BUFFER_LENGTH, SCALE AS DECIMAL_DIGITS, " + bestRowNotPseudo + " AS PSEUDO_COLUMN FROM SYSIBM.SYSCOLUMNS", "TBCREATOR")
			.where(condition).is("TBCREATOR", schema).is("TBNAME", table).run("COLNO");
	}

	// The primary key identifies a row for as long as the session lasts
	public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException {
		// scope and nullable are not used. The primary key columns always come back with SCOPE
		// bestRowSession, and a table without a primary key gives no rows.
		return rowColumns(schema, table, "" + bestRowSession, "KEYSEQ > 0");
	}

	// Row change timestamps are the columns the server updates whenever a row changes
	public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
		// SCOPE is null here. DEFAULT E or F picks the columns, the ones getColumns marks as
		// generated but not auto-increment.
		return rowColumns(schema, table, "CAST(NULL AS SMALLINT)", "\"DEFAULT\" IN ('E', 'F')");
	}

	// DB2 user-defined types are distinct types
	public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException {
		// The int[] is boxed into Integer[] because Query.in takes objects. A null array stays
		// null, so no type filter is added.
		Integer[] list = null;
		if (types != null) {
			list = new Integer[types.length];
			for (int i = 0; i < types.length; i++) list[i] = Integer.valueOf(types[i]);
		}
		// DATA_TYPE is always the DISTINCT constant, and BASE_TYPE comes from SOURCETYPE through
		// typeCase. The filter compares that constant with the list: a list containing DISTINCT,
		// or no list, returns all matches, and a list without it, or an empty one, returns no
		// rows.
		return new Query("SELECT CURRENT SERVER AS TYPE_CAT, \"SCHEMA\" AS TYPE_SCHEM, NAME AS TYPE_NAME, " + NAME + " AS CLASS_NAME, "
			+ Types.DISTINCT + " AS DATA_TYPE, REMARKS, " + typeCase("SOURCETYPE", 1, "" + Types.OTHER) + " AS BASE_TYPE "
			+ "FROM SYSIBM.SYSDATATYPES", "\"SCHEMA\"")
			.like("\"SCHEMA\"", schemaPattern).like("NAME", typeNamePattern).in("" + Types.DISTINCT, list)
			.run("TYPE_SCHEM, TYPE_NAME");
	}

	// ------------------------------------------------------------------ product and driver

	public String getDatabaseProductName() throws SQLException {
		// A null product id is treated as empty so startsWith cannot fail. PRODUCTS is walked two
		// entries at a time, prefix then name. Example: DSN09015 starts with DSN and gives DB2 for
		// z/OS, while an unknown or missing id gives DB2.
		String id = connection.productId == null ? "" : connection.productId;
		for (int i = 0; i < PRODUCTS.length; i += 2)
			if (id.startsWith(PRODUCTS[i])) return PRODUCTS[i + 1];
		return "DB2";
	}

	// The server's release level (SRVRLSLV), else its product id, such as DSN09015
	public String getDatabaseProductVersion() throws SQLException {
		// The release level is trimmed. If it is null or blank, the raw product id is returned
		// instead, and that may itself be null.
		String release = connection.serverReleaseLevel == null ? "" : connection.serverReleaseLevel.trim();
		return release.length() > 0 ? release : connection.productId;
	}

	// The product id ends in vvrrm: version, release, modification
	public int getDatabaseMajorVersion() throws SQLException { return connection.serverVersion / 1000; }
	/**
	 * Example: for serverVersion 9015, getDatabaseMajorVersion gives 9015 / 1000 = 9 and this
	 * gives 9015 / 10 = 901, then 901 % 100 = 1. The final modification digit is dropped.
	 */
	public int getDatabaseMinorVersion() throws SQLException { return connection.serverVersion / 10 % 100; }

	public String getDriverName() throws SQLException { return "HIT JDBC/DB2"; }
	/**
	 * Example: a driver at 1.2 reports "1.2 build " followed by Db2Driver.buildVersion.
	 */
	public String getDriverVersion() throws SQLException { return driver.getMajorVersion() + "." + driver.getMinorVersion() + " build " + Db2Driver.buildVersion; }
	public int getDriverMajorVersion() { return driver.getMajorVersion(); }
	public int getDriverMinorVersion() { return driver.getMinorVersion(); }
	/**
	 * JDBC 4.0, with getJDBCMinorVersion below.
	 */
	public int getJDBCMajorVersion() throws SQLException { return 4; }
	public int getJDBCMinorVersion() throws SQLException { return 0; }

	public String getURL() throws SQLException { return connection.url; }
	public String getUserName() throws SQLException { return connection.user; }
	public Connection getConnection() throws SQLException { return connection; }
	/**
	 * Asks the connection on each call rather than keeping a value here.
	 */
	public boolean isReadOnly() throws SQLException { return connection.isReadOnly(); }

	// ------------------------------------------------------------------ what the driver does

	public boolean supportsTransactions() throws SQLException { return true; }
	/**
	 * The connection's current isolation field, converted by its toIsolationLevel into a
	 * java.sql.Connection level.
	 */
	public int getDefaultTransactionIsolation() throws SQLException { return connection.toIsolationLevel(connection.transactionIsolation); }

	// The levels that have a package to run under
	public boolean supportsTransactionIsolationLevel(int level) throws SQLException {
		// Probes HitStatement.toIsolationCode: a level it maps is supported, and the SQLException
		// it throws for any other level becomes false.
		try {
			HitStatement.toIsolationCode(level);
			return true;
		} catch (SQLException e) {
			return false;
		}
	}

	public boolean supportsBatchUpdates() throws SQLException { return true; }
	public boolean supportsSavepoints() throws SQLException { return true; }
	public boolean supportsNamedParameters() throws SQLException { return false; }
	public boolean supportsMultipleOpenResults() throws SQLException { return false; }
	/**
	 * Generated keys are not offered, so generatedKeyAlwaysReturned is false as well.
	 */
	public boolean supportsGetGeneratedKeys() throws SQLException { return false; }
	public boolean generatedKeyAlwaysReturned() throws SQLException { return false; }
	public boolean supportsStatementPooling() throws SQLException { return false; }
	public boolean supportsStoredProcedures() throws SQLException { return true; }
	public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException { return false; }
	public boolean supportsMultipleResultSets() throws SQLException { return true; }
	public boolean supportsMultipleTransactions() throws SQLException { return true; }
	public boolean autoCommitFailureClosesAllResultSets() throws SQLException { return false; }

	// Sensitive scrolling and updating need the server support HitStatement checks (version8OrLater);
	// an insensitive cursor cannot be updated
	public boolean supportsResultSetType(int type) throws SQLException {
		// Example: TYPE_SCROLL_SENSITIVE is true only when connection.version8OrLater is set,
		// forward-only and insensitive are always true, and any other value is false.
		return type == ResultSet.TYPE_FORWARD_ONLY || type == ResultSet.TYPE_SCROLL_INSENSITIVE
			|| (type == ResultSet.TYPE_SCROLL_SENSITIVE && connection.version8OrLater);
	}

	public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException {
		// Read-only goes with every supported type. Updatable needs the version flag and a type
		// other than insensitive: (TYPE_FORWARD_ONLY, CONCUR_UPDATABLE) is true on such a server,
		// while (TYPE_SCROLL_INSENSITIVE, CONCUR_UPDATABLE) never is.
		return supportsResultSetType(type) && (concurrency == ResultSet.CONCUR_READ_ONLY
			|| (concurrency == ResultSet.CONCUR_UPDATABLE && connection.version8OrLater && type != ResultSet.TYPE_SCROLL_INSENSITIVE));
	}

	// updateRow keeps the new values in the row and deleteRow leaves a hole
	public boolean ownUpdatesAreVisible(int type) throws SQLException { return supportsResultSetConcurrency(type, ResultSet.CONCUR_UPDATABLE); }
	/**
	 * Deletes follow the same rule as updates: visible wherever an updatable cursor of that type
	 * is possible.
	 */
	public boolean ownDeletesAreVisible(int type) throws SQLException { return supportsResultSetConcurrency(type, ResultSet.CONCUR_UPDATABLE); }
	/**
	 * Own inserts and all changes by others are reported invisible, and no change is reported as
	 * detected through rowUpdated, rowDeleted or rowInserted.
	 */
	public boolean ownInsertsAreVisible(int type) throws SQLException { return false; }
	public boolean othersUpdatesAreVisible(int type) throws SQLException { return false; }
	public boolean othersDeletesAreVisible(int type) throws SQLException { return false; }
	public boolean othersInsertsAreVisible(int type) throws SQLException { return false; }
	public boolean updatesAreDetected(int type) throws SQLException { return false; }
	public boolean deletesAreDetected(int type) throws SQLException { return false; }
	public boolean insertsAreDetected(int type) throws SQLException { return false; }

	public boolean supportsResultSetHoldability(int holdability) throws SQLException {
		// Both standard holdabilities are accepted, and any other int is not.
		return holdability == ResultSet.HOLD_CURSORS_OVER_COMMIT || holdability == ResultSet.CLOSE_CURSORS_AT_COMMIT;
	}

	/**
	 * The connection's current holdability, read on each call.
	 */
	public int getResultSetHoldability() throws SQLException { return connection.getHoldability(); }
	public boolean supportsOpenCursorsAcrossCommit() throws SQLException { return true; }
	public boolean supportsOpenCursorsAcrossRollback() throws SQLException { return false; }
	public boolean supportsOpenStatementsAcrossCommit() throws SQLException { return true; }
	public boolean supportsOpenStatementsAcrossRollback() throws SQLException { return true; }
	public boolean supportsPositionedDelete() throws SQLException { return true; }
	public boolean supportsPositionedUpdate() throws SQLException { return true; }
	public boolean supportsSelectForUpdate() throws SQLException { return true; }
	public boolean locatorsUpdateCopy() throws SQLException { return true; }
	public RowIdLifetime getRowIdLifetime() throws SQLException { return RowIdLifetime.ROWID_UNSUPPORTED; }
	/**
	 * SQLSTATE values are reported in the SQL standard's form.
	 */
	public int getSQLStateType() throws SQLException { return sqlStateSQL; }

	// ------------------------------------------------------------------ the SQL of DB2

	public boolean allProceduresAreCallable() throws SQLException { return false; }
	public boolean allTablesAreSelectable() throws SQLException { return false; }
	/**
	 * Nulls sort as the highest value, so they come last ascending and first descending, and only
	 * this one of the four is true.
	 */
	public boolean nullsAreSortedHigh() throws SQLException { return true; }
	public boolean nullsAreSortedLow() throws SQLException { return false; }
	public boolean nullsAreSortedAtStart() throws SQLException { return false; }
	public boolean nullsAreSortedAtEnd() throws SQLException { return false; }
	public boolean usesLocalFiles() throws SQLException { return false; }
	public boolean usesLocalFilePerTable() throws SQLException { return false; }
	public boolean supportsMixedCaseIdentifiers() throws SQLException { return false; }
	/**
	 * Unquoted identifiers are stored in upper case. Quoted ones keep their case, which is why
	 * supportsMixedCaseQuotedIdentifiers is true.
	 */
	public boolean storesUpperCaseIdentifiers() throws SQLException { return true; }
	public boolean storesLowerCaseIdentifiers() throws SQLException { return false; }
	public boolean storesMixedCaseIdentifiers() throws SQLException { return false; }
	public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException { return true; }
	public boolean storesUpperCaseQuotedIdentifiers() throws SQLException { return false; }
	public boolean storesLowerCaseQuotedIdentifiers() throws SQLException { return false; }
	public boolean storesMixedCaseQuotedIdentifiers() throws SQLException { return false; }
	/**
	 * The same double quote the catalog queries put around NULLS, DEFAULT and SCHEMA.
	 */
	public String getIdentifierQuoteString() throws SQLException { return "\""; }

	// DB2 reserved words that SQL:2003 does not reserve
	public String getSQLKeywords() throws SQLException {
		// A single comma-separated list with no spaces.
		return "AUDIT,BUFFERPOOL,CAPTURE,CCSID,CLUSTER,COLLECTION,DATABASE,DAYS,DSSIZE,EDITPROC,ERASE,EXCLUSIVE,FIELDPROC,"
			+ "HOURS,LOCKSIZE,MICROSECONDS,MINUTES,MONTHS,NUMPARTS,OBID,OPTIMIZATION,PACKAGE,PART,PIECESIZE,PLAN,PRIQTY,"
			+ "PROGRAM,SECONDS,SECQTY,STOGROUP,SYNONYM,TABLESPACE,VALIDPROC,VOLUMES,YEARS";
	}

	// nativeSQL passes {fn ...} through, so these are the functions DB2 has under the escape's names
	public String getNumericFunctions() throws SQLException {
		// Comma-separated names, as JDBC expects.
		return "ABS,ACOS,ASIN,ATAN,ATAN2,CEILING,COS,DEGREES,EXP,FLOOR,LOG10,MOD,POWER,RADIANS,RAND,ROUND,SIGN,SIN,SQRT,TAN,TRUNCATE";
	}

	public String getStringFunctions() throws SQLException {
		return "CONCAT,INSERT,LCASE,LEFT,LENGTH,LOCATE,LTRIM,REPEAT,REPLACE,RIGHT,RTRIM,SPACE,UCASE";
	}

	/**
	 * IFNULL is the only system function listed.
	 */
	public String getSystemFunctions() throws SQLException { return "IFNULL"; }

	public String getTimeDateFunctions() throws SQLException {
		return "DAYOFWEEK,DAYOFYEAR,HOUR,MINUTE,MONTH,QUARTER,SECOND,WEEK,YEAR";
	}

	/**
	 * Matches the ESCAPE '\' that every Query.like adds. A caller escaping _ or % with this string
	 * in a catalog pattern therefore gets a literal match.
	 */
	public String getSearchStringEscape() throws SQLException { return "\\"; }
	/**
	 * Characters allowed in unquoted names besides letters, digits and underscore.
	 */
	public String getExtraNameCharacters() throws SQLException { return "@#$"; }
	public boolean supportsAlterTableWithAddColumn() throws SQLException { return true; }
	public boolean supportsAlterTableWithDropColumn() throws SQLException { return false; }
	public boolean supportsColumnAliasing() throws SQLException { return true; }
	public boolean nullPlusNonNullIsNull() throws SQLException { return true; }
	/**
	 * No CONVERT support is claimed, for any pair of types.
	 */
	public boolean supportsConvert() throws SQLException { return false; }
	public boolean supportsConvert(int fromType, int toType) throws SQLException { return false; }
	public boolean supportsTableCorrelationNames() throws SQLException { return true; }
	public boolean supportsDifferentTableCorrelationNames() throws SQLException { return false; }
	public boolean supportsExpressionsInOrderBy() throws SQLException { return true; }
	public boolean supportsOrderByUnrelated() throws SQLException { return true; }
	public boolean supportsGroupBy() throws SQLException { return true; }
	public boolean supportsGroupByUnrelated() throws SQLException { return true; }
	public boolean supportsGroupByBeyondSelect() throws SQLException { return true; }
	public boolean supportsLikeEscapeClause() throws SQLException { return true; }
	public boolean supportsNonNullableColumns() throws SQLException { return true; }
	public boolean supportsMinimumSQLGrammar() throws SQLException { return true; }
	public boolean supportsCoreSQLGrammar() throws SQLException { return true; }
	public boolean supportsExtendedSQLGrammar() throws SQLException { return false; }
	public boolean supportsANSI92EntryLevelSQL() throws SQLException { return true; }
	public boolean supportsANSI92IntermediateSQL() throws SQLException { return false; }
	public boolean supportsANSI92FullSQL() throws SQLException { return false; }
	public boolean supportsIntegrityEnhancementFacility() throws SQLException { return true; }
	public boolean supportsOuterJoins() throws SQLException { return true; }
	public boolean supportsFullOuterJoins() throws SQLException { return true; }
	public boolean supportsLimitedOuterJoins() throws SQLException { return true; }
	public boolean supportsSubqueriesInComparisons() throws SQLException { return true; }
	public boolean supportsSubqueriesInExists() throws SQLException { return true; }
	public boolean supportsSubqueriesInIns() throws SQLException { return true; }
	public boolean supportsSubqueriesInQuantifieds() throws SQLException { return true; }
	public boolean supportsCorrelatedSubqueries() throws SQLException { return true; }
	public boolean supportsUnion() throws SQLException { return true; }
	public boolean supportsUnionAll() throws SQLException { return true; }
	public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException { return true; }
	public boolean supportsDataManipulationTransactionsOnly() throws SQLException { return false; }
	public boolean dataDefinitionCausesTransactionCommit() throws SQLException { return false; }
	public boolean dataDefinitionIgnoredInTransactions() throws SQLException { return false; }

	// Schemas qualify every object; the catalog, a location, only data manipulation
	public String getSchemaTerm() throws SQLException { return "schema"; }
	/**
	 * The catalog, reported as a location, comes first in a name and is followed by a dot, as in
	 * location.schema.table. Only data manipulation is said to accept it.
	 */
	public String getProcedureTerm() throws SQLException { return "stored procedure"; }
	public String getCatalogTerm() throws SQLException { return "location"; }
	public boolean isCatalogAtStart() throws SQLException { return true; }
	public String getCatalogSeparator() throws SQLException { return "."; }
	public boolean supportsSchemasInDataManipulation() throws SQLException { return true; }
	public boolean supportsSchemasInProcedureCalls() throws SQLException { return true; }
	public boolean supportsSchemasInTableDefinitions() throws SQLException { return true; }
	public boolean supportsSchemasInIndexDefinitions() throws SQLException { return true; }
	public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException { return true; }
	public boolean supportsCatalogsInDataManipulation() throws SQLException { return true; }
	public boolean supportsCatalogsInProcedureCalls() throws SQLException { return false; }
	public boolean supportsCatalogsInTableDefinitions() throws SQLException { return false; }
	public boolean supportsCatalogsInIndexDefinitions() throws SQLException { return false; }
	public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException { return false; }

	// No limit, or none known
	public int getMaxBinaryLiteralLength() throws SQLException { return 0; }
	public int getMaxCharLiteralLength() throws SQLException { return 0; }
	public int getMaxColumnNameLength() throws SQLException { return 0; }
	public int getMaxColumnsInGroupBy() throws SQLException { return 0; }
	public int getMaxColumnsInIndex() throws SQLException { return 0; }
	public int getMaxColumnsInOrderBy() throws SQLException { return 0; }
	public int getMaxColumnsInSelect() throws SQLException { return 0; }
	public int getMaxColumnsInTable() throws SQLException { return 0; }
	public int getMaxConnections() throws SQLException { return 0; }
	public int getMaxCursorNameLength() throws SQLException { return 0; }
	public int getMaxIndexLength() throws SQLException { return 0; }
	public int getMaxSchemaNameLength() throws SQLException { return 0; }
	public int getMaxProcedureNameLength() throws SQLException { return 0; }
	public int getMaxCatalogNameLength() throws SQLException { return 0; }
	public int getMaxRowSize() throws SQLException { return 0; }
	/**
	 * LOB columns are not counted in the (unknown) row size.
	 */
	public boolean doesMaxRowSizeIncludeBlobs() throws SQLException { return false; }
	public int getMaxStatementLength() throws SQLException { return 0; }
	public int getMaxStatements() throws SQLException { return 0; }
	public int getMaxTableNameLength() throws SQLException { return 0; }
	public int getMaxTablesInSelect() throws SQLException { return 0; }
	public int getMaxUserNameLength() throws SQLException { return 0; }

	// ------------------------------------------------------------------ not supported

	public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException {
		// Each unsupported method throws SQLFeatureNotSupportedException naming itself, rather
		// than returning an empty result set.
		throw new SQLFeatureNotSupportedException("getSuperTypes() is not supported");
	}

	public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
		throw new SQLFeatureNotSupportedException("getSuperTables() is not supported");
	}

	public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException {
		throw new SQLFeatureNotSupportedException("getAttributes() is not supported");
	}

	public ResultSet getClientInfoProperties() throws SQLException {
		throw new SQLFeatureNotSupportedException("getClientInfoProperties() is not supported");
	}

	public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException {
		throw new SQLFeatureNotSupportedException("getFunctions() is not supported");
	}

	public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException {
		throw new SQLFeatureNotSupportedException("getFunctionColumns() is not supported");
	}

	public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
		throw new SQLFeatureNotSupportedException("getPseudoColumns() is not supported");
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		// Only this object can be unwrapped: any interface it implements, such as
		// DatabaseMetaData, returns it cast, and anything else throws.
		if (iface.isInstance(this)) return iface.cast(this);
		throw new SQLException("Not a wrapper for " + iface);
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		// True exactly when unwrap would succeed for the same class.
		return iface.isInstance(this);
	}
}
