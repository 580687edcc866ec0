package com.e1c.g5rt.datalayer.postgres;

import com.e1c.g5rt.datalayer.database.spi.JdbcDatasourceProvider;

import java.sql.SQLException;

/**
 * Stand-in for the maker's data layer: creates PostgreSQL databases through the server's
 * maintenance database {@code postgres}.
 */
public class PostgresDatasourceProvider extends JdbcDatasourceProvider<PostgresConnectionInfo> {

	private static final String DUPLICATE_DATABASE = "42P04";

	public PostgresDatasourceProvider() {
		super(PostgresConnectionInfo.class);
	}

	@Override
	protected String maintenanceUrl(PostgresConnectionInfo info) {
		return "jdbc:postgresql://" + info.hostname() + ':' + info.port() + "/postgres";
	}

	@Override
	protected String createDatabaseSql(String databaseName) {
		return "CREATE DATABASE \"" + databaseName.replace("\"", "\"\"") + '"';
	}

	@Override
	protected boolean alreadyExists(SQLException e) {
		return DUPLICATE_DATABASE.equals(e.getSQLState());
	}
}
