/*
 * Creates and upgrades a database schema along an upgrade plan. It keeps the current version and
 * the lowest compatible program version in the one-row db_version table, and the ids of applied
 * backport patches in db_backport. A new database gets both tables with the plan's latest version
 * and every backport id, and runs no patch. An existing database is read, checked against the
 * plan, and moved up one version at a time. Each step runs its patches and its db_version update
 * in one transaction, with callbacks before and after it.
 */
package com.e1c.g5rt.usermanager.dbms.upgrade;

import com.e1c.g5rt.usermanager.dbms.jdbc.IExtendedJdbcOperations;
import com.e1c.g5rt.usermanager.dbms.query.IQueryLoader;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.support.TransactionOperations;

/**
 * Хранит версию БД в таблице db_version, а применённые перенесённые патчи в таблице db_backport.
 */
final class DatabaseUpgradeService implements IDatabaseUpgradeService {

	private final Logger logger = LoggerFactory.getLogger(DatabaseUpgradeService.class);

	private final String databaseName;

	private final IQueryLoader queryLoader;

	private final IExtendedJdbcOperations jdbcOperations;

	private final TransactionOperations transactionOperations;

	DatabaseUpgradeService(String databaseName,
						   IQueryLoader queryLoader,
						   IExtendedJdbcOperations jdbcOperations,
						   TransactionOperations transactionOperations) {
		this.databaseName = databaseName;
		this.queryLoader = queryLoader;
		this.jdbcOperations = jdbcOperations;
		this.transactionOperations = transactionOperations;
	}

	@Override
	public void initializeDatabase(DatabaseUpgradePlan upgradePlan, Class<?> loader) {
		// Plain types that H2, PostgreSQL and SQL Server all take
		jdbcOperations.getJdbcOperations().execute(
				"CREATE TABLE db_version (version INT NOT NULL, compatible_version INT NOT NULL)");
		// update_id is the primary key, so recording the same id twice makes the insert fail.
		jdbcOperations.getJdbcOperations().execute(
				"CREATE TABLE db_backport (update_id VARCHAR(255) NOT NULL PRIMARY KEY)");
		// The schema scripts create the latest schema, which holds every backport patch already.
		jdbcOperations.update("INSERT INTO db_version (version, compatible_version) VALUES (:version, :compatible)",
				Map.of("version", upgradePlan.latestVersion(), "compatible", upgradePlan.compatibleVersion()));
		// Only backport actions are recorded; query patches have no id to store.
		upgradePlan.steps().values().stream()
				.flatMap(step -> step.update().patches().stream())
				.filter(patch -> patch.action() != null)
				.forEach(patch -> recordBackport(patch.action()));
		logger.info("Database {} created at version {}", databaseName, upgradePlan.latestVersion());
	}

	@Override
	public void upgradeDatabase(DatabaseUpgradePlan upgradePlan, IDatabaseUpgradeCallback callback, Class<?> loader) {
		// queryForObject needs exactly one row, so an empty db_version table or one with several
		// rows makes it throw.
		int[] stored = jdbcOperations.getJdbcOperations().queryForObject(
				"SELECT version, compatible_version FROM db_version",
				(rs, row) -> new int[] {rs.getInt(1), rs.getInt(2)});
		int version = stored[0];
		int compatibleVersion = stored[1];
		int latestVersion = upgradePlan.latestVersion();
		// Example: a database at 23 with compatible version 21 and a plan ending at 22 returns
		// unchanged, while compatible version 23 throws.
		if (version > latestVersion) {
			if (compatibleVersion > latestVersion) {
				throw new DatabaseUpgradeException("Database " + databaseName + " is at version " + version
						+ " and needs a program of version " + compatibleVersion + " at least; this one knows version "
						+ latestVersion);
			}
			logger.info("Database {} is at version {}, newer than {} and compatible with it",
					databaseName, version, latestVersion);
			return;
		}
		// tailMap(version, false) takes only versions above the stored one, in ascending order.
		// The stored compatible version carries forward and rises at each breaking step: from 19
		// with steps 20 (breaking), 21 and 22, every step writes 20.
		for (var entry : upgradePlan.steps().tailMap(version, false).entrySet()) {
			if (entry.getValue().breakForwardCompatibility()) {
				compatibleVersion = entry.getKey();
			}
			// An exception stops the loop, so the database stays at the last committed version.
			upgradeToVersion(entry.getKey(), compatibleVersion, entry.getValue().update(), callback, loader);
		}
		logger.info("Database {} is at version {}", databaseName, latestVersion);
	}

	private void upgradeToVersion(int version, int compatibleVersion, DatabaseVersionUpdate update,
								  IDatabaseUpgradeCallback callback, Class<?> loader) {
		try {
			// Runs outside the transaction; its exceptions are wrapped too and stop the upgrade
			// before any patch runs.
			callback.beforeVersion(version, update);
			transactionOperations.executeWithoutResult(status -> {
				// A skip update writes only the new version row.
				if (!update.isSkip()) {
					update.patches().forEach(patch -> applyPatch(patch, loader));
				}
				jdbcOperations.update("UPDATE db_version SET version = :version, compatible_version = :compatible",
						Map.of("version", version, "compatible", compatibleVersion));
			});
		} catch (RuntimeException e) {
			throw new DatabaseUpgradeException(
					"Cannot upgrade database " + databaseName + " to version " + version + ": " + e.getMessage(), e);
		}
		// Reached only after the transaction has committed; exceptions thrown here are not
		// wrapped.
		callback.afterVersion(version, update);
		logger.info("Database {} upgraded to version {}", databaseName, version);
	}

	private void applyPatch(DatabaseVersionUpdate.Patch patch, Class<?> loader) {
		if (patch.action() == null) {
			// A query patch runs every time its version is applied, and nothing records it.
			jdbcOperations.getJdbcOperations().execute(queryLoader.load(loader, patch.queryName()));
			return;
		}
		Integer applied = jdbcOperations.queryForObject("SELECT COUNT(*) FROM db_backport WHERE update_id = :id",
				Map.of("id", patch.action().updateId()), Integer.class);
		// An id already in db_backport means the patch is present, so it is not repeated.
		if (applied != null && applied > 0) {
			logger.info("Database {} has backport patch {} already", databaseName, patch.action().updateId());
			return;
		}
		// The context hands the action these same operations, so its work runs inside the step's
		// transaction.
		patch.action().apply(() -> jdbcOperations);
		// Recorded only after apply returns without throwing.
		recordBackport(patch.action());
	}

	private void recordBackport(IBackportPatchAction action) {
		jdbcOperations.update("INSERT INTO db_backport (update_id) VALUES (:id)", Map.of("id", action.updateId()));
	}
}
