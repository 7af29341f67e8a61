/*
 * Chooses and caches one converter object per CCSID and sends all text conversion through it.
 * getConverter maps the CCSID to a static slot, creates the converter on first use and returns
 * that same instance afterwards. Every encode and decode method here is a one-line delegation to
 * the converter that getConverter returns. A few CCSIDs get dedicated converter classes, most get
 * a JavaCharsetConverter built with their number, and anything unrecognised falls back to the CCSID
 * 500 converter. setForcedCodePage changes which class is built for 937, but only before that
 * converter is first created.
 */
package hit.db2sql;

/**
 * Convert fom one CCSID to other CCSID
 * by using optional CCSID converter.
 */
public class CcsidConverter
{
    /** cp037 */
    static Cp037Converter    cp037 = null;
    /** cp500 */
    static Cp500Converter    cp500 = null;
    /** cp819 */
    static Cp819Converter    cp819 = null;
    /** cp285 */
    static Cp285Converter    cp285 = null;
    /** cp850 */
    static Cp850Converter    cp850 = null;
    /** cp420 */
    static Cp420Converter  cp420 = null;
    /** cp290 */
    static Cp290Converter    cp290 = null;
    /** cp1027 */
    static Cp1027Converter   cp1027 = null;

    /** cp1252 */
    static ConverterBase    cp1252 = null;
    /** cp273 */
    static ConverterBase    cp273 = null;
    /** cp277 */
    static ConverterBase    cp277 = null;
    /** cp278 */
    static ConverterBase    cp278 = null;
    /** cp280 */
    static ConverterBase    cp280 = null;
    /** cp284 */
    static ConverterBase    cp284 = null;
    /** cp297 */
    static ConverterBase    cp297 = null;
    /** cp424 */
    static ConverterBase    cp424 = null;
    /** cp437 */
    static ConverterBase    cp437 = null;
    /** cp737 */
    static ConverterBase    cp737 = null;
    /** cp775 */
    static ConverterBase    cp775 = null;
    /** cp838 */
    static ConverterBase    cp838 = null;
    /** cp852 */
    static ConverterBase    cp852 = null;
    /** cp855 */
    static ConverterBase    cp855 = null;
    /** cp857 */
    static ConverterBase    cp857 = null;
    /** cp860 */
    static ConverterBase    cp860 = null;
    /** cp861 */
    static ConverterBase    cp861 = null;
    /** cp862 */
    static ConverterBase    cp862 = null;
    /** cp863 */
    static ConverterBase    cp863 = null;
    /** cp864 */
    static ConverterBase    cp864 = null;
    /** cp865 */
    static ConverterBase    cp865 = null;
    /** cp866 */
    static ConverterBase    cp866 = null;
    /** cp868 */
    static ConverterBase    cp868 = null;
    /** cp869 */
    static ConverterBase    cp869 = null;
    /** cp870 */
    static ConverterBase    cp870 = null;
    /** cp871 */
    static ConverterBase    cp871 = null;
    /** cp874 */
    static ConverterBase    cp874 = null;
    /** cp875 */
    static ConverterBase    cp875 = null;
    /** cp912 */
    static ConverterBase    cp912 = null;
    /** cp918 */
    static ConverterBase    cp918 = null;
    /** cp921 */
    static ConverterBase    cp921 = null;
    /** cp922 */
    static ConverterBase    cp922 = null;
    /** cp923 */
    static ConverterBase    cp923 = null;
    /** cp930 */
    static ConverterBase    cp930 = null;
    /** cp932 */
    static ConverterBase    cp932 = null;
    /** cp933 */
    static ConverterBase    cp933 = null;
    /** cp935 */
    static ConverterBase    cp935 = null;
    /** cp937 */
    static ConverterBase    cp937 = null;
    /** cp938 */
    static ConverterBase    cp938 = null;
    /** cp939 */
    static ConverterBase    cp939 = null;
    /** cp942 */
    static ConverterBase    cp942 = null;
    /** cp943 */
    static ConverterBase    cp943 = null;
    /** cp948 */
    static ConverterBase    cp948 = null;
    /** cp949 */
    static ConverterBase    cp949 = null;
    /** cp950 */
    static ConverterBase    cp950 = null;
    /** cp954 */
    static ConverterBase    cp954 = null;
    /** cp964 */
    static ConverterBase    cp964 = null;
    /** cp970 */
    static ConverterBase    cp970 = null;
    /** cp1006 */
    static ConverterBase    cp1006 = null;
    /** cp1025 */
    static ConverterBase    cp1025 = null;
    /** cp1026 */
    static ConverterBase    cp1026 = null;
    /** cp1046 */
    static ConverterBase    cp1046 = null;
    /** cp1097 */
    static ConverterBase    cp1097 = null;
    /** cp1098 */
    static ConverterBase    cp1098 = null;
    /** cp1112 */
    static ConverterBase    cp1112 = null;
    /** cp1122 */
    static ConverterBase    cp1122 = null;
    /** cp1123 */
    static ConverterBase    cp1123 = null;
    /** cp1124 */
    static ConverterBase    cp1124 = null;
    /** cp1140 */
    static ConverterBase    cp1140 = null;
    /** cp1141 */
    static ConverterBase    cp1141 = null;
    /** cp1142 */
    static ConverterBase    cp1142 = null;
    /** cp1143 */
    static ConverterBase    cp1143 = null;
    /** cp1144 */
    static ConverterBase    cp1144 = null;
    /** cp1145 */
    static ConverterBase    cp1145 = null;
    /** cp1146 */
    static ConverterBase    cp1146 = null;
    /** cp1147 */
    static ConverterBase    cp1147 = null;
    /** cp1148 */
    static ConverterBase    cp1148 = null;
    /** cp1149 */
    static ConverterBase    cp1149 = null;
    /** cp1250 */
    static ConverterBase    cp1250 = null;
    /** cp1251 */
    static ConverterBase    cp1251 = null;
    /** cp1253 */
    static ConverterBase    cp1253 = null;
    /** cp1254 */
    static ConverterBase    cp1254 = null;
    /** cp1255 */
    static ConverterBase    cp1255 = null;
    /** cp1256 */
    static ConverterBase    cp1256 = null;
    /** cp1257 */
    static ConverterBase    cp1257 = null;
    /** cp1258 */
    static ConverterBase    cp1258 = null;
    /** cp1381 */
    static ConverterBase    cp1381 = null;
    /** cp1383 */
    static ConverterBase    cp1383 = null;
    /** cp5026 */
    static ConverterBase    cp5026 = null;
    /** cp5035 */
    static ConverterBase    cp5035 = null;
    /** cp5050 */
    static ConverterBase    cp5050 = null;
    /** cp33722 */
    static ConverterBase    cp33722 = null;
    /** UTF-8 (CCSID 1208) */
    static ConverterBase    utf8 = null;
    /** UTF-16BE (CCSID 1200) */
    static ConverterBase    utf16be = null;

