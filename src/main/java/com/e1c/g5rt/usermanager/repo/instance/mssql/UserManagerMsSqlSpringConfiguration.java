/*
 * Spring configuration that is active only when MsSqlCondition matches the SQL Server database
 * type, and that also imports the common database configuration. It registers the MS SQL database
 * worker and extended JDBC operations over the @UserManagerDs data source. It also registers the
 * database version update suppliers that MS SQL uses: one update bean and four backport beans, one
 * per version name from V18 to V22.
 */
package com.e1c.g5rt.usermanager.repo.instance.mssql;

import com.e1c.chassis.config.IConfiguratorFactory;
import com.e1c.g5rt.usermanager.dbms.jdbc.ExtendedJdbcOperations;
import com.e1c.g5rt.usermanager.dbms.jdbc.IExtendedJdbcOperations;
import com.e1c.g5rt.usermanager.dbms.query.IQueryLoader;
import com.e1c.g5rt.usermanager.repo.instance.IDatabaseVersionUpdateSupplier;
import com.e1c.g5rt.usermanager.repo.instance.IDatabaseWorker;
import com.e1c.g5rt.usermanager.repo.instance.UserManagerCommonDbSpringConfiguration;
import com.e1c.g5rt.usermanager.repo.instance.UserManagerDs;
import com.e1c.g5rt.usermanager.repo.instance.mssql.backport.CreateIndexOnDeviceTableMsSqlDatabaseVersionUpdate;
import com.e1c.g5rt.usermanager.repo.instance.mssql.backport.CreateIndexOnUserTableMsSqlDatabaseVersionUpdate;
import com.e1c.g5rt.usermanager.repo.instance.mssql.backport.FixPrimaryKeyForUserAccessTokensTableMsSqlDatabaseVersionUpdate;
import com.e1c.g5rt.usermanager.repo.instance.mssql.backport.UpdatePrimaryKeyInDeviceMsSqlDatabaseVersionUpdate;
import com.e1c.g5rt.usermanager.repo.instance.mssql.update.CaseInsensitiveLoginMsSqlDatabaseVersionUpdate;

import javax.sql.DataSource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Conditional(MsSqlCondition.class)
@Configuration("UserManager.UserManagerMsSqlSpringConfiguration")
@Import(UserManagerCommonDbSpringConfiguration.class)
class UserManagerMsSqlSpringConfiguration
{

    @UserManagerDs
    @Bean("UserManager.PostgresDatabaseWorker")
    IDatabaseWorker msSqlDatabaseWorker(IQueryLoader queryLoader, IConfiguratorFactory cf)
    {
        return new MsSqlDatabaseWorker(queryLoader, cf);
    }

    @UserManagerDs
    @Bean("UserManager.ExtendedJdbcOperations")
    IExtendedJdbcOperations userManagerJdbcTemplate(@UserManagerDs DataSource ds)
    {
        return new ExtendedJdbcOperations(ds);
    }

    /**
     * Each supplier bean reports its own version number through version(); the bean names label
     * them V18 to V22.
     */
    @Bean("UserManager.Update.V18")
    IDatabaseVersionUpdateSupplier updateV18()
    {
        return new CaseInsensitiveLoginMsSqlDatabaseVersionUpdate();
    }

    /**
     * Backport beans are registered like the update bean, as plain IDatabaseVersionUpdateSupplier
     * instances with no qualifier.
     */
    @Bean("UserManager.Backport.V19")
    IDatabaseVersionUpdateSupplier updateV19()
    {
        return new CreateIndexOnUserTableMsSqlDatabaseVersionUpdate();
    }
    
    @Bean("UserManager.Backport.V20")
    IDatabaseVersionUpdateSupplier backportV20()
    {
        return new FixPrimaryKeyForUserAccessTokensTableMsSqlDatabaseVersionUpdate();
    }

    @Bean("UserManager.Backport.V21")
    IDatabaseVersionUpdateSupplier backportV21()
    {
        return new CreateIndexOnDeviceTableMsSqlDatabaseVersionUpdate();
    }

    /**
     * The last backport in the series uses the name V22 and updates the primary key of the device
     * table.
     */
    @Bean("UserManager.Backport.V22")
    IDatabaseVersionUpdateSupplier backportV22()
    {
        return new UpdatePrimaryKeyInDeviceMsSqlDatabaseVersionUpdate();
    }
}
