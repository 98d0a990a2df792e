// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult: the real library
// can't be had here; only the constant the app reads.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
