package unnamed;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Resolves a picked uri (file: or content:) to its display name and opens it; both throw
 * IOException when the uri can no longer be read. Also hides the system bars of a game view.
 */
public final class UriResolver {

    /**
     * A file uri is named by its last path segment, a content uri by the provider's display name.
     */
    public static RomSource toRomSource(ContentResolver resolver, Uri uri) throws IOException {
        // A file uri needs no provider query. Its name is the last path segment, e.g.
        // ".../roms/a.gba" gives "a.gba".
        if ("file".equals(uri.getScheme())) {
            return new RomSource(new File(uri.getPath()).getName(), uri);
        }
        try (Cursor cursor = resolver.query(uri, new String[] {OpenableColumns.DISPLAY_NAME},
                null, null, null)) {
            // No row means the provider cannot name this uri any more.
            if (cursor == null || !cursor.moveToFirst()) {
                throw new IOException("Cannot resolve " + uri);
            }
            return new RomSource(cursor.getString(0), uri);
        } catch (SecurityException e) {
            // A lost uri grant shows up as SecurityException. It is wrapped so that callers only
            // handle IOException.
            throw new IOException(e);
        }
    }

    public static InputStream openInputStream(ContentResolver resolver, RomSource source)
            throws IOException {
        try {
            InputStream in = resolver.openInputStream(source.uri);
            // ContentResolver can return null instead of throwing, so that case is reported as
            // IOException too.
            if (in == null) {
                throw new IOException("Cannot open " + source.uri);
            }
            return in;
        } catch (SecurityException e) {
            throw new IOException(e);
        }
    }

    /**
     * Hides the status and navigation bars until swiped in, or shows them again.
     */
    public static void setImmersiveMode(View view, boolean immersive) {
        // The view's context must be an Activity, or this cast throws.
        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(((Activity) view.getContext()).getWindow(), view);
        if (immersive) {
            // A swipe shows the bars only for a while, and then they hide again.
            controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controller.hide(WindowInsetsCompat.Type.systemBars());
        } else {
            controller.show(WindowInsetsCompat.Type.systemBars());
        }
    }
}
