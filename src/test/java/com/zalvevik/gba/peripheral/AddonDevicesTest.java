/*
 * Builds the gyro, tilt, solar, rumble and key-driven add-on controllers on an EmulationLoop over
 * a test console. It feeds them sensor events through Robolectric's shadow, or key states through
 * the loop, and reads each value back from the frame the console draws as a coloured bar or dot.
 * The checks cover when listeners are registered, which controller the session uses, how values
 * are scaled and clamped, the lux table and rumble.
 */
package com.zalvevik.gba.peripheral;

import static com.zalvevik.gba.peripheral.TestConsole.count;
import static com.zalvevik.gba.peripheral.TestConsole.pixel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.view.WindowManager;

import com.zalvevik.gba.Console;
import com.zalvevik.gba.EmulationLoop;
import com.zalvevik.gba.Link;

import java.nio.ByteBuffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** The cartridge add-ons as the game screen builds them on its session (EmulationLoop). */
@RunWith(RobolectricTestRunner.class)
public class AddonDevicesTest {
    /**
     * RGB565 colours for the gyro bar, the solar bar and the tilt dot.
     */
    private static final int GREEN = 0x07E0, YELLOW = 0xFFE0, BLUE = 0x001F;
    private Context context;
    private SensorManager sensorManager;
    private ShadowSensorManager sensors;
    private Sensor gyroscope, accelerometer, light;
    private Console console;
    private EmulationLoop loop;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensors = shadowOf(sensorManager);
        // Each sensor is kept in a field so send() can target its listeners.
        sensors.addSensor(gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        sensors.addSensor(accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        sensors.addSensor(light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        Link link = new Link();
        console = TestConsole.open(link);
        loop = new EmulationLoop(link);
    }

    @After
    public void tearDown() {
        // Stops the loop after each test, since tests leave it running.
        loop.stop();
    }

    private void send(Sensor sensor, float... values) {
        // The event goes only to listeners of that sensor.
        sensors.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build(), sensor);
    }

    private ByteBuffer frame() {
        ByteBuffer frame = TestConsole.screen();
        // Runs one frame with no keys into a fresh screen buffer.
        console.runFrame(frame, 0);
        return frame;
    }

    /** The stand-in draws the gyro value as a bar from the middle: 116 px for 2048. */
    private int gyroBar() {
        ByteBuffer frame = frame();
        // If the pixel just left of the middle is green, the bar runs left and the count is
        // negated.
        return count(frame, 15, GREEN) * (pixel(frame, 119, 15) == GREEN ? -1 : 1);
    }

    /** The solar value as a bar from the left: 232 px for 256. */
    private int solarBar() {
        return count(frame(), 23, YELLOW);
    }

    /** The tilt values as a dot around (117, 77): 100 px for x 150, 50 px for y 150. */
    private int[] tiltDot() {
        ByteBuffer frame = frame();
        // Scans row by row for the first blue pixel and returns its x and y, or null when there is
        // none.
        for (int i = 0; i < 240 * 160; i++) {
            if (pixel(frame, i % 240, i / 240) == BLUE) return new int[]{i % 240, i / 240};
        }
        return null;
    }

    @Test
    public void sensorsDriveTheConsoleWhileTheSessionRuns() {
        GyroInput gyro = new GyroInput(sensorManager, loop);
        gyro.setSensitivity(5);
        send(gyroscope, 0, 0, -10);
        assertEquals(0, gyroBar());                                  // paused: not listening
        loop.resume();
        send(gyroscope, 0, 0, -10);
        // Z -10 at sensitivity 5 reaches the console as 800, drawn as 800 * 116 / 2048 = 45 px to
        // the right.
        assertEquals(800 * 116 / 2048, gyroBar());

        TiltSensorController tilt = new TiltSensorController(sensorManager,
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE), loop);
        tilt.setSensitivity(5);
        send(accelerometer, 2, -3, 0);
        // Accelerometer x 2 and y -3 at sensitivity 5 give 40 and 60, so the dot sits at 117 + 26
        // = 143 and 77 + 20 = 97.
        assertEquals(117 + 40 * 100 / 150, tiltDot()[0]);
        assertEquals(77 + 60 * 50 / 150, tiltDot()[1]);
        send(gyroscope, 0, 0, 10);                                   // the tilt took the session over
        assertEquals(800 * 116 / 2048, gyroBar());

        loop.pause();
        // Pausing leaves no sensor listeners registered.
        assertTrue(sensors.getListeners().isEmpty());
        // Built while paused; resume registers its light listener.
        SolarSensorController solar = new SolarSensorController(sensorManager, loop);
        loop.resume();
        send(light, 301);
        // 301 lux maps to level 224, drawn as 224 * 232 / 256 = 203 px.
        assertEquals(224 * 232 / 256, solarBar());
        solar.detach();
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void rumbleVibratesAndKeysStandInForMissingSensors() {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        RumbleController rumble = new RumbleController(vibrator, loop);
        console.runFrame(null, 1);                                   // A goes down in the game
        rumble.onFrameStart();                                       // the loop's next frame
        // The first on-time in the vibrator's pattern is 80 ms.
        assertEquals(80, shadowOf(vibrator).getPattern()[1]);
        rumble.detach();
        console.runFrame(null, 0);
        console.runFrame(null, 1);
        // After detach, a new press of A leaves no rumble pattern in the console.
        assertFalse(console.getRumblePattern(new long[32]));

        // Kept only for its effect on the loop: key states now set the gyro value.
        new GyroButtonController(loop);
        loop.setKeyState(0x20);                                      // Left
        // Left alone gives -50, which Java's integer division turns into -2 px; Right with B gives
        // 200 (11 px); no key gives 0.
        assertEquals(-50 * 116 / 2048, gyroBar());
        loop.setKeyState(0x12);                                      // Right + B: faster
        assertEquals(200 * 116 / 2048, gyroBar());
        loop.setKeyState(0);
        assertEquals(0, gyroBar());

        new BrightnessButtonController(loop);
        // Each press of Right or Left while L is held steps the level: the first Right leaves 224,
        // the second 219, and Left returns to 224. Going back to L alone between presses makes
        // each press count once.
        loop.setKeyState(0x200);                                     // hold L ...
        loop.setKeyState(0x210);                                     // ... press Right: brighter
        assertEquals(224 * 232 / 256, solarBar());
        loop.setKeyState(0x200);
        loop.setKeyState(0x210);
        assertEquals(219 * 232 / 256, solarBar());
        loop.setKeyState(0x220);                                     // Left: darker
        assertEquals(224 * 232 / 256, solarBar());
        loop.setKeyState(0x10);                                      // without L: no change
        assertEquals(224 * 232 / 256, solarBar());
    }

    @Test
    public void luxTableAndClampedGyroAndTilt() {
        loop.resume();
        SolarSensorController solar = new SolarSensorController(sensorManager, loop);
        // Brighter light gives a lower level: 0 and 300 lux give 232, 301 gives 224, 8000 gives
        // 200, 50000 gives 104 and 50001 gives 80.
        float[] lux = {0, 300, 301, 8_000, 50_000, 50_001};
        int[] levels = {232, 232, 224, 200, 104, 80};
        for (int i = 0; i < lux.length; i++) {
            send(light, lux[i]);
            assertEquals(levels[i] * 232 / 256, solarBar());
        }
        solar.detach();

        GyroInput gyro = new GyroInput(sensorManager, loop);
        // At sensitivity 9 the value is clamped to -2048..2047: -100 gives 2047 (115 px right) and
        // 100 gives -2048 (116 px left).
        gyro.setSensitivity(9);
        send(gyroscope, 0, 0, -100);
        assertEquals(2047 * 116 / 2048, gyroBar());
        send(gyroscope, 0, 0, 100);
        assertEquals(-116, gyroBar());

        TiltSensorController tilt = new TiltSensorController(sensorManager,
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE), loop);
        tilt.setSensitivity(9);
        // Both axes clamp at 150: x reaches -150 (100 px left) and y 150 (50 px down).
        send(accelerometer, -10, -10, 0);
        assertEquals(117 - 100, tiltDot()[0]);
        assertEquals(77 + 50, tiltDot()[1]);
    }
}
