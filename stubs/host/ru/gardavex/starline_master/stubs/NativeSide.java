// Stand-in for the app's C++ side, which is not rebuilt: Robolectric shadows of the classes that
// declare `native` methods. Each native call is recorded with its arguments, in order, in CALLS,
// where the tests and the start example read it. Registered in robolectric.properties.
package ru.gardavex.starline_master.stubs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import ru.gardavex.starline_master.ble.BluetoothStatusProvider;
import ru.gardavex.starline_master.ble.enumerator.BluetoothTagEnumerator;
import ru.gardavex.starline_master.main.MainActivity;
import ru.gardavex.starline_master.serial.enumerator.SerialEnumerator;
import ru.gardavex.starline_master.util.LocationWrapper;

public class NativeSide {

    /**
     * Each call as "name(arguments)", e.g. "openInputFile(/sdcard/a.slc)"; a byte array argument
     * reads as its numbers. Not reset by Robolectric: clear it before each test.
     */
    public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<String>());

    static void record(String name, Object... args) {
        String list = Arrays.deepToString(args);
        CALLS.add(name + "(" + list.substring(1, list.length() - 1) + ")");
    }

    /**
     * The real methods run the C++ side. These shadows only record their arguments, so a test sees
     * what was passed but nothing the C++ side would do in return.
     */
    @Implements(MainActivity.class)
    public static class MainActivityNatives extends ShadowActivity {
        @Implementation
        protected static void openInputFile(String filePath) {
            record("openInputFile", filePath);
        }

        @Implementation
        protected static void showActivityError(int errorNumber) {
            record("showActivityError", errorNumber);
        }
    }

    @Implements(BluetoothStatusProvider.class)
    public static class BluetoothStatusProviderNatives {
        @Implementation
        protected static void updateBluetoothAdapterStatus(boolean isOn) {
            record("updateBluetoothAdapterStatus", isOn);
        }
    }

    @Implements(BluetoothTagEnumerator.class)
    public static class BluetoothTagEnumeratorNatives {
        @Implementation
        protected static void updateBondedConnectedDevice(String mac, String name, boolean connected) {
            record("updateBondedConnectedDevice", mac, name, connected);
        }
    }

    @Implements(SerialEnumerator.class)
    public static class SerialEnumeratorNatives {
        @Implementation
        protected static void dataReaded(byte[] data) {
            record("dataReaded", data);
        }
    }

    @Implements(LocationWrapper.class)
    public static class LocationWrapperNatives {
        @Implementation
        protected static void setLocationEnabled(boolean enabled) {
            record("setLocationEnabled", enabled);
        }
    }
}
