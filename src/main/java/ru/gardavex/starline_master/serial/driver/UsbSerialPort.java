/*
 * Declares what a serial port offers: open and close around a connection, raw reads and writes,
 * line settings, and reading the six modem status lines; Cp21xxSerialDriver's port implements it.
 */
package ru.gardavex.starline_master.serial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

/**
 * One serial port of a USB device. Every call after open talks to the device through the
 * connection handed to open, and throws IOException when the device fails.
 */
public interface UsbSerialPort {

    void open(UsbDeviceConnection connection) throws IOException;

    void close() throws IOException;

    /**
     * Returns the number of bytes read into dest, 0 when nothing arrived within the timeout.
     */
    int read(byte[] dest, int timeoutMillis) throws IOException;

    /**
     * Sends the first length bytes of src and returns the count the transfer reports.
     */
    int write(byte[] src, int length) throws IOException;

    /**
     * stopBits is the number of stop bits (1 or 2); parity is 0 none, 1 odd, 2 even, 3 mark,
     * 4 space.
     */
    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    /**
     * Changes the baud rate alone, leaving data bits, parity and stop bits as they are.
     */
    void setBaudRate(int baudRate) throws IOException;

    boolean getCD() throws IOException;

    boolean getCTS() throws IOException;

    boolean getDSR() throws IOException;

    boolean getDTR() throws IOException;

    boolean getRI() throws IOException;

    boolean getRTS() throws IOException;
}
