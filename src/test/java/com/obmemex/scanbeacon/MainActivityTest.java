package com.obmemex.scanbeacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static String driverLine() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        return ((TextView) activity.findViewById(R.id.textViewDriverId)).getText().toString();
    }

    @Test
    public void startShowsTheSameDriverIdEachTime() {
        String first = driverLine();
        assertTrue(first, first.matches("Driver ID:  [0-9A-F]{12}"));
        assertEquals(first, driverLine());
    }
}
