/*
 * Hosts the service's web app in a WebView and links it to native screens and stored login data.
 * onCreate builds the login URL from the stored locale and installs a WebViewClient that routes
 * navigation, replays stored credentials on the login page and clears them on logout. It also
 * installs a download handler and the appWebview script bridge. After login, page script calls
 * saveLoginData, which captures the JSESSIONID cookie into mSessionId, stores or clears auto-login
 * values and reports the device to the server. mCurrentUrl, mIsLogout and mRedirUrl carry state
 * between these callbacks and onBackPressed.
 */
package com.calsalix.vola;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.calsalix.vola.util.AbsHttpUtil;
import com.calsalix.vola.util.Define;
import com.calsalix.vola.util.PrefUtil;

import org.json.JSONObject;

import java.net.HttpURLConnection;

public class MainActivity extends AppCompatActivity {
    private final String TAG = "DEV :::";
    /**
     * Set to this activity in onCreate. The download handler casts it back to AppCompatActivity to
     * request permissions.
     */
    private Context mContext;

    private WebView mWebView;
    /**
     * Updated by each onPageFinished call and seeded in onCreate. onBackPressed reads it to choose
     * its action.
     */
    private String mCurrentUrl; // 현재 페이지 URL 관리
    /**
     * Taken from the url key of the "fcmMsg" bundle extra. When it is set, it is assigned to the
     * page variable redirurl on the login page.
     */
    private String mRedirUrl;
    /**
     * Holds a cookie header value of the form "JSESSIONID=<id>", set in saveLoginData. It is sent
     * with service downloads and the user-data request, and it is passed to
     * DeviceRegisterActivity.
     */
    private String mSessionId;
    /**
     * Only a finished logout page or a back press from one sets this to true. Only the auto-login
     * branch writes false, and it runs only while the flag is false, so after that later login
     * pages get no stored credentials.
     */
    private boolean mIsLogout = false;

    /**
     * Returns the installed versionCode, or -1 if the package lookup fails. sendUserData sends it
     * as appversion.
     */
    public int getAppVersionCode() {
        int appVersionCode;
        PackageInfo packageInfo;
        try {
            packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            appVersionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            appVersionCode = -1;
        }
        return appVersionCode;
    }

    /**
     * Splits the service host's cookie string on ";" and keeps the text after the first "=" of a
     * part containing JSESSIONID. For example, "a=1; JSESSIONID=XYZ" gives "XYZ". When several
     * parts match, the last one wins. With no cookies it returns null.
     */
    private String getSessionId() {
        String sessionId = null;
        CookieManager cookieManager = CookieManager.getInstance();
        String cookies = cookieManager.getCookie("https://service.example");

        if (cookies != null) {
            String[] keyValues = cookies.split(";"); // 쿠키의 각 원소를 분리
            for (String keyValue : keyValues) {
                // JSESSIONID 추출
                if (keyValue.contains("JSESSIONID")) {
                    sessionId = keyValue.split("=")[1];
                }
            }
        }

        return sessionId;
    }

    /**
     * Removes the auto-login flag, the login type and both credential pairs, but keeps localeCd,
     * uuid and fcmToken.
     */
    private void clearPrefs() {
        SharedPreferences pref = getSharedPreferences("calsalix_prefs", Activity.MODE_PRIVATE);
        PrefUtil.remove(pref, "autoLogin");
        PrefUtil.remove(pref, "loginDvs");
        PrefUtil.remove(pref, "userId");
        PrefUtil.remove(pref, "userPw");
        PrefUtil.remove(pref, "portalID");
        PrefUtil.remove(pref, "regiType");
    }

