package com.e1c.g5rt.datalayer.database;

/**
 * Stand-in for the maker's data layer: a database that could not be reached or created.
 */
public class DatabaseConnectionException extends RuntimeException {

	public enum DatabaseExceptionCause {
		DATABASE_ALREADY_EXISTS,
		/** Any other failure. */
		OTHER
	}

	private final DatabaseExceptionCause reason;

	public DatabaseConnectionException(DatabaseExceptionCause reason, String message, Throwable cause) {
		super(message, cause);
		this.reason = reason;
	}

	public DatabaseExceptionCause getReason() {
		return reason;
	}
}
