/*
 * Shared base for SQL handler objects: it hands each instance a process-wide number, keeps a chain
 * of warnings, and tracks a closed flag that subclasses check through complainIfClosed before
 * doing work.
 */
package hit.db2sql;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLWarning;

public class BaseHandler {
	
	private static int availableUnique = 0;

	protected int unique;
	protected SQLWarning warnings = null;
	protected boolean closed = false, initialized = false;
	
	protected int cursor = 0;

	BaseHandler() {
		assignUnique(this);
	}
	
	// Gives the handler the next unique number
	static synchronized void assignUnique(BaseHandler h) {
		// Pre-increment means the first handler gets 1, and the static synchronized method keeps
		// two handlers built at once from getting the same number.
		h.unique = ++availableUnique;
	}

	public SQLWarning getWarnings()
		throws SQLException {

		return warnings;
	}
	
	public void clearWarnings()
		throws SQLException {
		
		warnings = null;
	}

	protected void appendWarning(SQLWarning newWarning) {
		DriverManager.println("[hitdb2] appendWarning(" + newWarning + ")");
		if ( warnings != null ) {
			// setNextWarning adds to the end of the existing chain, so the warnings stay in
			// arrival order.
			warnings.setNextWarning( newWarning );
		} else {
			warnings = newWarning;
		}
	}

	/**
	 * Marks the handler as closed, clearing its warnings.
	 */
	public synchronized void close() throws SQLException {
		
		clearWarnings();
		
		closed = true;
	}

    public synchronized boolean isClosed() {
		return closed;
    }
	
	/**
	 * @exception SQLException if this object was closed.
	 */
	protected synchronized void complainIfClosed()
		throws SQLException {
	
		if ( closed ) {
			throw new SQLException("This object was closed() and cannot be used anymore.");
		}
		
	}

} // end: BaseHandler
