package hit.db2sql;

import java.sql.DriverManager;
import java.util.Properties;

public class ConnectionInfo {
	private String url = null;
	private String subprotocol = null;
	private String subname = null;
	private String host = null;
	private int port = -1;
	private String database = null;
	private Properties properties = null;

	public ConnectionInfo(String url, Properties info) {
		if (info == null) {
			info = new Properties();
		}

		int pos;

		this.properties = info;
		// url keeps the string as given, before trimming and before the jdbc: prefix is cut off.
		this.url = url;

		url = url.trim();

		// The prefix is searched in lower case anywhere in the URL, so JDBC: also matches; without
		// it every field keeps its default, with port staying -1.
		pos = StringUtil.indexOf(url.toLowerCase(), "jdbc:");
		if (pos != -1) {
			url = url.substring(pos + 5);

			// Set subprotocol
			pos = StringUtil.indexOf(url, ":");
			if (pos != -1) {
				subprotocol = url.substring(0, pos);
				subname = url.substring(pos + 1);
			}
			url = subname;

			// Set properties from URL
			pos = StringUtil.indexOf(subname, ";");
			if (pos != -1) {
				parseLocation(subname.substring(0, pos));
				parseProperties(subname.substring(pos + 1));
			} else {
				parseLocation(url);
			}
		} else {
			DriverManager.println(
					"[db2drv] ConnectionInfo - error - this is not a valid jdbc connection url");
		}
	}

	private void parseLocation(String parms) {
		int pos, pos2;

		// Without // the whole string is the database name; with // but no later slash only a host
		// is set and database stays null. A colon after the database starts more properties.
		if ((pos = StringUtil.indexOf(parms, "//")) != -1) {
			if ((pos2 = StringUtil.indexOf(parms, "/", pos + 2)) != -1) {
				host = parms.substring(pos + 2, pos2);
				database = parms.substring(pos2 + 1);

				if ((pos = StringUtil.indexOf(database, ":")) != -1) {
					parseProperties(database.substring(pos + 1));
					database = database.substring(0, pos);
				}
			} else {
				host = parms.substring(pos + 2);
			}

			if ((pos = StringUtil.indexOf(host, ":")) != -1) {
				// A non-numeric port makes Integer.parseInt throw NumberFormatException out of the
				// constructor.
				port = Integer.parseInt(host.substring(pos + 1));
				host = host.substring(0, pos);
			}
		} else {
			database = parms;
		}
	}

	private void parseProperties(String parms) {
		String property;
		int pos;

		while (parms != null) {
			if ((pos = StringUtil.indexOf(parms, ";")) != -1) {
				property = parms.substring(0, pos);
				parms = parms.substring(pos + 1);
			} else {
				property = parms;
				parms = null;
			}

			// Entries without = are skipped, and a key given twice keeps its last value.
			if ((pos = StringUtil.indexOf(property, "=")) != -1) {
				properties.put(property.substring(0, pos),
						property.substring(pos + 1));
			}
		}
	}

	public String getUrl() {
		return url;
	}

	public String getSubprotocol() {
		return subprotocol;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getDatabase() {
		return database;
	}

	public Properties getProperties() {
		return properties;
	}

	public String getUser() {
		return properties.getProperty("user", "");
	}

	public String toString() {
		return super.toString() + "[" + host + ":" + port + "," + database + ","
				+ properties + "]";
	}
}
