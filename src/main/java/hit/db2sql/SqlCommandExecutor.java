/*
 * Sets up and ends sessions on a database connection through the request writer and reply reader
 * inherited from HitStatement. connect is the main path: it sends EXCSAT and ACCSEC in one request
 * and checks the server's security reply. It then sends the login (credentials, ACCRDB and, under
 * XA, SYNCCTL), settles the CCSID, and either binds the configured static SQL or checks the
 * package. connect, endTransaction and startSession each open the streams, write requests, read
 * each reply with replyReader.readNext and close the streams in finally. The securityMechanism
 * field chosen during the attribute exchange carries over to the compatibility check and the
 * login.
 */
package hit.db2sql;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Vector;

import javax.crypto.spec.IvParameterSpec;

class SqlCommandExecutor extends HitStatement
{
	private boolean autoCommit = true;
	/**
	 * Mechanism code actually offered to the server: exchangeAttributes sets it and may turn 7, 9
	 * or 13 into 10, and connect's compatibility check and sendLogin read it afterwards, so
	 * exchangeAttributes must run first.
	 */
	private int securityMechanism;

	// =================================================================
	//
	// Constructor.
	//
	// =================================================================

	SqlCommandExecutor(Db2Connection connection) throws SQLException
	{
		super(connection);
	}

	// =================================================================
	//
	// Instance methods.
	//
	// =================================================================

