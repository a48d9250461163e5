// Stand-in for Google Play services (not served by Maven Central): only the called members.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
