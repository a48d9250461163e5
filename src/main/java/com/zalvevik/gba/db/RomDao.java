package com.zalvevik.gba.db;

import androidx.room.Dao;
import androidx.room.Query;

@Dao
public interface RomDao {
    @Query("SELECT * FROM rom_list WHERE hash = :hash LIMIT 1")
    RomEntry findByHash(String hash);
}
