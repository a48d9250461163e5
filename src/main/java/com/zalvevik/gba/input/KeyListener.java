/*
 * Turns hardware key events on the emulator view into bit masks in the owning KeyController's
 * pressedKeys, optionally passing them first through an iCade letter remapper. A press ORs the
 * key's mask in, a release clears it, and each change calls the controller's listener;
 * KeyController attaches this listener to the view only while that listener is non-null.
 */
package com.zalvevik.gba.input;

import android.view.KeyEvent;
import android.view.View;

/**
 * Key event listener
 *
 * 按键事件的监听器，如果key被按下，所有的keyMask通过|运算添加到pressedKeys
 * 如果key被弹起，所有对应的keyMask从pressedKeys中删除
 */
class KeyListener implements View.OnKeyListener {
    // parent
    final KeyController controller;
    // remaps a paired iCade controller's letters, null without one
    final ICadeMapper keyMapper = ICadeMapper.create();

    /**
     * Constructor
     *
     * @param controller parent
     */
    KeyListener(KeyController controller) {
        this.controller = controller;
    }

    @Override
    public boolean onKey(final View v, int keyCode, KeyEvent event) {
        if (keyMapper != null) {
            // Mapped iCade letters come back as null on press and are swallowed here; on release
            // the new event carries the mapped action and key code used below.
            event = keyMapper.remap(event);
            if (event == null) return true;
            keyCode = event.getKeyCode();
        }
        boolean consume = false;
        //按下了键值keyCode的键盘上的这个键
        int keyMask = controller.keyMasks.get(keyCode);

        //如果键值为0
        if (keyMask == 0) {

            //如果按下的是菜单键
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                // An unmapped key is left to the system, except the menu key, which is consumed.
                consume = true;
            }
        } else {

            //如果这个keyMask是菜单键，并且键值等于菜单键
            if ((keyMask & 0x100000) != 0 && keyCode == KeyEvent.KEYCODE_MENU) {
                // The 0x100000 bit is the one the touch menu region sends; on the menu key itself
                // it is stripped so the system still gets the key. For example, a mask of 0x100001
                // leaves 1 to press while false is returned.
                keyMask &= ~0x100000;
                if (keyMask == 0) return false;
            } else {
                consume = true;
            }

            //不是重复按键
            if (event.getRepeatCount() == 0) {
                //看是按下键还是弹起键
                switch (event.getAction()) {
                    //按下
                    case KeyEvent.ACTION_DOWN:
                        //表示这个按键被按下
                        controller.pressedKeys |= keyMask;
                        //报告动作有变化
                        controller.listener.onChanged();
                        //如果不是菜单，直接返回
                        if ((keyMask & 0x100000) == 0) return consume;
                        //菜单按键按下后立即弹起
                        // falls through
                    //弹起
                    case KeyEvent.ACTION_UP:
                        //相当于把这个keyMask清除掉
                        controller.pressedKeys &= ~keyMask;
                        // For a mask carrying 0x100000 this runs right after the press, so the
                        // listener sees the bit set in one call and cleared in the next.
                        controller.listener.onChanged();
                        break;
                    default:
                        break;
                }
            }
        }
        return consume;
    }
}