    /** forced code page, 937 selects the alternate converter for CCSID 937 */
    private static int forcedCodePage = 0;

    /**
     * List supported code pages by JDBC driver
     */
    public static String listCodePages()
    {
      // The list is a literal and is not built from getConverter's cases or from codePageName, so
      // adding a CCSID means editing those and this string together; 897 appears here because
      // getConverter serves it with the 943 converter.
      return "37,285,290,500,819,1027,1252,273,277,278,280,284,297,420,424,437,737,775,838,850,852,855,857,860,861,862,863,864,865,866,868,869,870,871,874,875,912,918,921,922,923,932,933,935,937,938,942,948,949,950,964,970,1006,1025,1026,1046,1097,1098,1112,1122,1123,1124,1140,1141,1142,1143,1144,1145,1146,1147,1148,1149,1250,1251,1253,1254,1255,1256,1257,1258,1381,1383,943,897,954,5026,930,5035,939,5050,33722,1208";
    }

    /**
     * Is given CCSID supported by the JDBC driver
     */
    public static boolean isSupported(int ccsid)
    {
      // A CCSID passes if it is one of the nine tested explicitly or if
      // JavaCharsetConverter.codePageName knows a Java name for it. For example, 1208 passes because
      // codePageName returns "UTF8", while 1027 and 897 have no name there and pass only
      // through their explicit tests.
      if (ccsid != 37 && ccsid != 285 && ccsid != 290 && ccsid != 420 && ccsid != 500 && ccsid != 819 && ccsid != 850 && ccsid != 1027
          && ccsid != 897 && JavaCharsetConverter.codePageName(ccsid) == null)
      {
        // Returning false does not stop getConverter from being called with the same CCSID; it
        // would then quietly hand back the CCSID 500 converter.
        return false;
      }
      return true;
    }

