/*
 * Resolves the app's storage folders under a MyBoy directory in external storage, creating each
 * folder whenever it is asked for.
 */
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
        // The root is fixed once at class load; the mkdir result is ignored, so an existing folder
        // is fine.
        root = new File(Environment.getExternalStorageDirectory(), "MyBoy");
        root.mkdir();
    }

    public static File getConfigDir() {
        return getDirectory("config");
    }

    public static File getSaveDir() {
        return getDirectory("save");
    }

    public static File getCheatDir() {
        return getDirectory("cheat");
    }

    public static File getScreenshotDir() {
        return getDirectory("screenshot");
    }

    public static File getLayoutDir() {
        // Layout and keymap folders nest under config, which getConfigDir creates first.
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
     * Each call recreates the folder if it was removed, and returns the File even when mkdir
     * fails.
     */
    public static File getDirectory(String name) {
        File dir = new File(root, name);
        dir.mkdir();
        return dir;
    }
}