	synchronized void connect(ConnectionInfo info) throws SQLException
	{
		// Both credentials must be non-empty before any traffic is sent; a null userId or password
		// would fail here with NullPointerException rather than SQLException.
		if(connection.userId.length() == 0)
			throw new SQLException("[CONNECT] \"user\" must be specified");

		if(connection.password.length() == 0)
			throw new SQLException("[CONNECT] \"password\" must be specified");

		try
		{
			// the timeout reaches the socket when the streams are opened
			if(connection.connectionTimeout > 0)
				setQueryTimeout(connection.connectionTimeout);

			// The streams stay open for the whole handshake and are closed in finally whatever the
			// outcome.
			openStreams();

			// A cursor of zero means none is allocated yet, so a repeated connect keeps the one it
			// already has.
			if(cursor == 0)
				cursor = connection.allocateCursor();

			exchangeAttributes();
			// The checks below read connection.securityCheckCode and serverSecurityMechanisms
			// after this readNext has consumed the reply to EXCSAT and ACCSEC.
			replyReader.readNext();

			// At this stage check code 1 means the requested mechanism was refused, and the
			// message lists what the server offers; any other nonzero code is reported as unknown.
			if(connection.securityCheckCode != 0)
			{
				String supported = securityMechanismNames(connection.serverSecurityMechanisms);

				if(connection.securityCheckCode != 1)
					throw new Db2SqlException(new StringBuffer().append("Unknown SECCKHCOD: ").append(connection.securityCheckCode).toString());
				else
					throw new Db2SqlException(new StringBuffer().append("Specified security_mechanism is not compatible with current setting of the server. Supported by server: (").append(supported).append(")").toString());
			}

			if(connection.serverSecurityMechanisms != null)
			{
				int i;

				// Linear search with an empty body: i stops at the first match or at the array
				// length. Example: server list {3, 9} and mechanism 7 leave i at 2, so the error
				// below is thrown; a null list skips the check altogether.
				for(i=0; (i<connection.serverSecurityMechanisms.length) && (securityMechanism != connection.serverSecurityMechanisms[i]); i++);

				if(i == connection.serverSecurityMechanisms.length)
				{
					String supported = securityMechanismNames(connection.serverSecurityMechanisms);
					throw new Db2SqlException(new StringBuffer().append("Specified security_mechanism is not compatible with current setting of the server. Supported by server: (").append(supported).append(")").toString());
				}
			}

			sendLogin();
			// This readNext covers the login reply, and securityCheckCode is read again below, now
			// for the credential check.
			replyReader.readNext();

			// End of data right after the login is reported as an unknown database name, using the
			// trimmed rdbName.
			if(replyReader.isEndOfData())
				throw new SQLException(new StringBuffer().append("[CONNECT] Specified rdbname \"").append(connection.rdbName.trim()).append("\" not found").toString());

			// Codes 0, 7 and 9 let the login go on; 19, 15, 14, 20 and 21 get their own messages
			// and any other code falls back to a generic one, all carrying 08001 and 30082.
			if(connection.securityCheckCode != 0 && connection.securityCheckCode != 7 && connection.securityCheckCode != 9)
			{
				if(connection.securityCheckCode == 19)
					throw new Db2SqlException("Invalid Userid", "08001", 30082);

				if(connection.securityCheckCode == 15)
					throw new Db2SqlException("Invalid Password", "08001", 30082);

				if(connection.securityCheckCode == 14)
					throw new Db2SqlException("Expired Password", "08001", 30082);

				if(connection.securityCheckCode == 20)
					throw new Db2SqlException("Revoked Userid", "08001", 30082);

				if(connection.securityCheckCode == 21)
					throw new Db2SqlException("Invalid New Password", "08001", 30082);

				throw new Db2SqlException("Invalid Userid or Password", "08001", 30082);
			}

			// A set result flag after the login counts as a failure, with the server message
			// appended.
			if(replyReader.isResultEnabled())
				throw new SQLException(new StringBuffer().append("[CONNECT] Failed to connect to database. ").append(replyReader.getMessage()).toString());

			//
			// If client did not specify a CCSID, inherit from server
			// default.
			// 

			if(connection.ccsid == 0)
			{
				// sendLogin chose its CCSID locally while this was still 0; here the connection
				// itself takes the server's single-byte CCSID, and if that is 0 as well the
				// fallback 37 is used and logged.
				connection.ccsid = connection.singleByteCcsid;

				if(connection.ccsid == 0)
					connection.ccsid = 37;

				connection.log(new StringBuffer().append("DEFAULT CCSID: ").append(connection.ccsid).toString());
			}

			// Static-SQL binding replaces the package setup: the early return skips
			// updatePackageName and checkPackage, so the timeout must be cleared inside this
			// branch too.
			if(connection.bindStaticSql)
			{
				bindStaticSql();
				if(connection.connectionTimeout > 0)
					setQueryTimeout(0);
				return;
			}

			//
			// Establish the package name and, if requested, verify
			// that the package exists.
			// 

			connection.updatePackageName();

			// The package is probed only when autoCreatePackages is set; otherwise the derived
			// name is used unchecked.
			if(connection.autoCreatePackages)
				checkPackage();

			if(connection.connectionTimeout > 0)
				setQueryTimeout(0);
		}
		catch(IOException e)
		{
			// Any I/O failure in the handshake is wrapped in Db2SqlException; an IOException
			// thrown while closing in finally replaces whatever exception was already in flight.
			throw new Db2SqlException(e);
		}
		finally
		{
			try {closeStreams();}
			catch(IOException e)
			{throw new SQLException(e.getMessage());}
		}
	}

