package com.e1c.g5rt.usermanager.dbms.query;

/**
 * Запрос не найден или не прочитан.
 */
public class QueryLoadException extends RuntimeException {

	public QueryLoadException(String message) {
		super(message);
	}

	public QueryLoadException(String message, Throwable cause) {
		super(message, cause);
	}
}
