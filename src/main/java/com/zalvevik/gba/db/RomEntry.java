package com.zalvevik.gba.db;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** A ROM of the library: its hash (Console.getRomHash), file name and where to open it. */
@Entity(tableName = "rom_list")
public class RomEntry {
    @PrimaryKey
    @NonNull
    public String hash = "";
    public String name;
    public Uri uri;
}
