/*
 * Holds one result column's value and converts it to the Java type a caller asks for. readColumn
 * reads the null indicator, the length and the raw bytes from the input stream, and pre-decodes
 * small integers and LOB length words into intValue. The getXXX accessors then convert those bytes
 * on demand, and each first answers from overrideValue, or else fallbackValue, when one is set.
 * Several accessors call each other: getString uses getLong, getDouble and getObject, and
 * getDouble uses getSmallInt, getLong and getBigDecimal. Dates, times and timestamps are parsed
 * from decoded character text using the result set's calendar, and unsupported types raise IM001
 * through throwTypeError.
 */
package hit.db2sql;

import hit.db2io.HexInputStream;

import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;

/*
 Holds the value of one result column as read from the server and converts it
 to the requested Java type.
 */
class ColumnValue extends BaseHandler {
	/**
	 * Set when the indicator marks SQL NULL, and also by the second constructor; every accessor
	 * checks it when no parameter value is present.
	 */
	public boolean nullIndicator=false;
	/**
	 * Set only by the second constructor, which also marks the value null.
	 */
	public boolean hole=false;
	/**
	 * Records whether readColumn was told to expect a leading indicator pair on non-extended
	 * columns.
	 */
	boolean hasIndicator=false;
	/**
	 * Either a private copy starting at offset 0, or the stream's own buffer with offset at the
	 * value's start, so every read must go through offset and length.
	 */
	private byte[] data;
	private int offset, length;
	/**
	 * Pre-decoded value for bit, boolean, tinyint, smallint and integer columns, and the four-byte
	 * word for BLOB, CLOB and OTHER types 988 and 989.
	 */
	protected int intValue=0;
	protected Db2ResultSet resultSet=null;
	/**
	 * Holds the same Calendar reference as the result set; getTimestamp clears it and sets its
	 * fields again on each call.
	 */
	Calendar calendar=null;
	
    /**
     * When non-null, takes precedence over fallbackValue; either one makes every accessor ignore
     * the bytes read from the stream.
     */
    protected DB2Parameter overrideValue = null;
	protected DB2Parameter fallbackValue = null;
	
	/**
	 * When set, getBlob and getClob build in-memory LOB objects from these bytes instead of the
	 * stream-backed implementations.
	 */
	private byte[] lobData=null;
	
	ColumnValue(Db2ResultSet resultSet) throws SQLException {
		this.resultSet=resultSet;
		this.calendar=resultSet.calendar;
	}

	ColumnValue(Db2ResultSet resultSet,boolean hole) throws SQLException {
		this.resultSet=resultSet;
		this.nullIndicator=hole;
		this.hole=hole;
		this.calendar=resultSet.calendar;
	}

	/**
	 * Must run before any accessor; it resets the null flag, data and intValue, so values from a
	 * previous row never carry over.
	 */
	public void readColumn(Db2InputStream in, Column c, boolean useIndicators) throws SQLException,IOException {
		try{	
			hasIndicator=useIndicators;
			length=c.getLength();
			nullIndicator=false;
			data=null;
			intValue=0;
			int indicator=0;
			int sqlType = c.getType();
			// Extended columns use one indicator byte in which only the high bit counts, while
			// non-extended columns may carry a two-byte indicator pair first.
			if (c.isExtended()) {
				// For LOB columns on extended format at server level 0x2328 or above, the length
				// is forced to 9, and the LOB word is later read at offset+5.
				if (c.serverLevel>=0x2328) {
					if (sqlType==Types.CLOB || sqlType==Types.BLOB) {
						length = 9;
					}
				}
				if (c.hasFlag(1)) {
					int t = in.read();
					// Both 0x80 and 0xFF set the high bit and mean NULL; 0x7F does not.
					if ((t&0x80)==0x80) indicator=0xFF;
				}
			} else {
				if (hasIndicator) {
					// A first byte other than 0xFF means an SQLCA block follows; checkSqlca
					// consumes it and may throw before the skip.
					if (in.read()!=0xFF) {
						checkSqlca(in,c,resultSet.statement);
					}
					in.skip(1);
				}
				if (c.hasFlag(1))
					indicator=in.read();
			}
			// On NULL, data stays null and intValue stays 0, so the numeric getters return 0.
			if (indicator==0xFF) {
				nullIndicator=true;
				return;
			}
			// Flag 2 marks a variable-length value: a two-byte unsigned prefix replaces the
			// declared length.
			if (c.hasFlag(2)) length=in.readUnsignedShortValue();
			// Returning here leaves data null; getString then gives "" and getBytes gives an empty
			// array.
			if (length==0) return;
			// Graphic values count two-byte characters, so a length of 5 becomes 10 bytes.
			if (c.graphic) length=length+length;
			int idx=0;
			// Scroll-sensitive statements get a private copy at offset 0; otherwise data
			// references in.buffer from in.pos without copying, and skip moves the stream past the
			// value.
			if(resultSet.statement.scrollSensitive) {
				data=new byte[length];
				offset=0;
				in.readFully(data,0,length);
			} else {
				data=in.buffer;
				offset=in.pos;
				idx = offset;
				in.skip(length);
			}

			switch (sqlType) {
				case Types.BIT:
				case Types.BOOLEAN:
					// idx equals offset in either branch, so the first value byte is read; any
					// nonzero byte counts as 1.
					intValue=(data[idx++]==0) ? 0 : 1;
					break;
				case Types.TINYINT:
					intValue = data[idx++];
					// Masking makes the value unsigned, so byte 0xF0 gives 240 rather than -16.
					intValue = intValue & 0xFF;
					break;
				case Types.INTEGER:
					// byte order 3 is little-endian
					intValue=decodeInt(data,offset,c.platformType==3);
					break;
				case Types.SMALLINT:
					// decodeShort returns a signed short, so bytes FF FE give -2 in big-endian
					// order.
					intValue=decodeShort(data,offset,c.platformType==3);
					break;
				case Types.BINARY:
				case Types.VARBINARY:
				case Types.LONGVARBINARY:
					break;
				case Types.OTHER:
					// For internal types 988 and 989, a big-endian int is read five bytes into the
					// value.
					if ((c.internalType==988)||(c.internalType==989)) {
						intValue=decodeInt(data,offset+5,false);
					}
					break;
				case Types.CHAR:
				case Types.VARCHAR:
				case Types.LONGVARCHAR:
					break;
				case Types.BLOB:
					// This four-byte big-endian word is what getLobIntValue returns; where it sits
					// depends on the server level and the extended format.
					if ((c.serverLevel>=0x2328)&&(c.isExtended())) {
						intValue=decodeInt(data,offset+5,false);
					} else {
						intValue=decodeInt(data,offset,false);
					}
					break;
			
				case Types.CLOB:
					if ((c.serverLevel>=0x2328)&&(c.isExtended())) {
						intValue=decodeInt(data,offset+5,false);
					} else {
						intValue=decodeInt(data,offset,false);
					}
					break;
			}
		} catch(IOException ioe) {
			// Only the message is carried into the new exception; the original cause is not
			// attached.
			throw new IOException(ioe.getMessage());
		}
	}
	
