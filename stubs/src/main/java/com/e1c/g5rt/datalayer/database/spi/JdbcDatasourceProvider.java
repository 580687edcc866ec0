package com.e1c.g5rt.datalayer.database.spi;

import com.e1c.g5rt.datalayer.database.DatabaseConnectionException;
import com.e1c.g5rt.datalayer.database.DatabaseConnectionException.DatabaseExceptionCause;
import com.e1c.g5rt.datalayer.database.IConnectionInfo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Stand-in for the maker's data layer: creates a database over JDBC, connected to the server's
 * maintenance database.
 */
public abstract class JdbcDatasourceProvider<I extends IConnectionInfo> implements IDatasourceProvider {

	private final Class<I> infoType;

	protected JdbcDatasourceProvider(Class<I> infoType) {
		this.infoType = infoType;
	}

	/** @return the JDBC URL of the server's maintenance database */
	protected abstract String maintenanceUrl(I info);

	/** @return the statement that creates the database, its name quoted */
	protected abstract String createDatabaseSql(String databaseName);

	/** @return whether the failure says that the database is there already */
	protected abstract boolean alreadyExists(SQLException e);

	@Override
	public boolean accepts(Object connectionInfo) {
		return infoType.isInstance(connectionInfo);
	}

	@Override
	public void createDatabase(Object connectionInfo) {
		I info = infoType.cast(connectionInfo);
		String url = maintenanceUrl(info);
		try (Connection connection = DriverManager.getConnection(url, info.user(), info.password());
			 Statement statement = connection.createStatement()) {
			statement.execute(createDatabaseSql(info.databaseName()));
		} catch (SQLException e) {
			throw new DatabaseConnectionException(
					alreadyExists(e) ? DatabaseExceptionCause.DATABASE_ALREADY_EXISTS : DatabaseExceptionCause.OTHER,
					"Cannot create database " + info.databaseName() + " at " + url + ": " + e.getMessage(), e);
		}
	}
}