	/**
	 * Branches on the SQL code of the probe: 0 does nothing more; -805 or -818 bind a new package,
	 * grant execute and commit; -104 or -84 count as found; any other code throws with a LOGIN
	 * tag. The caller must have opened the streams.
	 */
	synchronized void checkPackage() throws IOException, SQLException
	{
		//
		// Prepare a statement against the package to see whether it
		// exists; if it does not, bind it and grant execute to public.
		// 

		connection.log("CHECK PACKAGE");
		sendPrepare("DECLARE CUR1 CURSOR FOR C1");
		replyReader.readNext();

		if(replyReader.getSqlCode() != 0)
		{
			if(replyReader.getSqlCode() == -805 || replyReader.getSqlCode() == -818)
			{
				//
				// Package was not found, so bind a new one.
				// 

				bindPackage();
				replyReader.readNext();

				// Binding counts as done on 0 or 595; the grant then names the trimmed collection
				// and package joined by a dot, for example COLL.PKG.
				if(replyReader.getSqlCode() == 0 || replyReader.getSqlCode() == 595)
				{
					sendPrepare(new StringBuffer().append("GRANT EXECUTE ON PACKAGE ").append(packageCollectionId.trim()).append(".").append(packageName.trim()).append(" TO PUBLIC").toString());
					replyReader.readNext();

					if(replyReader.getSqlCode() == 0)
					{
						// The commit goes through endUnitOfWork, which resets the writer; its
						// reply counts as success on 0 or 100.
						endUnitOfWork(true);
						replyReader.readNext();

						if(replyReader.sqlCode == 0 || replyReader.sqlCode == 100)
						{
							connection.log("PACKAGE CREATED");
							return;
						}

						throw new SQLException(new StringBuffer().append("[GRANT] ").append(replyReader.getSqlErrorText()).toString(), replyReader.getSqlState(), replyReader.getSqlCode());
					}

					throw new SQLException(new StringBuffer().append("[GRANT] ").append(replyReader.getSqlErrorText()).toString(), replyReader.getSqlState(), replyReader.getSqlCode());
				}

				throw new SQLException(new StringBuffer().append("[BINDING] ").append(replyReader.getSqlErrorText()).toString(), replyReader.getSqlState(), replyReader.getSqlCode());
			}

			//
			// These codes mean the package exists but the test
			// statement was rejected.
			// 

			if((replyReader.getSqlCode() == -104 || replyReader.getSqlCode() == -84 || replyReader.getSqlCode() == -818))
			{
				connection.log("FOUND PACKGAGE");

				// Outside XA the probe is committed with sendCommit, and no reply is read for it
				// here.
				if(!connection.usesXa())
					sendCommit();
			}
			else
			{
				throw new SQLException(new StringBuffer().append("[LOGIN] ").append(replyReader.getSqlErrorText()).toString(), replyReader.getSqlState(), replyReader.getSqlCode());
			}
		}
	}

	private synchronized void exchangeAttributes() throws IOException
	{
		//
		// Connection trace.
		// 

		if(connection.getTraceLevel() >= 4)
			connection.trace("EXCSAT", this);

		//
		// Initialize request descriptor writer.
		//
		// Write EXCSAT.
		// 

		requestWriter.reset();

		// The positions returned by writeHeader and beginBlock are handed back to endBlock, and
		// the code closes them innermost first: name, server, then outer.
		int outerFrame = requestWriter.writeHeader(208, 65, 1);
		int srvrFrame = requestWriter.beginBlock(4161);
		int nameFrame = requestWriter.beginBlock(4446);

		requestWriter.writeStringWithEncoding(connection.jobName, 500);
		requestWriter.writeStringWithEncoding(".", 500);
		requestWriter.writeShort(123);
		requestWriter.endBlock(nameFrame);
		requestWriter.writeEncodedStringBlock(4461, "ACMJDBCDB2", 500);
		requestWriter.writeEncodedStringBlock(4423, "JDBCDRIVER", 500);

		// writeShort also returns a position, used here as the start of the manager list that
		// endBlock(listFrame) closes.
		int listFrame = requestWriter.writeShort(0);

		// Manager level list: pairs of manager code point and level.
		requestWriter.writeShort(5124);
		requestWriter.writeShort(5123);
		requestWriter.writeShort(7);
		requestWriter.writeShort(9223);
		requestWriter.writeShort(8);
		requestWriter.writeShort(9231);
		requestWriter.writeShort(8);
		requestWriter.writeShort(5184);
		requestWriter.writeShort(8);
		requestWriter.writeShort(5236);
		requestWriter.writeShort(8);

		// With the XA manager enabled one code and level pair is added; otherwise two different
		// pairs take its place.
		if(connection.getXaMgrEnabled())
		{
			requestWriter.writeShort(7169);
			requestWriter.writeShort(16);
		}
		else
		{
			requestWriter.writeShort(5312);
			requestWriter.writeShort(5);
			requestWriter.writeShort(5313);
			requestWriter.writeShort(5);
		}

		requestWriter.endBlock(listFrame);
		requestWriter.endBlock(srvrFrame);
		requestWriter.endBlock(outerFrame);

		//
		// Write ACCSEC.
		// 

		int secFrame = requestWriter.writeHeader(208, 1, 2);
		int sessionFrame = requestWriter.beginBlock(4205);

		securityMechanism = connection.securityMechanismCode;

		// An encrypted mechanism with a slashed credential is sent as mechanism 10.
		if((securityMechanism == 9 || securityMechanism == 7 || securityMechanism == 13))
			if(hasSlashedCredential())
				securityMechanism = 10;

		requestWriter.writeShortBlock(4514, securityMechanism);
		// The database name is padded to 18 characters in ACCSEC, while sendLogin sends rdbName
		// unpadded.
		requestWriter.writeEncodedStringBlock(8464, ByteArrays.pad(connection.rdbName, 18), 500);

		if(connection.isEncryptedMechanism())
		{
			// A fresh Db2DhEncryption is created on each connect and kept on the connection;
			// sendLogin later uses it for the IV and the encrypted credentials, so this must come
			// before sendLogin.
			connection.cipher = new Db2DhEncryption();
			requestWriter.writeBytesBlock(4572, connection.cipher.publicKeyBytes);
		}

		requestWriter.endBlock(sessionFrame);
		requestWriter.endBlock(secFrame);
		// EXCSAT and ACCSEC have both been in the buffer since the reset and leave in this single
		// send; the caller reads the reply.
		sendRequest();
	}

