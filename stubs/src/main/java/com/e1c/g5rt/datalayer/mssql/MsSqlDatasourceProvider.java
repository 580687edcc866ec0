package com.e1c.g5rt.datalayer.mssql;

import com.e1c.g5rt.datalayer.database.spi.JdbcDatasourceProvider;

import java.sql.SQLException;

/**
 * Stand-in for the maker's data layer: creates SQL Server databases through the server's
 * {@code master} database, with the mssql-jdbc driver.
 */
public class MsSqlDatasourceProvider extends JdbcDatasourceProvider<MsSqlConnectionInfo> {

	/** SQL Server's error "Database already exists". */
	private static final int DATABASE_EXISTS = 1801;

	public MsSqlDatasourceProvider() {
		super(MsSqlConnectionInfo.class);
	}

	@Override
	protected String maintenanceUrl(MsSqlConnectionInfo info) {
		return "jdbc:sqlserver://" + info.server() + ':' + info.port()
				+ (info.instance() == null ? "" : ";instanceName=" + info.instance())
				+ ";databaseName=master;encrypt=false";
	}

	@Override
	protected String createDatabaseSql(String databaseName) {
		return "CREATE DATABASE [" + databaseName.replace("]", "]]") + ']';
	}

	@Override
	protected boolean alreadyExists(SQLException e) {
		return e.getErrorCode() == DATABASE_EXISTS;
	}
}
