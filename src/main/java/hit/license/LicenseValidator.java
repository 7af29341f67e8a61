/*
 * Checks 14-character license keys of the form XXXX-XXXX-XXXX. Each key is reduced to 12 base-36
 * digits by toDigitValues, put back in order and de-chained by scramble, and then read as fixed
 * digit fields: 3 to 5 a date, 6 a kind flag, 7 and 8 a product code, 9 and 10 a connection limit,
 * 11 a check digit. validateLicense rejects a key with a reason string, checkLicenses accepts a
 * list if any key passes, and getLicenseDetails runs the same decoding to report the fields. The
 * lookup tables built in the static block are shared state that is only read after class loading.
 */
package hit.license;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

public class LicenseValidator
{
  final static int NUM_FIELD_DIGITS=4;
  final static int FIELD_SIZE=8;
  final static int NCHECKSUM_CHARS=4;
  /**
   * With four digits per group and 8 + 4 digits in all, NUM_FIELDS is (8 + 4) / 4 = 3, giving 12
   * digits and, with two dashes, a 14-character key.
   */
  final static int NUM_FIELDS=(FIELD_SIZE + NCHECKSUM_CHARS)/NUM_FIELD_DIGITS;
  final static int DATE_SIZE=3;
  /**
   * A date field whose three digits are all 35 reaches this value and is not treated as a date, so
   * no expiry is enforced.
   */
  final static int MAX_SOLID_COMBINATIONS = 46655; //36^3-1
  /**
   * Year that a stamp value of 0 through 371 falls in; each further 372 units add one year.
   */
  final static int START_YEAR = 1990;
  /**
   * Filled in the static block as inverse permutations of 0 to 35: each line stores encodeTable[i]
   * = v together with decodeTable[v] = i. subtractMod36 reads decodeTable.
   */
  final static char[] encodeTable = new char[36];
  final static char[] decodeTable = new char[36];
  /**
   * Same paired layout over the 12 digit positions; scramble reads unshuffleOrder to decide which
   * input position lands where.
   */
  final static char[] shuffleOrder = new char[NUM_FIELD_DIGITS*NUM_FIELDS];
  final static char[] unshuffleOrder = new char[NUM_FIELD_DIGITS*NUM_FIELDS];