	private synchronized void sendLogin() throws IOException
	{
		//
		// Connection trace.
		// 

		if(connection.getTraceLevel() >= 4)
			connection.trace("LOGIN", this);

		//
		// Initialize request descriptor writer and write security.
		//

		requestWriter.reset();

		// seq numbers the requests chained in this buffer: 1 for the credentials, 2 for ACCRDB and
		// 3 for SYNCCTL when XA is on.
		int seq = 1;
		String password = null;
		String newPassword = null;
		int slashPos = connection.password.indexOf("/");

		// Split the credential at the slash, if any.
		if(slashPos >= 1 && slashPos != connection.password.length() - 1)
		{
			// Example: 'old/new' splits at index 3 into 'old' and 'new'. A slash at index 0 or at
			// the end, as in '/x' or 'x/', leaves the whole string as the password and no new
			// password.
			password = connection.password.substring(0, slashPos);
			newPassword = connection.password.substring(slashPos + 1, connection.password.length());
		}
		else
		{
			password = connection.password;
		}

		int outerFrame = requestWriter.writeHeader(208, 65, seq++);
		int credFrame = requestWriter.beginBlock(4206);

		if(connection.securityMechanismCode == 3)
		{
			// Mechanism 3 sends the user and password unencrypted; the code sent becomes 5 when a
			// new password was split off.
			requestWriter.writeShortBlock(4514, newPassword == null ? 3 : 5);

			// When vmVseServer is set, the database name is left out of this block.
			if(!connection.vmVseServer)
				requestWriter.writeEncodedStringBlock(8464, connection.rdbName, 500);

			requestWriter.writeEncodedStringBlock(4512, connection.userId, 500);
			requestWriter.writeEncodedStringBlock(4513, password, 500);

			if(newPassword != null)
				requestWriter.writeEncodedStringBlock(4574, newPassword, 500);

		}
		else if(connection.securityMechanismCode == 7 || connection.securityMechanismCode == 9 || connection.securityMechanismCode == 13)
		{
			// The branch tests the configured code but sends and switches on the field, which
			// exchangeAttributes may have turned into 10; a 10 takes the else path below and sends
			// the user id encrypted.
			requestWriter.writeShortBlock(4514, securityMechanism);
			requestWriter.writeEncodedStringBlock(8464, connection.rdbName, 500);

			byte[] encryptedBytes;

			if(securityMechanism == 7)
			{
				// With mechanism 7 the user id goes unencrypted and also seeds the IV: its Cp037
				// (EBCDIC) bytes fitted to eight bytes.
				requestWriter.writeEncodedStringBlock(4512, connection.userId, 500);

				//
				// Set initial value for encryption.
				// 

				byte[] iv = Db2DhEncryption.fitToEightBytes(connection.userId.getBytes("Cp037"));
				connection.ivSpec = new IvParameterSpec(iv);
				connection.startEncryption();
			}
			else
			{
				//
				// Set initial value for encryption and send the
				// encrypted user id.
				//
				byte[] iv = Db2DhEncryption.extractEightBytes(connection.cipher.peerPublicKey);
				// The other mechanisms take the IV from eight bytes of the cipher's peerPublicKey
				// and then send the user id encrypted.
				connection.ivSpec = new IvParameterSpec(iv);
				connection.startEncryption();
				encryptedBytes = connection.cipher.encrypt(connection.userId.getBytes("Cp037"));
				requestWriter.writeBytesBlock(4572, encryptedBytes);
			}

			//
			// Encrypt password and, if given, the new password.
			// 

			encryptedBytes = connection.cipher.encrypt(password.getBytes("Cp037"));
			requestWriter.writeBytesBlock(4572, encryptedBytes);

			if(newPassword != null)
			{
				encryptedBytes = connection.cipher.encrypt(newPassword.getBytes("Cp037"));
				requestWriter.writeBytesBlock(4572, encryptedBytes);
			}
		}
		else if(connection.securityMechanismCode == 4)
		{
			// Mechanism 4 sends only the user id and no password; any other configured code leaves
			// the credential block empty.
			requestWriter.writeShortBlock(4514, connection.securityMechanismCode);
			requestWriter.writeEncodedStringBlock(8464, connection.rdbName, 500);
			requestWriter.writeEncodedStringBlock(4512, connection.userId, 500);
		}

		requestWriter.endBlock(credFrame);
		requestWriter.endBlock(outerFrame);

		//
		// Write ACCRDB.
		// 

		int appFrame = requestWriter.writeHeader(208, 1 | (connection.getXaEnabled() ? 64 : 0), seq++);
		int srvFrame = requestWriter.beginBlock(8193);

		requestWriter.writeEncodedStringBlock(8464, connection.rdbName, 500);
		requestWriter.writeShortBlock(8463, 9223);
		requestWriter.writeEncodedStringBlock(47, "QTDSQLASC", 500);
		requestWriter.writeEncodedStringBlock(4398, "ACM01011", 500);

		String connectionName = connection.toString();
		// Takes the last six characters of connection.toString(), so that string must be at least
		// six long or substring throws StringIndexOutOfBoundsException.
		requestWriter.writeEncodedStringBlock(8501, connectionName.substring(connectionName.length() - 6), 500);

		int idFrame = requestWriter.beginBlock(53);
		int ccsid = connection.ccsid;

		// With no CCSID configured a local default is picked without changing connection.ccsid:
		// version 9 or later gives 1208, else Windows 1252, else AIX 819, else version 8 or later
		// 1208, else 37. Example: a version 8 Windows server gets 1252, since the Windows test
		// comes first.
		if(ccsid == 0)
			if(connection.version9OrLater)
				ccsid = 1208;
			else if(connection.isWindowsServer())
				ccsid = 1252;
			else if(connection.isAix())
				ccsid = 819;
			else if(connection.version8OrLater)
				ccsid = 1208;
			else
				ccsid = 37;

		requestWriter.writeShortBlock(4508, ccsid);

		// Version 8 or later adds two more CCSID blocks, the first fixed at 1200 and the second
		// repeating the chosen value.
		if(connection.version8OrLater)
		{
			requestWriter.writeShortBlock(4509, 1200);
			requestWriter.writeShortBlock(4510, ccsid);
		}

		if(connection.version9OrLater)
			requestWriter.writeShortBlock(6419, 1200);

		requestWriter.endBlock(idFrame);
		requestWriter.endBlock(srvFrame);
		requestWriter.endBlock(appFrame);

		//
		// Write SYNCCTL for a XA connection.
		// 

		if(connection.getXaEnabled())
		{
			int xaFrame = requestWriter.writeHeader(208, 1, seq++);
			int xaSubFrame = requestWriter.beginBlock(4181);

			requestWriter.writeByteBlock(4487, 8);
			requestWriter.endBlock(xaSubFrame);
			requestWriter.endBlock(xaFrame);
		}

		// All two or three requests leave in one send; connect reads the reply.
		sendRequest();
	}

