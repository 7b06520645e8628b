/*
 * Runs the whole start-up path in one Robolectric JVM. The activity is built with the chosen
 * intent, and the start calls the native side would make are then issued in turn. The main looper
 * is drained, so posted work reaches NativeSide before its calls are printed.
 */
package ru.gardavex.starline_master;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import ru.gardavex.starline_master.ble.BluetoothStatusProvider;
import ru.gardavex.starline_master.ble.enumerator.BleEnumerator;
import ru.gardavex.starline_master.main.MainActivity;
import ru.gardavex.starline_master.stubs.NativeSide;
import ru.gardavex.starline_master.usb.enumerator.BaseEnumerator;
import ru.gardavex.starline_master.util.LocationWrapper;

/**
 * The start: launches MainActivity under Robolectric, with a VIEW intent for the file that -Dfile
 * names, then does what the C++ side does once it is up, and prints each call that reached the
 * native side. Run it with
 * mvn -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false -Dfile=PATH
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        // A phone has Bluetooth LE and USB host, and its adapter is on.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);

        String file = System.getProperty("file");
        // Without -Dfile the activity gets a plain ACTION_MAIN launch and has no file to open; a
        // given path is made absolute, so a relative one resolves against the test's working
        // directory.
        Intent intent = file == null
                ? new Intent(Intent.ACTION_MAIN)
                : new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(file).getAbsoluteFile()));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        // Passes the app's files directory as the working directory, which is where a pending
        // content document would be copied.
        activity.checkPendingIntents(app.getFilesDir().getPath());
        new BluetoothStatusProvider().start(activity);
        new LocationWrapper().start(activity);
        BaseEnumerator.initialize(activity);
        BaseEnumerator.scan();
        new BleEnumerator(activity).startScan();
        // Runs everything the calls above posted to the main looper; without it some reports would
        // not be recorded yet.
        ShadowLooper.idleMainLooper();

        // CALLS is not cleared first, so the output holds every call recorded in this JVM.
        for (String call : NativeSide.CALLS) {
            System.out.println("native side: " + call);
        }
    }
}
