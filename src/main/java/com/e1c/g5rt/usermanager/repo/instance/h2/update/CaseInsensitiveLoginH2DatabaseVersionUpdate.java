/*
 * Supplies the H2 update step for database version 18, returning the update produced by
 * DatabaseVersionUpdate.skip() rather than any work of its own.
 */
package com.e1c.g5rt.usermanager.repo.instance.h2.update;

import com.e1c.g5rt.usermanager.dbms.upgrade.DatabaseVersionUpdate;
import com.e1c.g5rt.usermanager.repo.instance.IDatabaseVersionUpdateSupplier;

public final class CaseInsensitiveLoginH2DatabaseVersionUpdate
        implements IDatabaseVersionUpdateSupplier
{

    @Override
    public int version()
    {
        return 18;
    }

    @Override
    public DatabaseVersionUpdate get()
    {
        return DatabaseVersionUpdate.skip();
    }

}
