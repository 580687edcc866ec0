/*
 * Spring condition that hands DbCondition the POSTGRES type;
 * UserManagerPostgresSpringConfiguration uses it to gate all its beans.
 */
package com.e1c.g5rt.usermanager.repo.instance.postgres;

import com.e1c.g5rt.usermanager.repo.instance.DbCondition;
import com.e1c.g5rt.usermanager.repo.instance.DbType;

final class PostgresCondition extends DbCondition
{
    PostgresCondition()
    {
        super(DbType.POSTGRES);
    }
}
