package com.zalvevik.gba;

import android.os.Environment;
import java.io.File;
import java.lang.reflect.Field;

/**
 * StoragePaths fixes its root once per class loader, while Robolectric gives each test a new
 * external storage folder: tests that write through StoragePaths call reset() first.
 */
public final class TestStorage {
  private TestStorage() {}

  public static File reset() {
    try {
      File root = new File(Environment.getExternalStorageDirectory(), "MyBoy");
      root.mkdirs();
      // The field is static, so set() takes a null target and the new root holds for every later
      // StoragePaths call in this class loader.
      Field field = StoragePaths.class.getDeclaredField("root");
      field.setAccessible(true);
      field.set(null, root);
      return root;
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }
}
