/*
 * Static helpers for hex conversion and for naming Bluetooth GATT service types, permissions and
 * properties. Hex text is parsed by toBytes, which throws on bad digits, or by hexToBytes, which
 * returns null instead. bytesToHexFun and bytesToHexString print bytes in lowercase. The name
 * lookups read four maps that the static block fills when the class loads; a value with no direct
 * entry is split into single bits whose names are joined.
 */
package com.obmemex.scanbeacon;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Utils {

    // 十六进制字符表
    private static final char[] HEX_CHAR = {'0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**存储特征码类型*/
    private static HashMap<Integer, String> serviceTypes;
    /**存储特征的权限*/
    private static HashMap<Integer, String> charPermissions;
    /**存储特征的属性*/
    private static HashMap<Integer, String> charProperties;
    /**存储描述符的权限*/
    private static HashMap<Integer, String> descPermissions;

    /**
     * Returns characters 8 and 9; null or empty input gives "", and a string shorter than 10
     * throws StringIndexOutOfBoundsException.
     */
    public static String subTow(String msg){
        if (!TextUtils.isEmpty(msg)) {
            return msg.substring(8,10);
        }else {
            Log.e("返回码","--空");
            return "";
        }
    }


    /**
     * Two lowercase digits per byte, e.g. (byte)0xA5 gives "a5"; the & 0xf after the shift drops
     * the sign bits that widening a negative byte brings in.
     */
    public static String bytesToHexFun(byte[] bytes) {
        char[] buf = new char[bytes.length * 2];
        int index = 0;
        for(byte b : bytes) { // 利用位运算进行转换
            buf[index++] = HEX_CHAR[b >>> 4 & 0xf];
            buf[index++] = HEX_CHAR[b & 0xf];
        }

        return new String(buf);
    }
    /**
     * Two hex digits per byte, e.g. "0A1b" gives 0x0A, 0x1B; null or blank gives an empty array,
     * an odd last character is ignored, and a non-hex pair throws NumberFormatException.
     */
    public static byte[] toBytes(String str) {
        if(str == null || str.trim().equals("")) {
            return new byte[0];
        }

        byte[] bytes = new byte[str.length() / 2];
        for(int i = 0; i < str.length() / 2; i++) {
            String subStr = str.substring(i * 2, i * 2 + 2);
            bytes[i] = (byte) Integer.parseInt(subStr, 16);
        }

        return bytes;
    }
    /**
     * Returns null for an empty or odd-length string or any non-hex character, and accepts either
     * case through toUpperCase, e.g. "a5" gives (byte)0xA5, which is -91.
     */
    public static byte[] hexToBytes(String hexString) {
        // hexString的长度对2取整，作为bytes的长度
        int len = hexString.length();
        hexString = hexString.toUpperCase();

        if(len % 2 == 0 && len !=0){
            byte[] bytes = new byte[len / 2];
            char[] chars = hexString.toCharArray();
            for(int i = 0; i < bytes.length; i++) {
                int high = chars[i*2];//字节高四位
                int low = chars[i*2+1];//字节低四位
                if (high >= '0' && high <= '9') {
                    high -= '0';
                } else if (high >= 'A' && high <= 'F') {
                    high = high - 'A' + 10;
                } else {
                    return null;
                }
                if (low >= '0' && low <= '9') {
                    low -= '0';
                } else if (low >= 'A' && low <= 'F') {
                    low = low - 'A' + 10;
                } else {
                    return null;
                }
                bytes[i] = (byte) ((high << 4) + low);
            }
            return bytes;
        }else{
            return null;
        }
    }


    /**
     * @param iType 返回Service種類
     * @return Service種類的字符表示
     */
    public static String getServiceType(int iType){
        // Direct lookup only; a type not in the map gives null.
        return serviceTypes.get(iType);
    }
    /**
     * @param iPerm 返回特征的值權限
     * @return 特征的值權限字符表示
     */
    public static String getCharPermission(int iPerm){
        return getHashMapValue(charPermissions, iPerm);
    }
    /**
     * @param iProp 返回特征的屬性
     * @return 特征的屬性字符表示
     */
    public static String getCharPropertie(int iProp){
        return getHashMapValue(charProperties, iProp);
    }
    /**
     * @param iPerm 返回描述符的值權限
     * @return 描述符的值權限字符表示
     */
    public static String getDescPermission(int iPerm){
        return getHashMapValue(descPermissions, iPerm);
    }
    /**
     * 从属性或权限中获取数据
     * @param map
     * @param iProp
     * @return
     */
    private static String getHashMapValue(HashMap<Integer, String> map, int iProp){
        String strRet = map.get(iProp);
        if(TextUtils.isEmpty(strRet)){
            List<Integer> list = getElement(iProp);
            strRet = "";
            for(int i = 0; i < list.size(); i++){
                strRet += map.get(list.get(i)) + "|";
            }
        }
        return strRet;
    }
    /**
     * 将一个数拆分成  2+2^1+2^2
     * @param iProp
     * @return
     */
    private static List<Integer> getElement(int iProp){
        List<Integer> list = new ArrayList<Integer>();
        int iIndex = 0;
        while(iIndex < 32){
            int iItem = 1<<iIndex;
            if((iProp & iItem) > 0){
                //int类型最大值0x7FFFFFFF
                list.add(Integer.valueOf(iItem));
            }
            iIndex++;
        }
        return list;
    }

    /**
     * byte转hex
     * @param bytes
     * @return
     */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder output = new StringBuilder("");
        if (bytes == null || bytes.length <= 0) {
            return null;
        }
        for (int i = 0; i < bytes.length; i++) {
            int value = bytes[i] & 0xFF;
            String hexVale = Integer.toHexString(value);
            if (hexVale.length() < 2) {
                output.append(0);
            }
            output.append(hexVale);
        }
        return output.toString();
    }

    /**
     * True for 1 to 98 inclusive; 0, negatives and 0x63 (99) or more give false.
     */
    public static boolean isBattery(int iData){
        return iData >0 && iData < 0x63;
    }


	static {
        // Runs once at class load, so every lookup sees filled maps; only the two permission maps
        // have an entry for 0x00.
        serviceTypes = new HashMap<Integer, String>();
        serviceTypes.put(BluetoothGattService.SERVICE_TYPE_PRIMARY, "PRIMARY");
        serviceTypes.put(BluetoothGattService.SERVICE_TYPE_SECONDARY, "SECONDARY");
        
        charPermissions = new HashMap<Integer, String>();
        charPermissions.put(0x00, "UNKNOW");
        charPermissions.put(BluetoothGattCharacteristic.PERMISSION_READ, "READ");
        charPermissions.put(BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED, "READ_ENCRYPTED");
        charPermissions.put(BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED_MITM, "READ_ENCRYPTED_MITM");
        charPermissions.put(BluetoothGattCharacteristic.PERMISSION_WRITE, "WRITE");
        charPermissions.put(BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED, "WRITE_ENCRYPTED");
        charPermissions.put(BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED_MITM, "WRITE_ENCRYPTED_MITM");
        charPermissions.put(BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED, "WRITE_SIGNED");
        charPermissions.put(BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED_MITM, "WRITE_SIGNED_MITM");
        
        charProperties = new HashMap<Integer, String>();
        charProperties.put(BluetoothGattCharacteristic.PROPERTY_BROADCAST, "BROADCAST");
        charProperties.put(BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS, "EXTENDED_PROPS");
        charProperties.put(BluetoothGattCharacteristic.PROPERTY_INDICATE, "INDICATE");
        charProperties.put(BluetoothGattCharacteristic.PROPERTY_NOTIFY, "NOTIFY");
        charProperties.put(BluetoothGattCharacteristic.PROPERTY_READ, "READ");
        charProperties.put(BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE, "SIGNED_WRITE");
        charProperties.put(BluetoothGattCharacteristic.PROPERTY_WRITE, "WRITE");
        charProperties.put(BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, "WRITE_NO_RESPONSE");
        
        descPermissions = new HashMap<Integer, String>();
        descPermissions.put(0x00, "UNKNOW");
        descPermissions.put(BluetoothGattDescriptor.PERMISSION_READ, "READ");
        descPermissions.put(BluetoothGattDescriptor.PERMISSION_READ_ENCRYPTED, "READ_ENCRYPTED");
        descPermissions.put(BluetoothGattDescriptor.PERMISSION_READ_ENCRYPTED_MITM, "READ_ENCRYPTED_MITM");
        descPermissions.put(BluetoothGattDescriptor.PERMISSION_WRITE, "WRITE");
        descPermissions.put(BluetoothGattDescriptor.PERMISSION_WRITE_ENCRYPTED, "WRITE_ENCRYPTED");
        descPermissions.put(BluetoothGattDescriptor.PERMISSION_WRITE_ENCRYPTED_MITM, "WRITE_ENCRYPTED_MITM");
        descPermissions.put(BluetoothGattDescriptor.PERMISSION_WRITE_SIGNED, "WRITE_SIGNED");
        descPermissions.put(BluetoothGattDescriptor.PERMISSION_WRITE_SIGNED_MITM, "WRITE_SIGNED_MITM");
    }
}
