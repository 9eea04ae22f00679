package com.calsalix.vola;

import android.net.wifi.ScanResult;

import com.calsalix.vola.util.Define;

/**
 * Snapshot of one ScanResult. The auth code is derived once here and not recomputed.
 */
public class WifiListItem {
    private String mSsid;
    private int mLevel;
    private String mCapabilities;
    private String mAuth;
    private String mBssid;

    // 생성자
    public WifiListItem(ScanResult result) {
        mSsid = result.SSID;                                  // SSID
        mBssid = result.BSSID;                                // BSSID
        mLevel = result.level;                                // RSSI
        mCapabilities = result.capabilities;                  // capabilities
        mAuth = getAuthType(result.capabilities);   // 인증 방식 분별
    }

    // SSID 정보 반환
    public String getSsid() {
        return mSsid;
    }

    // BSSID 정보 반환
    public String getBssid() {
        return mBssid;
    }

    // RSSI 정보 반환
    public int getLevel() {
        return mLevel;
    }

    // Capabilities 정보 반환
    public String getCapabilities() {
        return mCapabilities;
    }


    // 인증정보 반환
    public String getAuth() {
        return mAuth;
    }

    /**
     * Capability 정보를 기반으로 인증 방식을 알맞게 반환하는 함수
     *
     * @return Capability 정보와 일치하는 인증 방식
     */
    public static String getAuthType(String capability) {
        // Check order decides overlaps. WEP and PSK both map to "1", and a string containing both
        // PSK and EAP yields "1". Anything else is "0". A null capability string throws.
        if (capability.contains("WEP")) {
            return Define.WIFI_AUTH_WPA_PSK;
        } else if (capability.contains("PSK")) {
            return Define.WIFI_AUTH_WPA_PSK;
        } else if (capability.contains("EAP")) {
            return Define.WIFI_AUTH_WPA2_ENTERPRISE;

        } else {
            return Define.WIFI_AUTH_OPEN;
        }
    }

}
