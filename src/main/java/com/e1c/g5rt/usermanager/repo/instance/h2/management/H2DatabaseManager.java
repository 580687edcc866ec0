/*
 * Manages H2 database files kept under the instance data directory, at data/component/db. Every
 * public method trims and lowercases the database name through validateDatabaseName before
 * building paths, so names that differ only in case map to the same files. Creation opens and
 * closes one connection on a URL that lets H2 create the file, while the URL handed to callers
 * adds IFEXISTS=TRUE. Restore picks the backup with the highest version, replaces the live file
 * with the unzipped content and then removes all backups of that name. If a backup cannot be
 * deleted, it requests a runtime shutdown.
 */
package com.e1c.g5rt.usermanager.repo.instance.h2.management;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.chassis.app.instance.api.IInstance;
import com.e1c.chassis.app.runtime.api.IRuntime;
import com.e1c.chassis.app.runtime.api.ShutdownRequest;
import com.e1c.chassis.gears.bytesize.ByteSize;
import com.e1c.chassis.gears.io.FileUtil;
import com.e1c.chassis.gears.io.ZipUtil;
import com.e1c.g5rt.usermanager.repo.instance.h2.IH2DatabaseManager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.time.Duration;
import java.util.Comparator;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("UserManager.H2DatabaseManager")
class H2DatabaseManager implements IH2DatabaseManager {
    
    /**
     * Name of the subdirectory under each component directory that holds the database and its
     * backups.
     */
    private static final String DB_DIR = "db";
    
    private final Logger logger = LoggerFactory.getLogger(H2DatabaseManager.class);
    
    @Autowired
    private IInstance instance;
    
    @Autowired
    private IRuntime runtime;
    
    @Override
    public void createEmptyDatabase(final String component, final String databaseName) {
        // Null or empty arguments are rejected here, and validateDatabaseName then adds its own
        // length rule on the trimmed name.
        if (component == null || component.isEmpty()) {
            throw new IllegalArgumentException("component must not be null or empty");
        }
        
        if (databaseName == null || databaseName.isEmpty()) {
            throw new IllegalArgumentException("databaseName must not be null or empty");
        }
        
        final String dbName = validateDatabaseName(databaseName);
        
        if (databaseExist(component, dbName)) {
            return;
        }
        
        try {
            // This URL lacks IFEXISTS, so H2 creates the database file on connect. Closing the
            // connection immediately leaves just the empty database.
            DriverManager.getConnection(h2url(component, dbName)).close();
        } catch (final SQLException ex) {
            throw new IllegalStateException("Cannot create H2 database " + component + '/' + dbName, ex);
        }
    }
    
    @Override
    @Nonnull
    public String databaseJdbcUrl(final String component, final String databaseName) {
        if (component == null || component.isEmpty()) {
            throw new IllegalArgumentException("component must not be null or empty");
        }
        
        if (databaseName == null || databaseName.isEmpty()) {
            throw new IllegalArgumentException("databaseName must not be null or empty");
        }
        
        final String dbName = validateDatabaseName(databaseName);
        // IFEXISTS=TRUE makes H2 refuse to connect when the file is missing instead of creating a
        // new empty database, so createEmptyDatabase must run first.
        return h2url(component, dbName) + ";IFEXISTS=TRUE";
    }
    
    @Override
    @Nonnull
    public Path databaseBackupPath(final String component, final String databaseName, final int version) {
        if (component == null || component.isEmpty()) {
            throw new IllegalArgumentException("component must not be null or empty");
        }
        
        if (databaseName == null || databaseName.isEmpty()) {
            throw new IllegalArgumentException("databaseName must not be null or empty");
        }
        
        final String dbName = validateDatabaseName(databaseName);
        
        if (version < 0) {
            throw new IllegalArgumentException("database version must not be negative");
        }
        
        // Example: component usermanager, name UserManager and version 19 give
        // data/usermanager/db/usermanager-v.19.e1c.zip as an absolute path.
        return databaseDir(component)
                .resolve(H2DatabaseFiles.getBackupFileName(dbName, version))
                .toAbsolutePath();
    }
    
    @Override
    public boolean enoughDiskSpaceForBackup(final String component, final String databaseName) {
        try {
            // Files.size throws an IOException if the database file does not exist yet, and this
            // surfaces as UncheckedIOException.
            final Path dbFile = databaseFile(component, validateDatabaseName(databaseName));
            
            // Check if the free space on the disk is greater than three times the database size
            final ByteSize expected = ByteSize.fromBytes(BigInteger.valueOf(Files.size(dbFile))).multiply(3);
            final ByteSize free = ByteSize.fromBytes(
                    BigInteger.valueOf(Files.getFileStore(dbFile).getUsableSpace()));
            // The comparison is strictly greater: a 100 MB database needs more than 300 MB of
            // usable space, so exactly 300 MB returns false.
            return free.compareTo(expected) > 0;
        } catch (final IOException io) {
            throw new UncheckedIOException(io);
        }
    }
    
