/*
 * App-wide constants: RSSI bounds, auth codes, preference keys, locale codes, server URLs, result
 * codes, timeouts and the request body type.
 */
package com.calsalix.vola.util;

public class Define {
    /**
     * The list adapter clamps a level into this range and maps it to a 0–1 ratio; -75 gives
     * (−75+100)/50 = 0.5, which selects the second signal icon.
     */
    public static final int MAX_RSSI_LEVEL = -50;
    public static final int MIN_RSSI_LEVEL = -100;

    /**
     * The auth codes that WifiListItem.getAuthType returns. They are compared with equals.
     */
    public static final String WIFI_AUTH_OPEN = "0";
    /**
     * Both WEP and PSK capabilities map to this code, so WEP networks also get the single password
     * prompt.
     */
    public static final String WIFI_AUTH_WPA_PSK = "1";
    public static final String WIFI_AUTH_WPA2_ENTERPRISE = "2";

    // Data 정보
    public static final int RELAY_DATA = 0;
    public static final int PROCESS_DATA = 1;

    /**
     * Opened with MODE_PRIVATE; the PREF_ keys below index entries in it.
     */
    public static final String PREFS_NAME = "calsalix_prefs";
    public static final String PREF_USER_ID = "userId";
    public static final String PREF_USER_PW = "userPw";
    public static final String PREF_AUTO_LOGIN = "autoLogin";
    public static final String PREF_LOGIN_DVS = "loginDvs";
    public static final String PREF_PORTAL_ID = "portalID";
    public static final String PREF_UUID = "uuid";
    public static final String PREF_TOKEN = "fcmToken";
    public static final String PREF_LOCALE_CD = "localeCd";
    public static final String PREF_REGI_TYPE = "regiType";

    /**
     * Values expected under PREF_LOCALE_CD; the auth dialog chooses toast strings from these three
     * only.
     */
    public static final String LOCALE_KO = "ko";
    public static final String LOCALE_EN = "en";
    public static final String LOCALE_JA = "ja";

    public static final String WEB_URL = "https://iot-portal.example";
    /**
     * Page and API addresses are built by appending paths to WEB_URL, so changing it moves all of
     * them together.
     */
    public static final String WEB_LOGIN_URL = WEB_URL+"/auth/login.do";
    public static final String WEB_LOGOUT_URL = WEB_URL+"/auth/logout.do";
    public static final String WEB_LIST_URL = WEB_URL+"/dashboard/listview.do";
    public static final String WEB_ALARM_URL = WEB_URL+"/alarm/alarm_list.do";

    public static final String COOKIE_SESSION_ID = "JSESSIONID";
    public static final String API_GET_USER = WEB_URL+"/openapi/account/getuser";
    public static final String API_USER_INFO = WEB_URL+"/openapi/device/replaceUserApp";
    public static final String API_DEVICE_ADD = WEB_URL+"/openapi/device/add";

    /**
     * Server result codes are strings, so compare them with equals.
     */
    public static final String RETURN_OK = "200";
    public static final String RETURN_ERROR_BAD_REQUEST = "400";
    public static final String RETURN_ERROR_SERVICE = "401";
    public static final String RETURN_ERROR_PARAMETER = "402";
    public static final String RETURN_ERROR_UNAUTHORIZED = "501";
    public static final String RETURN_ERROR_REGISTERED_DEVICE = "801"; // 이미 등록된 장치임


    public static final int CONNECT_TIME_OUT = 20000;
    public static final int READ_TIME_OUT = 20000;
    public static final int BLE_TIMEOUT = 20;

    public enum CONTENT_TYPE {MULTIPART, URLENCODED}
}
