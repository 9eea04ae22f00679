/*
 * Connects over Bluetooth LE to one device found by a name built from the MAC in the launching
 * intent, then reads five Wi-Fi setting characteristics from it and shows them. The user picks an
 * access point from a scanned list or types one in; the choice is written back to the device and
 * later sent with the MAC to an HTTP endpoint to register the device. Two background threads poll
 * shared flags, and each issues its next GATT request only after the callback for its previous one
 * clears its flag. Every view change is posted to UIHandler, which runs on the main thread and
 * switches on an "oper" string in the message bundle. After a write batch ends, all five values
 * are read back, so the labels show what the device now holds.
 */
package com.calsalix.vola;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calsalix.vola.util.AbsHttpUtil;
import com.calsalix.vola.util.AsyncCallBack;
import com.calsalix.vola.util.Define;
import com.calsalix.vola.util.PrefUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

/**
 * Shares the GATT connection, the five characteristic handles and the chosen access point between
 * several threads: the main thread, the threads GATT and scan callbacks run on, the timer thread
 * and the two worker threads.
 */
public class ConnectActivity extends AppCompatActivity {
    private final String TAG = "UJH ::";

    private BluetoothAdapter mBtAdapter;
    private BluetoothLeScanner mBtScanner;
    private WifiManager mWifiManager;
    private Context mContext;
    /**
     * Session id and device type come from the launching intent and are passed back unchanged when
     * returning to DeviceRegisterActivity. mLocaleCd selects the ko, en or ja string set.
     */
    private String mSessionId;
    private String mDeviceTypeCd;
    private String mDeviceTypeName;
    private String mLocaleCd;

    /**
     * Each queue holds at most one round of five characteristics. The write queue is filled on the
     * UI thread and drained by the writer thread, so it is a concurrent queue. The
     * ArrayBlockingQueue is fixed at 5, and add() throws IllegalStateException when it is full.
     */
    Queue<BluetoothGattCharacteristic> characteristicswrite = new ConcurrentLinkedQueue<>();
    BlockingQueue<BluetoothGattCharacteristic> characteristicsread = new ArrayBlockingQueue<BluetoothGattCharacteristic>(5);

    // false while a queued GATT operation may be issued; sleep flags select the polling interval
    boolean wFlag = true;
    boolean rFlag = true;
    boolean wSleepFlag = true;
    boolean rSleepFlag = true;

    /**
     * Is given to the add dialog and the list adapter, and hands each message it receives to
     * handleMessage, which stores the access point and queues the writes.
     */
    private HandlerSetAp mHandlerSetAP = new HandlerSetAp(this);
    /**
     * Built while the activity is constructed on the main thread, so its messages run there even
     * when sent from the worker threads, the timer or GATT callbacks.
     */
    private UIHandler mUIHandler = new UIHandler(this);

    private Typeface fontN = null;
    private Typeface fontB = null;
    /**
     * Ticks once a second from startBtScan until a connection or the timeout cancels it. mSec
     * counts the ticks and is never reset.
     */
    private Timer mTimer = new Timer();
    private int mSec = 0;

    /**
     * Last access point received through HandlerSetAp. mWifiSsid and mWifiPw are also sent in the
     * registration request.
     */
    private String mWifiSsid;
    private String mWifiBssid;
    private String mWifiAuth;
    private String mWifiPw;
    private String mWifiUserId;
    private String mWifiUserPw;

    /**
     * Non-null from connectGatt until disconnection or onDestroy. The worker threads and
     * handleMessage test it before they touch the device.
     */
    private BluetoothGatt mGatt;
    /**
     * Set in onServicesDiscovered. The same objects serve every read and every write, and setValue
     * replaces their values before each write.
     */
    private BluetoothGattCharacteristic mSSID;
    private BluetoothGattCharacteristic mAuthType;
    private BluetoothGattCharacteristic mPassword;
    private BluetoothGattCharacteristic mUserID;
    private BluetoothGattCharacteristic mUserPW;


