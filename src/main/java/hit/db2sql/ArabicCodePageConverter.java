/*
 * Converts Arabic text between Java Unicode strings and a single-byte static code page in two
 * stages. At the byte level, initTables fills two Hashtables from a 192-character table, keying
 * entry n to byte value 64 + n. decodeBytes and decodeBytesRange use these tables to turn raw
 * bytes into code-page characters, and toBytes turns code-page characters back into bytes. At the
 * character level, toCodePage picks a glyph for each Arabic letter from the joining information
 * supplied by ArabicShaper, shapeDigits swaps digits for code-page digit glyphs, and toUnicode
 * folds code-page glyphs back into base Unicode letters. initTables must run before the byte
 * methods; otherwise every byte decodes by a plain cast and every character encodes as the ASCII
 * byte of '?'.
 */
package hit.db2sql;

import java.util.Hashtable;

/**
 * In this class we have implemented operations that we require while converting
 * text from UNICODE to a STATIC Arabic CodePage and vice versa
 */
public final class ArabicCodePageConverter {

    //declare context shaper
    private ArabicShaper shapingContext = new ArabicShaper();
    
    //define hashtables
    private Hashtable charToByte = new Hashtable();
    /**
     * Both tables stay empty until initTables fills them, and only the byte methods read them.
     * byteToChar is keyed by a boxed Byte and charToByte by a boxed Character; lookups work
     * because Byte and Character compare by value.
     */
    private Hashtable byteToChar = new Hashtable();

    /**
     * Static Arabic Code Page Table; entry n belongs to byte value 64 + n.
     */
    private final char[] codePageChars = {0x20, 0xA0, 0xE2, 0xE4, 0xE0, 0xE1, 0xE3, 0xE5,
                                            0xE7, '¦', '[', '.', '<', '(', '+', 0x7C,
                                            '&', 0xE9, 0xEA, 0xEB, 0xE8, 0xED, 0xEE, 0xEF,
                                            0xEC, 0xDF, ']', '$', '*', ')', ';', 0xAC,
                                            '-', '/', 0xC2, 0xC4, 0xC0, 0xC1, 0xC3, 0xC5,
                                            0xC7, '#', 0xF1, ',', '%', '_', '>', '?',
                                            0xF8, 0xC9, 0xCA, 0xCB, 0xC8, 0xCD, 0xCE, 0xCF,
                                            0xCC, '`', ':', 0xD1, '@', '\'', '=', '"',
                                            0xD8, 'a', 'b', 'c', 'd', 'e', 'f', 'g',
                                            'h', 'i', 0xAB, 0xBB, 0xF0, 0xFD, 0xFE, 0xB1,
                                            0xB0, 'j', 'k', 'l', 'm', 'n', 'o', 'p',
                                            'q', 'r', 0xAA, 0xBA, 0xE6, 0xB8, 0xC6, 0xA4,
                                            0xB5, 0xA8, 's', 't', 'u', 'v', 'w', 'x',
                                            'y', 'z', 0xA1, 0xBF, 0xD0, 0xDD, 0xDE, 0xAE,
                                            0xA2, 0xA3, 0xA5, 0xB7, 0xA9, 0xA7, 0xB6, 0xBC,
                                            0xBD, 0xBE, '^', '!', 0xAF, '~', 0xB4, 0xD7,
                                            '{', 'A', 'B', 'C', 'D', 'E', 'F', 'G',
                                            'H', 'I', 0xAD, 0xF4, 0xF6, 0xF2, 0xF3, 0xF5,
                                            '}', 'J', 'K', 'L', 'M', 'N', 'O', 'P',
                                            'Q', 'R', 0xB9, 0xFB, 0xFC, 0xF9, 0xFA, 0xFF,
                                            '\\', 0xF7, 'S', 'T', 'U', 'V', 'W', 'X',
                                            'Y', 'Z', 0xB2, 0xD4, 0xD6, 0xD2, 0xD3, 0xD5,
                                            '0', '1', '2', '3', '4', '5', '6', '7',
                                            '8', '9', 0xB3, 0xDB, 0xDC, 0xD9, 0xDA, 0x9F};
    
    /**
     * Public method for converting Static Arabic Code Page bytes to Java String Format
     * @param input Raw Bytes in Arabic Static CodePage format
     * @return String Format of Raw Bytes
     */
    public String decodeBytes(byte[] input)
    {
        // Decodes the whole array by delegating with offset 0 and the array's full length, so an
        // empty array gives an empty string.
        return decodeBytesRange(input,0,input.length);
    }
    
