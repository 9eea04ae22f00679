/*
 * Drives MainActivity under Robolectric with no server: each test starts the activity through
 * start, reaches its WebView through the shadow, and calls the WebViewClient, the DownloadListener
 * or the JavaScript interface registered as appWebview directly. It then checks the URL last
 * loaded, the script last evaluated, the calsalix_prefs preferences, started intents, toasts and
 * queued downloads. Preferences written early in a test stay visible to activities started later
 * in the same test, so several tests change the stored login or locale between two starts.
 */
package com.calsalix.vola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PortalTest {
    /**
     * Tests match loaded URLs against this by prefix, because the activity appends an app=
     * parameter whose value is never checked.
     */
    private static final String LOGIN = "https://service.example/auth/login.do";

    /**
     * Same file the activity reads and writes, so tests can seed it before start and inspect it
     * afterwards.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("calsalix_prefs", Context.MODE_PRIVATE);

    /**
     * Kept from the latest start so a test can deliver later intents to the running activity
     * through newIntent.
     */
    private ActivityController<MainActivity> controller;

    /**
     * Runs the activity through setup (create, start, resume); a non-null bundle goes in as the
     * fcmMsg extra, the way the push test hands a payload in at launch.
     */
    private MainActivity start(Bundle fcmMsg) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (fcmMsg != null) {
            intent.putExtra("fcmMsg", fcmMsg);
        }
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    private static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webview_main);
    }

    private static ShadowWebView shadow(MainActivity activity) {
        return shadowOf(webView(activity));
    }

    /**
     * Robolectric's WebView loads no page, so tests fire onPageFinished themselves with whatever
     * URL they want the activity to see.
     */
    private static void pageFinished(MainActivity activity, String url) {
        shadow(activity).getWebViewClient().onPageFinished(webView(activity), url);
    }

    /**
     * The object the activity registered under the name appWebview, which the portal's pages call.
     */
    private static MainActivity.WebviewJavascript portal(MainActivity activity) {
        return (MainActivity.WebviewJavascript) shadow(activity).getJavascriptInterface("appWebview");
    }

    @Test
    public void portalLoadsLoginPageInStoredLocaleOrKorean() {
        // With no stored locale the login URL carries language=ko and ko is saved; a stored en
        // then wins on the next start.
        MainActivity activity = start(null);
        assertTrue(shadow(activity).getLastLoadedUrl().startsWith(LOGIN + "?language=ko&app="));
        assertEquals("ko", prefs.getString("localeCd", null));

        prefs.edit().putString("localeCd", "en").commit();
        activity = start(null);
        assertTrue(shadow(activity).getLastLoadedUrl().startsWith(LOGIN + "?language=en&app="));
    }

    @Test
    public void finishedLoginPageLogsInAutomatically() {
        // The password holds a double quote, which must appear escaped as "p\"w" inside the
        // script, while the user id gets |A appended.
        prefs.edit().putString("autoLogin", "Y").putString("loginDvs", "normal")
                .putString("userId", "kim").putString("userPw", "p\"w").commit();
        MainActivity activity = start(null);
        // A query string on the login URL still counts as the login page.
        pageFinished(activity, LOGIN + "?language=ko");
        assertEquals("userLoginCalsalix(\"kim|A\", \"p\\\"w\", loginResultCalsalix);",
                shadow(activity).getLastEvaluatedJavascript());

        // With loginDvs set to portal, the same page finish calls userLoginPortal with the portal
        // id, also suffixed |A, and regiType in place of id and password.
        prefs.edit().putString("loginDvs", "portal").putString("portalID", "p-7")
                .putString("regiType", "G").commit();
        pageFinished(activity, LOGIN);
        assertEquals("userLoginPortal(\"p-7|A\", \"G\", loginResultPortal);",
                shadow(activity).getLastEvaluatedJavascript());

        // With autoLogin N nothing is evaluated, so the last evaluated script stays null.
        prefs.edit().putString("autoLogin", "N").commit();
        activity = start(null);
        pageFinished(activity, LOGIN);
        assertNull(shadow(activity).getLastEvaluatedJavascript());
    }

    @Test
    public void pushUrlFromLaunchIsHandedToLoginPage() {
        // The push url reaches the page as a script assigning redirurl, with each slash escaped as
        // \/.
        Bundle fcmMsg = new Bundle();
        fcmMsg.putString("url", "https://service.example/alarm/alarm_list.do");
        MainActivity activity = start(fcmMsg);
        pageFinished(activity, LOGIN);
        assertEquals("redirurl=\"https:\\/\\/service.example\\/alarm\\/alarm_list.do\";",
                shadow(activity).getLastEvaluatedJavascript());
    }

    @Test
    public void logoutClearsLoginAndReloadsLoginPageInStoredLocale() {
        // The locale is stored through the bridge first, so the logout can be seen to keep it
        // while dropping the login data.
        MainActivity activity = start(null);
        portal(activity).saveLocale("ja");
        prefs.edit().putString("autoLogin", "Y").putString("loginDvs", "normal")
                .putString("userId", "kim").putString("userPw", "pw").commit();

        // True means the activity handled the URL itself rather than letting the WebView load it.
        boolean handled = shadow(activity).getWebViewClient()
                .shouldOverrideUrlLoading(webView(activity), request("https://service.example/auth/logout.do"));

        assertTrue(handled);
        assertEquals("ja", prefs.getString("localeCd", null));
        assertTrue(shadow(activity).getLastLoadedUrl().startsWith(LOGIN + "?language=ja&app="));
        // All six login keys are gone, while localeCd stays at ja.
        for (String key : new String[]{"autoLogin", "loginDvs", "userId", "userPw", "portalID", "regiType"}) {
            assertFalse(key, prefs.contains(key));
        }
        // A page on the service host is left to the WebView, so false comes back.
        assertFalse(shadow(activity).getWebViewClient()
                .shouldOverrideUrlLoading(webView(activity), request("https://service.example/dashboard/listview.do")));
        // a page outside the service opens outside the app
        assertTrue(shadow(activity).getWebViewClient()
                .shouldOverrideUrlLoading(webView(activity), request("https://www.example.org/help")));
        // The outside URL is handed on as an intent whose data is that URI.
        assertEquals(Uri.parse("https://www.example.org/help"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void pushedUrlWhileRunningLoadsOnlyServiceUrls() {
        MainActivity activity = start(null);
        String login = shadow(activity).getLastLoadedUrl();

        // A foreign host and plain http on the service host are both ignored, leaving the login
        // page as the last load.
        controller.newIntent(new Intent().putExtra("url", "https://evil.example/alarm/alarm_list.do"));
        controller.newIntent(new Intent().putExtra("url", "http://service.example/alarm/alarm_list.do"));
        assertEquals(login, shadow(activity).getLastLoadedUrl());

        // Only https on the service host gets loaded.
        controller.newIntent(new Intent().putExtra("url", "https://service.example/alarm/alarm_list.do"));
        assertEquals("https://service.example/alarm/alarm_list.do", shadow(activity).getLastLoadedUrl());
    }

    @Test
    public void backLeavesOnLoginPageAndDashboard() {
        // Back before any page has finished also finishes the activity.
        MainActivity activity = start(null);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        activity = start(null);
        pageFinished(activity, LOGIN);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        activity = start(null);
        pageFinished(activity, "https://service.example/dashboard/listview.do");
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backFromAlarmListGoesToDashboardWhenOpenedFromLoginPage() {
        MainActivity activity = start(null);
        // With canGoBack not set, back from the alarm list loads the dashboard instead of calling
        // goBack.
        pageFinished(activity, "https://service.example/alarm/alarm_list.do");
        activity.onBackPressed();
        assertEquals("https://service.example/dashboard/listview.do", shadow(activity).getLastLoadedUrl());
        assertEquals(0, shadow(activity).getGoBackInvocations());

        // Once history is reported, back from the alarm list walks it with one goBack and the
        // activity stays.
        webView(activity).loadUrl("https://service.example/dashboard/listview.do");
        shadow(activity).setCanGoBack(true);
        pageFinished(activity, "https://service.example/alarm/alarm_list.do");
        activity.onBackPressed();
        assertEquals(1, shadow(activity).getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backElsewhereWalksPageHistory() {
        MainActivity activity = start(null);
        // A page that is neither the login page, the dashboard nor the alarm list: back calls
        // goBack while there is history and finishes once there is none.
        pageFinished(activity, "https://service.example/device/detail.do");
        shadow(activity).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadow(activity).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadow(activity).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloadIsQueuedWithCookieAndUserAgent() {
        MainActivity activity = start(null);
        // A session cookie on the service host, to see to which downloads it is forwarded.
        CookieManager.getInstance().setCookie("https://service.example", "JSESSIONID=s-41");
        portal(activity).saveLoginData("{\"autologin\": \"N\", \"logindvs\": \"normal\", \"localecd\": \"ko\"}");
        // The title expected for this one is report.pdf, the filename in Content-Disposition.
        shadow(activity).getDownloadListener().onDownloadStart("https://service.example/file/report.do?id=3",
                "TestAgent/1.0", "attachment; filename=\"report.pdf\"", "application/pdf", 10);

        // No Content-Disposition here, so the title expected is notes.pdf, the last segment of the
        // URL path.
        shadow(activity).getDownloadListener().onDownloadStart("https://files.example/notes.pdf",
                "TestAgent/1.0", null, "application/pdf", 10);

        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager sdm = shadowOf(dm);
        assertEquals(2, sdm.getRequestCount());
        // Collects each queued request's headers under its title, since the title is what tells
        // the two downloads apart.
        Map<String, Map<String, String>> headers = new java.util.HashMap<>();
        android.database.Cursor cursor = dm.query(new DownloadManager.Query());
        while (cursor.moveToNext()) {
            DownloadManager.Request request = sdm.getRequest(cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID)));
            Map<String, String> sent = new java.util.HashMap<>();
            for (android.util.Pair<String, String> header : shadowOf(request).getRequestHeaders()) {
                sent.put(header.first, header.second);
            }
            headers.put(shadowOf(request).getTitle().toString(), sent);
        }
        assertEquals("TestAgent/1.0", headers.get("report.pdf").get("User-Agent"));
        assertEquals("JSESSIONID=s-41", headers.get("report.pdf").get("Cookie"));
        // the session stays with the service's own host
        assertEquals("TestAgent/1.0", headers.get("notes.pdf").get("User-Agent"));
        assertFalse(headers.get("notes.pdf").containsKey("Cookie"));
        assertEquals("Downloading File", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedDownloadAsksForStoragePermission() {
        MainActivity activity = start(null);
        // An ftp URI, which DownloadManager.Request refuses as it takes only http and https, so
        // the download fails and the activity is expected to ask for WRITE_EXTERNAL_STORAGE with
        // request code 110.
        shadow(activity).getDownloadListener().onDownloadStart("ftp://service.example/report.pdf",
                "TestAgent/1.0", null, "application/pdf", 10);

        assertEquals(110, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    /**
     * A minimal GET for the main frame with a user gesture and no headers, enough to call the
     * request-based shouldOverrideUrlLoading.
     */
    private static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }
}
