/*
 * Gathers BLE advertisement results into a map keyed by device address, holding the last-seen
 * time, RSSI and raw scan record of each device. The scanner callback writes to the map while
 * getBlobs reads it, which is why the map is concurrent. startScan and stopScan use the scanning
 * flag so the shared callback is registered at most once. Both clear the map when the adapter is
 * off, and stopScan clears it on every call. getBlobs first drops entries older than DEVICE_TTL.
 * It then returns one DeviceRawInfo per remaining address, with its age and whether the device is
 * bonded.
 */
package ru.gardavex.starline_master.ble.enumerator;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

import ru.gardavex.starline_master.util.DeviceRawInfo;
import ru.gardavex.starline_master.util.Pair;

public class BleEnumerator {

    private static final String LOG_TAG = "BleEnumerator.java";

    /**
     * Value is Pair(last-seen millis, Pair(RSSI, scan record bytes)); each new result for an
     * address replaces the old entry, so only the latest advertisement is kept.
     */
    private Map<String, Pair<Long, Pair<Integer, byte[]>>> addressToRawData;

    private ScanCallback mScanCallback;

    /**
     * Set when the callback is handed to the scanner and reset when it is released, so repeated
     * startScan calls don't register it twice.
     */
    private boolean scanning;
    /**
     * Milliseconds, so entries unseen for over 60 seconds are pruned.
     */
    public final int DEVICE_TTL = 60000;

    /**
     * Set only on SCAN_FAILED_INTERNAL_ERROR and cleared by the next result; other error codes
     * leave it unchanged.
     */
    public boolean scanFailed;

    private BluetoothAdapter mBluetoothAdapter;

    public BleEnumerator(final Context context) {
        addressToRawData = new ConcurrentHashMap<>();
        scanning = false;
        scanFailed = false;
        mScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // Any delivered result shows the scan is working again.
                scanFailed = false;
                BluetoothDevice device = result.getDevice();
                String address = device.getAddress();
                // Delivery time, used later to compute the entry's age.
                Long lastSeen = System.currentTimeMillis();
                if (addressToRawData.containsKey(device.getAddress())) {
                    Log.d(LOG_TAG, "Old device: " + result.getScanRecord().getDeviceName());
                } else {
                    Log.d(LOG_TAG, "New device: " + result.getScanRecord().getDeviceName());
                }
                Pair<Integer, byte[]> rssiAndRecord = new Pair<>(result.getRssi(), result.getScanRecord().getBytes());
                addressToRawData.put(address, new Pair<>(lastSeen, rssiAndRecord));
            }

            @Override
            public void onScanFailed(int errorCode) {
                Log.w(LOG_TAG, "Scan failed: " + errorCode);
                if (errorCode == SCAN_FAILED_INTERNAL_ERROR) {
                    scanFailed = true;
                }
            }
        };

        // BluetoothAdapter - из Android.bluetooth
        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
    }

    // удаление устаревших данных о просканированных устройствах (старше DEVICE_TTL)
    private void updateBlobs() {

        // Example: an entry seen at 1000 with current time 62000 has age 61000 > 60000 and is
        // removed; age exactly 60000 stays because the test is strict.
        ArrayList<String> deviceIdsToDelete = new ArrayList<>();
        long currentTs = System.currentTimeMillis();

        for (String deviceId : addressToRawData.keySet()) {
            if (currentTs - addressToRawData.get(deviceId).getKey() > DEVICE_TTL) {
                deviceIdsToDelete.add(deviceId);
            }
        }
        for (String deviceId : deviceIdsToDelete) {
            addressToRawData.remove(deviceId);
        }
    }

    // запуск и стоп обнаружения периферийных устройств по блютузу
    @SuppressLint("MissingPermission")
    public void startScan() {
        // проверка, есть ли адаптер и включен ли он
        if (mBluetoothAdapter == null || mBluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
            addressToRawData.clear();
            Log.d(LOG_TAG, "Bluetooth adapter turned off. Can't start LE scan.");
            // The scan ended with the adapter, so stopScan resets it and it starts again once the
            // adapter is back on.
            stopScan();
            return;
        }
        // While a scan is running, further calls do nothing.
        if (!scanning) {
            Log.d(LOG_TAG, "Start LE scan");
            scanning = true;
            BluetoothLeScannerCompat.getScanner().startScan(mScanCallback);
        }
    }

    @SuppressLint("MissingPermission")
    public void stopScan() {

        if (mBluetoothAdapter == null || mBluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
            Log.d(LOG_TAG, "Bluetooth adapter turned off. Can't stop LE scan.");
            // The callback is still released, so that startScan can start the scan again.
            BluetoothLeScannerCompat.getScanner().stopScan(mScanCallback);
            scanning = false;
        } else {
            // With the adapter on and no scan running, the scanner is not called at all.
            if (scanning) {
                Log.d(LOG_TAG, "Stop LE scan");
                BluetoothLeScannerCompat.getScanner().stopScan(mScanCallback);
                scanning = false;
            }
        }
        // Cleared on both branches, also when no scan was running.
        addressToRawData.clear();
    }

    @SuppressLint("MissingPermission")
    public DeviceRawInfo[] getBlobs() {

        // Pruning first means every returned entry was within DEVICE_TTL at this moment.
        updateBlobs();

        ArrayList<DeviceRawInfo> toReturn = new ArrayList<>();

        // список уже связанных (bonded) устройств
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        // Addresses of bonded devices, so each scanned address is checked with one set lookup.
        Set<String> pairedDeviceAddresses = new HashSet<>();

        // сохраняем адреса уже связанных устройств
        for (BluetoothDevice device : pairedDevices) {
            pairedDeviceAddresses.add(device.getAddress());
        }

        // текущее время, чтобы потом формировать разницу
        long currentTs = System.currentTimeMillis();
        // по очереди проходим по просканированным устройствам по адресам
        for (String deviceId : addressToRawData.keySet()) {
            Pair<Integer, byte[]> rssiAndRecord = addressToRawData.get(deviceId).getValue();
            // адрес, сырые данные скан-записи, возраст записи, признак связанности и RSSI
            toReturn.add(new DeviceRawInfo(
                    deviceId,
                    rssiAndRecord.getValue(),
                    (int) (currentTs - addressToRawData.get(deviceId).getKey()),
                    pairedDeviceAddresses.contains(deviceId),
                    rssiAndRecord.getKey()
            ));
        }
        return toReturn.toArray(new DeviceRawInfo[toReturn.size()]);
    }
}