    /**
     * Get converter for given code page
     */
    public static ConverterBase getConverter(int codePage)
    {
      // 897 is rewritten to 943 before the lookup, so getConverter(897) and getConverter(943)
      // return the same cached object.
      switch (codePage)
      {
        case 897:
          codePage = 943;
          break;
      }

      // Each case returns its static slot if it is already set; otherwise it builds a converter,
      // stores it and returns it. A slot is therefore filled once and shared by every later caller
      // asking for that CCSID.
      switch (codePage)
      {
        case 37:
          // The assignment inside the conditional both fills the slot and yields the new instance,
          // so only the first call pays for construction and later calls only read the field.
          return cp037 != null ? cp037 : (cp037 = new Cp037Converter());
        case 285:
          return cp285 != null ? cp285 : (cp285 = new Cp285Converter());
        case 290:
          return cp290 != null ? cp290 : (cp290 = new Cp290Converter());
        case 420:
          // 420 is built as a Cp420Converter, the type its slot is declared with, rather than as a
          // JavaCharsetConverter.
          return cp420 != null ? cp420 : (cp420 = new Cp420Converter());
        case 500:
          return cp500 != null ? cp500 : (cp500 = new Cp500Converter());
        case 819:
          return cp819 != null ? cp819 : (cp819 = new Cp819Converter());
        case 850:
          return cp850 != null ? cp850 : (cp850 = new Cp850Converter());
        case 1027:
          return cp1027 != null ? cp1027 : (cp1027 = new Cp1027Converter());

        // The Unicode CCSIDs also use JavaCharsetConverter, which resolves 1208 to "UTF8" and 1200
        // to "UTF-16BE" through codePageName.
        case 1208:
          return utf8 != null ? utf8 : (utf8 = new JavaCharsetConverter(1208));
        case 1200:
          return utf16be != null ? utf16be : (utf16be = new JavaCharsetConverter(1200));

        // From here on each CCSID gets a JavaCharsetConverter built with the same number; the
        // constructor resolves the Java charset name, so two CCSIDs can share a name yet still
        // each have their own cached instance.
        case 273:
          return cp273 != null ? cp273 : (cp273 = new JavaCharsetConverter(273));
        case 277:
          return cp277 != null ? cp277 : (cp277 = new JavaCharsetConverter(277));
        case 278:
          return cp278 != null ? cp278 : (cp278 = new JavaCharsetConverter(278));
        case 280:
          return cp280 != null ? cp280 : (cp280 = new JavaCharsetConverter(280));
        case 284:
          return cp284 != null ? cp284 : (cp284 = new JavaCharsetConverter(284));
        case 297:
          return cp297 != null ? cp297 : (cp297 = new JavaCharsetConverter(297));
        case 424:
          return cp424 != null ? cp424 : (cp424 = new JavaCharsetConverter(424));
        case 437:
          return cp437 != null ? cp437 : (cp437 = new JavaCharsetConverter(437));
        case 737:
          return cp737 != null ? cp737 : (cp737 = new JavaCharsetConverter(737));
        case 775:
          return cp775 != null ? cp775 : (cp775 = new JavaCharsetConverter(775));
        case 838:
          return cp838 != null ? cp838 : (cp838 = new JavaCharsetConverter(838));
        case 852:
          return cp852 != null ? cp852 : (cp852 = new JavaCharsetConverter(852));
        case 855:
          return cp855 != null ? cp855 : (cp855 = new JavaCharsetConverter(855));
        case 857:
          return cp857 != null ? cp857 : (cp857 = new JavaCharsetConverter(857));
        case 860:
          return cp860 != null ? cp860 : (cp860 = new JavaCharsetConverter(860));
        case 861:
          return cp861 != null ? cp861 : (cp861 = new JavaCharsetConverter(861));
        case 862:
          return cp862 != null ? cp862 : (cp862 = new JavaCharsetConverter(862));
        case 863:
          return cp863 != null ? cp863 : (cp863 = new JavaCharsetConverter(863));
        case 864:
          return cp864 != null ? cp864 : (cp864 = new JavaCharsetConverter(864));
        case 865:
          return cp865 != null ? cp865 : (cp865 = new JavaCharsetConverter(865));
        case 866:
          return cp866 != null ? cp866 : (cp866 = new JavaCharsetConverter(866));
        case 868:
          return cp868 != null ? cp868 : (cp868 = new JavaCharsetConverter(868));
        case 869:
          return cp869 != null ? cp869 : (cp869 = new JavaCharsetConverter(869));
        case 870:
          return cp870 != null ? cp870 : (cp870 = new JavaCharsetConverter(870));
        case 871:
          return cp871 != null ? cp871 : (cp871 = new JavaCharsetConverter(871));
        case 874:
          return cp874 != null ? cp874 : (cp874 = new JavaCharsetConverter(874));
        case 875:
          return cp875 != null ? cp875 : (cp875 = new JavaCharsetConverter(875));
        case 912:
          return cp912 != null ? cp912 : (cp912 = new JavaCharsetConverter(912));
        case 918:
          return cp918 != null ? cp918 : (cp918 = new JavaCharsetConverter(918));
        case 921:
          return cp921 != null ? cp921 : (cp921 = new JavaCharsetConverter(921));
        case 922:
          return cp922 != null ? cp922 : (cp922 = new JavaCharsetConverter(922));
        case 923:
          return cp923 != null ? cp923 : (cp923 = new JavaCharsetConverter(923));
        case 932:
          return cp932 != null ? cp932 : (cp932 = new JavaCharsetConverter(932));
        case 933:
          return cp933 != null ? cp933 : (cp933 = new JavaCharsetConverter(933));
        case 935:
          return cp935 != null ? cp935 : (cp935 = new JavaCharsetConverter(935));
        case 937:
          // 937 is the only CCSID whose class depends on forcedCodePage: if it equals 937 when
          // this slot is first filled, a Jdbc937Table is cached, otherwise a JavaCharsetConverter.
          // Because the result is cached, calling setForcedCodePage(937) after the first
          // getConverter(937) has no effect on later calls.
          return cp937 != null ? cp937 : (cp937 = forcedCodePage == 937 ? new Jdbc937Table() : new JavaCharsetConverter(937));
        case 938:
          return cp938 != null ? cp938 : (cp938 = new JavaCharsetConverter(938));
        case 942:
          return cp942 != null ? cp942 : (cp942 = new JavaCharsetConverter(942));
        case 943:
          return cp943 != null ? cp943 : (cp943 = new JavaCharsetConverter(943));
        case 948:
          return cp948 != null ? cp948 : (cp948 = new JavaCharsetConverter(948));
        case 949:
          return cp949 != null ? cp949 : (cp949 = new JavaCharsetConverter(949));
        case 950:
          return cp950 != null ? cp950 : (cp950 = new JavaCharsetConverter(950));
        case 954:
          return cp954 != null ? cp954 : (cp954 = new JavaCharsetConverter(954));
        case 964:
          return cp964 != null ? cp964 : (cp964 = new JavaCharsetConverter(964));
        case 970:
          return cp970 != null ? cp970 : (cp970 = new JavaCharsetConverter(970));
        case 1006:
          return cp1006 != null ? cp1006 : (cp1006 = new JavaCharsetConverter(1006));
        case 1025:
          return cp1025 != null ? cp1025 : (cp1025 = new JavaCharsetConverter(1025));
        case 1026:
          return cp1026 != null ? cp1026 : (cp1026 = new JavaCharsetConverter(1026));
        case 1046:
          return cp1046 != null ? cp1046 : (cp1046 = new JavaCharsetConverter(1046));
        case 1097:
          return cp1097 != null ? cp1097 : (cp1097 = new JavaCharsetConverter(1097));
        case 1098:
          return cp1098 != null ? cp1098 : (cp1098 = new JavaCharsetConverter(1098));
        case 1112:
          return cp1112 != null ? cp1112 : (cp1112 = new JavaCharsetConverter(1112));
        case 1122:
          return cp1122 != null ? cp1122 : (cp1122 = new JavaCharsetConverter(1122));
        case 1123:
          return cp1123 != null ? cp1123 : (cp1123 = new JavaCharsetConverter(1123));
        case 1124:
          return cp1124 != null ? cp1124 : (cp1124 = new JavaCharsetConverter(1124));
        case 1140:
          return cp1140 != null ? cp1140 : (cp1140 = new JavaCharsetConverter(1140));
        case 1141:
          return cp1141 != null ? cp1141 : (cp1141 = new JavaCharsetConverter(1141));
        case 1142:
          return cp1142 != null ? cp1142 : (cp1142 = new JavaCharsetConverter(1142));
        case 1143:
          return cp1143 != null ? cp1143 : (cp1143 = new JavaCharsetConverter(1143));
        case 1144:
          return cp1144 != null ? cp1144 : (cp1144 = new JavaCharsetConverter(1144));
        case 1145:
          return cp1145 != null ? cp1145 : (cp1145 = new JavaCharsetConverter(1145));
        case 1146:
          return cp1146 != null ? cp1146 : (cp1146 = new JavaCharsetConverter(1146));
        case 1147:
          return cp1147 != null ? cp1147 : (cp1147 = new JavaCharsetConverter(1147));
        case 1148:
          return cp1148 != null ? cp1148 : (cp1148 = new JavaCharsetConverter(1148));
        case 1149:
          return cp1149 != null ? cp1149 : (cp1149 = new JavaCharsetConverter(1149));
        case 1250:
          return cp1250 != null ? cp1250 : (cp1250 = new JavaCharsetConverter(1250));
        case 1251:
          return cp1251 != null ? cp1251 : (cp1251 = new JavaCharsetConverter(1251));
        case 1252:
          // 1252 breaks the numeric pattern and is built as a Cp1252Converter rather than a
          // JavaCharsetConverter.
          return cp1252 != null ? cp1252 : (cp1252 = new Cp1252Converter());
        case 1253:
          return cp1253 != null ? cp1253 : (cp1253 = new JavaCharsetConverter(1253));
        case 1254:
          return cp1254 != null ? cp1254 : (cp1254 = new JavaCharsetConverter(1254));
        case 1255:
          return cp1255 != null ? cp1255 : (cp1255 = new JavaCharsetConverter(1255));
        case 1256:
          return cp1256 != null ? cp1256 : (cp1256 = new JavaCharsetConverter(1256));
        case 1257:
          return cp1257 != null ? cp1257 : (cp1257 = new JavaCharsetConverter(1257));
        case 1258:
          return cp1258 != null ? cp1258 : (cp1258 = new JavaCharsetConverter(1258));
        case 1381:
          return cp1381 != null ? cp1381 : (cp1381 = new JavaCharsetConverter(1381));
        case 1383:
          return cp1383 != null ? cp1383 : (cp1383 = new JavaCharsetConverter(1383));

        // These six CCSIDs keep separate cache slots even where codePageName gives two of them the
        // same Java name.
        case 5026:
          return cp5026 != null ? cp5026 : (cp5026 = new JavaCharsetConverter(5026));
        case 930:
          return cp930 != null ? cp930 : (cp930 = new JavaCharsetConverter(930));
        case 5035:
          return cp5035 != null ? cp5035 : (cp5035 = new JavaCharsetConverter(5035));
        case 939:
          return cp939 != null ? cp939 : (cp939 = new JavaCharsetConverter(939));
        case 5050:
          return cp5050 != null ? cp5050 : (cp5050 = new JavaCharsetConverter(5050));
        case 33722:
          return cp33722 != null ? cp33722 : (cp33722 = new JavaCharsetConverter(33722));
      }
      // Any CCSID not matched above, including 0, negative values and unlisted numbers, gets the
      // cached CCSID 500 converter, so this method never returns null; isSupported is the way to
      // tell such input apart beforehand.
      return cp500 != null ? cp500 : (cp500 = new Cp500Converter());
    }