  static {
    encodeTable[0] = (char)27; decodeTable[27] = (char)0;
    encodeTable[1] = (char)5; decodeTable[5] = (char)1;
    encodeTable[2] = (char)20; decodeTable[20] = (char)2;
    encodeTable[3] = (char)3; decodeTable[3] = (char)3;
    encodeTable[4] = (char)4; decodeTable[4] = (char)4;
    encodeTable[5] = (char)10; decodeTable[10] = (char)5;
    encodeTable[6] = (char)22; decodeTable[22] = (char)6;
    encodeTable[7] = (char)18; decodeTable[18] = (char)7;
    encodeTable[8] = (char)15; decodeTable[15] = (char)8;
    encodeTable[9] = (char)26; decodeTable[26] = (char)9;
    encodeTable[10] = (char)16; decodeTable[16] = (char)10;
    encodeTable[11] = (char)11; decodeTable[11] = (char)11;
    encodeTable[12] = (char)28; decodeTable[28] = (char)12;
    encodeTable[13] = (char)24; decodeTable[24] = (char)13;
    encodeTable[14] = (char)6; decodeTable[6] = (char)14;
    encodeTable[15] = (char)21; decodeTable[21] = (char)15;
    encodeTable[16] = (char)1; decodeTable[1] = (char)16;
    encodeTable[17] = (char)25; decodeTable[25] = (char)17;
    encodeTable[18] = (char)19; decodeTable[19] = (char)18;
    encodeTable[19] = (char)13; decodeTable[13] = (char)19;
    encodeTable[20] = (char)31; decodeTable[31] = (char)20;
    encodeTable[21] = (char)9; decodeTable[9] = (char)21;
    encodeTable[22] = (char)33; decodeTable[33] = (char)22;
    encodeTable[23] = (char)35; decodeTable[35] = (char)23;
    encodeTable[24] = (char)34; decodeTable[34] = (char)24;
    encodeTable[25] = (char)0; decodeTable[0] = (char)25;
    encodeTable[26] = (char)14; decodeTable[14] = (char)26;
    encodeTable[27] = (char)23; decodeTable[23] = (char)27;
    encodeTable[28] = (char)7; decodeTable[7] = (char)28;
    encodeTable[29] = (char)8; decodeTable[8] = (char)29;
    encodeTable[30] = (char)30; decodeTable[30] = (char)30;
    encodeTable[31] = (char)2; decodeTable[2] = (char)31;
    encodeTable[32] = (char)32; decodeTable[32] = (char)32;
    encodeTable[33] = (char)29; decodeTable[29] = (char)33;
    encodeTable[34] = (char)12; decodeTable[12] = (char)34;
    encodeTable[35] = (char)17; decodeTable[17] = (char)35;

    shuffleOrder[0] = (char)3; unshuffleOrder[3] = (char)0;
    shuffleOrder[1] = (char)5; unshuffleOrder[5] = (char)1;
    shuffleOrder[2] = (char)11; unshuffleOrder[11] = (char)2;
    shuffleOrder[3] = (char)9; unshuffleOrder[9] = (char)3;
    shuffleOrder[4] = (char)6; unshuffleOrder[6] = (char)4;
    shuffleOrder[5] = (char)1; unshuffleOrder[1] = (char)5;
    shuffleOrder[6] = (char)10; unshuffleOrder[10] = (char)6;
    shuffleOrder[7] = (char)7; unshuffleOrder[7] = (char)7;
    shuffleOrder[8] = (char)0; unshuffleOrder[0] = (char)8;
    shuffleOrder[9] = (char)4; unshuffleOrder[4] = (char)9;
    shuffleOrder[10] = (char)2; unshuffleOrder[2] = (char)10;
    shuffleOrder[11] = (char)8; unshuffleOrder[8] = (char)11;
  }


  // return:
  //   null if any of the licenses is valid; otherwise an exception
  //   listing the reasons why each license was rejected.
  public synchronized static LicenseException checkLicenses(Vector licenses,
                      		int product_code, int num_connections)
  {
	String all_reasons = "";
    // A null vector counts as empty, so the loop is skipped and the caller gets an exception with
    // no per-key reasons.
    int nLicenses = licenses!=null? licenses.size(): 0;

    for (int i=0; i<nLicenses; i++) {
      String reason = validateLicense((String)licenses.elementAt(i),
                                        product_code, num_connections);

      // The first passing key ends the search and earlier reasons are discarded; each reason ends
      // in a period so the joined text reads as sentences.
      if (reason == null)
        return null;
      else
        all_reasons += reason;
    }

    return new LicenseException("Couldn't find a valid software license. " +
			"Please email license@acme.example for licensing " +
			"information or to receive a trial license. "+all_reasons);

  }

