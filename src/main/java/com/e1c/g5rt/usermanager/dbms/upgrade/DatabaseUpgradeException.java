/*
 * Unchecked exception for a failed version step, or for a database that is newer than the plan and
 * incompatible with it.
 */
package com.e1c.g5rt.usermanager.dbms.upgrade;

/**
 * БД не удалось обновить.
 */
public class DatabaseUpgradeException extends RuntimeException {

	public DatabaseUpgradeException(String message) {
		super(message);
	}

	public DatabaseUpgradeException(String message, Throwable cause) {
		super(message, cause);
	}
}
