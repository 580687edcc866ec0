/*
 * Registers the user manager's Postgres beans only when PostgresCondition matches, pulling in the
 * common database configuration as well. It provides the database worker and an
 * IExtendedJdbcOperations, both qualified with @UserManagerDs, plus one
 * IDatabaseVersionUpdateSupplier for each schema version from 18 to 22.
 */
package com.e1c.g5rt.usermanager.repo.instance.postgres;

import com.e1c.chassis.config.IConfiguratorFactory;
import com.e1c.g5rt.usermanager.dbms.jdbc.ExtendedJdbcOperations;
import com.e1c.g5rt.usermanager.dbms.jdbc.IExtendedJdbcOperations;
import com.e1c.g5rt.usermanager.dbms.query.IQueryLoader;
import com.e1c.g5rt.usermanager.repo.instance.IDatabaseVersionUpdateSupplier;
import com.e1c.g5rt.usermanager.repo.instance.IDatabaseWorker;
import com.e1c.g5rt.usermanager.repo.instance.UserManagerCommonDbSpringConfiguration;
import com.e1c.g5rt.usermanager.repo.instance.UserManagerDs;
import com.e1c.g5rt.usermanager.repo.instance.postgres.backport.CreateIndexOnDeviceTablePostgresDatabaseVersionUpdate;
import com.e1c.g5rt.usermanager.repo.instance.postgres.backport.CreateIndexOnUserTablePostgresDatabaseVersionUpdate;
import com.e1c.g5rt.usermanager.repo.instance.postgres.backport.FixPrimaryKeyForUserAccessTokensTablePostgresDatabaseVersionUpdate;
import com.e1c.g5rt.usermanager.repo.instance.postgres.backport.UpdatePrimaryKeyInDevicePostgresDatabaseVersionUpdate;
import com.e1c.g5rt.usermanager.repo.instance.postgres.update.CaseInsensitiveLoginPostgresDatabaseVersionUpdate;

import javax.sql.DataSource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Conditional(PostgresCondition.class)
@Configuration("UserManager.UserManagerPostgresSpringConfiguration")
@Import(UserManagerCommonDbSpringConfiguration.class)
class UserManagerPostgresSpringConfiguration
{
    /**
     * The worker reads its configuration and builds its PostgresInstance when this bean is
     * created, so a bad database configuration fails context startup.
     */
    @UserManagerDs
    @Bean("UserManager.PostgresDatabaseWorker")
    IDatabaseWorker postgresDatabaseWorker(final IQueryLoader queryLoader, final IConfiguratorFactory cf)
    {
        return new PostgresDatabaseWorker(queryLoader, cf);
    }

    @UserManagerDs
    @Bean("UserManager.ExtendedJdbcOperations")
    IExtendedJdbcOperations userManagerJdbcTemplate(@UserManagerDs final DataSource ds)
    {
        return new ExtendedJdbcOperations(ds);
    }

    /**
     * Bean names carry V18 to V22, with 18 and 19 under the Update prefix and 20 to 22 under
     * Backport.
     */
    @Bean("UserManager.Update.V18")
    IDatabaseVersionUpdateSupplier updateV18()
    {
        return new CaseInsensitiveLoginPostgresDatabaseVersionUpdate();
    }

    @Bean("UserManager.Update.V19")
    IDatabaseVersionUpdateSupplier updateV19()
    {
        return new CreateIndexOnUserTablePostgresDatabaseVersionUpdate();
    }

    @Bean("UserManager.Backport.V20")
    IDatabaseVersionUpdateSupplier backportV20()
    {
        return new FixPrimaryKeyForUserAccessTokensTablePostgresDatabaseVersionUpdate();
    }

    @Bean("UserManager.Backport.V21")
    IDatabaseVersionUpdateSupplier backportV21()
    {
        return new CreateIndexOnDeviceTablePostgresDatabaseVersionUpdate();
    }

    @Bean("UserManager.Backport.V22")
    IDatabaseVersionUpdateSupplier backportV22()
    {
        return new UpdatePrimaryKeyInDevicePostgresDatabaseVersionUpdate();
    }
}
