/*
 * Runs on its own thread to open a blocking socket to host and port for a SocketConnector, storing
 * the socket or the exception in the shared Db2Connection and then waking the connector.
 */
package hit.db2sql;

import java.net.Socket;

class SocketOpener extends Thread
{
	Db2Connection result;
	String        host;
	int           port;
	SocketConnector owner;

	// =================================================================
	//
	// Constructor - Store call parameters.
	//
	// =================================================================

	SocketOpener(SocketConnector owner, Db2Connection result, String host, int port)
	{
		this.result = result;
		this.host   = host;
		this.port   = port;
		this.owner  = owner;
	}

	// =================================================================
	//
	// Open socket.
	//
	// =================================================================

	public void run()
	{
		result.connectException = null;

		try
		{
			Socket s = new Socket(host, port);

			// A result that arrives after the connector stopped waiting is dropped, so a late
			// socket is not stored on the connection.
			if(owner.waiting)
			{
				result.socket = s;
				owner.wake();
			}
		}
		catch(Exception e)
		{
			if(owner.waiting)
			{
				result.connectException = e;
				owner.wake();
			}
		}
	}
}
