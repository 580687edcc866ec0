package com.e1c.g5rt.usermanager.repo.config;

/**
 * Раздел конфигурации "database".
 */
public class DatabaseConfig {

	private DatabaseSettings settings;

	/**
	 * @return параметры внешней СУБД или {@code null}, если используется встроенная БД H2
	 */
	public DatabaseSettings getSettings() {
		return settings;
	}
}