	/**
	 * Replaces only the bytes; offset and length keep the values from the last readColumn.
	 */
	void setData(byte[] data) {
		this.data=data;
	}
	
	void setLobData(byte[] data) {
		this.lobData=data;
	}
	
	final boolean isNull() {
	    DB2Parameter p =
			this.overrideValue == null ? this.fallbackValue : this.overrideValue;
	    if (p != null) return p.isNull();
		return nullIndicator;
	}
	
	final int getIntValue() {
		return intValue;
	}
	/**
	 * Returns the word decoded by readColumn, and is allowed only for BLOB and CLOB columns.
	 */
	final int getLobIntValue(Column c) throws SQLException {
		switch (c.getType()) {
			case Types.BLOB:
			case Types.CLOB:
				break;
			default:
				throwTypeError(c);
		}
		return intValue;
	}
	
	final String getString(Column c) throws SQLException {
		String retVal=null;
	    DB2Parameter p =
			this.overrideValue == null ? this.fallbackValue : this.overrideValue;
		if (p != null) {
			if (p.isNull()) return null;
			return p.getString();
		}

		if (nullIndicator) return null;
		// length is the value readColumn settled on, so a zero-length value gives "" whatever its
		// type.
		if (length==0) return "";
		switch (c.getType()) {
			case Types.TINYINT: retVal=String.valueOf(intValue); break;
			case Types.INTEGER: retVal=String.valueOf(intValue); break;
			case Types.BIGINT: retVal=Long.toString(getLong(c)); break;
			case Types.SMALLINT:retVal=String.valueOf(intValue); break;
			// FLOAT and REAL are narrowed to float before formatting, so only float precision
			// appears in the text.
			case Types.FLOAT: retVal=Float.toString((float)getDouble(c)); break;
			case Types.REAL: retVal=Float.toString((float)getDouble(c)); break;
			case Types.DOUBLE: retVal=Double.toString(getDouble(c)); break;
			// NUMERIC goes through getObject and getBigDecimal; if decoding throws, the raw bytes
			// are decoded as text instead.
			case Types.NUMERIC:
				try {
					Object o = getObject(c);
					if (o!=null) retVal=o.toString();
				} catch (Exception ex) {
					retVal = ByteArrays.decodeText(data, offset, length);
				}
				break;
			case Types.DECIMAL: retVal=ByteArrays.formatDecimal(data,offset,length,c.getScale()); break;
			case Types.BIT:
			case Types.BOOLEAN: retVal=String.valueOf(intValue); break;
			
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
				retVal = CcsidConverter.decodeString(c.ccsid,data,offset,length);
				break;
	
			// Both LOB cases read the whole value, with its length cast to int starting at
			// position 1.
			case Types.CLOB:
                Clob clob = getClob(c);
                int len = (int) clob.length();
                if (len == 0) {
                    retVal = "";
                } else {
                    retVal = clob.getSubString(1, len);
                }
                break;
		
			case Types.BLOB:
				Blob blob = getBlob(c);
                len = (int) blob.length();
                if (len == 0) {
                    retVal = "";
                } else {
                    retVal = ByteArrays.toAsciiString(blob.getBytes(1, len));
                }
                break;
				
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
				retVal = ByteArrays.toAsciiString(data, offset, length);
				break;
				
			case Types.OTHER:
				retVal = CcsidConverter.decodeString(c.ccsid, data, offset, length);
				break;
				
			// DATE, TIMESTAMP and TIME are rearranged into JDBC text form by the format helpers
			// below.
			case Types.DATE:
				retVal = formatDate(c.ccsid);
				break;
			case Types.TIMESTAMP: retVal = formatTimestamp(c.ccsid); break;
			case Types.TIME: retVal = formatTime(c.ccsid); break;
			default:
				throwTypeError(c);
		}
		return retVal;
	}
	