    /**
     * Public method for converting Static Arabic Code Page bytes to Java String Format
     * @param input Raw Bytes in Arabic Static CodePage format
     * @param offset Offset from where to start reading in input byte array
     * @param len Number of bytes to read from offset
     * @return String Format of Raw Bytes
     */
    public String decodeBytesRange(byte[] input, int offset, int len)
    {
        //declare output array
        char[] output = new char[len];
        
        //set int values
        int i = offset;
        // j indexes the output and i indexes the input. They start apart because the output always
        // begins at 0, whatever the offset.
        int j = 0;
        // offset + len must not exceed input.length, or the loop throws
        // ArrayIndexOutOfBoundsException when it reads input[i].
        int endIndex = offset+len;
        
        //convert the given byte array to actual string
        while (i < endIndex)
        {
            //check for valid representation
            try
            {
                // Looks up the signed byte exactly as stored. The table's upper half was stored
                // under negative keys, so byte 0x81 (-127) finds table entry 65, which is 'a'. A
                // missing key returns null, and unboxing that null throws the NullPointerException
                // caught below.
                output[j] = ((Character) byteToChar.get(new Byte(input[i]))).charValue();
            }
            //In case no relevant value is found, just convert directly
            catch(NullPointerException ne)
            {
                // Bytes 0x00 to 0x3F have no table entry and land here, as does every byte when
                // initTables has not run. The byte is then cast straight to a char, so 0x3F
                // decodes to '?'.
                output[j] = (char)input[i];
            }

            //increment
            i++;
            j++;
        }

        //return
        return new String(output);
    }
    
    /**
     * This method shapes digits from Java native format to the Static Arabic CodePage
     * @param input The input string whose digits are to be shaped
     * @return The string with shaped digits
     */
    public String shapeDigits(String input)
    {
        //declare stuff
        char[] result = new char[input.length()];
        // j advances in the loop header and i in the body, so both stay equal and each input
        // character fills exactly one result slot.
        int j = 0;
        
        //initialize
        for(int i=0; i<input.length(); i++)
            result[i] = ' ';
        
        //convert digits
        for(int i=0; i<input.length(); j++)
        {
            // A digit becomes a code-page digit glyph only when the shaper reports a joining
            // context at its position; otherwise it is kept as the ASCII digit. toUnicode maps
            // each of these glyphs back to its ASCII digit, for example '1' to 0xB2 and back to
            // '1'.
            switch(input.charAt(i))
            {
                case '0': result[j] = '0';
                			// If this digit is in an Arabic context
                			if (shapingContext.isJoiningContext(input, i))
                    		  result[j] = (char)0xFF;
                			break;

                case '1': result[j] = '1';
                			// If this digit is in an Arabic context
                			if (shapingContext.isJoiningContext(input, i))
                    		  result[j] = (char)0xB2;
                			break;

                case '2': result[j] = '2';
                			// If this digit is in an Arabic context
                			if (shapingContext.isJoiningContext(input, i))
                    		  result[j] = (char)0xD4;
                			break;

                case '3': result[j] = '3';
                			// If this digit is in an Arabic context
                			if (shapingContext.isJoiningContext(input, i))
                    		  result[j] = (char)0xD2;
                			break;

                case '4': result[j] = '4';
                			// If this digit is in an Arabic context
                			if (shapingContext.isJoiningContext(input, i))
                    		  result[j] = (char)0xD3;
                			break;

                case '5': result[j] = '5';
                			// If this digit is in an Arabic context
                			if (shapingContext.isJoiningContext(input, i))
                    		  result[j] = (char)0xD5;
                			break;

                case '6': result[j] = '6';
                			// If this digit is in an Arabic context
                			if (shapingContext.isJoiningContext(input, i))
                    		  result[j] = (char)0xDB;
                			break;

                case '7': result[j] = '7';
                			// If this digit is in an Arabic context
                			if (shapingContext.isJoiningContext(input, i))
                    		  result[j] = (char)0xDC;
                			break;

                case '8': result[j] = '8';
                			// If this digit is in an Arabic context
                			if (shapingContext.isJoiningContext(input, i))
                    		  result[j] = (char)0xD9;
                			break;

                case '9': result[j] = '9';
                			// If this digit is in an Arabic context
                			if (shapingContext.isJoiningContext(input, i))
                    		  result[j] = (char)0xDA;
                			break;

                // Characters other than ASCII digits are copied unchanged.
                default:  result[j] = input.charAt(i);
            }
            
            //increment i
            i++;
        }
        
        //return shaped string
        return new String(result);
    }

