/*
 * Implements the on-screen controls. updateRegions builds one Region per layout entry from
 * preferences and attaches each to a shared texture, and draw renders them. TouchDispatcher,
 * installed on the view by setListener, maps touches to regions through findRegionAt and reports
 * the combined keys back through setKeys. setKeys stores the mask, vibrates on new presses and
 * notifies the listener. hitRadius starts at 0, so loadSettings must run for the hit radius and
 * vibration preferences to take effect.
 */
package com.zalvevik.gba.input.touch;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.View;

import com.zalvevik.gba.R;
import com.zalvevik.gba.Renderer;
import com.zalvevik.gba.Texture;
import com.zalvevik.gba.input.ChangeListener;
import com.zalvevik.gba.input.InputHandler;
import com.zalvevik.gba.compat.CompatHelper;
import com.zalvevik.gba.compat.Haptics;
import com.zalvevik.gba.overlay.LayoutProvider;

import java.util.ArrayList;
import java.util.Map;

/**
 * Touch input controller
 *
 * 触摸输入控制器
 */
public class TouchOverlay implements InputHandler {
    // maximum hit distance
    //可以接受的最大触摸距离
    private int hitRadius;
    // preferences
    private final SharedPreferences preferences;
    // device vibrator
    //震动器
    private Haptics vibrator;
    // touch regions
    //触摸区域构成的列表
    private final ArrayList<Region> regions;
    // combined overlay texture
    //控件的纹理
    private Texture overlayTexture;
    // active touch event pointers
    //手指数组
    final SparseArray<Region> activeRegions;
    // emulator's view
    //模拟器视图
    private View view;
    // current key state
    //按键
    private int keys;
    // change observer
    //被改变的监听器
    private ChangeListener listener;
    // touch listener
    //监听器
    private View.OnTouchListener touchListener;
    // view context
    private Context context;
    // a finger is on a control
    public boolean active;

