/*
 * Checks HidEnumerator's handling of connections by path, with Cp210xLoopback recording each
 * connection opened. One open path keeps one connection, an unknown path gives -1, and close ends
 * the connection so that the next open makes another.
 */
package ru.gardavex.starline_master.hid.enumerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static ru.gardavex.starline_master.usb.enumerator.BaseEnumeratorTest.attachAndScan;
import static ru.gardavex.starline_master.usb.enumerator.BaseEnumeratorTest.usbDevice;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.gardavex.starline_master.stubs.Cp210xLoopback;

@RunWith(RobolectricTestRunner.class)
public class HidEnumeratorTest {

    private static final String PATH = "/dev/bus/usb/003/007";

    @Test
    public void openReusesConnectionAndCloseForgetsIt() {
        // CONNECTIONS is static, so it is cleared to make index 0 this test's first connection.
        Cp210xLoopback.CONNECTIONS.clear();
        attachAndScan(true, usbDevice(PATH, 0x2803, 0x0101));

        int descriptor = HidEnumerator.openDevice(PATH);
        assertNotEquals(-1, descriptor);
        // A second open of the same path returns the same descriptor without a new connection, and
        // only interface 0 is claimed.
        assertEquals(descriptor, HidEnumerator.openDevice(PATH));
        assertEquals(1, Cp210xLoopback.CONNECTIONS.size());
        assertEquals(Collections.singletonList(0), Cp210xLoopback.CONNECTIONS.get(0).claimedInterfaces);
        assertEquals(-1, HidEnumerator.openDevice("/dev/bus/usb/003/099"));

        HidEnumerator.closeDevice(PATH);
        assertTrue(Cp210xLoopback.CONNECTIONS.get(0).closed);
        // A second close of a path already closed returns without throwing.
        HidEnumerator.closeDevice(PATH);

        assertNotEquals(descriptor, HidEnumerator.openDevice(PATH));
        assertFalse(Cp210xLoopback.CONNECTIONS.get(1).closed);
        HidEnumerator.closeDevice(PATH);
    }
}
