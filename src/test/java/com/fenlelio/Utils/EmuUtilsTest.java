/*
 * Runs EmuUtils.SetMyboyConfig on a Robolectric activity whose intent carries a 17-entry keymap
 * extra. It then parses the XML keymap file that the call writes under external storage. It checks
 * the code stored under each key name and that the virtual keypad preference ends up off.
 */
package com.fenlelio.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@RunWith(RobolectricTestRunner.class)
public class EmuUtilsTest {
  @Test
  public void setMyboyConfigWritesTheKeymapFileAndKeypadPreference() throws Exception {
    // The order of entries matters: the assertions below show entry 0 stored as up, 2 as left, 5
    // as tr, 7 as b, 9 as a and 10 as select.
    int[] keymap = {19, 20, 21, 22, 102, 103, 99, 97, 100, 96, 109, 108, 104, 105, 0, 0, 0};
    Activity activity = Robolectric.buildActivity(Activity.class,
        new Intent().putExtra("keymap", keymap)).get();

    // The call is expected to return false; everything after checks its side effects.
    assertFalse(EmuUtils.SetMyboyConfig(activity));

    // StoragePaths.getKeymapDir() names this folder; its root is fixed once per JVM, while
    // Robolectric gives each test a new external storage folder.

    NodeList keys = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new File(Environment.getExternalStorageDirectory(), "MyBoy/config/keymap/Default.xml"))
        .getElementsByTagName("key");
    // Maps each key element's name to its text; a repeated name would keep only its last value and
    // lower the count checked below.
    Map<String, String> codes = new HashMap<>();
    for (int i = 0; i < keys.getLength(); i++) {
      Element key = (Element) keys.item(i);
      codes.put(key.getAttribute("name"), key.getTextContent());
    }
    // The file holds 26 distinct names, more than the 17 entries of the extra, and menu gets 4,
    // which no entry holds, so not every stored code is copied from the extra.
    assertEquals(26, codes.size());
    assertEquals("21", codes.get("left"));
    assertEquals("19", codes.get("up"));
    assertEquals("96", codes.get("a"));
    assertEquals("97", codes.get("b"));
    assertEquals("109", codes.get("select"));
    assertEquals("103", codes.get("tr"));
    assertEquals("4", codes.get("menu"));
    assertFalse(PreferenceManager.getDefaultSharedPreferences(activity)
        .getBoolean("enableVKeypad", true));
  }
}
