/*
 * Reads the database section of the shared configuration and publishes the chosen DBMS as the
 * property usermanager.db.type, in a mapping named dbms, for DbCondition subclasses to match.
 */
package com.e1c.g5rt.usermanager.repo.instance;

import com.e1c.annotations.Nonnull;
import com.e1c.chassis.app.config.spring.api.IConfigurationMapper;
import com.e1c.chassis.app.config.spring.api.IConfigurationReader;
import com.e1c.chassis.app.config.spring.api.MappedConfiguration;
import com.e1c.g5rt.usermanager.repo.config.DatabaseConfig;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Определяет в общем конфигурационном пространстве, какая СУБД используется для работы с БД приложения.
 */
final class UserManagerDbMapper implements IConfigurationMapper {

	@Nonnull
	@Override
	public List<MappedConfiguration> map(IConfigurationReader configurationLocator) {
		final DatabaseConfig dbConfig = configurationLocator.read("database", DatabaseConfig.class, true);
		final DbType dbType;
		// Without settings the database falls back to H2. Otherwise the configured type is
		// converted by enum constant name, so a name with no DbType counterpart makes valueOf
		// throw IllegalArgumentException.
		if (dbConfig.getSettings() == null) {
			dbType = DbType.H2;
		} else {
			dbType = DbType.valueOf(dbConfig.getSettings().databaseType().name());
		}

		return Collections.singletonList(
				MappedConfiguration.create("dbms", Map.of("usermanager.db.type", dbType))
		);
	}
}
