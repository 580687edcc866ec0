/*
 * Connection settings for an external DBMS, read from configuration, where the type property
 * selects this class or its SQL Server subclass.
 */
package com.e1c.g5rt.usermanager.repo.config;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Параметры подключения к внешней СУБД. Свойство "type" выбирает класс: POSTGRES - этот,
 * SQL_SERVER - {@link SqlServerSettings}.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
		// POSTGRES maps to the base class itself, whose databaseType() returns POSTGRES.
		@JsonSubTypes.Type(value = DatabaseSettings.class, name = "POSTGRES"),
		@JsonSubTypes.Type(value = SqlServerSettings.class, name = "SQL_SERVER")
})
public class DatabaseSettings {

	private String host;

	// Stays 0 when the configuration leaves it out.
	private int port;

	private String databaseName;

	private String user;

	private String password;

	// Fixed by class rather than stored; PoolBasedDataSource uses it to pick the form of the JDBC
	// URL.
	public DatabaseType databaseType() {
		return DatabaseType.POSTGRES;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getDatabaseName() {
		return databaseName;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}
}
