/*
 * A record for one USB device whose three public final fields are set once in the constructor and
 * read directly.
 */
package ru.gardavex.starline_master.util;

/**
 * A permitted USB device, as native code reads it: its usbfs path, vendor id and product id.
 */
public class DeviceStruct {
    public final String usbfsPath;
    public final int vendorId;
    public final int productId;

    public DeviceStruct(String usbfsPath, int vendorId, int productId) {
        this.usbfsPath = usbfsPath;
        this.vendorId = vendorId;
        this.productId = productId;
    }
}
