package com.e1c.g5rt.usermanager.dbms.upgrade;

import com.e1c.g5rt.usermanager.dbms.jdbc.IExtendedJdbcOperations;
import com.e1c.g5rt.usermanager.dbms.query.IQueryLoader;

import org.springframework.transaction.support.TransactionOperations;

/**
 * Создаёт службу версионирования БД.
 */
public final class DatabaseUpgradeServiceFactory {

	private DatabaseUpgradeServiceFactory() {
	}

	/**
	 * @param databaseName имя БД для журнала и сообщений
	 * @param queryLoader загрузчик запросов обновлений
	 * @param jdbcOperations операции над БД
	 * @param transactionOperations транзакции той же БД
	 * @return служба версионирования
	 */
	public static IDatabaseUpgradeService create(String databaseName,
												 IQueryLoader queryLoader,
												 IExtendedJdbcOperations jdbcOperations,
												 TransactionOperations transactionOperations) {
		return new DatabaseUpgradeService(databaseName, queryLoader, jdbcOperations, transactionOperations);
	}
}
