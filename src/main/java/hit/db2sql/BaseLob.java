/*
 * Reads the length and byte ranges of a large object from the server, using the locator value held
 * in its column value. length() caches the size in lobLength and fetches it with fetchLength()
 * only on the first call. readBytes() checks and clamps the requested range, then splits it into
 * requests of at most 32753 bytes, each handled by fetchChunk(). Both fetch methods build a
 * two-section request on a helper statement that the owning statement creates once and keeps, send
 * it, and read the single returned row through a one-row Db2ResultSet.
 */
package hit.db2sql;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Shared base for large-object access; the value gives the path to the result set, statement and
 * connection, and the column's internal type selects the request command.
 */
class BaseLob {

  BaseLob( ColumnValue value, Column column ) {
    this.value = value;
    this.column = column;
  }

  /**
   * The interface to the Lob/Clob object
   */
  public ColumnValue value;

  /**
   * The column that represents the lob, it contains the locator value
   */
  public Column column;
  
  /**
   * The length of the lob
   */
  public int lobLength=-1;
  

/**
 * Get the lob length
 * @return the actual length of the lob
 * @throws SQLException in case any error during this operation
 */
  public long length() throws SQLException {
    // A negative lobLength means the length has not been fetched yet, so only the first call costs
    // a round trip. readBytes fills the same cache.
    if ( lobLength<0 )
      fetchLength();
    return lobLength;
  }

  /**
   * Receive a set of bytes from the lob object, from the position pos val into
   * an array of bytes whith the length len.
   * @return the read bytes
   * @throws SQLException in any unexpected error
   */
  public byte[] readBytes( long pos, int len ) throws SQLException {
    // Upper bound on the bytes asked for in one fetchChunk request; longer reads are split into
    // several requests.
    int cachesize=32753;
    // Positions are 1-based. A position equal to lobLength is accepted and reads the last byte.
    if ( pos<1 )
      throw new SQLException( "Invalid parameter, lob position must be greater than zero.", "HY024", -99999 );
    if ( len<1 )
      throw new SQLException( "Invalid parameter, lob length must be at least one.", "HY024", -99999 );
    if ( lobLength<0 )
      fetchLength();
    if ( pos>lobLength )
      throw new SQLException( "Invalid parameter, lob postion exceeds lob length.", "HY024", -99999 );

    // Clamps the request to the bytes left from pos to the end. Example: lobLength 10, pos 4, len
    // 20 gives maxlen (10+1)-4 = 7, so bytes 4 to 10 are returned.
    int maxlen = (lobLength+1)-(int)pos;
    if ( len>maxlen ) len=maxlen;

    byte[] bytes = new byte[len];
    int off=0;
    int lengthToRead=len;
    // Example: reading 100000 bytes from pos 1 sends chunks of 32753, 32753, 32753 and 1741. pos
    // and off advance together, so each chunk lands right after the previous one in the array.
    while ( lengthToRead>0 ) {
      if ( lengthToRead>cachesize )
        maxlen=cachesize;
      else
        maxlen=lengthToRead;
      fetchChunk( pos, maxlen, bytes, off );
      off+= maxlen;
      pos+= maxlen;
      lengthToRead-=maxlen;
    }
    return bytes;
  }

