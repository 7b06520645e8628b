/*
 * Opens a permitted USB device as a CP21xx serial port and gives the caller its connection's file
 * descriptor, then writes to that port or changes its baud rate. The device must already be in the
 * permitted map that the base class fills. The opened connection is stored in the shared
 * opened-connections map keyed by usbfs path, so a repeated open returns the same descriptor. Once
 * a read manager runs on the single worker thread, received data is posted to the main thread and
 * handed to the native dataReaded callback.
 */
package ru.gardavex.starline_master.serial.enumerator;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.gardavex.starline_master.serial.driver.Cp21xxSerialDriver;
import ru.gardavex.starline_master.serial.driver.SerialInputOutputManager;
import ru.gardavex.starline_master.serial.driver.UsbSerialPort;
import ru.gardavex.starline_master.usb.enumerator.BaseEnumerator;

public class SerialEnumerator extends BaseEnumerator {

    private static final String LOG_TAG = "SerialEnumerator.java";
    /**
     * Static, so every instance writes to and reconfigures the port from the last successful
     * openDevice. It is null before any open and after a failed one.
     */
    private static UsbSerialPort mPort;

    private SerialInputOutputManager mSerialIoManager;
    /**
     * With one worker thread, at most one submitted read manager runs at a time, and a later
     * submit waits in the queue.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    /**
     * Bound to the main looper, so posted work runs on the UI thread whichever thread posts it.
     */
    public static Handler UIHandler = new Handler(Looper.getMainLooper());

    public static void runOnUI(Runnable runnable) {
        UIHandler.post(runnable);
    }

    /**
     * Called from the read manager's worker thread. New data is re-posted to the main thread, so
     * the native callback runs on one thread in arrival order.
     */
    private final SerialInputOutputManager.Listener mListener =
            new SerialInputOutputManager.Listener() {

                @Override
                public void onRunError(Exception e) {
                    // Only logs. Nothing here starts a new manager, so no more data arrives until
                    // startIoManager is called again.
                    Log.w(LOG_TAG, "Runner stopped");
                }

                @Override
                public void onNewData(final byte[] data) {
                    SerialEnumerator.runOnUI(new Runnable() {
                        @Override
                        public void run() {
                            SerialEnumerator.updateReceivedData(data);
                        }
                    });
                }
            };

    private static void updateReceivedData(byte[] data) {
        dataReaded(data);
    }

    /**
     * Implemented in native code; it receives each chunk on the main thread.
     */
    private native static void dataReaded(byte[] data);

    /**
     * Does nothing while no port is open; the manager reads from the static port and reports to
     * mListener.
     */
    private void startIoManager() {
        if (mPort != null) {
            Log.d(LOG_TAG, "Starting io manager ..");
            mSerialIoManager = new SerialInputOutputManager(mPort, mListener);
            mExecutor.submit(mSerialIoManager);
        }
    }

    /**
     * Drops the reference after stop so that the next startIoManager builds a fresh manager.
     */
    private void stopIoManager() {
        if (mSerialIoManager != null) {
            Log.d(LOG_TAG, "Stopping io manager ..");
            mSerialIoManager.stop();
            mSerialIoManager = null;
        }
    }


