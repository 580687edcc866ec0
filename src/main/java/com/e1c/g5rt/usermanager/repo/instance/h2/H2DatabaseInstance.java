/*
 * Owns one H2 database of a component. On start it asks the manager to restore the database from
 * backup, creates it, fills the schema when the database is empty, upgrades it, and then opens a
 * restartable DataSource for application use. The DataSource, the JDBC operations over it and the
 * transaction template are built once in the constructor. They are shared by schema creation, the
 * upgrade service and the backup callback, which open and close the same DataSource between steps.
 * start must run on a DeferredInterruptionThread, and instances come only from the Builder.
 */
package com.e1c.g5rt.usermanager.repo.instance.h2;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.chassis.app.runtime.api.IRuntime;
import com.e1c.chassis.gears.concurrent.DeferredInterruptionThread;
import com.e1c.chassis.gears.time.StopWatch;
import com.e1c.g5rt.usermanager.dbms.jdbc.ExtendedJdbcOperations;
import com.e1c.g5rt.usermanager.dbms.jdbc.IExtendedJdbcOperations;
import com.e1c.g5rt.usermanager.dbms.query.IQueryLoader;
import com.e1c.g5rt.usermanager.dbms.upgrade.DatabaseUpgradePlan;
import com.e1c.g5rt.usermanager.dbms.upgrade.DatabaseUpgradeServiceFactory;
import com.e1c.g5rt.usermanager.dbms.upgrade.IDatabaseUpgradeService;
import com.e1c.g5rt.usermanager.instance.lifecycle.ServerLifecycle;
import com.e1c.g5rt.usermanager.repo.instance.h2.jdbc.UninterruptibleExtendedJdbcOperations;

import java.io.UncheckedIOException;
import java.time.temporal.ChronoUnit;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.support.TransactionOperations;
import org.springframework.transaction.support.TransactionTemplate;

public final class H2DatabaseInstance {

	/**
	 * Pool cap used only while the schema is created; the later open calls rely on the
	 * DataSource's own settings.
	 */
	private static final int SCHEMA_MAX_POOL_SIZE = 4;
	private final Logger logger;
	private final IRuntime runtime;
	private final IH2DatabaseManager h2DatabaseManager;
	private final IQueryLoader queryLoader;
	private final IDatabaseUpgradeService upgradeService;
	private final IExtendedJdbcOperations jdbcTemplate;
	private final TransactionOperations txTemplate;
	private final RestartableDataSource dataSource;

	private final String component;

	private final String databaseName;

	public static
	@Nonnull
	Builder builder() {
		return new Builder();
	}

	/**
	 * When the builder got no logger name, the H2DatabaseWorker class name is used.
	 */
	private H2DatabaseInstance(Builder b) {
		logger = LoggerFactory.getLogger(
				b.logger == null ? H2DatabaseWorker.class.getName() : b.logger);
		h2DatabaseManager = b.h2DatabaseManager;
		queryLoader = b.queryLoader;
		component = b.component;
		databaseName = b.databaseName;
		runtime = b.runtime;

		dataSource = new RestartableDataSource(
				b.h2DatabaseManager, b.component, b.databaseName);
		// Every step here and the BackupCallback run their SQL through this one uninterruptible
		// wrapper over the restartable DataSource.
		jdbcTemplate = new UninterruptibleExtendedJdbcOperations(
				new ExtendedJdbcOperations(dataSource));
		txTemplate = new TransactionTemplate(new DataSourceTransactionManager(dataSource));

		upgradeService = DatabaseUpgradeServiceFactory.create(
				b.databaseName, b.queryLoader, jdbcTemplate, txTemplate);
	}

	public void start(@Nonnull String databaseScript, @Nonnull DatabaseUpgradePlan upgradePlan) {
		// The check uses the current thread's class, so calling start from any ordinary thread
		// fails at once with IllegalArgumentException.
		if (!(Thread.currentThread() instanceof DeferredInterruptionThread)) {
			throw new IllegalArgumentException("H2 operations must be called in uninterruptible threads.");
		}
		// The calling class is captured so that the script named by databaseScript is loaded
		// relative to the caller, not to this class.
		StackWalker walker = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);
		Class<?> caller = walker.getCallerClass();

