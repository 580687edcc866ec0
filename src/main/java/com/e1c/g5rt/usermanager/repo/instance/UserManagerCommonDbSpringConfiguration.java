/*
 * Builds a chain of Spring beans that all carry the UserManagerDs qualifier: the DataSource from
 * the UserManagerDs database worker, a transaction manager over it, and a transaction template
 * over that manager. Each bean takes its input only through the qualifier, so other unqualified
 * DataSource beans in the context are not picked up.
 */
package com.e1c.g5rt.usermanager.repo.instance;

import javax.sql.DataSource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionOperations;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Общая конфигурация для использования базы данных usermanager в компонентах usermanager.
 */
@Configuration("UserManager.UserManagerCommonDbSpringConfiguration")
public class UserManagerCommonDbSpringConfiguration {

	@Bean(name = "UserManager.DataSource")
	@UserManagerDs
	DataSource userManagerDs(@UserManagerDs IDatabaseWorker databaseWorker) {
		// The worker may cache or recompute the DataSource, and this bean keeps whatever it
		// returns when the bean is created.
		return databaseWorker.dataSource();
	}

	@Bean(name = "UserManager.PlatformTransactionManager")
	@UserManagerDs
	PlatformTransactionManager userManagerTxManager(@UserManagerDs DataSource dataSource) {
		return new DataSourceTransactionManager(dataSource);
	}

	@Bean(name = "UserManager.TransactionTemplate")
	@UserManagerDs
	TransactionOperations userManagerTxTemplate(
			@UserManagerDs PlatformTransactionManager transactionManager) {
		return new TransactionTemplate(transactionManager);
	}
}
