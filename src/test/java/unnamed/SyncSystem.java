package unnamed;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import org.robolectric.shadows.ShadowContentResolver;
import standin.DriveStandIn;

/**
 * The system's part of a Drive sync under Robolectric, which records sync requests and runs none:
 * a Google account on the device that granted the Drive scope, the adapter pointed at the Drive
 * replacement, and one adapter run for the sync the app requested.
 */
public final class SyncSystem {
  public static final String ACCOUNT_NAME = "player@example.com";

  private SyncSystem() {}

  public static void setUp(Context context, DriveStandIn drive) {
    // Cleared so getInstance does not hand back an adapter built for an earlier test.
    GoogleDriveSyncAdapter.instance = null;
    Account account = new Account(ACCOUNT_NAME, "com.google");
    shadowOf(AccountManager.get(context)).addAccount(account);
    // The scope is built the way GoogleAccountCredential builds it, so GoogleAuthUtil.getToken
    // finds this token for the account.
    String scope = GoogleAccountCredential.usingOAuth2(context, Arrays.asList(GoogleDriveSyncAdapter.scopes)).getScope();
    AccountManager.get(context).setAuthToken(account, scope, "token");
    // commit, not apply, so the setting is written before the adapter reads it.
    context.getSharedPreferences("sync", Context.MODE_PRIVATE).edit().putString("driveUrl", drive.url()).commit();
  }

  /**
   * Runs the adapter once for the pending requests of a syncable account, as the system does: a
   * request that is not manual only with automatic sync on. Returns the extras run, or null.
   */
  public static Bundle runRequested(Context context) {
    Account account = SyncServiceConnection.ACCOUNT;
    String authority = SyncServiceConnection.AUTHORITY;
    ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, authority);
    // A syncable value of 0 means off and a negative one unknown; both skip the run.
    if (status == null || status.syncRequests == 0 || ContentResolver.getIsSyncable(account, authority) <= 0) {
      return null;
    }
    // Cleared before the automatic-sync check, so a request refused below is not run by a later
    // call either.
    status.syncRequests = 0;
    // A copy, so the adapter cannot change the recorded extras.
    Bundle extras = new Bundle(status.syncExtras);
    if (!extras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL) && !ContentResolver.getSyncAutomatically(account, authority)) {
      return null;
    }
    GoogleDriveSyncAdapter.getInstance(context).onPerformSync(account, extras, authority, null, new SyncResult());
    return extras;
  }

  /** The text of a save file, or null when there is none. */
  public static String local(File saves, String name) throws IOException {
    File file = new File(saves, name);
    return file.exists() ? new String(Files.readAllBytes(file.toPath()), UTF_8) : null;
  }

  /** The text of a file on the Drive replacement, or null when there is none. */
  public static String remote(DriveStandIn drive, String name) {
    byte[] data = drive.read(name);
    return data == null ? null : new String(data, UTF_8);
  }
}