    /**
     * True only for an https URL whose host is the service host, compared without regard to case.
     * For example, http on the same host returns false.
     */
    private boolean isServiceUrl(String url) {
        Uri uri = Uri.parse(url);
        return "https".equalsIgnoreCase(uri.getScheme())
                && "service.example".equalsIgnoreCase(uri.getHost());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Window window = getWindow();
        window.setStatusBarColor(ContextCompat.getColor(MainActivity.this, R.color.colorBlue));
        mContext = this;

        // The app parameter is a random double in [1, 10001) written as text, such as
        // "5234.871...", so each load of the login page uses a different URL.
        String url = "https://service.example/auth/login.do?language=ko&app=" + String.valueOf((Math.random() * (10000)+1));

        Intent intent = getIntent();
        Bundle fcmMsgData = intent.getBundleExtra("fcmMsg");

        if (fcmMsgData != null) {
            mRedirUrl = fcmMsgData.getString("url");
        }

        final SharedPreferences pref = getSharedPreferences("calsalix_prefs", Activity.MODE_PRIVATE);
        String localeCd = PrefUtil.getString(pref, "localeCd");

        // A stored locale replaces "ko" in the URL. When none is stored, "ko" is saved so later
        // screens and logouts find a value.
        if (localeCd != null && !localeCd.isEmpty()) {
            url = "https://service.example/auth/login.do?language=" + localeCd + "&app=" + String.valueOf((Math.random() * (10000)+1));
        } else {
            PrefUtil.put(pref, "localeCd", "ko");
        }

        mWebView = findViewById(R.id.webview_main);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();

                Log.d(TAG, "shouldOverrideUrlLoading : " + url);

                // Only an exact match on the logout URL is caught here. Login data is cleared and
                // the login page is loaded in the stored language, and returning true stops the
                // WebView from loading the logout URL itself.
                if (url.equals("https://service.example/auth/logout.do")) {
                    // 사용자가 명시적으로 로그아웃하는 경우 자동로그인도 중지
                    String localeCd = PrefUtil.getString(pref, "localeCd");
                    clearPrefs();
                    view.loadUrl("https://service.example/auth/login.do?language=" + localeCd + "&app=" + String.valueOf((Math.random() * (10000)+1)));
                    return true;
                }

                if (!isServiceUrl(url)) {
                    // 서비스 밖의 페이지는 앱 브리지가 있는 웹뷰가 아닌 외부 앱에서 연다
                    startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
                    return true;
                }

                // Service URLs reach the default handling, which lets the WebView load them in
                // place.
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                mCurrentUrl = url;
                Log.d(TAG, "onPageFinished : " + url);

                // Stored credentials are replayed only when the finished page is the login page
                // and mIsLogout is still false.
                if (mIsLogout == false && url.contains("https://service.example/auth/login.do")) {
                    String isAutoLogin = PrefUtil.getString(pref, "autoLogin");
                    String loginDvs = PrefUtil.getString(pref, "loginDvs");

                    // The redirect URL is set before any login call below, so it is already
                    // defined when the page's login function runs.
                    if (mRedirUrl != null && !mRedirUrl.isEmpty()) {
                        // 값은 JS 문자열 리터럴로 이스케이프하여 전달
                        String jsStr = "redirurl=" + JSONObject.quote(mRedirUrl) + ";";
                        mWebView.evaluateJavascript(jsStr, null);
                    }

                    // With loginDvs "normal", the page function gets the user id with "|A"
                    // appended and the password. With "portal", it gets the portal id with "|A"
                    // and the registration type. Any other value sends nothing. Each argument is
                    // quoted, so for example ab"c arrives as "ab\"c".
                    if (isAutoLogin != null && isAutoLogin.equals("Y")) {
                        // 자동 로그인 처리
                        if (loginDvs != null && loginDvs.equals("normal")) {
                            String jsStr = "userLoginCalsalix(" + JSONObject.quote(PrefUtil.getString(pref, "userId") + "|A") + ", " + JSONObject.quote(String.valueOf(PrefUtil.getString(pref, "userPw"))) + ", loginResultCalsalix);";
                            mWebView.evaluateJavascript(jsStr, null);
                        } else if (loginDvs != null && loginDvs.equals("portal")) {
                            String jsStr = "userLoginPortal(" + JSONObject.quote(PrefUtil.getString(pref, "portalID") + "|A") + ", " + JSONObject.quote(String.valueOf(PrefUtil.getString(pref, "regiType"))) + ", loginResultPortal);";
                            mWebView.evaluateJavascript(jsStr, null);
                        }
                    }

                    mIsLogout = false;
                }
                else {
                    // 로그아웃 처리
                    if (url.contains("https://service.example/auth/logout.do")) {
                        clearPrefs();
                        mIsLogout = true;
                    }
                }
            }
        });

        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Log.d(TAG, "onDownloadStart");

                try {
                    // Any exception while building or enqueuing the request goes to the catch
                    // block. There, a missing storage write permission is requested; otherwise a
                    // failure toast is shown.
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.setMimeType(mimeType);

                    request.addRequestHeader("User-Agent", userAgent);
                    // The session cookie is attached only when isServiceUrl accepts the download
                    // URL, so downloads from other hosts go without it.
                    if (isServiceUrl(url)) {
                        request.addRequestHeader("Cookie", mSessionId);
                    }
                    request.setDescription("Downloading file");

                    // Guessed from the URL, Content-Disposition and MIME type. The same name is
                    // the notification title and the file name in the public Downloads folder.
                    String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);

                    request.setTitle(fileName);
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

                    DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    dm.enqueue(request);
                    Toast.makeText(getApplicationContext(), "Downloading File", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    if (ContextCompat.checkSelfPermission(mContext,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // Both branches make the same request with code 110, so the rationale
                        // check does not change what happens.
                        if (ActivityCompat.shouldShowRequestPermissionRationale((AppCompatActivity) mContext,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            ActivityCompat.requestPermissions((AppCompatActivity) mContext,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    110);
                        } else {
                            ActivityCompat.requestPermissions((AppCompatActivity) mContext,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    110);
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "Download failed", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.getSettings().setLoadsImagesAutomatically(true);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE); // 웹 캐시 제거
        // JavaScript must be on for the evaluateJavascript calls and the appWebview bridge to
        // work.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setSupportMultipleWindows(false);

        // Page script reaches WebviewJavascript as window.appWebview, and only its
        // @JavascriptInterface methods can be called.
        mWebView.addJavascriptInterface(new WebviewJavascript(), "appWebview");

        // WebView remote debugging is turned on only when the app is built as debuggable.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        // Seeded before loading so onBackPressed has a value before the first page finishes.
        mCurrentUrl = url;
        mWebView.loadUrl(url);
    }

    /**
     * Back leaves the activity on the login or dashboard list page. On the alarm list, it opens
     * the dashboard if the WebView's original URL is the login page, and otherwise steps back. For
     * a logout original URL it leaves and sets mIsLogout. Otherwise it walks WebView history and
     * leaves when history runs out.
     */
    @Override
    public void onBackPressed() {
        String origUrl = mWebView.getOriginalUrl();

        if (mCurrentUrl.contains("https://service.example/auth/login.do"))
            super.onBackPressed();
        else if (mCurrentUrl.contains("https://service.example/dashboard/listview.do"))
            super.onBackPressed();
        else if (mCurrentUrl.contains("https://service.example/alarm/alarm_list.do")) {
            if (origUrl.contains("https://service.example/auth/login.do")) {
                mWebView.loadUrl("https://service.example/dashboard/listview.do");
            }
            else
                mWebView.goBack();
        }
        else if (origUrl.contains("https://service.example/auth/logout.do")) {
            super.onBackPressed();
            mIsLogout = true;
        }
        else if (mWebView.canGoBack()) {
            mWebView.goBack();
        }
        else
            super.onBackPressed();
    }

    /**
     * A new intent, such as one from a notification, loads its url extra in the existing WebView
     * only when isServiceUrl accepts it. Other extras are ignored.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle extras = intent.getExtras();

        if(extras != null) {
            if (extras.getString("url") != null) {
                String url = extras.getString("url");
                if (isServiceUrl(url)) {
                    mWebView.loadUrl(url);
                }
            }
        }
    }

    /**
     * Methods exposed to page script. The WebView calls them on its own background thread, not the
     * UI thread, and they read and write mSessionId and the shared preferences.
     */
    class WebviewJavascript{

        /**
         * Posts the stored uuid, the FCM token, the version code, the SDK level, the device model
         * and app type "A" as URL-encoded form fields with the current session cookie. The
         * callback is null, so the response is not handled here.
         */
        private void sendUserData () {
            AbsHttpUtil absHttpUtil = AbsHttpUtil.getHttpUtil(mContext, null, "https://service.example/openapi/device/replaceUserApp", Define.CONTENT_TYPE.URLENCODED);
            AbsHttpUtil.setSessionId(mSessionId);
            SharedPreferences pref = getSharedPreferences("calsalix_prefs", Activity.MODE_PRIVATE);
            String appId = PrefUtil.getString(pref, "uuid");
            String token = PrefUtil.getString(pref, "fcmToken");
            int appVersion = getAppVersionCode();
            absHttpUtil.addFormField("appid", appId);
            absHttpUtil.addFormField("token", token);
            absHttpUtil.addFormField("appversion", String.valueOf(appVersion));
            absHttpUtil.addFormField("osversion", String.valueOf(android.os.Build.VERSION.SDK_INT));
            absHttpUtil.addFormField("modelname", android.os.Build.MODEL);
            absHttpUtil.addFormField("apptype", "A");
            absHttpUtil.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        /**
         * Returns 200 when the JSON is parsed and stored, or 400 when the text is not JSON or a
         * required key is missing. For example,
         * {"autologin":"Y","logindvs":"normal","userid":"u","passwd":"p","localecd":"en"} stores
         * the locale, flag, type, id and password. Any autologin value other than "Y" clears
         * stored login data but still saves localecd.
         */
        @JavascriptInterface
        public int saveLoginData(String data) {
            int result = HttpURLConnection.HTTP_OK;

            // The cookie is read before parsing, so mSessionId is updated even when the call
            // returns 400.
            mSessionId = "JSESSIONID=" + getSessionId();

            try {
                JSONObject obj = new JSONObject(data);

                String isAutoLogin = obj.getString("autologin");
                String loginDvs = obj.getString("logindvs");
                String userId = null;
                String loginValue = null;
                String localeCd = obj.getString("localecd");

                SharedPreferences pref = getSharedPreferences("calsalix_prefs", Activity.MODE_PRIVATE);
                PrefUtil.put(pref, "localeCd", localeCd);

                if (isAutoLogin.equals("Y")) {
                    PrefUtil.put(pref, "autoLogin", isAutoLogin);
                    PrefUtil.put(pref, "loginDvs", loginDvs);
                    if (loginDvs.equals("normal")) {
                        userId = obj.getString("userid");
                        loginValue = obj.getString("passwd");
                        PrefUtil.put(pref, "userId", userId);
                        PrefUtil.put(pref, "userPw", loginValue);
                    } else if (loginDvs.equals("portal")) {
                        userId = obj.getString("portalid");
                        loginValue = obj.getString("registrationtype");
                        PrefUtil.put(pref, "portalID", userId);
                        PrefUtil.put(pref, "regiType", loginValue);
                    }
                } else {
                    clearPrefs();
                }

                // Runs after every successful parse, whether auto-login was chosen or not, and
                // uses the mSessionId captured above.
                sendUserData();
            } catch (Exception e) {
                e.printStackTrace();
                result = HttpURLConnection.HTTP_BAD_REQUEST;
            }

            return result;
        }

        /**
         * Opens the scan screen with the current mSessionId. The device type name gets a trailing
         * underscore, so "Sensor" is passed as "Sensor_".
         */
        @JavascriptInterface
        public void deviceRegister(String deviceTypeCd, String deviceTypeName) {
            Intent intent = new Intent(getApplicationContext(), DeviceRegisterActivity.class);
            intent.putExtra("sessionId", mSessionId);
            intent.putExtra("deviceTypeCd", deviceTypeCd);
            intent.putExtra("deviceTypeName", deviceTypeName+"_");

            startActivity(intent);
        }

        /**
         * The stored locale is read by the next onCreate to build the login URL, and by other
         * screens to choose their labels.
         */
        @JavascriptInterface
        public void saveLocale(String localeCd) {
            SharedPreferences pref = getSharedPreferences("calsalix_prefs", Activity.MODE_PRIVATE);
            PrefUtil.put(pref, "localeCd", localeCd);
        }
    }
}
