/*
 * Wires the user manager's H2-backed storage into Spring and imports the shared database
 * configuration. It builds an H2 database instance for the fixed component and database names and
 * wraps it in a database worker. It provides JDBC operations over the user manager data source,
 * wrapped so that they run uninterruptibly, and a dedicated deferred interruption executor. It
 * also exposes the schema version update suppliers for versions 18, 19, 20 and 22 as beans.
 */
package com.e1c.g5rt.usermanager.repo.instance.h2;

import com.e1c.chassis.app.runtime.api.IRuntime;
import com.e1c.chassis.config.IConfiguratorFactory;
import com.e1c.g5rt.usermanager.dbms.jdbc.ExtendedJdbcOperations;
import com.e1c.g5rt.usermanager.dbms.jdbc.IExtendedJdbcOperations;
import com.e1c.g5rt.usermanager.dbms.query.IQueryLoader;
import com.e1c.g5rt.usermanager.deferred.interruption.IDeferredInterruptionExecutor;
import com.e1c.g5rt.usermanager.repo.instance.IDatabaseVersionUpdateSupplier;
import com.e1c.g5rt.usermanager.repo.instance.IDatabaseWorker;
import com.e1c.g5rt.usermanager.repo.instance.UserManagerCommonDbSpringConfiguration;
import com.e1c.g5rt.usermanager.repo.instance.UserManagerDs;
import com.e1c.g5rt.usermanager.repo.instance.h2.backport.CreateIndexOnUserTableH2DatabaseVersionUpdate;
import com.e1c.g5rt.usermanager.repo.instance.h2.backport.FixPrimaryKeyForUserAccessTokensTableH2DatabaseVersionUpdate;
import com.e1c.g5rt.usermanager.repo.instance.h2.backport.UpdatePrimaryKeyInDeviceH2DatabaseVersionUpdate;
import com.e1c.g5rt.usermanager.repo.instance.h2.jdbc.UninterruptibleExtendedJdbcOperations;
import com.e1c.g5rt.usermanager.repo.instance.h2.update.CaseInsensitiveLoginH2DatabaseVersionUpdate;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Spring skips this whole class, and so every bean below, unless H2Condition matches.
 */
@Conditional(H2Condition.class)
@Configuration("UserManager.UserManagerRepoSpringConfiguration")
@Import(UserManagerCommonDbSpringConfiguration.class)
class UserManagerH2SpringConfiguration {
    
    /**
     * The worker bean carries the UserManagerDs qualifier, so consumers asking for the user
     * manager's worker get this H2 one. The executor parameter is matched by the same qualifier to
     * the executor bean declared further down.
     */
    @UserManagerDs
    @Bean("UserManager.H2DatabaseWorker")
    IDatabaseWorker h2DatabaseWorker(@Autowired IConfiguratorFactory cf,
                                     @UserManagerDs IDeferredInterruptionExecutor dbInterruptionExecutor,
                                     IRuntime runtime,
                                     IH2DatabaseManager dbManager,
                                     IQueryLoader queryLoader) {
        
        // The instance is assembled from the injected runtime, database manager and query loader.
        // The component and database names come from UserManagerH2DbConfig.
        final H2DatabaseInstance instance = H2DatabaseInstance.builder()
                .logger(IDatabaseWorker.class.getName())
                .withServices(runtime, dbManager, queryLoader)
                .componentName(UserManagerH2DbConfig.COMPONENT_NAME)
                .databaseName(UserManagerH2DbConfig.DATABASE_NAME)
                .build();
        
        return new H2DatabaseWorker(cf, dbInterruptionExecutor, instance);
    }
    
    /**
     * An instance of {@link IExtendedJdbcOperations} decorated by {@link UninterruptibleExtendedJdbcOperations} to
     * make database operations uninterruptible.
     *
     * @param ds UserManager's datasource
     * @return decorated instance of {@link IExtendedJdbcOperations}
     */
    @UserManagerDs
    @Bean("UserManager.ExtendedJdbcOperations")
    IExtendedJdbcOperations userManagerJdbcTemplate(@UserManagerDs final DataSource ds) {
        // The plain JDBC operations over the qualified data source are wrapped by the
        // uninterruptible decorator, so callers only ever receive the wrapper.
        return new UninterruptibleExtendedJdbcOperations(new ExtendedJdbcOperations(ds));
    }
    
    /**
     * This executor carries the same qualifier as the worker's executor parameter, which is how
     * the two are paired.
     */
    @UserManagerDs
    @Bean("UserManager.DeferredInterruptionExecutor")
    IDeferredInterruptionExecutor userManagerDeferredInterruptionExecutor() {
        return IDeferredInterruptionExecutor.create("usermanager-system-facade");
    }
    
    // Database version updates
    
    @Bean("UserManager.Update.V18")
    IDatabaseVersionUpdateSupplier updateV18() {
        // Version 18 is a regular update, while the suppliers for 19, 20 and 22 below build
        // backports. Each version number comes from the supplier's own version method.
        return new CaseInsensitiveLoginH2DatabaseVersionUpdate();
    }
    
    @Bean("UserManager.Backport.V19")
    IDatabaseVersionUpdateSupplier backportV19() {
        return new CreateIndexOnUserTableH2DatabaseVersionUpdate();
    }
    
    @Bean("UserManager.Backport.V20")
    IDatabaseVersionUpdateSupplier backportV20() {
        return new FixPrimaryKeyForUserAccessTokensTableH2DatabaseVersionUpdate();
    }
    
    @Bean("UserManager.Backport.V22")
    IDatabaseVersionUpdateSupplier backportV22() {
        return new UpdatePrimaryKeyInDeviceH2DatabaseVersionUpdate();
    }
    
}
