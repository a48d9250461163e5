package unnamed;

/**
 * A file to upload or download: its Drive id (null for a new upload) and its name.
 */
public final class SyncFile {
    /**
     * A null id makes the upload create a new Drive file.
     */
    public final String id;
    public final String name;

    public SyncFile(String id, String name) {
        this.id = id;
        this.name = name;
    }
}
