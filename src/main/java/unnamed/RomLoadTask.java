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
  public Console previousConsole;

  public RomLoadTask(EmulatorActivity emulatorActivity) {
    activity = emulatorActivity;
  }

  @Override // android.os.AsyncTask
  public final Object doInBackground(Object[] objArr) {
    String rom;
    // Only the first URI is used.
    Uri[] uriArr = (Uri[]) objArr;
    Console console = null;
    EmulatorActivity emulatorActivity = activity;
    try {
      ContentResolver contentResolver = emulatorActivity.getContentResolver();
      Link link = emulatorActivity.link;
      Uri uri = uriArr[0]; // uri targets ROM file
      RomSource romSource = UriResolver.toRomSource(contentResolver, uri);
      rom = emulatorActivity.readRom(romSource);
      // rom is successfully loaded here
      Console newConsole = link.createConsole(-1, rom);
      newConsole.setRomFile(romSource.name);
      emulatorActivity.configureConsole(newConsole);
      // automatically load the auto-save if this is the first console
      if (link.consoles.size() == 0
          && emulatorActivity.prefs.getBoolean("autoSave", false)) {
        emulatorActivity.loadState(newConsole, 10);
      }
      return newConsole;
    } catch (IOException | SecurityException e) {
      e.printStackTrace();
      // Returns null on IOException or SecurityException, which onPostExecute treats as a failed
      // load.
      return console;
    }
  }

  @Override // android.os.AsyncTask
  public final void onPostExecute(Object obj) {
    Console console = (Console) obj;
    EmulatorActivity emulatorActivity = activity;
    EmulationLoop emulatorSession = emulatorActivity.session;
    Link link = emulatorActivity.link;
    // With no emulator session, onPreExecute did nothing, so nothing is restored or resumed here.
    if (emulatorSession == null) {
      return;
    }
    if (link.activeConsole == null) {
      // The saved console is put back only if nothing else set an active console during the load.
      link.activeConsole = previousConsole;
    }
    ArrayList arrayList = link.consoles;
    int size = arrayList.size();
    if (console == null) {
      Toast.makeText(emulatorActivity, R.string.load_rom_failed, Toast.LENGTH_SHORT).show();
      // If the load fails and no console is left, the activity finishes and the session is not
      // resumed.
      if (size == 0) {
        emulatorActivity.finish();
        return;
      }
    } else {
      arrayList.add(console);
      emulatorActivity.swapConsole(console);
      emulatorActivity.showConsoleNumber(console);
      // The save listener and preferences are set up once, on the first successful load.
      if (!emulatorActivity.initialized) {
        Console.setGameSaveListener(new EmulatorCallback(emulatorActivity, 1));
        emulatorActivity.applyPreferences();
        emulatorActivity.initialized = true;
      }
    }
    // Resumes the session that onPreExecute paused, on success and on a failure that still leaves
    // consoles.
    emulatorActivity.session.resume();
  }

  @Override // android.os.AsyncTask
  public final void onPreExecute() {
    EmulatorActivity emulatorActivity = activity;
    EmulationLoop emulatorSession = emulatorActivity.session;
    if (emulatorSession == null) {
      return;
    }
    // pause the emulator thread while the ROM loads, and keep the current
    // console so it can be restored afterwards.
    emulatorSession.pause();
    Link link = emulatorActivity.link;
    previousConsole = link.activeConsole;
    // Clearing the active console keeps the paused session from using it while the new ROM loads.
    link.activeConsole = null;
  }
}
