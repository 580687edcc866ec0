/*
 * Upgrade callback that makes an online H2 backup before each processed database version,
 * capturing the database as it stood at the previous version, and deletes that backup after the
 * version is applied. Both steps locate the archive through the same manager path for
 * processingVersion - 1, so the file written in beforeVersion is the one removed in afterVersion.
 * Skipped and backport updates get no backup. Lack of disk space requests an application shutdown
 * and aborts the upgrade with DatabaseUpgradeException.
 */
package com.e1c.g5rt.usermanager.repo.instance.h2;

import com.e1c.chassis.app.runtime.api.IRuntime;
import com.e1c.chassis.app.runtime.api.ShutdownRequest;
import com.e1c.chassis.gears.io.FileUtil;
import com.e1c.g5rt.usermanager.dbms.jdbc.IExtendedJdbcOperations;
import com.e1c.g5rt.usermanager.dbms.upgrade.DatabaseUpgradeException;
import com.e1c.g5rt.usermanager.dbms.upgrade.DatabaseVersionUpdate;
import com.e1c.g5rt.usermanager.dbms.upgrade.IDatabaseUpgradeCallback;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Процедура бэкапирования БД перед обновлением версии и удаления бэкапа после него.
 */
final class BackupCallback implements IDatabaseUpgradeCallback {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	private final IRuntime runtime;

	private final IH2DatabaseManager h2DatabaseManager;

	private final IExtendedJdbcOperations jdbcTemplate;

	private final String component;

	private final String databaseName;

	BackupCallback(IRuntime runtime,
									 IH2DatabaseManager h2DatabaseManager,
									 IExtendedJdbcOperations jdbcTemplate,
									 String component,
									 String databaseName) {
		this.runtime = runtime;
		this.h2DatabaseManager = h2DatabaseManager;
		this.jdbcTemplate = jdbcTemplate;
		this.component = component;
		this.databaseName = databaseName;
	}

	@Override
	public void beforeVersion(int processingVersion, DatabaseVersionUpdate update) {
		onlineBackup(processingVersion, update);
	}

	@Override
	public void afterVersion(int processingVersion, DatabaseVersionUpdate update) {
		deleteBackup(processingVersion);
	}

	private void onlineBackup(int processingVersion, DatabaseVersionUpdate update) {
		if (update.isSkip() || update.isBackportUpdate()) {
			return;
		}
		try {
			if (!h2DatabaseManager.enoughDiskSpaceForBackup(component, databaseName)) {
				var message = "Cannot backup database \"" + component + "/" + databaseName + ": not enough disk space.";
				// The shutdown request is raised before the exception, so it is registered even if
				// a caller catches the exception.
				runtime.requestShutdown(ShutdownRequest.ofReason(message, null, BackupCallback.class.getSimpleName()));
				throw new DatabaseUpgradeException(message);
			}
		} catch (UncheckedIOException io) {
			throw new DatabaseUpgradeException("Cannot calculate free disk size", io);
		}

		// The backup captures the state before this version: processing version 5 writes the
		// archive for version 4.
		int backupVersion = processingVersion - 1;
		Path archive = h2DatabaseManager.databaseBackupPath(component, databaseName, backupVersion);
		try {
			// The archive's parent directory is created before the H2 backup statement writes the
			// file there.
			Files.createDirectories(archive.getParent());
		} catch (IOException io) {
			throw new DatabaseUpgradeException("Cannot create directory for backup: " + archive.getParent(), io);
		}
		jdbcTemplate.update("backup to :archive", Map.of("archive", archive.toString()));
	}

	private void deleteBackup(int processingVersion) {
		int backupVersion = processingVersion - 1;
		Path archive = h2DatabaseManager.databaseBackupPath(component, databaseName, backupVersion);
		try {
			FileUtil.delete(
					archive,
					3,
					Duration.ofMillis(500L)
			);
		} catch (Exception ex) {
			logger.warn("Cannot delete database \"{}/{}\" backup file \"{}\": {}",
					component, databaseName, archive, ex.getMessage(), ex
			);
		}
	}
}
