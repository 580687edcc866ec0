/*
 * Tests H2 backup and restore inside a small Spring context. The context holds only the H2
 * management and query-loading beans, an instance whose data directory is the temporary directory,
 * and a runtime that ignores shutdown requests. startAndStop runs one worker start on its own
 * thread, so a test can run several starts against the same files. The tests check three things: a
 * failed version leaves a zip backup that the next start restores and deletes; a restore picks the
 * highest numbered backup; and names are trimmed and lower-cased before they become file names.
 */
package com.e1c.g5rt.usermanager.repo.instance.h2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.chassis.app.instance.api.IInstance;
import com.e1c.chassis.app.runtime.api.IRuntime;
import com.e1c.chassis.app.runtime.api.ShutdownRequest;
import com.e1c.chassis.config.JsonConfiguration;
import com.e1c.chassis.gears.concurrent.DeferredInterruptionThread;
import com.e1c.g5rt.usermanager.dbms.query.IQueryLoader;
import com.e1c.g5rt.usermanager.dbms.upgrade.DatabaseUpgradeException;
import com.e1c.g5rt.usermanager.dbms.upgrade.DatabaseUpgradePlan;
import com.e1c.g5rt.usermanager.dbms.upgrade.DatabaseVersionUpdate;
import com.e1c.g5rt.usermanager.deferred.interruption.IDeferredInterruptionExecutor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

class H2BackupTest {

	@TempDir
	Path dir;

	private final AnnotationConfigApplicationContext services = new AnnotationConfigApplicationContext();

	@BeforeEach
	void startServices() {
		IInstance instance = () -> dir;
		IRuntime runtime = request -> {
		};
		services.registerBean(IInstance.class, () -> instance);
		services.registerBean(IRuntime.class, () -> runtime);
		services.scan("com.e1c.g5rt.usermanager.repo.instance.h2.management", "com.e1c.g5rt.usermanager.dbms.query");
		// The context must be refreshed before getBean, and each test gets a fresh one that is
		// closed after it.
		services.refresh();
	}

	@AfterEach
	void stopServices() {
		services.close();
	}

	private Path dbDir() {
		return dir.resolve("usermanager/db");
	}

	/**
	 * Starts and stops the H2 worker as the program joins it, with a plan of versions 5 and 6.
	 */
	private void startAndStop(DatabaseVersionUpdate version6) throws Exception {
		// Version 5 is a skip, so the first start leaves the database at 5, and with no version 6
		// the plan ends there.
		var plan = new DatabaseUpgradePlan().add(5, DatabaseVersionUpdate.skip(), false);
		if (version6 != null) {
			plan.add(6, version6, false);
		}
		var instance = H2DatabaseInstance.builder()
				.withServices(services.getBean(IRuntime.class), services.getBean(IH2DatabaseManager.class),
						services.getBean(IQueryLoader.class))
				.componentName(UserManagerH2DbConfig.COMPONENT_NAME)
				.databaseName(UserManagerH2DbConfig.DATABASE_NAME)
				.build();
		var worker = new H2DatabaseWorker(new JsonConfiguration(Files.writeString(dir.resolve("config.json"), "{}")),
				IDeferredInterruptionExecutor.create("test"), instance);
		try {
			// The worker's start runs on a DeferredInterruptionThread, and join waits for it and
			// reports a failure as a CompletionException wrapping the cause.
			CompletableFuture.runAsync(() -> worker.start(plan),
					task -> new DeferredInterruptionThread(task, "test").start()).join();
		} finally {
			// Stopping in finally means a failed start is still stopped before the next call.
			worker.stop(ShutdownRequest.ofReason("test", null, "test"));
		}
	}

	private JdbcTemplate openDatabase(Path file) throws SQLException {
		// The true flag keeps the single connection open across JdbcTemplate calls. The tests end
		// it with SHUTDOWN, which closes the database file before the worker opens it again.
		return new JdbcTemplate(new SingleConnectionDataSource(
				DriverManager.getConnection("jdbc:h2:file:" + file.toAbsolutePath()), true));
	}

	private List<String> backups() throws Exception {
		try (var files = Files.list(dbDir())) {
			// Only names ending in .zip directly in the database directory count as backups.
			return files.map(file -> file.getFileName().toString()).filter(name -> name.endsWith(".zip")).toList();
		}
	}

