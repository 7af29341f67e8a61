package hit.db2sql;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

class ClobImpl extends BaseLob implements Clob {

  private String cachedText = null;

  ClobImpl( ColumnValue value, Column column ) {
    super( value, column );
  }

  /**
   * Get the lob length
   * @return the actual length of the lob
   * @throws SQLException in case any error during this operation
   */
  public long length() throws SQLException {
    if ( cachedText!=null ) {
      return cachedText.length();
    } else {
      return super.length();
    }
  }

  /**
   * Return full or partial content of the lob as a String
   * @param pos start position to retrieve string from
   * @param len length of data to retrieve
   * @return String instance containing data retrieved
   */
  public String getSubString( long pos, int len ) throws SQLException {
    if ( len>length()-pos+1 ) len=(int)(length()-pos+1);
    if ( ( pos==1 ) && ( len==0 ) )
      return "";
    if ( pos>length() )
      throw new Db2SqlException( "Invalid parameter, pos cannot be greater than actual length" );
    if ( len<1 )
      throw new Db2SqlException( "Invalid parameter, length must be greater than zero" );
    if ( cachedText==null ) {
      byte[] buffer = readBytes( pos, len );
      if ( buffer==null ) throw new SQLException( "HITDB2EOS" );
      String s = CcsidConverter.decodeToString( this.column.ccsid, buffer );
      if ( ( pos==1 ) && ( len==length() ) ) cachedText=s;
      return s;
    } else {
      if ( ( pos==1 ) && ( len==length() ) ) return cachedText;
      pos--;
      return cachedText.substring( (int)pos, (int)pos+len );
    }
  }

  /**
   * Return a Reader to access content of the lob as a Character Stream
   * @return Reader instance created to obtain a character stream
   */
  public Reader getCharacterStream() throws SQLException {
    return new StringReader( getSubString( 1, (int)length() ) );
  }

  public InputStream getAsciiStream() throws SQLException {
    try {
      return new ByteArrayInputStream( getSubString( 1, (int)length() ).getBytes( "ISO8859_1" ) );
    } catch( UnsupportedEncodingException uee ) {
      throw new Db2SqlException( uee.getMessage() );
    }
  }

  /**
   * Pattern search is not supported; always returns -1.
   */
  public long position( String searchstr, long start ) throws SQLException {
    return -1;
  }

  public long position( Clob searchstr, long start ) throws SQLException {
      return -1;
  }

  public int setString( long startPos, String str )                       throws SQLException {
    if ( this.cachedText==null )
      cachedText = getSubString( 1, (int)length() );
    if ( ( startPos > this.cachedText.length()+1 ) || ( startPos<1 ) || ( str==null ) )
      throw new Db2SqlException( "Invalid parameters!" );
    
    int end = (int)(startPos-1) + str.length();
    cachedText = cachedText.substring(0, (int)(startPos-1) ) + str + cachedText.substring( Math.min( end, cachedText.length() ) );
    return str.length();
  }

  public int setString( long pos, String str, int offset, int len )
      throws SQLException {
    if ( ( pos < 0 ) || ( offset < 0 ) || ( len < 0 )|| ( str==null )
          || ( offset+len>str.length() ) )
      throw new Db2SqlException( "Invalid parameters!" );

    return this.setString( pos, str.substring( offset, offset + len ) );
  }

  public OutputStream setAsciiStream( long pos ) throws SQLException {
    return new ClobOutputStream( this, pos );
  }

  public Writer setCharacterStream( long pos ) throws SQLException {
    return new ClobWriter( this, pos );
  }

  public void truncate( long len ) throws SQLException {
    setString( len+1, "" );
    cachedText = cachedText.substring( 0, (int)len );
  }

  public Reader getCharacterStream( long pos, long length ) throws SQLException {
    return new StringReader( getSubString( pos, (int)length ) );
  }

  public void free() throws SQLException {
    throw new SQLFeatureNotSupportedException( "free() is not supported" );
  }

}
