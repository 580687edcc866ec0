package com.e1c.g5rt.usermanager.repo.instance.postgres.backport;

import com.e1c.g5rt.usermanager.repo.instance.backport.QueryBackportPatch;

/**
 * Backport patch that runs a PostgreSQL query lying beside this class.
 */
final class PostgresQueryBackportPatch extends QueryBackportPatch
{
    PostgresQueryBackportPatch(final String queryName)
    {
        super(queryName, PostgresQueryBackportPatch.class);
    }
}