  /**
   * Bring the actual length of the lob.
   * @throws java.sql.SQLException
   */
  public void fetchLength() throws SQLException {
    // The helper statement is created on first use and stored on the owning statement. Later
    // length and chunk requests for any LOB of that statement reuse it.
    Db2Connection c = value.resultSet.statement.connection;
    if ( c.getTraceLevel()>=5 ) c.trace( "GET ACTUAL LOB LENGTH...", this );

    if ( value.resultSet.statement.lobStatement==null )
      value.resultSet.statement.lobStatement = new HitStatement( value.resultSet.statement.connection );
    HitStatement f = value.resultSet.statement.lobStatement;

    try {
      f.openStreams();
      // The LOB type key chooses the command and section number. Any key not listed keeps the
      // defaults 258 and 0x1a. On version 8 or later, each section number is one higher.
      int lobtype = TypeMap.keyOf( TypeMap.forType( column.getInternalType() ) );
      int command = 258;
      int secnumber = 0x1a;
      if ( c.version8OrLater ) secnumber++;
      switch ( lobtype ) {
        case 200:
        case 201:
          command = 257;
          secnumber=0x18;
          if ( c.version8OrLater ) secnumber++;
          break;
        case 204:
        case 205:
          command = 259;
          secnumber=0x1c;
          if ( c.version8OrLater ) secnumber++;
          break;
      }

      // Clears the writer so the new request is written from scratch on the reused statement.
      f.requestWriter.reset();

      // beginBlock and writeHeader return handles that endBlock needs later. Blocks are closed in
      // reverse order of opening, innermost first.
      int section = f.requestWriter.writeHeader( 0xd0, 0x51, 1 );           // ExecuteLowLevelRequestSection
      int block = f.requestWriter.beginBlock( 0x200b );                     //   PackageInformation

      f.writePackageSection( command );

      if( c.version8OrLater )
        f.requestWriter.writeByteBlock( 0x2105, 0xf1 );
      f.requestWriter.writeShort( 0x0005 );
      f.requestWriter.writeShort( 0x2111 );
      f.requestWriter.writeByte( 0xf1 );

      f.requestWriter.endBlock( block );                                    // PackageInformation end
      f.requestWriter.endBlock( section );                                  // ExecuteLowLevelRequestSection end

      // The second section's header byte is 0x03, or 0x04 when the connection uses data
      // encryption.
      int encryptionHeader = 0x03;
      if ( c.dataEncryption )
        encryptionHeader++;

      section = f.requestWriter.writeHeader( 0xd0, encryptionHeader, 1 );   // EncryptedBlockRequestSection
      block = f.requestWriter.beginBlock( 0x2412 );                         //   EncryptedBlock

      int field;
      // The token bytes are fixed except for secnumber, which carries the section number chosen
      // above.
      field = f.requestWriter.beginBlock( 0x0010 );                         //      ConsistencyToken
      f.requestWriter.writeByte( 0x06 );
      f.requestWriter.writeByte( 0x76 );
      f.requestWriter.writeByte( 0xD0 );
      f.requestWriter.writeByte( secnumber );
      f.requestWriter.writeShort( 0x0004 );
      f.requestWriter.writeByte( 0x06 );
      f.requestWriter.writeByte( 0x71 );
      f.requestWriter.writeByte( 0xe4 );
      f.requestWriter.writeByte( 0xd0 );
      f.requestWriter.writeByte( 0x00 );
      f.requestWriter.writeByte( 0x01 );
      f.requestWriter.endBlock( field );                                    //      ConsistencyToken end

      field = f.requestWriter.beginBlock( 0x147A );                         //      OpenRequestAndReplyParameters
      if ( c.version8OrLater )
        f.requestWriter.writeByte( 0x00 );
      f.requestWriter.writeByte( 0x00 );
      // The locator comes from the column value and identifies the LOB on the server.
      f.requestWriter.writeInt( value.getIntValue() );
      f.requestWriter.endBlock( field );                                    //      OpenRequestAndReplyParameters end

      f.requestWriter.endBlock( block );                                    //   EncryptedBlock end

      // With encryption on, the content of the EncryptedBlock is taken from the writer and passed
      // through the connection's cipher. The result is written back before the outer section is
      // closed.
      if ( c.dataEncryption ) {
        byte[] contentToEncrypt = f.requestWriter.takeBytes( block );     // extract the encrypted block content
        c.startEncryption();                                              // assures encryption start
        byte[] encryptedContent = c.cipher.encrypt(contentToEncrypt);     // encrypt
        f.requestWriter.writeBytes(encryptedContent);
      }

      f.requestWriter.endBlock( section );                                  // EncryptedBlockRequestSection end

      f.sendRequest();

      // The length request passes 0 to readBlock; fetchChunk passes the chunk length instead.
      f.replyReader.readBlock( 0 );

      // Code -144 gets its own message. Any other negative code is reported as a query error, and
      // zero or positive codes go on to read the result.
      if ( f.replyReader.sqlCode==-144 ) {
        throw new SQLException( "[RETRIEVE LOB LEN] Lob Package Error, "+f.replyReader.getSqlErrorText(), f.replyReader.getSqlState(), f.replyReader.getSqlCode() );
      } else if ( f.replyReader.sqlCode<0 ) {
        throw new SQLException( "[RETRIEVE LOB LEN] Lob Length Query Error, "+f.replyReader.getSqlErrorText(), f.replyReader.getSqlState(), f.replyReader.getSqlCode() );
      } else {
        // uses a ResultSet to pass throw the bytes and to fix all of them accordingly
        Db2ResultSet rs = new Db2ResultSet( f, f.replyReader.spParamMetaData, 1, f.replyReader.getSpData(), true );
        rs.next();
        lobLength = rs.getInt( 1 );
        if ( c.getTraceLevel()>=5 ) c.trace( "LOB LENGTH RETURNED = "+lobLength, this );
      }
    } catch( IOException ioe ) {
      // I/O failures are wrapped in Db2SqlException, while SQL errors pass through unchanged.
      throw new Db2SqlException( ioe );
    } catch( SQLException sqlex ) {
        throw sqlex;
    } finally {
      // Streams are closed on every path. An IOException on close is wrapped and thrown, and it
      // replaces any exception already on its way out.
      try { f.closeStreams(); } catch( IOException ioe ) { throw new Db2SqlException( ioe ); }
    }
  }

