/*
 * Starts the whole server with an empty configuration, which selects H2, and keeps its data under
 * a temporary directory, then checks the schema it builds and that data outlives a restart. The
 * first start creates the database at version 22 with three backports recorded. After the stop, a
 * second start opens the same file and reads back the row written before.
 */
package com.e1c.g5rt.usermanager.instance.lifecycle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.e1c.chassis.app.runtime.api.ShutdownRequest;
import com.e1c.g5rt.usermanager.dbms.jdbc.IExtendedJdbcOperations;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.support.TransactionOperations;

class ServerLifecycleH2Test {

	@TempDir
	Path dir;

	@Test
	void startsOnH2AndKeepsRowsAcrossRestarts() throws Exception {
		Path config = Files.writeString(dir.resolve("config.json"), "{}");
		ServerLifecycle server = ServerLifecycle.start(config, dir.resolve("data"));
		IExtendedJdbcOperations jdbc = server.context().getBean(IExtendedJdbcOperations.class);
		TransactionOperations tx = server.context().getBean(TransactionOperations.class);
		UUID id = UUID.randomUUID();
		tx.executeWithoutResult(status -> jdbc.update("INSERT INTO users (id, login) VALUES (:id, :login)",
				Map.of("id", id, "login", "Alice")));
		// A second login that differs only in letter case is refused, so login uniqueness ignores
		// case.
		assertThrows(DuplicateKeyException.class, () -> jdbc.update(
				"INSERT INTO users (id, login) VALUES (:id, 'alice')", Map.of("id", UUID.randomUUID())));
		assertEquals(22, jdbc.getJdbcOperations().queryForObject("SELECT version FROM db_version", Integer.class));
		assertEquals(List.of("CreateIndexOnUserTable.sql", "FixPrimaryKeyForUserAccessTokensTable.sql",
						"FixPrimaryKeyInDeviceTable.sql"),
				jdbc.getJdbcOperations().queryForList("SELECT update_id FROM db_backport ORDER BY update_id", String.class));
		server.stop(ShutdownRequest.ofReason("test", null, "test"));
		// The data sits in H2's file under data/usermanager/db, which is why it survives the
		// restart.
		assertEquals(true, Files.isRegularFile(dir.resolve("data/usermanager/db/usermanager.mv.db")));

		server = ServerLifecycle.start(config, dir.resolve("data"));
		// The restarted server has a new context, so its DataSource is fetched again.
		JdbcTemplate restarted = new JdbcTemplate(server.context().getBean(DataSource.class));
		assertEquals("Alice", restarted.queryForObject("SELECT login FROM users WHERE id = ?", String.class, id));
		server.stop(ShutdownRequest.ofReason("test", null, "test"));
	}
}
