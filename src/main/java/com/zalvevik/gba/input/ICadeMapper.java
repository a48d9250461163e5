package com.zalvevik.gba.input;

import android.view.KeyEvent;

import com.zalvevik.gba.compat.CompatHelper;

/**
 * ICADE controller keys mapper
 */
public final class ICadeMapper {
    // mapping from KEYCODE_A..KEYCODE_Z; the action is in the high byte,
    // the mapped key code in the low 24 bits, 0 means unmapped
    private static final int[] KEY_MAP = new int[]{
            21,
            0,
            16777238,
            22,
            16777235,
            16777324,
            16777312,
            102,
            99,
            103,
            100,
            97,
            16777315,
            16777319,
            96,
            16777316,
            16777237,
            16777318,
            0,
            16777325,
            108,
            16777313,
            19,
            20,
            109,
            16777236,
    };

    //构造器，为私有的
    private ICadeMapper() {
    }

    /**
     * 创建一个ICadeMapper对象
     *
     * Creates an instance of the ICADE controller keys mapper, if bluetooth
     * ICADE controller is bonded
     *
     * @return the ICADE controller keys mapper or {@code null}
     */
    public static ICadeMapper create() {
        //获取当前的配对的蓝牙设备
        for (String device : CompatHelper.getBondedDeviceNames()) {
            //检查是否包含" 8-bitty "或者" iCade "字符串
            if (isICade(device)) return new ICadeMapper();
        }
        //否则返回null
        return null;
    }

    /**
     * 根据传入的KeyEvent对象返回一个对应的KeyEvent对象
     *
     * Maps the ICADE controller keys
     *
     * @param event the {@code KeyEvent}
     * @return the mapped {@code KeyEvent}
     */
    public KeyEvent remap(final KeyEvent event) {
        //获取keyEvent对应的键值
        int keyCode = event.getKeyCode();
        //如果键值不在29-54之间，直接返回原事件
        if (keyCode < KeyEvent.KEYCODE_A || keyCode > KeyEvent.KEYCODE_Z) return event;

        //获取对应的按键映射信息
        int map = KEY_MAP[keyCode - KeyEvent.KEYCODE_A];
        //如果没有映射信息，直接返回
        if (map == 0) return event;

        //如果有映射信息，并且为ACTION_DOWN，直接返回一个null
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // The down half of a mapped letter is swallowed; the key's up event produces the
            // mapped event instead.
            return null;
        }
        //否则用映射中的动作和键值构建一个新的KeyEvent
        return new KeyEvent(map >> 24, map & 0xffffff);
    }

    /**
     * Detects whether bluetooth device is a known ICADE controller
     *
     * @param deviceName the bluetooth device name
     * @return {@code true} for a known ICADE controller
     */
    private static boolean isICade(final String deviceName) {
        // The spaces around each name are part of the match, so a name that only starts or ends
        // with the word does not match.
        return deviceName.contains(" 8-bitty ") || deviceName.contains(" iCade ");
    }
}
