package com.zalvevik.gba;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceHeaderFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.TwoStatePreference;
import com.zalvevik.gba.settings.EmulatorSettings;
import com.zalvevik.gba.settings.SyncStatusDialogActivity;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import standin.DriveStandIn;
import unnamed.GoogleDriveSyncAdapter;
import unnamed.SyncServiceConnection;
import unnamed.SyncSystem;

/** The sync jobs as the user meets them, against the Drive replacement on loopback. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
  private final DriveStandIn drive = new DriveStandIn();
  private File saves;
  private EmulatorSettings settings;

  @Before
  public void setUp() throws IOException {
    TestStorage.reset();
    saves = StoragePaths.getSaveDir();
    drive.start();
    SyncSystem.setUp(app, drive);
  }

  @After
  public void tearDown() {
    drive.stop();
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void save(String name, String content) throws IOException {
    Files.write(new File(saves, name).toPath(), content.getBytes(UTF_8));
  }

  private String remote(String name) {
    byte[] data = drive.read(name);
    return data == null ? null : new String(data, UTF_8);
  }

  /** Opens Settings > Misc and returns its sync switch. */
  private TwoStatePreference syncSwitch() {
    settings = Robolectric.buildActivity(EmulatorSettings.class).setup().get();
    PreferenceHeaderFragmentCompat main =
        (PreferenceHeaderFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.main);
    PreferenceFragmentCompat headers =
        (PreferenceFragmentCompat) main.getChildFragmentManager().findFragmentById(R.id.preferences_header);
    headers.getPreferenceScreen().getPreference(6).performClick();
    idle();
    PreferenceFragmentCompat misc =
        (PreferenceFragmentCompat) main.getChildFragmentManager().findFragmentById(R.id.preferences_detail);
    return misc.findPreference("enableSyncNew");
  }

  /** Waits for the started activity the Drive check leads to (it runs off the main thread). */
  private ShadowActivity.IntentForResult nextStarted() throws InterruptedException {
    for (int i = 0; i < 500; i++) {
      idle();
      ShadowActivity.IntentForResult next = shadowOf(settings).getNextStartedActivityForResult();
      if (next != null) {
        return next;
      }
      Thread.sleep(10);
    }
    throw new AssertionError("nothing started");
  }

  @Test
  public void enablingSyncPicksTheAccountAsksForDriveAndSyncs() throws Exception {
    save("Game.sav", "battery");
    save("Game.ss1", "state");
    String scope = "oauth2: " + GoogleDriveSyncAdapter.scopes[0];
    AccountManager.get(app).invalidateAuthToken("com.google", "token");

    TwoStatePreference sync = syncSwitch();
    sync.performClick();
    assertFalse(sync.isChecked());
    ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
    assertEquals(AccountManager.newChooseAccountIntent(null, null, new String[] {"com.google"}, null, null, null,
        null).getComponent(), picker.intent.getComponent());
    shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK,
        new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, SyncSystem.ACCOUNT_NAME));
    idle();
    assertEquals(SyncSystem.ACCOUNT_NAME, prefs.getString("syncAccount", null));

    AlertDialog confirm = (AlertDialog) ((DialogFragment) settings.getSupportFragmentManager()
        .findFragmentById(R.id.main).getChildFragmentManager().findFragmentById(R.id.preferences_detail)
        .getChildFragmentManager().getFragments().get(0)).requireDialog();
    confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ShadowActivity.IntentForResult grant = nextStarted();
    assertEquals(scope, grant.intent.getStringExtra(AccountManager.KEY_AUTH_TOKEN_LABEL));
    AccountManager.get(app).setAuthToken(new android.accounts.Account(SyncSystem.ACCOUNT_NAME, "com.google"),
        scope, "token");
    shadowOf(settings).receiveResult(grant.intent, Activity.RESULT_OK, null);
    idle();

    assertTrue(sync.isChecked());
    assertEquals(SyncStatusDialogActivity.class.getName(),
        shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    assertNotNull(SyncSystem.runRequested(app));
    assertEquals("battery", remote("Game.sav"));
    assertEquals("state", remote("Game.ss1"));
  }

  @Test
  public void disablingSyncDropsTheAccountAndStopsSyncing() throws IOException {
    prefs.edit().putBoolean("enableSyncNew", true).putString("syncAccount", SyncSystem.ACCOUNT_NAME).commit();
    new SyncServiceConnection(app).requestSync(SyncSystem.ACCOUNT_NAME);
    save("Game.sav", "battery");

    TwoStatePreference sync = syncSwitch();
    assertTrue(sync.isChecked());
    sync.performClick();
    assertFalse(sync.isChecked());
    assertNull(prefs.getString("syncAccount", null));
    assertEquals(0, ShadowContentResolver.getStatus(SyncServiceConnection.ACCOUNT, SyncServiceConnection.AUTHORITY).syncRequests);

    Bundle upload = new Bundle();
    upload.putBoolean("upload", true);
    ContentResolver.requestSync(SyncServiceConnection.ACCOUNT, SyncServiceConnection.AUTHORITY, upload);
    assertNotNull(SyncSystem.runRequested(app));
    assertNull(remote("Game.sav"));
  }
}
