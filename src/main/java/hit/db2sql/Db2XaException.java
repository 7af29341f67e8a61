/*
 * XAException subclass used for XA failures in the driver; each constructor sets the message and,
 * where given, the error code, and prints the stack trace to DriverManager's log writer at
 * creation time when one is set.
 */
package hit.db2sql;

import java.sql.DriverManager;

import javax.transaction.xa.XAException;

class Db2XaException
  extends XAException
{
  Db2XaException(String message, int code)
  {
    super( message );

    errorCode = code; 

    if ( DriverManager.getLogWriter() != null ) { this.printStackTrace( DriverManager.getLogWriter() ); } 
  }
  
  Db2XaException(String message)
  {
    super((message == null) ? "error" : message); 

    if ( DriverManager.getLogWriter() != null ) { this.printStackTrace( DriverManager.getLogWriter() ); } 
  }
  
  Db2XaException(int code)
  {
    this("error", code);
  }
  
  /**
   * Wrapped I/O and SQL failures report XAER_RMFAIL, with the cause's text as the message.
   */
  Db2XaException(Exception cause)
  {
    super( cause.toString() );

    errorCode = XAException.XAER_RMFAIL;

    if ( DriverManager.getLogWriter() != null ) { this.printStackTrace( DriverManager.getLogWriter() ); } 
  }
  
    Db2XaException(Exception cause, int error)
    {
	this( cause.toString(), error );
    }

}
