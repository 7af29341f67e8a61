/*
 * A JDBC Driver that registers itself with DriverManager when constructed and decides per URL
 * whether it answers a connection request. connect and acceptsURL both go through parseUrl, which
 * builds a ConnectionInfo from the URL and properties and keeps it only when its subprotocol
 * passes handlesSubprotocol. connect then hands an accepted ConnectionInfo to newConnection.
 * getPropertyInfo builds a ConnectionInfo the same way and reports the settings a tool can prompt
 * for, each paired with the value parsed for it.
 */
package hit.db2sql;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class HitDb2Driver implements Driver {

	public HitDb2Driver() {
		// Starts true so the retry below runs only when the first attempt threw.
		boolean bRegistered = true ;
		try {
			DriverManager.registerDriver(this);
		}
		catch (Throwable x) {
			// Catching Throwable lets the constructor finish even when registration raises an
			// Error rather than an exception.
			bRegistered = false;
		}

		// Retry once if the first registration failed, reporting the error this time
		if (!bRegistered) {
			try {
				DriverManager.registerDriver(this);
			}
			catch (Exception x) {
				// A second failure is only printed to standard error; the object is still
				// constructed, just not registered.
				System.err.println("DriverManager.registerDriver("+this.getClass().getName()+") raised "+x);
			}
		}
	}

	/**
	 * Returning null for a URL this driver does not handle follows the Driver contract, so
	 * DriverManager moves on to the next registered driver instead of failing.
	 */
	public Connection connect(String url, Properties info) throws SQLException {
		ConnectionInfo ci = parseUrl(url, info);
		if (ci != null) {
			return newConnection(ci);
		}
		else {
			// DriverManager.println writes only when a log writer has been set, so this message is
			// silent by default.
			DriverManager.println("[hitdb2]"+this.getClass().getName()+".connect - cannot handle this url: \"" + url + "\"");
			return null;
		}
	}


	/**
	 * Called by connect only with a ConnectionInfo that parseUrl accepted; it is public and
	 * non-final, so a subclass can replace it.
	 */
	public Connection newConnection(ConnectionInfo ci) throws SQLException {
		return null;
	}

	public boolean acceptsURL(String url) throws SQLException {
		// Passes null properties because only the URL's subprotocol matters for acceptance.
		return parseUrl(url, null) != null;
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		// The array size must match the highest slot filled below plus one; adding a property
		// without growing it throws ArrayIndexOutOfBoundsException, and growing it without filling
		// the slot returns a null element.
		DriverPropertyInfo[] pi = new DriverPropertyInfo[44];

		// Each value comes from Properties.getProperty, so it is null for any key that neither the
		// URL nor info supplied.
		Properties props = (new ConnectionInfo(url, info)).getProperties();

		pi[0] =  new DriverPropertyInfo("user", props.getProperty("user"));
		pi[0].description = "Required: user login id";
		// Only user, password and rdbname are flagged required; every other slot sets required to
		// false.
		pi[0].required = true;

		pi[1] =  new DriverPropertyInfo("password", props.getProperty("password"));
		pi[1].description = "Required: user login password";
		pi[1].required = true;

		// From here on each entry follows one pattern: the key, its current parsed value, a
		// human-readable description and the required flag.
		pi[2] =  new DriverPropertyInfo("options", props.getProperty("options"));
		pi[2].description = "Optional: Compression and-or encryption classes that should be used while communicating with the dbProxyPlus (or secure for default classes), for example: 'secure'. See the proxy's documentation for more details.";
		pi[2].required = false;

		pi[3] =  new DriverPropertyInfo("license", props.getProperty("license"));
		pi[3].description = "Optional: The serial number that should be used to run the software, for example: '000000-000-000-XX-0000-000-0000'. You can find the serial number on the distribution letter.";
		pi[3].required = false;

		// rdbname is the third and last required setting, placed after two optional ones.
		pi[4] =  new DriverPropertyInfo("rdbname", props.getProperty("rdbname"));
		pi[4].description = "Required: RDBNAME";
		pi[4].required = true;

		pi[5] =  new DriverPropertyInfo("package_collection_id", props.getProperty("package_collection_id"));
		pi[5].description = "Optional: COLLECTION ID for package";
		pi[5].required = false;

		pi[6] =  new DriverPropertyInfo("ccsid", props.getProperty("ccsid"));
		pi[6].description = "Required: The COLLECTION ID where the package will be created";
		pi[6].required = false;

		// fetch_block_size is given in kilobytes, unlike the timeout settings, which are in
		// seconds.
		pi[7] =  new DriverPropertyInfo("fetch_block_size", props.getProperty("fetch_block_size"));
		pi[7].description = "Optional: size of the block to fetch in K (default is 16)";
		pi[7].required = false;

		pi[8] =  new DriverPropertyInfo("hold_cursor", props.getProperty("hold_cursor"));
		pi[8].description = "Optional: hold cursor on commit (default is no)";
		pi[8].required = false;

		// ssl and the two fingerprint settings that follow form one group in consecutive slots.
		pi[9] =  new DriverPropertyInfo("ssl", props.getProperty("ssl"));
		pi[9].description = "Optional: use SSL connection (default is no)";
		pi[9].required = false;

		pi[10] =  new DriverPropertyInfo("server_cert_fingerprint", props.getProperty("server_cert_fingerprint"));
		pi[10].description = "Optional: server certificate fingerprint";
		pi[10].required = false;

		pi[11] =  new DriverPropertyInfo("ca_cert_fingerprint", props.getProperty("ca_cert_fingerprint"));
		pi[11].description = "Optional: root CA certificate fingerprint";
		pi[11].required = false;

		// trace_file names where trace output goes, and trace_level in slot 29 sets how much of it
		// is written.
		pi[12] =  new DriverPropertyInfo("trace_file", props.getProperty("trace_file"));
		pi[12].description = "Optional: name of output file containing the trace";
		pi[12].required = false;

		pi[13] =  new DriverPropertyInfo("catalog_qualifier", props.getProperty("catalog_qualifier"));
		pi[13].description = "Optional: catalog qualifier to use for database metadata functions";
		pi[13].required = false;

		pi[14] =  new DriverPropertyInfo("search_schema", props.getProperty("search_schema"));
		pi[14].description = "Optional: restrict database metadata functions using this schema or owner";
		pi[14].required = false;

		// connection_timeout covers only establishing the connection; per-query limits use
		// query_timeout in slot 42.
		pi[15] =  new DriverPropertyInfo("connection_timeout", props.getProperty("connection_timeout"));
		pi[15].description = "Optional: timeout value for establishing a connection to server (in seconds)";
		pi[15].required = false;

		pi[16] =  new DriverPropertyInfo("transaction_isolation", props.getProperty("transaction_isolation"));
		pi[16].description = "Optional: default transaction isolation level";
		pi[16].required = false;

		// continue_execute_batch decides whether a batch keeps running past a failed entry.
		pi[17] =  new DriverPropertyInfo("continue_execute_batch", props.getProperty("continue_execute_batch"));
		pi[17].description = "Optional: if off, batch execute will stop when a failure occur";
		pi[17].required = false;

		pi[18] =  new DriverPropertyInfo("auto_type_conversion", props.getProperty("auto_type_conversion"));
		pi[18].description = "Optional: if on, auto type conversion for modified stataments will perform";
		pi[18].required = false;

		pi[19] =  new DriverPropertyInfo("remove_trailing_blanks", props.getProperty("remove_trailing_blanks"));
		pi[19].description = "Optional: if on, will remove trailing blanks from strings return";
		pi[19].required = false;

        // Slots 20 to 25 are indented with spaces instead of tabs but follow the same pattern as
        // the rest.
        pi[20] =  new DriverPropertyInfo("xa_log_file", props.getProperty("xa_log_file"));
        pi[20].description = "Optional: override the default location of the log file for XA";
        pi[20].required = false;

        pi[21] =  new DriverPropertyInfo("application_server", props.getProperty("application_server"));
        pi[21].description = "Optional: the type  of the application server using the driver, e.g. WAS, WLS, SS";
        pi[21].required = false;

        pi[22] =  new DriverPropertyInfo("acsp", props.getProperty("acsp"));
        pi[22].description = "Optional: auto commit store procedure";
        pi[22].required = false;

        pi[23] =  new DriverPropertyInfo("defer_pps", props.getProperty("defer_pps"));
        pi[23].description = "Optional: defer prepare statements";
        pi[23].required = false;

        pi[24] =  new DriverPropertyInfo("config_class", props.getProperty("config_class"));
        pi[24].description = "Optional: name of class that contains default driver configuration";
        pi[24].required = false;

        pi[25] =  new DriverPropertyInfo("auto_create_packages", props.getProperty("auto_create_packages"));
        pi[25].description = "Optional: enable/disable automatic packages checking and creation";
        pi[25].required = false;

		// record_static_sql, bind_static_sql and use_static_sql in slots 26 to 28 each name a file
		// used for static SQL.
		pi[26] =  new DriverPropertyInfo("record_static_sql", props.getProperty("record_static_sql"));
		pi[26].description = "Optional: name of output file containing the recorded SQLs";
		pi[26].required = false;

		pi[27] =  new DriverPropertyInfo("bind_static_sql", props.getProperty("bind_static_sql"));
		pi[27].description = "Optional: name of class file containing static sqls to be bound";
		pi[27].required = false;

		pi[28] =  new DriverPropertyInfo("use_static_sql", props.getProperty("use_static_sql"));
		pi[28].description = "Optional: name of class file containing static sqls to be used";
		pi[28].required = false;

		pi[29] =  new DriverPropertyInfo("trace_level", props.getProperty("trace_level"));
		pi[29].description = "Optional: trace detail level (number 0 to 10)";
		pi[29].required = false;

		// The value is expected in the form <address>:<port>.
		pi[30] =  new DriverPropertyInfo("remote_monitor_address", props.getProperty("remote_monitor_address"));
		pi[30].description = "Optional: <address>:<port> where remote monitoring application is listening";
		pi[30].required = false;

		pi[31] =  new DriverPropertyInfo("remove_sql_white_spaces", props.getProperty("remove_sql_white_spaces"));
		pi[31].description = "Optional: if on, will remove white spaces from sql statements";
		pi[31].required = false;

		pi[32] =  new DriverPropertyInfo("consistency_token", props.getProperty("consistency_token"));
		pi[32].description = "Optional: name of the consistency token to use with the packages";
		pi[32].required = false;

		pi[33] =  new DriverPropertyInfo("current_sqlid", props.getProperty("current_sqlid"));
		pi[33].description = "Optional: current sqlid";
		pi[33].required = false;

		pi[34] =  new DriverPropertyInfo("current_function_path", props.getProperty("current_function_path"));
		pi[34].description = "Optional: current function path";
		pi[34].required = false;

		// Slots 35 to 41 are plain on/off or value settings with the same layout as earlier slots.
		pi[35] =  new DriverPropertyInfo("disconnect_on_ioe", props.getProperty("disconnect_on_ioe"));
		pi[35].description = "Optional: disconnect on io exception";
		pi[35].required = false;

		pi[36] =  new DriverPropertyInfo("append_create_table", props.getProperty("append_create_table"));
		pi[36].description = "Optional: append the specified value to create table statements";
		pi[36].required = false;

		pi[37] =  new DriverPropertyInfo("job_name", props.getProperty("job_name"));
		pi[37].description = "Optional: name to identify the jdbc job or connection to the database";
		pi[37].required = false;

		pi[38] =  new DriverPropertyInfo("alternate_servers", props.getProperty("alternate_servers"));
		pi[38].description = "Optional: failed over alternater servers";
		pi[38].required = false;

		pi[39] =  new DriverPropertyInfo("custom_ccsid", props.getProperty("custom_ccsid"));
		pi[39].description = "Optional: the ccsid that will be converted using a customized table";
		pi[39].required = false;

		pi[40] =  new DriverPropertyInfo("reconnect_sysplex", props.getProperty("reconnect_sysplex"));
		pi[40].description = "Optional: automatically reconnect when a connection fails in the sysplex";
		pi[40].required = false;

		pi[41] =  new DriverPropertyInfo("stream_as_clob", props.getProperty("stream_as_clob"));
		pi[41].description = "Optional: treat the parameter of setCharacterStream as a clob";
		pi[41].required = false;

		pi[42] =  new DriverPropertyInfo("query_timeout", props.getProperty("query_timeout"));
		pi[42].description = "Optional: default query timeout (in seconds)";
		pi[42].required = false;

		// security_mechanism fills slot 43, the last slot in the 44-element array.
		pi[43] =  new DriverPropertyInfo("security_mechanism", props.getProperty("security_mechanism"));
		pi[43].description = "Optional: authentication security mechanism";
		pi[43].required = false;

        // Every slot from 0 to 43 has been filled at this point, so no element of the returned
        // array is null.
        return pi;
	}

	public int getMajorVersion() {
		// Together with getMinorVersion this reports version 1.0 to DriverManager and tools.
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		// Reports the driver as JDBC compliant to callers that check this flag.
		return true;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		// Diagnostics go through DriverManager.println, as in connect, so no java.util.logging
		// parent logger exists.
		throw new SQLFeatureNotSupportedException("The driver traces through DriverManager, not java.util.logging");
	}

	public ConnectionInfo parseUrl(String url, Properties info) {
		// A ConnectionInfo is built even for a URL that will be rejected; only the returned
		// reference depends on the test below.
		ConnectionInfo ci = new ConnectionInfo(url, info);
		String subproto = ci.getSubprotocol();
		// The null check short-circuits, so handlesSubprotocol never receives a null subprotocol.
		return (subproto != null && handlesSubprotocol(subproto)) ? ci : null;
	}

	/**
	 * The single acceptance test parseUrl applies; it is public and non-final, so a subclass can
	 * override it to claim subprotocols.
	 */
	public boolean handlesSubprotocol(String subproto) {
		return false;
	}
}