    /**
     * force code page converter by setting the CCSID
     */
    public static void setForcedCodePage(int ccsid)
    {
      // The value is only stored here; getConverter reads it just when building the 937 converter,
      // so it must be set before the first 937 lookup to have any effect. Any value other than 937
      // leaves the choice of converter unchanged.
      forcedCodePage = ccsid;
    }

    /** convert text from char to byte using specified CCSID */
    public static byte[] encodeChars(int ccsid, char[] chars)
    {
      // Each wrapper looks the converter up again on every call, so the cost is one switch plus
      // construction on the first use of a CCSID; results, nulls and error handling all come from
      // that converter.
      return getConverter(ccsid).encodeChars(chars);
    }

    /** convert bytes in the platform default charset to the specified CCSID */
    public static byte[] transcode(int ccsid, byte[] bytes)
    {
      // By the ConverterBase contract the input is in the platform default charset, so the same
      // bytes can give different output on machines with different defaults.
      return getConverter(ccsid).transcode(bytes);
    }

    /** convert text from byte-UTF16 to byte using specified CCSID */
    public static byte[] encodeFromUtf16(int ccsid, byte[] bytes)
    {
      // The input is read as big-endian byte pairs; with a JavaCharsetConverter, an odd-length array
      // fails inside its loop and the call yields null.
      return getConverter(ccsid).encodeFromUtf16(bytes);
    }

