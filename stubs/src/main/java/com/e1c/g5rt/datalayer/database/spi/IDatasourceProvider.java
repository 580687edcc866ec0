package com.e1c.g5rt.datalayer.database.spi;

/**
 * Stand-in for the maker's data layer: serves one kind of database server.
 */
public interface IDatasourceProvider {

	/**
	 * @return whether the connection information is of this provider's kind
	 */
	boolean accepts(Object connectionInfo);

	/**
	 * Creates the database that the connection information names.
	 *
	 * @throws com.e1c.g5rt.datalayer.database.DatabaseConnectionException with
	 *         {@code DATABASE_ALREADY_EXISTS} if it is there already, or another reason
	 */
	void createDatabase(Object connectionInfo);
}
