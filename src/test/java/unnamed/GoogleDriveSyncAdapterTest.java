/*
 * Runs GoogleDriveSyncAdapter's onPerformSync against a DriveStandIn drive and checks that the
 * save folder and the drive mirror each other. Edits on either side are set up with explicit
 * modification times. Each sync's result code is taken from the last message sent to a Messenger
 * registered as a client. The tests show that the newer side wins a conflict, that remote renames
 * and trashing reach the local folder, and that a local delete does not reach the drive.
 */
package unnamed;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import androidx.preference.PreferenceManager;
import com.zalvevik.gba.StoragePaths;
import com.zalvevik.gba.TestStorage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.DriveStandIn;

@RunWith(RobolectricTestRunner.class)
public class GoogleDriveSyncAdapterTest {
  /**
   * This is the base time in milliseconds; edits are placed at offsets of 30_000 to 100_000 ms
   * after it.
   */
  private static final long T = 1_700_000_000_000L;

  private final Context app = RuntimeEnvironment.getApplication();
  private final DriveStandIn drive = new DriveStandIn();
  private final List<Message> messages = new ArrayList<>();
  private File saves;

  @Before
  public void setUp() throws IOException {
    TestStorage.reset();
    saves = StoragePaths.getSaveDir();
    drive.start();
    SyncSystem.setUp(app, drive);
    // The adapter syncs only for the account named in "syncAccount".
    PreferenceManager.getDefaultSharedPreferences(app).edit().putString("syncAccount", SyncSystem.ACCOUNT_NAME).commit();
    // Each message is copied with Message.obtain because the looper recycles the original once the
    // handler returns.
    GoogleDriveSyncAdapter.getInstance(app).registerClient(new Messenger(new Handler(Looper.getMainLooper(), m -> messages.add(Message.obtain(m)))));
  }

  @After
  public void tearDown() {
    drive.stop();
  }

  /** Runs one sync with no flags; returns the result code the clients got. */
  private int sync() {
    messages.clear();
    GoogleDriveSyncAdapter.getInstance(app).onPerformSync(SyncServiceConnection.ACCOUNT, new Bundle(),
        SyncServiceConnection.AUTHORITY, null, new SyncResult());
    // Idling delivers the messages the sync posted to the main looper before they are read.
    shadowOf(Looper.getMainLooper()).idle();
    // Every test expects 0 as the code.
    Message last = messages.get(messages.size() - 1);
    assertEquals(GoogleDriveSyncAdapter.SYNC_THREAD_FINISHED, last.what);
    return last.arg1;
  }

  private void save(String name, String content, long time) throws IOException {
    File file = new File(saves, name);
    Files.write(file.toPath(), content.getBytes(UTF_8));
    // The modification time decides which side is newer.
    file.setLastModified(time);
  }

  private String local(String name) throws IOException {
    return SyncSystem.local(saves, name);
  }

  private String remote(String name) {
    return SyncSystem.remote(drive, name);
  }

  @Test
  public void mirrorsTheSaveFolderBothWays() throws IOException {
    save("Game.sav", "battery", T);
    save("Game.ss1", "state", T);
    save("Old.sav", "old", T);
    assertEquals(0, sync());
    assertEquals("battery", remote("Game.sav"));
    assertEquals("state", remote("Game.ss1"));
    assertEquals("old", remote("Old.sav"));

    // The local edit is newer than the first sync, the drive gains a new file, renames one and
    // trashes another.
    save("Game.sav", "battery 2", T + 60_000);
    drive.write("Other.sav", "other".getBytes(UTF_8), T + 30_000);
    drive.rename("Game.ss1", "Game.ss2");
    drive.trash("Old.sav");
    assertEquals(0, sync());
    assertEquals("battery 2", remote("Game.sav"));
    assertEquals("other", local("Other.sav"));
    // The downloaded file takes the drive's time rather than the download time.
    assertEquals(T + 30_000, new File(saves, "Other.sav").lastModified());
    assertEquals("state", local("Game.ss2"));
    assertNull(local("Game.ss1"));
    assertNull(local("Old.sav"));
    assertNull(remote("Old.sav"));
  }

  @Test
  public void theNewerSideOfAChangedFileWins() throws IOException {
    save("A.sav", "a", T);
    save("B.sav", "b", T);
    assertEquals(0, sync());

    // A is newer locally (T+100_000 against T+50_000) and B is newer on the drive, so each side
    // wins one file.
    save("A.sav", "local a", T + 100_000);
    drive.write("A.sav", "remote a".getBytes(UTF_8), T + 50_000);
    save("B.sav", "local b", T + 50_000);
    drive.write("B.sav", "remote b".getBytes(UTF_8), T + 100_000);
    assertEquals(0, sync());
    assertEquals("local a", local("A.sav"));
    assertEquals("local a", remote("A.sav"));
    assertEquals("remote b", local("B.sav"));
    assertEquals("remote b", remote("B.sav"));
    assertEquals(T + 100_000, new File(saves, "B.sav").lastModified());
  }

  @Test
  public void aSaveDeletedHereComesBackFromDrive() throws IOException {
    save("Game.sav", "battery", T);
    assertEquals(0, sync());
    // Deleting locally does not trash the drive copy, so the next sync downloads it again, unlike
    // trashing on the drive, which removed "Old.sav" locally.
    assertTrue(new File(saves, "Game.sav").delete());

    assertEquals(0, sync());
    assertEquals("battery", local("Game.sav"));
    assertEquals("battery", remote("Game.sav"));
  }
}