    /**
     * Constructor
     *
     * @param view emulator's view
     */
    public TouchOverlay(View view) {
        regions = new ArrayList<Region>(10);
        // Starts with room for four fingers and grows as more pointers are tracked.
        activeRegions = new SparseArray<Region>(4);
        touchListener = new TouchDispatcher(this);
        this.view = view;
        //获取上下文
        context = view.getContext();
        //从对应的SharedPreferences对象中读取配置属性
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public int getPressedKeys() {
        return keys;
    }

    @Override
    public void setListener(ChangeListener listener) {
        // setKeys calls the listener without a null check; the touch dispatcher is only installed
        // on the view while the listener is non-null.
        this.listener = listener;
        //监听器初始化nonnull，则设置touchListener
        view.setOnTouchListener(listener != null ? touchListener : null);
    }

    @Override
    public void loadSettings(SharedPreferences preferences) {
        //如果没有震动输入
        if (!preferences.getBoolean("enableVibrator", false)) {
            //把震动输入的管理器赋值为null
            vibrator = null;
            //震动的管理器尚未创建
        } else if (vibrator == null) {
            //设置震动输入管理器
            vibrator = CompatHelper.createHaptics(view);
        }

        //获取配置的按钮灵敏度
        int sensitivity = preferences.getInt("controlsSensitivity", 7);
        //如果为0，则最大的触摸距离为0
        if (sensitivity <= 0) {
            // Distances are only compared with this radius after findRegionAt finds no region
            // containing the touch, so 0 means a touch must land on a control.
            hitRadius = 0;
            //如果大于10,最大的触摸距离为最大的int
        } else if (sensitivity >= 10) {
            // Integer.MAX_VALUE lets any touch pick the nearest control, however far away it is.
            hitRadius = Integer.MAX_VALUE;
            //对于1-9
        } else {
            //获取屏幕密度
            int density = context.getResources().getDisplayMetrics().densityDpi;
            // The radius grows with screen density and sensitivity and is compared with the
            // weighted distance from Region.distanceTo. For example, 320 dpi at sensitivity 7
            // gives 3200 / 3 = 1066, so a dpad touch 50 px outside (50 * 10 = 500) hits, while a
            // menu touch 2 px outside (2 * 1000 = 2000) misses.
            hitRadius = 10 * density / (10 - sensitivity);
        }
    }

    @Override
    public void release() {
        // Detaches the touch dispatcher from the view by the same path as setting a null listener.
        setListener(null);
    }

    public void onSurfaceCreated(Renderer renderer) {
        // Unused
    }

    /**
     * Regions and texture are forgotten here without any renderer calls. The next updateRegions
     * call rebuilds both, creating a new texture because this one is null.
     */
    public void onSurfaceDestroyed(Renderer renderer) {
        // drop references to graphics resources
        regions.clear();
        overlayTexture = null;
    }

    /**
     * Old regions are detached before the rebuild so each gives its render layer back; pass the
     * renderer that attached them.
     */
    public void updateRegions(Renderer renderer, Map<String, Rect> layout) {
        //释放之前申请到的资源
        for (final Region region : regions) region.detach(renderer);
        // Regions are added in the map's key order, which also decides which region findRegionAt
        // returns first when a touch lies inside two overlapping bounds.
        regions.clear();
        //对于传入的layout
        for (final String name : layout.keySet()) {
            //在对应的rect区域创建按键
            final Region region = createRegion(name, layout.get(name), preferences);
            //如果创建成功，把创建的按键添加到按钮区域列表中
            if (region != null) regions.add(region);
        }
        //如果根据参数设置创建了至少一个按键
        if (!regions.isEmpty()) {
            //如果纹理不存在，根据配置信息创建一个新的纹理
            if (overlayTexture == null) {
                // The texture is created once and shared by all regions until the surface is
                // destroyed, so a changed transparency preference takes effect only with a new
                // texture.
                overlayTexture = createTexture(renderer);
            }
            //对于创建好的所有按键
            for (final Region region : regions) {
                //更新按键在纹理上对应的rect
                region.attach(renderer, overlayTexture);
            }
        }
    }

    public void draw(Renderer renderer) {
        // Nothing is drawn until updateRegions has created at least one region and, with it, the
        // texture.
        if (overlayTexture != null) {
            renderer.selectTexture(overlayTexture);
            for (final Region region : regions) {
                region.draw(renderer);
            }
        }
    }

    /**
     * 创建按键上对应的texture
     * Creates the controls (touch regions) combined texture
     *
     * @param renderer the current renderer
     * @return the created texture
     */
    private Texture createTexture(final Renderer renderer) {
        // load bitmap resource
        //配置选项
        final BitmapFactory.Options options = new BitmapFactory.Options();
        //图片不进行缩放
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        //从资源中解码上vkeypad位图
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.vkeypad, options);

        //修改控件透明度
        int translucency = preferences.getInt("controlsTransparency", 0);
        //如果透明度大于0，并且小于等于10
        if (translucency > 0 && translucency <= 10) {
            //修改bitmap
            Bitmap texture = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            // The bitmap is redrawn with a uniform alpha of 55 + 20 * (10 - translucency): 1 gives
            // 235 and 10 gives 55. A value of 0 or above 10 keeps the decoded bitmap as it is.
            Canvas canvas = new Canvas(texture);
            Paint paint = new Paint();
            //根据透明度设置bitmap
            paint.setAlpha(55 + 20 * (10 - translucency));
            canvas.drawBitmap(bitmap, 0, 0, paint);
            bitmap = texture;
        }

        //上传位图生成纹理
        return renderer.uploadBitmap(bitmap, true);
    }

    /**
     * True only if some bit is set in keys but not in oldKeys. Old 0b01 to new 0b11 gives 0b10, a
     * new press; old 0b11 to new 0b01 gives 0, a release only.
     */
    private static boolean hasNewBits(final int oldKeys, final int keys) {
        return ((oldKeys ^ keys) & keys) != 0;
    }