  public synchronized static String validateLicense(String license,
                      int product_code, int num_connections)
  //Check that the format is correct.
  {
      // Only length and dash positions are checked here; the expected length is 3 * 4 + 2 = 14.
      if (license.length() != NUM_FIELDS*NUM_FIELD_DIGITS+(NUM_FIELDS-1)
            || license.charAt(4) != '-' || license.charAt(9) != '-')
        return "Invalid license format. Valid format: XXXX-XXXX-XXXX";

      String no_dashes = license.substring(0,4) + license.substring(5,9) +
                         license.substring(10,14);

      // toDigitValues and scramble both rewrite the array they are given and return it, so
      // no_dashes_array, decoded_array and suffled_array are one array.
      char[] no_dashes_array = no_dashes.toCharArray();
      char[] decoded_array = toDigitValues(no_dashes_array);
      char[] suffled_array = scramble(decoded_array);

	  // The lowest bit of digit 6 tells whether the license carries an expiration date.
	  int license_kind = 0;
	  // The loop runs once, so license_kind is just digit 6, a value from 0 to 35.
	  for (int f=0; f<1; f++) {
		license_kind = license_kind * 36 + suffled_array[6+f];
	  }
	  int expiring = license_kind & 1;

	  // Keys without an expiry carry a second check: digits 4 and 5, read as a two-digit base-36
	  // number, must equal the sum of the other ten digits. Example: if those ten sum to 100,
	  // digits 4 and 5 must be 2 and 28, since 2 * 36 + 28 = 100.
	  if (expiring == 0) {
		  int ck_sum_digit = 0;
		  for (int r=0; r<12; r++) {
			ck_sum_digit += suffled_array[r];
		  }

		  int checksum_digit = ck_sum_digit - suffled_array[NCHECKSUM_CHARS]
		  			- suffled_array[NCHECKSUM_CHARS+1];
		  int compact_digit = suffled_array[NCHECKSUM_CHARS]*36
		  			+ suffled_array[NCHECKSUM_CHARS+1];

		  if (compact_digit != checksum_digit) {
			return "Invalid license: " + license + ".";
		  }
		  // A lifelong license has no date digits.
		  for (int x = 0; x<DATE_SIZE; x++) {
			// Zeroing digits 3 to 5 drops these date-and-checksum digits out of the check-digit
			// sum that follows.
			suffled_array[3+x]=0;
		  }
	  }


      // fuzzy_value ends up as the sum of digits 3 to 11, after subtracting digits 0 to 2 from the
      // total.
      int fuzzy_value = 0;
      for (int r=0; r<12; r++) {
        fuzzy_value += suffled_array[r];
      }
      for (int r=0; r<3; r++) {
        fuzzy_value -= suffled_array[r];
      }

      int check_digits = 0;
      for (int r=0; r<1; r++) {
        check_digits += suffled_array[11+r];
      }

	  // expected is thus the sum of digits 3 to 10; the one-pass loop requires digit 11 to equal
	  // it modulo 36. Example: if digits 3 to 10 sum to 80, digit 11 must be 80 % 36 = 8.
	  int expected = fuzzy_value - check_digits;
      for (int r=1; r>0; r--) {
        if (suffled_array[11+r-1] != expected % 36) {
          return "Invalid license: " + license + ".";
        }
        expected /= 36;
      }

	  long timestamp = 0L;
	  if (expiring != 0) {
		  // The stamp is digits 3 to 5 read big-endian in base 36, so it spans 0 to 46655.
		  for (int r=0; r<DATE_SIZE; r++) {
			timestamp = timestamp * 36 + suffled_array[3+r];
		  }

		  // Only the all-35 stamp, 46655, fails this test, which leaves such a key with no end
		  // date.
		  if (timestamp<MAX_SOLID_COMBINATIONS) {
			//This is not a lifelong license, check expiration date.
		    int year = (int) (timestamp / 372) + START_YEAR;
			long tmp = (int) (timestamp % 372);
			int month = (int)(tmp/31);
			int day = (int)(tmp%31);

			// the day is stored zero-based.
		    GregorianCalendar now_cal = new GregorianCalendar();
		    // GregorianCalendar takes the month zero-based, matching the stored month index, so
		    // only the day needs the + 1.
		    GregorianCalendar expires_cal = new GregorianCalendar(year, month, day+1);

			// The key fails once the current moment is past the start of that calendar day; the
			// message turns the month back to one-based.
			if (now_cal.after(expires_cal) ) {
		      return "License " + license + " expired after " + expires_cal.get(Calendar.YEAR) +
		        "-" + (expires_cal.get(Calendar.MONTH)+1) + "-" +
		        expires_cal.get(Calendar.DAY_OF_MONTH) + ".";
		    }
		  }
	  }

	  license_kind = 0;
	  for (int f=0; f<1; f++) {
		license_kind = license_kind * 36 + suffled_array[6+f];
	  }

      // Digits 7 and 8 form a two-digit base-36 product code from 0 to 1295 that must match the
      // caller's code exactly.
      int field_value = 0;
      for (int f=0; f<2; f++) {
        field_value = field_value * 36 + suffled_array[7+f];
      }

      if (field_value != product_code) {
        return "License: " + license + " is not valid for this product.";
      }

      // Digits 9 and 10 give the connection limit the same way; the maximum, 1295, means no limit.
      // Example: digits 0 and 10 give 10, so asking for 10 connections passes and 11 fails.
      field_value = 0;
      for (int f=0; f<2; f++) {
        field_value = field_value * 36 + suffled_array[9+f];
      }

      if (field_value < 1295
          && field_value < num_connections) {
        return "Maximum number of connections exceeded. License: " + license +
        		" allows " + field_value + " connections.";
      }

  return null; //indicates success.
}


