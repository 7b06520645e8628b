/*
 * Tests BaseEnumerator's USB handling under Robolectric. Each test switches on the USB host
 * feature and registers devices with the shadow UsbManager. It then checks which devices
 * getHandles reports after a scan, a permission answer or attach and detach broadcasts. The static
 * helpers BULK_ENDPOINTS, usbDevice and attachAndScan are shared with SerialEnumeratorTest: they
 * build a one-interface device and bring BaseEnumerator to a scanned state. initialize must
 * succeed before scan. uninitialize must stop broadcast handling, and it must be harmless when
 * repeated or when initialize failed.
 */
package ru.gardavex.starline_master.usb.enumerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import ru.gardavex.starline_master.util.DeviceStruct;

@RunWith(RobolectricTestRunner.class)
public class BaseEnumeratorTest {

    /** The bulk IN and OUT endpoints of a CP210x adapter. */
    public static final UsbEndpoint[] BULK_ENDPOINTS = {
            new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
            new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)
    };

    /** A device with one interface that has the given endpoints. */
    public static UsbDevice usbDevice(String path, int vendorId, int productId, UsbEndpoint... endpoints) {
        // Every device gets interface 0 of the vendor-specific class, and only the endpoints
        // differ, so a device built without endpoints is enumerated but cannot be opened as a
        // port.
        UsbInterface usbInterface = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        usbInterface.setEndpoints(endpoints);
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        // The path given here is what DeviceStruct.usbfsPath reports and what
        // SerialEnumerator.openDevice looks devices up by.
        return new UsbDevice.Builder(path, vendorId, productId, 0, 0, 0, null, null, "1.0",
                new UsbConfiguration[] {configuration}, "", false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    /** Switches USB host on, attaches the devices, and lets BaseEnumerator initialize and scan. */
    public static void attachAndScan(boolean permission, UsbDevice... devices) {
        Application app = RuntimeEnvironment.getApplication();
        // Without the USB host feature initialize returns false, as the last test shows, so the
        // feature is switched on first.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        for (UsbDevice device : devices) {
            // With permission false the device is attached but not permitted, which the permission
            // test uses to check that it is left out of the handles.
            shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permission);
        }
        // Asserting the result keeps scan from ever running on an enumerator that refused to
        // start.
        assertTrue(BaseEnumerator.initialize(app));
        BaseEnumerator.scan();
    }

    private static Set<String> handles() {
        Set<String> handles = new HashSet<>();
        for (DeviceStruct device : BaseEnumerator.getHandles()) {
            // Integer.toHexString gives lowercase digits with no padding, so product 0x0101 reads
            // "101" in the expected sets.
            handles.add(device.usbfsPath + " " + Integer.toHexString(device.vendorId) + ":" + Integer.toHexString(device.productId));
        }
        return handles;
    }

    private static void broadcast(String action, UsbDevice device) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
        // Receivers run on the main looper, so idling it delivers the broadcast before the caller
        // checks the handles.
        ShadowLooper.idleMainLooper();
    }

    private final UsbDevice starline = usbDevice("/dev/bus/usb/001/002", 0x2803, 0x0101);
    private final UsbDevice cp2102 = usbDevice("/dev/bus/usb/001/003", 0x10C4, 0xEA60, BULK_ENDPOINTS);
    private final UsbDevice other = usbDevice("/dev/bus/usb/001/004", 0x1234, 0x5678);

    @Test
    public void scanListsPermittedDevicesOfKnownVendors() {
        attachAndScan(true, starline, cp2102, other);

        // The device with vendor 0x1234 is left out although its permission was granted, so scan
        // filters by vendor as well as by permission.
        assertEquals(new HashSet<>(Arrays.asList("/dev/bus/usb/001/002 2803:101", "/dev/bus/usb/001/003 10c4:ea60")), handles());
    }

    @Test
    public void permissionAnswerAddsDeviceThatHadNone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        attachAndScan(false, starline);
        assertEquals(0, BaseEnumerator.getHandles().length);
        // Rebuilding the request with FLAG_NO_CREATE returns only a PendingIntent that already
        // exists for that action, so a null here means BaseEnumerator asked for no permission.
        Intent request = new Intent("com.android.example.USB_PERMISSION");
        PendingIntent answer = PendingIntent.getBroadcast(app, 0, request, PendingIntent.FLAG_NO_CREATE);
        assertNotNull("no permission request", answer);

        // Permission is granted in the shadow manager as well as in the answer below, as a real
        // grant would also be.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(starline, true);
        answer.send(app, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, starline)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        ShadowLooper.idleMainLooper();

        assertEquals(new HashSet<>(Arrays.asList("/dev/bus/usb/001/002 2803:101")), handles());
    }

    @Test
    public void attachAddsAndDetachRemovesUntilUninitialized() {
        Application app = RuntimeEnvironment.getApplication();
        // No devices are attached at scan time, so the handles change only through the broadcasts
        // below.
        attachAndScan(true);
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(cp2102, true);

        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, cp2102);
        assertEquals(1, BaseEnumerator.getHandles().length);
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, cp2102);
        assertEquals(0, BaseEnumerator.getHandles().length);

        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, cp2102);
        // After uninitialize the detach broadcast is no longer handled, so the device attached
        // just before stays listed: 1 handle rather than 0.
        BaseEnumerator.uninitialize(app);
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, cp2102);
        assertEquals(1, BaseEnumerator.getHandles().length);
    }

    @Test
    public void initializeNeedsContextAndUsbHostAndUninitializeUndoesOnlyWhatItDid() {
        Application app = RuntimeEnvironment.getApplication();
        // A null context fails, and so does the application while the USB host feature is still
        // off. uninitialize after those failed calls must not throw.
        assertFalse(BaseEnumerator.initialize(null));
        assertFalse(BaseEnumerator.initialize(app));
        BaseEnumerator.uninitialize(app);

        attachAndScan(true);
        BaseEnumerator.uninitialize(app);
        // A second uninitialize after one successful initialize must also pass without error.
        BaseEnumerator.uninitialize(app);
    }
}
