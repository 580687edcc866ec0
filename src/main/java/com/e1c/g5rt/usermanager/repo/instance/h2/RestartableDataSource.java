package com.e1c.g5rt.usermanager.repo.instance.h2;

import com.e1c.g5rt.usermanager.repo.instance.PoolBasedDataSource;

/**
 * DataSource of a component's H2 database, closed while the database files are restored, created
 * and upgraded, and opened again after that.
 */
public final class RestartableDataSource extends PoolBasedDataSource {

	public RestartableDataSource(IH2DatabaseManager h2DatabaseManager, String component, String databaseName) {
		super(h2DatabaseManager.databaseJdbcUrl(component, databaseName), null, null);
	}
}
