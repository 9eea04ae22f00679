/*
 * Lets the user type a device MAC by hand, checks the session with the server, and then opens
 * ConnectActivity. onCreate reads the session id and device type extras and sets the bundled
 * regular typeface on the views. It also picks Korean, English or Japanese labels from the locale
 * code stored in shared preferences. Tapping next upper-cases the entry and stops with a localized
 * toast if it is empty. Otherwise it runs an HTTP request carrying the session id on the thread
 * pool, and its callback forwards the MAC with the session and device type extras. The back
 * controls only close this screen.
 */
package com.calsalix.vola;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.calsalix.vola.util.AbsHttpUtil;
import com.calsalix.vola.util.AsyncCallBack;
import com.calsalix.vola.util.Define;
import com.calsalix.vola.util.PrefUtil;

import org.json.JSONObject;

public class InsertDeviceSerialActivity extends AppCompatActivity {
    private final String TAG = "DEV ::";

    private String mSessionId;
    private String mDeviceTypeCd;
    private String mDeviceTypeName;
    /**
     * Read once in onCreate from preferences. The same value picks both the labels and the text of
     * the empty-entry toast.
     */
    private String mLocaleCd;
    /**
     * Regular and bold typefaces are loaded from assets in onCreate, each time the activity is
     * created.
     */
    private Typeface mFontN = null;
    private Typeface mFontB = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insert_device_serial);

        Window window = getWindow();
        window.setStatusBarColor(ContextCompat.getColor(InsertDeviceSerialActivity.this, R.color.colorBlue));

        Intent intent = getIntent();
        mSessionId = intent.getStringExtra("sessionId");
        mDeviceTypeCd = intent.getStringExtra("deviceTypeCd");
        mDeviceTypeName = intent.getStringExtra("deviceTypeName");

        final TextView txt_device_register = findViewById(R.id.txt_device_register);
        final TextView txt_device_serial_reg = findViewById(R.id.txt_device_serial_reg);
        final TextView txt_insert_serial_desc = findViewById(R.id.txt_insert_serial_desc);
        final EditText txt_serial = findViewById(R.id.txt_serial);
        final TextView txt_back_qr = findViewById(R.id.txt_back_qr);
        final TextView txt_next_connect = findViewById(R.id.txt_next_connect);

        // 폰트
        AssetManager am = getAssets();
        // createFromAsset reads the font files from the APK assets folder by exact file name.
        mFontN = Typeface.createFromAsset(am, "NanumBarunGothic.ttf");
        mFontB = Typeface.createFromAsset(am, "NanumBarunGothicBold.ttf");

        txt_device_register.setTypeface(mFontN);
        txt_device_serial_reg.setTypeface(mFontN);
        txt_insert_serial_desc.setTypeface(mFontN);
        txt_serial.setTypeface(mFontN);
        txt_back_qr.setTypeface(mFontN);
        txt_next_connect.setTypeface(mFontN);

        // 다국어 지원
        final SharedPreferences pref = getSharedPreferences("calsalix_prefs", Activity.MODE_PRIVATE);
        // Only "ko", "en" and "ja" replace the texts. Any other code keeps the texts set in the
        // layout.
        mLocaleCd = PrefUtil.getString(pref, "localeCd");
        if (mLocaleCd.equals("ko")) {
            txt_device_register.setText(getResources().getString(R.string.device_reg_kr));
            txt_device_serial_reg.setText(getResources().getString(R.string.device_mac_reg_kr));
            txt_insert_serial_desc.setText(getResources().getString(R.string.device_mac_desc_kr));
            txt_back_qr.setText(getResources().getString(R.string.back_kr));
            txt_next_connect.setText(getResources().getString(R.string.next_kr));
        }else if(mLocaleCd.equals("en")) {
            txt_device_register.setText(getResources().getString(R.string.device_reg_en));
            txt_device_serial_reg.setText(getResources().getString(R.string.device_mac_reg_en));
            txt_insert_serial_desc.setText(getResources().getString(R.string.device_mac_desc_en));
            txt_back_qr.setText(getResources().getString(R.string.back_en));
            txt_next_connect.setText(getResources().getString(R.string.next_en));
        }else if(mLocaleCd.equals("ja")) {
            txt_device_register.setText(getResources().getString(R.string.device_reg_ja));
            txt_device_serial_reg.setText(getResources().getString(R.string.device_mac_reg_ja));
            txt_insert_serial_desc.setText(getResources().getString(R.string.device_mac_desc_ja));
            txt_back_qr.setText(getResources().getString(R.string.back_ja));
            txt_next_connect.setText(getResources().getString(R.string.next_ja));
        }

        // The back row and the back image both just finish, returning to the activity that started
        // this one.
        findViewById(R.id.layout_back_qr).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.layout_next_connect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Upper-cased before use, so an entry such as "aa:bb:cc" is forwarded as
                // "AA:BB:CC". Final so the callback below can read it.
                final String mac = txt_serial.getText().toString().toUpperCase();

                // For a locale other than ko, en or ja, msg stays empty and the toast shows no
                // text.
                if (mac.isEmpty()) {
                    // mac 정보가 없으면 toast 팝업
                    String msg = "";
                    if (mLocaleCd.equals("ko")) {
                        msg = getResources().getString(R.string.device_mac_desc_kr);
                    } else if(mLocaleCd.equals("en")) {
                        msg = getResources().getString(R.string.device_mac_desc_en);
                    } else if(mLocaleCd.equals("ja")) {
                        msg = getResources().getString(R.string.device_mac_desc_ja);
                    }
                    Toast.makeText(getApplicationContext(), msg,Toast.LENGTH_LONG).show();
                }
                else {
                    // runInBackground returns false for every line it is given. The work happens
                    // in onPostCallback, which receives the parsed JSON response.
                    AsyncCallBack callBack = new AsyncCallBack() {

                        @Override
                        public boolean runInBackground(String line) {
                            return false;
                        }

                        @Override
                        public void onPostCallback(JSONObject response) {

                            // If the returnCode or data key is missing, getString and
                            // getJSONObject throw into the catch below, which shows the same error
                            // toast as a non-OK code.
                            try {
                                String returnCode = response.getString("returnCode");
                                JSONObject data = response.getJSONObject("data");

                                Log.d(TAG, "qr_scan callback : " +returnCode+ " / " + data.toString());

                                // On an OK code, the server's localecd overwrites the stored
                                // locale before ConnectActivity starts, so later screens read the
                                // updated value.
                                if (returnCode.equals(Define.RETURN_OK)) {
                                    String localeCd = data.getString("localecd");
                                    PrefUtil.put(pref, "localeCd", localeCd);

                                    Intent intent = new Intent(getApplicationContext(), ConnectActivity.class);
                                    intent.putExtra("mac", mac);
                                    intent.putExtra("sessionId", mSessionId);
                                    intent.putExtra("deviceTypeCd", mDeviceTypeCd);
                                    intent.putExtra("deviceTypeName", mDeviceTypeName);

                                    startActivity(intent);
                                    // finish removes this screen from the back stack, so leaving
                                    // ConnectActivity does not return here.
                                    finish();
                                } else {
                                    Toast.makeText(getApplicationContext(), "수신 데이터 이상", Toast.LENGTH_LONG).show();
                                }
                            } catch(Exception e) {
                                e.printStackTrace();
                                Toast.makeText(getApplicationContext(), "수신 데이터 이상", Toast.LENGTH_LONG).show();
                            }
                        }
                    };

                    // The request goes to the account lookup endpoint with URL-encoded content and
                    // no form fields of its own. Its outcome reaches callBack.
                    AbsHttpUtil absHttpUtil = AbsHttpUtil.getHttpUtil(getApplicationContext(), callBack, "https://service.example/openapi/account/getuser", Define.CONTENT_TYPE.URLENCODED);
                    // Called on the class rather than on absHttpUtil, and before the task starts,
                    // so the session id is in place when the request runs.
                    AbsHttpUtil.setSessionId(mSessionId);
                    // THREAD_POOL_EXECUTOR lets this request run in parallel with other AsyncTasks
                    // instead of waiting in the default serial queue.
                    absHttpUtil.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
    }
}
