/*
 * Brings up an MS SQL Server database for the user manager. start first creates the database on
 * the server if it is absent, then runs the initial schema script when no public tables exist,
 * then applies version upgrades. Finally it opens the pooled data source for the application. The
 * pool is opened and closed again around schema creation and around the upgrade, and stays open
 * only after start ends; stop closes it. The JDBC and transaction templates share that one pool.
 * Instances come only from Builder, which demands both a query loader and settings.
 */
package com.e1c.g5rt.usermanager.repo.instance.mssql;

import com.e1c.annotations.Nonnull;
import com.e1c.chassis.gears.time.StopWatch;
import com.e1c.g5rt.datalayer.database.DatabaseConnectionException;
import com.e1c.g5rt.datalayer.database.DatabaseConnectionsManager;
import com.e1c.g5rt.datalayer.database.spi.IDatasourceProvider;
import com.e1c.g5rt.datalayer.mssql.MsSqlConnectionInfo;
import com.e1c.g5rt.datalayer.mssql.MsSqlDatasourceProvider;
import com.e1c.g5rt.usermanager.dbms.jdbc.ExtendedJdbcOperations;
import com.e1c.g5rt.usermanager.dbms.jdbc.IExtendedJdbcOperations;
import com.e1c.g5rt.usermanager.dbms.query.IQueryLoader;
import com.e1c.g5rt.usermanager.dbms.upgrade.DatabaseUpgradePlan;
import com.e1c.g5rt.usermanager.dbms.upgrade.DatabaseUpgradeServiceFactory;
import com.e1c.g5rt.usermanager.dbms.upgrade.IDatabaseUpgradeCallback;
import com.e1c.g5rt.usermanager.dbms.upgrade.IDatabaseUpgradeService;
import com.e1c.g5rt.usermanager.instance.lifecycle.ServerLifecycle;
import com.e1c.g5rt.usermanager.repo.config.DatabaseSettings;
import com.e1c.g5rt.usermanager.repo.config.SqlServerSettings;
import com.e1c.g5rt.usermanager.repo.instance.PoolBasedDataSource;

import java.time.temporal.ChronoUnit;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.support.TransactionOperations;
import org.springframework.transaction.support.TransactionTemplate;

final class MsSqlInstance
{

    private final Logger logger = LoggerFactory.getLogger(MsSqlInstance.class.getName());

    /**
     * Filled by casting the builder's settings, so construction throws ClassCastException unless
     * they are SqlServerSettings.
     */
    private final SqlServerSettings databaseSettings;
    private final IQueryLoader queryLoader;
    private final PoolBasedDataSource dataSource;
    private final IDatabaseUpgradeService upgradeService;
    private final IExtendedJdbcOperations jdbcTemplate;
    private final TransactionOperations txTemplate;

    private MsSqlInstance(Builder builder)
    {
        this.databaseSettings = (SqlServerSettings)builder.dbSettings;
        this.queryLoader = builder.queryLoader;
        // The pool is created closed; start and its helpers open it when they need it.
        this.dataSource = new PoolBasedDataSource(builder.dbSettings);
        this.jdbcTemplate = new ExtendedJdbcOperations(dataSource);
        // Spring's TransactionTemplate over a DataSourceTransactionManager commits a callback's
        // work on success and rolls it back on a runtime exception.
        this.txTemplate = new TransactionTemplate(new DataSourceTransactionManager(dataSource));
        // The upgrade service is tied to the configured database name and reuses this instance's
        // loader and templates.
        this.upgradeService = DatabaseUpgradeServiceFactory.create(builder.dbSettings.getDatabaseName(),
                                                                   queryLoader,
                                                                   jdbcTemplate,
                                                                   txTemplate);
    }

    static Builder builder()
    {
        return new Builder();
    }

