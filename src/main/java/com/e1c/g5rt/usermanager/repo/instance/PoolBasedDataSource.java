/*
 * DataSource whose connections come from a HikariCP pool that can be opened, closed and opened
 * again with the same URL and credentials. The URL is built once from the settings. Each open
 * builds a fresh pool from it, and connection requests read the current pool without locking.
 */
package com.e1c.g5rt.usermanager.repo.instance;

import com.e1c.g5rt.usermanager.repo.config.DatabaseSettings;
import com.e1c.g5rt.usermanager.repo.config.SqlServerSettings;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.function.Consumer;

import org.springframework.jdbc.datasource.AbstractDataSource;

/**
 * DataSource over a HikariCP pool that {@link #open()} starts and {@link #close()} ends, again and
 * again. While it is closed, no connection is given.
 */
public class PoolBasedDataSource extends AbstractDataSource implements AutoCloseable {

	private final String jdbcUrl;

	private final String user;

	private final String password;

	/**
	 * Volatile so getConnection sees open and close from other threads without synchronizing; null
	 * while closed.
	 */
	private volatile HikariDataSource pool;

	public PoolBasedDataSource(DatabaseSettings settings) {
		this(jdbcUrl(settings), settings.getUser(), settings.getPassword());
	}

	protected PoolBasedDataSource(String jdbcUrl, String user, String password) {
		this.jdbcUrl = jdbcUrl;
		this.user = user;
		this.password = password;
	}

	public void open() {
		open(config -> {
		});
	}

	/**
	 * Starts the pool.
	 *
	 * @param configurer changes the pool's settings before it starts
	 */
	public synchronized void open(Consumer<HikariConfig> configurer) {
		HikariConfig config = new HikariConfig();
		config.setJdbcUrl(jdbcUrl);
		config.setUsername(user);
		config.setPassword(password);
		// Runs after the URL and credentials are set, so it can also override them.
		configurer.accept(config);
		pool = new HikariDataSource(config);
	}

	/**
	 * Ends the pool. A closed data source stays closed.
	 */
	@Override
	public synchronized void close() {
		// The null check makes a repeated close, or a close before open, do nothing.
		if (pool != null) {
			pool.close();
			pool = null;
		}
	}

	@Override
	public Connection getConnection() throws SQLException {
		return runningPool().getConnection();
	}

	@Override
	public Connection getConnection(String username, String password) throws SQLException {
		return runningPool().getConnection(username, password);
	}

	private HikariDataSource runningPool() throws SQLException {
		// Read once into a local so that a concurrent close cannot set it to null between the
		// check and the call.
		HikariDataSource running = pool;
		if (running == null) {
			throw new SQLException("The data source is closed");
		}
		return running;
	}

	private static String jdbcUrl(DatabaseSettings settings) {
		String server = settings.getHost() + ':' + settings.getPort();
		return switch (settings.databaseType()) {
			case POSTGRES -> "jdbc:postgresql://" + server + '/' + settings.getDatabaseName();
			case SQL_SERVER -> {
				String instance = ((SqlServerSettings) settings).getInstance();
				yield "jdbc:sqlserver://" + server + (instance == null ? "" : ";instanceName=" + instance)
						+ ";databaseName=" + settings.getDatabaseName() + ";encrypt=false";
			}
		};
	}
}
