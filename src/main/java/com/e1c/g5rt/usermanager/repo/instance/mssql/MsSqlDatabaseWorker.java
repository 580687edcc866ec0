/*
 * Adapts an MsSqlInstance to the IDatabaseWorker contract. The instance is built once, in the
 * constructor, from the "database" configuration section and the given query loader. start, stop
 * and dataSource then forward to that single instance.
 */
package com.e1c.g5rt.usermanager.repo.instance.mssql;

import com.e1c.chassis.app.runtime.api.ShutdownRequest;
import com.e1c.chassis.config.ConfigException;
import com.e1c.chassis.config.IConfiguratorFactory;
import com.e1c.g5rt.usermanager.dbms.query.IQueryLoader;
import com.e1c.g5rt.usermanager.dbms.upgrade.DatabaseUpgradePlan;
import com.e1c.g5rt.usermanager.repo.config.DatabaseConfig;
import com.e1c.g5rt.usermanager.repo.instance.IDatabaseWorker;

import javax.sql.DataSource;

final class MsSqlDatabaseWorker
        implements IDatabaseWorker
{

    private final MsSqlInstance instance;

    MsSqlDatabaseWorker(IQueryLoader queryLoader, IConfiguratorFactory cf)
    {
        instance = createInstance(cf, queryLoader);
    }

    @Override
    public void start(DatabaseUpgradePlan upgradePlan)
    {
        instance.start(upgradePlan);
    }

    @Override
    public void stop(ShutdownRequest shutdownRequest) throws InterruptedException
    {
        // The shutdown request is not consulted; stopping only closes the instance's pooled data
        // source.
        instance.stop();
    }

    @Override
    public DataSource dataSource()
    {
        return instance.getDataSource();
    }

    private MsSqlInstance createInstance(IConfiguratorFactory cf, IQueryLoader queryLoader)
    {
        final DatabaseConfig databaseConfig;
        try
        {
            databaseConfig = cf
                    .getConfigurator("database", DatabaseConfig.class)
                    .getConfig();
        }
        catch (ConfigException e)
        {
            // A ConfigException is rethrown unchecked, so a bad "database" section makes worker
            // construction, and with it bean creation, fail.
            throw new IllegalStateException("Cannot start. MS SQL config is invalid", e);
        }
        // Settings travel as DatabaseSettings, but MsSqlInstance casts them to SqlServerSettings,
        // so settings of any other type fail here with a ClassCastException.
        return MsSqlInstance.builder()
                            .withDbSettings(databaseConfig.getSettings())
                            .withQueryLoader(queryLoader)
                            .build();
    }

}
