package unnamed;

import android.net.Uri;
import android.os.Bundle;

/**
 * Collects data, flags and extras, then produces a Request through build.
 */
public interface RequestBuilder {
  Request build();

  void setData(Uri uri);

  void setFlags(int i);

  void setExtras(Bundle bundle);
}
