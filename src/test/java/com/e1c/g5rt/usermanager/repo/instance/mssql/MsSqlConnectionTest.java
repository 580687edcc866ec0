/*
 * Checks that a SQL_SERVER configuration makes start connect to that server. It points at a local
 * port with nothing listening and expects a DatabaseConnectionException naming the host and port.
 */
package com.e1c.g5rt.usermanager.repo.instance.mssql;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5rt.datalayer.database.DatabaseConnectionException;
import com.e1c.g5rt.usermanager.instance.lifecycle.ServerLifecycle;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MsSqlConnectionTest {

	@TempDir
	Path dir;

	@Test
	void startReachesTheSqlServerConnection() throws Exception {
		int port;
		// Port 0 lets the system pick a free port, and closing the socket leaves nothing listening
		// on it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Path config = Files.writeString(dir.resolve("config.json"), "{\"database\": {\"settings\": {\"type\": \"SQL_SERVER\","
				+ " \"host\": \"localhost\", \"port\": " + port + ", \"databaseName\": \"usermanager\","
				+ " \"user\": \"sa\", \"password\": \"unused\"}}}");

		var failure = assertThrows(DatabaseConnectionException.class, () -> ServerLifecycle.start(config, dir));

		assertTrue(failure.getMessage().contains("host localhost, port " + port), failure.getMessage());
	}
}