	synchronized void endTransaction(boolean commit) throws SQLException
	{
		//
		// Initialize request descriptor writer.
		// 

		try
		{
			openStreams();
			endUnitOfWork(commit);
			replyReader.readNext();

			// Any nonzero SQL code fails the call with a COMMIT or ROLLBACK tag; unlike
			// checkPackage, 100 is not accepted here.
			if(replyReader.sqlCode != 0)
				throw new SQLException(new StringBuffer().append(commit ? "[COMMIT] " : "[ROLLBACK] ").append(replyReader.getSqlErrorText()).toString(), replyReader.getSqlState(), replyReader.getSqlCode());

		}
		catch(IOException e)
		{
			throw new Db2SqlException(e);
		}
		finally
		{
			try {closeStreams();}
			catch(IOException e)
			{throw new SQLException(e.getMessage());}
		}
	}

	synchronized void endUnitOfWork(boolean commit) throws IOException
	{
		//
		// Write and send RDBCMM or RDBRLLBCK; the caller reads the
		// reply.
		// 

		requestWriter.reset();

		// reset discards anything unsent in the writer, so callers must finish earlier requests
		// first; this single request always carries sequence number 1.
		int frame = requestWriter.writeHeader(208, 1, 1);

		if(commit)
			writeCommit();
		else
			writeRollback();

		requestWriter.endBlock(frame);
		sendRequest();
	}

