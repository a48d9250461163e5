package com.zalvevik.gba.db;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** An IPS patch stored for the ROM whose file name without extension is name. */
@Entity(tableName = "patch_list")
public class PatchEntry {
    @PrimaryKey
    @NonNull
    public String name = "";
    public Uri uri;
}
