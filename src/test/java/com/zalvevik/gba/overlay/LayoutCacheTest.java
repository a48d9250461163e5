/*
 * Checks how LayoutCache picks a layout. It reads a saved file named after the URL-encoded profile
 * and the screen size, falls back from the keyboard-open file to the closed one, and uses
 * DefaultLayout when the saved layout has no video region. It also shows how DefaultLayout's
 * keyboard-open layout depends on the device build.
 */
package com.zalvevik.gba.overlay;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;

import com.zalvevik.gba.StoragePaths;
import com.zalvevik.gba.TestStorage;

import java.io.File;
import java.io.FileWriter;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class LayoutCacheTest {
    @Before
    public void setUp() {
        // Layout files live under StoragePaths, so its root is reset for each test.
        TestStorage.reset();
    }

    /**
     * Creates the layout folder if needed and wraps the control tags in a layout root.
     */
    private static void write(File file, String controls) throws Exception {
        file.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(file)) {
            out.write("<layout>" + controls + "</layout>");
        }
    }

    @Test
    public void savedLayoutOfTheProfileAndSizeElseTheDefault() throws Exception {
        LayoutCache layouts = new LayoutCache("My pad", RuntimeEnvironment.getApplication());
        // The space in the profile name is written as %20, followed by width x height.
        File saved = new File(StoragePaths.getLayoutDir(), "My%20pad-800x480.xml");
        assertEquals(saved, layouts.cacheFile(800, 480, false));
        write(saved, "<control type=\"video\" bounds=\"0,0,480,320\"/>"
                + "<control type=\"tl+a\" bounds=\"500,10,560,70\"/>");
        Map<String, Rect> layout = layouts.getLayout(800, 480, false);
        assertEquals(new Rect(500, 10, 560, 70), layout.get("tl+a"));
        assertEquals(2, layout.size());
        assertEquals(layout, layouts.getLayout(800, 480, true));     // no keyboard-open file

        // A file without a video control is ignored, so the 800x480 default comes back instead.
        write(layouts.cacheFile(800, 480, true), "<control type=\"dpad\" bounds=\"1,2,3,4\"/>");
        assertEquals("[ab, dpad, start, tl, tr, video]",             // no video: the default
                new TreeSet<>(layouts.getLayout(800, 480, true).keySet()).toString());
        // The default centres a 720-wide video area: 40 px margins on each side.
        assertEquals(new Rect(40, 0, 760, 480), layouts.getLayout(800, 480, true).get("video"));
    }

    @Test
    public void defaultLayoutHidesTheKeypadWhileTheGamepadIsOut() {
        DefaultLayout layout = new DefaultLayout(RuntimeEnvironment.getApplication());
        assertEquals(6, layout.getLayout(800, 480, true).size());
        // With the build's manufacturer and device set to this handset, the keyboard-open layout
        // keeps only the video region, while the closed one keeps all six.
        ShadowBuild.setManufacturer("Sony Ericsson");
        ShadowBuild.setDevice("R800i");
        assertEquals(6, layout.getLayout(800, 480, false).size());
        assertEquals("[video]", layout.getLayout(800, 480, true).keySet().toString());
    }
}