	synchronized void startSession() throws SQLException
	{
		try
		{
			openStreams();

			if(cursor == 0)
				cursor = connection.allocateCursor();

			connection.updatePackageName();
			// Copies the package name the connection just derived into this statement's field,
			// which checkPackage's GRANT text uses.
			packageName = connection.packageName;

			if(connection.autoCreatePackages)
				checkPackage();
		}
		catch(IOException e)
		{
			throw new Db2SqlException(e);
		}
		finally
		{
			try {closeStreams();}
			catch(IOException e)
			{throw new SQLException(e.getMessage());}
		}
	}

	synchronized void bindStaticSql() throws IOException, SQLException
	{
		//
		// Connection trace.
		// 

		if(connection.getTraceLevel() >= 3)
			connection.trace("BINDSTATICSQL", this);

		// Sequence numbers run 1 for the begin request, index+2 for each statement, then size+2
		// for end bind and size+3 for commit. Example: three statements use 1, then 2 to 4, then 5
		// and 6.
		int seq = 1;

		//
		// Initialize request descriptor writer and write begin bind
		// static sql.
		// 

		requestWriter.reset();

		int frame = requestWriter.writeHeader(208, 1, seq);
		int bindFrame = requestWriter.beginBlock(8194);
		int sectionFrame = requestWriter.beginBlock(8466);

		requestWriter.writeStringWithEncoding(connection.rdbName, 500);
		// These assignments also store the padded collection id, package name and consistency
		// token, padded to 18, 18 and 8, in the inherited fields.
		requestWriter.writeStringWithEncoding(packageCollectionId = ByteArrays.pad(connection.staticSql.getPackageCollectionId(), 18), 500);
		requestWriter.writeStringWithEncoding(packageName = ByteArrays.pad(connection.staticSql.getPackageName(), 18), 500);
		requestWriter.writeStringWithEncoding(consistencyToken = ByteArrays.pad(connection.staticSql.getConsToken(), 8), 500);
		requestWriter.endBlock(sectionFrame);

		// The trimmed consistency token is sent again on its own when quoteSqlId is set or the
		// server is version 8 or later.
		if(connection.quoteSqlId || connection.version8OrLater)
			requestWriter.writeEncodedStringBlock(4420, consistencyToken.trim(), 500);

		requestWriter.writeShortBlock(8476, 9247);
		requestWriter.writeShortBlock(8477, 9250);
		requestWriter.writeShortBlock(8498, 9239);
		requestWriter.writeShortBlock(8482, 9257);
		requestWriter.writeShortBlock(8483, 9262);
		requestWriter.writeShortBlock(8484, toIsolationCode(connection.staticSql.getTransactionIsolation()));

		if(connection.staticSql.getDefaultQualifier() != null && connection.staticSql.getDefaultQualifier().length() > 0)
			requestWriter.writeEncodedStringBlock(8488, connection.staticSql.getDefaultQualifier().toUpperCase(), 500);

		requestWriter.writeShortBlock(8475, 9244);
		requestWriter.endBlock(bindFrame);
		requestWriter.endBlock(frame);
		sendRequest();

		//
		// Read bind reply.
		// 

		replyReader.readNext();

		// Each reply is checked before the next request, so the first failing step throws and the
		// remaining statements, end bind and commit are not sent.
		if(replyReader.getSqlCode() != 0)
			throw new SQLException(new StringBuffer().append("[BEGINBINDSS] ").append(replyReader.getSqlErrorText()).toString(), replyReader.getSqlState(), replyReader.getSqlCode());

		//
		// For each SQL statement, write a bind static SQL statement
		// and read/check the result.
		// 

		Vector sqlList = connection.staticSql.getSqlList();
		boolean holdCursor = connection.staticSql.getHoldCursor();

		int index;

		for(index = 0; index < sqlList.size(); index++)
		{
			requestWriter.reset();

			String sql = (String)sqlList.get(index);
			// Each statement is echoed to standard output before it is bound.
			System.out.println(new StringBuffer().append("Binding <").append(sql).append(">...").toString());
			Db2StaticSqlInfo sqlInfo = connection.staticSql.getDb2SSInfo(sql);

			//
			// Use the configured statement text if there is one,
			// otherwise build it from the section number.
			// 

			int sectionNumber = sqlInfo.getSectionNumber();
			String name = sqlInfo.getName();

			if(name == null)
				name = ByteArrays.buildStatement(sectionNumber, sql, holdCursor);

			//
			// Write the section request.
			//

			frame = requestWriter.writeHeader(208, 81, index + 2);
			writeBindStatement(sectionNumber);
			requestWriter.endBlock(frame);

			//
			// Write statement and parameter descriptors.
			// 

			frame = requestWriter.writeHeader(208, 3, index + 2);
			writeSqlStatement(name);

			// Descriptors are written only when the statement has columns; the count comes first,
			// then one entry per column.
			if(sqlInfo.getColumnCount() > 0)
			{
				int colFrame = requestWriter.beginBlock(9241);
				requestWriter.writeShort(sqlInfo.getColumnCount());

				for(int col = 0; col < sqlInfo.getColumnCount(); col++)
				{
					Column column = sqlInfo.getColumn(col);

					// Servers below version 8000 get the older layout: an extra zero int only with
					// quoteSqlId, the label length straight after the type fields, and no trailing
					// byte.
					if(connection.serverVersion < 8000)
					{
						requestWriter.writeShort(column.precision);
						requestWriter.writeShort(column.scale);

						if(connection.quoteSqlId)
							requestWriter.writeInt(0);

						requestWriter.writeInt(column.length);
						requestWriter.writeShort(column.internalType);
						requestWriter.writeShort(column.ccsid);
						requestWriter.writeShort(0);

						// Labels are H0000 followed by the one-based column number, for example
						// H00001 for the first column and H000012 for the twelfth, so from column
						// 10 on they are seven characters long.
						String label = new StringBuffer().append("H0000").append(col + 1).toString();
						requestWriter.writeShort(label.length());
						requestWriter.writeStringWithEncoding(label, 500);

						requestWriter.writeShort(0);
						requestWriter.writeShort(0);
					}
					else
					{
						//
						// Character, binary and integer types are sent
						// with zero precision, decimal types with zero
						// length.
						// 

						if(column.sqlType == Types.CHAR || 
							column.sqlType == Types.VARCHAR || 
							column.sqlType == Types.LONGVARCHAR 
							|| column.sqlType == Types.BINARY
							|| column.sqlType == Types.VARBINARY || 
							column.sqlType == Types.LONGVARBINARY || 
							column.sqlType == Types.BIGINT 
							|| column.sqlType == Types.INTEGER
							|| column.sqlType == Types.SMALLINT)
						{
							// These assignments change the shared Column objects themselves, so
							// the zeroed precision or length stays in the static-SQL info after
							// binding.
							column.precision = 0;
						}
						else if(column.sqlType == Types.DECIMAL || column.sqlType == Types.NUMERIC)
						{
							column.length = 0;
						}

						requestWriter.writeShort(column.precision);
						requestWriter.writeShort(column.scale);
						requestWriter.writeInt(0);
						requestWriter.writeInt(column.length);
						requestWriter.writeShort(column.internalType);
						requestWriter.writeShort(column.ccsid);

						String label = new StringBuffer().append("H0000").append(col + 1).toString();

						// In this layout a zero short comes before the label length.
						requestWriter.writeShort(0);
						requestWriter.writeShort(label.length());
						requestWriter.writeStringWithEncoding(label, 500);

						requestWriter.writeShort(0);
						requestWriter.writeShort(0);

						//
						// Trailing fields.
						// 

						requestWriter.writeByte(255);
					}
				}

				requestWriter.endBlock(colFrame);
			}

			requestWriter.endBlock(frame);
			sendRequest();

			//
			// Read bind reply.
			// 

			replyReader.readNext();

			//
			// Check for errors.
			// 

			if(replyReader.getSqlCode() != 0)
				throw new SQLException(new StringBuffer().append("[BINDSQLSS] ").append(replyReader.getSqlErrorText()).toString(), replyReader.getSqlState(), replyReader.getSqlCode());

		}

		//
		// Write end bind and report any errors.
		// 

		requestWriter.reset();

		// After the loop index equals the statement count, so end bind takes the next sequence
		// number; with an empty list it is 2 and the commit is 3.
		frame = requestWriter.writeHeader(208, 1, index + 2);
		writeEndBind(sqlList.size());
		requestWriter.endBlock(frame);
		sendRequest();
		replyReader.readNext();

		if(replyReader.getSqlCode() != 0)
			throw new SQLException(new StringBuffer().append("[ENDBINDSS] ").append(replyReader.getSqlErrorText()).toString(), replyReader.getSqlState(), replyReader.getSqlCode());

		//
		// Write commit static sql and report any errors.
		// 

		requestWriter.reset();

		frame = requestWriter.writeHeader(208, 1, index + 3);
		writeCommit();
		requestWriter.endBlock(frame);
		sendRequest();
		replyReader.readNext();

		if(replyReader.getSqlCode() != 0)
			throw new SQLException(new StringBuffer().append("[COMMITSS] ").append(replyReader.getSqlErrorText()).toString(), replyReader.getSqlState(), replyReader.getSqlCode());
	}

