/*
 * Robolectric tests that drive the sync features end to end: the Settings sync switch, the sync
 * status dialog, sync on game start and upload on save changes. Each test works against a
 * DriveStandIn started in setUp and handed to SyncSystem, and save files are written straight into
 * the save directory. Sync runs happen only when a test calls SyncSystem.runRequested, so each
 * test controls when a queued request executes. The main looper is idled by hand, and polled for
 * work that finishes off the main thread. Every activity opened through game() is finished and
 * destroyed in tearDown, before the drive stops.
 */
package com.zalvevik.gba;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceHeaderFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.TwoStatePreference;
import com.zalvevik.gba.settings.EmulatorSettings;
import com.zalvevik.gba.input.ChangeListener;
import com.zalvevik.gba.input.InputHandler;
import com.zalvevik.gba.settings.SyncStatusDialogActivity;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import standin.DriveStandIn;
import unnamed.GoogleDriveSyncAdapter;
import unnamed.SyncServiceConnection;
import unnamed.SyncSystem;

/** The sync jobs as the user meets them, against the Drive replacement on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostBitmap.class)
public class SyncTest {
  /**
   * Fixed modification time for remote files, so those writes do not depend on the clock.
   */
  private static final long T = 1_700_000_000_000L;

  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private final Application app = RuntimeEnvironment.getApplication();
  private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
  private final DriveStandIn drive = new DriveStandIn();
  private File saves;
  private EmulatorSettings settings;
  /**
   * Every controller made by game(), kept so tearDown can take each through finish, pause, stop
   * and destroy.
   */
  private final List<ActivityController<EmulatorActivity>> games = new ArrayList<>();

  @Before
  public void setUp() throws IOException {
    // Storage is reset before the save directory is looked up, and the drive is started before
    // SyncSystem.setUp receives it.
    TestStorage.reset();
    saves = StoragePaths.getSaveDir();
    drive.start();
    SyncSystem.setUp(app, drive);
  }

  @After
  public void tearDown() {
    for (ActivityController<EmulatorActivity> game : games) {
      // finish() comes before the lifecycle calls, so the activity is finishing when it is
      // destroyed.
      game.get().finish();
      game.pause().stop().destroy();
    }
    drive.stop();
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Polls up to 500 times, 10 ms apart (about five seconds), idling the main looper each time so
   * results posted from other threads get delivered; the final assertTrue fails the test if the
   * condition never held.
   */
  private static void await(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
      idle();
      Thread.sleep(10);
    }
    assertTrue(done.getAsBoolean());
  }

  /** The sync dialog on screen. */
  private static AlertDialog syncDialog() {
    // The most recently created dialog, which must still be showing; it is cast to the platform
    // AlertDialog, which is what the status screen's checks expect.
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    return dialog;
  }

  private static String message(AlertDialog dialog) {
    return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
  }

  /** Opens the game screen with a ROM file, as the ROM browser does. */
  private EmulatorActivity game() throws Exception {
    File rom = folder.newFile("Game.gba");
    Files.write(rom.toPath(), TestRoms.rom("AGME"));
    Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(rom), app, EmulatorActivity.class);
    // setup() takes the activity through create, start and resume, and window focus is then given
    // to it.
    ActivityController<EmulatorActivity> controller = Robolectric.buildActivity(EmulatorActivity.class, view).setup();
    games.add(controller);
    controller.windowFocusChanged(true);
    return controller.get();
  }

  /** Sync turned on as the Misc page leaves it, with the sync settings given on too. */
  private void syncOn(String... settings) {
    // commit() writes synchronously, so the switch and account are stored before the sync request
    // below is queued.
    SharedPreferences.Editor editor = prefs.edit().putBoolean("enableSyncNew", true)
        .putString("syncAccount", SyncSystem.ACCOUNT_NAME);
    for (String setting : settings) {
      editor.putBoolean(setting, true);
    }
    editor.commit();
    new SyncServiceConnection(app).requestSync(SyncSystem.ACCOUNT_NAME);
  }

  private void save(String name, String content) throws IOException {
    Files.write(new File(saves, name).toPath(), content.getBytes(UTF_8));
  }

  private String local(String name) throws IOException {
    return SyncSystem.local(saves, name);
  }

  private String remote(String name) {
    return SyncSystem.remote(drive, name);
  }

  /** Opens Settings > Misc and returns its sync switch. */
  private TwoStatePreference syncSwitch() {
    settings = Robolectric.buildActivity(EmulatorSettings.class).setup().get();
    PreferenceHeaderFragmentCompat main =
        (PreferenceHeaderFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.main);
    PreferenceFragmentCompat headers =
        (PreferenceFragmentCompat) main.getChildFragmentManager().findFragmentById(R.id.preferences_header);
    // Clicks the seventh header, which the javadoc says is the Misc page, then idles so the detail
    // fragment is attached before it is looked up.
    headers.getPreferenceScreen().getPreference(6).performClick();
    idle();
    PreferenceFragmentCompat misc =
        (PreferenceFragmentCompat) main.getChildFragmentManager().findFragmentById(R.id.preferences_detail);
    return misc.findPreference("enableSyncNew");
  }

  /** Waits for the started activity the Drive check leads to (it runs off the main thread). */
  private ShadowActivity.IntentForResult nextStarted() throws InterruptedException {
    // Same 500 × 10 ms polling as await, but it returns the first started-for-result intent
    // instead of a boolean.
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
    // Drops the token so that Drive access has to be granted through the flow below.
    AccountManager.get(app).invalidateAuthToken("com.google", "token");

    TwoStatePreference sync = syncSwitch();
    sync.performClick();
    // The switch stays off until both the account pick and the Drive grant succeed.
    assertFalse(sync.isChecked());
    ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
    // Only the component is compared, because the chooser intent's extras are not part of what the
    // test checks.
    assertEquals(AccountManager.newChooseAccountIntent(null, null, new String[] {"com.google"}, null, null, null,
        null).getComponent(), picker.intent.getComponent());
    shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK,
        new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, SyncSystem.ACCOUNT_NAME));
    idle();
    assertEquals(SyncSystem.ACCOUNT_NAME, prefs.getString("syncAccount", null));

    // The confirm dialog is the first child fragment of the Misc detail fragment.
    androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) ((DialogFragment) settings.getSupportFragmentManager()
        .findFragmentById(R.id.main).getChildFragmentManager().findFragmentById(R.id.preferences_detail)
        .getChildFragmentManager().getFragments().get(0)).requireDialog();
    confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ShadowActivity.IntentForResult grant = nextStarted();
    assertEquals(scope, grant.intent.getStringExtra(AccountManager.KEY_AUTH_TOKEN_LABEL));
    // The token is stored before the grant result arrives, so the sync started afterwards finds
    // it.
    AccountManager.get(app).setAuthToken(new android.accounts.Account(SyncSystem.ACCOUNT_NAME, "com.google"),
        scope, "token");
    shadowOf(settings).receiveResult(grant.intent, Activity.RESULT_OK, null);
    idle();

    assertTrue(sync.isChecked());
    Intent status = shadowOf(settings).getNextStartedActivity();
    assertEquals(SyncStatusDialogActivity.class.getName(), status.getComponent().getClassName());
    // recreate() simulates a rotation, and the fragment count checks that the dialog is not
    // duplicated.
    SyncStatusDialogActivity shown = Robolectric.buildActivity(SyncStatusDialogActivity.class, status).setup()
        .recreate().get();                                      // the screen turns: one dialog stays
    assertEquals(1, shown.getSupportFragmentManager().getFragments().size());
    assertEquals(app.getString(R.string.sync_status_waiting), message(syncDialog()));
    assertNotNull(SyncSystem.runRequested(app));
    idle();
    assertEquals("battery", remote("Game.sav"));
    assertEquals("state", remote("Game.ss1"));
    AlertDialog dialog = syncDialog();
    // The format arguments are downloads then uploads: here 0 downloaded and 2 uploaded (Game.sav
    // and Game.ss1).
    assertEquals(app.getString(R.string.sync_status_completed, 0, 2), message(dialog));
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    idle();
    assertTrue(shown.isFinishing());
  }

  @Test
  public void aSyncWithoutDriveAccessFailsNotifiesAndRetries() throws Exception {
    syncOn();
    save("Game.sav", "battery");
    Account google = new Account(SyncSystem.ACCOUNT_NAME, "com.google");
    AccountManager.get(app).invalidateAuthToken("com.google", "token");

    // The status screen must exist before the run so that it shows the failure.
    Robolectric.buildActivity(SyncStatusDialogActivity.class).setup();
    SyncSystem.runRequested(app);
    idle();
    AlertDialog dialog = syncDialog();
    assertEquals(app.getString(R.string.sync_status_failed), message(dialog));
    // The neutral button is the retry action, visible only after a failure.
    assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
    List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    assertEquals(app.getString(R.string.sync_failed_message_auth, SyncSystem.ACCOUNT_NAME),
        shown.get(0).extras.getString(Notification.EXTRA_TEXT));
    assertNull(remote("Game.sav"));

    // Access is restored before the retry, so the second run can upload.
    AccountManager.get(app).setAuthToken(google, "oauth2: " + GoogleDriveSyncAdapter.scopes[0], "token");
    dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
    // Retrying hides the button and queues a new request, which the next line runs.
    assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
    assertNotNull(SyncSystem.runRequested(app));
    idle();
    assertEquals(app.getString(R.string.sync_status_completed, 0, 1), message(dialog));
    assertEquals("battery", remote("Game.sav"));
  }

  @Test
  public void syncOnStartDownloadsOnlyThenLoadsTheGame() throws Exception {
    save("Game.sav", "old battery");
    syncOn("syncOnStart");
    // Consumes the request queued by syncOn, so the next request comes from opening the game.
    SyncSystem.runRequested(app);
    // The remote copy is dated a minute ahead, so it is newer than the local Game.sav and wins.
    drive.write("Game.sav", "battery from another device".getBytes(UTF_8), System.currentTimeMillis() + 60_000);
    save("Game.ss2", "new state here");

    EmulatorActivity activity = game();
    idle();
    // With sync on start, no console is running while the sync is still pending.
    assertNull(activity.link.activeConsole);
    assertTrue(SyncSystem.runRequested(app).getBoolean("downloadOnly"));
    idle();
    assertEquals("battery from another device", local("Game.sav"));
    // Game.ss2 exists only locally, but a download-only run never sends it: the result is 1
    // download and 0 uploads.
    assertNull(remote("Game.ss2"));
    AlertDialog dialog = syncDialog();
    assertEquals(app.getString(R.string.sync_status_completed, 1, 0), message(dialog));
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    // The game loads only after the dialog is closed.
    await(() -> activity.link.activeConsole != null);
  }

  @Test
  public void theGameLoadsWhenTheSyncOnStartFails() throws Exception {
    syncOn("syncOnStart");
    // The first run clears syncOn's request; the token is then dropped so the run triggered by
    // opening the game fails.
    SyncSystem.runRequested(app);
    AccountManager.get(app).invalidateAuthToken("com.google", "token");
    EmulatorActivity activity = game();
    SyncSystem.runRequested(app);
    idle();
    AlertDialog dialog = syncDialog();
    assertEquals(app.getString(R.string.sync_status_failed), message(dialog));
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    // A failed start sync still lets the game load once the dialog is dismissed.
    await(() -> activity.link.activeConsole != null);
  }

  @Test
  public void batteryAndStateSavesAreUploadedOnly() throws Exception {
    syncOn("syncOnChanges");
    SyncSystem.runRequested(app);
    EmulatorActivity activity = game();
    await(() -> activity.link.activeConsole != null);
    // Waits for rendered frames so the emulator is running before input is injected.
    HostSurface.attach(activity.surfaceView).awaitFrames(2, 5000);
    TestKeys keys = new TestKeys();
    activity.addInputHandler(keys);

    keys.press(0x8);
    // The key press leads to a sync request through the content resolver, which is polled until
    // one is recorded.
    await(() -> ShadowContentResolver.getStatus(SyncServiceConnection.ACCOUNT, SyncServiceConnection.AUTHORITY).syncRequests > 0);
    keys.press(0);
    // The run is upload-only, and the remote battery save must match the local file in size.
    assertTrue(SyncSystem.runRequested(app).getBoolean("upload"));
    assertEquals(new File(saves, "Game.sav").length(), drive.read("Game.sav").length);

    // A remote-only file added before the next upload must never be pulled down by it.
    drive.write("Other.sav", "other".getBytes(UTF_8), T);
    keys.press(0x20000);
    keys.press(0);
    assertTrue(SyncSystem.runRequested(app).getBoolean("upload"));
    // The second key press produces the slot 0 save state, which must reach the drive.
    assertNotNull(drive.read(SaveSlotsActivity.getSaveStateFile("Game", 0).getName()));
    assertNull(local("Other.sav"));
  }

  @Test
  public void disablingSyncDropsTheAccountAndStopsSyncing() throws IOException {
    // Sync is set up as on, just as syncOn does it, but without running anything first.
    prefs.edit().putBoolean("enableSyncNew", true).putString("syncAccount", SyncSystem.ACCOUNT_NAME).commit();
    new SyncServiceConnection(app).requestSync(SyncSystem.ACCOUNT_NAME);
    save("Game.sav", "battery");

    TwoStatePreference sync = syncSwitch();
    assertTrue(sync.isChecked());
    sync.performClick();
    assertFalse(sync.isChecked());
    // Turning the switch off clears the stored account and removes the pending request, so the
    // count drops to 0.
    assertNull(prefs.getString("syncAccount", null));
    assertEquals(0, ShadowContentResolver.getStatus(SyncServiceConnection.ACCOUNT, SyncServiceConnection.AUTHORITY).syncRequests);

    Bundle upload = new Bundle();
    upload.putBoolean("upload", true);
    // An explicit upload request still gets handed to the adapter (runRequested returns its
    // extras), but with sync off nothing reaches the drive.
    ContentResolver.requestSync(SyncServiceConnection.ACCOUNT, SyncServiceConnection.AUTHORITY, upload);
    assertNotNull(SyncSystem.runRequested(app));
    assertNull(remote("Game.sav"));
  }
}