	/**
	 * Returns an int despite its name; wider and fractional types are truncated through getDouble,
	 * so 3.9 gives 3.
	 */
	final int getSmallInt(Column c) throws SQLException {
		int retVal=0;
	    DB2Parameter p =
			this.overrideValue == null ? this.fallbackValue : this.overrideValue;
		if (p != null) return p.getInt(); 
		
		// A null data array covers both NULL and zero-length values, and either returns 0.
		if (nullIndicator||data==null) return 0;
		switch (c.getType()) {
			case Types.TINYINT: retVal=intValue; break;
			case Types.INTEGER: retVal=intValue; break;
			case Types.BIGINT: retVal=(int)getDouble(c); break;
			case Types.SMALLINT: retVal=intValue; break;
			case Types.FLOAT: retVal=(int)getDouble(c); break;
			case Types.REAL: retVal=(int)getDouble(c); break;
			case Types.DOUBLE: retVal=(int)getDouble(c); break;
			case Types.NUMERIC: retVal=(int)getDouble(c); break;
			case Types.DECIMAL: retVal=(int)getDouble(c); break;
			case Types.BIT:
			case Types.BOOLEAN: retVal=intValue; break;
			
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
				retVal=(int)getDouble(c);
				break;
				
			default:
				throwTypeError(c);
		}
		return retVal;
	}

	final long getLong(Column c) throws SQLException {
	    DB2Parameter p =
			this.overrideValue == null ? this.fallbackValue : this.overrideValue;
		if (p != null) return p.getLong();
		long retVal=0;
		try {
			if (data!=null && !nullIndicator) {
				switch (c.getType()) {
					case Types.BIT:
					case Types.BOOLEAN:
						retVal=intValue;
						break;
					case Types.TINYINT:
						retVal=intValue;
						break;
					case Types.SMALLINT:
						retVal=intValue;
						break;
					case Types.INTEGER:
						retVal=intValue;
						break;
					case Types.BIGINT:
						// Eight bytes are assembled in the order that platformType 3 selects, as
						// for INTEGER; big-endian bytes 00 … 00 01 give 1.
						int pos=offset;
						long i1=data[pos++]&0xff;
						long i2=data[pos++]&0xff;
						long i3=data[pos++]&0xff;
						long i4=data[pos++]&0xff;
						long i5=data[pos++]&0xff;
						long i6=data[pos++]&0xff;
						long i7=data[pos++]&0xff;
						long i8=data[pos]&0xff;
						if (c.platformType==3) {
							retVal=(i8<<56)+(i7<<48)+(i6<<40)+(i5<<32)+(i4<<24)+(i3<<16)+(i2<<8)+(i1<<0);
						} else {
							retVal=(i1<<56)+(i2<<48)+(i3<<40)+(i4<<32)+(i5<<24)+(i6<<16)+(i7<<8)+(i8<<0);
						}
						break;
					case Types.FLOAT:
						retVal=(long)getDouble(c);
						break;
					case Types.REAL:
						retVal=(long)getDouble(c);
						break;
					case Types.DOUBLE:
						retVal=(long)getDouble(c);
						break;
					// Goes through getBigDecimal at the column's scale, and longValue drops the
					// fraction, so 12.75 gives 12.
					case Types.NUMERIC:
					case Types.DECIMAL:
						BigDecimal d=getBigDecimal(c.getScale(),c);
						if (d!=null) retVal=d.longValue();
						break;
						
					case Types.CHAR:
					case Types.VARCHAR:
					case Types.LONGVARCHAR:
						// Trimmed text is parsed as a long; text that is not a number gives 1 for
						// "true", "yes" or "y" in any case, and 0 otherwise.
						String x=getString(c).trim();
						try {
							retVal=(new Long(x)).longValue();
						} catch (NumberFormatException nfe) {
							x=x.toLowerCase();
							if (x.equals("true")||x.equals("yes")||x.equals("y")||x.equals("true"))
								retVal=1;
						}
						break;
					
					default:
						throwTypeError(c);
				}
			}
		} catch (Exception e) {
			retVal=0;
		}
		return retVal;
	}

