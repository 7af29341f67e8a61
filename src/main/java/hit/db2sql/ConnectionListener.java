/*
 * Once setError is called, isSuccess returns false for good; no method resets it.
 */
package hit.db2sql;

/**
 * Records whether a connection attempt succeeded and the error if it failed.
 *
 */
public class ConnectionListener
{

   boolean success = true;
   Exception error=null;

   public void setError(Exception e)
   {
      this.error = e;
      success= false;
   }

   public boolean isSuccess()
   {
      return success;
   }
}
