/*
 * Opens a separate connection to a given host and port for resynchronization, copying version8OrLater,
 * jobName and options from an existing connection. It runs a resync exchange as soon as the socket
 * is open. resyncUow then sends one unit-of-work resync command per call, each through a new
 * ResyncRequest.
 */
package hit.db2sql;

import hit.db2net.SocketExtras;

import java.io.IOException;
import java.net.Socket;

public class ResyncProcessor
  extends Db2Connection
{
  public ResyncProcessor(Db2Connection connection, String host, int port)
    throws IOException
  {
    super(connection.connectionInfo, host, port);
    version8OrLater = connection.version8OrLater;
    jobName = connection.jobName;
    options = connection.options;
    openSocket(host, port);
  }

  void openSocket(String host, int port)
    throws IOException
  {
    Socket s = new Socket(host, port);
    try
    {
      socketExtras = new SocketExtras(s, "");
      ResyncRequest r = new ResyncRequest(this);
      r.resync();
    }
    catch (IOException e)
    {
      s.close();
      throw e;
    }
  }

  int resyncUow(int cmd, UowId uowId, SyncLog primaryHost, SyncLog secondaryHost)
    throws IOException
  {
    ResyncRequest r = new ResyncRequest(this);
    return r.resyncUow(cmd, uowId, primaryHost, secondaryHost);
  }
}
