/*
 * Supplies database version 21 as a backport update with one patch that runs the
 * CreateIndexOnDeviceTable query beside PostgresQueryBackportPatch.
 */
package com.e1c.g5rt.usermanager.repo.instance.postgres.backport;

import com.e1c.g5rt.usermanager.dbms.upgrade.DatabaseVersionUpdate;
import com.e1c.g5rt.usermanager.repo.instance.IDatabaseVersionUpdateSupplier;

/**
 * Создаёт индекс в таблице устройств.
 */
public final class CreateIndexOnDeviceTablePostgresDatabaseVersionUpdate implements IDatabaseVersionUpdateSupplier
{
    @Override
    public int version()
    {
        // Plan key, so another supplier that returns 21 makes the plan reject the second one.
        return 21;
    }

    @Override
    public DatabaseVersionUpdate get()
    {
        // A database whose db_backport already lists this patch's id skips it.
        return DatabaseVersionUpdate
            .backport()
            .addPatch(new PostgresQueryBackportPatch("CreateIndexOnDeviceTable"));
    }
}
