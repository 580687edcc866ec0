package com.e1c.g5rt.datalayer.database;

import com.e1c.g5rt.datalayer.database.spi.IDatasourceProvider;

import java.util.List;

/**
 * Stand-in for the maker's data layer: hands database work to the provider of its kind.
 */
public class DatabaseConnectionsManager implements AutoCloseable {

	private final List<IDatasourceProvider> providers;

	public DatabaseConnectionsManager(IDatasourceProvider[] providers) {
		this.providers = List.of(providers);
	}

	public void createDatabase(Object connectionInfo) {
		providers.stream()
				.filter(provider -> provider.accepts(connectionInfo))
				.findFirst()
				.orElseThrow(() -> new DatabaseConnectionException(DatabaseConnectionException.DatabaseExceptionCause.OTHER,
						"No provider serves " + connectionInfo.getClass().getSimpleName(), null))
				.createDatabase(connectionInfo);
	}

	/**
	 * The providers open a connection for each call, so nothing is held between calls.
	 */
	@Override
	public void close() {
	}
}
