/*
 * Checks that Logger.startLogger writes output to the given file, whose name has a space in it.
 * The log tool runs on its own, so the test polls up to 500 times at 10 ms, about 5 s, for the
 * file to become non-empty.
 */
package ru.gardavex.starline_master.util;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the device's log tool: stubs/logcat here, first on the tests' PATH. */
public class LoggerTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void startLoggerWritesTheLogFile() throws Exception {
        File log = new File(temp.getRoot(), "app log.txt");

        Logger.startLogger(log.getPath(), "1024");

        for (int i = 0; i < 500 && log.length() == 0; i++) {
            Thread.sleep(10);
        }
        assertTrue(log.length() > 0);
    }
}
