/*
 * Wraps one native emulator instance, held through the handle nativeConsole, inside a Link that
 * lists other consoles. setRomFile derives the ROM's base name, builds its CheatFile and loads the
 * battery save. It picks a slot so that consoles running the same ROM use separate save files.
 * loadRomConfig reads the ROM's section of rom_config.ini into addons and native options. The
 * remaining methods are native calls into the library that the static block loads.
 */
package com.zalvevik.gba;

import android.content.res.AssetManager;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;

public final class Console {
	public interface GameSaveListener {
		void onGameSaved(boolean success);
	}
	/**
	 * Names taken from the addon key of the ROM's config section, split on '+'.
	 */
	public final HashSet addons = new HashSet();
	public final Link link;
	public String romName;
	public CheatFile cheatStore;
	/**
	 * Slot from 0 to 4 chosen by loadBatterySlot; slot 0 uses the plain .sav file and slot n uses
	 * the .sav name with n+1 appended.
	 */
	public int batterySlot;	
	private long nativeConsole;

	static {
		// Loading the library and nativeInitIds run once when the class loads, before any native
		// method can be called.
		System.loadLibrary("gba");
		nativeInitIds();
	}

	public Console(long nativeConsole, Link link) {
		this.nativeConsole = nativeConsole;
		this.link = link;
	}

	private static native void nativeInitIds();
	public static native void setGameSaveListener(GameSaveListener listener);

	/**
	 * Needs romName set, as setRomFile does before calling it. Each other console with the same
	 * ROM marks its slot in a bit mask; slots 0 and 1 taken give mask 3, slot 2 and game.sav3, and
	 * all four taken give slot 4 and game.sav5.
	 */
	public final void loadBatterySlot() {
		String baseFileName = romName + ".sav";
		ArrayList consoles = link.consoles;
		int usedSlots = 0;
		for (int i = 0; i < consoles.size(); i++) {
			Console console = (Console)consoles.get(i);
			if (console != this && console.romName.equals(this.romName)) {
				usedSlots |= 1 << console.batterySlot;
			}
		}
		// Pick the first slot not taken by another console running the same ROM
		int slot = 0;
		while (slot < 4 && ((usedSlots >> slot) & 1) != 0) {
			slot++;
		}
		this.batterySlot = slot;
		if (slot > 0) {
			StringBuilder sb = new StringBuilder(baseFileName);
			sb.append(this.batterySlot + 1);
			baseFileName = sb.toString();
		}
		File batteryFile = new File(StoragePaths.getDirectory("save"), baseFileName);
		loadBattery(batteryFile.getAbsolutePath());
	}
	
	public native int addCheat(String cheatCode, String cheatType, boolean enabled);

	public final void loadRomConfig(AssetManager assets) {
		Properties properties;
		try {
			// The section is named by the ROM code bytes turned into a string with the default
			// charset; a failed open, like a null section, leaves nothing applied.
			properties = IniSectionLoader.loadSection(assets.open("rom_config.ini"), new String(getRomCode()));
		} catch (IOException exception) {
			exception.printStackTrace();
			properties = null;
		}
	
		if (properties == null) return;

		// The addon key is removed first so it is not passed to setOption; "x+y" adds x and y.
		String addons = (String)properties.remove("addon");
		if (addons != null) {
			for (String addon : addons.split("\\+")) {
				this.addons.add(addon);
			}
		}

		// Every remaining key is handed to the native side as an option.
		Enumeration<?> names = properties.propertyNames();
		while (names.hasMoreElements()) {
			String key = (String)names.nextElement();
			setOption(key, properties.getProperty(key));
		}
	}

	/**
	 * Drops only the last extension, so "game.gba" gives "game", then creates the cheat store and
	 * loads the battery save for that name.
	 */
	public final void setRomFile(String romFile) {
		this.romName = romFile;
		int i = romFile.lastIndexOf('.');
		if (i >= 0) {
			this.romName = this.romName.substring(0, i);
		}
		this.cheatStore = new CheatFile(this.romName);
		loadBatterySlot();
	}

	/** "game.gba" gives "game" and "a.b.gba" gives "a.b"; a name with no dot comes back unchanged. */
	public static String getRomBaseName(File file) {
		String name = file.getName();
		int dotIndex = name.lastIndexOf('.');
		return (dotIndex < 0) ? name : name.substring(0, dotIndex);
	}

	/**
	 * Writes romPath patched with "<romPath without extension>.ips" to outPath: 0, -1 without a
	 * patch file, -3 for a bad patch, another value for a read or write error.
	 */
	public static native int patchRom(String outPath, String romPath);

	public native void clearCheats();

	public native void enableCheat(int cheat, boolean enable);

	public native void enableRumble(boolean enable);

	public native void enableSound(boolean enable);

	public native int getAudioSamples(short[] samples, int count);
	public native byte[] getRomCode();
	public native String getRomHash();
	public native boolean getRumblePattern(long[] pattern);
	public native void loadBattery(String fileName);
	public native int loadState(String fileName);
	public native int loadStateFromMemory(byte[] data);
	public native void reset(boolean bootBios);

	/**
	 * Runs every console of the Link one frame with these keys on this one, and draws this console
	 * as 240x160 RGB565 into pixels unless it is null.
	 */
	public native void runFrame(Buffer pixels, int keys);
	public native void saveBattery();
	public native int saveState(String fileName);
	public native byte[] saveStateToMemory();
	public native void setGyroValue(int value);
	public native void setKeys(int keys);
	public native void setOption(String key, String value);

	public native void setScreenBuffer(Buffer buffer);

	public native void setSolarValue(int value);

	public native void setTiltValue(int x, int y);

	@Override
	public final String toString() {
		return this.romName;
	}
}
