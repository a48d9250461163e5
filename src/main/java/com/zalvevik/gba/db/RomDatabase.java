package com.zalvevik.gba.db;

import android.content.Context;
import android.net.Uri;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverter;
import androidx.room.TypeConverters;

/**
 * The ROM library: stored IPS patches by ROM base name and ROMs by hash. Queries must run off the
 * main thread.
 */
@Database(entities = {PatchEntry.class, RomEntry.class}, version = 1, exportSchema = false)
@TypeConverters(RomDatabase.UriConverter.class)
public abstract class RomDatabase extends RoomDatabase {
    private static RomDatabase instance;

    public static synchronized RomDatabase getInstance(Context context) {
        if (instance == null) {
            instance = Room.databaseBuilder(context.getApplicationContext(), RomDatabase.class, "roms.db").build();
        }
        return instance;
    }

    public abstract PatchDao patchDao();

    /** The ROM lookup the link session uses to find the peer's ROM by its hash. */
    public abstract RomDao romDao();

    public static class UriConverter {
        @TypeConverter
        public static Uri toUri(String value) {
            return value == null ? null : Uri.parse(value);
        }

        @TypeConverter
        public static String fromUri(Uri uri) {
            return uri == null ? null : uri.toString();
        }
    }
}
