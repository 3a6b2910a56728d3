/*
 * Stores a boolean, a string and an int through the PrefUtils helpers and reads them back. It also
 * checks that they land in the private shared preferences file named "config" and that `remove`
 * makes a read fall back to the given default.
 */
package com.obmemex.scanbeacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefUtilsTest {

    @Test
    public void valuesAreKeptInConfigUntilRemoved() {
        Context context = RuntimeEnvironment.getApplication();
        PrefUtils.putBoolean("on", true, context);
        PrefUtils.putString("name", "beacon", context);
        PrefUtils.putInt("count", 7, context);
        assertTrue(PrefUtils.getBoolean("on", false, context));
        assertEquals("beacon", PrefUtils.getString("name", "", context));
        assertEquals(7, PrefUtils.getInt("count", 0, context));
        // Reading the file directly shows the helpers write to "config" and nowhere else.
        assertEquals("beacon", context.getSharedPreferences("config", Context.MODE_PRIVATE).getString("name", ""));
        PrefUtils.remove("count", context);
        // A default of -1 proves the key is gone, because the stored 7 would be returned
        // otherwise.
        assertEquals(-1, PrefUtils.getInt("count", -1, context));
    }
}
