/*
 * Sends driver status to a remote monitor as single UDP datagrams. connect parses a host:port
 * address once and keeps a connected socket and a reusable packet in static fields. send does
 * nothing until that has succeeded; after that it writes a fixed big-endian header of counters,
 * plus the database name for open messages, into that packet. Both methods are static
 * synchronized, so the sequence counter and the shared packet are never used by two threads at
 * once.
 */
package hit.db2sql;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.sql.DriverManager;
import java.util.Date;

/**
 * Class to communicate with remote monitor
 * by sending message to specific host.
 * It is simple UDP communication.
 */
public class RemoteMonitorSender
{
  protected static int typeOpen = 1;
  protected static int typeClose = 2;
  protected static int typeStatus = 3;

  /**
   * Numbers each datagram in send order; the first one sent carries 0 because the post-increment
   * writes the old value.
   */
  protected static long sequence = 0;
  /**
   * Taken once when the class loads and written unchanged into every message, so all datagrams
   * from one class load share it.
   */
  protected static long startTime = new Date().getTime();

  protected static DatagramSocket socket = null;
  protected static DatagramPacket packet = null;

  /**
   * Connect to a remote monitor
   * @param address of monitor, <host>:<port>
   * @return true if connected, false if already connected or no address given
   */
  public static synchronized boolean connect(String address) throws Exception
  {
    if (socket != null || address == null || address.length() == 0)
    {
      // already connected or no address given
      return false;
    }

    try
    {
      int i = address.indexOf(":");
      if (i < 0)
      {
        throw new Exception("invalid remote monitor adress (valid format <address>:<port>)");
      }

      // Everything after the first colon is parsed as the port, so "db:5000" gives host "db" and
      // port 5000; a non-numeric port throws NumberFormatException into the catch below.
      int port = Integer.parseInt(address.substring(i + 1));
      if (port < 0)
      {
        throw new Exception("invalid port number: " + port);
      }
      String host = address.substring(0, i);

      socket = new DatagramSocket();
      InetAddress addr = InetAddress.getByName(host);
      socket.connect(addr, port);

      // The one-byte buffer is only a placeholder; send swaps in each message's bytes before
      // every send.
      packet = new DatagramPacket(new byte[1], 1, addr, port);
    }
    catch (Exception x)
    {
      // Closing and clearing the socket lets a later connect call try again, because connect
      // returns false whenever socket is non-null.
      if (socket != null)
      {
        socket.close();
      }
      socket = null;
      throw x;
    }

    return true;
  }

  /**
   * Send monitoring data to remote host
   * @param conn connection where we get status
   * @param msgType type of message (1=open, 2=close, 3=status)
   */
  public static synchronized void send(Db2Connection conn, int msgType)
  {
    if (socket == null)
    {
      // do not send anything if connection was not established
      return;
    }

    try
    {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);

      byte[] msg = null;

      // fixed part: 3 ints and 5 longs, including the size field itself
      int size = 52;

      if (msgType == typeOpen)
      {
        msg = conn.rdbName.trim().getBytes();
        // A six-byte name gives 52 + 4 + 6 = 62: the fixed part, the length int, then the name
        // bytes.
        size += 4 + msg.length;
      }
      

      dos.writeInt(size);
      dos.writeLong(startTime);
      dos.writeLong(sequence ++);
      dos.writeInt(msgType);
      dos.writeInt(BaseConnection.getOpenConnectionCount());
      dos.writeLong(conn.connectionId);
      dos.writeLong(BaseConnection.getTotalSentCount());
      dos.writeLong(conn.getSentCount());

      if (msgType == typeOpen)
      {
        dos.writeInt(msg.length);
        dos.write(msg, 0, msg.length);
      }

      dos.flush();

      byte[] data = baos.toByteArray();
      packet.setData(data, 0, data.length);
      socket.send(packet);
    }
    catch (Exception x)
    {
      // Failures are only logged, so a monitoring problem never reaches the caller's database
      // work.
      DriverManager.println("[hitdb2] send() exception: " + x);
    }
  }
}
