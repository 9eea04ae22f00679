/*
 * Dialog that collects a Wi-Fi network's SSID, authentication type and credentials and hands them
 * to the caller's Handler. The spinner sets mAuth and shows only the fields that type needs. The
 * accept button checks those fields and shows a localized toast for the first one missing;
 * otherwise it dismisses and sends every field in one Bundle. Cancel only dismisses and sends no
 * message.
 */
package com.calsalix.vola;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.calsalix.vola.util.Define;
import com.calsalix.vola.util.PrefUtil;

public class WifiAddDialog extends Dialog {
    private Typeface mFontN = null;
    private Typeface mFontB = null;

    /**
     * mHandler may be null; in that case accept only closes the dialog.
     */
    private Context mContext;
    private Handler mHandler;

    /**
     * Set only by a spinner selection, through WifiListItem.getAuthType, and read by the accept
     * check.
     */
    private String mAuth;

    public WifiAddDialog(Context context, Handler handler) {
        super(context, R.style.Theme_AppCompat_Dialog);

        mContext = context;
        mHandler = handler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_wifi_add_dialog);

        // Fonts come from the host context's assets on each onCreate, and only the regular face is
        // applied, to the four inputs.
        AssetManager am = mContext.getAssets();
        mFontN  = Typeface.createFromAsset(am, "NanumBarunGothic.ttf");
        mFontB  = Typeface.createFromAsset(am, "NanumBarunGothicBold.ttf");

        EditText txtSsid = findViewById(R.id.txt_insert_wifi_ssid);
        EditText txtEapId = findViewById(R.id.txt_insert_wifi_eap_id);
        EditText txtEapPw = findViewById(R.id.txt_insert_wifi_eap_pw);
        EditText txtPw = findViewById(R.id.txt_insert_wifi_pw);

        txtSsid.setTypeface(mFontN);
        txtEapId.setTypeface(mFontN);
        txtEapPw.setTypeface(mFontN);
        txtPw.setTypeface(mFontN);

