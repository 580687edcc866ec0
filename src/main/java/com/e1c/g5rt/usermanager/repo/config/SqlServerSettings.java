package com.e1c.g5rt.usermanager.repo.config;

/**
 * Параметры подключения к SQL Server.
 */
public class SqlServerSettings extends DatabaseSettings {

	private String instance;

	@Override
	public DatabaseType databaseType() {
		return DatabaseType.SQL_SERVER;
	}

	/**
	 * @return имя именованного экземпляра SQL Server или {@code null}
	 */
	public String getInstance() {
		return instance;
	}
}
