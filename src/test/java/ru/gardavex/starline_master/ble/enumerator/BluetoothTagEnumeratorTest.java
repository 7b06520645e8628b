/*
 * Checks that BluetoothTagEnumerator reports connection changes of bonded devices to NativeSide as
 * updateBondedConnectedDevice(address, name, connected). setUp bonds tag and key, gives the
 * adapter a fixed profile proxy and calls init. The tests then send ACL broadcasts and compare the
 * ordered CALLS list.
 */
package ru.gardavex.starline_master.ble.enumerator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.IBinder;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import ru.gardavex.starline_master.stubs.NativeSide;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTagEnumeratorTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final BluetoothDevice tag = device("00:11:22:33:44:55", "Tag");
    private final BluetoothDevice key = device("00:11:22:33:44:66", "Key");
    private final BluetoothDevice stranger = device("66:77:88:99:AA:BB", "Phone");
    private BluetoothTagEnumerator tags;

    /**
     * Names are set on the shadow device so that reports carry them.
     */
    private BluetoothDevice device(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** The profile proxy that the system hands over: it lists the tag as connected. */
    private final BluetoothProfile proxy = new BluetoothProfile() {
        @Override
        public List<BluetoothDevice> getConnectedDevices() {
            return Collections.singletonList(tag);
        }

        // Ignores the requested states and returns the same single-device list.
        @Override
        public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) {
            return getConnectedDevices();
        }

        @Override
        public int getConnectionState(BluetoothDevice device) {
            return device.equals(tag) ? STATE_CONNECTED : STATE_DISCONNECTED;
        }

        @Override
        public BluetoothAdapter getAdapter() {
            return adapter;
        }

        @Override
        public void onServiceConnected(IBinder service) {
        }

        @Override
        public void onServiceDisconnected() {
        }
    };

    @Before
    public void setUp() {
        // CALLS is static, so reports from earlier tests are cleared.
        NativeSide.CALLS.clear();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH);
        // tag and key are bonded; stranger is not.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(tag, key)));
        // Registers proxy under profile 4 on the shadow adapter, so a request for that profile
        // gets it; the first expected report, tag connected, matches what proxy lists.
        shadowOf(adapter).setProfileProxy(4, proxy);
        tags = new BluetoothTagEnumerator(app);
        // init already reports tag as connected, before any broadcast is sent.
        tags.init();
    }

    private void acl(String action, BluetoothDevice device) {
        // Sent as the system does, with the device in EXTRA_DEVICE; the main looper is then
        // drained so the receiver has run.
        app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void connectedTagsAndEachConnectionChangeAreReported() {
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, key);
        // Order counts: the list holds init's report, then key's connection, then tag's
        // disconnection.
        acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, tag);

        assertEquals(Arrays.asList("updateBondedConnectedDevice(00:11:22:33:44:55, Tag, true)",
                "updateBondedConnectedDevice(00:11:22:33:44:66, Key, true)",
                "updateBondedConnectedDevice(00:11:22:33:44:55, Tag, false)"), NativeSide.CALLS);
    }

    @Test
    public void devicesNotBondedAndEventsAfterDeinitAreIgnored() {
        // Clears init's report of tag so that only this test's events are counted.
        NativeSide.CALLS.clear();
        // stranger is not bonded, so its connection is ignored; after deinit even the bonded key
        // is ignored.
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, stranger);
        tags.deinit();
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, key);

        assertEquals(0, NativeSide.CALLS.size());
    }
}
