package unnamed;

import android.net.Uri;
import android.os.Bundle;

import androidx.core.view.ContentInfoCompat;

/**
 * Collects data, flags and extras, then produces a ContentInfoCompat through build.
 */
public interface RequestBuilder {
  ContentInfoCompat build();

  void setData(Uri uri);

  void setFlags(int flags);

  void setExtras(Bundle bundle);
}
