/*
 * Drives a TouchOverlay with multi-pointer MotionEvents dispatched on a View and checks the key
 * mask each finger's region sets. It tests the d-pad and paired-button geometry on their own and
 * how vibration, sensitivity and press modes follow the preferences. Through a running
 * EmulationLoop and console it shows that the turbo A key toggles A every two frames. The haptics
 * and changes counters record feedback calls and listener reports.
 */
package com.zalvevik.gba.input.touch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.zalvevik.gba.Console;
import com.zalvevik.gba.EmulationLoop;
import com.zalvevik.gba.Link;
import com.zalvevik.gba.Renderer;
import com.zalvevik.gba.peripheral.TestConsole;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TouchOverlayTest {
    private SharedPreferences prefs;
    private int haptics;
    private int changes;
    private View view;
    private TouchOverlay overlay;

    /**
     * No sink: uploads are ignored here.
     */
    private final Renderer renderer = KeypadTextureTest.renderer(null);

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Counts haptic feedback calls instead of performing them; each returns true.
        view = new View(RuntimeEnvironment.getApplication()) {
            @Override
            public boolean performHapticFeedback(int feedback, int flags) {
                haptics++;
                return true;
            }
        };
    }

    /** Builds the overlay as the game screen does: listener, settings, then the layout's regions. */
    private void start() {
        overlay = new TouchOverlay(view);
        overlay.setListener(() -> changes++);
        overlay.loadSettings(prefs);
        // Regions used below: d-pad 0-120, a+b 200-248, tl+a 300-340, ab 400-512, turbo_ab
        // 600-712. A pair's left half gives its first key, so 620 gives turbo B and 690 turbo A.
        Map<String, Rect> layout = new HashMap<>();
        layout.put("video", new Rect(0, 200, 240, 360));
        layout.put("dpad", new Rect(0, 0, 120, 120));
        layout.put("ab", new Rect(400, 0, 512, 48));
        layout.put("a+b", new Rect(200, 0, 248, 48));
        layout.put("tl+a", new Rect(300, 0, 340, 40));
        layout.put("turbo_ab", new Rect(600, 0, 712, 48));
        overlay.updateRegions(renderer, layout);
    }

    /** Sends a touch event whose pointers (ids 0, 1, ...) sit at the given x,y pairs. */
    private void touch(int action, float... xy) {
        // Pointer ids equal their index, so a later event built from the same list keeps each
        // finger's identity.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        // The event goes back to the MotionEvent pool once the view has handled it.
        event.recycle();
    }

    private static int pointerAction(int action, int index) {
        // Puts the pointer index into the action's index bits: pointer-down for index 1 is 5 | 1
        // << 8 = 261.
        return action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    }

    @Test
    public void multitouchPressesSetTheKeysOfEachFingersRegion() {
        start();
        touch(MotionEvent.ACTION_DOWN, 10, 10);                      // d-pad up-left
        assertEquals(0x20 | 0x40, overlay.getPressedKeys());
        assertTrue(overlay.active);
        touch(pointerAction(MotionEvent.ACTION_POINTER_DOWN, 1), 10, 10, 224, 24);   // a+b
        touch(pointerAction(MotionEvent.ACTION_POINTER_DOWN, 2), 10, 10, 224, 24, 320, 20);
        // 0x60 from the d-pad finger, 3 from a+b, and 513 (L 0x200 plus A 1) from tl+a.
        assertEquals(0x60 | 3 | 513, overlay.getPressedKeys());
        // Lifting pointer 0 drops only the d-pad keys.
        touch(pointerAction(MotionEvent.ACTION_POINTER_UP, 0), 10, 10, 224, 24, 320, 20);
        assertEquals(3 | 513, overlay.getPressedKeys());
        touch(MotionEvent.ACTION_MOVE, 0, 0, 650, 24, 320, 20);      // a finger keeps its region
        assertEquals(3 | 513, overlay.getPressedKeys());
        touch(MotionEvent.ACTION_UP, 0, 0, 224, 24, 320, 20);
        assertEquals(0, overlay.getPressedKeys());
        assertFalse(overlay.active);
        // Five reports: down, two pointer downs, pointer up and up; the move changed no keys and
        // reported nothing.
        assertEquals(5, changes);

        touch(MotionEvent.ACTION_DOWN, 620, 24);                     // turbo B
        assertEquals(0x2000, overlay.getPressedKeys());
        touch(MotionEvent.ACTION_UP, 620, 24);
        overlay.release();                                           // detached: touches do nothing
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        assertEquals(0, overlay.getPressedKeys());
    }

    @Test
    public void dpadAndButtonPairMaths() {
        // The constructor takes the left, right, up and down bits; the centre of the 120-pixel
        // square is (60, 60).
        DpadRegion dpad = new DpadRegion(32, 16, 64, 128);
        dpad.setup(new Rect(0, 0, 120, 120), new Rect(), 10);
        assertEquals(32 | 64, dpad.getKeysAt(10, 10, 0));            // 8-way diagonal
        assertEquals(0, dpad.getKeysAt(70, 50, 0));                  // inside the 1/3 dead zone
        // Below and right of centre: right and down.
        assertEquals(16 | 128, dpad.getKeysAt(100, 110, 0));
        dpad.setFourWay(true);
        assertEquals(32, dpad.getKeysAt(10, 10, 0));                 // tie: horizontal wins
        // Four-way picks the larger offset: dx 10 against dy 50 gives down, and dx 10 with dy 0
        // gives right.
        assertEquals(128, dpad.getKeysAt(70, 110, 0));
        assertEquals(16, dpad.getKeysAt(70, 60, 0));

        // Left half gives B (2), right half A (1), split at x 50.
        ButtonRegion ab = new ButtonRegion(2, 1);
        ab.setup(new Rect(0, 0, 100, 50), new Rect(), 10);
        assertEquals(2, ab.getKeysAt(45, 25, 0));
        assertEquals(1, ab.getKeysAt(55, 25, 0));
        ab.setPressMode(true);
        assertEquals(3, ab.getKeysAt(45, 25, 0));                    // centre presses both
        assertEquals(2, ab.getKeysAt(30, 25, 0));
        assertEquals(1, ab.getKeysAt(70, 25, 0));
    }

    @Test
    public void vibrationSensitivityAndModesComeFromThePreferences() {
        // Sensitivity 0 leaves no slack around regions; vibration, the four-way d-pad and A+B
        // press mode are turned on.
        prefs.edit().putBoolean("enableVibrator", true).putInt("controlsSensitivity", 0)
                .putBoolean("dpad4Way", true).putBoolean("abButtonPress", true).commit();
        start();

        touch(MotionEvent.ACTION_DOWN, 130, 60);                     // 10 px right of the d-pad
        assertEquals(0, overlay.getPressedKeys());
        touch(MotionEvent.ACTION_UP, 130, 60);
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        assertEquals(32, overlay.getPressedKeys());                  // 4-way
        // The press at (10, 10) vibrated once; the miss at (130, 60) did not.
        assertEquals(1, haptics);
        touch(MotionEvent.ACTION_UP, 10, 10);
        assertEquals(1, haptics);                                    // releases do not vibrate
        // The centre press on ab is the second haptic call.
        touch(MotionEvent.ACTION_DOWN, 456, 24);
        assertEquals(3, overlay.getPressedKeys());                   // A+B press mode
        touch(MotionEvent.ACTION_UP, 456, 24);

        prefs.edit().putBoolean("enableVibrator", false).putInt("controlsSensitivity", 5).commit();
        start();
        touch(MotionEvent.ACTION_DOWN, 130, 60);                     // now within the hit radius
        assertEquals(16, overlay.getPressedKeys());
        // Still 2: the second call was the A+B press, and with vibration off this press adds none.
        assertEquals(2, haptics);
    }

    @Test
    public void turboButtonPressesAEveryOtherPairOfFrames() throws Exception {
        // A real session: the console draws a white box at (10, 148) while the game holds A, and
        // the frame callback records one letter per frame.
        Link link = new Link();
        Console console = TestConsole.open(link);
        ByteBuffer screen = TestConsole.screen();
        console.setScreenBuffer(screen);
        EmulationLoop session = new EmulationLoop(link);
        StringBuilder frames = new StringBuilder();
        // Waits for eight frames with a ten-second limit, so a stalled loop fails instead of
        // hanging.
        CountDownLatch eight = new CountDownLatch(8);
        session.attachRenderer(renderer, () -> {                     // A's box: white while held
            frames.append(TestConsole.pixel(screen, 10, 148) == 0xFFFF ? 'A' : '-');
            eight.countDown();
        }, false);
        session.updateLayer(renderer, new Rect(0, 0, 240, 160));
        start();
        // The overlay's reports now set the session's key state, replacing the counter listener
        // set by start().
        overlay.setListener(() -> session.setKeyState(overlay.getPressedKeys()));
        touch(MotionEvent.ACTION_DOWN, 690, 24);                     // turbo A
        // Turbo A is pressed before the session runs, so the first frame already sees it.
        assertEquals(0x1000, overlay.getPressedKeys());
        session.resume();
        assertTrue(eight.await(10, TimeUnit.SECONDS));
        session.pause();
        session.stop();
        // Only the first eight letters count, since frames can still be appended before pause
        // takes effect; the pattern is two frames released, two pressed.
        assertEquals("--AA--AA", frames.substring(0, 8));
    }
}
