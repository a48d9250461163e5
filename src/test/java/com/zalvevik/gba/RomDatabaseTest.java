/*
 * Checks the Room database's patch and ROM lookups: a row is inserted with raw SQL, then each DAO
 * query runs on its own single-thread executor and get() waits for its result.
 */
package com.zalvevik.gba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;

import com.zalvevik.gba.db.PatchEntry;
import com.zalvevik.gba.db.RomDatabase;

import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RomDatabaseTest {
  @Test
  public void storedPatchIsFoundByRomBaseNameAndRomLookupRunsEmpty() throws Exception {
    RomDatabase db = RomDatabase.getInstance(RuntimeEnvironment.getApplication());
    // Raw SQL stores the uri as a plain string, so the lookup must turn it back into an equal Uri.
    db.getOpenHelper().getWritableDatabase().execSQL("INSERT INTO patch_list (name, uri) VALUES (?, ?)",
        new Object[] {"Some Game", "file:///sdcard/Some%20Game.ips"});
    // Room refuses queries on the main thread; EmulatorActivity runs them on its loader thread.
    PatchEntry patch = Executors.newSingleThreadExecutor().submit(() -> db.patchDao().findByName("Some Game")).get();
    assertEquals(Uri.parse("file:///sdcard/Some%20Game.ips"), patch.uri);
    assertNull(Executors.newSingleThreadExecutor().submit(() -> db.patchDao().findByName("Other")).get());
    // Nothing was stored in the ROM table, so this hash finds nothing.
    assertNull(Executors.newSingleThreadExecutor().submit(() -> db.romDao().findByHash("0123")).get());
  }
}
