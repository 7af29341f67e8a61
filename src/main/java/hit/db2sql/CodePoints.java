/*
 * Names and type rules of the DRDA protocol: the DDM code points this driver sends and reads,
 * the XA return values of SYNCCRD replies, and the DRDA types of JDBC types and LOBs.
 */
package hit.db2sql;

import java.sql.Types;
import java.util.HashMap;

class CodePoints {

	/** DDM code points (hex) and their names, as DRDA defines them. */
	private static final String CODE_POINTS =
		"000C CODPNT,0010 FDODSC,002F TYPDEFNAM,0035 TYPDEFOVR,1041 EXCSAT,1055 SYNCCTL,106D ACCSEC,"
		+ "106E SECCHK,106F SYNCLOG,1070 CNNTKN,112E PRDID,113F PRCCNVCD,1147 SRVCLSNM,1149 SVRCOD,"
		+ "114A SYNERRCD,1153 SRVDGN,115A SRVRLSLV,115E EXTNAM,116D SRVNAM,1184 LOGNAM,1185 LOGTSTMP,"
		+ "1187 SYNCTYPE,119C CCSIDSBC,119D CCSIDDBC,119E CCSIDMBC,11A0 USRID,11A1 PASSWORD,"
		+ "11A2 SECMEC,11A4 SECCHKCD,11AA UOWID,11AC UOWSTATE,11DC SECTKN,11DD TCPHOST,"
		+ "11DE NEWPASSWORD,11E8 IPADDR,11EA RSYNCTYP,1219 SECCHKRM,1248 SYNCCRD,124C SYNTAXRM,"
		+ "1250 CMDNSPRM,1252 VALNSPRM,1253 OBJNSPRM,126D SYNCRRD,1403 AGENT,1404 MGRLVLLS,1440 SECMGR,"
		+ "1443 EXCSATRD,146C EXTDTA,1474 CMNTCPIP,147A FDODTA,14AC ACCSECRD,14C0 SYNCPTMGR,"
		+ "14C1 RSYNCMGR,14CC CCSIDMGR,1904 XARETVAL,1905 PRPHRCLST,1913 CCSIDXML,1C01 XAMGR,"
		+ "2001 ACCRDB,2002 BGNBND,2004 BNDSQLSTT,2005 CLSQRY,2006 CNTQRY,2008 DSCSQLSTT,"
		+ "2009 ENDBND,200A EXCSQLIMM,200B EXCSQLSTT,200C OPNQRY,200D PRPSQLSTT,200E RDBCMM,"
		+ "200F RDBRLLBCK,2102 QRYPRCTYP,2103 RDBINTTKN,210F RDBACCCL,2110 RDBNAM,2112 PKGNAMCT,"
		+ "2113 PKGNAMCSN,2114 QRYBLKSZ,2116 RTNSQLDA,2125 PKGDFTCST,2132 QRYBLKCTL,2135 CRRTKN,"
		+ "2141 MAXBLKEXT,2146 TYPSQLDA,2149 QRYATTSCR,2150 QRYATTUPD,2156 QRYROWSET,2157 QRYATTSNS,"
		+ "215B QRYINSID,215F QRYOPTVAL,2201 ACCRDBRM,2205 OPNQRYRM,220B ENDQRYRM,220C ENDUOWRM,"
		+ "2211 RDBNFNRM,2212 OPNQFLRM,2213 SQLERRRM,2218 RDBUPDRM,2219 RSLSETRM,2407 SQLAM,"
		+ "2408 SQLCARD,240B SQLCINRD,240E SQLRSLRD,240F RDB,2411 SQLDARD,2412 SQLDTA,2413 SQLDTARD,"
		+ "2414 SQLSTT,2415 OUTOVR,2419 SQLSTTVRB,241A QRYDSC,241B QRYDTA,244E SRVLST,244F SRVPRTY,"
		+ "2450 SQLATTR";

	/** XA return values and their names. */
	private static final String XA_RETURNS =
		"0 XA_OK,3 XA_RDONLY,4 XA_RETRY,5 XA_HEURMIX,6 XA_HEURRB,7 XA_HEURCOM,8 XA_HEURHAZ,"
		+ "9 XA_NOMIGRATE,100 XA_RBROLLBACK,101 XA_RBCOMMFAIL,102 XA_RBDEADLOCK,103 XA_RBINTEGRITY,"
		+ "104 XA_RBOTHER,105 XA_RBPROTO,106 XA_RBTIMEOUT,107 XA_RBTRANSIENT,-2 XAER_ASYNC,"
		+ "-3 XAER_RMERR,-4 XAER_NOTA,-5 XAER_INVAL,-6 XAER_PROTO,-7 XAER_RMFAIL,-8 XAER_DUPID,"
		+ "-9 XAER_OUTSIDE";

	private static final HashMap<Integer, String> names = parse(CODE_POINTS, 16);
	private static final HashMap<Integer, String> xaNames = parse(XA_RETURNS, 10);

	private static HashMap<Integer, String> parse(String table, int radix) {
		HashMap<Integer, String> map = new HashMap<Integer, String>();
		for (String item : table.split(",")) {
			int blank = item.indexOf(' ');
			map.put(Integer.parseInt(item.substring(0, blank), radix), item.substring(blank + 1));
		}
		return map;
	}

	/** The DDM name of a code point, or "UNKNOWN". */
	static String describe(int codePoint) {
		String name = names.get(codePoint);
		return name == null ? "UNKNOWN" : name;
	}

	/** The name of an XA return value, or "UNKNOWN". */
	static String xaReturnDescription(int value) {
		String name = xaNames.get(value);
		return name == null ? "UNKNOWN" : name;
	}

	/** True for the DRDA LOB types BLOB, CLOB, DBCLOB and mixed CLOB (0xC8-0xCF). */
	static boolean isLobType(int drdaType) {
		return drdaType >= 200 && drdaType <= 207;
	}

	/** The nullable DRDA type for a java.sql.Types value; 0 when there is none. */
	static int toDrdaType(int jdbcType) {
		switch (jdbcType) {
		case Types.BIT:
		case Types.BOOLEAN:
		case Types.TINYINT:
		case Types.SMALLINT:
			return 0x05;
		case Types.INTEGER:
			return 0x03;
		case Types.BIGINT:
			return 0x17;
		case Types.REAL:
			return 0x0D;
		case Types.FLOAT:
		case Types.DOUBLE:
			return 0x0B;
		case Types.DECIMAL:
			return 0x0F;
		case Types.NUMERIC:
			return 0x11;
		case Types.DATE:
			return 0x21;
		case Types.TIME:
			return 0x23;
		case Types.TIMESTAMP:
			return 0x25;
		case Types.BINARY:
			return 0x27;
		case Types.VARBINARY:
			return 0x29;
		case Types.LONGVARBINARY:
			return 0x2B;
		case Types.CHAR:
			return 0x31;
		case Types.VARCHAR:
			return 0x33;
		case Types.LONGVARCHAR:
			return 0x35;
		case Types.BLOB:
			return 0xC9;
		case Types.CLOB:
			return 0xCB;
		default:
			return 0;
		}
	}

	/**
	 * The type an output override (OUTOVR) gives a column of this DRDA type: a LOB is returned
	 * through its 4-byte locator (BLOB 0x18, CLOB 0x1A, DBCLOB 0x1C, plus one when nullable); any
	 * other type stays as it is.
	 */
	static int toFdocaType(int drdaType) {
		if (!isLobType(drdaType))
			return drdaType;
		int lob = (drdaType - 200) & 0x06;
		return 0x18 + (lob == 6 ? 2 : lob) + (drdaType & 1);
	}
}
