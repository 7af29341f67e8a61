package hit.db2sql;

import java.sql.SQLException;
import java.sql.Savepoint;

/**
 * SavepointImpl implements Savepoint {@link Savepoint}.
 */
public class SavepointImpl implements Savepoint {

	// next generated savepoint id.
	private static int nextId = 1;

	private String name = null;
	private int id = 0;
	private boolean valid = true;

	// Prefix used for generated savepoint names.
	private static String namePrefix = "savepoint_";

	/**
	 * Create a savepoint; a null name gets a generated id and name.
	 */
	SavepointImpl(String name) throws SQLException {
		if (name == null) {
			id = nextId++;
			name = namePrefix+id;
		}

		this.name = name.trim();

		if (this.name.length() == 0) {
			throw new SQLException("savepoint name cannot be blank");
		}
	}

	/**
	 * Get the savepoint name.
	 */
	protected String getName() {
		return name;
	}

	/**
	 * Get id of savepoint.
	 */
	public int getSavepointId() throws SQLException {
		if (id == 0) {
			throw new SQLException("There is no generated ID savepoint!");
		}
		return id;
	}

	/**
	 * Get name of savepoint.
	 */
	public String getSavepointName() throws SQLException {
		if (id != 0) {
			throw new SQLException("There is no un-named savepoint!");
		}
		return name;
	}

	/**
	 * Get valid flag.
	 */
	boolean isValid() {
		return valid;
	}

	/**
	 * Set valid flag.
	 */
	void setValid(boolean bValid) {
		valid=bValid;
	}
}
