package com.e1c.g5rt.datalayer.database;

/**
 * Stand-in for the maker's data layer: what every kind of connection information holds.
 */
public interface IConnectionInfo {

	String databaseName();

	String user();

	String password();
}