    /**
     * Polling loops started in onCreate and ended by the interrupt in onDestroy.
     */
    private Thread wThread;
    private Thread rThread;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorBlue));

        // Kept for the anonymous listeners and callbacks below, which build toasts and the add
        // dialog with it.
        mContext = this;

        Intent i = getIntent();
        mSessionId = i.getStringExtra("sessionId");
        mDeviceTypeCd = i.getStringExtra("deviceTypeCd");
        mDeviceTypeName = i.getStringExtra("deviceTypeName");
        // mac is required: it is uppercased for the label and the registration form, and appended
        // as given to the scan filter name.
        final String mac = i.getStringExtra("mac");

        TextView txtDeviceNameDesc = findViewById(R.id.txt_device_name_desc);
        TextView txtConnectStatusDesc = findViewById(R.id.txt_connect_status_desc);
        TextView txtDeviceName = findViewById(R.id.txt_device_name);
        TextView txtConnectStatus = findViewById(R.id.txt_connect_status);
        TextView txtSsidDesc = findViewById(R.id.txt_ssid_desc);
        TextView txtAuthTypeDesc = findViewById(R.id.txt_auth_type_desc);
        TextView txtInsertedWifiPwDesc = findViewById(R.id.txt_inserted_wifi_pw_desc);
        TextView txtSsid = findViewById(R.id.txt_ssid);
        TextView txtAuthType = findViewById(R.id.txt_auth_type);
        TextView txtInsertedWifiPw = findViewById(R.id.txt_inserted_wifi_pw);
        TextView txtIdInsertDesc = findViewById(R.id.txt_inserted_eap_id_desc);
        TextView txtIdInserted = findViewById(R.id.txt_inserted_eap_id);
        TextView txtPwInsertedDesc = findViewById(R.id.txt_inserted_eap_pw_desc);
        TextView txtPwInserted = findViewById(R.id.txt_inserted_eap_pw);
        TextView txtDeviceRegister = findViewById(R.id.txt_device_register);
        TextView txtWaitConnectDevice = findViewById(R.id.txt_wait_connect_device);
        TextView txtSelectWifi = findViewById(R.id.txt_select_wifi);
        TextView txtBackSerialQr = findViewById(R.id.txt_back_serial_qr);
        TextView txtNextRegister = findViewById(R.id.txt_next_register);
        TextView txtNextDisabled = findViewById(R.id.txt_next_disabled);
        TextView txtAddWifi = findViewById(R.id.txt_add_wifi);

        AssetManager am = getAssets();
        fontN = Typeface.createFromAsset(am, "NanumBarunGothic.ttf");
        fontB = Typeface.createFromAsset(am, "NanumBarunGothicBold.ttf");

        txtDeviceNameDesc.setTypeface(fontN);
        txtConnectStatusDesc.setTypeface(fontN);
        txtDeviceName.setTypeface(fontN);
        txtConnectStatus.setTypeface(fontN);
        txtSsidDesc.setTypeface(fontN);
        txtAuthTypeDesc.setTypeface(fontN);
        txtInsertedWifiPwDesc.setTypeface(fontN);
        txtSsid.setTypeface(fontN);
        txtAuthType.setTypeface(fontN);
        txtInsertedWifiPw.setTypeface(fontN);
        txtIdInsertDesc.setTypeface(fontN);
        txtIdInserted.setTypeface(fontN);
        txtPwInsertedDesc.setTypeface(fontN);
        txtPwInserted.setTypeface(fontN);
        txtDeviceRegister.setTypeface(fontN);
        txtWaitConnectDevice.setTypeface(fontN);
        txtSelectWifi.setTypeface(fontN);
        txtBackSerialQr.setTypeface(fontN);
        txtNextRegister.setTypeface(fontN);
        txtAddWifi.setTypeface(fontN);
        txtNextDisabled.setTypeface(fontN);

        txtDeviceName.setText(mac.toUpperCase());

        // Locale code comes from private preferences. A code other than ko, en or ja leaves the
        // texts from the layout in place.
        SharedPreferences pref = getSharedPreferences("calsalix_prefs", Activity.MODE_PRIVATE);
        mLocaleCd = PrefUtil.getString(pref, "localeCd");

        if (mLocaleCd.equals("ko")) {
            txtDeviceNameDesc.setText(getResources().getString(R.string.device_name_kr));
            txtConnectStatusDesc.setText(getResources().getString(R.string.connect_status_kr));
            txtSsidDesc.setText(getResources().getString(R.string.wifi_ssid_kr));
            txtAuthTypeDesc.setText(getResources().getString(R.string.auth_type_kr));
            txtInsertedWifiPwDesc.setText(getResources().getString(R.string.wifi_password_kr));
            txtDeviceRegister.setText(getResources().getString(R.string.device_reg_kr));
            txtWaitConnectDevice.setText(getResources().getString(R.string.wait_connect_device_kr));
            txtSelectWifi.setText(getResources().getString(R.string.select_wifi_kr));
            txtBackSerialQr.setText(getResources().getString(R.string.back_kr));
            txtNextRegister.setText(getResources().getString(R.string.next_kr));
            txtNextDisabled.setText(getResources().getString(R.string.next_kr));
            txtAddWifi.setText(getResources().getString(R.string.add_wifi_kr));
            txtIdInsertDesc.setText(getResources().getString(R.string.eap_id_kr));
            txtPwInsertedDesc.setText(getResources().getString(R.string.eap_pw_kr));
        } else if (mLocaleCd.equals("en")) {
            txtDeviceNameDesc.setText(getResources().getString(R.string.device_name_en));
            txtConnectStatusDesc.setText(getResources().getString(R.string.connect_status_en));
            txtSsidDesc.setText(getResources().getString(R.string.wifi_ssid_en));
            txtAuthTypeDesc.setText(getResources().getString(R.string.auth_type_en));
            txtInsertedWifiPwDesc.setText(getResources().getString(R.string.wifi_password_en));
            txtDeviceRegister.setText(getResources().getString(R.string.device_reg_en));
            txtWaitConnectDevice.setText(getResources().getString(R.string.wait_connect_device_en));
            txtSelectWifi.setText(getResources().getString(R.string.select_wifi_en));
            txtBackSerialQr.setText(getResources().getString(R.string.back_en));
            txtNextRegister.setText(getResources().getString(R.string.next_en));
            txtNextDisabled.setText(getResources().getString(R.string.next_en));
            txtAddWifi.setText(getResources().getString(R.string.add_wifi_en));
            txtIdInsertDesc.setText(getResources().getString(R.string.eap_id_en));
            txtPwInsertedDesc.setText(getResources().getString(R.string.eap_pw_en));
        } else if (mLocaleCd.equals("ja")) {
            txtDeviceNameDesc.setText(getResources().getString(R.string.device_name_ja));
            txtConnectStatusDesc.setText(getResources().getString(R.string.connect_status_ja));
            txtSsidDesc.setText(getResources().getString(R.string.wifi_ssid_ja));
            txtAuthTypeDesc.setText(getResources().getString(R.string.auth_type_ja));
            txtInsertedWifiPwDesc.setText(getResources().getString(R.string.wifi_password_ja));
            txtDeviceRegister.setText(getResources().getString(R.string.device_reg_ja));
            txtWaitConnectDevice.setText(getResources().getString(R.string.wait_connect_device_ja));
            txtSelectWifi.setText(getResources().getString(R.string.select_wifi_ja));
            txtBackSerialQr.setText(getResources().getString(R.string.back_ja));
            txtNextRegister.setText(getResources().getString(R.string.next_ja));
            txtNextDisabled.setText(getResources().getString(R.string.next_ja));
            txtAddWifi.setText(getResources().getString(R.string.add_wifi_ja));
            txtIdInsertDesc.setText(getResources().getString(R.string.eap_id_ja));
            txtPwInsertedDesc.setText(getResources().getString(R.string.eap_pw_ja));
        }

        // Writer loop. While wFlag is true it only sleeps. handleMessage clears the flag after
        // queuing values, and each onCharacteristicWrite clears it again, so a new write goes out
        // only after the previous write's callback.
        wThread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    while (true) {
                        if (!wFlag) {
                            if (mGatt != null) {
                                // Example: an access point with SSID, auth type and password
                                // queues three writes. DISABLE_NEXT goes out before each attempt,
                                // the writes go out in that order, and after the third callback
                                // the queue is empty and ABLE_NEXT follows.
                                if (characteristicswrite.size() > 0) {
                                    Message msg = new Message();
                                    Bundle bundle = new Bundle();
                                    bundle.putString("oper", "DISABLE_NEXT");
                                    msg.setData(bundle);
                                    mUIHandler.sendMessage(msg);
                                    // A successful write sets wFlag so nothing else is written
                                    // until onCharacteristicWrite clears it. Android allows only
                                    // one outstanding GATT operation, and a second request issued
                                    // before the callback is rejected; a rejected characteristic
                                    // stays queued and is tried again on the next poll.
                                    boolean res = mGatt.writeCharacteristic(characteristicswrite.peek());
                                    if (res) {
                                        characteristicswrite.remove();
                                        wFlag = true;
                                    }
                                } else {
                                    // ABLE_NEXT goes out once the last write's callback has
                                    // arrived with the queue empty. It also puts the loop back to
                                    // the slow 1000 ms poll.
                                    Message msg = new Message();
                                    Bundle bundle = new Bundle();
                                    bundle.putString("oper", "ABLE_NEXT");
                                    msg.setData(bundle);
                                    mUIHandler.sendMessage(msg);
                                    wFlag = true;
                                    wSleepFlag = true;
                                }
                            }
                        }
                        // The loop polls every 100 ms while a batch is being written and every
                        // 1000 ms when idle. handleMessage clears wSleepFlag, and it is set again
                        // when the queue drains.
                        if (wSleepFlag) {
                            Thread.sleep(1000);
                        } else {
                            Thread.sleep(100);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        wThread.start();

        // Reader loop. take() blocks until readDeviceData has queued a characteristic, so an empty
        // queue keeps the thread waiting there rather than polling. Each accepted read holds rFlag
        // true until onCharacteristicRead clears it, so the five reads go out one after another.
        rThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        if (!rFlag) {
                            if (mGatt != null) {
                                BluetoothGattCharacteristic characteristic = characteristicsread.take();
                                boolean res = mGatt.readCharacteristic(characteristic);
                                if (res) {
                                    // rFlag was false to get here, so this sets it true until the
                                    // read callback arrives.
                                    rFlag = !rFlag;
                                } else {
                                    // rejected while another GATT operation is pending: queued again
                                    characteristicsread.offer(characteristic);
                                }
                            }
                        }

                        // rSleepFlag is only ever cleared, by readDeviceData and by each read
                        // callback. After the first read, the loop therefore keeps the 100 ms
                        // interval.
                        if (rSleepFlag) {
                            Thread.sleep(1000);
                        } else {
                            Thread.sleep(100);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        rThread.start();

        // The scanner is fetched once and reused by stopBtScan and onDestroy.
        mBtAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        mBtScanner = mBtAdapter.getBluetoothLeScanner();
        // Scanning starts after both threads are running, so they are already polling when a
        // connection appears.
        startBtScan(mac);

        // Scan results arrive through mWifiScanReceiver, which rebuilds the list from them.
        mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION); // WIFI 연결 이벤트 수신용 액션.
        // Registered on the application context, and unregistered in onDestroy.
        getApplicationContext().registerReceiver(mWifiScanReceiver, filter);
        startWifiScan();

        findViewById(R.id.img_wifi_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the shown list before rescanning. The list stays empty until
                // SCAN_RESULTS_AVAILABLE_ACTION reaches the receiver and getWifiScanResult sets a
                // new adapter.
                ListView lv = findViewById(R.id.list_wifi_list);
                ArrayAdapter adapter = (ArrayAdapter)lv.getAdapter();
                if (adapter != null) {
                    adapter.clear();
                }

                startWifiScan();
            }
        });

        // The dialog is given mHandlerSetAP, the handler that feeds handleMessage.
        txtAddWifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                (new WifiAddDialog(mContext, mHandlerSetAP)).show();
            }
        });

        // Returns to DeviceRegisterActivity with the same session and device type extras. finish
        // then triggers onDestroy, which closes the connection and stops the threads.
        findViewById(R.id.layout_back_serial_qr).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), DeviceRegisterActivity.class);
                intent.putExtra("sessionId", mSessionId);
                intent.putExtra("deviceTypeCd", mDeviceTypeCd);
                intent.putExtra("deviceTypeName", mDeviceTypeName);
                startActivity(intent);
                finish();
            }
        });

        // Same return path as layout_back_serial_qr.
        findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), DeviceRegisterActivity.class);
                intent.putExtra("sessionId", mSessionId);
                intent.putExtra("deviceTypeCd", mDeviceTypeCd);
                intent.putExtra("deviceTypeName", mDeviceTypeName);
                startActivity(intent);
                finish();
            }
        });

        // Registers the device with the values last received through HandlerSetAp; if none
        // arrived, the Wi-Fi fields are null. ABLE_NEXT makes this button visible and DISABLE_NEXT
        // hides it.
        findViewById(R.id.layout_next_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AsyncCallBack cb = new AsyncCallBack() {
                    @Override
                    public void onPostCallback(JSONObject responseData) {
                        try {
                            // returnCode picks one of three message groups: success, already
                            // registered, or failure for any other code. An unknown locale leaves
                            // returnMsg empty, so the toast shows no text.
                            String returnCode = responseData.getString("returnCode");
                            String returnMsg = "";

                            if (returnCode.equals(Define.RETURN_OK)) {
                                if (mLocaleCd.equals("ko")) {
                                    returnMsg = getResources().getString(R.string.device_reg_complete_kr);
                                } else if (mLocaleCd.equals("en")) {
                                    returnMsg = getResources().getString(R.string.device_reg_complete_en);
                                } else if (mLocaleCd.equals("ja")) {
                                    returnMsg = getResources().getString(R.string.device_reg_complete_ja);
                                }
                            } else if (returnCode.equals(Define.RETURN_ERROR_REGISTERED_DEVICE)) {
                                if (mLocaleCd.equals("ko")) {
                                    returnMsg = getResources().getString(R.string.registered_device_kr);
                                } else if (mLocaleCd.equals("en")) {
                                    returnMsg = getResources().getString(R.string.registered_device_en);
                                } else if (mLocaleCd.equals("ja")) {
                                    returnMsg = getResources().getString(R.string.registered_device_ja);
                                }
                            } else {
                                if (mLocaleCd.equals("ko")) {
                                    returnMsg = getResources().getString(R.string.device_reg_failed_kr);
                                } else if (mLocaleCd.equals("en")) {
                                    returnMsg = getResources().getString(R.string.device_reg_failed_en);
                                } else if (mLocaleCd.equals("ja")) {
                                    returnMsg = getResources().getString(R.string.device_reg_failed_ja);
                                }
                            }

                            Toast.makeText(mContext, returnMsg, Toast.LENGTH_LONG).show();

                            // Only success closes the screen. Other results leave it open.
                            if (returnCode.equals(Define.RETURN_OK)) {
                                finish();
                            }
                        } catch (Exception je) {
                            je.printStackTrace();
                        }
                    }

                    @Override
                    public boolean runInBackground(String responseData) {
                        return false;
                    }
                };

                AbsHttpUtil httpUtil = AbsHttpUtil.getHttpUtil(getApplicationContext(), cb, "https://device-cloud.example/openapi/device/add", Define.CONTENT_TYPE.URLENCODED);
                // The session id is set statically before the form fields are added. deviceid and
                // devicename both carry the uppercased mac.
                AbsHttpUtil.setSessionId(mSessionId);
                httpUtil.addFormField("deviceid", mac.toUpperCase());
                httpUtil.addFormField("devicename", mac.toUpperCase());
                httpUtil.addFormField("wifissid", mWifiSsid);
                httpUtil.addFormField("wifipasswd", mWifiPw);
                httpUtil.addFormField("devicetypecd", mDeviceTypeCd);
                // Sends on the shared thread pool. The reply reaches onPostCallback above.
                httpUtil.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    /**
     * Scans for one exact advertised name and starts the connection timeout. The name is the
     * device type name, or T10_ when that is null or empty, followed by the mac as given. With no
     * type name and mac m, only a device advertising T10_m matches.
     */
    private void startBtScan(String mac) {
        ScanSettings.Builder builder = new ScanSettings.Builder();
        builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        ScanSettings setting = builder.build();

        ArrayList<ScanFilter> list = new ArrayList<>();

        ScanFilter.Builder filterBuilder = new ScanFilter.Builder();

        String deviceName = "T10_";
        if (mDeviceTypeName != null && !mDeviceTypeName.isEmpty()) {
            deviceName = mDeviceTypeName;
        }
        filterBuilder.setDeviceName(deviceName + mac);
        list.add(filterBuilder.build());

        // Matching results go to mScanCallback, which opens the GATT connection.
        mBtScanner.startScan(list, setting, mScanCallback);
        // give up after about 20 seconds without a connection
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                // The first tick runs at once, making mSec 1 at time zero, so mSec passes
                // BLE_TIMEOUT about BLE_TIMEOUT seconds later. Only then does CONNECT show the
                // failure toast and the screen close.
                mSec++;
                if (mSec > Define.BLE_TIMEOUT) {
                    Message msg = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putString("oper", "CONNECT");
                    msg.setData(bundle);
                    mUIHandler.sendMessage(msg);
                    // Runs on the timer thread. cancel stops later ticks, and finish leads to
                    // onDestroy, which cancels the timer again without effect.
                    mTimer.cancel();
                    mTimer.purge();
                    finish();
                }
            }
        };

        mTimer.schedule(tt, 0, 1000);
    }

    private void stopBtScan() {
        // The same callback object passed to startScan identifies which scan to stop.
        mBtScanner.stopScan(mScanCallback);
    }

    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // The null check lets only the first matching result open a connection. autoConnect
            // false asks for a direct connection, and TRANSPORT_LE selects LE on dual-mode
            // devices.
            if (mGatt == null) {
                mGatt = result.getDevice().connectGatt(getApplicationContext(), false, gattCallback, BluetoothDevice.TRANSPORT_LE);
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Batch results are ignored; only onScanResult connects.
            for (ScanResult sr : results) {
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
        }
    };

    /**
     * GATT callbacks arrive off the main thread, so every UI change is posted to mUIHandler. The
     * UUID strings name the one service and five characteristics that onServicesDiscovered looks
     * up.
     */
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        final String SERVICE_UUID = "d56a4ae1-3ae9-491c-91a4-265faf42e530";
        final String CHARACTERISTIC_UUID_SSID = "d56a4ae4-3ae9-491c-91a4-265faf42e530";
        final String CHARACTERISTIC_UUID_PASSWORD = "d56a4ae5-3ae9-491c-91a4-265faf42e530";
        final String CHARACTERISTIC_UUID_ENCRYPT_TYPE = "d56a4ae6-3ae9-491c-91a4-265faf42e530";
        final String CHARACTERISTIC_UUID_USER_ID = "d56a4ae7-3ae9-491c-91a4-265faf42e530";
        final String CHARACTERISTIC_UUID_USER_PASSWORD = "d56a4ae8-3ae9-491c-91a4-265faf42e530";

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Message msg = new Message();
            Bundle bundle = new Bundle();

            switch (newState) {
                // Closing and clearing mGatt makes the worker threads and handleMessage skip the
                // device from then on.
                case BluetoothProfile.STATE_DISCONNECTED:
                    mGatt.close();
                    mGatt = null;

                    bundle.putString("oper", "BT_DISCONNECTED");
                    break;

                // Stops the scan and the timeout timer, so the screen no longer closes on its own.
                // It then asks for a high-priority link and starts service discovery, which
                // continues in onServicesDiscovered.
                case BluetoothProfile.STATE_CONNECTED:
                    stopBtScan();
                    mTimer.cancel();
                    mTimer.purge();

                    gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                    gatt.discoverServices();

                    bundle.putString("oper", "BT_CONNECTED");
                    break;

                // Other states, such as connecting or disconnecting, are only logged.
                default:
                    Log.e(TAG + "gattCallback", "STATE_OTHER");
                    break;
            }

            msg.setData(bundle);
            mUIHandler.sendMessage(msg);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService svc = gatt.getService(UUID.fromString(SERVICE_UUID));

            // If the service is missing, the progress view stays up and nothing is read.
            if (svc == null) {
                return;
            }

            // These handles are used for the reads here and for the later writes in handleMessage.
            mSSID = svc.getCharacteristic(UUID.fromString(CHARACTERISTIC_UUID_SSID));
            mAuthType = svc.getCharacteristic(UUID.fromString(CHARACTERISTIC_UUID_ENCRYPT_TYPE));
            mPassword = svc.getCharacteristic(UUID.fromString(CHARACTERISTIC_UUID_PASSWORD));
            mUserID = svc.getCharacteristic(UUID.fromString(CHARACTERISTIC_UUID_USER_ID));
            mUserPW = svc.getCharacteristic(UUID.fromString(CHARACTERISTIC_UUID_USER_PASSWORD));

            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("oper", "LIST");
            msg.setData(bundle);
            mUIHandler.sendMessage(msg);

            // Reads start only once all five handles are set.
            readDeviceData();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            wFlag = false;
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            // Picks the bundle key by comparing against the stored handles. Each message carries
            // one value, so WIFI_DATA updates only that field. getStringValue(0) decodes the value
            // as UTF-8 from offset 0.
            super.onCharacteristicRead(gatt, characteristic, status);
            Message msg = new Message();
            Bundle bundle = new Bundle();

            if (characteristic.equals(mSSID)) {
                bundle.putString("ssid", mSSID.getStringValue(0));
            } else if (characteristic.equals(mAuthType)) {
                bundle.putString("authType", mAuthType.getStringValue(0));
            } else if (characteristic.equals(mPassword)) {
                bundle.putString("pw", mPassword.getStringValue(0));
            } else if (characteristic.equals(mUserID)) {
                bundle.putString("eapId", mUserID.getStringValue(0));
            } else if (characteristic.equals(mUserPW)) {
                bundle.putString("eapPw", mUserPW.getStringValue(0));
            }

            // Clearing rFlag lets the reader thread take the next queued characteristic at the 100
            // ms interval.
            rFlag = false;
            rSleepFlag = false;

            bundle.putString("oper", "WIFI_DATA");
            msg.setData(bundle);
            mUIHandler.sendMessage(msg);
        }
    };

    /**
     * Queues the five characteristics for reading and wakes the reader at the fast interval. It
     * runs after service discovery and again on ABLE_NEXT, so the labels show what the device
     * holds after a write batch.
     */
    private void readDeviceData() {
        characteristicsread.add(mSSID);
        characteristicsread.add(mAuthType);
        characteristicsread.add(mPassword);
        characteristicsread.add(mUserID);
        characteristicsread.add(mUserPW);

        rFlag = false;
        rSleepFlag = false;
    }

    /**
     * Forwards access point choices to the activity's handleMessage on the main thread. The weak
     * reference does not keep the activity alive, and a message that arrives after the activity is
     * collected is dropped.
     */
    private static class HandlerSetAp extends Handler {
        private final WeakReference<ConnectActivity> mActivity;

        public HandlerSetAp(ConnectActivity activity) {
            mActivity = new WeakReference<ConnectActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            ConnectActivity ca = mActivity.get();
            if (ca != null) {
                ca.handleMessage(msg);
            }
        }
    }

    /**
     * Applies each state change to the views on the main thread, dispatching on oper. The locale
     * is read from preferences again for every message.
     */
    private static class UIHandler extends Handler {
        private final WeakReference<ConnectActivity> mActivity;

        public UIHandler(ConnectActivity activity) {
            mActivity = new WeakReference<ConnectActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            ConnectActivity ca = mActivity.get();
            String oper = msg.getData().getString("oper");

            SharedPreferences pref = ca.getSharedPreferences("calsalix_prefs", Activity.MODE_PRIVATE);
            String localeCd = PrefUtil.getString(pref, "localeCd");

            // Sent by the timeout timer just before finish.
            if (oper.equals("CONNECT")) {
                String message = "";
                if (localeCd.equals("ko")) {
                    message = ca.getResources().getString(R.string.device_connect_failed_kr);
                } else if (localeCd.equals("en")) {
                    message = ca.getResources().getString(R.string.device_connect_failed_en);
                } else if (localeCd.equals("ja")) {
                    message = ca.getResources().getString(R.string.device_connect_failed_ja);
                }
                Toast.makeText(ca, message, Toast.LENGTH_LONG).show();
            } else if(oper.equals("LIST")) {
                ca.findViewById(R.id.layout_progress).setVisibility(View.GONE);
                ca.findViewById(R.id.layout_connect).setVisibility(View.VISIBLE);
            } else if (oper.equals("BT_CONNECTED")) {
                String message = "";
                if (localeCd.equals("ko")) {
                    message = ca.getResources().getString(R.string.connected_kr);
                } else if (localeCd.equals("en")) {
                    message = ca.getResources().getString(R.string.connected_en);
                } else if (localeCd.equals("ja")) {
                    message = ca.getResources().getString(R.string.connected_ja);
                }
                ((TextView)ca.findViewById(R.id.txt_connect_status)).setText(message);
            } else if (oper.equals("BT_DISCONNECTED")) {
                String message = "";
                if (localeCd.equals("ko")) {
                    message = ca.getResources().getString(R.string.disconnect_kr);
                } else if (localeCd.equals("en")) {
                    message = ca.getResources().getString(R.string.disconnect_en);
                } else if (localeCd.equals("ja")) {
                    message = ca.getResources().getString(R.string.disconnect_ja);
                }
                ((TextView)ca.findViewById(R.id.txt_connect_status)).setText(message);
            } else if (oper.equals("ABLE_NEXT")) {
                ca.findViewById(R.id.layout_next_disabled).setVisibility(View.GONE);
                ca.findViewById(R.id.layout_next_register).setVisibility(View.VISIBLE);
                String message = "";
                if (localeCd.equals("ko")) {
                    message = ca.getResources().getString(R.string.trans_complete_kr);
                } else if (localeCd.equals("en")) {
                    message = ca.getResources().getString(R.string.trans_complete_en);
                } else if (localeCd.equals("ja")) {
                    message = ca.getResources().getString(R.string.trans_complete_ja);
                }
                ((TextView)ca.findViewById(R.id.txt_connect_status)).setText(message);

                ca.readDeviceData();
            } else if (oper.equals("DISABLE_NEXT")) {
                ca.findViewById(R.id.layout_next_disabled).setVisibility(View.VISIBLE);
                ca.findViewById(R.id.layout_next_register).setVisibility(View.GONE);
                String message = "";
                if (localeCd.equals("ko")) {
                    message = ca.getResources().getString(R.string.trans_data_kr);
                } else if (localeCd.equals("en")) {
                    message = ca.getResources().getString(R.string.trans_data_en);
                } else if (localeCd.equals("ja")) {
                    message = ca.getResources().getString(R.string.trans_data_ja);
                }
                ((TextView)ca.findViewById(R.id.txt_connect_status)).setText(message);
            } else if (oper.equals("WIFI_DATA")) {
                Bundle bundle = msg.getData();

                String ssid = bundle.getString("ssid");
                String auth = bundle.getString("authType");
                String pw = bundle.getString("pw");
                String userId = bundle.getString("eapId");
                String userPw = bundle.getString("eapPw");

                if (ssid != null) {
                    ((TextView)ca.findViewById(R.id.txt_ssid)).setText(ssid);
                }
                if (pw != null) {
                    ((TextView)ca.findViewById(R.id.txt_inserted_wifi_pw)).setText(pw);
                }
                if (userId != null) {
                    ((TextView)ca.findViewById(R.id.txt_inserted_eap_id)).setText(userId);
                }
                if (userPw != null) {
                    ((TextView)ca.findViewById(R.id.txt_inserted_eap_pw)).setText(userPw);
                }
                // auth is matched against Define codes. The WPA and EAP cases swap which
                // credential rows are visible, while OPEN changes only the label text. Any other
                // code leaves the label as it was.
                if (auth != null && auth.equals(Define.WIFI_AUTH_OPEN)) {
                    ((TextView)ca.findViewById(R.id.txt_auth_type)).setText("OPEN");
                } else if (auth != null && auth.equals(Define.WIFI_AUTH_WPA_PSK)) {
                    ((TextView)ca.findViewById(R.id.txt_auth_type)).setText("WEP/WPA");

                    ca.findViewById(R.id.layout_inserted_pw).setVisibility(View.VISIBLE);
                    ca.findViewById(R.id.layout_inserted_eap_id).setVisibility(View.GONE);
                    ca.findViewById(R.id.layout_inserted_eap_pw).setVisibility(View.GONE);
                } else if (auth != null && auth.equals(Define.WIFI_AUTH_WPA2_ENTERPRISE)) {
                    ((TextView)ca.findViewById(R.id.txt_auth_type)).setText("802.1x EAP");

                    ca.findViewById(R.id.layout_inserted_pw).setVisibility(View.GONE);
                    ca.findViewById(R.id.layout_inserted_eap_id).setVisibility(View.VISIBLE);
                    ca.findViewById(R.id.layout_inserted_eap_pw).setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Only requests a scan; results arrive later through mWifiScanReceiver.
     */
    private void startWifiScan() {
        mWifiManager.startScan();
    }

    /**
     * Builds a new adapter from the latest results each time, so the list is replaced rather than
     * extended.
     */
    public void getWifiScanResult() {
        List<android.net.wifi.ScanResult> scanList = mWifiManager.getScanResults();
        List<WifiListItem> items = new ArrayList<>();

        // only 2.4 GHz networks are listed
        for (int i = 0; i < scanList.size(); i++) {
            // Frequency is in MHz: a 2437 MHz network is kept and a 5180 MHz one is dropped.
            // Entries with a null or empty SSID are skipped.
            if (scanList.get(i).frequency < 2500) {
                WifiListItem item = new WifiListItem(scanList.get(i));
                if (item.getSsid() != null && !item.getSsid().isEmpty())
                    items.add(item);
            }
        }

        // The adapter is given mHandlerSetAP, as the add dialog is.
        WifiListAdapter adapter = new WifiListAdapter(ConnectActivity.this, R.layout.layout_wifi_list, mHandlerSetAP, items);
        ((ListView) findViewById(R.id.list_wifi_list)).setAdapter(adapter);
    }

    /**
     * Registered in onCreate for scan results and network state changes.
     */
    private BroadcastReceiver mWifiScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();

            if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                getWifiScanResult();
            } else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                // Network state changes are passed on as an app-defined broadcast on the
                // application context.
                getApplicationContext().sendBroadcast(new Intent("wifi.ON_NETWORK_STATE_CHANGED"));
            }
        }
    };

    /**
     * Runs on the main thread via HandlerSetAp. It stores the chosen access point, then writes it
     * only when connected: SSID and auth type always, and password and the two EAP values only
     * when present. Example: an EAP network with no password but with an id and a password queues
     * four writes.
     */
    private void handleMessage(Message msg) {
        mWifiSsid = msg.getData().getString("ssid");
        mWifiBssid = msg.getData().getString("bssid");
        mWifiAuth = msg.getData().getString("auth");
        mWifiPw = msg.getData().getString("password");
        mWifiUserId = msg.getData().getString("userid");
        mWifiUserPw = msg.getData().getString("userpw");

        // Without a connection, the values are only kept for the registration request.
        if (mGatt != null) {
            mSSID.setValue(mWifiSsid);
            characteristicswrite.add(mSSID);
            mAuthType.setValue(mWifiAuth);
            characteristicswrite.add(mAuthType);
            if (mWifiPw != null) {
                mPassword.setValue(mWifiPw);
                characteristicswrite.add(mPassword);
            }
            if (mWifiUserId != null) {
                mUserID.setValue(mWifiUserId);
                characteristicswrite.add(mUserID);
            }
            if (mWifiUserPw != null) {
                mUserPW.setValue(mWifiUserPw);
                characteristicswrite.add(mUserPW);
            }
            // wFlag is cleared only after every add, so an idle writer sees the whole batch at
            // once.
            wSleepFlag = false;
            wFlag = false;
        }
    }

    /**
     * Releases everything onCreate started: the GATT connection, the scan, the timer, both threads
     * and the receiver.
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG, "on destroy connect");

        if (mGatt != null) {
            mGatt.close();
            mGatt = null;
        }

        stopBtScan();
        // Timer.cancel has no further effect if the timer was already cancelled on connect or
        // timeout.
        mTimer.cancel();
        mTimer.purge();

        // Interrupting wakes the worker threads from sleep or take() with InterruptedException,
        // which the catch turns into the end of their loops.
        wThread.interrupt();
        rThread.interrupt();
        // Matches the application-context registration made in onCreate.
        getApplicationContext().unregisterReceiver(mWifiScanReceiver);

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The back key takes the same path as the back text, returning to DeviceRegisterActivity
        // with the session extras.
        findViewById(R.id.layout_back_serial_qr).performClick();
    }
}
