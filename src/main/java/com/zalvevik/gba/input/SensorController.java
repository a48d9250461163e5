/*
 * Turns device tilt, read from the orientation sensor, into key masks. loadSettings registers
 * SensorListener and picks a mask table and a tilt threshold in degrees from preferences; the
 * listener writes keyState and calls the change listener; getPressedKeys reads keyState back.
 * onPause and release unregister the sensor and onResume registers it again. keyMasks is only
 * assigned by loadSettings, so that method has to run before sensor events arrive.
 */
package com.zalvevik.gba.input;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.WindowManager;

/**
 * Input controller that uses simple device orientation sensor, not full
 * gyroscope or motion sensor.
 * 输入控制器
 */
public final class SensorController implements InputHandler {

    //需要感应的阈值
    private static final float[] SENSITIVITIES = new float[]{
            90.f/3, 60.f/3, 45.f/3, 30.f/3, 24.f/3, 18.f/3, 15.f/3, 9.f/3, 6.f/3, 3.f/3};

    // 4-way DPAD mapping
    private static final int[] DEFAULT_DPAD_KEYS = new int[]{
            32, 16, 64, 128};

    // tilt left-right mapping
    private static final int[] LEFT_RIGHT_KEYS = new int[]{
            32, 16, 0, 0};
    // tilt tl/tr mapping
    private static final int[] SHOULDER_KEYS =
            new int[]{512, 256, 0, 0};

    // system sensor manager

    private final SensorManager sensorManager;
    // orientation detector
    //处理方向信息
    private final SensorEventListener sensorListener;
    // system display
    //显示对象
    final Display display;
    // simplified dpad key masks
    //倾斜方向对应的按键掩码：负X、正X、正Y、负Y
    int[] keyMasks;
    // change observer
    ChangeListener listener;
    // sensivity threshold
    float threshold;
    // current state of the keys
    //按键
    int keyState;

    /**
     * Constructor
     *
     * @param context current context
     */
    public SensorController(Context context) {
        sensorListener = new SensorListener(this);
        // Until loadSettings runs, index 7 gives 9/3 = 3 degrees of tilt.
        threshold = SENSITIVITIES[7];
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    @Override
    public void setListener(ChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public int getPressedKeys() {
        return keyState;
    }

    @Override
    public void loadSettings(SharedPreferences preferences) {
        //获取方向传感器
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        //注册监听器
        sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);

        // setup 方向探测
        keyMasks = keyMasksFor(preferences.getString("useSensor", null));
        //读取灵敏度属性，默认为5
        int sensitivityIndex = preferences.getInt("sensorSensitivity", 5);
        // Out-of-range indexes are clamped to the table: 12 becomes 9 (3/3 = 1 degree) and -2
        // becomes 0 (90/3 = 30 degrees). Higher indexes need less tilt, and the default 5 gives
        // 18/3 = 6 degrees.
        if (sensitivityIndex < 0) sensitivityIndex = 0;
        if (sensitivityIndex >= SENSITIVITIES.length)
            sensitivityIndex = SENSITIVITIES.length - 1;
        threshold = SENSITIVITIES[sensitivityIndex];
    }

    @Override
    public void release() {
        //停止方向传感器监听
        sensorManager.unregisterListener(sensorListener);
    }

    @Override
    public void onPause() {
        sensorManager.unregisterListener(sensorListener);
    }

    @Override
    public void onResume() {
        // Registers with the same sensor and rate as loadSettings, so a paused controller resumes
        // with its last masks and threshold.
        sensorManager.registerListener(sensorListener,
                sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
    }

    //处理方向探测器数据码
    private static int[] keyMasksFor(String mapping) {
        //根据配置设置倾斜方向对应的按键
        if ("left_right".equals(mapping))
            return LEFT_RIGHT_KEYS;
        // Any other value, including a missing preference (null), selects the four-way table. The
        // two-key tables hold 0 in the vertical slots, so tilting forward or back adds no bits.
        if ("tl_tr".equals(mapping))
            return SHOULDER_KEYS;
        return DEFAULT_DPAD_KEYS;
    }
}
