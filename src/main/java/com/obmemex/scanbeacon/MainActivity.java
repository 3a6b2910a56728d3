/*
 * Sends a Bluetooth LE beacon advertisement that carries an action code and a per-install driver
 * ID. It sends SOS after the user confirms a dialog, and unlock when a broadcast intent with TYPE
 * UNLOCK arrives. Both triggers stop the running advertisement, set currentActionType and zero the
 * countdown. Then, 500 ms later, they call startBroadCast, whose AdvertiseCallback shows a success
 * or failure tip. A one-second Handler tick started in onCreate counts braodcastTimerCount down to
 * stop the advertisement after 30 ticks, and tipTimeCount down to hide the tip after 3. The driver
 * ID is generated once and kept in preferences.
 */
package com.obmemex.scanbeacon;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public class MainActivity extends AppCompatActivity {

    /**
     * Rebuilt by each requestPermission call; holds the permissions to ask for in a single
     * request.
     */
    private List<String> mPermissionList = new ArrayList<String>();
    /**
     * Twelve lowercase hex characters, read from or generated into preferences in onCreate; they
     * form the last group of the advertised UUID.
     */
    private String serialNumber  ;
    private HomeMsgReceiver mHomeReceiever;
    private ImageButton sosButton;
    private ImageView ivSlider;
    private Handler mHandler;
    private Runnable timerRunnable;
    /**
     * Ticks left before the timer stops the advertisement; 0 means no countdown is running, and
     * startBroadCast sets it to 30.
     */
    private int braodcastTimerCount = 0;
    /**
     * The callbacks test only for 1, so any other value, 0 included, gives the SOS wording.
     */
    private int currentActionType = 0;// 0 normal 1 unlock 2 sos
    private TextView textViewTip;
    private ConstraintLayout tipLayout;
    private TextView tvDriver;
    /**
     * Passed to both startAdvertising and stopAdvertising, which identify an advertisement by its
     * callback object, so start and stop must share this instance; startBroadCast also calls
     * onStartFailure on it directly to show the failure tip.
     */
    private AdvertiseCallback mAdvCallback = new AdvertiseCallback() {

        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
            String tip = currentActionType == 1 ? "Unlock Successfully" :"SOS Sent Successfully";
            tipLayout.setVisibility(View.VISIBLE);
            textViewTip.setText(tip);
            // The timer tick hides the tip on the tick that takes this from 1 to 0, three ticks
            // from now.
            tipTimeCount = 3;

        }

        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);
            String tip = currentActionType == 1 ? "Unlock Failed, try again" : "SOS Sent Failed";
            tipLayout.setVisibility(View.VISIBLE);
            textViewTip.setText(tip);
            tipTimeCount = 3;

        }
    };
    /**
     * Ticks the result tip stays visible; 0 when no tip is showing.
     */
    private int tipTimeCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        textViewTip = findViewById(R.id.textViewTip);
        tipLayout = findViewById(R.id.tipLayout);
        // Stays hidden until an advertising result arrives.
        tipLayout.setVisibility(View.INVISIBLE);
        tvDriver = findViewById(R.id.textViewDriverId);

        // The empty default means no ID has been stored yet, which triggers generation below;
        // after that, every launch reuses the stored ID.
        serialNumber = PrefUtils.getString("serialnumber","",this);
        if(serialNumber.length() == 0)
        {
            serialNumber = "";
            // Each pass appends one random byte as two hex digits, so six passes give twelve
            // characters, e.g. bytes 0x3f, 0xa0, 0x1c, 0x7b, 0x0e, 0x92 give 3fa01c7b0e92.
            for(int i = 0; i < 6; i++)
            {
                String hex = Utils.bytesToHexString(new byte[]{(byte)(new Random().nextInt(255))});
                if(hex.length() < 2)
                    hex = "0" + hex;
                serialNumber += hex;

            }
            // Stored at once so later launches read it back instead of making a new one.
            PrefUtils.putString("serialnumber",serialNumber,this);

        }

        String text = "Driver ID:  " + serialNumber.toUpperCase();
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        // Characters 0 to 9 are exactly "Driver ID:", so only the label turns red and the ID keeps
        // the view's color.
        builder.setSpan(new ForegroundColorSpan(Color.parseColor("#FF0000")), 0, 10, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        tvDriver.setText(builder);
        Log.e("main","serial:" + serialNumber);

        sosButton = findViewById(R.id.sosButton);

        sosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Tip")
                        .setMessage("Please confirm sending SOS message")
                        .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // The running advertisement is stopped first because the new one
                                // reuses mAdvCallback.
                                stopBroadCast();
                                currentActionType = 2;
                                // Zeroing the countdown keeps a tick during the 500 ms wait from
                                // calling stopBroadCast; startBroadCast then sets it back to 30.
                                braodcastTimerCount = 0;

                                // Posted on the main looper; "02" ends up inside the first UUID
                                // group.
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        //execute the task
                                        startBroadCast("02");


                                    }
                                }, 500);

                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {


                            }
                        }).show();
            }
        });

        mHomeReceiever = new HomeMsgReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.handerstarBMS.DATA");
        // Must be paired with the unregisterReceiver call in onDestroy, otherwise the receiver
        // outlives the activity.
        registerReceiver(mHomeReceiever,intentFilter);
        ivSlider = findViewById(R.id.imageViewSlider);
        requestPermission();

        this.mHandler = new Handler();
        // Runs once a second on mHandler; each tick decrements both countdowns and acts only on
        // the tick that takes one of them from 1 to 0.
        this.timerRunnable = new Runnable(){

            @Override
            public void run() {

                if(braodcastTimerCount > 0)
                {
                    braodcastTimerCount--;
                    if(braodcastTimerCount == 0)
                    {
                        stopBroadCast();
                    }
                }
                if(tipTimeCount > 0)
                {
                    tipTimeCount--;
                    if(tipTimeCount == 0)
                    {
                        tipLayout.setVisibility(View.INVISIBLE);
                    }
                }
                // Once the screen is gone, the loop lasts only until the beacon it started is stopped
                if (!isDestroyed() || braodcastTimerCount > 0)
                    mHandler.postDelayed(timerRunnable, 1000);
            }
        };
        // Starts the loop; each run reposts itself.
        this.mHandler.postDelayed(timerRunnable, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mHomeReceiever);
    }
    /**
     * For targets of M and above, gathers the listed permissions that are not granted and asks for
     * all of them in one request with request code 1; when the list ends up empty, nothing is
     * requested.
     */
    private void requestPermission() {

        mPermissionList.clear();//清空没有通过的权限  
        //判断哪些权限未授予
        if (getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M) {
            //判断是否为android6.0系统版本，如果是，需要动态添加权限  
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(Manifest.permission.CAMERA);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(Manifest.permission.BLUETOOTH_SCAN);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADVERTISE) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(Manifest.permission.BLUETOOTH_ADVERTISE);
            }
        } else {
            //如果是6.0以下的手机，ActivityCompat.requestPermissions不会弹出权限请求对话框
            if (PermissionChecker.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }

            if (PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }

            if (PermissionChecker.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(Manifest.permission.CAMERA);
            }
        }


        //申请权限  
        if (mPermissionList.size() > 0) {//有权限没有通过，需要申请  
            // requestPermissions takes an array, so the list is copied into one sized to match.
            String[] perm = new String[mPermissionList.size()];
            mPermissionList.toArray(perm);
            ActivityCompat.requestPermissions(this, perm,1);
        }

    }
    /**
     * Stops the advertisement tied to mAdvCallback; it runs from the timer tick and before every
     * new start, and does nothing when Bluetooth is off.
     */
    private void stopBroadCast()
    {
        Log.e("main","stop broadcast");
        final BluetoothAdapter mBluetoothAdapter = ((BluetoothManager)getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            // TODO: Consider calling
            //    ActivityCompat#requestPermissions
            // here to request the missing permissions, and then overriding
            //   public void onRequestPermissionsResult(int requestCode, String[] permissions,
            //                                          int[] grantResults)
            // to handle the case where the user grants the permission. See the documentation
            // for ActivityCompat#requestPermissions for more details.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.S) {
                // Only on Build.VERSION_CODES.S and above, for apps targeting it, does a denied
                // BLUETOOTH_CONNECT end the method here; older setups go on to the stop call.
                return;
            }

        }
        BluetoothLeAdvertiser mLeAdvertiser = mBluetoothAdapter.getBluetoothLeAdvertiser();
        // the advertiser is null while Bluetooth is turned off
        if(mLeAdvertiser != null)
        {
            mLeAdvertiser.stopAdvertising(mAdvCallback);
        }
    }
    /**
     * Starts an advertisement whose UUID encodes actionCode and serialNumber, reporting through
     * mAdvCallback; a missing permission, or an exception such as a null advertiser, also ends in
     * onStartFailure so the user still sees the failure tip.
     */
    private void startBroadCast(String actionCode)
    {
        // Set first, even when starting fails below; the settings passed to startAdvertising use
        // timeout 0, which turns the system timeout off, so this 30-tick countdown is what stops
        // the advertisement after about 30 seconds.
        braodcastTimerCount = 30;
        Log.e("main","start broadcast");

        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                //设置广播模式，以控制广播的功率和延迟。

                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                //广播的最大功率
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .setTimeout(30000).setConnectable(false)
                .build();
        Log.e("Main","broad :" + "0201061AFF4C000215");
        final AdvertiseData dataSet = new AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .addManufacturerData(0x11, Utils.toBytes("0201061AFF4C000215"))
                .setIncludeTxPowerLevel(false)
                .build();
        final AdvertiseData dataRespone = new AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .addManufacturerData(0x11, Utils.toBytes("0201061AFF4C000215"))
                .build();

        final BluetoothAdapter mBluetoothAdapter = ((BluetoothManager)getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            // TODO: Consider calling
            //    ActivityCompat#requestPermissions
            // here to request the missing permissions, and then overriding
            //   public void onRequestPermissionsResult(int requestCode, String[] permissions,
            //                                          int[] grantResults)
            // to handle the case where the user grants the permission. See the documentation
            // for ActivityCompat#requestPermissions for more details.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.S) {
                // No system callback follows this early return, so the failure tip is shown by
                // calling the callback directly.
                mAdvCallback.onStartFailure(AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR);
                return;
            }

        }

        mBluetoothAdapter.setName("DemoBeacon");

        BluetoothLeAdvertiser mLeAdvertiser = mBluetoothAdapter.getBluetoothLeAdvertiser();

        // With actionCode "01" and serial 3fa01c7b0e92 this gives
        // 00080193-a4e2-4fb1-afcf-3fa01c7b0e92: the code sits in the first group and the serial
        // forms the last.
        String initUuid = "0008" + actionCode + "93-a4e2-4fb1-afcf-" + serialNumber;
        try {
            // Low latency, high power, connectable and no timeout; a null advertiser while
            // Bluetooth is off, or a UUID that fails to parse, throws here, and the catch turns
            // that into the failure tip.
            mLeAdvertiser.startAdvertising( createAdvertiseSettings(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY, true, 0, AdvertiseSettings.ADVERTISE_TX_POWER_HIGH),
                                    createAdvertiseData(initUuid,(short)10028,(short)-5186,(byte)-59, "0-0-0-0-4386","7F7D7D26647D6564807CFEB947FA53745B5097C2b97C3A8363837C"), mAdvCallback);

        }catch (Exception e){
            e.printStackTrace();
            mAdvCallback.onStartFailure(AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR);
        }

    }
    /**
     * Packs decimal digits two per byte, first digit in the upper nibble, padding an odd length
     * with a leading 0: "123" becomes "0123" and then bytes 0x01 and 0x23.
     */
    public static byte[] str2bcd(String asc) {
        String padded = asc.length() % 2 != 0 ? "0" + asc : asc;

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        char[] chars = padded.toCharArray();

        for (int p = 0; p < chars.length; p += 2) {
            out.write((chars[p] - '0') << 4 | (chars[p + 1] - '0'));
        }
        return out.toByteArray();
    }
    /**
     * 获取本地手机蓝牙地址
     */
    public String getDeviceMac(){
        // getDefaultAdapter returns null on a device without Bluetooth.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return mBluetoothAdapter.getAddress();

    }

    /**
     * Fills a 23-byte payload: 2 header bytes, 16 UUID bytes, 2 major, 2 minor and 1 tx power
     * byte, all big-endian, stored as manufacturer data under id 0x4c.
     */
    private AdvertiseData createAdvertiseData(String uuid, short major, short minor,
                                              byte txPower, String ip, String manufacturerData) {
        // A malformed string throws IllegalArgumentException, which the catch in startBroadCast
        // handles.
        UUID serviceUuid = UUID.fromString(uuid);

        byte[] rawBytes = new byte[23];
        ByteBuffer buffer = ByteBuffer.wrap(rawBytes);
        buffer.order(ByteOrder.BIG_ENDIAN);
        // iBeacon type [0x02] and remaining length [0x15].
        buffer.put((byte) 0x02).put((byte) 0x15);
        // Fill the proximity UUID.
        buffer.putLong(serviceUuid.getMostSignificantBits());
        buffer.putLong(serviceUuid.getLeastSignificantBits());
        // Fill the major and minor id and tx power at 1 meter.
        buffer.putShort(major).putShort(minor).put(txPower);
        AdvertiseData.Builder builder = new AdvertiseData.Builder();
        // Apple company id 0x004c.
        builder.addManufacturerData(0x4c, rawBytes);
        builder.setIncludeDeviceName(false).setIncludeTxPowerLevel(false);
        return builder.build();
    }
    /**
     * The timeout is in milliseconds; 0 turns the system timeout off, leaving the caller to stop
     * advertising.
     */
    private AdvertiseSettings createAdvertiseSettings(int advertiseMode, boolean connectable, int timeoutMillis, int txPowerLevel) {
        AdvertiseSettings.Builder builder = new AdvertiseSettings.Builder();
        builder.setAdvertiseMode(advertiseMode);
        builder.setConnectable(connectable);
        builder.setTimeout(timeoutMillis);
        builder.setTxPowerLevel(txPowerLevel);
        return builder.build();
    }



    /**
     * Registered in onCreate; only an extra TYPE equal to UNLOCK starts anything, using action
     * code "01".
     */
    private class HomeMsgReceiver extends BroadcastReceiver{



        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null) {
                String type =  intent.getStringExtra("TYPE");
                Log.e("intent","intent:" + type);
                // Same sequence as the SOS button: stop the advertisement that shares
                // mAdvCallback, set the type, zero the countdown so no tick stops anything during
                // the 500 ms wait, then start.
                if("UNLOCK".equals(type))
                {
                    stopBroadCast();
                    currentActionType = 1;
                    braodcastTimerCount = 0;

                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            //execute the task
                            startBroadCast("01");


                        }
                    }, 500);


                }
            }
        }
    }
}
