/*
 * Reports the connection state of bonded Bluetooth devices to native code through
 * updateBondedConnectedDevice. initListener asks the adapter for a proxy of profile 4. The proxy's
 * connected devices arrive later in mProfileListener and replace the devices list. init reports
 * every device in that list as connected and then registers mConnectionReceiver for ACL connect
 * and disconnect broadcasts. The list is empty until the proxy callback has run, so an earlier
 * init reports no devices. deinit unregisters the receiver registered by init.
 */
package ru.gardavex.starline_master.ble.enumerator;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BluetoothTagEnumerator {

    private static final String LOG_TAG = "BluetoothTagEnumerator.java";

    private final Context mContext;
    /**
     * Starts empty; replaced by the proxy's list, and kept as it was if getConnectedDevices
     * throws.
     */
    private List<BluetoothDevice> devices;

    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Set only when an adapter exists, so without an adapter every init call tries initListener
     * again.
     */
    private boolean mListenerInitialized = false;

    public BluetoothTagEnumerator(Context context) {
        mContext = context;

        devices = new ArrayList<>();

        // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
        // BluetoothAdapter through BluetoothManager.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);

        mBluetoothAdapter = bluetoothManager.getAdapter();
    }

    /**
     * Acts only for profile 4 with a non-null proxy, and just stores and logs the devices; native
     * code learns of them only when init runs afterwards.
     */
    private final BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile == STARLINE_PROFILE_PROXY && proxy != null) {
                try {
                    devices = proxy.getConnectedDevices();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (devices != null && devices.size() > 0) {
                    for (final BluetoothDevice device : devices) {
                        Log.d(LOG_TAG, device.getAddress() + " / " + device.getName());
                    }
                }
            }
        }

        // The devices list keeps its last value after the proxy disconnects.
        public void onServiceDisconnected(int profile) {

        }
    };

    /**
     * Profile id requested in initListener and matched in onServiceConnected.
     */
    private static final int STARLINE_PROFILE_PROXY = 4;

    public void initListener() {
        Log.d(LOG_TAG, "initialize listener");

        if (mBluetoothAdapter != null) {
            mListenerInitialized = true;

            mBluetoothAdapter.getProfileProxy(mContext, mProfileListener, STARLINE_PROFILE_PROXY);
        }
    }

    /**
     * Each device currently in the list is reported as connected; later changes come only from
     * mConnectionReceiver.
     */
    public void init() {
        Log.d(LOG_TAG, "initialize");

        if(!mListenerInitialized) {
            initListener();
        }

        for(final BluetoothDevice device : devices) {
            updateBondedConnectedDevice(device.getAddress(), device.getName(), true);
        }

        final IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        mContext.registerReceiver(mConnectionReceiver, filter);
    }

    public void deinit() {
        mContext.unregisterReceiver(mConnectionReceiver);
    }

    private final BroadcastReceiver mConnectionReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Without an adapter the set is empty, so every broadcast is ignored.
            final Set<BluetoothDevice> bondedDevices =
                    (mBluetoothAdapter != null) ? mBluetoothAdapter.getBondedDevices() : new HashSet<BluetoothDevice>();

            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            // Connection changes of devices that aren't bonded are not reported.
            if(!bondedDevices.contains(device)) {
                return;
            }

            // ACL connected reports true, ACL disconnected reports false, and other actions report
            // nothing.
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                updateBondedConnectedDevice(device.getAddress(), device.getName(), true);
            }
            else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                updateBondedConnectedDevice(device.getAddress(), device.getName(), false);
            }
        }
    };

    private native static void updateBondedConnectedDevice(String mac, String name, boolean connected);
}
