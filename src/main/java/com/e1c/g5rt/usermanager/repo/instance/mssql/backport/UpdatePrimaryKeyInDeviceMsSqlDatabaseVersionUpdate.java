/*
 * Supplies the MS SQL schema update for version 22, where get() builds a backport
 * DatabaseVersionUpdate with one patch running the query FixPrimaryKeyInDeviceTable, a name that
 * differs from this class's own.
 */
package com.e1c.g5rt.usermanager.repo.instance.mssql.backport;

import com.e1c.g5rt.usermanager.dbms.upgrade.DatabaseVersionUpdate;
import com.e1c.g5rt.usermanager.repo.instance.IDatabaseVersionUpdateSupplier;

/**
 * Исправляет первичный ключ в таблице устройств.
 */
public final class UpdatePrimaryKeyInDeviceMsSqlDatabaseVersionUpdate implements IDatabaseVersionUpdateSupplier
{
    @Override
    public int version()
    {
        return 22;
    }

    @Override
    public DatabaseVersionUpdate get()
    {
        return DatabaseVersionUpdate
            .backport()
            .addPatch(new MsSqlQueryBackportPatch("FixPrimaryKeyInDeviceTable"));
    }
}
