package com.e1c.g5rt.usermanager.repo.instance.h2;

import com.e1c.g5rt.usermanager.repo.instance.DbCondition;
import com.e1c.g5rt.usermanager.repo.instance.DbType;

/**
 * Условие применения компонента в случае если используется БД Н2
 */
final class H2Condition extends DbCondition {

	/**
	 * Enables H2-only beans when usermanager.db.type resolves to H2.
	 */
	H2Condition() {
		super(DbType.H2);
	}

}
