/*
 * Ties QueryBackportPatch to the H2 variant by passing the query name together with this class.
 */
package com.e1c.g5rt.usermanager.repo.instance.h2.backport;

import com.e1c.g5rt.usermanager.repo.instance.backport.QueryBackportPatch;

final class H2QueryBackportPatch extends QueryBackportPatch {
    
    H2QueryBackportPatch(String queryName) {
        super(queryName, H2QueryBackportPatch.class);
    }
    
}