    /** convert text from String to byte using specified CCSID */
    public static byte[] encodeString(int ccsid, String s)
    {
      return getConverter(ccsid).encodeString(s);
    }

    /** convert text from byte to char using specified CCSID */
    public static char[] decodeChars(int ccsid, byte[] bytes, int index, int length)
    {
      // The index and length select a slice of a larger buffer; with a JavaCharsetConverter, a
      // decode failure gives an empty array rather than null.
      return getConverter(ccsid).decodeChars(bytes, index, length);
    }

    /** convert text from byte to String using specified CCSID */
    public static String decodeToString(int ccsid, byte[] bytes)
    {
      // Decodes the whole array, the same as decodeString with index 0 and the array's length.
      return getConverter(ccsid).decodeToString(bytes);
    }

    /** convert text from byte to String using specified CCSID */
    public static String decodeString(int ccsid, byte[] bytes, int index, int length)
    {
      // With a JavaCharsetConverter, a failure gives an empty string, unlike the encoders, which
      // give null.
      return getConverter(ccsid).decodeString(bytes, index, length);
    }

    /** convert text from bytes in specified CCSID to bytes in the platform default charset */
    public static byte[] decodeToBytes(int ccsid, byte[] bytes, int index, int length)
    {
      // The reverse of transcode: bytes in the CCSID come back in the platform default charset.
      return getConverter(ccsid).decodeToBytes(bytes, index, length);
    }