  /**
   * Return the bytes from a set of bytes from the lob object, from the position 
   * pos into the array of bytes whith the length len.
   * @throws SQLException in any unexpected error
   */
  public void fetchChunk( long pos, int len, byte[] bytes, int offset ) throws SQLException {
    Db2Connection c = value.resultSet.statement.connection;
    if ( c.getTraceLevel()>=5 ) c.trace( "QUERY LOB DATA...", this );
    if ( value.resultSet.statement.lobStatement==null )
      value.resultSet.statement.lobStatement = new HitStatement( value.resultSet.statement.connection );
    HitStatement f = value.resultSet.statement.lobStatement;
    // On version 10 or later, the row set is cleared before the request, because the copy at the
    // end reads its first entry.
    if ( c.version10OrLater ) f.currentRowSet=null;

    try {
      f.openStreams();
      // defines the command to execute
      int lobtype = TypeMap.keyOf( TypeMap.forType( column.getInternalType() ) );
      // Same selection scheme as fetchLength but with data commands. Types 200/201 use 260; all
      // other types use 261.
      int command = 261;
      int secnumber = 0x1a;
      if ( value.resultSet.statement.connection.version8OrLater ) secnumber++;
      switch ( lobtype ) {
        case 200:
        case 201:
        command = 260;
        secnumber=0x18;
        if ( value.resultSet.statement.connection.version8OrLater ) secnumber++;
          break;
        case 204:
        case 205:
        command = 261;
        secnumber=0x1c;
        if ( value.resultSet.statement.connection.version8OrLater ) secnumber++;
          break;
      }

      f.requestWriter.reset();

      int section = f.requestWriter.writeHeader( 0xd0, 0x51, 1 );           // ExecuteLowLevelRequestSection
      int block = f.requestWriter.beginBlock( 0x200b );                     //   PackageInformation

      f.writePackageSection( command );

      if( value.resultSet.statement.connection.version8OrLater )
        f.requestWriter.writeByteBlock( 0x2105, 0xf1 );
      f.requestWriter.writeShort( 0x0005 );
      f.requestWriter.writeShort( 0x2111 );
      f.requestWriter.writeByte( 0xf1 );

      f.requestWriter.endBlock( block );                                    // PackageInformation end
      f.requestWriter.endBlock( section );                                  // ExecuteLowLevelRequestSection end

      int encryptionHeader = 0x03;
      if ( c.dataEncryption )
        encryptionHeader++;

      section = f.requestWriter.writeHeader( 0xd0, encryptionHeader, 1 );   // EncryptedBlockRequestSection
      block = f.requestWriter.beginBlock( 0x2412 );                         //   EncryptedBlock

      int field;
      field = f.requestWriter.beginBlock( 0x0010 );                         //      ConsistencyToken
      // This token differs from the one in fetchLength: its first byte is different, and it has
      // two extra short-and-byte pairs before the trailing bytes.
      f.requestWriter.writeByte( 0x0C );
      f.requestWriter.writeByte( 0x76 );
      f.requestWriter.writeByte( 0xD0 );
      f.requestWriter.writeByte( secnumber );
      f.requestWriter.writeShort( 0x0004 );
      f.requestWriter.writeByte( 0x02 );
      f.requestWriter.writeShort( 0x0004 );
      f.requestWriter.writeByte( 0x02 );
      f.requestWriter.writeShort( 0x0004 );
      f.requestWriter.writeByte( 0x06 );
      f.requestWriter.writeByte( 0x71 );
      f.requestWriter.writeByte( 0xe4 );
      f.requestWriter.writeByte( 0xd0 );
      f.requestWriter.writeByte( 0x00 );
      f.requestWriter.writeByte( 0x01 );
      f.requestWriter.endBlock( field );                                    //      ConsistencyToken end

      field = f.requestWriter.beginBlock( 0x147A );                         //      OpenRequestAndReplyParameters
      if ( value.resultSet.statement.connection.version8OrLater )
        f.requestWriter.writeByte( 0x00 );
      f.requestWriter.writeByte( 0x00 ); // filler
      // After the locator come the 1-based start position, cast to int, and the number of bytes
      // wanted.
      f.requestWriter.writeInt( value.getIntValue() );
      f.requestWriter.writeInt( (int)pos );
      f.requestWriter.writeInt( len );
      f.requestWriter.endBlock( field );                                    //      OpenRequestAndReplyParameters end

      f.requestWriter.endBlock( block );                                    //   EncryptedBlock end

      if ( c.dataEncryption ) {
        byte[] contentToEncrypt = f.requestWriter.takeBytes( block );    // extract the encrypted block content
        c.startEncryption(); // assures encryption start
        byte[] encryptedContent = c.cipher.encrypt(contentToEncrypt); // encrypt
        f.requestWriter.writeBytes(encryptedContent);
      }

      f.requestWriter.endBlock( section ); // EncryptedBlockRequestSection end

      f.sendRequest();

      f.replyReader.readBlock( len );

      if ( f.replyReader.sqlCode==-144 ) {
        throw new SQLException( "[RETRIEVE LOB DATA] Lob Package Error, "+f.replyReader.getSqlErrorText(), f.replyReader.getSqlState(), f.replyReader.getSqlCode() );
      } else if ( f.replyReader.sqlCode<0 ) {
        throw new SQLException( "[RETRIEVE LOB DATA] Lob Data Query Error, "+f.replyReader.getSqlErrorText(), f.replyReader.getSqlState(), f.replyReader.getSqlCode() );
      } else {
        // uses a ResultSet to pass throw the bytes and to fix all of them accordingly
        Db2ResultSet rs = new Db2ResultSet( f, f.replyReader.spParamMetaData, 1, f.replyReader.getSpData(), true );
        rs.next();
        rs.getLobIntValue( 1 );
        // The column's ccsid is replaced with the value from the reply metadata, so later decoding
        // of these bytes uses the server's reported encoding.
        column.ccsid = f.replyReader.spParamMetaData.getColumnCcsid( 1 );
        // Copies exactly len bytes to the caller's offset. The source is the first row-set entry
        // on version 10 or later, and the statement's last row buffer otherwise.
        if ( c.version10OrLater )
          System.arraycopy( (byte[]) f.currentRowSet.get( 0 ), 0, bytes, offset, len );
        else
          System.arraycopy( f.lastRowBuffer.buffer, 0, bytes, offset, len );
      }
    } catch( IOException ioe ) {
      throw new Db2SqlException( ioe );
    } catch( SQLException sqlex ) {
        throw sqlex;
    } finally {
      try { f.closeStreams(); } catch( IOException ioe ) { throw new Db2SqlException( ioe ); }
    }
  }



}
