/*
 * Pins the behaviour of the Utils helpers and MainActivity.str2bcd with fixed inputs. It covers
 * hex and BCD conversion, including their edge cases, the readable names for GATT types,
 * permissions and properties, and the reply and battery readers.
 */
package com.obmemex.scanbeacon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void hexAndBcdConversions() {
        byte[] bytes = {0x0f, (byte) 0xa0, 0x7e};
        assertEquals("0fa07e", Utils.bytesToHexString(bytes));
        assertEquals("0fa07e", Utils.bytesToHexFun(bytes));
        // An empty array gives null, not an empty string.
        assertNull(Utils.bytesToHexString(new byte[0]));
        assertArrayEquals(bytes, Utils.toBytes("0FA07E"));
        // A blank string gives an empty array rather than null.
        assertArrayEquals(new byte[0], Utils.toBytes(" "));
        assertArrayEquals(bytes, Utils.hexToBytes("0fA07e"));
        // Odd length, a bad digit in either position, and an empty string all make `hexToBytes`
        // return null.
        assertNull(Utils.hexToBytes("0fa"));
        assertNull(Utils.hexToBytes("0g"));
        assertNull(Utils.hexToBytes("g0"));
        assertNull(Utils.hexToBytes(""));
        // An odd-length string is padded with a leading zero digit: "12345" becomes 01 23 45.
        assertArrayEquals(new byte[] {0x01, 0x23, 0x45}, MainActivity.str2bcd("12345"));
        assertArrayEquals(new byte[] {0x12, 0x34}, MainActivity.str2bcd("1234"));
    }

    @Test
    public void gattNames() {
        assertEquals("PRIMARY", Utils.getServiceType(BluetoothGattService.SERVICE_TYPE_PRIMARY));
        assertEquals("SECONDARY", Utils.getServiceType(BluetoothGattService.SERVICE_TYPE_SECONDARY));
        // Zero gives "UNKNOW" as written.
        assertEquals("UNKNOW", Utils.getCharPermission(0));
        // A single flag yields its bare name, while a combination joins names with a trailing "|".
        assertEquals("READ|WRITE|", Utils.getCharPermission(
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE));
        assertEquals("NOTIFY", Utils.getCharPropertie(BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        assertEquals("READ|NOTIFY|", Utils.getCharPropertie(
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        assertEquals("WRITE_SIGNED", Utils.getDescPermission(BluetoothGattDescriptor.PERMISSION_WRITE_SIGNED));
    }

    @Test
    public void replyAndBatteryReaders() {
        // Returns the two characters at indices 8 and 9; an empty input gives an empty string
        // rather than an exception.
        assertEquals("89", Utils.subTow("0123456789AB"));
        assertEquals("", Utils.subTow(""));
        // Checks 0, 1, 0x62 and 0x63, so both ends of the accepted values are pinned.
        assertFalse(Utils.isBattery(0));
        assertTrue(Utils.isBattery(1));
        assertTrue(Utils.isBattery(0x62));
        assertFalse(Utils.isBattery(0x63));
    }
}
