/*
 * Starts the activity on a cache folder that holds a subfolder, a .gba file and a .txt file, with
 * a .gba filter. It checks that the activity comes up as a bare file list with no ad manager. It
 * then checks that picking the file finishes the activity with that file's uri as the result.
 */
package com.garvelia.ads.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ListView;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class PloomWrapperActivityTest {
  @Test
  public void startsAsPlainFileBrowserWithoutAds() throws Exception {
    File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "roms");
    new File(dir, "sub").mkdirs();
    new File(dir, "b.gba").createNewFile();
    new File(dir, "notes.txt").createNewFile();
    // The filter drops notes.txt, while the folder is still listed.
    Intent intent = new Intent().setData(Uri.fromFile(dir))
        .putExtra("filters", new String[] {".gba"});

    PloomWrapperActivity1481029720470 activity =
        Robolectric.buildActivity(PloomWrapperActivity1481029720470.class, intent).setup().get();

    assertNull(activity.adNetworkManager);
    // A single child under the content view means no second view was added beside the list.
    assertEquals(1, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
    ListView list = activity.getListView();
    assertEquals(2, list.getAdapter().getCount());
    // Folders carry a trailing separator and come before files, since sub is listed ahead of b.gba
    // though it sorts after it by name.
    assertEquals("sub" + File.separator, list.getItemAtPosition(0));
    assertEquals("b.gba", list.getItemAtPosition(1));

    Shadows.shadowOf(list).performItemClick(1);
    assertTrue(activity.isFinishing());
    assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
    assertEquals(Uri.fromFile(new File(dir, "b.gba")),
        Shadows.shadowOf(activity).getResultIntent().getData());
  }
}
