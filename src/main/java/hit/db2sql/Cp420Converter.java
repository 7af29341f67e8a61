package hit.db2sql;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/**
 * Codec for ccsid 420 that converts through a bidi converter.
 */
public class Cp420Converter extends ConverterBase {

	private BidiConverter converter;
	public Cp420Converter() {
		codePage = 420;
		converter = new BidiConverter(true);
	}

	public byte[] encodeChars(char[] input) {
		return converter.encode(new String(input));
	}

	// Widens each byte to a char and encodes the result
	public byte[] transcode(byte[] in) {
		char[] data = new char[in.length];
		for (int i = 0; i < in.length; i++) {
			data[i] = (char) (in[i] & 0xff);
		}
		return encodeChars(data);
	}

	// Encodes from a byte array containing UTF16 (network order)
	public byte[] encodeFromUtf16(byte[] in) {
		// two bytes per char
		char[] chars = new char[in.length / 2];
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (((in[i * 2] & 0xff) << 8) + (in[(i * 2) + 1] & 0xff));
		}
		return encodeChars(chars);
	}

	public byte[] encodeString(String in) {
		return converter.encode(in);
	}

	public String decodeToString(byte[] bytes) {
		return converter.decode(bytes);
	}

	public String decodeString(byte[] bytes, int off, int len) {
		return converter.decodeRange(bytes, off, len);
	}

	public char[] decodeChars(byte[] bytes, int off, int len) {
		return converter.decodeRange(bytes, off, len).toCharArray();
	}

	// Decodes the range and returns it as ASCII bytes, or null if ASCII is unsupported
	public byte[] toAsciiBytes(byte[] in, int off, int len) {
		byte[] result = null;
		try {
			result = converter.decodeRange(in, off, len).getBytes("ASCII");
		} catch (UnsupportedEncodingException uee) {
			uee.printStackTrace();
		}
		return result;
	}

	public byte[] decodeToBytes(byte[] in, int off, int len) {
		return converter.decodeRange(in, off, len).getBytes();
	}

	// Decodes the range into big-endian UTF16 bytes
	public byte[] toUtf16Bytes(byte[] in, int off, int len) {
		return converter.decodeRange(in, off, len).getBytes(StandardCharsets.UTF_16BE);
	}
}