    @Override
    public void restoreDatabase(final String component, final String databaseName) {
        try {
            final String dbName = validateDatabaseName(databaseName);
            final Path latestBackup = findLatestBackup(component, dbName);
            // Finding no backup, or no db directory at all, is not an error, and the live database
            // is left as it is.
            if (latestBackup == null) {
                logger.debug("No backup found for database {}/{}. Nothing to restore.", component, databaseName);
                return;
            }
            
            logger.info("Found backup for database {}/{}, restoring from {}",
                    component, databaseName, latestBackup.getFileName());
            
            // The live file is removed before unzipping so that the unzipped content takes its
            // place.
            FileUtil.delete(databaseFile(component, dbName), 5, Duration.ofMillis(300));
            ZipUtil.unzip(latestBackup.toFile(), databaseDir(component).toFile());
            
            logger.info("Database {}/{} restored from backup {}", component, databaseName, latestBackup);
            
            // Backups are deleted only after a successful unzip. If anything before this point
            // throws, they remain and the restore can be attempted again.
            deleteBackups(component, dbName);
        } catch (final IOException io) {
            throw new UncheckedIOException(io);
        }
    }
    
    @Nullable
    private Path findLatestBackup(final String component, final String databaseName) throws IOException {
        try (Stream<Path> stream = Files.list(databaseDir(component))) {
            // Only regular files are considered, without following links. The one with the highest
            // parsed version wins, and names whose version cannot be parsed rank lowest.
            return stream.filter(path -> Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))
                    .filter(path -> H2DatabaseFiles.isBackupFileFor(path.getFileName().toString(), databaseName))
                    .max(Comparator.comparing(f -> H2DatabaseFiles.getBackupVersion(f.getFileName().toString())))
                    .orElse(null);
        } catch (final NoSuchFileException ex) {
            // A missing db directory means there can be no backups.
            return null;
        }
    }
    
    private void deleteBackups(final String component, final String databaseName) throws IOException {
        try (Stream<Path> stream = Files.list(databaseDir(component))) {
            // Unlike findLatestBackup, this does not require regular files. The listing is
            // collected into an array before any deletion starts.
            final Path[] files = stream.filter(
                    path -> H2DatabaseFiles.isBackupFileFor(path.getFileName().toString(), databaseName))
                    .toArray(Path[]::new);
            
            for (final Path file : files) {
                try {
                    logger.trace("Deleting backup {}", file);
                    FileUtil.delete(file, 5, Duration.ofMillis(300));
                } catch (final IOException io) {
                    final String message = "Cannot delete the backup file \"" + file + "\": " + io.getMessage()
                            + ". It may be used to restore database at next server startup and cause data loss.";
                    // A backup left behind could be restored at the next startup over newer data.
                    // So the runtime is asked to shut down before the error is rethrown to
                    // restoreDatabase, which wraps it as UncheckedIOException.
                    runtime.requestShutdown(ShutdownRequest.ofReason(message, null, "H2DatabaseManager"));
                    throw io;
                }
            }
        } catch (final NoSuchFileException ignored) {
            // No database directory, so there are no backups to delete
        }
    }
    
    @Nonnull
    private String validateDatabaseName(@Nonnull final String databaseName) {
        final String v = databaseName.trim();
        // The length limit applies after trimming: a name of exactly three characters passes and a
        // name of two does not. The result is lowercased, so the file name does not depend on the
        // caller's casing.
        if (v.length() < 3) {
            throw new IllegalArgumentException("Database name length must be greater than 3");
        }
        return v.toLowerCase();
    }
    
    @Nonnull
    private Path databaseDir(final String component) {
        return instance.getDataDirectory().resolve(component).resolve(DB_DIR);
    }
    
    @Nonnull
    private Path databaseFile(final String component, final String databaseName) {
        return databaseDir(component).resolve(H2DatabaseFiles.getDbFileName(databaseName));
    }
    
    private boolean databaseExist(final String component, final String databaseName) {
        return Files.isRegularFile(databaseFile(component, databaseName));
    }
    
    @Nonnull
    private String h2url(final String component, final String databaseName) {
        // The file URL points at dir/name without an extension. H2 adds its own file suffix, which
        // is why databaseFile looks for the .mv.db name.
        return "jdbc:h2:file:"
                + databaseDir(component).resolve(databaseName).toString()
                + ";JMX=FALSE"
                + ";DB_CLOSE_ON_EXIT=FALSE"
                + ";TRACE_LEVEL_FILE=4"
                + ";WRITE_DELAY=0";
    }
    
}