  /**
   * Turns '0' to '9' into 0 to 9 and any other character c into c - 'A' + 10, so 'A' to 'Z' give
   * 10 to 35. It overwrites the array passed in and returns that same array.
   */
  public synchronized static char[] toDigitValues(char[] input_chars)
  {
	char[] decoded = (char[])input_chars;

        for (int i=0; i<decoded.length; i++) {
            if (i<decoded.length) {
                if (decoded[i]<='9') {
                    decoded[i] = (char)(decoded[i]- '0');
                } else {
                    decoded[i] = (char)(decoded[i]-'A'+10);
                }
            } else {
                decoded[i] = 0;
            }
        }
	return decoded;
  }

  /**
   * Subtracts two digits modulo 36: adding 36 first keeps the result in 0 to 35 for inputs in that
   * range, then decodeTable maps it. Example: 3 and 10 give (36 + 3 - 10) % 36 = 29, so the result
   * is decodeTable[29].
   */
  public synchronized static char subtractMod36(char first_char, char second_char)
    {
	  int sub = (36 + first_char) - second_char;
	  sub = sub % 36;

	  if ( sub < 0 ) {
                sub = 0 - sub;
	  }

	  return decodeTable[sub];
    }

  /**
   * Works in place on input and returns it; the copy in order_backup is needed because the
   * permutation reads positions the loop has already overwritten.
   */
  public static char[] scramble(char[] input) {
	char order_backup[] = new char[input.length];
	char[] order = input;
	int shuffle_rounds = 4;

	for (int backup_cnt=0; backup_cnt<order_backup.length; backup_cnt++) {
		order_backup[backup_cnt]=input[backup_cnt];
	}

	for (int index=0; index<order.length; index++) {
	  // Position index receives the digit that stood at unshuffleOrder[index] in the original key.
	  order[index] = order_backup[unshuffleOrder[index]];
	}

	// Each group of three digits is decoded against the group before it.
	for (int p=shuffle_rounds-1; p>0; p--) {
	  // Groups are handled from the last (positions 9 to 11) down to the second, so each group is
	  // subtracted against the group before it while that group still holds its undecoded digits;
	  // group 0 is left as it is.
	  for (int w=0; w<3; w++) {
		int pos = w + (p * 3);
		char first = order[pos];
		char second = order[(p - 1) * 3 + w];
		order[pos] = subtractMod36(first, second);
	  }
	}
	return order;

  }

/**
 * Runs the same decoding and digit checks as validateLicense but returns null where that method
 * returns a reason, and it does not compare against a product code, a connection count or today's
 * date. On success it fills PRODUCT, NUM_CONN and, except when an expiring key has the all-35
 * stamp, EXPIRED_DAY.
 */
public synchronized static Hashtable getLicenseDetails(String license)
  {
	  Hashtable h = new Hashtable();
      if (license.length() != NUM_FIELDS*NUM_FIELD_DIGITS+(NUM_FIELDS-1)
            || license.charAt(4) != '-' || license.charAt(9) != '-')
        return null;

      String no_dashes = license.substring(0,4) + license.substring(5,9) +
                         license.substring(10,14);
      String dose_expire;

      char[] no_dashes_array = no_dashes.toCharArray();
      char[] decoded_array = toDigitValues(no_dashes_array);
      char[] suffled_array = scramble(decoded_array);

	  // The lowest bit of digit 6 tells whether the license carries an expiration date.
	  int license_kind = 0;
	  for (int f=0; f<1; f++) {
		license_kind = license_kind * 36 + suffled_array[6+f];
	  }
	  int expiring = license_kind & 1;

	  if (expiring == 0) {
		  int ck_sum_digit = 0;
		  for (int r=0; r<12; r++) {
			ck_sum_digit += suffled_array[r];
		  }

		  int checksum_digit = ck_sum_digit - suffled_array[NCHECKSUM_CHARS]
		  			- suffled_array[NCHECKSUM_CHARS+1];
		  int compact_digit = suffled_array[NCHECKSUM_CHARS]*36
		  			+ suffled_array[NCHECKSUM_CHARS+1];

		  if (compact_digit != checksum_digit) {
			return null;
		  }
		  // A lifelong license has no date digits.
		  for (int x = 0; x<DATE_SIZE; x++) {
			suffled_array[3+x]=0;
		  }
	  }


      int fuzzy_value = 0;
      for (int r=0; r<12; r++) {
        fuzzy_value += suffled_array[r];
      }
      for (int r=0; r<3; r++) {
        fuzzy_value -= suffled_array[r];
      }

      int check_digits = 0;
      for (int r=0; r<1; r++) {
        check_digits += suffled_array[11+r];
      }

	  int expected = fuzzy_value - check_digits;
      for (int r=1; r>0; r--) {
        if (suffled_array[11+r-1] != expected % 36) {
          return null;
        }
        expected /= 36;
      }

	  long timestamp = 0L;
	  if (expiring != 0) {
		  for (int r=0; r<DATE_SIZE; r++) {
			timestamp = timestamp * 36 + suffled_array[3+r];
		  }

		  if (timestamp<MAX_SOLID_COMBINATIONS) {

			//This is not a lifelong license, report the expiration date.
		    int year = (int) (timestamp / 372) + START_YEAR;
			long tmp = (int) (timestamp % 372);
			int month = (int)(tmp/31);
			int day = (int)(tmp%31);

			// the day is stored zero-based.
		    GregorianCalendar now_cal = new GregorianCalendar();
		    GregorianCalendar expires_cal = new GregorianCalendar(year, month, day+1);
		    // Formatted as year-month-day with the month made one-based, the same text
		    // validateLicense puts in its expiry message.
		    dose_expire = expires_cal.get(Calendar.YEAR) +
		          "-" + (expires_cal.get(Calendar.MONTH)+1) + "-" +
		          expires_cal.get(Calendar.DAY_OF_MONTH);

		    h.put("EXPIRED_DAY", dose_expire);
		  }
	  } else {
		// Keys without the expiry bit are reported as having no end date.
		h.put("EXPIRED_DAY", "Unlimited days");
	  }

	  int field_value = 0;
      for (int f=0; f<2; f++) {
        field_value = field_value * 36 + suffled_array[7+f];
      }
      h.put("PRODUCT", getProductName(field_value));

      field_value = 0;
      for (int f=0; f<2; f++) {
        field_value = field_value * 36 + suffled_array[9+f];
      }

	  //field_value=1295 is our special number that is large enough
	  //to cover just about any number of connections.
	  if ( field_value == 1295) {
	  	h.put("NUM_CONN", "Unlimited Connections");
	  } else {
	  	h.put("NUM_CONN", String.valueOf(field_value));
      }

  return h;
}


