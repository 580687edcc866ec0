/*
 * Supplies the MS SQL schema update for version 19, where get() builds a backport
 * DatabaseVersionUpdate carrying one patch that runs the query named CreateIndexOnUserTable
 * through MsSqlQueryBackportPatch.
 */
package com.e1c.g5rt.usermanager.repo.instance.mssql.backport;

import com.e1c.g5rt.usermanager.dbms.upgrade.DatabaseVersionUpdate;
import com.e1c.g5rt.usermanager.repo.instance.IDatabaseVersionUpdateSupplier;

/**
 * Создаёт индекс в таблице пользователей.
 */
public final class CreateIndexOnUserTableMsSqlDatabaseVersionUpdate implements IDatabaseVersionUpdateSupplier
{
    @Override
    public int version()
    {
        return 19;
    }

    @Override
    public DatabaseVersionUpdate get()
    {
        return DatabaseVersionUpdate
            .backport()
            .addPatch(new MsSqlQueryBackportPatch("CreateIndexOnUserTable"));
    }
}
