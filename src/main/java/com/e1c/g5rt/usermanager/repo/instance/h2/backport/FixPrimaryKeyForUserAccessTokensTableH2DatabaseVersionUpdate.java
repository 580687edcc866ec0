/*
 * Supplies the schema update for version 20 as a backport whose single patch runs the H2 query
 * named FixPrimaryKeyForUserAccessTokensTable. Each call to get builds a fresh
 * DatabaseVersionUpdate.
 */
package com.e1c.g5rt.usermanager.repo.instance.h2.backport;

import com.e1c.g5rt.usermanager.dbms.upgrade.DatabaseVersionUpdate;
import com.e1c.g5rt.usermanager.repo.instance.IDatabaseVersionUpdateSupplier;

public final class FixPrimaryKeyForUserAccessTokensTableH2DatabaseVersionUpdate
        implements IDatabaseVersionUpdateSupplier {
    
    @Override
    public int version() {
        return 20;
    }
    
    @Override
    public DatabaseVersionUpdate get() {
        return DatabaseVersionUpdate.backport()
                .addPatch(new H2QueryBackportPatch("FixPrimaryKeyForUserAccessTokensTable"));
    }
    
}
