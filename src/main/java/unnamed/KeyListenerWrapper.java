/*
 * Wraps another KeyListener and forwards every call to it, except that delete and forward-delete
 * presses are first offered to EmojiCompat. When EmojiCompat handles such a key, the meta-key
 * state is adjusted here and the delegate never sees the press.
 */
package unnamed;

import android.text.Editable;
import android.text.method.KeyListener;
import android.text.method.MetaKeyKeyListener;
import android.view.KeyEvent;
import android.view.View;

import androidx.emoji2.text.EmojiCompat;

public final class KeyListenerWrapper implements KeyListener {
  /**
   * The listener that receives every call and every key EmojiCompat does not consume.
   */
  public final KeyListener delegate;

  public KeyListenerWrapper(KeyListener keyListener) {
    this.delegate = keyListener;
  }

  @Override
  public final void clearMetaKeyState(View view, Editable content, int states) {
    this.delegate.clearMetaKeyState(view, content, states);
  }

  @Override
  public final int getInputType() {
    return this.delegate.getInputType();
  }

  @Override
  public final boolean onKeyDown(View view, Editable content, int keyCode, KeyEvent event) {
    boolean handled;
    // 67 is the delete key, 112 the forward delete key.
    switch (keyCode) {
      // EmojiCompat deletes a whole emoji span for either key.
      case KeyEvent.KEYCODE_DEL:
        handled = EmojiCompat.handleOnKeyDown(content, keyCode, event);
        break;
      case KeyEvent.KEYCODE_FORWARD_DEL:
        handled = EmojiCompat.handleOnKeyDown(content, keyCode, event);
        break;
      default:
        handled = false;
        break;
    }
    if (handled) {
      // Releases one-shot meta states after the handled press, since the delegate's own key
      // handling is bypassed for this key.
      MetaKeyKeyListener.adjustMetaAfterKeypress(content);
      return true;
    }
    // Other keys, and deletes that EmojiCompat declines, go to the delegate.
    if (this.delegate.onKeyDown(view, content, keyCode, event))
      return true;
    // False means neither EmojiCompat nor the delegate consumed the key.
    return false;
  }

  @Override
  public final boolean onKeyOther(View view, Editable content, KeyEvent event) {
    return this.delegate.onKeyOther(view, content, event);
  }

  @Override
  public final boolean onKeyUp(View view, Editable content, int keyCode, KeyEvent event) {
    return this.delegate.onKeyUp(view, content, keyCode, event);
  }
}
