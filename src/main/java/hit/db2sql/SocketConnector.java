/*
 * Opens a socket with a time limit: connect starts a SocketOpener thread, then waits on this
 * object's monitor for up to timeout milliseconds until the opener calls wake or the time runs
 * out.
 */
package hit.db2sql;

import java.io.IOException;

class SocketConnector extends Thread
{
	volatile boolean waiting = false;

	// =================================================================
	//
	// Constructor.
	//
	// =================================================================

	public SocketConnector()
	{
		setDaemon(true);
	}

	// =================================================================
	//
	// Instance methods.
	//
	// =================================================================

	synchronized void connect(Db2Connection connection, String host, int port, int timeout)
	{
		waiting = true;
		(new SocketOpener(this, connection, host, port)).start();

		try
		{
			// Because connect holds the monitor until wait releases it, the opener's synchronized
			// wake cannot run before this wait begins.
			wait((long)timeout);
			waiting = false;

			if(connection.connectException == null)
				connection.connectException = new IOException("Timeout waiting to open socket");
		}
		catch(InterruptedException e)
		{
		}
	}

	synchronized void wake()
	{
		notify();
	}
}
