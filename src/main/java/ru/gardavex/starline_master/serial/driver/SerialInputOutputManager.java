/*
 * Couples one UsbSerialPort to one Listener, and every callback runs on the thread executing run.
 */
package ru.gardavex.starline_master.serial.driver;

import java.util.Arrays;

/**
 * Reads a serial port in a loop on the thread that runs it, and hands each non-empty read to its
 * listener. A read error ends the loop through onRunError; stop ends it after the current read.
 */
public class SerialInputOutputManager implements Runnable {

    private static final int READ_WAIT_MILLIS = 200;

    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private final UsbSerialPort mPort;
    private final Listener mListener;
    /**
     * Volatile so that stop, called from another thread, is seen by the loop; it takes effect once
     * the current read, at most about READ_WAIT_MILLIS, returns.
     */
    private volatile boolean mRunning = true;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        mPort = port;
        mListener = listener;
    }

    public void stop() {
        mRunning = false;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        try {
            while (mRunning) {
                int length = mPort.read(buffer, READ_WAIT_MILLIS);
                if (length > 0) {
                    // The copy is needed because the next read overwrites buffer; a read of 0
                    // bytes sends nothing.
                    mListener.onNewData(Arrays.copyOf(buffer, length));
                }
            }
        } catch (Exception e) {
            // Exceptions thrown by onNewData land here too; the loop then ends and the port is
            // left open for the caller to close.
            mListener.onRunError(e);
        }
    }
}