	final double getDouble(Column c) throws SQLException {
	    DB2Parameter p =
			this.overrideValue == null ? this.fallbackValue : this.overrideValue;
		if (p != null) return p.getDouble();
		double retVal=0;
		try {
			if (data!=null&&!nullIndicator) {
				switch (c.getType()) {
					case Types.BIT:
					case Types.BOOLEAN:
						// All integer-like types come from getSmallInt, which returns the
						// pre-decoded intValue.
						retVal=getSmallInt(c);
						break;
					case Types.TINYINT:
					case Types.SMALLINT:
					case Types.INTEGER:
						retVal=getSmallInt(c);
						break;
					case Types.BIGINT:
						retVal=getLong(c);
						break;
					case Types.NUMERIC:
					case Types.DECIMAL:
						BigDecimal d=getBigDecimal(c.getScale(),c);
						if (d!=null) retVal=d.doubleValue();
						break;
					case Types.FLOAT:
					case Types.REAL:
						// Platform 3 reverses the bytes before the big-endian IEEE read, platform
						// 1 uses decodeHexReal, and all other platforms read IEEE bytes directly.
						if (c.platformType==3)
							retVal=(new DataInputStream(new ByteArrayInputStream(ByteArrays.reverseBytes(data,offset,length)))).readFloat();
						else if (c.platformType==1)
							retVal=ByteArrays.decodeHexReal(data,offset,length);
						else
							retVal=(new DataInputStream(new ByteArrayInputStream(data,offset,length))).readFloat();
						break;
					case Types.DOUBLE:
						if (c.platformType==3)
							retVal=(new DataInputStream(new ByteArrayInputStream(ByteArrays.reverseBytes(data,offset,length)))).readDouble();
						else if (c.platformType==1)
							retVal=ByteArrays.decodeHexDouble(data,offset,length);
						else
							retVal=(new DataInputStream(new ByteArrayInputStream(data,offset,length))).readDouble();
						break;
						
					case Types.CHAR:
					case Types.VARCHAR:
					case Types.LONGVARCHAR:
						// Same text rules as getLong, but parsed as a double, so " 2.5 " gives
						// 2.5.
						String x=getString(c).trim();
						try {
							retVal=(new Double(x)).doubleValue();
						} catch (NumberFormatException nfe) {
							x=x.toLowerCase();
							if (x.equals("true")||x.equals("yes")||x.equals("y")||x.equals("true"))
								retVal=1;
						}
						break;
					
					default:
						throwTypeError(c);
				}
			}
		} catch (IOException ioe) {
		}
		return retVal;
	}
	
	final BigDecimal getBigDecimal(int scale, Column c) throws SQLException {
	    DB2Parameter p =
			this.overrideValue == null ? this.fallbackValue : this.overrideValue;
		if (p != null) {
			if (p.isNull()) return null;
			return p.getBigDecimal();
		}
				
		BigDecimal ret=null;
		if (data!=null&&!nullIndicator) {
			switch (c.getType()) {
				case Types.BIT:
				case Types.BOOLEAN:
				case Types.TINYINT:
				case Types.SMALLINT:
				case Types.INTEGER:
				case Types.BIGINT:
				case Types.FLOAT:
				case Types.REAL:
				case Types.DOUBLE:
				case Types.CHAR:
				case Types.VARCHAR:
				case Types.LONGVARCHAR:
					// new BigDecimal(double) keeps the exact binary value, so 0.1 becomes
					// 0.1000000000000000055511151231257827021181583404541015625 unless a positive
					// scale rounds it below.
					double retVal=getDouble(c);
					ret=new BigDecimal(retVal);
					break;
				case Types.DECIMAL:
					// The decoded unscaled integer is combined with the column scale, so unscaled
					// 12345 at scale 2 gives 123.45.
					ret=new BigDecimal(new BigInteger(ByteArrays.decodePackedDigits(data,offset,length)),c.getScale());
					break;
				case Types.NUMERIC:
					ret=new BigDecimal(new BigInteger(ByteArrays.decodeZonedDigits(data,offset,length)),c.getScale());
					break;
				
				default:
					throwTypeError(c);
			}
			// Only a positive scale rounds, half up, so 2.345 at scale 2 becomes 2.35; zero or a
			// negative scale leaves the value as decoded.
			if (scale>0) ret=ret.setScale(scale,BigDecimal.ROUND_HALF_UP);
		}
		return ret;
	}
	
	/**
	 * Returns a new array, so callers never hold a reference to the stream buffer; a BLOB is read
	 * whole.
	 */
	final byte[] getBytes(Column c) throws SQLException {
	    DB2Parameter p =
			this.overrideValue == null ? this.fallbackValue : this.overrideValue;
		if (p != null) {
			if (p.isNull()) return null;
			return p.getBytes();
		}
			
		if (nullIndicator) return null;
		if (c.getType()==Types.BLOB) {
			Blob blob = getBlob(c);
			return blob.getBytes(1, (int) blob.length());
		}
		if (length==0) return new byte[0];
		byte[] b = new byte[length];
		System.arraycopy(data,offset,b,0,length);
		return b;
	}

