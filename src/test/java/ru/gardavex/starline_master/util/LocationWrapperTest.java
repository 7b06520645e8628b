/*
 * Tests LocationWrapper against Robolectric's ShadowLocationManager, switching providers on and
 * off through setEnabled. The setLocationEnabled calls that NativeSide records show what start
 * reports and which changes it passes on until stop. isLocationEnabled counts location as on when
 * either the GPS or the network provider is enabled, and showSettings opens the system location
 * settings. CALLS is static, so setUp clears it.
 */
package ru.gardavex.starline_master.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import ru.gardavex.starline_master.stubs.NativeSide;

@RunWith(RobolectricTestRunner.class)
public class LocationWrapperTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationWrapper location = new LocationWrapper();
    private ShadowLocationManager locationManager;

    @Before
    public void setUp() {
        NativeSide.CALLS.clear();
        locationManager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }

    private void setEnabled(String provider, boolean enabled) {
        locationManager.setProviderEnabled(provider, enabled);
        // Provider changes are delivered through the main looper, so it is idled for
        // LocationWrapper to see each change before the next step.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void startReportsNetworkProviderAndEachChangeUntilStopped() {
        setEnabled(LocationManager.GPS_PROVIDER, false);
        setEnabled(LocationManager.NETWORK_PROVIDER, true);

        // start reports the current state once, true from the network provider, and then each
        // change: disabling network gives false. The change after stop is not reported, so exactly
        // two calls are expected.
        location.start(app);
        setEnabled(LocationManager.NETWORK_PROVIDER, false);
        location.stop(app);
        setEnabled(LocationManager.NETWORK_PROVIDER, true);

        assertEquals(Arrays.asList("setLocationEnabled(true)", "setLocationEnabled(false)"), NativeSide.CALLS);
    }

    @Test
    public void eitherProviderCounts() {
        // Both providers start disabled, so the first check sees no provider on.
        setEnabled(LocationManager.NETWORK_PROVIDER, false);
        setEnabled(LocationManager.GPS_PROVIDER, false);
        assertFalse(location.isLocationEnabled(app));
        setEnabled(LocationManager.GPS_PROVIDER, true);
        assertTrue(location.isLocationEnabled(app));
        setEnabled(LocationManager.NETWORK_PROVIDER, true);
        setEnabled(LocationManager.GPS_PROVIDER, false);
        assertTrue(location.isLocationEnabled(app));
    }

    @Test
    public void showSettingsStartsLocationSettings() {
        // setupActivity takes the activity through create, start and resume, so showSettings runs
        // from a live activity whose started intents the shadow records.
        Activity activity = Robolectric.setupActivity(Activity.class);
        location.showSettings(activity);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
