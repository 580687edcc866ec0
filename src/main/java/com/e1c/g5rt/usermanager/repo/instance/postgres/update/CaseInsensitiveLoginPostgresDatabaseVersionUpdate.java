/*
 * Pairs schema version 18 with an update of one patch, the query named
 * v18/CaseInsensitiveLoginPostgres, which the upgrade service resolves to SQL through a query
 * loader.
 */
package com.e1c.g5rt.usermanager.repo.instance.postgres.update;

import com.e1c.g5rt.usermanager.dbms.upgrade.DatabaseVersionUpdate;
import com.e1c.g5rt.usermanager.repo.instance.IDatabaseVersionUpdateSupplier;

public final class CaseInsensitiveLoginPostgresDatabaseVersionUpdate implements IDatabaseVersionUpdateSupplier
{
    @Override
    public int version()
    {
        return 18;
    }

    @Override
    public DatabaseVersionUpdate get()
    {
        return DatabaseVersionUpdate
            .create()
            .addPatch("v18/CaseInsensitiveLoginPostgres");
    }
}
