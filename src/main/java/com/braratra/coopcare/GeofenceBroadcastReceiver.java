/*
 * Receives a broadcast, logs its arrival and reads the Location extra stored under the same key
 * that LocationUpdatesService attaches to its local location broadcast.
 */
package com.braratra.coopcare;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

public class GeofenceBroadcastReceiver extends BroadcastReceiver {
    public static final String tag = GeofenceBroadcastReceiver.class.getSimpleName();
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e(tag, "GeofenceBroadcastReceiver");
        // Yields null when the intent has no extra under this key.
        Location mCurrentLocation = intent.getParcelableExtra("com.braratra.coopcare.location");
    }
}
