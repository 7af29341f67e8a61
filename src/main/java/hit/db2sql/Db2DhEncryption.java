/*
 * Derives a DES key from a Diffie-Hellman exchange over a fixed prime and generator, then encrypts
 * and decrypts with DES in CBC mode with PKCS5 padding. The constructor creates this side's key
 * pair and leaves its 32-byte public value in publicKeyBytes for sending to the peer.
 * deriveSecretKey must run on the peer's public value before initEncryptCipher or
 * initDecryptCipher, because both read secretKey. A single Cipher per instance serves both
 * directions, so each init call sets the mode that the next encrypt or decrypt uses.
 */
package hit.db2sql;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.sql.DriverManager;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Implementation of the DH key agreement with DES encryption used
 * for DB2 authentication.
 * 
 * 
 */
public class Db2DhEncryption {
    protected BigInteger generator = new BigInteger(
	    "4690FA1F7B9E1D4442C86C9114603FDECF071EDCEC5F626E21E256AED9EA34E4",
	    16);

    protected BigInteger prime = new BigInteger(
	    "C62112D73EE613F0947AB31F0F6846A1BFF5B3A4CA0D60BC1E4C7A0D8C16B3E3",
	    16);

    /**
     * Shared by all instances and created only by the first constructor call; the class lock
     * around it makes that creation happen once.
     */
    protected static KeyPairGenerator keyPairGenerator = null;

    protected static DHParameterSpec paramSpec;

    /**
         * Our own key pair.
         */
    protected KeyPair keyPair;

    /**
         * The key agreement object, DH.
         */
    protected KeyAgreement keyAgreement;

    /**
         * The Cipher object, DES.
         */
    protected Cipher cipher;

    /**
         * Our own public key.
         */
    protected byte[] publicKeyBytes;

    /**
         * The peer's public key.
         */
    protected byte[] peerPublicKey;

    /**
         * The derived secret key.
         */
    protected SecretKeySpec secretKey;

    /**
         * Constructor.
         */
    public Db2DhEncryption() throws IOException {
	// Initialize DH, etc...
	try {
	    // guards the shared static key pair generator
	    synchronized (Db2DhEncryption.class) {

		if (keyPairGenerator == null) {
		    keyPairGenerator = KeyPairGenerator.getInstance("DH");

		    // The 255 is the bit length requested for the private exponent.
		    paramSpec = new DHParameterSpec(prime, generator, 255);
		    try {
			keyPairGenerator.initialize(paramSpec);
		    } catch (Exception ex) {
			// only logged; key generation is still attempted
			DriverManager.println("[hitdb2][@"
				+ Integer.toHexString(this.hashCode()) + "][t:"
				+ Thread.currentThread().getName()
				+ "] Db2DHEncryption() INFO: "
				+ "keypairgen.initialize(dhparmspec): "
				+ ex.getMessage());
		    }
		}
		// Each instance gets a fresh key pair, even though the generator and its parameters are
		// shared.
		keyPair = keyPairGenerator.generateKeyPair();
		keyAgreement = KeyAgreement.getInstance("DH");
		cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");

		keyAgreement.init(keyPair.getPrivate());
		// BigInteger.toByteArray is two's complement, so Y can come back as 33 bytes with a
		// leading zero sign byte, or shorter than 32; normalizeTo32 fixes the width.
		publicKeyBytes = ((DHPublicKey) keyPair.getPublic()).getY()
			.toByteArray();
		publicKeyBytes = normalizeTo32(publicKeyBytes);
	    }
	} catch (Exception ex) {
	    // Every failure, including a missing DH or DES provider, surfaces only as an IOException
	    // carrying the message text.
	    throw new IOException("Security Exception: " + ex.getMessage());
	}
    }

    protected void initEncryptCipher(IvParameterSpec initVector)
	    throws IOException {
	try {
	    cipher.init(Cipher.ENCRYPT_MODE, secretKey, initVector);
	} catch (java.lang.Exception ex) {
	    throw new IOException("Init Exception: " + ex.getMessage());
	}
    }

    protected byte[] encrypt(byte[] plaintext) throws IOException {
	try {
	    return cipher.doFinal(plaintext);
	} catch (java.lang.Exception ex) {
	    throw new IOException("Encrypt Exception: " + ex.getMessage());
	}
    }

    protected void initDecryptCipher(IvParameterSpec initVector)
	    throws IOException {
	try {
	    cipher.init(Cipher.DECRYPT_MODE, secretKey, initVector);
	} catch (java.lang.Exception ex) {
	    throw new IOException("Init Exception: " + ex.getMessage());
	}
    }

