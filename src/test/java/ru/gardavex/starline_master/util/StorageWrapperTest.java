/*
 * Checks that isAllFilesAccessEnabled reports true even when it is given a null argument.
 */
package ru.gardavex.starline_master.util;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StorageWrapperTest {

    @Test
    public void allFilesAccessIsReportedEnabled() {
        assertTrue(StorageWrapper.isAllFilesAccessEnabled(null));
    }
}