    /**
     * 更新按键状态
     *
     * Updates the touched keys
     *
     * @param newKeys touched keys
     */
    void setKeys(int newKeys) {
        //如果有变化
        if (keys != newKeys) {
            //如果添加了震动器，并且有新的落键添加
            if (vibrator != null && hasNewBits(keys, newKeys)) {
                // Vibration marks new presses only; releases stay silent.
                vibrator.perform();
            }
            // An unchanged mask skips the listener, so moves that stay within the same keys cause
            // no notification.
            keys = newKeys;
            //监听器报告状态改变
            listener.onChanged();
        }
    }

    /**
     * 由按键名创建虚拟按键对应的区域
     *
     * Creates region object for the specific button
     *
     * @param buttonKey button name
     * @param bounds    region rectangle bounds
     * @param preferences the user preferences
     * @return the region object or {@code null}
     */
    private static Region createRegion(final String buttonKey, final Rect bounds, final SharedPreferences preferences) {
        //对于方向键
        if ("dpad".equals(buttonKey)) {
            //new一个Dpad区域
            DpadRegion region = new DpadRegion(32, 16, 64, 128);
            //设置为4向的信息
            region.setFourWay(preferences.getBoolean("dpad4Way", false));
            //设置对应的bounds，drawractRect，还有权值信息
            region.setup(bounds, LayoutProvider.dpadRect, 10);
            // Dpad masks are left 32, right 16, up 64 and down 128, the same order
            // SensorController uses for tilt.
            return region;
        }
        //如果是ab键区域
        if ("ab".equals(buttonKey)) {
            //new一个按键区域
            ButtonRegion region = new ButtonRegion(2, 1);
            //设置为点击模式
            region.setPressMode(preferences.getBoolean("abButtonPress", false));
            //设置对应的bounds，drawractRect，还有权值信息
            region.setup(bounds, LayoutProvider.abRect, 10);
            // In press mode a touch with normalized x between -0.2 and 0.2 reports both 2 and 1 at
            // once; otherwise the left half gives 2 and the right half gives 1.
            return region;
        }
        //a键
        if ("a".equals(buttonKey)) {
            FixedRegion region = new FixedRegion(1);
            region.setup(bounds, LayoutProvider.aButtonRect, 10);
            return region;
        }
        //b键
        if ("b".equals(buttonKey)) {
            FixedRegion region = new FixedRegion(2);
            region.setup(bounds, LayoutProvider.bButtonRect, 10);
            return region;
        }
        //改操作为turboab
        if ("turbo_ab".equals(buttonKey)) {
            // Uses the same split and the same press-mode preference as the A/B pair, with 8192 on
            // the left and 4096 on the right.
            final ButtonRegion region = new ButtonRegion(8192, 4096);
            //设置同样的按键行为
            region.setPressMode(preferences.getBoolean("abButtonPress", false));
            //设置bounds
            region.setup(bounds, LayoutProvider.turboRect, 10);
            return region;
        }
        //A和B同时按
        if ("a+b".equals(buttonKey)) {
            // Combined masks are ORs of the single ones: 3 = 2 | 1 here, and below 513 = 512 | 1,
            // 514 = 512 | 2, 257 = 256 | 1, 258 = 256 | 2 and 768 = 512 | 256.
            final FixedRegion region = new FixedRegion(3);
            region.setup(bounds, LayoutProvider.aPlusBRect, 10);
            return region;
        }
        // a shoulder and a button at once
        if ("tl+a".equals(buttonKey)) {
            final FixedRegion region = new FixedRegion(513);
            region.setup(bounds, LayoutProvider.tlPlusARect, 10);
            return region;
        }
        if ("tl+b".equals(buttonKey)) {
            final FixedRegion region = new FixedRegion(514);
            region.setup(bounds, LayoutProvider.tlPlusBRect, 10);
            return region;
        }
        if ("tr+a".equals(buttonKey)) {
            final FixedRegion region = new FixedRegion(257);
            region.setup(bounds, LayoutProvider.trPlusARect, 10);
            return region;
        }
        if ("tr+b".equals(buttonKey)) {
            final FixedRegion region = new FixedRegion(258);
            region.setup(bounds, LayoutProvider.trPlusBRect, 10);
            return region;
        }
        //左按键
        if ("tl".equals(buttonKey)) {
            final FixedRegion region = new FixedRegion(512);
            // Shoulder buttons weigh 15 instead of 10, so the same gap counts as a larger distance
            // and they are picked less readily from outside.
            region.setup(bounds, LayoutProvider.leftShoulderRect, 15);
            return region;
        }
        //右按键
        if ("tr".equals(buttonKey)) {
            final FixedRegion region = new FixedRegion(256);
            region.setup(bounds, LayoutProvider.rightShoulderRect, 15);
            return region;
        }
        //左右按键同时按
        if ("tl+tr".equals(buttonKey)) {
            final FixedRegion region = new FixedRegion(768);
            region.setup(bounds, LayoutProvider.tlPlusTrRect, 15);
            return region;
        }
        //开始按钮
        if ("start".equals(buttonKey)) {
            // Press mode is never enabled here, so the left half always reports 4 and the right
            // half 8.
            final ButtonRegion region = new ButtonRegion(4, 8);
            region.setup(bounds, LayoutProvider.startRect, 100);
            return region;
        }
        //加载
        if ("load".equals(buttonKey)) {
            final FixedRegion region = new FixedRegion(65536);
            // A weight of 1000 makes each pixel outside count as 1000, so with the 1066 radius
            // from the example above, only a touch less than 2 px outside still reaches it.
            region.setup(bounds, LayoutProvider.loadRect, 1000);
            return region;
        }
        //保存
        if ("save".equals(buttonKey)) {
            final FixedRegion region = new FixedRegion(131072);
            region.setup(bounds, LayoutProvider.saveRect, 1000);
            return region;
        }
        //快进
        if ("ff".equals(buttonKey)) {
            final FixedRegion region = new FixedRegion(262144);
            region.setup(bounds, LayoutProvider.fastForwardRect, 1000);
            return region;
        }
        if ("ss".equals(buttonKey)) {
            final FixedRegion region = new FixedRegion(524288);
            region.setup(bounds, LayoutProvider.ssRect, 1000);
            return region;
        }
        //菜单
        if ("menu".equals(buttonKey)) {
            // Its mask 1048576 is 0x100000, the bit KeyListener presses and releases at once for
            // hardware keys.
            final FixedRegion region = new FixedRegion(1048576);
            region.setup(bounds, LayoutProvider.menuRect, 1000);
            return region;
        }

        // Unknown names yield null, and updateRegions skips them.
        return null;
    }

    /**
     * 获取(x,y)最近的按键区域
     *
     * Retrieves the control closest to the specific coordinates
     *
     * @param x touch coordinates on horizontal axis
     * @param y touch coordinates on vertical axis
     *
     * @return the control closest to the specific coordinates or {@code null}
     */
    Region findRegionAt(final float x, final float y) {
        //先设置最近的距离为最大
        int minDistance = Integer.MAX_VALUE;
        //找到离当前(x,y)最近的按键作为结果返回
        Region result = null;
        //迭代所有的按键
        for (final Region region : regions) {
            //获取(x,y)到该按键的距离
            final int regionDistance = region.distanceTo(x, y);
            //如果距离为0，则说明当前(x,y)处于按键区域中
            if (regionDistance <= 0) {
                //找到了，直接返回即可
                return region;
                //控件区域还没有找到，并且当前的按键距离(x,y)的距离小于已经遍
                //历过的
            } else if (minDistance > regionDistance) {
                //更新距离
                minDistance = regionDistance;
                //该按键作为可能的结果
                result = region;
            }
        }
        //如果超出命中距离，则返回null
        return minDistance <= hitRadius ? result : null;
    }
}
