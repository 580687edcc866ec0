/*
 * Supplies the MS SQL schema update for version 20, where get() builds a backport
 * DatabaseVersionUpdate with one patch that runs the query FixPrimaryKeyForUserAccessTokensTable;
 * version() and get() together describe one step of the upgrade.
 */
package com.e1c.g5rt.usermanager.repo.instance.mssql.backport;

import com.e1c.g5rt.usermanager.dbms.upgrade.DatabaseVersionUpdate;
import com.e1c.g5rt.usermanager.repo.instance.IDatabaseVersionUpdateSupplier;

/**
 * Исправляет первичный ключ в таблице токенов доступа пользователей.
 */
public final class FixPrimaryKeyForUserAccessTokensTableMsSqlDatabaseVersionUpdate implements IDatabaseVersionUpdateSupplier
{
    @Override
    public int version()
    {
        return 20;
    }

    @Override
    public DatabaseVersionUpdate get()
    {
        return DatabaseVersionUpdate
            .backport()
            .addPatch(new MsSqlQueryBackportPatch("FixPrimaryKeyForUserAccessTokensTable"));
    }
}
