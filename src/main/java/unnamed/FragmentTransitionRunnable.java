/*
 * Runs when a fragment transition finishes: it logs the completed operation at verbose level when
 * FragmentManager logging allows, then calls the operation's c method with the stored fragment.
 */
package unnamed;

import android.util.Log;

import androidx.fragment.app.FragmentManager;

public final class FragmentTransitionRunnable implements Runnable {
  public final int kind;
  public final androidx.fragment.app.f0 operation;
  public final androidx.fragment.app.g fragment;

  public FragmentTransitionRunnable(
      androidx.fragment.app.f0 operation, androidx.fragment.app.g fragment, int kind) {
    this.kind = kind;
    this.operation = operation;
    this.fragment = fragment;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0:
        // Level 2 is Log.VERBOSE, the level of the Log.v call inside this block.
        if (FragmentManager.isLoggingEnabled(2)) {
          StringBuilder sb = new StringBuilder("Transition for operation ");
          sb.append(operation);
          sb.append(" has completed");
          Log.v("FragmentManager", sb.toString());
        }
        // Called after the log line, so the message appears before the operation reacts to the
        // completion.
        operation.c(fragment);
        break;
      default:
        if (FragmentManager.isLoggingEnabled(2)) {
          StringBuilder sb2 = new StringBuilder("Transition for operation ");
          sb2.append(operation);
          sb2.append(" has completed");
          Log.v("FragmentManager", sb2.toString());
        }
        operation.c(fragment);
        break;
    }
  }
}