    /**
     * Public method to convert Arabic Static Code Page characters to Native Java Unicode String
     * @param input The String whose characters are to be converted
     * @return Unicode representation of the same
     */
    public String toUnicode(String input)
    {
        //declare array for result, ligatures may take two characters
        char[] result = new char[input.length()*2];

        // j can run one ahead of i per ligature, because each ligature case writes two slots and
        // bumps j again. The buffer of twice the input length bounds that growth. Unused slots
        // stay as the pre-filled spaces, and the final trim drops them along with any leading or
        // trailing whitespace the conversion produced.
        int j = 0;
        
        //initialize
        for(int i=0; i<input.length()*2; i++)
            result[i] = ' ';
        
        //for each character in input use algo for conversion
        for(int i = 0; i < input.length(); j++)
        {
            //get respective character
            switch(input.charAt(i))
            {
                // Several code-page glyphs of one letter share a case here, such as '!' and 0xAF
                // for Meem. Decoding therefore collapses each letter's contextual glyphs into a
                // single base Unicode letter, and the glyph choice is not recoverable.
                case '!':
                case 0xAF: result[j] = 0x645; //Meem
                				break;
                case '"': result[j] = '"';
                				break;
                case '#':
                case 0xF8: result[j] = 0x62D; //Hah
                				break;
                case '$': result[j] = '$';
                				break;
                case '%': result[j] = '%';
                				break;
                case '&': result[j] = '&';
                				break;
                case '\'': result[j] = '\'';
                				break;
                case '(': result[j] = '(';
                				break;
                case ')': result[j] = ')';
                				break;
                case '*': result[j] = '*';
                				break;
                case '+': result[j] = '+';
                				break;
                // Pairs with toCodePage, which maps U+201A to ','. A plain ',' passes through
                // toCodePage unchanged, so after a round trip it comes back as U+201A.
                case ',': result[j] = 0x201A;
                				break;
                case '-': result[j] = '-';
                				break;
                // Pairs with toCodePage, which maps U+00B7 back to '.'.
                case '.': result[j] = 0xB7;
                				break;
                case '/': result[j] = '/';
                				break;
                // Each digit and its shaped glyph from shapeDigits decode to the same ASCII digit;
                // for example, both '0' and 0xFF give '0'.
                case '0':
                case 0xFF: result[j] = '0';
                				break;
                case '1':
                case 0xB2: result[j] = '1';
                				break;
                case '2':
                case 0xD4: result[j] = '2';
                				break;
                case '3':
                case 0xD2: result[j] = '3';
                				break;
                case '4':
                case 0xD3: result[j] = '4';
                				break;
                case '5':
                case 0xD5: result[j] = '5';
                				break;
                case '6':
                case 0xDB: result[j] = '6';
                				break;
                case '7':
                case 0xDC: result[j] = '7';
                				break;
                case '8':
                case 0xD9: result[j] = '8';
                				break;
                case '9':
                case 0xDA: result[j] = '9';
                				break;
                case ':': result[j] = ':';
                				break;
                case ';': result[j] = ';';
                				break;
                case '<': result[j] = '<';
                				break;
                case '=': result[j] = '=';
                				break;
                case '>': result[j] = '>';
                				break;
                case '?': result[j] = '?';
                				break;
                case '@': result[j] = '@';
                				break;
                // Brackets and braces are swapped with other code points in both directions.
                // toCodePage writes '[' as 0xEB and U+00A2 as '['; this switch undoes both.
                case '[': result[j] = 0xA2;
                				break;
                case '\\': result[j] = 0xD7;
                				break;
                // Inverse of toCodePage, which writes '!' as ']'.
                case ']': result[j] = '!';
                				break;
                case '^':
                case 0xA3: result[j] = 0x644; //Laam
                				break;
                case '_': result[j] = '_';
                				break;
                // These three code-page punctuation characters map to the Arabic comma, semicolon
                // and question mark, and toCodePage maps them back.
                case '`': result[j] = 0x60C; //Arabic comma
                				break;
                case '{': result[j] = 0x61B; //Arabic semicolon
                				break;
                case '|': result[j] = '|';
                				break;
                case '}': result[j] = 0x61F; //Arabic question mark
                				break;
                case '~':
                case 0xB4: result[j] = 0x646; //Noon
                				break;
                case 0xA1:
                case 0xA4:
                case 0xB5:
                case 0xC6: result[j] = 0x63A; //Ghain
                				break;
                case 0xA2:
                case 0xAE: result[j] = 0x643; //Kaaf
                				break;
                case 0xA5:
                case 0xB7: result[j+1] = 0x644; //Laam
                				result[j] = 0x622; //Alef with Madda Above
                				j++;
                				break;
                case 0xA6:
                case 0xE9: result[j] = 0x623; //Alef with Hamza Above
                				break;
                case 0xA7:
                case 0xA9: result[j+1] = 0x644; //Laam
                				result[j] = 0x623; //Alef with Hamza Above
                				j++;
                				break;
                case 0xA8: result[j] = 0xF7;
                				break;
                case 0xAA:
                case 0xB8:
                case 0xBA:
                case 0xE6: result[j] = 0x639; //Ain
                				break;
                case 0xAB:
                case 0xD8: result[j] = 0x634; //Sheen
                				break;
                // Pairs with toCodePage, which writes '^' as 0xAC. toCodePage also writes U+00AC
                // as 0xAC, so that character comes back as '^'.
                case 0xAC: result[j] = '^';
                				break;
                case 0xB0: result[j] = 0x638; //Zah
                				break;
                case 0xB1: result[j] = 0x637; //Tah
                				break;
                case 0xB3: result[j] = 0x20AC;
                				break;
                case 0xB6: result[j] = ']';
                				break;
                case 0xB9:
                case 0xFB: result[j] = 0x649; //Alef Maksura
                				break;
                case 0xBB:
                case 0xF0: result[j] = 0x635; //Saad
                				break;
                case 0xBD:
                case 0xBE: result[j+1] = 0x644; //Laam
                				result[j] = 0x627; //Alef
                				j++;
                				break;
                case 0xBF:
                case 0xD0: result[j] = 0x641; //Faa
                				break;
                case 0xC0:
                case 0xC4: result[j] = 0x62A; //Teh
                				break;
                case 0xC1:
                case 0xC3: result[j] = 0x62B; //Theh
                				break;
                case 0xC2: result[j] = 0x629; //Taa Marbuta
                				break;
                case 0xC5:
                case 0xC7: result[j] = 0x62C; //Jeem
                				break;
                case 0xC8: result[j] = 0x630; //Zal
                				break;
                case 0xC9:
                case 0xCA: result[j] = 0x62E; //Khah
                				break;
                case 0xCB: result[j] = 0x62F; //Dal
                				break;
                case 0xCC:
                case 0xCF: result[j] = 0x633; //Seen
                				break;
                case 0xCD: result[j] = 0x631; //Reh
                				break;
                case 0xCE: result[j] = 0x632; //Zain
                				break;
                case 0xD1: result[j] = '#';
                				break;
                case 0xD7:
                case 0xF2:
                case 0xF4: result[j] = 0x647; //Heh
                				break;
                case 0xDD:
                case 0xDE: result[j] = 0x642; //Qaaf
                				break;
                case 0xDF:
                case 0xEC: result[j] = 0x628; //Ba'
                				break;
                case 0xE0: result[j] = 0x640; //Tatweel
                				break;
                // 0xE1 is the tail glyph that toCodePage appends after some letters while dropping
                // the following space, so the space reappears here.
                case 0xE1: result[j] = ' ';
                				break;
                // toCodePage folds six marks into 0xE2 (U+064B, U+064C, U+064E, U+064F, U+0651 and
                // U+0652), so all of them decode as Shadda. For example, U+064E becomes 0xE2,
                // which becomes U+0651.
                case 0xE2: result[j] = 0x651; //Shada
                				break;
                case 0xE3: result[j] = 0x621; //Hamza
                				break;
                case 0xE4: result[j] = 0x650; //Kasra
                				break;
                case 0xE5:
                case 0xE7: result[j] = 0x622; //Alef with Madda Above
                				break;
                case 0xE8: result[j] = '\\';
                				break;
                case 0xEA: result[j] = 0x624; //Waw with Hamza
                				break;
                case 0xEB: result[j] = '[';
                				break;
                case 0xED: result[j] = 0x626; //Yeh with Hamza
                				break;
                case 0xEE:
                // toCodePage encodes both U+0625 and U+0627 as 0xEE or 0xEF, so both decode as
                // plain Alef.
                case 0xEF: result[j] = 0x627; //Alef
                				break;
                case 0xF1: result[j] = 0xA6;
                				break;
                case 0xF3: result[j] = '{';
                				break;
                case 0xF5: result[j] = 0x648; //Waw
                				break;
                case 0xF7: result[j] = '}';
                				break;
                case 0xF9:
                case 0xFA:
                case 0xFC: result[j] = 0x64A; //Yah
                				break;
                case 0xFD:
                case 0xFE: result[j] = 0x636; //Dad
                				break;

                // Anything not listed, including ASCII letters and the space, passes through
                // unchanged.
                default: result[j] = input.charAt(i);
            }

            //increment i
            i = i + 1;
        }

        //return conversion
        return new String(result).trim();
    }

