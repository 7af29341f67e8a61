/*
 * Holds an XA transaction identifier as a format ID plus global-transaction and branch-qualifier
 * byte arrays, and converts it to and from a length-prefixed byte form. serialize writes a total
 * length, the format ID and each array preceded by its length through DataOutputStream. fromBytes
 * reads the same layout back, using readLengthPrefixed to bound each array length by the bytes
 * that remain.
 */
package hit.db2sql;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.DriverManager;

import javax.transaction.xa.Xid;

/**
 * XaId
 */
public class XaId implements Xid {

    /**
     * Specifies the implementation specific format ID.
     */
    private int formatId = -1;

    /**
     * Specifies the global transaction ID
     */
    private byte[] globalTransactionId = null;

    /**
     * Specifies the branch qualifier
     */
    private byte[] branchQualifier = null;

    /**
     * Constructor.
     */
    XaId() {
    }

    /**
     * Constructor.
     * 
     * @param xid
     *            The xid to be copied
     */
    XaId(Xid xid) {
        // Stores the arrays returned by xid as they are, without making copies of its own; the
        // getters below also return the stored arrays directly.
        this.formatId = xid.getFormatId();
        this.globalTransactionId = xid.getGlobalTransactionId();
        this.branchQualifier = xid.getBranchQualifier();
    } // XaId

    /**
     * Constructor.
     * 
     * @param byteArray
     *            containing a serialized Xid
     */
    XaId(byte[] byteArray) {
        this.fromBytes(byteArray);
    } // constructor

    /**
     * Constructor.
     */
    XaId(int formatId, byte[] globalTxId, byte[] brQualifier) {
        this.formatId = formatId;
        this.globalTransactionId = globalTxId;
        this.branchQualifier = brQualifier;
    } // constructor

    /**
     * Get the implementation specific format ID.
     * 
     * @return the format ID.
     */
    public int getFormatId() {
        return this.formatId;
    } // getFormatId

    /**
     * Get the global transaction ID.
     * 
     * @return the global transaction ID part of this XId
     */
    public byte[] getGlobalTransactionId() {
        return this.globalTransactionId;
    } // getGlobalTransactionId

    /**
     * Get the transaction branch qualifier.
     * 
     * @return the branch qualifier part of this XId
     */
    public byte[] getBranchQualifier() {
        return this.branchQualifier;
    } // getBranchQualifier

    /**
     * Gets a String Representation of this Xid
     * 
     * @return Heading followed by the format ID and the formatted byte arrays of globalTransactionId and
     *         branchQualifier
     */
    public String toString() {
        return "XID <" + this.formatId + ">" + "<" + ByteArrays.toHex(this.globalTransactionId) + ">" + "<"
                + ByteArrays.toHex(this.branchQualifier) + ">";
    } // toString

    /**
     * Return serialized byte array of this instance
     * 
     * @return byte array with serialized Xid instance.
     * @exception IOException
     *                on unsuccessful write to ByteArrayOutputStream
     */
    byte[] toBytes() throws IOException {
        return serialize(this);
    } // toBytes

    /**
     * Serialize Xid instance
     * 
     * @param xid
     *            The instance to be serialized
     * @return byte array with serialized Xid instance.
     * @exception IOException
     *                on unsuccessful write to ByteArrayOutputStream
     */
    static byte[] serialize(Xid xid) throws IOException {

        int totalLength;
        byte[] gId = xid.getGlobalTransactionId();
        byte[] bIdQua = xid.getBranchQualifier();
        ByteArrayOutputStream baOs;
        DataOutputStream dataOs;

        baOs = new ByteArrayOutputStream();
        dataOs = new DataOutputStream(baOs);

        // calculate the total length
        totalLength = 0 + 4 + // itself
                4 + // format id
                4 + gId.length + 4 + bIdQua.length;

        // DataOutputStream writes each int as four big-endian bytes. The leading int counts
        // itself, so it equals the whole output size: a 3-byte global ID and a 2-byte qualifier
        // give 4+4+4+3+4+2 = 21.
        dataOs.writeInt(totalLength);
        dataOs.writeInt(xid.getFormatId());
        dataOs.writeInt(gId.length);
        dataOs.write(gId);
        dataOs.writeInt(bIdQua.length);
        dataOs.write(bIdQua);

        return baOs.toByteArray();
    } // serialize

    /**
     * Copy-construct this instance using serialized byte array
     * 
     * @param byteArray
     *            array with serialized Xid instance
     */

    public void fromBytes(byte[] byteArray) {

        DataInputStream dis;

        try {
            dis = new DataInputStream(new ByteArrayInputStream(byteArray));
            // The total length is read only to move past it; each array's size comes from its own
            // prefix.
            dis.readInt(); // total length
            this.formatId = dis.readInt(); // format id
            this.globalTransactionId = readLengthPrefixed(dis);
            this.branchQualifier = readLengthPrefixed(dis);

        }

        catch (Exception e) {
            // Failures are logged through DriverManager.println and not rethrown. Fields assigned
            // before the failure keep their new values.
            DriverManager.println("[xadriver] Constructing XID failed: " + e.getMessage());
        }

    } // fromBytes

    /**
     * Reads a byte array preceded by its length from the stream.
     * 
     * @param dis
     *            the stream to read from
     * @return the bytes read
     * @exception IOException
     *                if the length is negative or exceeds the remaining data
     */
    private static byte[] readLengthPrefixed(DataInputStream dis) throws IOException {
        int len = dis.readInt();
        // available() on a ByteArrayInputStream is the exact count of unread bytes. A negative
        // length, or one larger than what remains, is therefore rejected before the array is
        // allocated.
        if (len < 0 || len > dis.available()) {
            throw new IOException("Invalid XID field length: " + len);
        }
        byte[] bytes = new byte[len];
        dis.readFully(bytes);
        return bytes;
    }

}
