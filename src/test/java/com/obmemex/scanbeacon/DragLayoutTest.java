/*
 * Drives the slider knob on its drag track in a full MainActivity and checks that a sideways
 * release unlocks. `touch` feeds synthetic touch events to the track, and each event is followed
 * by `frame`, which advances the main looper. The test slides the knob and checks that it stays on
 * its row and stops at three quarters of the track. After release it draws the window frame by
 * frame until the knob is back at the start. Finally it reads the unlock beacon from the shadow
 * advertiser and checks the success tip.
 */
package com.obmemex.scanbeacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class DragLayoutTest {

    /**
     * Advances the main looper by 16 ms, about one frame at 60 Hz, so any posted or delayed work
     * due by then runs.
     */
    private static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, and meta state is 0, so every event counts as a
        // fresh touch at (x, y) in the receiver's own coordinates.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        frame();
    }

    @Test
    public void slideSidewaysOnTheTrackThenReleaseUnlocks() {
        // Without these Bluetooth grants the activity could not advertise, and the final beacon
        // check would fail.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        View knob = activity.findViewById(R.id.imageViewSlider);
        // Events go to the track, not the knob, because the track decides how far the knob moves.
        DragLayout track = (DragLayout) knob.getParent();
        int top = knob.getTop();
        // The knob's centre in track coordinates, since it starts at left 0 (the +50 move below
        // then yields left 50).
        float x = knob.getWidth() / 2f;
        float y = knob.getHeight() / 2f;

        touch(track, MotionEvent.ACTION_DOWN, x, y);
        // The 20 px vertical drift is ignored: only the left edge follows the finger.
        touch(track, MotionEvent.ACTION_MOVE, x + 50, y + 20);
        assertEquals(50, knob.getLeft());
        assertEquals(top, knob.getTop());
        // A move far past the end is clamped; for example, a 400 px track stops the knob's left
        // edge at 300.
        touch(track, MotionEvent.ACTION_MOVE, x + 5 * track.getWidth(), y - 20);
        assertEquals(track.getWidth() * 3 / 4, knob.getLeft());
        assertEquals(top, knob.getTop());
        touch(track, MotionEvent.ACTION_UP, x + 5 * track.getWidth(), y);

        // Robolectric draws no frames by itself: draw the window as the phone's display does
        View screen = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        // Sixty 16 ms steps give about one second for the return animation, which only moves while
        // the view is being drawn.
        for (int i = 0; i < 60; i++) {
            screen.draw(canvas);
            frame();
        }
        assertEquals(0, knob.getLeft());

        // Action code 01 in the first UUID group marks unlock, and the stored serial number forms
        // the last group.
        UUID unlock = UUID.fromString("00080193-a4e2-4fb1-afcf-" + PrefUtils.getString("serialnumber", "", activity));
        ByteBuffer sent = ByteBuffer.wrap(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser())
                .getLastAdvertisingData().getManufacturerSpecificData().get(0x004C));
        // The UUID halves sit at offsets 2 and 10, after two leading bytes of the manufacturer
        // data.
        assertEquals(unlock.getMostSignificantBits(), sent.getLong(2));
        assertEquals(unlock.getLeastSignificantBits(), sent.getLong(10));
        assertTrue(activity.findViewById(R.id.tipLayout).isShown());
        assertEquals("Unlock Successfully", ((TextView) activity.findViewById(R.id.textViewTip)).getText().toString());
    }
}
