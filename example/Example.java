import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;

/** A caller of the driver: loads it, lists its connection properties and tries to connect. */
public class Example {

	public static void main(String[] args) throws Exception {
		Class.forName("hit.db2.Db2Driver");
		String url = "jdbc:db2://localhost:50000/SAMPLE;fetch_block_size=16";

		Properties props = new Properties();
		props.setProperty("user", "db2inst1");
		for (DriverPropertyInfo p : DriverManager.getDriver(url).getPropertyInfo(url, props))
			System.out.println(p.name + " = " + p.value);

		try (Connection con = DriverManager.getConnection(url, "db2inst1", "secret")) {
			System.out.println("connected: " + con.getMetaData().getDatabaseProductVersion());
		} catch (SQLException ex) {
			System.out.println("refused: " + ex.getMessage() + " (" + ex.getSQLState() + ")");
		}
	}
}
