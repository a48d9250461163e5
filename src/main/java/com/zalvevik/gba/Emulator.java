package com.zalvevik.gba;

import java.io.File;
import java.nio.Buffer;

/**
 * 
 * The Emulator class provides entry points to the native emulation code.
 * 
 */
public final class Emulator {
  static {
    // Loads the native library when the class loads, before any native method can be called.
    System.loadLibrary("gba");
  }

  private static Emulator instance;
  private String romName;
  private d session;

  /**
   * Returns the file name without its extension.
   */
  public static String baseName(File file) {
    String name = file.getName();
    int dotIndex = name.lastIndexOf('.');
    // The last dot splits off the extension: "game.gba" gives "game" and "a.b.gba" gives "a.b". A
    // name with no dot comes back unchanged.
    return (dotIndex < 0) ? name : name.substring(0, dotIndex);
  }

  /**
   * Opens the rom at the given path and starts a new session named after it.
   */
  public boolean openRom(String file, boolean waitOnSave) {
    // The rom name and session change only after the native open succeeds, so a failed open leaves
    // the earlier values in place.
    if (!nativeOpenRom(file, waitOnSave)) {
      return false;
    }
    romName = baseName(new File(file));
    session = new d(romName);
    return true;
  }

  /**
   * Closes the currently-open rom.
   */
  public void closeRom() {
    nativeCloseRom();
    // Cleared after the native close, so getRomName and getSession return null once no rom is
    // open.
    romName = null;
    session = null;
  }

  public String getRomName() {
    return romName;
  }

  public void setBooleanOption(String name, boolean value) {
    // Booleans reach the native side as the strings "true" and "false".
    setOption(name, value ? "true" : "false");
  }

  public void setIntOption(String name, int value) {
    setOption(name, Integer.toString(value));
  }

  /**
   * Attaches this emulator to the current session when enabled, detaches it otherwise.
   */
  public void setEnabled(boolean enabled) {
    // The session is null before openRom succeeds and after closeRom, so this needs an open rom.
    session.a(enabled ? this : null);
  }

  public d getSession() {
    return session;
  }

  /**
   * Returns the current emulator instance.
   */
  public static Emulator current() {
    return instance;
  }

  /**
   * Create an instance of the emulator, returning the existing instance if it has been created.
   */
  static Emulator create() {
    // Startup runs only once, when the first instance is built. Later calls return that same
    // instance.
    if (instance == null) {
      instance = new Emulator();
      instance.startup();
    }
    return instance;
  }

  /**
   * Deletes the current instance of the emulator.
   */
  static void destroy() {
    if (instance != null) {
      // Shutdown runs before the field is cleared, so current() still returns this instance while
      // it shuts down.
      instance.shutdown();
      instance = null;
    }
  }

  private native boolean startup();
  private native void shutdown();

  public native void setOption(String name, String value);
  public native boolean loadBios(String file);
  private native boolean nativeOpenRom(String file, boolean highPriority);
  public native byte[] getRomCode();

  public native int addCheat(String code, String description, boolean active);
  public native void enableCheat(int id, boolean active);
  public native void clearCheats();

  public native void reset();
  public native int loadState(String file);
  public native int saveState(String file);
  public native void saveBattery();

  public native void runFrame(Buffer pixels, int pitch);
  public native int getAudioSamples(short[] output, int maxLength);

  private native void nativeCloseRom();

}
