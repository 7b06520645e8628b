/*
 * Tracks USB devices with the two accepted vendor IDs, asks for access to them, and keeps static
 * maps of permitted devices, their descriptor records and the connections opened by subclasses.
 * initialize must run first: it stores the context and the UsbManager and registers a receiver for
 * attach, detach and permission broadcasts. A device enters the permitted and working maps at once
 * when access is already held, or later when the permission broadcast reports a grant; detach
 * removes it from both. scan rebuilds both maps from the attached devices, and getHandles returns
 * a snapshot of the working records.
 */
package ru.gardavex.starline_master.usb.enumerator;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.gardavex.starline_master.util.DeviceStruct;

public class BaseEnumerator {

    private static final String LOG_TAG = "BaseEnumerator.java";
    /**
     * Action of the broadcast that the permission PendingIntent sends back to m_usbReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    private static final int CP2102_DEV_VID = 0x10C4;
    private static final int STARLINE_DEV_VID = 0x2803;

    /**
     * Records returned by getHandles, keyed by usbfs device name like the other maps.
     */
    private static final Map<String, DeviceStruct> m_workingHandles = new ConcurrentHashMap<String, DeviceStruct>();

    protected static final Map<String, UsbDevice> m_permittedDevices = new ConcurrentHashMap<String, UsbDevice>();
    /**
     * Filled and emptied by subclasses; removeDevice and clearDevices leave it unchanged.
     */
    protected static final Map<String, UsbDeviceConnection> m_openedConnections = new ConcurrentHashMap<String, UsbDeviceConnection>();

    protected static UsbManager usbManager;
    private static Context m_context;
    /**
     * The context the receiver was registered on, kept so that uninitialize unregisters from the
     * same one; it is null while no receiver is registered.
     */
    private static Context m_receiverContext;

    /**
     * Returns false without registering when the context is null or USB host support is missing.
     * The context and UsbManager are stored before the host check, so they stay set even when it
     * fails.
     */
    public static boolean initialize(Context context)
    {
        if (context == null) {
            Log.w(LOG_TAG, "Null context!");
            return false;
        }

        m_context = context;

        usbManager = (UsbManager) m_context.getSystemService(Context.USB_SERVICE);

        if (!getUsbHostAvailable()) {
            Log.w(LOG_TAG, "USB host is not available on current device!");
            return false;
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_USB_PERMISSION);
        m_context.registerReceiver(m_usbReceiver, filter);
        m_receiverContext = m_context;

        return true;
    }

    /**
     * Unregisters from the context that initialize registered with, not the argument, and does
     * nothing while the receiver is not registered.
     */
    public static void uninitialize(Context context)
    {
        if (m_receiverContext != null) {
            m_receiverContext.unregisterReceiver(m_usbReceiver);
            m_receiverContext = null;
        }
    }

