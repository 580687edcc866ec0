/*
 * Builds a version-17 H2 database from the H2Version17.sql script, at the file the server will
 * use. It then starts the server with an empty configuration and checks the upgrade to 22: the
 * version, the three recorded backports, the IX_USERS_LOGIN index and the new keys.
 */
package com.e1c.g5rt.usermanager.repo.instance.h2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.e1c.chassis.app.runtime.api.ShutdownRequest;
import com.e1c.g5rt.usermanager.instance.lifecycle.ServerLifecycle;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.jdbc.core.JdbcTemplate;

class H2UpgradeTest {

	@TempDir
	Path dir;

	@Test
	void upgradesAVersion17DatabaseTo22() throws Exception {
		// The script is found next to this class. The database file is
		// data/usermanager/db/usermanager, where the server opens its database, and this
		// connection is closed before the server starts.
		try (InputStream script = getClass().getResourceAsStream("H2Version17.sql");
			 Connection connection = DriverManager.getConnection(
					 "jdbc:h2:file:" + dir.resolve("data/usermanager/db/usermanager").toAbsolutePath())) {
			connection.createStatement().execute(new String(script.readAllBytes(), StandardCharsets.UTF_8));
		}

		ServerLifecycle server = ServerLifecycle.start(Files.writeString(dir.resolve("config.json"), "{}"), dir.resolve("data"));
		try {
			JdbcTemplate jdbc = new JdbcTemplate(server.context().getBean(DataSource.class));
			assertEquals(22, jdbc.queryForObject("SELECT version FROM db_version", Integer.class));
			assertEquals(List.of("CreateIndexOnUserTable.sql", "FixPrimaryKeyForUserAccessTokensTable.sql",
							"FixPrimaryKeyInDeviceTable.sql"),
					jdbc.queryForList("SELECT update_id FROM db_backport ORDER BY update_id", String.class));
			// H2 keeps unquoted names in upper case, so the index is looked up as IX_USERS_LOGIN.
			assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM INFORMATION_SCHEMA.INDEXES"
					+ " WHERE INDEX_NAME = 'IX_USERS_LOGIN'", Integer.class));
			// The new keys take a second token of a user and a device id of another user
			jdbc.update("INSERT INTO user_access_tokens VALUES ('00000000-0000-0000-0000-000000000001', 'token-2')");
			jdbc.update("INSERT INTO users VALUES ('00000000-0000-0000-0000-000000000002', 'Bob')");
			jdbc.update("INSERT INTO devices VALUES ('device-1', '00000000-0000-0000-0000-000000000002')");
		} finally {
			// The server is stopped even when an assertion fails.
			server.stop(ShutdownRequest.ofReason("test", null, "test"));
		}
	}
}
