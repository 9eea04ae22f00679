/*
 * Asks the user for credentials for one scanned access point and passes them to a caller's
 * Handler. The constructor copies the SSID, BSSID and auth code from the item. onCreate shows
 * either the ID/password pair (enterprise code) or the single password field (every other code),
 * then wires the two buttons. Accept checks that the fields the auth code needs are non-empty and
 * shows a toast in the stored locale when one is missing. Otherwise it dismisses the dialog and
 * posts one Message whose Bundle carries every field. Cancel only dismisses, so no message is
 * sent.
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
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.calsalix.vola.util.Define;
import com.calsalix.vola.util.PrefUtil;

public class WifiAuthDialog extends Dialog {
    private Context mContext;
    private String mSSID;           // 액세스 포인트 이름(SSID) 저장
    private String mBSSID;
    /**
     * Auth code from Define, compared with equals; it picks both the visible fields and the checks
     * made on accept.
     */
    private String mAuth;
    /**
     * May be null; accept then closes the dialog without sending anything.
     */
    private Handler mHandler;

    // 기본글꼴
    private Typeface mFontN = null;
    private Typeface mFontB = null;

    /**
     * The item must be non-null, since its getters are called right away; the dialog keeps only
     * the three strings, not the item.
     */
    public WifiAuthDialog(Context context, WifiListItem item, Handler handler) {
        super(context, R.style.Theme_AppCompat_Dialog);

        // context 저장하기
        mContext = context;

        // 액세스 포인트 이름(SSID) 저장
        mSSID = item.getSsid();

        // 액세스 포인트 BSSID 저장
        mBSSID = item.getBssid();

        // 인증 저장
        mAuth = item.getAuth();

        //핸들러
        mHandler = handler;
    }


    /**
     * The title shows the SSID and the BSSID; the %S conversion upper-cases the BSSID, so "ab:cd"
     * appears as "AB:CD".
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_wifi_auth_dialog);

        // 기본글꼴 설정
        AssetManager am = mContext.getAssets();
        mFontN = Typeface.createFromAsset(am, "NanumBarunGothic.ttf");
        mFontB = Typeface.createFromAsset(am, "NanumBarunGothicBold.ttf");

        // The accept listener later casts the same three input ids to EditText, so the layout must
        // declare them as EditText.
        TextView txtSsid = findViewById(R.id.txt_wifi_ssid);
        TextView txtUserId = findViewById(R.id.txt_wifi_eap_id);
        TextView txtUserPw = findViewById(R.id.txt_wifi_eap_pw);
        TextView txtPw = findViewById(R.id.txt_wifi_pw);

        txtSsid.setTypeface(mFontN);
        txtUserId.setTypeface(mFontN);
        txtUserPw.setTypeface(mFontN);
        txtPw.setTypeface(mFontN);




        // 다이얼로그 타이틀(SSID) 설정
        setTitle(String.format("%s (%S)", mSSID, mBSSID));

        // 다이얼로그 SSID 설정
        txtSsid.setText(mSSID);

        // Only the enterprise code shows the ID and password pair; the PSK and open codes both
        // fall to the else branch and show the single password field.
        if(mAuth.equals(Define.WIFI_AUTH_WPA2_ENTERPRISE)) {
            findViewById(R.id.txt_wifi_eap_id).setVisibility(View.VISIBLE);
            findViewById(R.id.txt_wifi_eap_pw).setVisibility(View.VISIBLE);
            findViewById(R.id.txt_wifi_pw).setVisibility(View.GONE);
        } else {
            findViewById(R.id.txt_wifi_eap_id).setVisibility(View.GONE);
            findViewById(R.id.txt_wifi_eap_pw).setVisibility(View.GONE);
            findViewById(R.id.txt_wifi_pw).setVisibility(View.VISIBLE);
        }

        // "연결" 클릭 이벤트에 대한 콜백(리스너) 설정
        findViewById(R.id.layout_accept).setOnClickListener(mClickAcceptListener);

        // "취소" 클릭 이벤트에 대한 콜백(리스너) 설정
        findViewById(R.id.layout_cancel).setOnClickListener(mClickCancelListener);
    }

    // "취소" 클릭 이벤트에 대한 콜백
    private View.OnClickListener mClickCancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 모달 다이얼로그 닫기
            dismiss();
        }

    };

    // "연결" 클릭 이벤트에 대한 콜백
    private View.OnClickListener mClickAcceptListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // All three fields are read whatever their visibility, so a hidden field contributes
            // whatever text it holds, normally empty.
            String username = ((EditText) findViewById(R.id.txt_wifi_eap_id)).getText().toString();
            String userpw = ((EditText) findViewById(R.id.txt_wifi_eap_pw)).getText().toString();
            String password = ((EditText) findViewById(R.id.txt_wifi_pw)).getText().toString();
            // The locale code stored under PREF_LOCALE_CD selects the toast language; a code other
            // than ko, en or ja leaves the toast text empty.
            SharedPreferences settings = mContext.getSharedPreferences(Define.PREFS_NAME, Context.MODE_PRIVATE);
            String localecd = PrefUtil.getString(settings, Define.PREF_LOCALE_CD);

            // Only the PSK and enterprise codes are validated; any other code goes straight to
            // dismiss and send.
            if(mAuth.equals(Define.WIFI_AUTH_WPA_PSK) ){

                if(password.isEmpty()){
                    String txt = "";
                    if (localecd.equals(Define.LOCALE_KO)){
                        txt = mContext.getResources().getString(R.string.insert_password_kr);
                    }else if (localecd.equals(Define.LOCALE_EN)){
                        txt = mContext.getResources().getString(R.string.insert_password_en);
                    }else if (localecd.equals(Define.LOCALE_JA)){
                        txt = mContext.getResources().getString(R.string.insert_password_ja);
                    }
                    Toast toast = Toast.makeText( mContext, txt, Toast.LENGTH_LONG);
                    toast.show();
                    // Returning before dismiss keeps the dialog open so the user can type the
                    // missing value.
                    return ;
                }
            }else if ( mAuth.equals(Define.WIFI_AUTH_WPA2_ENTERPRISE)){
                // txt is shared by both checks below; at most one toast shows per click, since
                // each check returns.
                String txt = "";
                if(username.isEmpty()){
                    if (localecd.equals(Define.LOCALE_KO)){
                        txt = mContext.getResources().getString(R.string.insert_id_kr);
                    }else if (localecd.equals(Define.LOCALE_EN)){
                        txt = mContext.getResources().getString(R.string.insert_id_en);
                    }else if (localecd.equals(Define.LOCALE_JA)){
                        txt = mContext.getResources().getString(R.string.insert_id_ja);
                    }
                    Toast toast = Toast.makeText( mContext, txt, Toast.LENGTH_LONG);
                    toast.show();
                    return ;
                }
                // Checked only after the user ID is non-empty, so an empty ID is reported first.
                if(userpw.isEmpty()){
                    if (localecd.equals(Define.LOCALE_KO)){
                        txt = mContext.getResources().getString(R.string.insert_password_kr);
                    }else if (localecd.equals(Define.LOCALE_EN)){
                        txt = mContext.getResources().getString(R.string.insert_password_en);
                    }else if (localecd.equals(Define.LOCALE_JA)){
                        txt = mContext.getResources().getString(R.string.insert_password_ja);
                    }
                    Toast toast = Toast.makeText( mContext, txt, Toast.LENGTH_LONG);
                    toast.show();
                    return ;
                }
            }

            // 모달 다이얼로그 닫기
            dismiss();

            // 핸들러 유효성 확인
            if (mHandler == null) {
                // The dialog is already dismissed at this point, so a null handler silently drops
                // the input.
                return;
            }

            // 번들에 데이터 추가
            Bundle data = new Bundle();
            // For open networks the list adapter posts the same ssid, bssid and auth keys with
            // oper also 0, but without the credential keys.
            data.putInt("oper", 0);
            data.putString("ssid", mSSID);                              // SSID
            data.putString("bssid", mBSSID);                            // BSSID
            // All three credentials are sent regardless of auth: a PSK send normally has empty
            // userid and userpw, and an enterprise send an empty password.
            data.putString("password", password);         // PASSWORD
            data.putString("auth", mAuth);  // 인증 방식
            data.putString("userid", username);         // ID(802.1X)
            data.putString("userpw", userpw);         // PW(802.1X)

            // 메시지 생성
            Message msg = new Message();
            // The message's what field stays 0, so the bundle contents carry all the meaning.
            msg.setData(data);

            // 핸들러에게 메시지 전송
            mHandler.sendMessage(msg);
        }
    };

}
