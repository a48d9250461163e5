/*
 * Stores one key as an int key code. The dialog asks for a key press; KeyPreferenceKeyListener
 * puts the pressed, possibly remapped, code in pendingKeyCode and closes the dialog as if the
 * positive button had been pressed. That positive button is labelled "clear" and sets
 * pendingKeyCode to 0. onDialogClosed then commits pendingKeyCode through setKeyCode, which
 * persists it and shows describeKey's label as the summary; closing the dialog any other way
 * leaves the stored code as it was.
 */
package com.zalvevik.gba.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.zalvevik.gba.R;
import com.zalvevik.gba.input.ICadeMapper;

public class KeyPreference extends DialogPreference {

	/**
	 * KeyPreferenceKeyListener skips remapping when this is null.
	 */
	final ICadeMapper keyMapper;
	private final Resources resources;
	private int keyCode;
	/**
	 * The code chosen in the open dialog; it becomes keyCode only when the dialog closes with a
	 * positive result.
	 */
	int pendingKeyCode;

	public KeyPreference(Context context) {
		this(context, null);
	}

	public KeyPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		resources = context.getResources();
		keyMapper = ICadeMapper.create();
		// The positive button clears the mapping (see onClick), so a key press is the only way to
		// set a non-zero code.
		setPositiveButtonText(R.string.clear);
		setDefaultValue(0);
	}

	public int getKeyCode() {
		return keyCode;
	}

	/**
	 * Every change of value in this class goes through here, which keeps the persisted int and the
	 * summary in step.
	 */
	public void setKeyCode(int keyCode) {
		this.keyCode = keyCode;
		persistInt(keyCode);
		setSummary(describeKey(keyCode));
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		builder.setMessage(R.string.press_key_prompt);
		// The key listener consumes each key event, so keys pick a mapping instead of moving focus
		// between the dialog's buttons.
		builder.setOnKeyListener(new KeyPreferenceKeyListener(this));
	}

	@Override
	protected void showDialog(Bundle state) {
		super.showDialog(state);

		Dialog dialog = getDialog();
		if (dialog != null) {
			Window window = dialog.getWindow();
			// AlertDialog sets FLAG_ALT_FOCUSABLE_IM when its content has no text field; clearing
			// it lets the dialog window work with the input method, so keys from an on-screen
			// keyboard can reach the key listener.
			window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// pendingKeyCode is set to 0 before super.onClick records the positive button, so
		// onDialogClosed stores 0, which describeKey shows as key_none.
		if (which == DialogInterface.BUTTON_POSITIVE)
			pendingKeyCode = 0;
		super.onClick(dialog, which);
	}

	// passes the click to DialogPreference without clearing the pending key code
	void superOnClick(DialogInterface dialog, int which) {
		super.onClick(dialog, which);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		// positiveResult is true only when the last recorded button was BUTTON_POSITIVE, reached
		// through Clear or through the key listener. A change listener that returns false vetoes
		// the update, leaving keyCode, the stored value and the summary unchanged.
		if (positiveResult && callChangeListener(pendingKeyCode))
			setKeyCode(pendingKeyCode);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// An android:defaultValue that is missing from the XML yields 0.
		return a.getInteger(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// When nothing is to be restored, the default is cast to Integer, as supplied by
		// onGetDefaultValue or the constructor; setKeyCode then also writes it to storage.
		setKeyCode(restorePersistedValue ? getPersistedInt(0) : (Integer) defaultValue);
	}

	/**
	 * Builds the summary text: fixed labels for common keys, numbered labels for generic gamepad
	 * buttons, and otherwise a formatted key_unknown string that carries the raw code.
	 */
	private String describeKey(int keyCode) {
		String text;
		switch (keyCode) {
		case KeyEvent.KEYCODE_DEL:
			text = "DEL";
			break;
		case KeyEvent.KEYCODE_ENTER:
			text = "ENTER";
			break;
		case KeyEvent.KEYCODE_TAB:
			text = "TAB";
			break;
		case KeyEvent.KEYCODE_SPACE:
			text = "SPACE";
			break;
		case KeyEvent.KEYCODE_SHIFT_LEFT:
			text = "SHIFT (left)";
			break;
		case KeyEvent.KEYCODE_SHIFT_RIGHT:
			text = "SHIFT (right)";
			break;
		case KeyEvent.KEYCODE_ALT_LEFT:
			text = "ALT (left)";
			break;
		case KeyEvent.KEYCODE_ALT_RIGHT:
			text = "ALT (right)";
			break;
		case KeyEvent.KEYCODE_BACK:
			text = "BACK";
			break;
		case KeyEvent.KEYCODE_CALL:
			text = "CALL";
			break;
		case KeyEvent.KEYCODE_MENU:
			text = "MENU";
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			text = "Volume UP";
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			text = "Volume DOWN";
			break;
		case KeyEvent.KEYCODE_COMMA:
			text = ",";
			break;
		case KeyEvent.KEYCODE_PERIOD:
			text = ".";
			break;
		case KeyEvent.KEYCODE_SLASH:
			text = "/";
			break;
		case KeyEvent.KEYCODE_SEMICOLON:
			text = ";";
			break;
		case KeyEvent.KEYCODE_AT:
			text = "@";
			break;
		case KeyEvent.KEYCODE_SEARCH:
			text = "SEARCH";
			break;
		case KeyEvent.KEYCODE_FOCUS:
			text = "FOCUS";
			break;
		case KeyEvent.KEYCODE_BUTTON_A:
			text = "Button A";
			break;
		case KeyEvent.KEYCODE_BUTTON_B:
			text = "Button B";
			break;
		case KeyEvent.KEYCODE_BUTTON_C:
			text = "Button C";
			break;
		case KeyEvent.KEYCODE_BUTTON_X:
			text = "Button X";
			break;
		case KeyEvent.KEYCODE_BUTTON_Y:
			text = "Button Y";
			break;
		case KeyEvent.KEYCODE_BUTTON_Z:
			text = "Button Z";
			break;
		case KeyEvent.KEYCODE_BUTTON_L1:
			text = "Button L1";
			break;
		case KeyEvent.KEYCODE_BUTTON_R1:
			text = "Button R1";
			break;
		case KeyEvent.KEYCODE_BUTTON_L2:
			text = "Button L2";
			break;
		case KeyEvent.KEYCODE_BUTTON_R2:
			text = "Button R2";
			break;
		case KeyEvent.KEYCODE_BUTTON_START:
			text = "Button Start";
			break;
		case KeyEvent.KEYCODE_BUTTON_SELECT:
			text = "Button Select";
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			text = "DPAD Up";
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			text = "DPAD Down";
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			text = "DPAD Left";
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			text = "DPAD Right";
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
			text = "DPAD Center";
			break;
		case KeyEvent.KEYCODE_0:
			text = "0";
			break;
		case KeyEvent.KEYCODE_1:
			text = "1";
			break;
		case KeyEvent.KEYCODE_2:
			text = "2";
			break;
		case KeyEvent.KEYCODE_3:
			text = "3";
			break;
		case KeyEvent.KEYCODE_4:
			text = "4";
			break;
		case KeyEvent.KEYCODE_5:
			text = "5";
			break;
		case KeyEvent.KEYCODE_6:
			text = "6";
			break;
		case KeyEvent.KEYCODE_7:
			text = "7";
			break;
		case KeyEvent.KEYCODE_8:
			text = "8";
			break;
		case KeyEvent.KEYCODE_9:
			text = "9";
			break;
		// KEYCODE_UNKNOWN is 0, the value Clear stores, so a cleared mapping reads as key_none.
		case KeyEvent.KEYCODE_UNKNOWN:
			text = resources.getString(R.string.key_none);
			break;
		case KeyEvent.KEYCODE_A:
			text = "A";
			break;
		case KeyEvent.KEYCODE_B:
			text = "B";
			break;
		case KeyEvent.KEYCODE_C:
			text = "C";
			break;
		case KeyEvent.KEYCODE_D:
			text = "D";
			break;
		case KeyEvent.KEYCODE_E:
			text = "E";
			break;
		case KeyEvent.KEYCODE_F:
			text = "F";
			break;
		case KeyEvent.KEYCODE_G:
			text = "G";
			break;
		case KeyEvent.KEYCODE_H:
			text = "H";
			break;
		case KeyEvent.KEYCODE_I:
			text = "I";
			break;
		case KeyEvent.KEYCODE_J:
			text = "J";
			break;
		case KeyEvent.KEYCODE_K:
			text = "K";
			break;
		case KeyEvent.KEYCODE_L:
			text = "L";
			break;
		case KeyEvent.KEYCODE_M:
			text = "M";
			break;
		case KeyEvent.KEYCODE_N:
			text = "N";
			break;
		case KeyEvent.KEYCODE_O:
			text = "O";
			break;
		case KeyEvent.KEYCODE_P:
			text = "P";
			break;
		case KeyEvent.KEYCODE_Q:
			text = "Q";
			break;
		case KeyEvent.KEYCODE_R:
			text = "R";
			break;
		case KeyEvent.KEYCODE_S:
			text = "S";
			break;
		case KeyEvent.KEYCODE_T:
			text = "T";
			break;
		case KeyEvent.KEYCODE_U:
			text = "U";
			break;
		case KeyEvent.KEYCODE_V:
			text = "V";
			break;
		case KeyEvent.KEYCODE_W:
			text = "W";
			break;
		case KeyEvent.KEYCODE_X:
			text = "X";
			break;
		case KeyEvent.KEYCODE_Y:
			text = "Y";
			break;
		case KeyEvent.KEYCODE_Z:
			text = "Z";
			break;
		case KeyEvent.KEYCODE_CAMERA:
			text = "CAMERA";
			break;
		default:
			// Generic gamepad buttons are labelled by their place in the range; e.g.
			// KEYCODE_BUTTON_1 + 4 gives "Button 5".
			if (keyCode >= KeyEvent.KEYCODE_BUTTON_1 && keyCode <= KeyEvent.KEYCODE_BUTTON_16) {
				text = "Button " + (keyCode - KeyEvent.KEYCODE_BUTTON_1 + 1);
				break;
			}
			// The key code is passed as a format argument, so a key with no label still shows its
			// number.
			text = resources.getString(R.string.key_unknown, keyCode);
			break;
		}
		return text;
	}

}