	/**
	 * Example: 'ab/cd' has its slash at index 2 and gives true; 'ab/' and 'a/bc' give false, the
	 * latter because the slash must lie past index 1.
	 */
	synchronized boolean hasSlashedCredential()
	{
		int slashPos = connection.password.indexOf("/");
		return(slashPos > 1 && slashPos < connection.password.length() - 1);
	}

	/**
	 * Example: {3, 9} gives USER_PASSWORD(3),ENCRYPTED_USER_PASSWORD(9); an unlisted code such as
	 * 10 shows as (10), and null or empty input gives an empty string.
	 */
	synchronized String securityMechanismNames(int[] mechanisms)
	{

		String names = "";

		if(mechanisms != null)
			for(int i = 0; i < mechanisms.length; i++)
			{
				String name = new StringBuffer().append("(").append(String.valueOf(mechanisms[i])).append(")").toString();

				if(mechanisms[i] == 3)
					name = new StringBuffer().append("USER_PASSWORD").append(name).toString();
				else if(mechanisms[i] == 4)
					name = new StringBuffer().append("USER_ONLY").append(name).toString();
				else if(mechanisms[i] == 7)
					name = new StringBuffer().append("ENCRYPTED_PASSWORD").append(name).toString();
				else if(mechanisms[i] == 9)
					name = new StringBuffer().append("ENCRYPTED_USER_PASSWORD").append(name).toString();
				else if(mechanisms[i] == 13)
					name = new StringBuffer().append("ENCRYPTED_USER_PASSWORD_AND_DATA_SECURITY").append(name).toString();

				names = names.length() == 0 ? name : new StringBuffer().append(names).append(",").append(name).toString();
			}

		return(names);
	}

}