		// Restore comes first so that the create, schema and upgrade steps work on the recovered
		// files.
		restoreDatabase();
		//The following steps are assumed to be idempotent
		createDatabase();
		createSchema(caller, databaseScript, upgradePlan);
		upgradeDatabase(upgradePlan);
		//DataSource can be used only after database has been created and upgraded
		dataSource.open();
	}

	private void restoreDatabase() {
		var sw = StopWatch.newStartedInstance(ChronoUnit.MILLIS);
		try {
			h2DatabaseManager.restoreDatabase(component, databaseName);
		} catch (UncheckedIOException io) {
			logger.error("Cannot restore database {}/{} from backup: {}",
					component, databaseName, io.getMessage());
			throw io;
		} finally {
			logger.debug("time(restoreDatabase) = {} ms", sw.stop());
		}
	}

	private void createDatabase() {
		var sw = StopWatch.newStartedInstance(ChronoUnit.MILLIS);
		h2DatabaseManager.createEmptyDatabase(component, databaseName);
		logger.debug("time(createDatabase) = {} ms", sw.stop());
	}

	private void createSchema(@Nonnull Class<?> caller, String databaseScript, DatabaseUpgradePlan upgradePlan) {
		var sw = StopWatch.newStartedInstance(ChronoUnit.MILLIS);
		// The pool is opened with no idle connections and at most 4 connections just for this
		// step. The finally block closes it, so the later open starts a fresh pool.
		dataSource.open(hcfg -> {
			hcfg.setMinimumIdle(0);
			hcfg.setMaximumPoolSize(SCHEMA_MAX_POOL_SIZE);
		});
		try {

			var tablesCountQuery = queryLoader.load(getClass(), "PublicTablesCount");
			txTemplate.executeWithoutResult(c -> {
				var tablesCount = jdbcTemplate.getJdbcOperations()
						.queryForObject(tablesCountQuery, Integer.class);
				// A non-zero public table count means the schema already exists, so the script and
				// initializeDatabase are skipped and a repeated start leaves the database as it
				// is.
				if (tablesCount != null && tablesCount > 0) {
					return;
				}
				var scriptQuery = queryLoader.load(caller, databaseScript);
				jdbcTemplate.getJdbcOperations().execute(scriptQuery);
				upgradeService.initializeDatabase(upgradePlan, getClass());
			});
		} finally {
			dataSource.close();
			logger.debug("time(createSchema) = {} ms", sw.stop());
		}
	}

	private void upgradeDatabase(DatabaseUpgradePlan upgradePlan) {
		dataSource.open();
		try {
			// A new BackupCallback for each upgrade backs up before every version and removes the
			// backup once that version is applied.
			var backupCallback = new BackupCallback(
					runtime, h2DatabaseManager, jdbcTemplate, component, databaseName
			);
			upgradeService.upgradeDatabase(upgradePlan, backupCallback, getClass());
		} finally {
			dataSource.close();
		}
	}

	/**
	 * Close failures are caught and logged at debug level, so stop never throws.
	 */
	public void stop() {
		try {
			dataSource.close();
			ServerLifecycle.LC_LOG.debug("H2 data source has been closed.");
		} catch (Throwable th) {
			ServerLifecycle.LC_LOG.debug("Cannot close H2 data source {}", dataSource, th);
		}
	}

	/**
	 * Returns the same RestartableDataSource used internally, which is left open only after start
	 * completes.
	 */
	public @Nonnull DataSource getDataSourceProxy() {
		return dataSource;
	}

	public static final class Builder {
		private IRuntime runtime;
		private IH2DatabaseManager h2DatabaseManager;
		private IQueryLoader queryLoader;
		private String component;
		private String databaseName;

		private @Nullable String logger;

		private Builder() {
		}

		/**
		 * {@link org.slf4j.LoggerFactory#getLogger(String) Имя} для журналирования внутренностей класса.
		 * Если не задано, предполагается имя класса {@link H2DatabaseWorker}
		 *
		 * @param logger имя логгера
		 * @return this
		 */
		@Nonnull
		public Builder logger(@Nullable String logger) {
			// The name is trimmed; null restores the default H2DatabaseWorker logger name.
			this.logger = logger == null ? null
					: logger.trim();
			return this;
		}

		@Nonnull
		public Builder withServices(IRuntime runtime,
																IH2DatabaseManager h2DatabaseManager,
																IQueryLoader queryLoader) {
			// Nulls fail here with IllegalArgumentException, and build repeats the checks with
			// IllegalStateException for setters that were never called.
			if (runtime == null) {
				throw new IllegalArgumentException("runtime must not be null");
			}
			if (h2DatabaseManager == null) {
				throw new IllegalArgumentException("h2DatabaseManager must not be null");
			}
			if (queryLoader == null) {
				throw new IllegalArgumentException("queryLoader must not be null");
			}
			this.runtime = runtime;
			this.h2DatabaseManager = h2DatabaseManager;
			this.queryLoader = queryLoader;
			return this;
		}

		@Nonnull
		public Builder componentName(String component) {
			if (component == null || component.isEmpty()) {
				throw new IllegalArgumentException("component must not be null or empty");
			}
			this.component = component;
			return this;
		}

		@Nonnull
		public Builder databaseName(String databaseName) {
			if (databaseName == null || databaseName.isEmpty()) {
				throw new IllegalArgumentException("databaseName must not be null or empty");
			}
			this.databaseName = databaseName;
			return this;
		}

		@Nonnull
		public H2DatabaseInstance build() {
			if (runtime == null) {
				throw new IllegalStateException("runtime must be set");
			}
			if (h2DatabaseManager == null) {
				throw new IllegalStateException("h2DatabaseManager must be set");
			}
			if (queryLoader == null) {
				throw new IllegalStateException("queryLoader must be set");
			}
			// build uses isBlank, which is stricter than the setters' isEmpty, so a
			// whitespace-only name passes componentName but fails here.
			if (component == null || component.isBlank()) {
				throw new IllegalStateException("component must be set");
			}
			if (databaseName == null || databaseName.isBlank()) {
				throw new IllegalStateException("databaseName must be set");
			}
			return new H2DatabaseInstance(this);
		}
	}
}
