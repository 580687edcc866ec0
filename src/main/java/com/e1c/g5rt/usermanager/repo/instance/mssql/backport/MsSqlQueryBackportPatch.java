/*
 * Pairs a backport query name with MsSqlQueryBackportPatch.class and hands both to
 * QueryBackportPatch; each MS SQL backport supplier creates one.
 */
package com.e1c.g5rt.usermanager.repo.instance.mssql.backport;

import com.e1c.g5rt.usermanager.repo.instance.backport.QueryBackportPatch;

final class MsSqlQueryBackportPatch extends QueryBackportPatch
{
    MsSqlQueryBackportPatch(final String queryName)
    {
        super(queryName, MsSqlQueryBackportPatch.class);
    }
}
