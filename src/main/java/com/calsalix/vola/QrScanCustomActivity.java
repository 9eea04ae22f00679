/*
 * Shows a QR scanning screen built on a ZXing CaptureManager and walks the device through turning
 * on Bluetooth, Wi-Fi and GPS. onCreate reads the session and device type from the launching
 * intent, sets the texts for the stored locale and starts decoding. CaptureManager has to receive
 * every lifecycle call, so each one is forwarded to it below. The radio checks run as a chain,
 * onBt then onWifi then onGps; system screens are started for a result, and onActivityResult
 * either resumes the chain or closes the screen. The manual-entry button first fetches the account
 * over HTTP and, on success, opens InsertDeviceSerialActivity with the same session and device
 * extras.
 */
package com.calsalix.vola;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.calsalix.vola.util.AbsHttpUtil;
import com.calsalix.vola.util.AsyncCallBack;
import com.calsalix.vola.util.Define;
import com.calsalix.vola.util.PrefUtil;

import org.json.JSONObject;

public class QrScanCustomActivity extends AppCompatActivity {

    private final String TAG = "UJH ::";

    private Typeface mFontN = null;
    private Typeface mFontB = null;
    private CaptureManager mCm;

    private LocationManager mLocationManager;

    private DecoratedBarcodeView mBarcodeView;