	/**
	 * Character columns must match Date.valueOf's yyyy-[m]m-[d]d form; other types go through
	 * getTimestamp and keep its millisecond value.
	 */
	final java.sql.Date getDate(Column c) throws SQLException {
	    DB2Parameter p =
			this.overrideValue == null ? this.fallbackValue : this.overrideValue;
		if (p != null) {
			if (p.isNull()) return null;
			return p.getDate();
		}
			
		int sqlType = c.getType();
		switch (sqlType) {
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
				String date=getString(c);
				return date==null?null:Date.valueOf(date.trim());
			default:
				{
					Timestamp t=getTimestamp(c);
					return (t!=null)?new Date(t.getTime()):null;
				}
		}
	}

	/**
	 * Character columns must match Time.valueOf's hh:mm:ss form; other types wrap getTimestamp's
	 * millisecond value.
	 */
	final Time getTime(Column c) throws SQLException {
	    DB2Parameter p =
			this.overrideValue == null ? this.fallbackValue : this.overrideValue;
		if (p != null) {
			if (p.isNull()) return null;
			return p.getTime();
		}
			
		int sqlType = c.getType();
		switch (sqlType) {
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
				String time=getString(c);
				return time==null?null:Time.valueOf(time.trim());
			default:
				{
					Timestamp t=getTimestamp(c);
					return (t!=null)?new Time(t.getTime()):null;
				}
		}
	}

	/**
	 * s is decoded for every type up front, but the character branch parses getString's result
	 * with Timestamp.valueOf.
	 */
	final Timestamp getTimestamp(Column c) throws SQLException {
	    DB2Parameter p =
			this.overrideValue == null ? this.fallbackValue : this.overrideValue;
		if (p != null) {
			if (p.isNull()) return null;
			return p.getTimestamp();
		}
			
		Timestamp retVal=null;
		if (data!=null&&!nullIndicator) {
			String s = CcsidConverter.decodeString(c.ccsid,data,offset,length);
			switch (c.getType()) {
				case Types.CHAR:
				case Types.VARCHAR:
				case Types.LONGVARCHAR:
					retVal=Timestamp.valueOf(getString(c));
					break;
				case Types.DATE:
					try{
						// Clearing removes fields left by the previous call; fields not set here
						// fall back to the calendar's epoch defaults.
						calendar.clear();
						// Year, month and day are read from positions 0–3, 5–6 and 8–9; one is
						// subtracted from the month because Calendar months start at zero.
						calendar.set(Calendar.YEAR,Integer.parseInt(s.substring(0,4)));
						calendar.set(Calendar.MONTH,Integer.parseInt(s.substring(5,7))-1);
						calendar.set(Calendar.DATE,Integer.parseInt(s.substring(8,10)));
						
						retVal=new Timestamp(calendar.getTime().getTime());
					}catch(Exception ex){
						// If both the year-first and the month-first layouts fail, the result is
						// Timestamp(0) rather than an exception.
						try {
							// MM-DD-YYYY format
							calendar.clear();
							calendar.set(Calendar.YEAR,Integer.parseInt(s.substring(6,10)));
							calendar.set(Calendar.MONTH,Integer.parseInt(s.substring(0,2))-1);
							calendar.set(Calendar.DATE,Integer.parseInt(s.substring(3,5)));
							retVal=new Timestamp(calendar.getTime().getTime());
						} catch (Exception ignore){
							retVal=new Timestamp(0);
						}
					}
					break;
				case Types.TIME:
					
					try{
						calendar.clear();
						// Hours, minutes and seconds are read at positions 0, 3 and 6, and the
						// date part stays at the cleared calendar's default day.
						calendar.set(Calendar.HOUR_OF_DAY,Integer.parseInt(s.substring(0,2)));
						calendar.set(Calendar.MINUTE,Integer.parseInt(s.substring(3,5)));
						calendar.set(Calendar.SECOND,Integer.parseInt(s.substring(6,8)));
						
						retVal=new Timestamp(calendar.getTime().getTime());
					}catch(Exception ex){
						try{
							calendar.clear();
							// 12-hour fallback: "02:30 PM" gives hour 2 % 12 + 12 = 14, and "12:15
							// AM" gives 0; seconds stay 0.
							int hour=Integer.parseInt(s.substring(0,2))%12;
							hour+=s.substring(6,7).equals("P")?12:0;
							calendar.set(Calendar.HOUR_OF_DAY,hour);
							calendar.set(Calendar.MINUTE,Integer.parseInt(s.substring(3,5)));					
							retVal=new Timestamp(calendar.getTime().getTime());
						} catch (Exception ignore){
							retVal=new Timestamp(0);
						}
					}
					break;
				case Types.TIMESTAMP:
					try{
						calendar.clear();
						// The six digits at positions 20–25 are microseconds, multiplied into
						// nanoseconds, so 123456 becomes 123456000; any parse failure gives
						// Timestamp(0).
						calendar.set(Calendar.YEAR,Integer.parseInt(s.substring(0,4)));
						calendar.set(Calendar.MONTH,Integer.parseInt(s.substring(5,7))-1);
						calendar.set(Calendar.DATE,Integer.parseInt(s.substring(8,10)));
						calendar.set(Calendar.HOUR_OF_DAY,Integer.parseInt(s.substring(11,13)));
						calendar.set(Calendar.MINUTE,Integer.parseInt(s.substring(14,16)));
						calendar.set(Calendar.SECOND,Integer.parseInt(s.substring(17,19)));
						
						retVal=new Timestamp(calendar.getTime().getTime());
						retVal.setNanos(Integer.parseInt(s.substring(20,26))*1000);
					}catch(Exception ex){
						retVal=new Timestamp(0);
					} 
					break;
				default:
					throwTypeError(c);
			}
		}
		return retVal;
	}
	
