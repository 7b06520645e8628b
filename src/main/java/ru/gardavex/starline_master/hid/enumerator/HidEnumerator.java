/*
 * Opens and closes USB HID connections for native code and hands back their file descriptors. The
 * code shares static state with BaseEnumerator: usbManager, m_permittedDevices and
 * m_openedConnections. openDevice accepts only permitted paths and reuses a connection already
 * open under that path. Otherwise it opens the device, claims its first interface and stores the
 * connection. closeDevice closes the stored connection and removes it from the map.
 */
package ru.gardavex.starline_master.hid.enumerator;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.util.Log;

import ru.gardavex.starline_master.usb.enumerator.BaseEnumerator;

public class HidEnumerator extends BaseEnumerator {
    private static final String LOG_TAG = "HidEnumerator.java";

    /**
     * Returns the connection's file descriptor, or -1 when the path is not permitted, the device
     * can't be opened or interface 0 can't be claimed.
     */
    public static int openDevice(String usbfsPath) {
        Log.d(LOG_TAG, "Open HID device: " + usbfsPath);
        // check that the device at the provided usb path is permitted
        if (!m_permittedDevices.containsKey(usbfsPath)) {
            Log.w(LOG_TAG, "Wrong usbfs path! " + usbfsPath);
            return -1;
        }
        // A repeated open returns the existing descriptor instead of opening a second connection.
        if (m_openedConnections.containsKey(usbfsPath)) {
            return m_openedConnections.get(usbfsPath).getFileDescriptor();
        }

        // create new connection
        UsbDevice hidDevice = m_permittedDevices.get(usbfsPath);
        UsbDeviceConnection hidDeviceConnection = usbManager.openDevice(hidDevice);
        if (hidDeviceConnection == null) {
            Log.w(LOG_TAG, "Cannot create connection! " + usbfsPath);
            return -1;
        }
        // take first interface and claim it
        boolean intfClaimed = false;

        // Only interface 0 is claimed; force=true lets Android detach a kernel driver holding it.
        UsbInterface usbInterface = hidDevice.getInterface(0);
        if (hidDeviceConnection.claimInterface(usbInterface, true)) {
            intfClaimed = true;
        }

        if (intfClaimed == false) {
            Log.w(LOG_TAG, "Cannot claim connection interface!");
            // Closing here means a failed claim leaves no stored or open connection.
            hidDeviceConnection.close();
            return -1;
        }
        // save opened connection to map
        m_openedConnections.put(hidDevice.getDeviceName(), hidDeviceConnection);
        return hidDeviceConnection.getFileDescriptor();
    }

    public static void closeDevice(String usbfsPath) {
        Log.d(LOG_TAG, "Close device" + usbfsPath);

        // Closing a path with no stored connection only logs a warning.
        if (!m_openedConnections.containsKey(usbfsPath)) {
            Log.w(LOG_TAG, "Connection is already closed on path: " + usbfsPath);
            return;
        }

        // close opened connection
        UsbDeviceConnection hidDeviceConnection = m_openedConnections.get(usbfsPath);
        if (hidDeviceConnection == null) {
            Log.w(LOG_TAG, "Cannot obtain connection! " + usbfsPath);
            return;
        }

        hidDeviceConnection.close();
        // delete connection from map
        m_openedConnections.remove(usbfsPath);
    }
}
