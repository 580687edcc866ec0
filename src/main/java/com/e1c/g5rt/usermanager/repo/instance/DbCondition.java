/*
 * Spring condition that passes only when the required property usermanager.db.type equals the
 * DbType given by the subclass constructor. If the property is missing or cannot be converted,
 * matches throws instead of returning false.
 */
package com.e1c.g5rt.usermanager.repo.instance;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * Abstract class for application conditions depending on USERMANAGER_DB_TYPE environment
 *
 */
public abstract class DbCondition implements Condition {

	private final DbType databaseType;

	protected DbCondition(DbType databaseType) {
		this.databaseType = databaseType;
	}

	@Override
	public boolean matches(ConditionContext conditionContext, AnnotatedTypeMetadata annotatedTypeMetadata) {
		DbType dbValue = conditionContext.getEnvironment()
				.getRequiredProperty("usermanager.db.type", DbType.class);
		return this.databaseType == dbValue;
	}
}
