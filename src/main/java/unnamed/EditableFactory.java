/*
 * Creates Editable objects: when editableClass is set, the text is wrapped in a WatchedEditable
 * for that class, and otherwise the platform default factory builds it.
 */
package unnamed;

import android.text.Editable;

public final class EditableFactory extends Editable.Factory {
  public static volatile EditableFactory instance;
  public static Class editableClass;
  public static final Object LOCK = new Object();

  @Override // android.text.Editable.Factory
  public final Editable newEditable(CharSequence charSequence) {
    Class cls = editableClass;
    if (cls != null) {
      return new WatchedEditable(cls, charSequence);
    }
    return super.newEditable(charSequence);
  }
}