  /**
   * Maps the decoded product field to a display name. Codes 0 to 95 each have a case; any other
   * value the two-digit field can hold, up to 1295, gets the default text.
   */
  private static String getProductName(int product_code) {
	String product;
	switch (product_code) {
	case 0:
		product = "400 R/W       V5.0";
		break;
	case 1:
		product = "400 R/W           V4.0";
		break;
	case 2:
		product = "Globex R/O V4.0";
		break;
	case 3:
		product = "BOS R/O               V4.0";
		break;

	case 4:
		product = "DB2 R/W               V1.2";
		break;

	case 5:
		product = "Server/400    V1.2";
		break;

	case 6:
		product = "Server/DB2    V1.2";
		break;

	case 7:
		product = "400 LITE              V4.0";
		break;

	case 8:
		product = "BOS R/W               V4.0";
		break;

	case 9:
		product = "Globex R/W V4.0";
		break;

	case 10:
		product = "Symbiator     V4.0";
		break;

	case 11:
		product = "DB2 LITE      V1.2";
		break;

	case 12:
		product = "TOOLKIT_VB_V10";
		break;

	case 13:
		product = "TOOLKIT_ASP_V10";
		break;

	case 14:
		product = "DB2 R/W               V2.0";
		break;

	case 15:
		product = "DB2 LITE      V2.0";
		break;

	case 16:
		product = "OLEDB/400            V1.0";
		break;

	case 17:
		product = "OLEDB/400 SERVER     V1.0";
		break;

	case 18:
		product = "OLEDB/DB2            V1.0";
		break;

	case 19:
		product = "OLEDB/DB2 SERVER     V1.0";
		break;

	case 20:
		product = "400 LITE             V5.0";
		break;

	case 21:
		product = "Server/400   V5.0";
		break;

	case 22:
		product = "Server/DB2   V3.0";
		break;

	case 23:
		product = "400 R/W WEAK   V5.1";
		break;

	case 24:
		product = "400 R/W STRONG V5.1";
		break;

	case 25:
		product = "OLEDB/400 LITE V1.0";
		break;

	case 26:
		product = "TOOLKIT_VBDB2_V10";
		break;

	case 27:
		product = "TOOLKIT_ASPDB2_V10";
		break;

	case 28:
		product = "DB2 R/W               V3.0";
		break;

	case 29:
		product = "DB2 LITE      V3.0";
		break;

	case 30:
		product = "DB2 R/W WEAK         V3.1";
		break;

	case 31:
		product = "DB2 R/W STRONG       V3.1";
		break;


	case 32:
		product = "JDBC 400 WEAK   V1.4x";
		break;

	case 33:
		product = "JDBC 400 STRONG V1.4x";
		break;

	case 34:
		product = "JDBC DB2 WEAK   V1.4x";
		break;

	case 35:
		product = "JDBC DB2 STRONG V1.4x";
		break;

	case 36:
		product = "JDBC 400 WEAK   V2.4x";
		break;

	case 37:
		product = "JDBC 400 STRONG V2.4x";
		break;

	case 38:
		product = "JDBC DB2 WEAK   V2.4x";
		break;

	case 39:
		product = "JDBC DB2 STRONG V2.4x";
		break;

	case 40:
		product = "SSL SERVER WEAK";
		break;

	case 41:
		product = "SSL SERVER STRONG";
		break;

	case 42:
		product = "Server/400 V5.1 WEAK";
		break;

	case 43:
		product = "Server/400 V5.1 STRONG";
		break;

	case 44:
		product = "Server/DB2 V3.1 WEAK";
		break;

	case 45:
		product = "Server/DB2 V3.1 STRONG";
		break;

	case 46:
		product = "400 LITE V5.1 WEAK";
		break;

	case 47:
		product = "400 LITE V5.1 STRONG";
		break;

	case 48:
		product = "DB2 LITE V3.1 WEAK";
		break;

	case 49:
		product = "DB2 LITE V3.1 STRONG";
		break;

	case 50:
		product = "OLEDB/400 V1.1 WEAK";
		break;

	case 51:
		product = "OLEDB/400 V1.1 STRONG";
		break;

	case 52:
		product = "OLEDB/DB2 V1.1 WEAK";
		break;

	case 53:
		product = "OLEDB/DB2 V1.1 STRONG";
		break;

	case 54:
		product = "OLEDB/400 SERVER     V1.1 WEAK";
		break;

	case 55:
		product = "OLEDB/400 SERVER     V1.1 STRONG";
		break;

	case 56:
		product = "OLEDB/DB2 SERVER     V1.1 WEAK";
		break;

	case 57:
		product = "OLEDB/DB2 SERVER     V1.1 STRONG";
		break;

	case 58:
		product = "OLEDB/400 LITE V1.1 WEAK";
		break;

	case 59:
		product = "OLEDB/400 LITE V1.1 STRONG";
		break;

	case 60:
		product = "OLEDB/DB2 LITE V1.1 WEAK";
		break;

	case 61:
		product = "OLEDB/DB2 LITE V1.1 STRONG";
		break;

	case 62:
		product = "Initech 400 R/W WEAK       V5.1";
		break;

	case 63:
		product = "Initech 400 R/W STRONG V5.1";
		break;

	case 64:
		product = "Symbiator     WEAK     V5.1";
		break;

	case 65:
		product = "BOS400 WEAK V5.1";
		break;

	case 66:
		product = "BOS400 WEAK V5.1 LITE";
		break;

	case 67:
		product = "Acme Allora for Windows V1.0";
		break;

	case 68:
		product = "Acme Allora for Java V1.0";
		break;

	case 69:
		product = "BOS400 STRONG V5.1";
		break;

	case 70:
		product = "BOS400 STRONG V5.1 LITE";
		break;

	case 71:
		product = "ODBC/400 V6.0";
		break;

	case 72:
		product = "ODBC/400 Server V6.0";
		break;

	case 73:
		product = "ODBC/400 Remote Client V6.0";
		break;

	case 74:
		product = "400 LITE V6.0";
		break;

	case 75:
		product = "BOS400 STRONG V6.0";
		break;

	case 76:
		product = "BOS400 STRONG V6.0 LITE";
		break;

	case 77:
		product = "Symbiator (WEAK) V6.0";
		break;

	case 78:
		product = "ODBC/DB2 Remote Client V4.0";
		break;

	case 79:
		product = "Acme JDBC/400 V2.5x";
		break;

	case 80:
		product = "Acme JDBC/DB2 V2.5x";
		break;

	case 81:
		product = "Acme Allora for windows V2.0";
		break;

	case 82:
		product = "ODBC/DB2  V4.0";
		break;

	case 83:
		product = "ODBC/DB2 Server  V4.0";
		break;

	case 84:
		product = "ODBC/DB2 Lite  V4.0";
		break;

	case 85:
		product = "OLEDB/400 V2.0";
		break;

	case 86:
		product = "OLEDB/400 SERVER     V2.0";
		break;

	case 87:
		product = "OLEDB/400 LITE V2.0";
		break;

	case 88:
		product = "400 SERVER V6.0 DB2 MOTION";
		break;

	case 89:
		product = "Acme jAllora V2.0";
		break;

	case 90:
		product = "OLEDB/DB2 V2.0";
		break;

	case 91:
		product = "OLEDB/DB2 SERVER     V2.0";
		break;

	case 92:
		product = "OLEDB/DB2 LITE V2.0";
		break;

	case 93:
		product = "jAllora V2.5";
		break;

	case 94:
		product = "jAllora V2.5 Web Services";
		break;

	case 95:
		product = "Acme Allora for windows V2.5";
		break;

	// Reached for codes 96 to 1295; the text is returned as is rather than raising an error.
	default:
		product = "Unkown Product!";
	}


	return product;


  }

}