	/**
	 * Only character types are allowed; the local array named data hides the field, which is why
	 * the field is reached through this.data.
	 */
	public Reader getCharacterStream(Column c) throws SQLException {
	    DB2Parameter p =
			this.overrideValue == null ? this.fallbackValue : this.overrideValue;
		if (p != null) {
			if (p.isNull()) return null;
			return p.getCharacterStream();
		}

		if (nullIndicator||data==null) return null;
		switch (c.getType()) {
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
				char[] data = CcsidConverter.decodeChars(c.ccsid,this.data,offset,length);
				return new CharArrayReader(data,0,data.length);

			default:
				throwTypeError(c);
		}
		return null;
	}

	/**
	 * Character bytes are recoded by CcsidConverter.decodeToBytes; a parameter value is returned
	 * through its getBinaryStream.
	 */
	public InputStream getAsciiStream(Column c) throws SQLException {
	    DB2Parameter p =
			this.overrideValue == null ? this.fallbackValue : this.overrideValue;
		if (p != null) {
			if (p.isNull()) return null;
			return p.getBinaryStream();
		}

		if (data==null||nullIndicator) return null;
		switch (c.getType()) {
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
				return new ByteArrayInputStream(CcsidConverter.decodeToBytes(c.ccsid,data,offset,length));
			default:
				throwTypeError(c);
		}
		return null;
	}

	/**
	 * Character columns return their raw, undecoded bytes; a BLOB is read whole into memory.
	 */
	public InputStream getBinaryStream(Column c) throws SQLException {
	    DB2Parameter p =
			this.overrideValue == null ? this.fallbackValue : this.overrideValue;
		if (p != null) {
			if (p.isNull()) return null;
			return p.getBinaryStream();
		}

		if (data==null||nullIndicator) return null;
		switch (c.getType()) {
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
				return new ByteArrayInputStream(data,offset,length);
			case Types.BLOB: 
				Blob blob = getBlob(c);
				return new ByteArrayInputStream(blob.getBytes(1, (int) blob.length()));
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
				return new ByteArrayInputStream(data,offset,length);
			default:
				throwTypeError(c);
		}
		return null;
	}

	/**
	 * Binary values are wrapped in a HexInputStream, and character values are converted to UTF-16
	 * bytes.
	 */
	final InputStream getUnicodeStream(Column c) throws SQLException {
	    DB2Parameter p =
			this.overrideValue == null ? this.fallbackValue : this.overrideValue;
		if (p != null) {
			if (p.isNull()) return null;
			return p.getBinaryStream();
		}
		
		if (data==null||nullIndicator) return null;

		switch (c.getType()) {
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
				return new HexInputStream(new ByteArrayInputStream(data,offset,length));
				
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
				return new ByteArrayInputStream(CcsidConverter.toUtf16Bytes(c.ccsid,data,offset,length));
			default:
				throwTypeError(c);
				return null;
		}
	}
	
	/**
	 * When a non-null parameter value exists, control falls through to the type switch, and each
	 * getter called there answers from that parameter again.
	 */
	final Object getObject(Column c) throws SQLException {
	    DB2Parameter p =
			this.overrideValue == null ? this.fallbackValue : this.overrideValue;
		if (p != null) {
			if (p.isNull()) return null;
		} else if (nullIndicator) return null;

		switch (c.getType()) {
			case Types.BIT:
			case Types.BOOLEAN:
								// Any nonzero value from getSmallInt gives Boolean.TRUE.
								return new Boolean(getSmallInt(c)!=0);
			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.INTEGER:
								return new Integer(getSmallInt(c));
			case Types.BIGINT:
								return new Long(getLong(c));
			case Types.FLOAT:
								// FLOAT is boxed as a Float, so a double value loses precision
								// here.
								return new Float(getDouble(c));
			case Types.REAL: 
								return new Float(getDouble(c));
			case Types.DOUBLE:
								return new Double(getDouble(c));
			case Types.NUMERIC: 
			case Types.DECIMAL:
								return getBigDecimal(c.getScale(),c);
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
								return getString(c);
			case Types.BLOB:
								return getBlob(c);
			case Types.CLOB:
								return getClob(c);
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
								return getBytes(c);
			case Types.TIMESTAMP:
								return getTimestamp(c);
			case Types.DATE:
								return getDate(c);
			case Types.TIME:
								return getTime(c);
			default:
								throwTypeError(c);
								return null;
		}
	}
	
