package unnamed;

import android.net.Uri;

/**
 * A file picked by the user: its display name (e.g. "game.gba") and its uri.
 */
public final class RomSource {
    public final String name;
    public final Uri uri;

    public RomSource(String name, Uri uri) {
        this.name = name;
        this.uri = uri;
    }
}
