// Stand-in for a Silicon Labs CP210x USB serial adapter with a loopback plug (TX to RX, RTS to
// CTS, DTR to DSR and DCD): a Robolectric shadow of UsbDeviceConnection, registered in
// robolectric.properties, so it stands for every USB device connection. It records the interfaces
// claimed and the control requests it is sent, keeps the modem lines that SET_MHS sets, answers
// GET_MDMSTS from them, and returns the bytes written to a bulk OUT endpoint from the bulk IN
// endpoint. Each connection has a descriptor of its own.
package ru.gardavex.starline_master.stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(UsbDeviceConnection.class)
public class Cp210xLoopback extends ShadowUsbDeviceConnection {

    private static final int SET_MHS = 0x07;
    private static final int GET_MDMSTS = 0x08;

    /**
     * Every connection opened, in order. Not reset by Robolectric: clear it before each test.
     */
    public static final List<Cp210xLoopback> CONNECTIONS = Collections.synchronizedList(new ArrayList<Cp210xLoopback>());
    private static int nextDescriptor = 3;

    /**
     * One control request as sent: request type, request, value, index and the data sent.
     */
    public static class ControlRequest {
        public final int requestType;
        public final int request;
        public final int value;
        public final int index;
        public final byte[] data;

        ControlRequest(int requestType, int request, int value, int index, byte[] data) {
            this.requestType = requestType;
            this.request = request;
            this.value = value;
            this.index = index;
            this.data = data;
        }
    }

    public final List<ControlRequest> controlRequests = Collections.synchronizedList(new ArrayList<ControlRequest>());
    public final List<Integer> claimedInterfaces = Collections.synchronizedList(new ArrayList<Integer>());
    public boolean closed;

    @RealObject
    private UsbDeviceConnection realConnection;
    private final int descriptor = nextDescriptor++;
    private final ByteArrayOutputStream plug = new ByteArrayOutputStream();
    /** DTR in bit 0, RTS in bit 1, as SET_MHS sets them. */
    private int outputLines;

    @Implementation
    protected void __constructor__(UsbDevice device) {
        Shadow.invokeConstructor(UsbDeviceConnection.class, realConnection, ClassParameter.from(UsbDevice.class, device));
        CONNECTIONS.add(this);
    }

    @Implementation
    protected int getFileDescriptor() {
        // The descriptor is a counter starting at 3, not the number of an opened device node as on
        // a real connection.
        return descriptor;
    }

    @Implementation
    @Override
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        claimedInterfaces.add(usbInterface.getId());
        return super.claimInterface(usbInterface, force);
    }

    @Implementation
    protected void close() {
        // A real close releases the connection. Here it only sets closed, so later transfers on it
        // still work.
        closed = true;
    }

    @Implementation
    @Override
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        boolean toDevice = (requestType & UsbConstants.USB_DIR_IN) == 0;
        controlRequests.add(new ControlRequest(requestType, request, value, index,
                toDevice && buffer != null ? Arrays.copyOf(buffer, length) : null));
        if (toDevice && request == SET_MHS) {
            // The high byte says which of the lines in the low byte to change.
            int mask = (value >> 8) & 0x03;
            outputLines = (outputLines & ~mask) | (value & mask);
        } else if (!toDevice && request == GET_MDMSTS && length > 0) {
            int dtr = outputLines & 0x01;
            int rts = (outputLines >> 1) & 0x01;
            // DTR, RTS as set; CTS from RTS; DSR and DCD from DTR.
            buffer[0] = (byte) (dtr | rts << 1 | rts << 4 | dtr << 5 | dtr << 7);
        }
        // A real controlTransfer returns a negative number on failure. This one always returns
        // length, so no control request ever fails.
        return length;
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        synchronized (plug) {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                plug.write(buffer, offset, length);
                plug.notifyAll();
                return length;
            }
            if (plug.size() == 0 && timeout > 0) {
                try {
                    plug.wait(timeout);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            byte[] waiting = plug.toByteArray();
            int count = Math.min(length, waiting.length);
            System.arraycopy(waiting, 0, buffer, offset, count);
            plug.reset();
            plug.write(waiting, count, waiting.length - count);
            // An IN transfer that times out with nothing waiting returns 0 here, where the real
            // call returns a negative number.
            return count;
        }
    }
}
