package com.e1c.g5rt.usermanager.repo.instance.h2;

import com.e1c.annotations.Nonnull;

import java.nio.file.Path;

/**
 * Maintains H2 database files and operations on them.
 */
public interface IH2DatabaseManager {
    
    /**
     * Creates empty H2 database if not exists.
     *
     * @param component the component that owns the database, not {@code null}
     * @param databaseName database file name without extension
     *
     * @throws IllegalArgumentException if arguments are invalid
     * @throws IllegalStateException if database creation is failed
     */
    void createEmptyDatabase(final String component, final String databaseName);
    
    /**
     * Builds JDBC url for the database.
     *
     * @param component the component that owns the database, not {@code null}
     * @param databaseName database file name without extension
     * @return JDBC url
     * @throws IllegalArgumentException if arguments are invalid
     */
    @Nonnull
    String databaseJdbcUrl(final String component, final String databaseName);
    
    /**
     * Builds absolute path for the database backup file for the specified version.
     *
     * @param component the component that owns the database, not {@code null}
     * @param databaseName database file name without extension
     * @param version databases version (scheme version)
     * @return the absolute path for the database backup file
     * @throws IllegalArgumentException if arguments are invalid
     */
    @Nonnull
    Path databaseBackupPath(final String component, final String databaseName, final int version);
    
    /**
     * Checks if there is enough free disk space in the directory for backup file.<br/>
     * The method tries to guess whether there is enough free disk space for backup by taking the size of database and
     * comparing it with the free space left.
     *
     * @param component the component that owns the database, not {@code null}
     * @param databaseName database file name without extension
     * @return whether there is enough free disk space
     * @throws IllegalArgumentException if arguments are invalid
     * @throws UncheckedIOException if cannot check disk space
     */
    boolean enoughDiskSpaceForBackup(final String component, final String databaseName);
    
    /**
     * Restores database from the latest backup file exists in the subsystem data directory.
     *
     * @param component the component that owns the database, not {@code null}
     * @param databaseName database file name without extension
     * @throws IllegalArgumentException if arguments are invalid
     * @throws UncheckedIOException if restore operation is failed
     */
    void restoreDatabase(final String component, final String databaseName);
    
}
