// Stand-in for Google Play services (not served by Maven Central): only the called members.
// The stand-in is always available; the account picker hands on to the framework's chooser.
package com.google.android.gms.common;

import android.app.Dialog;
import android.content.Context;

import androidx.fragment.app.Fragment;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * Always null; Play services builds a dialog.
     */
    public Dialog getErrorDialog(Fragment fragment, int errorCode, int requestCode) {
        return null;
    }
}
