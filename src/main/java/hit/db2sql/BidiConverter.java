/*
 * Converts between Unicode strings in logical order and code page 420 data in visual order. The
 * constructors build three helpers and load the table for 420 into the shaper. Decoding runs the
 * shaper's byte decoding and then convertLogical. Encoding runs toVisual and then the shaper's
 * toBytes. The bidiEnabled flag decides whether convertLogical reverses the whole string around
 * the shaper's toUnicode call. It also decides whether the run reorderings are skipped when the
 * detector's containsArabic returns true.
 */
package hit.db2sql;

/**
 * Converts between unicode strings in logical order and ccsid 420 data
 * in visual order.
 */
public class BidiConverter {

	private BidiReverser reverser;
	private ArabicCodePageConverter shaper;
	private ArabicShaper detector;
	private boolean bidiEnabled = false;

	public BidiConverter() {
		reverser = new BidiReverser();
		shaper = new ArabicCodePageConverter();
		detector = new ArabicShaper();
		shaper.initTables(420);
	}

	public BidiConverter(boolean enabled) {
		reverser = new BidiReverser();
		shaper = new ArabicCodePageConverter();
		detector = new ArabicShaper();
		shaper.initTables(420);
		bidiEnabled = enabled;

	}
	public String convertLogical(String input) {
		String result;
		if (bidiEnabled) {
			result = reverser.reverse(input);
			result = shaper.toUnicode(result);
			result = reverser.reverse(result);
		} else {
			result = shaper.toUnicode(input);
		}

		// Reordering happens when containsArabic is false or bidi is off, so with bidi on and
		// containsArabic true the reverse, toUnicode, reverse result is returned unchanged.
		if (!detector.containsArabic(result) || !bidiEnabled) {
			if (detector.hasArabicAfter(result, -1)) {
				result = reverser.reverseOtherRuns(result);
				result = reverser.reverse(result);
				result = reverser.reverseDigitRuns(result);
			} else {
				result = reverser.reverseRightRuns(result);
			}
		}

		return result;
	}

	/**Converts from UNICODE to cp420 in visual order
	 */
	public String toVisual(String input) {
		// The trimmed input str is kept apart from result because both removeDigitSpaces calls
		// compare it against the converted string.
		String str = input.trim();
		String result = str;
		boolean isRNL = false;
		isRNL = detector.containsArabic(result);

		// The branch rests on hasArabicAfter from index -1, and the reversal steps in both
		// branches run only unless containsArabic is true and bidi is enabled at once.
		if (detector.hasArabicAfter(result, -1)) {
			if (!isRNL || bidiEnabled == false) {
				result = reverser.reverseDigitRuns(result);
			}

			result = shaper.shapeDigits(result);

			if (!isRNL || bidiEnabled == false) {
				result = reverser.reverseOtherRuns(result);
			}

			if (bidiEnabled) {
				result = shaper.toCodePage(result);
			} else {
				result = shaper.toCodePage(result);
			}

			// Called after the code page conversion, so it works on converted text while comparing
			// against the original trimmed input.
			result = detector.removeDigitSpaces(str, result);

			if (!isRNL || bidiEnabled == false) {
				result = reverser.reverse(result);
			}
		} else {
			result = shaper.shapeDigits(result);
			if (!isRNL || bidiEnabled == false) {
				result = reverser.reverseLeftRuns(result);
			}

			if (!isRNL || bidiEnabled == false) {
				result = reverser.reverse(result);
			}
			if (!isRNL || bidiEnabled == false) {
				result = reverser.reverseMarkRuns(result);
			}
			result = shaper.toCodePage(result);
			result = detector.removeDigitSpaces(str, result);
			if (!isRNL || bidiEnabled == false) {
				result = reverser.reverse(result);
			}
		}

		// The result is trimmed again because the whole-string reversals can move padding from one
		// end to the other.
		return result.trim();
	}

	/**
	 * Decodes from cp420 to unicode.
	 */
	public String decode(byte[] bytes) {
		return convertLogical(shaper.decodeBytes(bytes));
	}
	public String decodeRange(byte[] bytes, int off, int len) {
		return convertLogical(shaper.decodeBytesRange(bytes, off, len));
	}

	/**
	 * Encodes from unicode to cp420 bytes
	 */
	public byte[] encode(String input) {
		return shaper.toBytes(toVisual(input));
	}

}
