/*
 * Tests the upgrade service against its own in-memory H2 database. The service's query loader
 * returns each patch name unchanged, so a string patch runs as the SQL it spells. Initialization
 * is wrapped in the transaction template, while upgrades are called directly. The callback and
 * every backport action append to one events list, so a test can check which versions and
 * backports ran and in what order. versions() reads the single db_version row as [version,
 * compatible_version].
 */
package com.e1c.g5rt.usermanager.dbms.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5rt.usermanager.dbms.jdbc.ExtendedJdbcOperations;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.transaction.support.TransactionTemplate;

class DatabaseUpgradeServiceTest {

	/**
	 * The random UUID gives each test instance a database of its own. DB_CLOSE_DELAY=-1 keeps that
	 * in-memory database alive after its last connection closes, which matters because
	 * DriverManagerDataSource opens a new connection for every use.
	 */
	private final DriverManagerDataSource dataSource =
			new DriverManagerDataSource("jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");

	private final ExtendedJdbcOperations jdbc = new ExtendedJdbcOperations(dataSource);

	private final TransactionTemplate tx = new TransactionTemplate(new DataSourceTransactionManager(dataSource));

	/** Each query name is the query itself. */
	private final IDatabaseUpgradeService service =
			DatabaseUpgradeServiceFactory.create("rules", (loader, name) -> name, jdbc, tx);

	private final List<String> events = new ArrayList<>();

	private final IDatabaseUpgradeCallback callback = new IDatabaseUpgradeCallback() {
		@Override
		public void beforeVersion(int version, DatabaseVersionUpdate update) {
			events.add("before " + version);
		}

		@Override
		public void afterVersion(int version, DatabaseVersionUpdate update) {
			events.add("after " + version);
		}
	};

	/**
	 * Builds a backport action with the given id whose apply only logs "apply <id>", so the events
	 * show whether and when it ran.
	 */
	private IBackportPatchAction backport(String id) {
		return new IBackportPatchAction() {
			@Override
			public String updateId() {
				return id;
			}

			@Override
			public void apply(IPatchContext context) {
				events.add("apply " + id);
			}
		};
	}

	private void initialize(DatabaseUpgradePlan plan) {
		tx.executeWithoutResult(status -> service.initializeDatabase(plan, getClass()));
	}

	private List<Integer> versions() {
		return jdbc.getJdbcOperations().queryForObject("SELECT version, compatible_version FROM db_version",
				(rs, row) -> List.of(rs.getInt(1), rs.getInt(2)));
	}

	private void upgrade(DatabaseUpgradePlan plan) {
		service.upgradeDatabase(plan, callback, getClass());
	}

	@Test
	void newDatabaseRecordsTheLatestVersionTheLastBreakingOneAndEveryBackport() {
		// 20 is the highest version and 18 the last one added with true, so a new database records
		// 20 as its version and 18 as its compatible version.
		initialize(new DatabaseUpgradePlan()
				.add(18, DatabaseVersionUpdate.create(), true)
				.add(19, DatabaseVersionUpdate.backport().addPatch(backport("A")), false)
				.add(20, DatabaseVersionUpdate.create(), false));

		assertEquals(List.of(20, 18), versions());
		assertEquals(List.of("A"), jdbc.getJdbcOperations().queryForList("SELECT update_id FROM db_backport", String.class));
		// Initialization records backport id A without calling its apply, and it is given no
		// callback, so no event is logged.
		assertEquals(List.of(), events);
	}

	@Test
	void upgradeAppliesThePlanVersionsInOrderAcrossGapsAndEachBackportOnce() {
		initialize(new DatabaseUpgradePlan().add(17, DatabaseVersionUpdate.create(), false));
		jdbc.update("INSERT INTO db_backport (update_id) VALUES (:id)", Map.of("id", "A"));

		// The versions are added out of order and with gaps. The upgrade runs only those above the
		// stored 17, in ascending order: 18, a skip that still gets both callbacks, then 20, then
		// 22, where only B applies because A is already recorded.
		upgrade(new DatabaseUpgradePlan()
				.add(17, DatabaseVersionUpdate.create().addPatch("CREATE TABLE before17 (id INT)"), false)
				.add(22, DatabaseVersionUpdate.backport().addPatch(backport("A")).addPatch(backport("B")), false)
				.add(18, DatabaseVersionUpdate.skip(), false)
				.add(20, DatabaseVersionUpdate.create().addPatch("CREATE TABLE v20 (id INT)"), true));

		assertEquals(List.of("before 18", "after 18", "before 20", "after 20", "before 22", "apply B", "after 22"), events);
		assertEquals(List.of(22, 20), versions());
		assertEquals(List.of("A", "B"),
				jdbc.getJdbcOperations().queryForList("SELECT update_id FROM db_backport ORDER BY update_id", String.class));
		// Only V20 exists, because version 17's patch is not rerun on a database already at 17. H2
		// stores unquoted names in upper case.
		assertEquals(1, jdbc.getJdbcOperations().queryForObject(
				"SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME IN ('BEFORE17', 'V20')", Integer.class));
	}

	@Test
	void failedVersionStopsTheUpgradeWithoutAfterVersion() {
		initialize(new DatabaseUpgradePlan().add(17, DatabaseVersionUpdate.create(), false));

		var failure = assertThrows(DatabaseUpgradeException.class, () -> upgrade(new DatabaseUpgradePlan()
				.add(18, DatabaseVersionUpdate.create().addPatch("INSERT INTO no_such_table VALUES (1)"), false)
				.add(19, DatabaseVersionUpdate.create(), false)));

		assertTrue(failure.getMessage().startsWith("Cannot upgrade database rules to version 18"), failure.getMessage());
		assertEquals(List.of("before 18"), events);
		// The row stays at 17, with compatible version 0 because 17 was added with false.
		assertEquals(List.of(17, 0), versions());
	}

	@Test
	void newerDatabaseIsLeftAsItIsUnlessItsCompatibleVersionIsNewerToo() {
		var plan = new DatabaseUpgradePlan().add(22, DatabaseVersionUpdate.create(), false);
		initialize(new DatabaseUpgradePlan()
				.add(22, DatabaseVersionUpdate.create(), true)
				.add(25, DatabaseVersionUpdate.create(), false));

		// The database at 25 is newer than the plan's 22, but its compatible version 22 is not
		// above the plan, so the upgrade leaves it as it is. Raising the compatible version to 23
		// makes the same plan fail. Neither attempt runs a version.
		upgrade(plan);
		assertEquals(List.of(25, 22), versions());

		jdbc.update("UPDATE db_version SET compatible_version = :version", Map.of("version", 23));
		assertThrows(DatabaseUpgradeException.class, () -> upgrade(plan));
		assertEquals(List.of(), events);
	}

	@Test
	void planRefusesAVersionGivenTwice() {
		var plan = new DatabaseUpgradePlan().add(18, DatabaseVersionUpdate.create(), false);
		assertThrows(IllegalArgumentException.class, () -> plan.add(18, DatabaseVersionUpdate.skip(), false));
	}
}