    /**
     * The order matters: the schema check needs the database to exist, and upgrades expect the
     * initial schema to be in place.
     */
    public void start(DatabaseUpgradePlan upgradePlan)
    {
        final StopWatch sw = StopWatch.newStartedInstance(ChronoUnit.MILLIS);
        final StackWalker walker = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);
        // Returns the class that called start, which is MsSqlDatabaseWorker in this code; the init
        // script "MsSqlDatabaseSchema" is then looaded relative to that class, not MsSqlInstance.
        final Class<?> caller = walker.getCallerClass();
        createDatabase();
        createSchema(caller, "MsSqlDatabaseSchema", upgradePlan);
        upgradeDatabase(upgradePlan);
        // This open is the one that lasts, leaving the pool available through getDataSource until
        // stop.
        dataSource.open();
        logger.debug("time(startDatabase) = {} ms", sw.stop());
    }

    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    private void upgradeDatabase(DatabaseUpgradePlan upgradePlan)
    {
        // The pool is opened only for the upgrade and closed in finally, even when the upgrade
        // throws.
        dataSource.open();
        try
        {
            upgradeService.upgradeDatabase(upgradePlan, IDatabaseUpgradeCallback.NO_OP, getClass());
        }
        finally
        {
            dataSource.close();
        }
    }

    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    private void createSchema(Class<?> caller, String initDbScriptName, DatabaseUpgradePlan upgradePlan)
    {
        final StopWatch sw = StopWatch.newStartedInstance(ChronoUnit.MILLIS);
        dataSource.open();
        try
        {

            // Unlike the init script, this query is loaded relative to MsSqlInstance itself.
            final String tablesCountQuery = queryLoader.load(getClass(), "PublicTablesCount");
            txTemplate.executeWithoutResult(transactionStatus -> {
                final Integer tablesCount = jdbcTemplate.getJdbcOperations()
                                                        .queryForObject(tablesCountQuery, Integer.class);
                // A null or non-positive count marks an empty database. For a fresh database the
                // count is 0, so the script runs and initializeDatabase records the plan. A count
                // of 5 skips both, so repeated starts do not rerun the script.
                if (tablesCount == null || tablesCount <= 0)
                {
                    final String scriptQuery = queryLoader.load(caller, initDbScriptName);
                    jdbcTemplate.getJdbcOperations().execute(scriptQuery);
                    upgradeService.initializeDatabase(upgradePlan, getClass());
                }
            });
        }
        finally
        {
            dataSource.close();
            // The timing is logged in finally, so it also appears when schema creation fails.
            logger.debug("time(createSchema) = {} ms", sw.stop());
        }
    }

    private void createDatabase()
    {
        // The connection target is built from the SQL Server settings: name, credentials, port and
        // host.
        final MsSqlConnectionInfo.Builder builder = new MsSqlConnectionInfo.Builder(databaseSettings.getDatabaseName())
                .setConnectCredentials(databaseSettings.getUser(), databaseSettings.getPassword())
                .setPort(databaseSettings.getPort())
                .setServer(databaseSettings.getHost());
        // Add the instance to connect to from the config
        builder.setInstance(databaseSettings.getInstance());

        logger.debug(String.format("Creating MS SQL database %s", databaseSettings.getDatabaseName()));
        // try-with-resources closes the connections manager on both the success and the failure
        // path.
        try (DatabaseConnectionsManager manager = new DatabaseConnectionsManager(
                new IDatasourceProvider[] { new MsSqlDatasourceProvider() }))
        {
            manager.createDatabase(builder.build());
        }
        catch (DatabaseConnectionException e)
        {
            // An existing database counts as success, so start can run against a server that
            // already holds it; any other cause is rethrown and aborts start.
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

    public void stop()
    {
        try
        {
            // Any Throwable raised while closing is caught and logged at debug level, so stop
            // never throws.
            dataSource.close();
            ServerLifecycle.LC_LOG.debug("Postgres data source has been closed.");
        }
        catch (Throwable err)
        {
            ServerLifecycle.LC_LOG.debug("Cannot close Postgres data source {}", dataSource, err);
        }
    }

    public DataSource getDataSource()
    {
        return dataSource;
    }

    /**
     * Each setter rejects null at once with IllegalArgumentException; build then rejects a setter
     * that was never called with IllegalStateException.
     */
    static final class Builder
    {
        private IQueryLoader queryLoader;
        private DatabaseSettings dbSettings;

        private Builder() { }

        @Nonnull
        Builder withQueryLoader(IQueryLoader queryLoader)
        {
            if (queryLoader == null)
            {
                throw new IllegalArgumentException("QueryLoader must not be null");
            }
            this.queryLoader = queryLoader;
            return this;
        }

        @Nonnull
        Builder withDbSettings(DatabaseSettings dbSettings)
        {
            if (dbSettings == null)
            {
                throw new IllegalArgumentException("DatabaseSettings must not be null");
            }
            this.dbSettings = dbSettings;
            return this;
        }

        @Nonnull
        MsSqlInstance build()
        {
            if (queryLoader == null)
            {
                throw new IllegalStateException("queryLoader must be set");
            }
            if (dbSettings == null)
            {
                throw new IllegalStateException("dbSettings must be set");
            }
            return new MsSqlInstance(this);
        }

    }

}
