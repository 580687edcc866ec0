/*
 * Builds and parses the file names of H2 databases and their zipped backups. A backup name has the
 * form name-v.N.e1c.zip. isBackupFileFor recognises such names for a given database, and
 * getBackupVersion recovers N from them.
 */
package com.e1c.g5rt.usermanager.repo.instance.h2.management;

import com.e1c.annotations.Nonnull;

final class H2DatabaseFiles {
    
    private static final String H2_DB_FILE_EXT = ".mv.db";
    
    private static final String BACKUP_FILE_EXT = ".e1c.zip";
    
    private static final String V = "-v.";
    
    private H2DatabaseFiles() {
    }
    
    @Nonnull
    static String getDbFileName(final String databaseName) {
        if (databaseName == null || databaseName.isBlank()) {
            throw new IllegalArgumentException("databaseName must not be null or empty");
        }
        return databaseName + H2_DB_FILE_EXT;
    }
    
    @Nonnull
    static String getBackupFileName(final String databaseName, final int version) {
        if (databaseName == null || databaseName.isBlank()) {
            throw new IllegalArgumentException("databaseName must not be null or empty");
        }
        if (version < 0) {
            throw new IllegalArgumentException("version must not be negative");
        }
        // For the database usermanager and version 19, this yields usermanager-v.19.e1c.zip.
        return databaseName + V + version + BACKUP_FILE_EXT;
    }
    
    static boolean isBackupFileFor(final String filename, final String databaseName) {
        if (filename == null || filename.isBlank()) {
            throw new IllegalArgumentException("filename must not be null or empty");
        }
        if (databaseName == null || databaseName.isBlank()) {
            throw new IllegalArgumentException("databaseName must not be null or empty");
        }
        
        // Only the prefix and suffix are checked, so a name like usermanager-v.abc.e1c.zip still
        // matches. Its version then parses to Integer.MIN_VALUE.
        return filename.startsWith(databaseName + V) && filename.endsWith(BACKUP_FILE_EXT);
    }
    
    static int getBackupVersion(final String filename) {
        if (filename == null || filename.isBlank()) {
            throw new IllegalArgumentException("filename must not be null or empty");
        }
        String data = filename;
        final int toExt = data.length() - BACKUP_FILE_EXT.length();
        // The name must be longer than the extension, otherwise the result is Integer.MIN_VALUE.
        // The extension itself is not verified here.
        if (toExt < 1 || toExt >= data.length()) {
            return Integer.MIN_VALUE;
        }
        data = data.substring(0, toExt);
        // Trace for usermanager-v.19.e1c.zip: cutting the extension leaves usermanager-v.19, the
        // text after the last -v. starts at index 14, and parsing 19 returns 19.
        final int fromV = data.lastIndexOf(V) + V.length();
        if (fromV >= data.length()) {
            return Integer.MIN_VALUE;
        }
        data = data.substring(fromV);
        try {
            final int v = Integer.parseInt(data);
            // Negative or unparseable versions collapse to Integer.MIN_VALUE, which sorts below
            // every real version.
            return v >= 0 ? v : Integer.MIN_VALUE;
        } catch (final NumberFormatException ex) {
            return Integer.MIN_VALUE;
        }
    }
    
}