    /**
     * This Method will map Unicode chars to their shaped code page characters
     * @param input Pure string
     * @return chars converted to code page coded string
     */
    public String toCodePage(String input)
    {
        // The buffer allows two output characters per input character for the glyph-plus-tail
        // cases. Only the first j characters are returned, so unused padding is never included.
        char[] result = new char[input.length()*2];

        // j is the output position. It can move ahead of i when a letter writes a tail, and fall
        // behind i when Laam and Alef merge or a space is dropped.
        int j = 0;
        
        //initialize
        for(int i=0; i<input.length()*2; i++)
            result[i] = ' ';
        
        //for each character in input use algo for conversion
        for(int i = 0; i < input.length(); j++)
        {
            //get respective character
            switch(input.charAt(i))
            {
                // The ASCII punctuation swaps here are the exact inverses of the ones in
                // toUnicode; '!' and ']' trade places in both directions.
                case '!': result[j] = ']';
                						break;
                case '"': result[j] = '"';
                						break;
                case '#': result[j] = (char)0xD1;
                						break;
                case '$': result[j] = '$';
                						break;
                case '%': result[j] = '%';
                						break;
                case '&': result[j] = '&';
                						break;
                case '\'':result[j] = '\'';
                						break;
                case '(': result[j] = '(';
                						break;
                case ')': result[j] = ')';
                						break;
                case '*': result[j] = '*';
                						break;
                case '+': result[j] = '+';
                						break;
                case '-': result[j] = '-';
                						break;
                case '/': result[j] = '/';
                						break;
                case ':': result[j] = ':';
                						break;
                case ';': result[j] = ';';
                						break;
                case '<': result[j] = '<';
                						break;
                case '=': result[j] = '=';
                						break;
                case '>': result[j] = '>';
                						break;
                case '?': result[j] = '?';
                						break;
                case '@': result[j] = '@';
                						break;
                case '[': result[j] = (char)0xEB;
                						break;
                case '\\': result[j] = (char)0xE8;
                						break;
                case ']': result[j] = (char)0xB6;
                						break;
                case '^': result[j] = (char)0xAC;
                						break;
                case '_': result[j] = '_';
                						break;
                case '{': result[j] = (char)0xF3;
                						break;
                case '|': result[j] = '|';
                						break;
                case '}': result[j] = (char)0xF7;
                						break;
                case 0xA2: result[j] = '[';
                						break;
                case 0xA6: result[j] = (char)0xF1;
                						break;
                // U+00AC is written unchanged as 0xAC, but toUnicode reads 0xAC as '^', so this
                // character does not survive a round trip.
                case 0xAC: result[j] = (char)0xAC;
                						break;
                case 0xB7: result[j] = '.';
                						break;
                case 0xD7: result[j] = '\\';
                						break;
                case 0xF7: result[j] = (char)0xA8;
                						break;
                case 0x60C: result[j] = '`';
                						break;
                case 0x61B: result[j] = '{';
                						break;
                case 0x61F: result[j] = '}';
                						break;
                case 0x621: result[j] = (char)0xE3;
                						break;

                // For letters with several glyphs, the shaper's joining type for position i picks
                // the glyph, and only the values -1, 0, 2 and 3 are handled. Any other value
                // writes nothing, and the pre-filled space at j stays in the output.
                case 0x622: switch (shapingContext.getJoiningType(input,i))
							{
								case -1:
								case 0: result[j] = (char)0xE5; break;
								case 2:
								case 3: result[j] = (char)0xE7; break;
							}
						break;

                case 0x623: switch (shapingContext.getJoiningType(input,i))
							{
								case -1:
								case 0: result[j] = (char)0xA6; break;
								case 2:
								case 3: result[j] = (char)0xE9; break;
							}
						break;

                case 0x624: result[j] = (char)0xEA;
			            		break;

                case 0x625:
                case 0x627: switch (shapingContext.getJoiningType(input,i))
			                		{
		                				case -1:
		                				case 0: result[j] = (char)0xEE; break;
		                				case 2:
		                				case 3: result[j] = (char)0xEF; break;
			                		}
			                	break;

                case 0x626: switch (shapingContext.getJoiningType(input,i))
							{
								case -1: result[j] = (char)0xB9;
										result[j+1] = (char)0xE3;
										j++;
										if(i < (input.length()-1) && input.charAt(i+1)==0x20) //Encountered a space character next
											i++; //just shift i to drop the space
										break;
								case 0:
								case 2: result[j] = (char)0xED;
										break;
								case 3: result[j] = (char)0xFB;
										result[j+1] = (char)0xE3;
										j++;
										if(i < (input.length()-1) && input.charAt(i+1)==0x20) //Encountered a space character next
											i++; //just shift i to drop the space
										break;
							}
						break;

                // Beh and the following two-glyph letters use one glyph for joining types -1 and 3
                // and another for 0 and 2.
                case 0x628: switch (shapingContext.getJoiningType(input,i))
		                			{
		                				case -1:
		                				case 3: result[j] = (char)0xEC;
		                						  break;
		                				case 0:
		                				case 2: result[j] = (char)0xDF;
		                						  break;
		                			}
		                		break;

                case 0x629: result[j] = (char)0xC2;
                						break;

                case 0x62A: switch (shapingContext.getJoiningType(input,i))
		                			{
		                				case -1:
		                				case 3: result[j] = (char)0xC4; break;
		                				case 0:
		                				case 2: result[j] = (char)0xC0; break;
		                			}
		                		break;

                case 0x62B: switch (shapingContext.getJoiningType(input,i))
		                			{
		                				case -1:
		                				case 3: result[j] = (char)0xC1; break;
		                				case 0:
		                				case 2: result[j] = (char)0xC3; break;
		                			}
		                		break;

                case 0x62C: switch (shapingContext.getJoiningType(input,i))
		                			{
		                				case -1:
		                				case 3: result[j] = (char)0xC5; break;
		                				case 0:
		                				case 2: result[j] = (char)0xC7; break;
		                			}
		                		break;

                case 0x62D: switch (shapingContext.getJoiningType(input,i))
		                			{
		                				case -1:
		                				case 3: result[j] = '#'; break;
		                				case 0:
		                				case 2: result[j] = (char)0xF8; break;
		                			}
		                		break;

                case 0x62E: switch (shapingContext.getJoiningType(input,i))
		                			{
		                				case -1:
		                				case 3: result[j] = (char)0xC9; break;
		                				case 0:
		                				case 2: result[j] = (char)0xCA; break;
		                			}
		                		break;

                case 0x62F: result[j] = (char)0xCB;
                						break;
                case 0x630: result[j] = (char)0xC8;
                						break;
                case 0x631: result[j] = (char)0xCD;
                						break;
                case 0x632: result[j] = (char)0xCE;
                						break;

                // Joining types -1 and 3 append the 0xE1 tail and absorb one following space, and
                // toUnicode decodes 0xE1 as a space. Seen followed by a space therefore becomes
                // 0xCF, 0xE1 and decodes back to Seen followed by a space.
                case 0x633: switch (shapingContext.getJoiningType(input,i))
							{
								case -1:
								case 3: result[j] = (char)0xCF;
										result[j+1] = (char)0xE1;
										j++;
										if(i < (input.length()-1) && input.charAt(i+1)==0x20) //Encountered a space character next
											i++; //just shift i to drop the space
										break;
								case 0:
								case 2: result[j] = (char)0xCC;
										break;
							}
						break;

                case 0x634: switch (shapingContext.getJoiningType(input,i))
							{
								case -1:
								case 3: result[j] = (char)0xD8;
										result[j+1] = (char)0xE1;
										j++;
										if(i < (input.length()-1) && input.charAt(i+1)==0x20) //Encountered a space character next
											i++; //just shift i to drop the space
										break;
								case 0:
								case 2: result[j] = (char)0xAB;
										break;
							}
						break;

                case 0x635: switch (shapingContext.getJoiningType(input,i))
							{
								case -1:
								case 3: result[j] = (char)0xBB;
										result[j+1] = (char)0xE1;
										j++;
										if(i < (input.length()-1) && input.charAt(i+1)==0x20) //Encountered a space character next
											i++; //just shift i to drop the space
										break;
								case 0:
								case 2: result[j] = (char)0xF0;
										break;
							}
						break;

                case 0x636: switch (shapingContext.getJoiningType(input,i))
							{
								case -1:
								case 3: result[j] = (char)0xFD;
										result[j+1] = (char)0xE1;
										j++;
										if(i < (input.length()-1) && input.charAt(i+1)==0x20) //Encountered a space character next
											i++; //just shift i to drop the space
										break;
								case 0:
								case 2: result[j] = (char)0xFE;
										break;
							}
						break;

                case 0x637: result[j] = (char)0xB1;
                						break;
                case 0x638: result[j] = (char)0xB0;
                						break;

                // Ain has four glyphs. Joining type 2 is split further by isMedialContext, and
                // when that check fails it falls back to the same glyph as type 0.
                case 0x639: switch (shapingContext.getJoiningType(input,i))
							{
								case -1: result[j] = (char)0xAA;
										break;
								case 0: result[j] = (char)0xE6;
										break;
								case 2: if (shapingContext.isMedialContext(input,i))
										{
											result[j] = (char)0xB8;
											break;
										}
										result[j] = (char)0xE6;
										break;
								case 3: result[j] = (char)0xBA;
										break;
							}
						break;

                case 0x63A: switch (shapingContext.getJoiningType(input,i))
							{
								case -1: result[j] = (char)0xC6;
										break;
								case 0: result[j] = (char)0xB5;
										break;
								case 2: if (shapingContext.isMedialContext(input,i))
										{
											result[j] = (char)0xA1;
											break;
										}
										result[j] = (char)0xB5;
										break;
								case 3: result[j] = (char)0xA4;
										break;
							}
						break;

                case 0x640:result[j] = (char)0xE0;//Tatweel
                						break;

                case 0x641: switch (shapingContext.getJoiningType(input,i))
			               			{
			               				case -1:
			               				case 3: result[j] = (char)0xBF; break;
			   	                		case 0:
			                			case 2: result[j] = (char)0xD0; break;
			               			}
			                	break;

                case 0x642: switch (shapingContext.getJoiningType(input,i))
			               			{
			               				case -1:
			               				case 3: result[j] = (char)0xDD; break;
			   	                		case 0:
			                			case 2: result[j] = (char)0xDE; break;
			               			}
			                	break;

                case 0x643: switch (shapingContext.getJoiningType(input,i))
			               			{
			               				case -1:
			               				case 3: result[j] = (char)0xAE; break;
			   	                		case 0:
			                			case 2: result[j] = (char)0xA2; break;
			               			}
			                	break;

                // Laam with joining type -1 or 3 always gets 0xA3. Types 0 and 2 check for a
                // following Alef first.
                case 0x644: switch (shapingContext.getJoiningType(input,i))
			               			{
			               				case -1:
			               				case 3: result[j] = (char)0xA3; break;
			   	                		case 0:
			                			case 2: if (shapingContext.isFollowedByAlef(input,i))
			                					{
			                						//Laam followed by Alef becomes one ligature character
			                						result[j] = shapingContext.getAlefGlyph(input,i);
			                						// The Laam and its Alef are written as one glyph
			                						// chosen by the shaper, so i skips the Alef and the
			                						// loop's own i++ then moves past it. Two input
			                						// characters give one output character.
			                						i++;
			                						break;
			                					}
			                					// '^' is the code-page glyph for a Laam not followed
			                					// by Alef, and toUnicode maps '^' back to Laam.
			                					result[j] = '^';
			                					break;
			               			}
			                	break;

                case 0x645: switch (shapingContext.getJoiningType(input,i))
				           				{
				           					case -1:
				           					case 3: result[j] = '!'; break;
		   		                			case 0:
		   		                			case 2: result[j] = (char)0xAF; break;
				           				}
				           				break;

                case 0x646: switch (shapingContext.getJoiningType(input,i))
				           				{
				           					case -1:
				           					case 3: result[j] = '~'; break;
		   		                			case 0:
		   		                			case 2: result[j] = (char)0xB4; break;
				           				}
				           				break;

                case 0x647: switch (shapingContext.getJoiningType(input,i))
				              			{
		                				case -1: result[j] = (char)0xD7;
		                						  break;
		   	                			case 0: result[j] = (char)0xF4;
		                						  break;
		                				case 2: if (shapingContext.isMedialContext(input,i))
		                						{
		                							result[j] = (char)0xF2;
		                							break;
		                						}
		                						result[j] = (char)0xF4;
		                						break;
				                		case 3: result[j] = (char)0xD7;
				                				  break;
				               			}
				                	break;

                case 0x648: result[j] = (char)0xF5;
                			break;

                // Alef Maksura shares 0xB9 and 0xFB with Yeh with Hamza. A Yeh with Hamza written
                // as 0xB9, 0xE3 therefore decodes as Alef Maksura followed by Hamza.
                case 0x649: switch (shapingContext.getJoiningType(input,i))
		                			{
	   	                				case -1: result[j] = (char)0xB9; break;
	   	                				case 0: result[j] = (char)0xB9; break;
		                				case 2: result[j] = (char)0xFB; break;
		                				case 3: result[j] = (char)0xFB; break;
	                				}
	                			break;

                // Yeh has three glyphs, with joining types 0 and 2 sharing 0xFA.
                case 0x64A: switch (shapingContext.getJoiningType(input,i))
		                			{
										case -1:result[j] = (char) 0xFC;
												break;
										case 0: result[j] = (char) 0xFA;
												break;
										case 2: result[j] = (char) 0xFA;
												break;
										case 3: result[j] = (char) 0xF9;
												break;
									}
                			break;

                case 0x64B: 
                case 0x64C: 
                case 0x64E: 
                case 0x64F: 
                case 0x651: 
        		// These six marks share one code-page glyph, which toUnicode decodes as Shadda.
        		case 0x652: result[j] = (char)0xE2;
                			break;

                case 0x64D: 
                // Kasratan and Kasra share 0xE4, which toUnicode decodes as Kasra.
                case 0x650: result[j] = (char)0xE4;
                			break;

                // Inverse of toUnicode's mapping of ',' to U+201A.
                case 0x201A: result[j] = ',';
                			break;

                // Pairs with toUnicode, which maps 0xB3 back to U+20AC.
                case 0x20AC: result[j] = (char)0xB3;
                			break;
        			
				// Unlisted characters, including ASCII letters, digits and the space, are copied
				// unchanged.
				default:  result[j] = input.charAt(i);
			}
			
    		  //increment i
            i++;
		}

        //return conversion
        return new String(result, 0, j);
    }
    
    
    /**
     * This method initializes required tables for the code page
     * in both directions for conversion from this Code Page to native
     * Unicode format and vice versa
     */
    public void initTables(int format)
    {
        //first byte value of the table
        byte b = 64;

        //map each byte value to its character and back
        for(int l=0; l<codePageChars.length; l++)
        {
                // Must run before decodeBytes, decodeBytesRange and toBytes, which read only these
                // tables. Calling it again re-puts the same pairs and changes nothing.
                byteToChar.put(new Byte(b),new Character(codePageChars[l]));
                // If a character occurred more than once in the table, the later byte would
                // overwrite the earlier one for encoding, while each byte would still decode to
                // its own entry.
                charToByte.put(new Character(codePageChars[l]),new Byte(b));
                // The byte wraps from 127 to -128 after entry 63, so entries 64 to 191 get
                // negative keys matching signed input bytes. Entry 64 is stored under -128 (0x80),
                // and the last entry, 191, under -1 (0xFF).
                b++;
        }
    }
    
    /**
     * Implementation of String representation of bytes to real bytes
     * @param input String representation of bytes
     * @return byte representation of string bytes
     */
    public byte[] toBytes(String input)
    {
        //declare byte array
        char[] chararray = input.toCharArray();
        // Produces exactly one byte per input char, so an empty string gives an empty array.
        byte[] result = new byte[chararray.length];

        //for each character in input use algo for conversion
        for(int i = 0; i < chararray.length; i++)
        {
            try
            {
                // A character with no table entry yields null, and unboxing it throws the
                // NullPointerException caught below.
                result[i] = ((Byte) charToByte.get(new Character(chararray[i]))).byteValue();
            }
            catch(NullPointerException ne)
            {
                // The fallback is the ASCII byte 0x3F, not the table byte for '?', which is 0x6F
                // (entry 47). An unmapped character still decodes back to '?', because 0x3F has no
                // table entry and decodeBytes casts it straight to a char.
                result[i] = (byte) '?';
            }
        }

        //all done
        return result;
    }
}
