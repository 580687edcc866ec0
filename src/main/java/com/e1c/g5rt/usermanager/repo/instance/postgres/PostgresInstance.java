/*
 * Owns one pooled data source for the user manager's Postgres database and brings the database up
 * in a fixed order: create the database if absent, create the schema on an empty database, apply
 * pending version updates, then open the pool for use. The JDBC operations, transaction template
 * and upgrade service are all built over that same data source in the constructor. Schema creation
 * and upgrade each open the pool and close it in finally, so after start it stays open only
 * because of the last open call. Instances come only from Builder, which requires both settings
 * and query loader.
 */
package com.e1c.g5rt.usermanager.repo.instance.postgres;

import com.e1c.annotations.Nonnull;
import com.e1c.chassis.gears.time.StopWatch;
import com.e1c.g5rt.datalayer.database.DatabaseConnectionException;
import com.e1c.g5rt.datalayer.database.DatabaseConnectionsManager;
import com.e1c.g5rt.datalayer.database.spi.IDatasourceProvider;
import com.e1c.g5rt.datalayer.postgres.PostgresConnectionInfo;
import com.e1c.g5rt.datalayer.postgres.PostgresDatasourceProvider;
import com.e1c.g5rt.usermanager.dbms.jdbc.ExtendedJdbcOperations;
import com.e1c.g5rt.usermanager.dbms.jdbc.IExtendedJdbcOperations;
import com.e1c.g5rt.usermanager.dbms.query.IQueryLoader;
import com.e1c.g5rt.usermanager.dbms.upgrade.DatabaseUpgradePlan;
import com.e1c.g5rt.usermanager.dbms.upgrade.DatabaseUpgradeServiceFactory;
import com.e1c.g5rt.usermanager.dbms.upgrade.IDatabaseUpgradeCallback;
import com.e1c.g5rt.usermanager.dbms.upgrade.IDatabaseUpgradeService;
import com.e1c.g5rt.usermanager.instance.lifecycle.ServerLifecycle;
import com.e1c.g5rt.usermanager.repo.config.DatabaseSettings;
import com.e1c.g5rt.usermanager.repo.instance.PoolBasedDataSource;

import java.time.temporal.ChronoUnit;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.support.TransactionOperations;
import org.springframework.transaction.support.TransactionTemplate;

final class PostgresInstance
{

    private final Logger logger = LoggerFactory.getLogger(PostgresInstance.class.getName());
    private final DatabaseSettings databaseSettings;
    private final IQueryLoader queryLoader;

    /**
     * Shared by jdbcTemplate, txTemplate and upgradeService; opened and closed several times
     * during start and left open afterwards.
     */
    private final PoolBasedDataSource dataSource;
    private final IDatabaseUpgradeService upgradeService;
    private final IExtendedJdbcOperations jdbcTemplate;
    private final TransactionOperations txTemplate;

    @Nonnull
    static Builder builder()
    {
        return new Builder();
    }

    private PostgresInstance(final Builder builder)
    {
        this.databaseSettings = builder.dbSettings;
        this.queryLoader = builder.queryLoader;

        this.dataSource = new PoolBasedDataSource(builder.dbSettings);
        this.jdbcTemplate = new ExtendedJdbcOperations(dataSource);
        // The transaction manager is bound to the same data source as jdbcTemplate, which
        // createSchema relies on when it queries and runs the script inside txTemplate.
        this.txTemplate = new TransactionTemplate(new DataSourceTransactionManager(dataSource));

        // Keyed by the database name and given the same loader, JDBC operations and transaction
        // template as this instance.
        this.upgradeService = DatabaseUpgradeServiceFactory
            .create(builder.dbSettings.getDatabaseName(), queryLoader, jdbcTemplate, txTemplate);
    }

    void start(final DatabaseUpgradePlan upgradePlan)
    {
        final StopWatch sw = StopWatch.newStartedInstance(ChronoUnit.MILLIS);
        // Скрипт схемы загружается относительно класса вызывающего кода
        final StackWalker walker = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);
        // getCallerClass returns the class that invoked start, PostgresDatabaseWorker in the shown
        // code, so calling start from another class changes where PostgresDatabaseSchema is looked
        // up; without RETAIN_CLASS_REFERENCE getCallerClass throws UnsupportedOperationException.
        final Class<?> caller = walker.getCallerClass();

        // The database must exist before the pool can connect, and the schema must exist before
        // upgrades are applied, so these three calls cannot be reordered.
        createDatabase();
        createSchema(caller, "PostgresDatabaseSchema", upgradePlan);
        upgradeDatabase(upgradePlan);

