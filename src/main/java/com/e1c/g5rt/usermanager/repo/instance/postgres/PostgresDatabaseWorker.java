/*
 * Adapts PostgresInstance to the IDatabaseWorker lifecycle, where the constructor reads the
 * "database" configuration and builds the instance at once, and start, stop and dataSource
 * delegate straight to it. Because the instance is built in the constructor, an invalid
 * configuration fails when the worker is created, not when it is started.
 */
package com.e1c.g5rt.usermanager.repo.instance.postgres;

import com.e1c.chassis.app.runtime.api.ShutdownRequest;
import com.e1c.chassis.config.ConfigException;
import com.e1c.chassis.config.IConfiguratorFactory;
import com.e1c.g5rt.usermanager.dbms.query.IQueryLoader;
import com.e1c.g5rt.usermanager.dbms.upgrade.DatabaseUpgradePlan;
import com.e1c.g5rt.usermanager.repo.config.DatabaseConfig;
import com.e1c.g5rt.usermanager.repo.instance.IDatabaseWorker;

import javax.sql.DataSource;

public final class PostgresDatabaseWorker implements IDatabaseWorker
{
    private final PostgresInstance instance;

    public PostgresDatabaseWorker(final IQueryLoader queryLoader, final IConfiguratorFactory cf)
    {
        this.instance = createInstance(cf, queryLoader);
    }

    @Override
    public void start(final DatabaseUpgradePlan upgradePlan)
    {
        instance.start(upgradePlan);
    }

    @Override
    public void stop(final ShutdownRequest request)
    {
        instance.stop();
    }

    @Override
    public DataSource dataSource()
    {
        return instance.getDataSource();
    }

    private PostgresInstance createInstance(final IConfiguratorFactory cf, final IQueryLoader queryLoader)
    {
        final DatabaseConfig databaseConfig;
        try
        {
            databaseConfig = cf
                .getConfigurator("database", DatabaseConfig.class)
                .getConfig();
        }
        catch (final ConfigException e)
        {
            // ConfigException is checked, so it is rewrapped as an unchecked IllegalStateException
            // that can leave the constructor.
            throw new IllegalStateException("Cannot start. Postgres config is invalid", e);
        }

        // The builder rejects null, so a configuration whose getSettings() returns null fails here
        // with IllegalArgumentException.
        return PostgresInstance
            .builder()
            .withDbSettings(databaseConfig.getSettings())
            .withQueryLoader(queryLoader)
            .build();
    }
}
