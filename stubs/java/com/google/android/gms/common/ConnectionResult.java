// Stand-in for Google Play services (not served by Maven Central): only the called members.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
