/*
 * Holds the fixed component name and database name used for the user manager's H2 database.
 */
package com.e1c.g5rt.usermanager.repo.instance.h2;

public final class UserManagerH2DbConfig {
    
    public static final String COMPONENT_NAME = "usermanager";
    
    public static final String DATABASE_NAME = "usermanager";
    
    private UserManagerH2DbConfig() {
    }
    
}
