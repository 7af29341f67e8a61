package hit.db2sql;

/**
 * Base class for table-driven character codecs. Provides lookup tables to 
 * maximize performance of conversions.
 */
public abstract class AbstractCharCodec extends ConverterBase {

	byte[] charToByteTable = null;
	char[][] fallbackTable = null;
	char[] byteToCharTable = null;

	public byte[] encodeChars(char[] input) {
		byte[] result = new byte[input.length];
		for (int i = 0; i < input.length; i++) {
			char c = input[i];
			if (c < charToByteTable.length) {
				result[i] = charToByteTable[c];
			} else {
				result[i] = lookupByte(c);
			}
		}
		return result;
	}

	// Maps each byte through the char-to-byte table
	public byte[] transcode(byte[] in) {
		byte[] result = new byte[in.length];
		for (int i = 0; i < in.length; i++) {
			int b = in[i] & 0xff;
			if (b < charToByteTable.length) {
				result[i] = charToByteTable[b];
			} else {
				result[i] = lookupByte(b);
			}
		}
		return result;
	}

	/**
	 * Encodes from a byte array containing UTF16 (network order).
	 * This method first decodes the UTF16 to unicode chars and then encodes them.
	 */
	public byte[] encodeFromUtf16(byte[] in) {
		// two bytes per char
		char[] chars = new char[in.length / 2];
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (((in[i * 2] & 0xff) << 8) + (in[(i * 2) + 1] & 0xff));
		}
		return encodeChars(chars);
	}

	public byte[] encodeString(String in) {
		char[] data = in.toCharArray();
		return encodeChars(data);
	}

	public String decodeToString(byte[] bytes) {
		return new String(decodeChars(bytes));
	}

	public String decodeString(byte[] bytes, int off, int len) {
		return new String(decodeCharsRange(bytes, off, len));
	}

	public char[] decodeChars(byte[] bytes) {
		char[] chars = new char[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			chars[i] = byteToCharTable[bytes[i] & 0xff];
		}
		return chars;
	}

	public char[] decodeCharsRange(byte[] bytes, int off, int len) {
		char chars[] = new char[len];
		for (int i = 0; i < len; i++) {
			chars[i] = byteToCharTable[bytes[off++] & 0xff];
		}
		return chars;
	}

	public char[] decodeChars(byte[] bytes, int off, int len) {
		char[] chars = new char[len];
		for (int i = 0; i < len; i++) {
			chars[i] = byteToCharTable[bytes[off++] & 0xff];
		}
		return chars;
	}

	// Decodes each byte and truncates the resulting char to a single byte
	public byte[] decodeToBytes(byte[] in, int off, int len) {
		byte[] result = new byte[len];
		int i = off;
		for (int count = 0; count<len; count++) {
			// translate byte by byte
			result[count] = (byte) byteToCharTable[in[i++] & 0xff];
		}
		return result;
	}

	// Decodes each byte into a big-endian UTF16 char
	public byte[] toUtf16Bytes(byte[] in, int off, int len) {
		byte[] result = new byte[len * 2];
		int upos = 0;
		int end = off + len;
		for (int i = off; i < end; ) {
			char c = byteToCharTable[in[i++] & 0xff];
			result[upos++] = (byte) (c >>> 8);
			result[upos++] = (byte) (c);
		}
		return result;
	}

	public byte lookupByte(int i) {
		byte result = (byte) '?';
		if (fallbackTable != null) {
			for (int j = 0; j < fallbackTable.length; j++) {
				if (i == fallbackTable[j][0]) {
					return (byte) fallbackTable[j][1];
				}
			}
		}
		return result;
	}
}
