package com.zalvevik.gba.input;

import android.content.SharedPreferences;
import android.util.SparseIntArray;
import android.view.View;

import com.zalvevik.gba.settings.KeyMappingsFragment;
import com.zalvevik.gba.settings.KeyProfilesActivity;

/**
 * Hardware key input
 *
 * 硬件按键输入
 */
public final class KeyController implements InputHandler {
    /**
     * The view receives the key listener; it is kept so setListener can attach or detach it.
     */
    public final View view;

    // mapping from key codes to masks
    // 键值到对应游戏按键的映射
    public SparseIntArray keyMasks;
    // changes listener
    ChangeListener listener;
    // pressed keys
    int pressedKeys;
    // key listener attached to the view
    final View.OnKeyListener keyListener;

    /**
     * Constructor
     *
     * @param view emulator's view
     */
    public KeyController(View view) {
        //创建一个初始容量为32的keyMask映射
        keyMasks = new SparseIntArray(32);
        //创建按键监听器
        keyListener = new KeyListener(this);
        // Raising the flag forces the first loadSettings call to build the key map even if another
        // controller already cleared it.
        this.view = view;
        //需要加载设置
        KeyMappingsFragment.mappingsDirty = true;
    }

    @Override
    public int getPressedKeys() {
        //返回被按下键的状态
        return pressedKeys;
    }

    @Override
    public void setListener(ChangeListener listener) {
        // A null listener also detaches the key listener, so onKey never calls onChanged on a null
        // listener.
        this.listener = listener;
        //给view设置一个按键监听器
        view.setOnKeyListener(listener != null ? keyListener : null);
    }

    /**
     * The map is rebuilt only while the shared flag is set; otherwise earlier settings are kept.
     */
    @Override
    public void loadSettings(SharedPreferences preferences) {
        //如果需要设置按键
        if (KeyMappingsFragment.mappingsDirty) {
            //加载按键菜单
            loadKeyMap(preferences);
            //设置标记位
            KeyMappingsFragment.mappingsDirty = false;
        }
    }

    @Override
    public void release() {
        // Unused
    }

    /**
     * Loads key map
     *
     * @param preferences the user preferences
     */
    private void loadKeyMap(SharedPreferences preferences) {
        //获取当前选中的按键配置
        String profileName = KeyProfilesActivity.getCurrent(preferences);
        //读取当前按键配置的键值数据
        int[] keys = KeyMappingsFragment.getKeyCodes(profileName);

        // keys and masks are indexed together, so keys must have at least masks.length entries.
        final int[] masks = KeyMappingsFragment.KEY_MASKS;
        // 清空keyMask
        keyMasks.clear();

        //对于每一个游戏按键:
        for (int i = 0; i < masks.length; i++) {
            //如果用户对该key映射了键值
            if (keys[i] != 0) {
                //把该按键对应的mask按位或到keyMask[keyCode]上
                keyMasks.put(keys[i], masks[i] | keyMasks.get(keys[i]));
            }
        }
    }
}