	/**
	 * Always throws, with SQLSTATE IM001 and the type code and name in the message; the return
	 * statements after its calls exist only for the compiler.
	 */
	private void throwTypeError(Column c) throws SQLException {
		String sqlstate="IM001";
		String msg="getXXX cannot be used to get type "+c.getType()+" ("+c.getTypeName()+").";
		throw new Db2SqlException(msg,sqlstate);
	}
	
	final Blob getBlob(Column c) throws SQLException {
	    DB2Parameter p =
			this.overrideValue == null ? this.fallbackValue : this.overrideValue;
		if (p != null) {
			if (p.isNull()) return null;
			return p.getBlob();
		}
			
		if (nullIndicator) return null;
		
		if (c.getType()!=Types.BLOB) throwTypeError(c);
	
		// In-memory bytes from setLobData take precedence; otherwise BlobImpl gets this value and
		// its column.
		if (lobData!=null)
			return new DB2Blob(lobData);
		else
			return new BlobImpl(this,c);
	}
	
	final Clob getClob(Column c) throws SQLException {
	    DB2Parameter p =
			this.overrideValue == null ? this.fallbackValue : this.overrideValue;
		if (p != null) {
			if (p.isNull()) return null;
			return p.getClob();
		}
			
		if (nullIndicator) return null;
		
		if (c.getType()!=Types.CLOB) throwTypeError(c);
		
		// lobData is decoded with the column's ccsid into characters before the in-memory CharClob
		// is built.
		if (lobData!=null) {
			char[] chars = CcsidConverter.decodeChars(c.ccsid,lobData,0,lobData.length);
			return new CharClob(chars,0,chars.length);
		}
		else
			return new ClobImpl(this,c);
	}

	/**
	 * Reads four bytes; 00 00 01 02 gives 258 in big-endian order and 33619968 (0x02010000) in
	 * little-endian order.
	 */
	private static final int decodeInt(byte[] temp, int offset, boolean isLeIntOrder) {
		int i1=temp[offset++]&0xff;
		int i2=temp[offset++]&0xff;
		int i3=temp[offset++]&0xff;
		int i4=temp[offset]&0xff;
		if (isLeIntOrder)
			return (i4<<24)+(i3<<16)+(i2<<8)+(i1<<0);
		else
			return (i1<<24)+(i2<<16)+(i3<<8)+(i4<<0);
	}
	
	/**
	 * 01 02 gives 258 in big-endian order and 513 in little-endian order; the cast to short
	 * restores the sign.
	 */
	private static final short decodeShort(byte[] temp, int offset, boolean isLeIntOrder) {
		int i1=temp[offset++]&0xff;
		int i2=temp[offset]&0xff;
		if (isLeIntOrder)
			return (short)((i2<<8)+(i1<<0));
		else
			return (short)((i1<<8)+(i2<<0));
	}
		
	
	/**
	 * Parses the SQLCA that follows a non-0xFF indicator; sqlCode stays -1 if it cannot be read,
	 * and the byte order follows the column's platform.
	 */
	private static final void checkSqlca(Db2InputStream in, Column c, HitStatement s) throws SQLException, IOException {
		int sqlCode=-1;
		String sqlState=null;
		String sqlErrP=null;
		String sqlErrMC=null;
		try {
			if (c.platformType==3)
				sqlCode=in.readIntLE();
			else sqlCode=in.readIntValue();
			
		} catch (Exception endOfStream) {
		}
		try {
			sqlState=in.readString(c.serverCcsid,5);
			sqlErrP=in.readString(c.serverCcsid,8);
			
			// Logs at trace level 5 or above; the condition is true for every code except 100.
			if (s!=null && s.connection.getTraceLevel()>=5 && (sqlCode<0 || sqlCode!=100)){
				s.connection.log(".sqlCode  = "+sqlCode+" \""+ByteArrays.errorMessage(sqlCode)+"\"");
				s.connection.log(".sqlState = \""+sqlState+"\"");
				s.connection.log(".sqlErrP  = \""+sqlErrP+"\"");
			}
		
			// The fields after this point are read only to advance the stream, and their layout
			// depends on the connection's version8OrLater and platformType.
			if (in.read()!=0xFF) { //Error information is present
				if (!s.connection.version8OrLater) in.readString(s.connection.singleByteCcsid,18);
				if (s.connection.platformType==3) {
					in.readIntLE();
					in.readIntLE();
					in.readIntLE();
					in.readIntLE();
					in.readIntLE();
					in.readIntLE();
				} else {
					in.readIntValue(); 
					in.readIntValue(); 
					in.readIntValue(); 
					in.readIntValue(); 
					in.readIntValue(); 
					in.readIntValue(); 
				}
				// Eleven single bytes are skipped.
				in.read(); in.read(); in.read(); in.read(); in.read(); 
				in.read(); in.read(); in.read(); in.read(); in.read();
				in.read();
				if (s.connection.version8OrLater) {
					int len = in.readUnsignedShortValue();
					in.readString(s.connection.singleByteCcsid,len);
				}
				//First set of message tokens
				int len = in.readUnsignedShortValue();
				if (len>0) {
					sqlErrMC=in.readString(c.serverCcsid,len);
					s.connection.log("sqlErrM_S 1  = \""+sqlErrMC+"\"");
				}
				//Second set of message tokens
				len = in.readUnsignedShortValue();
				if (len>0) {
					sqlErrMC=in.readString(c.serverCcsid,len);
					s.connection.log("sqlErrM_S 2  = \""+sqlErrMC+"\"");
				}
				// Version 8 or later adds one trailing byte, plus a second one when sqlCode is 100
				// or 222.
				if (s.connection.version8OrLater) {
					in.readByteValue();
					if (sqlCode==100 || sqlCode==222) {
						in.readByteValue();
					}
				}
			}
			
		} catch (Exception e) {throw new IOException("EOF2");}
		
		// 0 and 445 return normally; a negative code throws SQLException with the tokens, state
		// and code; 222 throws IOException "SQLCODE222"; every other positive code, such as 100,
		// throws "EOF2".
		if (sqlCode!=0 && sqlCode!=445) {
			if (sqlCode < 0) throw new SQLException(sqlErrMC,sqlState,sqlCode);
			if (sqlCode == 222) throw new IOException("SQLCODE222");
			if (sqlCode !=445) throw new  IOException("EOF2");
		}
	}

