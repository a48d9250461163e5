/*
 * Abstracts one clipboard item, exposing its description, content and URIs, plus a release hook
 * for implementers.
 */
package unnamed;

import android.content.ClipDescription;
import android.net.Uri;

public interface ClipboardContent {
    public ClipDescription getClipDescription(
    );

    public Object getContent(
    );

    public Uri getContentUri(
    );

    public Uri getLinkUri(
    );

    public void release(
    );
}
