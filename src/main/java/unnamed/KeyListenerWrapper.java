package unnamed;

import android.text.Editable;
import android.text.method.KeyListener;
import android.text.method.MetaKeyKeyListener;
import android.view.KeyEvent;
import android.view.View;

import androidx.emoji2.text.EmojiCompat;

/**
 * Wraps a key listener and adds its own delete handling; every other call goes straight to the
 * delegate.
 */
public final class KeyListenerWrapper implements KeyListener {
  public final KeyListener delegate;

  public KeyListenerWrapper(KeyListener keyListener) {
    this.delegate = keyListener;
  }

  @Override
  public final void clearMetaKeyState(View paramView, Editable paramEditable, int paramInt) {
    this.delegate.clearMetaKeyState(paramView, paramEditable, paramInt);
  }

  @Override
  public final int getInputType() {
    return this.delegate.getInputType();
  }

  @Override
  public final boolean onKeyDown(View paramView, Editable paramEditable, int paramInt, KeyEvent paramKeyEvent) {
    boolean handled;
    // 67 is the delete key, 112 the forward delete key.
    switch (paramInt) {
      // EmojiCompat deletes a whole emoji span for either key.
      case 67:
        handled = EmojiCompat.handleOnKeyDown(paramEditable, paramInt, paramKeyEvent);
        break;
      case 112:
        handled = EmojiCompat.handleOnKeyDown(paramEditable, paramInt, paramKeyEvent);
        break;
      default:
        handled = false;
        break;
    }
    // A handled delete adjusts the meta key state, and the delegate never sees that key.
    if (handled) {
      MetaKeyKeyListener.adjustMetaAfterKeypress(paramEditable);
      return true;
    }
    // Other keys, and deletes that EmojiCompat declines, go to the delegate.
    KeyListener keyListener = this.delegate;
    if (keyListener.onKeyDown(paramView, paramEditable, paramInt, paramKeyEvent))
      return true;
    return false;
  }

  @Override
  public final boolean onKeyOther(View paramView, Editable paramEditable, KeyEvent paramKeyEvent) {
    return this.delegate.onKeyOther(paramView, paramEditable, paramKeyEvent);
  }

  @Override
  public final boolean onKeyUp(View paramView, Editable paramEditable, int paramInt, KeyEvent paramKeyEvent) {
    return this.delegate.onKeyUp(paramView, paramEditable, paramInt, paramKeyEvent);
  }
}
