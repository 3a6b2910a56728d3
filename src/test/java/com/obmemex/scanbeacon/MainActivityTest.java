/*
 * Runs MainActivity under Robolectric and checks the beacon actions against the shadow Bluetooth
 * advertiser. The helpers start the activity with the Bluetooth grants, move virtual time, click
 * through the SOS confirm dialog, broadcast unlock intents and build the expected manufacturer
 * data. Main-looper time only moves inside `idle`, so each assertion is tied to an exact point
 * after an action. The `controller` and `activity` fields are set by `start`, and the helpers that
 * read views need it called first.
 */
package com.obmemex.scanbeacon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Every test reads the same default adapter that the activity advertises through, so its
     * shadow can be configured before `start`.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /** Starts the app as a user who allowed Nearby devices (the Bluetooth permissions). */
    private MainActivity start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private ShadowBluetoothLeAdvertiser advertiser() {
        return shadowOf(adapter.getBluetoothLeAdvertiser());
    }

    /** The tip's text while it shows, else null. */
    private String tip() {
        // Only the tip layout's own visibility is checked, not whether its parents are shown.
        if (activity.findViewById(R.id.tipLayout).getVisibility() != View.VISIBLE) {
            return null;
        }
        return ((TextView) activity.findViewById(R.id.textViewTip)).getText().toString();
    }

    private void sos(int button) {
        activity.findViewById(R.id.sosButton).performClick();
        // Reads the latest dialog, so this relies on the SOS click opening the confirm dialog
        // synchronously.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Please confirm sending SOS message", shadowOf(dialog).getMessage().toString());
        // `BUTTON_POSITIVE` confirms the SOS and `BUTTON_NEGATIVE` cancels it.
        dialog.getButton(button).performClick();
    }

    private void unlockIntent(String type) {
        // Only the "TYPE" extra varies; the tests show that "UNLOCK" starts a beacon and "LOCK"
        // does not.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.handerstarBMS.DATA").putExtra("TYPE", type));
    }

    /** The iBeacon manufacturer data that the phone should send for this action code. */
    private byte[] beacon(String actionCode) {
        UUID uuid = UUID.fromString("0008" + actionCode + "93-a4e2-4fb1-afcf-"
                + PrefUtils.getString("serialnumber", "", activity));
        // 23 bytes: two leading bytes, the 16 UUID bytes, two shorts and a final byte, all
        // big-endian as `ByteBuffer` writes by default.
        return ByteBuffer.allocate(23).put((byte) 0x02).put((byte) 0x15)
                .putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits())
                .putShort((short) 10028).putShort((short) -5186).put((byte) -59).array();
    }

    private byte[] advertised() {
        return advertiser().getLastAdvertisingData().getManufacturerSpecificData().get(0x004C);
    }

    @Test
    public void startShowsTheSameDriverIdEachTime() {
        Spanned first = (Spanned) ((TextView) start().findViewById(R.id.textViewDriverId)).getText();
        // Two spaces, then 12 upper-case hex digits; the regex fails with the actual text as its
        // message.
        assertTrue(first.toString(), first.toString().matches("Driver ID:  [0-9A-F]{12}"));
        ForegroundColorSpan red = first.getSpans(0, first.length(), ForegroundColorSpan.class)[0];
        assertEquals(Color.RED, red.getForegroundColor());
        assertEquals("Driver ID:", first.subSequence(first.getSpanStart(red), first.getSpanEnd(red)).toString());
        // A second activity built from scratch must show the same ID, so the ID has to come from
        // stored state, not from a fresh random value.
        assertEquals(first.toString(), ((TextView) start().findViewById(R.id.textViewDriverId)).getText().toString());
    }

    @Test
    public void startAsksForThePermissionsNotGrantedAndSosWithoutThemFails() {
        // Only CAMERA is granted, so the request below must list the six others in the activity's
        // order.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity = Robolectric.setupActivity(MainActivity.class);
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_ADVERTISE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        sos(AlertDialog.BUTTON_POSITIVE);
        idle(600);
        // With no grants, nothing is advertised, yet the SOS still ends in the failure tip.
        assertNull(advertiser().getLastAdvertisingData());
        assertEquals("SOS Sent Failed", tip());
    }

    @Test
    public void confirmedSosAdvertisesUntilTheTimersEndIt() {
        // The clock stands still until idle(): the 1 s loop ticks at 1 s, 2 s, ... and the beacon starts at 0.5 s
        start();
        sos(AlertDialog.BUTTON_POSITIVE);
        // At 400 ms nothing is advertised, and at 600 ms the SOS beacon is there.
        idle(400);
        assertNull(advertiser().getLastAdvertisingData());
        idle(200);
        assertArrayEquals(beacon("02"), advertised());
        assertEquals("SOS Sent Successfully", tip());
        // At 2.5 s the tip is still shown, and at 3.1 s it is gone.
        idle(1900);
        assertEquals("SOS Sent Successfully", tip());
        idle(600);
        assertNull(tip());
        // Leaving the screen (e.g. turning the phone) ends the 1 s loop once the beacon it started is stopped
        controller.pause().stop().destroy();
        // After 29.9 s one advertisement is still active, and by 30.1 s it has stopped.
        idle(26800);
        assertEquals(1, advertiser().getAdvertisementRequestCount());
        idle(200);
        assertEquals(0, advertiser().getAdvertisementRequestCount());
        idle(1000);
        // The test expects the main looper to report no next task time once the loop has ended.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void cancelledSosSendsNothing() {
        start();
        sos(AlertDialog.BUTTON_NEGATIVE);
        // A full second passes, so a delayed beacon would have started if cancelling did not stop
        // it.
        idle(1000);
        assertNull(advertiser().getLastAdvertisingData());
        assertNull(tip());
    }

    @Test
    public void unlockIntentAdvertisesAndOtherTypesDoNothing() {
        start();
        unlockIntent("LOCK");
        // A second passes after "LOCK" with nothing sent, so the 600 ms later wait belongs to
        // "UNLOCK" alone.
        idle(1000);
        assertNull(advertiser().getLastAdvertisingData());
        unlockIntent("UNLOCK");
        idle(600);
        assertArrayEquals(beacon("01"), advertised());
        assertEquals("Unlock Successfully", tip());
    }

    @Test
    public void refusedAdvertisementShowsTheFailureTip() {
        // Two actions within 500 ms: the second start finds the first still advertising and is refused.
        start();
        unlockIntent("UNLOCK");
        idle(100);
        sos(AlertDialog.BUTTON_POSITIVE);
        idle(600);
        assertEquals("SOS Sent Failed", tip());
        // The second round swaps the order, so each action's own failure tip is checked.
        idle(4000);
        sos(AlertDialog.BUTTON_POSITIVE);
        idle(100);
        unlockIntent("UNLOCK");
        idle(600);
        assertEquals("Unlock Failed, try again", tip());
    }

    @Test
    public void bluetoothOffShowsTheFailureTips() {
        // With the adapter off and BLE scanning not always available, the shadow returns no
        // advertiser, as the assertion below confirms.
        shadowOf(adapter).setEnabled(false);
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        start();
        sos(AlertDialog.BUTTON_POSITIVE);
        idle(600);
        assertNull(adapter.getBluetoothLeAdvertiser());
        assertEquals("SOS Sent Failed", tip());
        unlockIntent("UNLOCK");
        idle(600);
        assertEquals("Unlock Failed, try again", tip());
        // Both failures leave the activity running.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void deviceMacIsTheAdaptersAddress() {
        shadowOf(adapter).setAddress("00:11:22:AA:BB:CC");
        assertEquals("00:11:22:AA:BB:CC", start().getDeviceMac());
    }
}
