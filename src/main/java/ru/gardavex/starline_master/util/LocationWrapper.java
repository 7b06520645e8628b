/*
 * Pushes to native code whether location is on, once when start registers a broadcast receiver and
 * again each time the system reports that location providers changed. Location counts as on when
 * either the GPS or the network provider is enabled. showSettings opens the system location
 * settings screen, and stop unregisters the receiver, so it needs a prior start.
 */
package ru.gardavex.starline_master.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.provider.Settings;
import android.util.Log;

public class LocationWrapper {
    private static final String LOG_TAG = "LocationWrapper.java";

    private final BroadcastReceiver m_locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            boolean providersChanged = false;
            try {
                // A missing action throws here and is logged, so such an intent counts as no
                // change.
                providersChanged = intent.getAction().matches("android.location.PROVIDERS_CHANGED");
            }
            catch (Exception e) {
                Log.w(LOG_TAG, e.getMessage());
            }
            if (providersChanged) {
                setLocationEnabled(isLocationEnabled(context));
            }
        }
    };

    private static native void setLocationEnabled(final boolean enabled);

    public void start(final Context context) {
        context.registerReceiver(m_locationReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"));
        // The broadcast only fires on later changes, so the current state is sent right away.
        setLocationEnabled(isLocationEnabled(context));
    }

    public void stop(final Context context) {
        // Unregistering a receiver that is not registered throws IllegalArgumentException.
        context.unregisterReceiver(m_locationReceiver);
    }

    public boolean isLocationEnabled(Context context) {
        boolean locationEnabled = false;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either the GPS or the network provider counts; any failure yields false.
        try {
            locationEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            Log.w(LOG_TAG, e.getMessage());
        }
        return locationEnabled;
    }

    public void showSettings(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // If no activity handles the settings action, the failure is only logged.
            context.startActivity(intent);
        }
        catch (Exception e) {
            Log.w(LOG_TAG, e.getMessage());
        }
    }
}
