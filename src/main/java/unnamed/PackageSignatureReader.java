/*
 * Returns the signatures a PackageManager reports for a named package.
 */
package unnamed;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

public final class PackageSignatureReader {
  public final Signature[] getSignatures(PackageManager packageManager, String packageName)
      throws PackageManager.NameNotFoundException {
    PackageInfo packageInfo =
        packageManager.getPackageInfo(
            packageName, PackageManager.GET_SIGNATURES);
    // GET_SIGNATURES asks for this array to be filled; an unknown package makes getPackageInfo
    // throw NameNotFoundException.
    return packageInfo.signatures;
  }

  public PackageSignatureReader(int i) {
  }
}
