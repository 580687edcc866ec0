package com.e1c.g5rt.usermanager.repo.config;

/**
 * Вид внешней СУБД. Константы названы так же, как в DbType модуля repo.instance.
 */
public enum DatabaseType {
	POSTGRES,
	SQL_SERVER
}
