package com.zalvevik.gba.db;

import androidx.room.Dao;
import androidx.room.Query;

@Dao
public interface PatchDao {
    @Query("SELECT * FROM patch_list WHERE name = :name LIMIT 1")
    PatchEntry findByName(String name);
}
