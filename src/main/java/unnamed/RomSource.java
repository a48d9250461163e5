package unnamed;

import android.net.Uri;

/**
 * A file chosen by uri, with its display name (e.g. "game.gba").
 */
public final class RomSource {
    /**
     * name is for display; uri is what gets opened.
     */
    public final String name;
    public final Uri uri;

    public RomSource(String name, Uri uri) {
        this.name = name;
        this.uri = uri;
    }
}
