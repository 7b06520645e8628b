/*
 * Tracks whether the Bluetooth adapter is on and reports it to native code through
 * updateBluetoothAdapterStatus. start stores the context and checks for BLE support and an
 * adapter. It then registers mReceiver for adapter state broadcasts and reports the current state
 * once. stop unregisters the receiver and relies on the context saved by a start that returned
 * true. turnOn either reports the adapter as on or asks it to enable, and the new state then comes
 * through mReceiver.
 */
package ru.gardavex.starline_master.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.util.Log;

public class BluetoothStatusProvider {

    private static final String LOG_TAG = "BluetoothStatusProvider.java";

    private BluetoothAdapter mBluetoothAdapter;

    private Context mContext;

    /**
     * Runs for each adapter state broadcast while registered; a missing EXTRA_STATE falls back to
     * ERROR, which isBluetoothOn reports as off.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Report the new adapter state whenever it changes
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                updateBluetoothAdapterStatus(isBluetoothOn(state));
            }
        }

    };

    /**
     * Only STATE_ON counts as on, so transitional states such as STATE_TURNING_ON or
     * STATE_TURNING_OFF are reported as false.
     */
    private boolean isBluetoothOn(int state) {
        Log.d(LOG_TAG, "Adapter state: " + state);
        if (state == BluetoothAdapter.STATE_ON) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns false without registering anything on a null context, missing BLE feature or missing
     * adapter; mContext must be set first because getBleAvailable reads it.
     */
    public boolean start(final Context context) {
        if(context == null) {
            Log.w(LOG_TAG, "Null context!");
            return false;
        }
        mContext = context;

        // Use this check to determine whether Bluetooth LE is supported on the device.  If it isn't
        // supported, quit.
        if (!getBleAvailable()) {
            Log.w(LOG_TAG, "Bluetooth LE is not available on current device!");
            return false;
        }

        // BluetoothAdapter - из Android.bluetooth
        final BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // проверки на то, поддерживает ли устройство bluetooth или нет
        if (mBluetoothAdapter == null) {
            Log.w(LOG_TAG, "Bluetooth adapter is not available");
            return false;
        }

        Log.d(LOG_TAG, "Start adapter");

        IntentFilter filter = new IntentFilter();
        // Register for broadcasts on Bluetooth adapter change
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(mReceiver, filter);
        // Report the current adapter state
        updateBluetoothAdapterStatus(isBluetoothOn(mBluetoothAdapter.getState()));
        return true;
    }

    /**
     * Only a start that returned true has registered the receiver and set mContext.
     */
    public void stop() {
        // Unregister broadcast listeners
        mContext.unregisterReceiver(mReceiver);
    }

    private boolean getBleAvailable() {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Uses the adapter obtained by start. enable() only requests the change, and the on state is
     * reported later by mReceiver.
     */
    public void turnOn() {
        if(isBluetoothOn(mBluetoothAdapter.getState())) {
            Log.d(LOG_TAG, "Already on");
            updateBluetoothAdapterStatus(true);
        } else {
            Log.d(LOG_TAG, "Turn on");
            mBluetoothAdapter.enable();
        }
    }

    private native static void updateBluetoothAdapterStatus(boolean isOn);
}
