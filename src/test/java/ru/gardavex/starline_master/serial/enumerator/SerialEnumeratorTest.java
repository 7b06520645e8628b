/*
 * Tests how SerialEnumerator opens and closes a CP210x adapter through its static calls, and its
 * instance I/O, against the Cp210xLoopback shadow, which echoes written bytes back.
 * NativeSide.CALLS shows which bytes reached the C++ side. Both recorders are static lists, so
 * setUp empties them before each test. The I/O manager is started and stopped by reflection, as
 * the C++ side would do it. The first test relies on a port opened by the static openDevice being
 * the one that a SerialEnumerator created afterwards writes to and changes the rate of.
 */
package ru.gardavex.starline_master.serial.enumerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static ru.gardavex.starline_master.usb.enumerator.BaseEnumeratorTest.BULK_ENDPOINTS;
import static ru.gardavex.starline_master.usb.enumerator.BaseEnumeratorTest.attachAndScan;
import static ru.gardavex.starline_master.usb.enumerator.BaseEnumeratorTest.usbDevice;

import android.hardware.usb.UsbDevice;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import ru.gardavex.starline_master.stubs.Cp210xLoopback;
import ru.gardavex.starline_master.stubs.NativeSide;

@RunWith(RobolectricTestRunner.class)
public class SerialEnumeratorTest {

    private static final String PATH = "/dev/bus/usb/002/005";

    @Before
    public void setUp() {
        // Both lists are static and outlive a test, so entries from earlier tests would otherwise
        // shift indexes such as CONNECTIONS.get(0).
        NativeSide.CALLS.clear();
        Cp210xLoopback.CONNECTIONS.clear();
    }

    /** startIoManager and stopIoManager are private: the C++ side calls them through JNI. */
    private static void call(SerialEnumerator serial, String method) throws Exception {
        Method m = SerialEnumerator.class.getDeclaredMethod(method);
        m.setAccessible(true);
        m.invoke(serial);
    }

    /** The value of the last request of that code, or its data as a little-endian int. */
    private static int lastSent(Cp210xLoopback adapter, int request) {
        // Later requests of the same code overwrite earlier ones, so the last one wins, and -1
        // means none was sent. A 4-byte data stage is read little-endian, so bytes 00 C2 01 00
        // give 115200; without one, the request's value is used.
        int found = -1;
        for (Cp210xLoopback.ControlRequest sent : adapter.controlRequests) {
            if (sent.request == request) {
                found = sent.data != null && sent.data.length == 4
                        ? ByteBuffer.wrap(sent.data).order(ByteOrder.LITTLE_ENDIAN).getInt() : sent.value;
            }
        }
        return found;
    }

    @Test
    public void openWriteReadChangeRateAndClose() throws Exception {
        // The device is given bulk endpoints and granted permission, so openDevice can find it by
        // PATH and open it as a port.
        attachAndScan(true, usbDevice(PATH, 0x10C4, 0xEA60, BULK_ENDPOINTS));

        int descriptor = SerialEnumerator.openDevice(PATH, 115200);

        assertNotEquals(-1, descriptor);
        Cp210xLoopback adapter = Cp210xLoopback.CONNECTIONS.get(0);
        // Each request code is checked only by its last value, so a later repeat of the same code
        // decides these results.
        assertEquals(1, lastSent(adapter, 0x00));
        assertEquals(115200, lastSent(adapter, 0x1E));
        assertEquals(0x0800, lastSent(adapter, 0x03));

        SerialEnumerator serial = new SerialEnumerator();
        call(serial, "startIoManager");
        serial.writeToSerial("AT\r".getBytes());
        String echo = "dataReaded(" + Arrays.toString("AT\r".getBytes()) + ")";
        // The echo arrives asynchronously, so the loop waits up to 200 rounds of 10 ms, about 2 s,
        // running pending main-looper tasks each round before checking CALLS again.
        for (int i = 0; i < 200 && !NativeSide.CALLS.contains(echo); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        call(serial, "stopIoManager");
        // Exactly one call is expected, so a second delivery of the bytes, a split read or any
        // other native call fails the test.
        assertEquals(Collections.singletonList(echo), NativeSide.CALLS);

        // setBaudRate sends a new 0x1E request on the same connection, so lastSent now finds 9600
        // rather than 115200.
        serial.setBaudRate(9600);
        assertEquals(9600, lastSent(adapter, 0x1E));

        SerialEnumerator.closeDevice(PATH);
        assertTrue(adapter.closed);
    }

    @Test
    public void failedOpensGiveMinusOneAndLeaveNoPortToWrite() {
        String broken = "/dev/bus/usb/002/006";
        attachAndScan(true, usbDevice(broken, 0x10C4, 0xEA60));

        // A path with no attached device gives -1 without opening a connection, which is why
        // CONNECTIONS.get(0) below belongs to the broken device.
        assertEquals(-1, SerialEnumerator.openDevice("/dev/bus/usb/002/099", 115200));
        // No bulk endpoints: the port fails to open, and its connection is closed.
        assertEquals(-1, SerialEnumerator.openDevice(broken, 115200));
        assertTrue(Cp210xLoopback.CONNECTIONS.get(0).closed);

        ShadowLog.clear();
        // Both opens failed, so a new instance has no port and writeToSerial only logs under the
        // tag SerialEnumerator.java.
        new SerialEnumerator().writeToSerial("AT\r".getBytes());
        assertEquals("No port specified!", ShadowLog.getLogsForTag("SerialEnumerator.java").get(0).msg);
    }
}
