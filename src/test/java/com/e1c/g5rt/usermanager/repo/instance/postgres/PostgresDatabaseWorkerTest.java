/*
 * Runs the server against a live PostgreSQL server, with a database name of its own for each test
 * instance. One test lets the server create a new database at version 22 and finds a row there
 * after a restart. The other creates a version-17 database from the H2 script and checks the
 * upgrade to 22: the four backports, login uniqueness that ignores case, the two indexes and the
 * new keys.
 */
package com.e1c.g5rt.usermanager.repo.instance.postgres;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.e1c.chassis.app.runtime.api.ShutdownRequest;
import com.e1c.g5rt.usermanager.instance.lifecycle.ServerLifecycle;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Runs against the PostgreSQL server that .ci/run starts, named by the USERMANAGER_TEST_PG_*
 * variables.
 */
class PostgresDatabaseWorkerTest {

	private static final String HOST = setting("HOST", "127.0.0.1");

	private static final String PORT = setting("PORT", "5432");

	private static final String USER = setting("USER", "postgres");

	private static final String PASSWORD = setting("PASSWORD", "postgres");

	/**
	 * PostgreSQL records CreateIndexOnDeviceTable.sql as well as the three backports H2 records,
	 * and the list is in the order that ORDER BY update_id returns.
	 */
	private static final List<String> BACKPORTS = List.of("CreateIndexOnDeviceTable.sql", "CreateIndexOnUserTable.sql",
			"FixPrimaryKeyForUserAccessTokensTable.sql", "FixPrimaryKeyInDeviceTable.sql");

	@TempDir
	Path dir;

	/**
	 * A UUID string is lower-case hex with hyphens, so dropping the hyphens leaves letters, digits
	 * and underscores, which CREATE DATABASE below can take unquoted.
	 */
	private final String databaseName = "usermanager_" + UUID.randomUUID().toString().replace("-", "");

	/**
	 * Reads USERMANAGER_TEST_PG_<name>, falling back to the local default when the variable is
	 * unset.
	 */
	private static String setting(String name, String otherwise) {
		return Objects.requireNonNullElse(System.getenv("USERMANAGER_TEST_PG_" + name), otherwise);
	}

	private ServerLifecycle start() throws Exception {
		// The port goes into the JSON as a number and the other settings as strings, and the data
		// directory is under the temporary directory.
		return ServerLifecycle.start(Files.writeString(dir.resolve("config.json"), String.format(
				"{\"database\": {\"settings\": {\"type\": \"POSTGRES\", \"host\": \"%s\", \"port\": %s,"
						+ " \"databaseName\": \"%s\", \"user\": \"%s\", \"password\": \"%s\"}}}",
				HOST, PORT, databaseName, USER, PASSWORD)), dir.resolve("data"));
	}

	private static void stop(ServerLifecycle server) throws InterruptedException {
		server.stop(ShutdownRequest.ofReason("test", null, "test"));
	}

	private static JdbcTemplate jdbc(ServerLifecycle server) {
		return new JdbcTemplate(server.context().getBean(DataSource.class));
	}

	@Test
	void createsANewDatabaseAndFindsItThereAtTheNextStart() throws Exception {
		ServerLifecycle server = start();
		try {
			assertEquals(22, jdbc(server).queryForObject("SELECT version FROM db_version", Integer.class));
			assertEquals(BACKPORTS, jdbc(server).queryForList("SELECT update_id FROM db_backport ORDER BY update_id", String.class));
			jdbc(server).update("INSERT INTO users VALUES ('00000000-0000-0000-0000-000000000001', 'Alice')");
		} finally {
			stop(server);
		}

		server = start();
		try {
			assertEquals(List.of("Alice"), jdbc(server).queryForList("SELECT login FROM users", String.class));
			assertEquals(22, jdbc(server).queryForObject("SELECT version FROM db_version", Integer.class));
		} finally {
			stop(server);
		}
	}

	@Test
	void upgradesAVersion17DatabaseTo22() throws Exception {
		// Creating the test database needs a connection to another database, so this connects to
		// the postgres database first.
		String server17 = "jdbc:postgresql://" + HOST + ':' + PORT + '/';
		try (Connection connection = DriverManager.getConnection(server17 + "postgres", USER, PASSWORD)) {
			connection.createStatement().execute("CREATE DATABASE " + databaseName);
		}
		// The H2 shape of version 17 but for the login, which PostgreSQL kept unique with its letter case
		try (InputStream script = getClass().getResourceAsStream("/com/e1c/g5rt/usermanager/repo/instance/h2/H2Version17.sql");
			 Connection connection = DriverManager.getConnection(server17 + databaseName, USER, PASSWORD)) {
			// The resource path is absolute because the script lives with the H2 tests, and
			// VARCHAR_IGNORECASE is a type only H2 has.
			connection.createStatement().execute(new String(script.readAllBytes(), StandardCharsets.UTF_8)
					.replace("VARCHAR_IGNORECASE", "VARCHAR"));
		}

		ServerLifecycle server = start();
		try {
			JdbcTemplate jdbc = jdbc(server);
			assertEquals(22, jdbc.queryForObject("SELECT version FROM db_version", Integer.class));
			assertEquals(BACKPORTS, jdbc.queryForList("SELECT update_id FROM db_backport ORDER BY update_id", String.class));
			// The insert is refused as a duplicate. Its id ...0002 is free, as the Bob insert
			// below shows, so the clash is on the login.
			assertThrows(DuplicateKeyException.class,
					() -> jdbc.update("INSERT INTO users VALUES ('00000000-0000-0000-0000-000000000002', 'alice')"));
			// PostgreSQL folds unquoted index names to lower case, so they are listed as
			// ix_devices_user_id and ix_users_login.
			assertEquals(List.of("ix_devices_user_id", "ix_users_login"), jdbc.queryForList(
					"SELECT indexname FROM pg_indexes WHERE indexname LIKE 'ix_%' ORDER BY indexname", String.class));
			// The new keys take a second token of a user and a device id of another user
			jdbc.update("INSERT INTO user_access_tokens VALUES ('00000000-0000-0000-0000-000000000001', 'token-2')");
			jdbc.update("INSERT INTO users VALUES ('00000000-0000-0000-0000-000000000002', 'Bob')");
			jdbc.update("INSERT INTO devices VALUES ('device-1', '00000000-0000-0000-0000-000000000002')");
		} finally {
			stop(server);
		}
	}
}
