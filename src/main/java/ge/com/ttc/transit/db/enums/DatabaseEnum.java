/*
 * Holds the fixed strings for local database setup: file names, remote addresses for the download
 * and version check, and archive and data folder paths.
 */
package ge.com.ttc.transit.db.enums;

public enum DatabaseEnum {
    DB_NAME("ttc_dbm.db"),
    DB_DOWNLOAD("http://mobile-data.example/mobapp/data-"),
    DB_CHECK("http://mobile-data.example/mobapp/version"),
    DB_INTERNAL_NAME("ttc_internal.db"),
    DB_ZIP_LOCATION("/archive/"),
    DATA_FILES_LOCATION("/databases/"),
    ZIP_NAME("archive.zip");

    private final String name;

    DatabaseEnum(final String name)
    {
        this.name = name;
    }

    /**
     * Returns the string given at construction, not the constant's own name.
     */
    public String getName()
    {
        return this.name;
    }
}
