package unnamed;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.IOException;
import java.io.InputStream;

/**
 * Resolves a picked uri to its display name and opens it; both throw IOException when the uri
 * can no longer be read.
 */
public final class UriResolver {

    public static RomSource toRomSource(ContentResolver resolver, Uri uri) throws IOException {
        try (Cursor cursor = resolver.query(uri, new String[] {OpenableColumns.DISPLAY_NAME},
                null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                throw new IOException("Cannot resolve " + uri);
            }
            return new RomSource(cursor.getString(0), uri);
        } catch (SecurityException e) {
            throw new IOException(e);
        }
    }

    public static InputStream openInputStream(ContentResolver resolver, RomSource source)
            throws IOException {
        try {
            InputStream in = resolver.openInputStream(source.uri);
            if (in == null) {
                throw new IOException("Cannot open " + source.uri);
            }
            return in;
        } catch (SecurityException e) {
            throw new IOException(e);
        }
    }
}