	/**
	 * Expects at least 17 characters: "YYYY-MM-DD-HH.MM.SS.ffffff" becomes "YYYY-MM-DD
	 * HH:MM:SS.ffffff", while position 19 is left unchanged.
	 */
	final String formatTimestamp(int ccsid) { 
		char[] chars=CcsidConverter.decodeChars(ccsid,data,offset,length);
		chars[10]=' '; chars[16]=':';chars[13]=':';
		return new String (chars);
	}

	/**
	 * A '-' at position 2 marks MM-DD-YYYY, which is reordered to YYYY-MM-DD; any other text is
	 * returned unchanged.
	 */
	final String formatDate(int ccsid) { 
		char[] chars=CcsidConverter.decodeChars(ccsid,data,offset,length);
		if (chars[2]=='-') {
			// MM-DD-YYYY to YYYY-MM-DD
			char[] c = {chars[6],chars[7],chars[8],chars[9],'-',chars[0],chars[1],'-',chars[3],chars[4]};
			return new String (c);
		}
		return new String (chars);
	}

	/**
	 * Positions 2 and 5 become ':'. If position 7 is 'M', the 12-hour form is converted: "02:30
	 * PM" becomes "14:30:00", 12 PM stays 12 and 12 AM becomes 00.
	 */
	final String formatTime(int ccsid) {
	    char[] chars= CcsidConverter.decodeChars(ccsid,data,offset,length);
		// Change '.' separator to ':'
		chars[5]=':';chars[2]=':';
		// convert to 24hr format if necessary
		if(chars[7]=='M') {
			if(chars[6]=='P' && (chars[0]!='1' || chars[1]!='2')) {
				// With a leading '0', hours 01 to 09 map to 13 to 21, and the final else covers
				// 09; with a leading '1', 10 maps to 22 and 11 to 23.
				if (chars[0]=='0')
					if (chars[1]=='1') {chars[0]='1'; chars[1]='3';}
					else if (chars [1]=='2') {chars[0]='1'; chars[1]='4';}
					else if (chars [1]=='3') {chars[0]='1'; chars[1]='5';}
					else if (chars [1]=='4') {chars[0]='1'; chars[1]='6';}
					else if (chars [1]=='5') {chars[0]='1'; chars[1]='7';}
					else if (chars [1]=='6') {chars[0]='1'; chars[1]='8';}
					else if (chars [1]=='7') {chars[0]='1'; chars[1]='9';}
					else if (chars [1]=='8') {chars[0]='2'; chars[1]='0';}
					else {chars[0]='2'; chars[1]='1';}
				else {
					if (chars [1]=='0'){chars[0]='2'; chars[1]='2';}
					else {chars[0]='2'; chars[1]='3';}
				}
			} else if(chars[6]=='A' && chars[0]=='1' && chars[1]=='2') {
				chars[0]='0'; chars[1]='0';
			}
			// The AM/PM letters are replaced by "00" seconds, because the 12-hour form has no
			// seconds field.
			chars[6]='0';
			chars[7]='0';
		}
	  	return new String(chars);
	}
}
