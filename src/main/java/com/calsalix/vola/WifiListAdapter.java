package com.calsalix.vola;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calsalix.vola.util.Define;

import java.util.List;

/**
 * List adapter for scanned access points. Tapping an open network sends it straight to the
 * handler; any other code opens WifiAuthDialog.
 */
public class WifiListAdapter extends ArrayAdapter<WifiListItem> {
    private final String TAG = "DEV ::";
    private Context mContext;
    private LayoutInflater mInflater;
    private Handler mHandler;               // View에서 Activity로 Message 전달해주는 핸들러
    /**
     * Only one highlighted row is tracked. The previous row is reset on the next click.
     */
    private View mSelectedView = null;      // 선택된 아이템(뷰)
    private int mResourceID = 0;            // 리소스 아이디 저장

    // 기본글꼴
    private Typeface mFontN = null;
    private Typeface mFontB = null;

    // 생성자
    public WifiListAdapter(Context context, int layoutResourceId, Handler handler) {
        super(context, layoutResourceId);

        // context 할당
        mContext = context;

        // 레이아웃 인플레이터 생성 및 Activity 에서 전달된 Layout XML 리소스 ID 저장
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mHandler = handler;
        mResourceID = layoutResourceId;
    }

    public WifiListAdapter(Context context, int layoutResourceId,
                           Handler handler, List<WifiListItem> items) {
        // Delegates to the base constructor first, so the inflater and resource id are set before
        // items are added.
        this(context, layoutResourceId, handler);

        // 리스트 아이템 할당
        this.addAll(items);
    }

    @NonNull
    @Override
    public View getView(int pos, @Nullable View convertView, @NonNull ViewGroup parent) {
        // 항목 가져오기
        WifiListItem item = getItem(pos);

        // 새로운 뷰 생성 시
        if (convertView == null) {
            // With a null root, the inflated view's own layout params from the XML are dropped.
            convertView = mInflater.inflate(mResourceID, null);
        }

        // 기본글꼴 설정
        AssetManager am = mContext.getAssets();
        // Typefaces are re-created from assets on every bind, not cached across rows.
        mFontN = Typeface.createFromAsset(am, "NanumBarunGothic.ttf");
        mFontB = Typeface.createFromAsset(am, "NanumBarunGothicBold.ttf");

        TextView txtAp = convertView.findViewById(R.id.txt_wifi_ap);
        txtAp.setTypeface(mFontN);

        // 재사용된 선택 뷰가 다른 아이템을 보이면 선택 배경 초기화
        if (convertView == mSelectedView && convertView.getTag() != item) {
            convertView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorListBlue));
            mSelectedView = null;
        }

        // 아이템 정보를 뷰에 저장
        convertView.setTag(item);

        // 리스트 아이템 클릭
        convertView.setOnClickListener(mClickListener);

        // 액세스 포인트 이름(SSID)
        txtAp.setText(item.getSsid());

        // 액세스 포인트 신호 세기 이미지
        int img = getWifiImg(item.getLevel());
        ((ImageView) convertView.findViewById(R.id.img_wifi_str)).setImageResource(img);

        // 액세스 포인트 잠금 여부
        img = getWifiLockImg(item.getAuth());
        ((ImageView) convertView.findViewById(R.id.img_wifi_lock)).setImageResource(img);

        return convertView;
    }

    // 리스트 아이템 클릭 이벤트 콜백
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 이전 선택된 아이템 배경색 초기화
            if (mSelectedView != null) {
                // API레벨 23 이상(안드로이드 6.0 이상) 대응
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The two-argument getColor exists only from API 23, hence the branch. The new
                    // highlight uses ContextCompat instead.
                    mSelectedView.setBackgroundColor(mContext.getResources()
                            .getColor(R.color.colorListBlue, mContext.getTheme()));
                }
                // API레벨 23 미만(안드로이드 6.0 미만) 대응
                else {
                    mSelectedView.setBackgroundColor(mContext.getResources()
                            .getColor(R.color.colorListBlue));
                }
            }

            // 선택된 아이템(액세스 포인트) 저장
            mSelectedView = v;

            // 현재 선택된 아이템 배경색 변경
            mSelectedView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorOnBlue));

            // 리스트뷰 아이템에 저장된 데이터 가져오기
            WifiListItem item = (WifiListItem) v.getTag();
            String auth = item.getAuth();

            // Only code "0" bypasses the dialog. mHandler is used here without a null check, so
            // open-network taps need a non-null handler.
            if(auth.equals(Define.WIFI_AUTH_OPEN)) {
                // 번들에 데이터 추가
                Bundle data = new Bundle();

                data.putString("ssid", item.getSsid());             // SSID
                data.putString("bssid", item.getBssid());           // BSSID
                data.putString("auth", auth);                       // Auth
                data.putInt("oper", 0);

                Log.i(TAG, "open wifi, send msg : " + data.toString());
                // 메시지 생성
                Message msg = new Message();
                msg.setData(data);

                // 핸들러에게 메시지 전송
                mHandler.sendMessage(msg);
            } else {
                // 액세스 포인트 비밀번호 인증 다이얼로그 생성
                WifiAuthDialog authDialog = new WifiAuthDialog(mContext, item, mHandler);
                authDialog.show();
            }
        }
    };

    /**
     * DBM값을 기반으로 WiFi 신호값 아이콘을 반환하는 함수
     */
    private int getWifiImg(int level) {
        // 범위 좁히기
        level = Math.min(Math.max(Define.MIN_RSSI_LEVEL, level), Define.MAX_RSSI_LEVEL);

        // WiFi 신호 강도 ratio 속성(데시벨 단위값을 [0.0 ~ 1.0] 사이의 값으로 변경)
        double ratio = (level - Define.MIN_RSSI_LEVEL) / (float) (Define.MAX_RSSI_LEVEL - Define.MIN_RSSI_LEVEL);

        // 신호 강도에 알맞게 WiFi 아이콘 선택
        if (ratio < 0.4) {
            // The level is clamped to [-100, -50] and scaled to 0..1. For example, -80 gives 20/50
            // = 0.4, which is ic_wifi01; -70 gives 0.6, which is ic_wifi02; -50 or stronger gives
            // 1.0, which is ic_wifi03; anything at or below -81 gives ic_wifi00.
            return R.drawable.ic_wifi00;
        } else if (0.4 <= ratio && ratio < 0.6) {
            return R.drawable.ic_wifi01;
        } else if (0.6 <= ratio && ratio < 0.8) {
            return R.drawable.ic_wifi02;
        } else {
            return R.drawable.ic_wifi03;
        }
    }

    /**
     * A secured network's code yields the lock icon. The open code "0", null or empty yields the
     * blank image.
     */
    private int getWifiLockImg(String auth) {
        // 잠금이 설정되었는지 여부 확인
        if (auth != null && !auth.isEmpty() && !auth.equals(Define.WIFI_AUTH_OPEN)) {
            // 잠금 설정된 경우 자물쇠 이미지 반환
            return R.drawable.ic_wifi_lock;
        } else {
            // 잠금 설정 안된 경우 공백 이미지 반환
            return R.drawable.bg_blank;
        }
    }
}
