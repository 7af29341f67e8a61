/*
 * Holds one SYNCLOG record as fixed-size byte fields and converts it between its big-endian byte
 * form and readable text. parse and toBytes use the same field order and sizes, so the two must
 * change together. toString decodes the text fields as EBCDIC (Cp037).
 */
package hit.db2sql;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.DriverManager;

public class SyncLog
{
	protected byte[] hostName;
	protected byte[] logName;
	protected byte[] logTimestamp;
	protected byte[] connectionToken;
	protected byte[] address;
	protected byte[] payload;

	public SyncLog()
	{
	}

	public SyncLog(byte[] data)
	{
		parse(data);
	}

	protected String getIpAddress()
	{
		if(address == null)
			return("");

		// The first four address bytes are each masked with 0xff to read as unsigned, so a byte of
		// -64 (0xC0) prints as 192.
		return(new StringBuffer().append(String.valueOf(address[0] & 0xff)).append(".").append(String.valueOf(address[1] & 0xff)).append(".").append(String.valueOf(address[2] & 0xff)).append(".").append(String.valueOf(address[3] & 0xff)).toString());
	}

	protected int getPort()
	{
		if(address == null)
			return(0);

		// Bytes 4 and 5 form a big-endian port: 0xC3 then 0x50 give 0xC350, which is 50000.
		return(((address[4] & 0xff) << 8) + (address[5] & 0xff));
	}

	public String toString()
	{
		try
		{
			return(new StringBuffer().append("SYNCLOG <").append(new String(hostName, "Cp037")).append(">").append("<").append(new String(logName, "Cp037")).append(">").append("<").append(new String(logTimestamp, "Cp037")).append(">").append("<").append(ByteArrays.toHex(connectionToken)).append(">").append("<").append(getIpAddress()).append(":").append(getPort()).append(">").append("<").append(new String(payload, "Cp037")).append(">").toString());
		}
		catch(Exception e)
		{
			// Any failure, such as a field still being null, returns the exception's message in
			// place of the text.
			return(e.getMessage());
		}
	}

	protected byte[] toBytes() throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(out);
		// 72 counts the 4-byte length itself, 18 + 18 + 18 + 4 + 6 fixed field bytes and the
		// 4-byte payload length, so the fields must keep the sizes parse gives them.
		dataOut.writeInt(72 + payload.length);
		dataOut.write(hostName);
		dataOut.write(logName);
		dataOut.write(logTimestamp);
		dataOut.write(connectionToken);
		dataOut.write(address);
		dataOut.writeInt(payload.length);
		dataOut.write(payload);
		return(out.toByteArray());
	}

	protected void parse(byte[] data)
	{
		try
		{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

			// Skip the record length.
			in.readInt();
			in.read((hostName   = new byte[18]));
			in.read((logName   = new byte[18]));
			in.read((logTimestamp = new byte[18]));
			in.read((connectionToken = new byte[4]));
			in.read((address    = new byte[6]));
			int payloadLength = in.readInt();

			// A negative length, or one larger than the bytes left, is rejected and leaves payload
			// unset.
			if(payloadLength < 0 || payloadLength > in.available())
				throw new IOException(new StringBuffer().append("Invalid payload length: ").append(payloadLength).toString());

			in.read((payload    = new byte[payloadLength]));
		}
		catch(Exception e)
		{
			// Failures are only logged, and fields read before the error keep their values.
			DriverManager.println(new StringBuffer().append("[acmdb2] Constructing SYNCLOG failed: ").append(e.getMessage()).toString());
		}
	}
}
