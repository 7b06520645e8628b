/*
 * A plain record whose public final fields are set once by the constructor and read directly by
 * callers.
 */
package ru.gardavex.starline_master.util;

/**
 * One device seen by a BLE scan, as native code reads it: address, raw scan record bytes, age of
 * the record in ms, whether the device is bonded, and its RSSI.
 */
public class DeviceRawInfo {
    public final String address;
    public final byte[] scanRecord;
    public final int age;
    public final boolean bonded;
    public final int rssi;

    public DeviceRawInfo(String address, byte[] scanRecord, int age, boolean bonded, int rssi) {
        this.address = address;
        // The array is stored as passed, so the caller and this object share it.
        this.scanRecord = scanRecord;
        this.age = age;
        this.bonded = bonded;
        this.rssi = rssi;
    }
}
