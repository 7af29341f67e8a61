/*
 * Runs as a command-line UDP listener that prints one line for each status packet the driver
 * sends. main reads the port and an optional -ns flag, then binds a DatagramSocket. It loops
 * forever, receiving datagrams into one reused buffer and handing a copy of each payload to
 * decodePackage. decodePackage parses a fixed binary header, gives each sending driver instance a
 * short sequential label, and prints new-connection, closed-connection or executed-statement
 * lines. The label table, counter and suppression flag are static state shared by both methods.
 */
package hit.db2;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.sql.DriverManager;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Hashtable;

public class RemoteMonitor {

    protected static final int majorVersion = 1;   
    protected static final int minorVersion = 10;  
    protected static final int buildVersion = 10;

    /**
     * These are the command codes carried in each packet; decodePackage prints a line for these
     * three and a blank line for any other value.
     */
    protected static final int NEW_CONNECTION   = 1;
    protected static final int CLOSE_CONNECTION = 2;
    protected static final int EXECUTED_SQL     = 3;
    /**
     * Maps each instance ID (a Long) to its label string; instCount is the last label issued, so
     * the first sender shows as drv-1.
     */
    protected static Hashtable instHash = new Hashtable();
    protected static long instCount = 0;

    /**
     * Set by -ns; executed-statement packets are then dropped before any label lookup.
     */
    protected static boolean noStmntInfo = false;

    public static void main(String [] args)
    {
        int port = 0;
        DatagramSocket socket = null;

        if (args.length < 1) {
            System.out.println("Missing <listening-port> parameter");
            System.out.println("Usage: java RemoteMonitor <listening-port> [-ns]");
            System.out.println("   where -ns is to suppress statements information");
            System.exit(0);
        }

        
        // Only the second argument is examined, case-insensitively; any other extra arguments are
        // ignored.
        if (args.length > 1) {
            if  (args[1].equalsIgnoreCase("-NS"))
                noStmntInfo = true;
        }

        try {
            // Non-numeric text and values below 1 both land in the catch and exit with status 0.
            port = Integer.parseInt(args[0]);
            if (port < 1)
                throw new Exception("Port number must be greater than zero.");
        }
        catch(Exception exc) {
            System.out.println("Invalid port number, "+exc);
            System.exit(0);
        }

        try {
            // BindException is caught ahead of the general case so a port already in use gets its
            // own hint.
            socket = new DatagramSocket(port);
        }
        catch(BindException bindExc) {
            System.out.println(bindExc);
            System.out.println("Make sure the specified port number is not being used by another application.");
            System.exit(0);
        }
        catch(Exception exc) {
            System.out.println(exc);
            System.exit(0);
        }

        System.out.println("HiT JDBC Remote Monitor V"+majorVersion+"."+minorVersion+".b"+buildVersion);

        Timestamp now = new Timestamp((new java.util.Date()).getTime());
        System.out.println(now);
        System.out.println("Monitoring on port "+port+"...");

        if (noStmntInfo) {
            System.out.println("Statements information will be suppressed.");
        }

        // A datagram longer than 8192 bytes is cut to fit, so its length field no longer matches
        // the size and decodePackage drops it.
        byte [] buffer = new byte[8192];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

        for(;;) {

            try {

                // receive shrinks the packet length to the last datagram, so it must be reset or
                // later datagrams would be cut to that size.
                packet.setLength(buffer.length);
                socket.receive(packet);

                // The copy has exactly the received length, which is what decodePackage checks the
                // header length against; empty datagrams are skipped.
                byte [] b = new byte[packet.getLength()];
                if (b.length == 0)
                    continue;

                System.arraycopy(buffer, 0, b, 0, b.length);
                decodePackage(b);
            }
            catch (Exception exc)
            {
                // Any failure is printed and the loop keeps listening.
                System.out.println("Exception: " + exc);
            }

        }

    } 

    /**
     * Header layout is int total length, long instance ID, long unused, int command, int active
     * connections, long connection ID, long total statements and long statement count: 52 bytes
     * before any command-specific data.
     */
    protected static void decodePackage(byte [] b)
    {
        try {

            DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(b));
            int length = dataInputStream.readInt();  // package length
            // A length field that differs from the datagram size drops the packet silently.
            if (length != b.length)
                return;

            Long instanceID = new Long(dataInputStream.readLong());
            dataInputStream.readLong();              // field not shown by the monitor
            int command     = dataInputStream.readInt();

            if (noStmntInfo && (command == EXECUTED_SQL)) {
                return;
            }

            // Labels follow first appearance: IDs 900 then 42 become "1" and "2", and a later
            // packet from 900 is shown again as drv-1.
            String instanceNm = (String) instHash.get(instanceID);
            if (instanceNm == null) {
                instanceNm = String.valueOf(++instCount);
                instHash.put(instanceID, instanceNm);
            }
            int activeConn        = dataInputStream.readInt();
            long connectionID     = dataInputStream.readLong();
            long totalExecutedSql = dataInputStream.readLong();
            long executedSqlCount = dataInputStream.readLong();

            Timestamp now = new Timestamp((new java.util.Date()).getTime());

            switch (command) {

                case NEW_CONNECTION:
                {
                    int rdbNmLength = dataInputStream.readInt();
                    // A negative name length, or one longer than the bytes left, drops the packet
                    // without printing.
                    if (rdbNmLength < 0 || rdbNmLength > dataInputStream.available())
                        return;
                    byte [] rdbNmBuffer = new byte[rdbNmLength];
                    dataInputStream.read(rdbNmBuffer, 0, rdbNmBuffer.length);
                    // The name bytes are decoded with the platform default charset.
                    String rdbNm = new String(rdbNmBuffer);

                    System.out.println("[drv-"+instanceNm+"]"+
                                       "["+now+"] "+
                                       count(activeConn, "active connection")+
                                       ", NEW connection #"+connectionID+", rdb="+rdbNm);
                    break;
                }

                case CLOSE_CONNECTION:
                {
                    System.out.println("[drv-"+instanceNm+"]"+
                                       "["+now+"] "+
                                       count(activeConn, "active connection")+
                                       ", CLOSED connection #"+connectionID+"");
                    break;
                }

                case EXECUTED_SQL:
                {
                    System.out.println("[drv-"+instanceNm+"]"+
                                       "["+now+"] "+
                                       "conn #"+connectionID+" executed "+
                                       count(executedSqlCount, "stmnt")+" (all: "+totalExecutedSql+")");
                    break;
                }

                default:
                {
                    System.out.println();
                }

            }

        }
        catch(Exception exc)
        {
            // Parse errors, such as a packet too short for its header, go to the DriverManager log
            // rather than stdout.
            DriverManager.println("[hitdb2] decodePackage(), exception: "+exc);
        }

    }

    /**
     * Pluralizes only above one: 1 gives "1 stmnt", 3 gives "3 stmnts", 0 gives "0 stmnt".
     */
    protected static String count(long c, String word)
    {
        String str = c+" "+word;
        return (c > 1) ? (str+"s") : str;
    }

}
