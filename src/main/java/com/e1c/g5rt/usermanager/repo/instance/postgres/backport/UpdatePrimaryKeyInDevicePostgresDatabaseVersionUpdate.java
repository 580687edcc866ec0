/*
 * Supplies database version 22 as a backport update with one patch that runs the
 * FixPrimaryKeyInDeviceTable query beside PostgresQueryBackportPatch.
 */
package com.e1c.g5rt.usermanager.repo.instance.postgres.backport;

import com.e1c.g5rt.usermanager.dbms.upgrade.DatabaseVersionUpdate;
import com.e1c.g5rt.usermanager.repo.instance.IDatabaseVersionUpdateSupplier;

/**
 * Исправляет первичный ключ в таблице устройств.
 */
public final class UpdatePrimaryKeyInDevicePostgresDatabaseVersionUpdate implements IDatabaseVersionUpdateSupplier
{
    @Override
    public int version()
    {
        // Plan key, so another supplier that returns 22 makes the plan reject the second one.
        return 22;
    }

    @Override
    public DatabaseVersionUpdate get()
    {
        // A database whose db_backport already lists this patch's id skips it.
        return DatabaseVersionUpdate
            .backport()
            .addPatch(new PostgresQueryBackportPatch("FixPrimaryKeyInDeviceTable"));
    }
}