        // Reopened because upgradeDatabase closed it in its finally block, so getDataSource hands
        // out an open pool.
        dataSource.open();
        logger.debug("time(startDatabase) = {} ms", sw.stop());
    }

    void stop()
    {
        try
        {
            dataSource.close();
            ServerLifecycle.LC_LOG.debug("Postgres data source has been closed.");
        }
        catch (final Throwable th)
        {
            ServerLifecycle.LC_LOG.debug("Cannot close Postgres data source {}", dataSource, th);
        }
    }

    DataSource getDataSource()
    {
        return dataSource;
    }

    private void createDatabase()
    {
        // Built from the same settings as the pool, but the database is created through a separate
        // DatabaseConnectionsManager rather than through the pool.
        final PostgresConnectionInfo.Builder builder = new PostgresConnectionInfo
            .Builder(databaseSettings.getDatabaseName())
            .setConnectCredentials(databaseSettings.getUser(), databaseSettings.getPassword())
            .setPort(databaseSettings.getPort())
            .setHostname(databaseSettings.getHost());

        logger.debug(String.format("Creating Postgres database %s", databaseSettings.getDatabaseName()));

        try (DatabaseConnectionsManager manager = new DatabaseConnectionsManager(
            new IDatasourceProvider[]{new PostgresDatasourceProvider()}))
        {
            manager.createDatabase(builder.build());
        }
        catch (DatabaseConnectionException e)
        {
            // An existing database is expected on every start after the first, so only that cause
            // is ignored; any other connection failure is rethrown and aborts start.
            if (e.getReason() == DatabaseConnectionException.DatabaseExceptionCause.DATABASE_ALREADY_EXISTS)
            {
                logger.debug(String.format("Database %s already exists.", databaseSettings.getDatabaseName()));
            }
            else
            {
                throw e;
            }
        }
    }

    private void createSchema(final Class<?> caller, final String initDbScriptName, final DatabaseUpgradePlan upgradePlan)
    {
        final StopWatch sw = StopWatch.newStartedInstance(ChronoUnit.MILLIS);
        dataSource.open();
        try
        {
            // Loaded relative to PostgresInstance itself, unlike the schema script, which is
            // loaded relative to caller.
            final String tablesCountQuery = queryLoader.load(getClass(), "PublicTablesCount");
            txTemplate.executeWithoutResult(transactionStatus -> {
                final Integer tablesCount = jdbcTemplate.getJdbcOperations().queryForObject(tablesCountQuery, Integer.class);
                // Any existing table means the schema counts as created, so the script and
                // initialization are skipped; for example, a count of 3 returns at once, while 0
                // or null falls through to creation.
                if (tablesCount != null && tablesCount > 0)
                {
                    return;
                }

                final String scriptQuery = queryLoader.load(caller, initDbScriptName);
                jdbcTemplate.getJdbcOperations().execute(scriptQuery);

                // Reached only for a freshly created schema; if it throws, the callback fails and
                // txTemplate rolls back the transaction.
                upgradeService.initializeDatabase(upgradePlan, getClass());
            });
        }
        finally
        {
            // Closed in finally so a failed count query or script does not leave the pool open;
            // start opens it again later.
            dataSource.close();
            logger.debug("time(createSchema) = {} ms", sw.stop());
        }
    }

    private void upgradeDatabase(final DatabaseUpgradePlan upgradePlan)
    {
        dataSource.open();
        try
        {
            // Runs after createSchema, so both a new and an existing database pass through the
            // upgrade plan; NO_OP supplies no callback actions.
            upgradeService.upgradeDatabase(upgradePlan, IDatabaseUpgradeCallback.NO_OP, getClass());
        }
        finally
        {
            dataSource.close();
        }
    }

    /**
     * Both setters reject null at once and build() checks that both were called, so every
     * PostgresInstance has non-null settings and query loader.
     */
    static final class Builder
    {
        private IQueryLoader queryLoader;
        private DatabaseSettings dbSettings;

        private Builder()
        {

        }

        @Nonnull
        Builder withQueryLoader(final IQueryLoader queryLoader)
        {
            if (queryLoader == null)
            {
                throw new IllegalArgumentException("QueryLoader must not be null");
            }

            this.queryLoader = queryLoader;
            return this;
        }

        @Nonnull
        Builder withDbSettings(final DatabaseSettings dbSettings)
        {
            if (dbSettings == null)
            {
                throw new IllegalArgumentException("DatabaseSettings must not be null");
            }
            this.dbSettings = dbSettings;
            return this;
        }

        @Nonnull
        PostgresInstance build()
        {
            if (queryLoader == null)
            {
                throw new IllegalStateException("queryLoader must be set");
            }
            if (dbSettings == null)
            {
                throw new IllegalStateException("dbSettings must be set");
            }
            return new PostgresInstance(this);
        }
    }
}