        final Spinner spinWifiAuth = findViewById(R.id.spin_wifi_auth);
        // A selection maps the shown label to an auth code. Open hides the whole credential block,
        // WPA-PSK shows only the password, and WPA2-Enterprise shows only the EAP id and password;
        // any other code leaves visibility as it was. Focus moves to the first field that type
        // requires.
        spinWifiAuth.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String auth = parent.getItemAtPosition(position).toString();
                mAuth = WifiListItem.getAuthType(auth);
                if (mAuth.equals(Define.WIFI_AUTH_OPEN)) {
                    findViewById(R.id.layout_insert_wifi_info).setVisibility(View.GONE);
                } else if (mAuth.equals(Define.WIFI_AUTH_WPA_PSK)) {
                    findViewById(R.id.layout_insert_wifi_info).setVisibility(View.VISIBLE);
                    findViewById(R.id.txt_insert_wifi_eap_id).setVisibility(View.GONE);
                    findViewById(R.id.txt_insert_wifi_eap_pw).setVisibility(View.GONE);
                    findViewById(R.id.txt_insert_wifi_pw).setVisibility(View.VISIBLE);

                    findViewById(R.id.txt_insert_wifi_pw).requestFocus();
                } else if (mAuth.equals(Define.WIFI_AUTH_WPA2_ENTERPRISE)) {
                    findViewById(R.id.layout_insert_wifi_info).setVisibility(View.VISIBLE);
                    findViewById(R.id.txt_insert_wifi_eap_id).setVisibility(View.VISIBLE);
                    findViewById(R.id.txt_insert_wifi_eap_pw).setVisibility(View.VISIBLE);
                    findViewById(R.id.txt_insert_wifi_pw).setVisibility(View.GONE);

                    findViewById(R.id.txt_insert_wifi_eap_id).requestFocus();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        findViewById(R.id.layout_accept).setOnClickListener(mClickAcceptListener);
        findViewById(R.id.layout_cancel).setOnClickListener(mClickCancelListener);

        // The icon beside the spinner opens its dropdown by simulating a click on the spinner.
        findViewById(R.id.img_wifi_auth).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spinWifiAuth.performClick();
            }
        });
    }

    private View.OnClickListener mClickCancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    private View.OnClickListener mClickAcceptListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // All four fields are read whatever the auth type, so text left in hidden fields is
            // still sent.
            String ssid = ((EditText) findViewById(R.id.txt_insert_wifi_ssid)).getText().toString();
            String eapId = ((EditText) findViewById(R.id.txt_insert_wifi_eap_id)).getText().toString();
            String eapPw = ((EditText) findViewById(R.id.txt_insert_wifi_eap_pw)).getText().toString();
            String pw = ((EditText) findViewById(R.id.txt_insert_wifi_pw)).getText().toString();

            // The locale code is read again on each click, and only ko, en and ja choose a message
            // text.
            SharedPreferences sp = mContext.getSharedPreferences("calsalix_prefs", Context.MODE_PRIVATE);
            String localeCd = PrefUtil.getString(sp, "localeCd");
            // WPA-PSK needs a password, WPA2-Enterprise needs the EAP id and then the EAP
            // password, and open needs nothing; no branch checks the SSID. Each failure returns
            // before dismiss, so the dialog stays open.
            if (mAuth.equals(Define.WIFI_AUTH_WPA_PSK)) {
                if (pw.isEmpty()) {
                    String insertPw = "";

                    if (localeCd.equals("ko")) {
                        insertPw = mContext.getResources().getString(R.string.insert_password_kr);
                    } else if (localeCd.equals("en")) {
                        insertPw = mContext.getResources().getString(R.string.insert_password_en);
                    } else if (localeCd.equals("ja")) {
                        insertPw = mContext.getResources().getString(R.string.insert_password_ja);
                    }

                    Toast.makeText(mContext, insertPw, Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (mAuth.equals(Define.WIFI_AUTH_WPA2_ENTERPRISE)) {
                String strMsg = "";
                // Example: with both EAP fields empty, only the id message is shown. The password
                // message appears only after an id has been entered.
                if (eapId.isEmpty()) {
                    if (localeCd.equals("ko")) {
                        strMsg = mContext.getResources().getString(R.string.insert_id_kr);
                    } else if (localeCd.equals("en")) {
                        strMsg = mContext.getResources().getString(R.string.insert_id_en);
                    } else if (localeCd.equals("ja")) {
                        strMsg = mContext.getResources().getString(R.string.insert_id_ja);
                    }

                    Toast.makeText(mContext, strMsg, Toast.LENGTH_LONG).show();
                    return;
                } else if (eapPw.isEmpty()) {
                    if (localeCd.equals("ko")) {
                        strMsg = mContext.getResources().getString(R.string.insert_password_kr);
                    } else if (localeCd.equals("en")) {
                        strMsg = mContext.getResources().getString(R.string.insert_password_en);
                    } else if (localeCd.equals("ja")) {
                        strMsg = mContext.getResources().getString(R.string.insert_password_ja);
                    }

                    Toast.makeText(mContext, strMsg, Toast.LENGTH_LONG).show();
                    return;
                }
            }

            // The dialog is dismissed before the message is sent. sendMessage only queues the
            // message, so the receiver runs later on the handler's looper.
            dismiss();

            if (mHandler != null) {
                Bundle bundle = new Bundle();
                // oper is always 0 and bssid always empty from this dialog; the receiver reads the
                // values by these exact key names.
                bundle.putInt("oper", 0);
                bundle.putString("ssid", ssid);
                bundle.putString("bssid", "");
                bundle.putString("password", pw);
                bundle.putString("auth", mAuth);
                bundle.putString("userid", eapId);
                bundle.putString("userpw", eapPw);

                // The Message's what field stays at 0, so all data travels in the Bundle.
                Message msg = new Message();
                msg.setData(bundle);
                mHandler.sendMessage(msg);
            }
        }
    };




}