	@Test
	void failedVersionLeavesItsBackupAndTheNextStartRestoresIt() throws Exception {
		startAndStop(null);
		var failure = assertThrows(CompletionException.class,
				() -> startAndStop(DatabaseVersionUpdate.create().addPatch("FailingTestUpdate")));
		assertInstanceOf(DatabaseUpgradeException.class, failure.getCause());
		// The backup is named after version 5, the version the database had before the failing
		// version 6.
		assertEquals(List.of("usermanager-v.5.e1c.zip"), backups());

		var jdbc = openDatabase(dbDir().resolve("usermanager"));
		// A table made after the backup must disappear once the next start restores the zip.
		jdbc.execute("CREATE TABLE after_backup (id INT)");
		jdbc.execute("SHUTDOWN");
		startAndStop(null);
		jdbc = openDatabase(dbDir().resolve("usermanager"));
		assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES"
				+ " WHERE TABLE_NAME = 'AFTER_BACKUP'", Integer.class));
		jdbc.execute("SHUTDOWN");
		assertEquals(List.of(), backups());

		// A successful upgrade to 6 also leaves no zip behind.
		startAndStop(DatabaseVersionUpdate.create().addPatch("TestUpdate"));
		jdbc = openDatabase(dbDir().resolve("usermanager"));
		assertEquals(6, jdbc.queryForObject("SELECT version FROM db_version", Integer.class));
		jdbc.execute("SHUTDOWN");
		assertEquals(List.of(), backups());
	}

	@Test
	void restoresTheBackupOfTheHighestVersion() throws Exception {
		Files.createDirectories(dbDir());
		// Each marker database lives in its own source directory and is backed up into the
		// database directory as usermanager-v.<version>.e1c.zip.
		for (String version : List.of("x", "7", "5")) {
			try (Connection connection = DriverManager.getConnection(
					"jdbc:h2:file:" + dir.resolve("source-" + version + "/usermanager").toAbsolutePath())) {
				connection.createStatement().execute("CREATE TABLE marker (version VARCHAR(9))");
				try (PreparedStatement insert = connection.prepareStatement("INSERT INTO marker VALUES (?)");
					 PreparedStatement backup = connection.prepareStatement("BACKUP TO ?")) {
					insert.setString(1, version);
					insert.execute();
					backup.setString(1, dbDir().resolve("usermanager-v." + version + ".e1c.zip").toString());
					backup.execute();
				}
			}
		}

		services.getBean(IH2DatabaseManager.class).restoreDatabase("usermanager", "usermanager");

		var jdbc = openDatabase(dbDir().resolve("usermanager"));
		// 7 beats 5 and the x backup is not chosen, and after the restore all three zips are gone.
		assertEquals("7", jdbc.queryForObject("SELECT version FROM marker", String.class));
		jdbc.execute("SHUTDOWN");
		assertEquals(List.of(), backups());
	}

	@Test
	void mixedCaseOrPaddedNameFindsTheLowerCasedFiles() throws Exception {
		var manager = services.getBean(IH2DatabaseManager.class);
		// Creates the database under a padded, mixed-case name. The URL below reaches it under the
		// lower-cased name, and the disk-space check with other padding returns true.
		manager.createEmptyDatabase("usermanager", "UserManager ");
		assertTrue(manager.enoughDiskSpaceForBackup("usermanager", " UserManager"));

		String url = "jdbc:h2:file:" + dbDir().resolve("usermanager").toAbsolutePath();
		try (Connection connection = DriverManager.getConnection(url);
			 PreparedStatement backup = connection.prepareStatement("BACKUP TO ?")) {
			connection.createStatement().execute("CREATE TABLE marker (id INT)");
			backup.setString(1, dbDir().resolve("usermanager-v.3.e1c.zip").toString());
			backup.execute();
			// Dropping the marker after the backup means only the restore can bring it back, and
			// the SELECT below throws if it did not.
			connection.createStatement().execute("DROP TABLE marker");
		}
		manager.restoreDatabase("usermanager", " UserManager");

		try (Connection connection = DriverManager.getConnection(url)) {
			connection.createStatement().execute("SELECT COUNT(*) FROM marker");
		}
		assertEquals(List.of(), backups());
	}
}
