package com.zalvevik.gba;

import android.os.Environment;

import java.io.File;

/**
 * Centralized location where the storage root is located. This assumes
 * that Environment.getExternalStorageDirectory() is stable for the life of
 * the application.
 */
public class StoragePaths {
    private static File root;

    static {
        // Every storage directory lives under this root, created once when the class loads.
        root = new File(Environment.getExternalStorageDirectory(), "MyBoy");
        root.mkdir();
    }

    public static File getConfigDir() {
        return subDir("config");
    }

    public static File getSaveDir() {
        return subDir("save");
    }

    public static File getCheatDir() {
        return subDir("cheat");
    }

    public static File getScreenshotDir() {
        return subDir("screenshot");
    }

    public static File getLayoutDir() {
        File file = new File(getConfigDir(), "layout");
        file.mkdir();
        return file;
    }

    public static File getKeymapDir() {
        File file = new File(getConfigDir(), "keymap");
        file.mkdir();
        return file;
    }

    /**
     * Created on each lookup so callers can write immediately; mkdir is a no-op when it exists.
     */
    private static File subDir(String name) {
        File dir = new File(root, name);
        dir.mkdir();
        return dir;
    }
}
