package hit.db2net;

import java.net.Socket;
import java.net.SocketException;
import java.sql.DriverManager;

/**
 * An utility class which sets the timeout of a connection's socket.
 */
public class SocketTimeoutSetter {

	public SocketTimeoutSetter(Socket socket, int socketTimeout) {

		try {
			socket.setSoTimeout( socketTimeout );
		} catch ( SocketException e ) {
			DriverManager.println("[hitdb2] Timeout on connection's socket cannot be set: " + e.getMessage() );
		}

	}


}