    /**
     * Session and device type come from the launching intent and are passed unchanged to
     * InsertDeviceSerialActivity. mLocaleCd is read from preferences in onCreate and chooses the
     * language of texts and toasts.
     */
    private String mSessionId;
    private String mDeviceTypeCd;
    private String mDeviceTypeName;
    private String mLocaleCd;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_scan_custom);

        Window window = getWindow();
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorBlue));

        Intent intent = getIntent();
        mSessionId = intent.getStringExtra("sessionId");
        mDeviceTypeCd = intent.getStringExtra("deviceTypeCd");
        mDeviceTypeName = intent.getStringExtra("deviceTypeName");

        TextView txtDeviceReg = findViewById(R.id.txt_device_register);
        final TextView txtScanQr = findViewById(R.id.txt_scan_qr);
        final TextView txtInsertSerial = findViewById(R.id.txt_insert_serial);
        final TextView txtStatus = findViewById(R.id.zxing_status_view);

        txtStatus.setText("");

        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Starts the Bluetooth, Wi-Fi and GPS chain before permissions are requested. If Bluetooth
        // is off, this launches the enable request with code 3, whose answer arrives in
        // onActivityResult.
        onBt();

        ActivityCompat.requestPermissions(this,
                new String[]{
                        Manifest.permission.CAMERA,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.BLUETOOTH,
                        Manifest.permission.BLUETOOTH_ADMIN},
                1);

        AssetManager am = this.getAssets();
        mFontN  = Typeface.createFromAsset(am, "NanumBarunGothic.ttf");
        mFontB  = Typeface.createFromAsset(am, "NanumBarunGothicBold.ttf");

        txtDeviceReg.setTypeface(mFontN);
        txtScanQr.setTypeface(mFontN);
        txtInsertSerial.setTypeface(mFontN);

        SharedPreferences sp = getSharedPreferences("calsalix_prefs", Context.MODE_PRIVATE);
        mLocaleCd = PrefUtil.getString(sp, "localeCd");

        // Only ko, en and ja set texts; any other locale code leaves the layout's own texts in
        // place.
        if (mLocaleCd.equals("ko")) {
            txtDeviceReg.setText(getResources().getString(R.string.device_reg_kr));
            txtScanQr.setText(getResources().getString(R.string.scan_qr_kr));
            txtInsertSerial.setText(getResources().getString(R.string.register_mac_insert_kr));
        } else if (mLocaleCd.equals("en")) {
            txtDeviceReg.setText(getResources().getString(R.string.device_reg_en));
            txtScanQr.setText(getResources().getString(R.string.scan_qr_en));
            txtInsertSerial.setText(getResources().getString(R.string.register_mac_insert_en));
        } else if (mLocaleCd.equals("ja")) {
            txtDeviceReg.setText(getResources().getString(R.string.device_reg_ja));
            txtScanQr.setText(getResources().getString(R.string.scan_qr_ja));
            txtInsertSerial.setText(getResources().getString(R.string.register_mac_insert_ja));
        }

        mBarcodeView = findViewById(R.id.zxing_barcode_scanner);
        // CaptureManager reads scan options from the same launching intent and from any saved
        // state, and decode() then starts scanning. What happens with a decoded code is handled
        // inside CaptureManager, not here.
        mCm = new CaptureManager(this, mBarcodeView);
        mCm.initializeFromIntent(getIntent(), savedInstanceState);
        mCm.decode();

        findViewById(R.id.layout_insert_serial).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // runInBackground returns false, and onPostCallback receives the response as a
                // JSONObject.
                AsyncCallBack callBack = new AsyncCallBack() {
                    @Override
                    public boolean runInBackground(String jsonStr) {
                        return false;
                    }

                    @Override
                    public void onPostCallback(JSONObject response) {
                        try {
                            // A missing returnCode or data key throws JSONException. The catch
                            // below prints it and shows the same toast as a failed lookup.
                            String returnCode = response.getString("returnCode");
                            JSONObject data = response.getJSONObject("data");

                            // returnCode is compared as a string, not as a number.
                            if (returnCode.equals(Define.RETURN_OK)) {
                                // On success the server's localecd value overwrites the stored
                                // locale code before the serial-entry screen starts. mLocaleCd in
                                // this activity keeps its old value.
                                SharedPreferences sp = getSharedPreferences("calsalix_prefs", Context.MODE_PRIVATE);
                                PrefUtil.put(sp, "localeCd", data.getString("localecd"));

                                Intent intent = new Intent(getApplicationContext(), InsertDeviceSerialActivity.class);
                                intent.putExtra("sessionId", mSessionId);
                                intent.putExtra("deviceTypeCd", mDeviceTypeCd);
                                intent.putExtra("deviceTypeName", mDeviceTypeName);
                                startActivity(intent);
                            } else {
                                Toast.makeText(getApplicationContext(), "수신 데이터 이상", Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), "수신 데이터 이상", Toast.LENGTH_LONG).show();
                        }
                    }
                };
                // The request uses the application context and a form-urlencoded content type. The
                // session id is set through a static call on AbsHttpUtil, before the task is
                // started.
                AbsHttpUtil httpUtil = AbsHttpUtil.getHttpUtil(getApplicationContext(), callBack, "https://api.example/openapi/account/getuser", Define.CONTENT_TYPE.URLENCODED);
                AbsHttpUtil.setSessionId(mSessionId);
                // THREAD_POOL_EXECUTOR lets this task run in parallel with other AsyncTasks
                // instead of queueing on the default serial executor.
                httpUtil.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    /**
     * Each lifecycle callback below is forwarded to CaptureManager, so the camera is resumed,
     * paused and released together with the activity.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mCm.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mCm.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mCm.onDestroy();
    }

    /**
     * Saving here lets CaptureManager restore its state when a recreated onCreate passes
     * savedInstanceState to initializeFromIntent.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mCm.onSaveInstanceState(outState);
    }

    /**
     * onActivityResult calls this to leave the screen when a required radio stays off.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Resumes or ends the enable chain when a system screen returns. mLocaleCd is already set
     * here, because onCreate completes before any result can be delivered.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult : " + requestCode + " / " + resultCode);
        String gpsNotUseMsg = "";
        String btNotUseMsg = "";

        if (mLocaleCd.equals("ko")) {
            gpsNotUseMsg = getResources().getString(R.string.gps_not_use_kr);
            btNotUseMsg = getResources().getString(R.string.bt_not_use_kr);
        } else if (mLocaleCd.equals("en")) {
            gpsNotUseMsg = getResources().getString(R.string.gps_not_use_en);
            btNotUseMsg = getResources().getString(R.string.bt_not_use_en);
        } else if (mLocaleCd.equals("ja")) {
            gpsNotUseMsg = getResources().getString(R.string.gps_not_use_ja);
            btNotUseMsg = getResources().getString(R.string.bt_not_use_ja);
        }

        // Request codes: 2 = location settings screen, 3 = Bluetooth enable request
        switch (requestCode) {
            // For code 1, a result other than RESULT_OK closes the screen; RESULT_OK does nothing.
            case 1: {
                if (resultCode != RESULT_OK) {
                    onBackPressed();
                }

            } break;
            // GPS is checked again through LocationManager, not through resultCode. If GPS is on,
            // the chain restarts from onBt, which checks Bluetooth and Wi-Fi again and ends in
            // onGps doing nothing.
            case 2: {
                Log.d(TAG, "onActivityResult gps");
                if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    Toast.makeText(this, gpsNotUseMsg, Toast.LENGTH_LONG).show();
                    onBackPressed();
                } else {
                    onBt();
                }
            } break;
            // Any result other than RESULT_OK, such as the user declining, shows a toast and
            // leaves the screen; acceptance moves on to the Wi-Fi step.
            case 3: {
                Log.d(TAG, "onActivityResult bt");
                if (resultCode != RESULT_OK) {
                    Toast.makeText(this, btNotUseMsg, Toast.LENGTH_LONG).show();
                    Log.d(TAG, "onActivityResult bt if");
                    onBackPressed();
                } else {
                    Log.d(TAG, "onActivityResult bt else");
                    onWifi();
                }
            } break;
        }
    }

    /**
     * Opens location settings with code 2 only when GPS is off; when GPS is on, the chain ends
     * here.
     */
    private void onGps() {
        if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            startActivityForResult(intent, 2);
        }
    }

    /**
     * Example: Bluetooth off, Wi-Fi on, GPS off. The code 3 request runs, the user accepts, and
     * onWifi calls onGps, which opens settings with code 2. The user enables GPS, case 2 calls
     * onBt again, Bluetooth and Wi-Fi pass, and onGps finds GPS on and stops.
     */
    private void onBt() {
        BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
        if (bta.isEnabled()) {
            Log.d(TAG, "onBt if");
            onWifi();
        } else {
            Log.d(TAG, "onBt else");
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(intent, 3);
        }
    }

    /**
     * Both branches go on to onGps. When Wi-Fi is off, it is switched on through setWifiEnabled
     * without waiting for the radio to finish changing.
     */
    private void onWifi() {
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm.isWifiEnabled()) {
            Log.d(TAG, "onWifi if");
            onGps();
        } else {
            Log.d(TAG, "onWifi else");
            wm.setWifiEnabled(true);
            onGps();
        }
    }
}