    /** get CCSID as UTF16 bytes
     * @param ccsid CCSID to decode from
     * @param bytes to get decoded
     * @param index
     * @param length
     * @return Utf16 bytes
     */
    public static byte[] toUtf16Bytes(int ccsid, byte[] bytes, int index, int length)
    {
      // The result holds two big-endian bytes per decoded character, so for a double-byte CCSID it
      // can be the same size as length or smaller, and it is empty when nothing decodes.
      return getConverter(ccsid).toUtf16Bytes(bytes, index, length);
    }

    /**
     * Is given CCSID double byte or single byte character set
     * @param ccsid the CCSID to check from
     * @return true for double byte character sets, false for single byte character sets
     */
    static boolean isDoubleByte(int ccsid)
    {
      // Membership is decided by the exact CCSID number; no aliasing like getConverter's handling
      // of 897 is applied.
      switch (ccsid)
      {
        case 930:
        case 932:
        case 933:
        case 935:
        case 937:
        case 938:
        case 939:
        case 942:
        case 943:
        case 948:
        case 949:
        case 950:
        case 954:
        case 964:
        case 970:
        // The Unicode CCSIDs 1200 and 1208 are grouped with the double-byte sets, so callers treat
        // both as multi-byte.
        case 1200:
        case 1208:
        case 1381:
        case 1383:
        case 5026:
        case 5035:
        case 5050:
        case 33722:
          return true;
      }
      // Every other CCSID, including unsupported or negative ones, counts as single-byte.
      return false;
    }
}
