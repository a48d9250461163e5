/*
 * Makes ListActivity's managed dialogs follow Android's order in Robolectric tests. The first
 * showDialog for an id asks the activity's onCreateDialog, runs the dialog's dispatchOnCreate and
 * caches it. Every call, first or later, then runs onPrepareDialog before show. Each hook is
 * reached by reflection, and a reflection failure becomes an AssertionError that fails the test.
 */
package com.zalvevik.gba;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.os.Bundle;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * Robolectric's activity for the list screens (the ROM browser), with managed dialogs shown as
 * Android shows them: a new dialog is created (onCreate, which installs an AlertDialog's views)
 * before onPrepareDialog runs.
 */
@Implements(ListActivity.class)
public class HostActivity extends ShadowActivity {
  @RealObject private Activity activity;
  /**
   * Dialogs made so far, keyed by dialog id; a later showDialog with the same id reuses the
   * instance and only prepares it again.
   */
  private final Map<Integer, Dialog> dialogs = new HashMap<>();

  @Implementation
  @Override
  protected boolean showDialog(int id, Bundle args) {
    try {
      Dialog dialog = dialogs.get(id);
      if (dialog == null) {
        dialog = (Dialog) method(Activity.class, "onCreateDialog", int.class).invoke(activity, id);
        // No dialog for this id: report false and cache nothing, so a later call asks again.
        if (dialog == null) {
          return false;
        }
        // Must precede onPrepareDialog, because for an AlertDialog this installs the views that
        // preparing may fill.
        method(Dialog.class, "dispatchOnCreate", Bundle.class).invoke(dialog, (Bundle) null);
        dialogs.put(id, dialog);
      }
      method(Activity.class, "onPrepareDialog", int.class, Dialog.class).invoke(activity, id, dialog);
      dialog.show();
      return true;
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /**
   * getDeclaredMethod searches only the given class, not its supertypes; setAccessible lets
   * non-public methods be invoked.
   */
  private static Method method(Class<?> type, String name, Class<?>... parameters) throws NoSuchMethodException {
    Method method = type.getDeclaredMethod(name, parameters);
    method.setAccessible(true);
    return method;
  }
}