    protected byte[] decrypt(byte[] ciphertext) throws IOException {
	try {
	    return cipher.doFinal(ciphertext);
	} catch (java.lang.Exception ex) {
	    throw new IOException("Encrypt Exception: " + ex.getMessage());
	}
    }

    protected void deriveSecretKey(byte[] peerPublicKey) throws IOException {
	try {
	    this.peerPublicKey = peerPublicKey;
	    KeyFactory keyFactory = KeyFactory.getInstance("DH");
	    // Signum 1 reads the bytes as unsigned, so a first byte of 0x80 or above still gives a
	    // positive Y.
	    BigInteger peerY = new BigInteger(1, this.peerPublicKey);
	    DHPublicKeySpec peerKeySpec = new DHPublicKeySpec(peerY, prime,
		    generator);
	    PublicKey peer = keyFactory.generatePublic(peerKeySpec);
	    keyAgreement.doPhase(peer, true); // laatste

	    byte[] secret = keyAgreement.generateSecret();

	    if (secret.length != 32)
		secret = normalizeTo32(secret);

	    // Strip 12 bytes of unused bits from 32 bytes secret,
	    // giving 20 bytes.
	    // Only use the first 8 bytes of that.

	    byte[] secret8 = new byte[8];
	    // Bytes 12 through 19 of the 32-byte shared secret become the 8-byte DES key.
	    System.arraycopy(secret, 12, secret8, 0, 8);

	    secret8 = setOddParity(secret8);

	    secretKey = new SecretKeySpec(secret8, "DES");
	} catch (Exception ex) {
	    throw new IOException("Security Exception: " + ex.getMessage());
	}
    }

    public static byte[] normalizeTo32(byte[] inputBytes) {
	// A 33-byte array with a zero first byte drops that byte. Shorter arrays are left-padded with
	// zeros: 30 bytes give diff 2, so copy[0..1] are zero and copy[2..31] hold the input. Any
	// other length is returned as the same array.
	if (inputBytes.length == 33 && inputBytes[0] == (byte) 0) {
	    byte[] copy = new byte[32];
	    for (int i = 0; i < copy.length; i++) {
		copy[i] = inputBytes[i + 1];
	    }
	    return copy;
	} else if (inputBytes.length < 32) {
	    byte[] copy = new byte[32];
	    int diff = 32 - inputBytes.length;
	    for (int i = 0; i < (32 - inputBytes.length); i++) {
		copy[i] = 0;
	    }
	    for (int i = diff; i < copy.length; i++) {
		copy[i] = inputBytes[i - diff];
	    }
	    return copy;
	} else {
	    return inputBytes;
	}
    }

    /**
     * Only the first 8 bytes are adjusted, so input must hold at least 8 bytes. The later bytes
     * are copied as they are.
     */
    public static byte[] setOddParity(byte[] inputBytes) {
	byte[] result = new byte[inputBytes.length];
	System.arraycopy(inputBytes, 0, result, 0, result.length);
	for (int i = 0; i < 8; i++) {
	    byte val = result[i];

	    // ones starts at 1 and flips for each set bit, read from the sign bit as val shifts left.
	    // For 0x03 it flips twice and ends at 1, so the low bit is cleared, giving 0x02 with one
	    // set bit.
	    int ones = 1;
	    for (int j = 0; j < 8; j++) {
		if (val < 0) {
		    ones = 1 - ones;
		}
		val <<= 1;
	    }

	    if (ones == 1) {
		// the number of ones is even; flip the lowest bit so that
		// there will be an odd number of ones in the total byte
		if ((result[i] & (1)) != 0) {
		    result[i] = (byte) (result[i] & ~(1));
		} else {
		    result[i] = (byte) (result[i] | (1));
		}
	    }

	}

	return result;
    }

    /**
     * Truncates or zero-pads to exactly 8 bytes: a 5-byte input leaves bytes 5 to 7 at zero.
     */
    public static byte[] fitToEightBytes(byte[] inputBytes) {
	byte[] result = new byte[8];
	int copySize = inputBytes.length;
	if (copySize > 8)
	    copySize = 8;
	System.arraycopy(inputBytes, 0, result, 0, copySize);
	if (copySize < 8) {
	    for (int i = copySize; i < 8; i++)
		result[i] = 0;
	}
	return result;
    }

    /**
     * Uses the same offset as deriveSecretKey and needs an input of at least 20 bytes.
     */
    public static byte[] extractEightBytes(byte[] inputBytes) {
	byte[] result = new byte[8];
	System.arraycopy(inputBytes, 12, result, 0, 8);
	return result;
    }

}
