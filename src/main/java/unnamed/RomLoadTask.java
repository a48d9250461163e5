/*
 * Loads a ROM as an AsyncTask. onPreExecute pauses the session and sets aside the active console,
 * doInBackground builds a configured Console from the first Uri, and onPostExecute adds that
 * console and resumes the session. If the load fails with no consoles open, the activity closes.
 */
package unnamed;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.zalvevik.gba.Console;
import com.zalvevik.gba.EmulationLoop;
import com.zalvevik.gba.EmulatorActivity;
import com.zalvevik.gba.Link;
import com.zalvevik.gba.R;

import java.io.IOException;
import java.util.ArrayList;

// loads the ROM file in a background thread.
public final class RomLoadTask extends AsyncTask {
  public final EmulatorActivity activity;
  /**
   * Set in onPreExecute and read in onPostExecute; it stays null when there was no session before
   * loading.
   */
  public Console previousConsole;

  public RomLoadTask(EmulatorActivity emulatorActivity) {
    activity = emulatorActivity;
  }

  @Override // android.os.AsyncTask
  public final Object doInBackground(Object[] params) {
    String rom;
    Uri[] uris = (Uri[]) params;
    try {
      ContentResolver contentResolver = activity.getContentResolver();
      Link link = activity.link;
      Uri uri = uris[0]; // uri targets ROM file
      RomSource romSource = UriResolver.toRomSource(contentResolver, uri);
      rom = activity.readRom(romSource);
      // rom is successfully loaded here
      Console newConsole = link.createConsole(-1, rom);
      newConsole.setRomFile(romSource.name);
      activity.configureConsole(newConsole);
      // automatically load the auto-save if this is the first console
      if (link.consoles.size() == 0
          && activity.prefs.getBoolean("autoSave", false)) {
        // Slot 10 is the one SaveSlotsAdapter names as the autosave.
        activity.loadState(newConsole, 10);
      }
      return newConsole;
    } catch (IOException | SecurityException e) {
      e.printStackTrace();
      return null;
    }
  }

  @Override // android.os.AsyncTask
  public final void onPostExecute(Object result) {
    Console console = (Console) result;
    EmulationLoop emulatorSession = activity.session;
    Link link = activity.link;
    // Without a session this returns before resuming, and a newly loaded console is not added.
    if (emulatorSession == null) {
      return;
    }
    // The stashed console comes back only if nothing set an active console during the load.
    if (link.activeConsole == null) {
      link.activeConsole = previousConsole;
    }
    ArrayList consoles = link.consoles;
    int size = consoles.size();
    if (console == null) {
      Toast.makeText(activity, R.string.load_rom_failed, Toast.LENGTH_SHORT).show();
      if (size == 0) {
        activity.finish();
        return;
      }
    } else {
      consoles.add(console);
      activity.swapConsole(console);
      activity.showConsoleNumber(console);
      // The save listener and preferences are set up only once, on the first successful load.
      if (!activity.initialized) {
        Console.setGameSaveListener(new EmulatorCallback(activity, 1));
        activity.applyPreferences();
        activity.initialized = true;
      }
    }
    // Reached on success, and on failure while other consoles remain.
    activity.session.resume();
  }

  @Override // android.os.AsyncTask
  public final void onPreExecute() {
    EmulationLoop emulatorSession = activity.session;
    if (emulatorSession == null) {
      return;
    }
    // pause the emulator thread while the ROM loads, and keep the current
    // console so it can be restored afterwards.
    emulatorSession.pause();
    Link link = activity.link;
    previousConsole = link.activeConsole;
    link.activeConsole = null;
  }
}