    /**
     * Returns the connection's file descriptor. It returns -1 when the path was never permitted,
     * the connection or interface claim fails, the port cannot be set up, or the driver reports no
     * ports. Example: a second call for an already opened path returns the stored descriptor and
     * ignores the new baudrate.
     */
    public static int openDevice(String usbfsDevicePath, int baudrate)
    {
        Log.d(LOG_TAG, "Open Serial device: " + usbfsDevicePath + " baud rate: " + baudrate);
        if (!m_permittedDevices.containsKey(usbfsDevicePath)) {
            Log.w(LOG_TAG, "Wrong usbfs path! " + usbfsDevicePath);
            return -1;
        }

        if(m_openedConnections.containsKey(usbfsDevicePath)){// device is already opened
            return m_openedConnections.get(usbfsDevicePath).getFileDescriptor();
        }

        UsbDevice device = m_permittedDevices.get(usbfsDevicePath);

        Cp21xxSerialDriver driver = new Cp21xxSerialDriver(device);
        List<UsbSerialPort> ports = driver.getPorts();
        Log.d(LOG_TAG, String.format("+ %s: %s port%s", driver, ports.size(), ports.size() == 1 ? "" : "s"));

        Log.d(LOG_TAG, String.format("Vendor %4X Product %4X", device.getVendorId(), device.getProductId()));

        // Open connection
        UsbDeviceConnection connection = usbManager.openDevice(device);
        if (connection == null) {
            Log.w(LOG_TAG, "Cannot create connection! " + usbfsDevicePath);
            return -1;
        }

        // Claims interface 0 with force, which detaches any kernel driver bound to it. On failure
        // the connection is closed here because it was never stored in the map.
        if(!connection.claimInterface(device.getInterface(0), true))
        {
            Log.w(LOG_TAG, "Cannot claim connection interface!");
            connection.close();
            return -1;
        }

        for (UsbSerialPort port: ports)
        {
            try {
                // Set before open so the catch block can clear it. The loop body returns on both
                // success and failure, so ports after the first are never tried.
                mPort = port;
                // Only the first port is used.
                port.open(connection);
                port.setParameters(baudrate, 8, 1, 0);
                Log.d(LOG_TAG, "CD  - Carrier Detect: " + port.getCD());
                Log.d(LOG_TAG, "CTS - Clear To Send: " + port.getCTS());
                Log.d(LOG_TAG, "DSR - Data Set Ready: " + port.getDSR());
                Log.d(LOG_TAG, "DTR - Data Terminal Ready: " + port.getDTR());
                Log.d(LOG_TAG, "DSR - Data Set Ready: " + port.getDSR());
                Log.d(LOG_TAG, "RI  - Ring Indicator: " + port.getRI());
                Log.d(LOG_TAG, "RTS - Request To Send: " + port.getRTS());

                // The device name equals usbfsDevicePath because the permitted map is keyed by
                // that name, so the early lookup finds this entry on the next call.
                m_openedConnections.put(device.getDeviceName(), connection);
                return connection.getFileDescriptor();

            } catch (IOException e) {
                Log.w(LOG_TAG, "Error setting up device: " + e.getMessage());
                // Close errors are swallowed so that the setup failure alone decides the -1
                // result.
                try {
                    port.close();
                } catch (IOException e2) {
                    // Ignore.
                }
                mPort = null;

                return -1;
            }
        }
        return -1;
    }

    /**
     * Closes and removes only the stored connection for the path; an unknown path just logs a
     * warning.
     */
    public static void closeDevice(String usbfsDevicePath)
    {
        Log.d(LOG_TAG, "Close device" + usbfsDevicePath);
        if(!m_openedConnections.containsKey(usbfsDevicePath)) {
            Log.w(LOG_TAG, "Connection is already closed on path: " + usbfsDevicePath);
            return;
        }

        UsbDeviceConnection connection = m_openedConnections.get(usbfsDevicePath);

        if (connection == null) {
            Log.w(LOG_TAG, "Cannot obtain connection! " + usbfsDevicePath);
            return;
        }

        connection.close();
        m_openedConnections.remove(usbfsDevicePath);
    }

    /**
     * Writes the whole array in one call to the port from the last successful openDevice. Failures
     * and a missing port are only logged, so the caller gets no error signal.
     */
    public void writeToSerial(byte[] data)
    {
        if(mPort != null) {
            Log.d(LOG_TAG, "Write sync");
            try {
                mPort.write(data, data.length);
            } catch (IOException e) {
                Log.w(LOG_TAG, "Error write data: " + e.getMessage());
                return;
            }
        } else {
            Log.w(LOG_TAG, "No port specified!");
        }
    }

    /**
     * Changes only the baud rate of the open port and keeps the other line settings from
     * openDevice; failures are only logged.
     */
    public void setBaudRate(int baudRate)
    {
        if(mPort != null) {
            Log.d(LOG_TAG, "Set baudrate "+ baudRate);
            try {
                mPort.setBaudRate(baudRate);
            } catch (IOException e) {
                Log.w(LOG_TAG, "Error setting baud rate: " + e.getMessage());
                return;
            }
        } else {
            Log.w(LOG_TAG, "No port specified!");
        }
    }

}
