/*
 * Drives BleEnumerator through Robolectric's shadow LE scanner. setUp starts a scan on an adapter
 * that is on; the tests then feed results or failures to the registered callbacks, move the clock,
 * and read getBlobs. Together they cover how age and bonded are filled, replacement of repeats,
 * dropping of old entries, emptying on stop or on start with the adapter off, and how scanFailed
 * follows errors.
 */
package ru.gardavex.starline_master.ble.enumerator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import ru.gardavex.starline_master.util.DeviceRawInfo;

/** Instrumented, so that BleEnumerator reads the time from Robolectric's clock. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "ru.gardavex.starline_master.ble.enumerator")
public class BleEnumeratorTest {

    /**
     * The two records differ only in their last three bytes, so an entry shows which one it
     * carries.
     */
    private static final byte[] RECORD_TAG = {0x02, 0x01, 0x06, 0x04, 0x09, 'T', 'a', 'g'};
    private static final byte[] RECORD_CAR = {0x02, 0x01, 0x06, 0x04, 0x09, 'C', 'a', 'r'};

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final BluetoothDevice bonded = adapter.getRemoteDevice("00:11:22:33:44:55");
    private final BluetoothDevice stranger = adapter.getRemoteDevice("66:77:88:99:AA:BB");
    private BleEnumerator ble;
    private BluetoothLeScanner leScanner;
    private ShadowBluetoothLeScanner scanner;

    @Before
    public void setUp() {
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        // Only bonded is in the bonded set, so entries for stranger carry no bonded flag.
        shadowOf(adapter).setBondedDevices(Collections.singleton(bonded));
        leScanner = adapter.getBluetoothLeScanner();
        scanner = shadowOf(leScanner);
        ble = new BleEnumerator(RuntimeEnvironment.getApplication());
        // Registers the enumerator's callbacks with the shadow scanner, which is where advertise
        // finds them.
        ble.startScan();
    }

    /** Delivers an advertisement to the scan callbacks, as the Bluetooth stack does. */
    private void advertise(BluetoothDevice device, int rssi, byte[] record) {
        // The timestamp comes from SystemClock, which Robolectric's clock drives, so age follows
        // ShadowSystemClock.advanceBy.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : scanner.getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        // Drains work the callbacks posted to the main looper before the test reads getBlobs.
        ShadowLooper.idleMainLooper();
    }

    /**
     * A set, so the assertions do not depend on the order in which getBlobs returns entries.
     */
    private static Set<String> describe(DeviceRawInfo[] blobs) {
        Set<String> described = new HashSet<>();
        for (DeviceRawInfo blob : blobs) {
            described.add(blob.address + " " + Arrays.toString(blob.scanRecord) + " age " + blob.age
                    + (blob.bonded ? " bonded " : " ") + blob.rssi);
        }
        return described;
    }

    @Test
    public void scanResultsComeBackAsRawInfo() {
        advertise(bonded, -60, RECORD_TAG);
        // The bonded device's entry ends up 1500 ms old, and the stranger's, just seen, 0 ms old.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
        advertise(stranger, -75, RECORD_CAR);

        assertEquals(new HashSet<>(Arrays.asList(
                "00:11:22:33:44:55 " + Arrays.toString(RECORD_TAG) + " age 1500 bonded -60",
                "66:77:88:99:AA:BB " + Arrays.toString(RECORD_CAR) + " age 0 -75")), describe(ble.getBlobs()));
    }

    @Test
    public void repeatsReplaceEntriesAndOldOnesAreDropped() {
        advertise(bonded, -60, RECORD_TAG);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(40));
        advertise(stranger, -75, RECORD_CAR);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        // Same address again, so the entry from 40 s is replaced and takes the new RSSI and
        // record. At the read, 71 s after the start, the bonded entry is 71000 ms old and gone,
        // while the stranger's is 21000 ms old and kept.
        advertise(stranger, -50, RECORD_TAG);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(21));

        assertEquals(Collections.singleton("66:77:88:99:AA:BB " + Arrays.toString(RECORD_TAG) + " age 21000 -50"),
                describe(ble.getBlobs()));
    }

    @Test
    public void stopScanAndStartWithAdapterOffClearTheList() {
        advertise(bonded, -60, RECORD_TAG);
        // Stopping empties the list, and so does starting again once the adapter is off, even with
        // an entry just added.
        ble.stopScan();
        assertEquals(0, ble.getBlobs().length);

        ble.startScan();
        advertise(bonded, -60, RECORD_TAG);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        ble.startScan();
        assertEquals(0, ble.getBlobs().length);
    }

    @Test
    public void scanStartsAgainWhenAdapterIsBackOn() {
        // Turning the adapter off ends the scan in the Bluetooth stack.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        // Removing each registered callback leaves the shadow scanner with none, so a result
        // delivered now would reach nothing.
        for (ScanCallback callback : scanner.getScanCallbacks()) {
            leScanner.stopScan(callback);
        }
        // Starting and stopping while the adapter is off must not keep the enumerator from
        // scanning later.
        ble.startScan();
        ble.stopScan();

        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        // With the adapter on again, startScan registers a fresh callback, which the single entry
        // proves.
        ble.startScan();
        advertise(stranger, -75, RECORD_CAR);
        assertEquals(1, ble.getBlobs().length);
    }

    @Test
    public void internalErrorSetsScanFailedUntilNextResult() {
        for (ScanCallback callback : scanner.getScanCallbacks()) {
            callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        }
        ShadowLooper.idleMainLooper();
        // scanFailed is read directly, since the test shares the enumerator's package.
        assertTrue(ble.scanFailed);

        advertise(stranger, -75, RECORD_CAR);
        // Any new result clears the flag.
        assertFalse(ble.scanFailed);
    }
}
