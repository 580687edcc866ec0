/*
 * Spring condition that hands the SQL Server database type to the shared DbCondition base.
 */
package com.e1c.g5rt.usermanager.repo.instance.mssql;

import com.e1c.g5rt.usermanager.repo.instance.DbCondition;
import com.e1c.g5rt.usermanager.repo.instance.DbType;

final class MsSqlCondition
        extends DbCondition
{

    MsSqlCondition()
    {
        super(DbType.SQL_SERVER);
    }

}
