/*
 * Checks that BluetoothStatusProvider reports the adapter's state to NativeSide as
 * updateBluetoothAdapterStatus(true/false): once at start, then on each state broadcast, and never
 * after stop. It also checks that turnOn either enables the adapter or reports it as already on.
 */
package ru.gardavex.starline_master.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import ru.gardavex.starline_master.stubs.NativeSide;

@RunWith(RobolectricTestRunner.class)
public class BluetoothStatusProviderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothStatusProvider provider = new BluetoothStatusProvider();

    @Before
    public void setUp() {
        // CALLS is static and shared by every test, so each test starts from an empty list.
        NativeSide.CALLS.clear();
        // start returns false without the Bluetooth LE feature, as the last test shows.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    private static void setState(int state) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(state);
    }

    /** The broadcast that the system sends when the adapter's state changes. */
    private void stateChanged(int state) {
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        // The receiver runs on the main looper, so the looper is drained before the test reads
        // CALLS.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void startReportsStateAndEachChangeUntilStopped() {
        setState(BluetoothAdapter.STATE_ON);

        // Reports true at once; TURNING_OFF then reports false, and the ON broadcast after stop
        // adds nothing, leaving two entries.
        assertTrue(provider.start(app));
        stateChanged(BluetoothAdapter.STATE_TURNING_OFF);
        provider.stop();
        stateChanged(BluetoothAdapter.STATE_ON);

        assertEquals(Arrays.asList("updateBluetoothAdapterStatus(true)", "updateBluetoothAdapterStatus(false)"), NativeSide.CALLS);
    }

    @Test
    public void turnOnEnablesAnAdapterThatIsOffAndReportsOneAlreadyOn() {
        // TURNING_ON is not ON, so start reports false.
        setState(BluetoothAdapter.STATE_TURNING_ON);
        provider.start(app);

        provider.turnOn();
        assertEquals(BluetoothAdapter.STATE_ON, BluetoothAdapter.getDefaultAdapter().getState());
        // The first turnOn adds no report by itself; this ON broadcast reports true, and the
        // second turnOn, finding the adapter on, reports true again.
        stateChanged(BluetoothAdapter.STATE_ON);
        provider.turnOn();

        assertEquals(Arrays.asList("updateBluetoothAdapterStatus(false)", "updateBluetoothAdapterStatus(true)",
                "updateBluetoothAdapterStatus(true)"), NativeSide.CALLS);
    }

    @Test
    public void startNeedsContextAndBluetoothLe() {
        // Neither a null context nor a missing LE feature gets far enough to report anything.
        assertFalse(provider.start(null));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertFalse(provider.start(app));
        assertEquals(0, NativeSide.CALLS.size());
    }
}
