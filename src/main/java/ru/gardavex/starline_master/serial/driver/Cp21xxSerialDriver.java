/*
 * Drives CP210x bridges through Android's USB host API, with all of a port's work going through
 * the connection handed to its open. Open claims the interface, keeps its bulk IN and OUT
 * endpoints, enables the interface and raises DTR and RTS. Close disables the interface, then
 * releases and closes the connection. Settings and line status travel as vendor control transfers
 * addressed to the interface id, and data travels as bulk transfers. Every transfer's count passes
 * through checked, so a negative count becomes an IOException.
 */
package ru.gardavex.starline_master.serial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Driver for Silicon Labs CP210x USB to UART bridges: one port for each interface of the device.
 */
public class Cp21xxSerialDriver {

    /**
     * Filled once in the constructor; getPorts hands out this same list, so a change one caller
     * makes to it is seen by every other caller.
     */
    private final List<UsbSerialPort> mPorts = new ArrayList<>();

    public Cp21xxSerialDriver(UsbDevice device) {
        // Ports are only created here, not opened; a device with no interfaces yields an empty
        // list.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            mPorts.add(new Cp21xxSerialPort(device.getInterface(i)));
        }
    }

    public List<UsbSerialPort> getPorts() {
        return mPorts;
    }

    private static class Cp21xxSerialPort implements UsbSerialPort {

        /**
         * Applies to writes and control transfers; reads use the timeout their caller passes.
         */
        private static final int TIMEOUT_MILLIS = 5000;

        private static final int REQTYPE_HOST_TO_DEVICE = 0x41;
        private static final int REQTYPE_DEVICE_TO_HOST = 0xC1;

        private static final int IFC_ENABLE = 0x00;
        private static final int SET_LINE_CTL = 0x03;
        private static final int SET_MHS = 0x07;
        private static final int GET_MDMSTS = 0x08;
        private static final int SET_BAUDRATE = 0x1E;

        /**
         * SET_MHS value: DTR (bit 0) and RTS (bit 1) on, with their write masks (bits 8 and 9).
         */
        private static final int MHS_DTR_RTS_ON = 0x0303;

        private static final int STATUS_DTR = 0x01;
        private static final int STATUS_RTS = 0x02;
        private static final int STATUS_CTS = 0x10;
        private static final int STATUS_DSR = 0x20;
        private static final int STATUS_RI = 0x40;
        private static final int STATUS_DCD = 0x80;

        private final UsbInterface mInterface;
        private UsbDeviceConnection mConnection;
        private UsbEndpoint mReadEndpoint;
        private UsbEndpoint mWriteEndpoint;

        Cp21xxSerialPort(UsbInterface usbInterface) {
            mInterface = usbInterface;
        }

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (mConnection != null) {
                throw new IOException("Port already open");
            }
            // Kept before any check, so that close releases the connection after a failed open.
            mConnection = connection;
            if (!connection.claimInterface(mInterface, true)) {
                throw new IOException("Cannot claim interface " + mInterface.getId());
            }
            // Only bulk endpoints count; if the interface lists several in one direction, the last
            // one listed wins.
            for (int i = 0; i < mInterface.getEndpointCount(); i++) {
                UsbEndpoint endpoint = mInterface.getEndpoint(i);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    mReadEndpoint = endpoint;
                } else {
                    mWriteEndpoint = endpoint;
                }
            }
            // After a throw here or above, mConnection stays set, so close must run before open
            // can be tried again.
            if (mReadEndpoint == null || mWriteEndpoint == null) {
                throw new IOException("No bulk endpoints on interface " + mInterface.getId());
            }
            // Neither request has a data stage; if either fails, checked throws and the port is
            // left like any other failed open.
            setConfig(IFC_ENABLE, 1);
            setConfig(SET_MHS, MHS_DTR_RTS_ON);
        }

        @Override
        public void close() throws IOException {
            if (mConnection == null) {
                return;
            }
            // The finally block releases and closes the connection even when disabling the
            // interface fails, and clearing mConnection makes a second close return at once.
            try {
                setConfig(IFC_ENABLE, 0);
            } finally {
                mConnection.releaseInterface(mInterface);
                mConnection.close();
                mConnection = null;
            }
        }

        @Override
        public int read(byte[] dest, int timeoutMillis) throws IOException {
            // Reads up to dest.length bytes with the caller's timeout, so a reader loop decides
            // how long one call may block.
            return checked(connection().bulkTransfer(mReadEndpoint, dest, dest.length, timeoutMillis), "read");
        }

        @Override
        public int write(byte[] src, int length) throws IOException {
            return checked(connection().bulkTransfer(mWriteEndpoint, src, length, TIMEOUT_MILLIS), "write");
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            // Only the stop-bit count is checked, and a bad one throws IllegalArgumentException
            // rather than IOException; dataBits and parity go to the device unchecked.
            if (stopBits != 1 && stopBits != 2) {
                throw new IllegalArgumentException("Unsupported stop bits: " + stopBits);
            }
            // The baud rate goes first, so a rejected rate throws before line control is sent.
            // Example: 8 data bits, even parity (2) and two stop bits give (8 << 8) | (2 << 4) | 2
            // = 0x0822.
            setBaudRate(baudRate);
            // Stop bits code in bits 0-3 (0: one, 2: two), parity in bits 4-7, data bits in 8-15.
            setConfig(SET_LINE_CTL, (dataBits << 8) | (parity << 4) | (stopBits == 1 ? 0 : 2));
        }

        @Override
        public void setBaudRate(int baudRate) throws IOException {
            // Lowest byte first: 9600 (0x2580) is sent as 0x80, 0x25, 0x00, 0x00.
            byte[] data = {
                    (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24)
            };
            checked(connection().controlTransfer(REQTYPE_HOST_TO_DEVICE, SET_BAUDRATE, 0, mInterface.getId(),
                    data, data.length, TIMEOUT_MILLIS), "set baud rate");
        }

        @Override
        public boolean getCD() throws IOException {
            // Each getter makes its own GET_MDMSTS transfer, so reading several lines in a row
            // asks the device several times and the answers may come from different moments.
            return (getStatus() & STATUS_DCD) != 0;
        }

        @Override
        public boolean getCTS() throws IOException {
            return (getStatus() & STATUS_CTS) != 0;
        }

        @Override
        public boolean getDSR() throws IOException {
            return (getStatus() & STATUS_DSR) != 0;
        }

        @Override
        public boolean getDTR() throws IOException {
            return (getStatus() & STATUS_DTR) != 0;
        }

        @Override
        public boolean getRI() throws IOException {
            return (getStatus() & STATUS_RI) != 0;
        }

        @Override
        public boolean getRTS() throws IOException {
            return (getStatus() & STATUS_RTS) != 0;
        }

        private int getStatus() throws IOException {
            byte[] status = new byte[1];
            checked(connection().controlTransfer(REQTYPE_DEVICE_TO_HOST, GET_MDMSTS, 0, mInterface.getId(),
                    status, status.length, TIMEOUT_MILLIS), "get modem status");
            // Masking with 0xFF gives 0 to 255 without sign extension, so bit 0x80 (DCD) reads as
            // a plain bit.
            return status[0] & 0xFF;
        }

        private void setConfig(int request, int value) throws IOException {
            // The request's argument travels in the value field, with the interface id as index
            // and no data buffer.
            checked(connection().controlTransfer(REQTYPE_HOST_TO_DEVICE, request, value, mInterface.getId(),
                    null, 0, TIMEOUT_MILLIS), "request " + request);
        }

        /**
         * Every transfer goes through here, so any call before open or after close throws
         * IOException instead of touching a null connection.
         */
        private UsbDeviceConnection connection() throws IOException {
            if (mConnection == null) {
                throw new IOException("Port not open");
            }
            return mConnection;
        }

        /**
         * Counts below zero mean failure and become an IOException naming the step; zero and
         * positive counts are returned unchanged.
         */
        private static int checked(int count, String what) throws IOException {
            if (count < 0) {
                throw new IOException("Failed to " + what + ": " + count);
            }
            return count;
        }
    }
}
