// Stand-in for Google Play services' ConnectionResult (a device service that can't be had here):
// the type that OnConnectionFailedListener receives.
package com.google.android.gms.common;

public class ConnectionResult {
}
