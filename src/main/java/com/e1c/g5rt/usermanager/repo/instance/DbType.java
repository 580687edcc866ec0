/*
 * Supported database kinds, selected through the usermanager.db.type property.
 */
package com.e1c.g5rt.usermanager.repo.instance;

public enum DbType {
	H2,
	POSTGRES,
	SQL_SERVER
}