    private static final BroadcastReceiver m_usbReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Holds the class lock so that one broadcast is handled at a time. It reads
            // EXTRA_DEVICE, which the system adds to intents for these actions.
            synchronized (BaseEnumerator.class) {
                String action = intent.getAction();
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                String usbfsDevicePath = device.getDeviceName();
                Log.d(LOG_TAG, "Device name: " + usbfsDevicePath);
                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    Log.d(LOG_TAG, "Device attached: " + usbfsDevicePath);
                    requestDevicePermission(device);
                } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    Log.d(LOG_TAG, "Device detached: " + usbfsDevicePath);
                    removeDevice(device);
                } else if (ACTION_USB_PERMISSION.equals(action)) {
                    Log.d(LOG_TAG, "Permission requested: " + usbfsDevicePath);
                    boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    Log.d(LOG_TAG, "ACTION_USB_PERMISSION: " + granted);
                    if (granted) {
                        // The grant flag alone is not relied on; hasPermission is checked again
                        // before the device is recorded.
                        if(usbManager.hasPermission(device)) {
                            m_permittedDevices.put(usbfsDevicePath, device);
                            addDevice(device);
                        } else {
                            Log.w(LOG_TAG, "Permissions were granted but can't access the device");
                        }
                    }
                }
            }
        }
    };

    /**
     * Clears both maps before requesting again. Devices already granted are re-added right away,
     * the rest arrive later through the receiver, and devices no longer attached drop out of
     * getHandles.
     */
    public static void scan() {
        Log.d(LOG_TAG, "Scan devices");

        if (m_context == null) {
            Log.w(LOG_TAG, "Null context!");
            return;
        }

        if (!getUsbHostAvailable()) {
            Log.w(LOG_TAG, "USB host is not available on current device!");
            return;
        }

        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Log.d(LOG_TAG, "Devices found: " + deviceList.size());

        clearDevices();

        for (UsbDevice device: deviceList.values()) {
            requestDevicePermission(device);
        }
    }

    /**
     * Dereferences m_context, so every caller checks it for null first.
     */
    private static boolean getUsbHostAvailable() {
        return m_context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
    }

    private static void requestDevicePermission(UsbDevice device) {
        Log.d(LOG_TAG, "Try to request device permission");

        if (m_context == null) {
            Log.d(LOG_TAG, "Null context!");
            return;
        }

        // Only these two vendor IDs are handled; any other device gets no request.
        if(device.getVendorId() == STARLINE_DEV_VID || device.getVendorId() == CP2102_DEV_VID) {
            Log.d(LOG_TAG, "devID: " + device.getDeviceId() + " VID: " + Integer.toHexString(device.getVendorId()) + " PID: " + Integer.toHexString(device.getProductId()) + " PATH: " + device.getDeviceName());

            if (usbManager.hasPermission(device)) {
                Log.d(LOG_TAG, "Already has permission");
                m_permittedDevices.put(device.getDeviceName(), device);
                addDevice(device);
            }

            // Checked after the block above, so a device that already has permission is not asked
            // again. Any other device gets a request whose answer returns as
            // ACTION_USB_PERMISSION.
            if(!m_permittedDevices.containsKey(device.getDeviceName()))
            {
                Log.d(LOG_TAG, "Request permission");

                PendingIntent pi = PendingIntent.getBroadcast(m_context, 0, new Intent(ACTION_USB_PERMISSION), 0);
                usbManager.requestPermission(device, pi);
            }
        }
    }

    /**
     * Records a device only if it has an accepted vendor ID, holds permission and is already in
     * m_permittedDevices, so every caller puts it there first.
     */
    private static void addDevice(UsbDevice device) {
        Log.d(LOG_TAG, "Try to add device");

        if (m_context == null) {
            Log.w(LOG_TAG, "Null context!");
            return;
        }

        if (device.getVendorId() == STARLINE_DEV_VID || device.getVendorId() == CP2102_DEV_VID) {
            if (usbManager.hasPermission(device) && m_permittedDevices.containsKey(device.getDeviceName())) {
                Log.d(LOG_TAG, "Add device: " + device.getDeviceName());
                DeviceStruct data = new DeviceStruct(device.getDeviceName(), device.getVendorId(), device.getProductId());
                m_workingHandles.put(device.getDeviceName(), data);
            } else {
                Log.w(LOG_TAG, "Error adding device: no permissions!");
            }
        }
    }

    /**
     * Also drops the permitted entry, so openDevice rejects the path afterwards. Any connection in
     * m_openedConnections stays there.
     */
    private static void removeDevice(UsbDevice device) {
        Log.d(LOG_TAG, "Remove device: " + device.getDeviceName());
        m_workingHandles.remove(device.getDeviceName());
        m_permittedDevices.remove(device.getDeviceName());
    }

    private static void clearDevices() {
        m_workingHandles.clear();
        m_permittedDevices.clear();
    }

    /**
     * Copies the current values into a new array, so later map changes do not affect the result;
     * the order follows the map and is not defined.
     */
    public static DeviceStruct[] getHandles() {
        return m_workingHandles.values().toArray(new DeviceStruct[m_workingHandles.size()]);
    }
}
