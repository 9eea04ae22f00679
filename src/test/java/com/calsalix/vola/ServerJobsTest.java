/*
 * Runs the server-facing screens against the test server that ServiceStub starts on port 443. Each
 * test gets a real session from ServiceStub.login, starts an activity with it, triggers the
 * request with a click or a bridge call, and then waits through ServiceStub.await for the outcome:
 * a started intent, a toast or a line in the server log. ServiceStub.await runs the main looper
 * between checks while the app's requests go on in their own threads, so work posted back to the
 * UI thread takes effect before each check.
 */
package com.calsalix.vola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

/** The jobs that talk to the server, against the stand-in in stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("calsalix_prefs", Context.MODE_PRIVATE);

    /**
     * Once per class; start also returns early when something already listens on 443, so the
     * server process is reused.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        ServiceStub.start();
    }

    /**
     * Drains every intent the screen started during setup, so awaitStarted only sees those caused
     * by the action under test.
     */
    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // drops what the screen starts by itself, such as permission requests
        }
        return activity;
    }

    /**
     * Each poll pops one started intent; intents for other classes are dropped and the first
     * naming type is returned, passed out of the lambda through the one-element array.
     */
    private static Intent awaitStarted(Activity activity, Class<?> type) throws Exception {
        Intent[] started = new Intent[1];
        ServiceStub.await(() -> {
            started[0] = shadowOf(activity).getNextStartedActivity();
            return started[0] != null && started[0].getComponent().getClassName().equals(type.getName());
        });
        return started[0];
    }

    /**
     * Clears earlier toasts first, so only a toast shown after this call ends the wait.
     */
    private static String awaitToast() throws Exception {
        ShadowToast.reset();
        ServiceStub.await(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Rereads the log on each poll and returns the first line containing every part; with no parts
     * the first line matches. The IOException is wrapped because BooleanSupplier cannot throw
     * checked exceptions.
     */
    private static String awaitLogLine(String... parts) throws Exception {
        String[] found = new String[1];
        ServiceStub.await(() -> {
            try {
                for (String line : ServiceStub.log().split("\n")) {
                    boolean all = true;
                    for (String part : parts) {
                        all &= line.contains(part);
                    }
                    if (all) {
                        found[0] = line;
                        return true;
                    }
                }
                return false;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        return found[0];
    }

    @Test
    public void savedLoginIsStoredAndTheAppIsRegisteredWithTheSession() throws Exception {
        // The cookie comes from a real login as lee, so the register call runs under that user's
        // session.
        CookieManager.getInstance().setCookie("https://service.example", ServiceStub.login("lee", "en"));
        String appId = UUID.randomUUID().toString();
        // These two values are sent by the register call as appid and token.
        prefs.edit().putString("uuid", appId).putString("fcmToken", "token-7").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.WebviewJavascript portal = (MainActivity.WebviewJavascript)
                shadowOf((WebView) activity.findViewById(R.id.webview_main)).getJavascriptInterface("appWebview");

        // JSON keys map to preference keys: autologin to autoLogin, logindvs to loginDvs, userid
        // to userId, passwd to userPw, localecd to localeCd.
        portal.saveLoginData("{\"autologin\": \"Y\", \"logindvs\": \"normal\", \"userid\": \"lee\", \"passwd\": \"pw1\", \"localecd\": \"en\"}");
        assertEquals("en", prefs.getString("localeCd", null));
        assertEquals("Y", prefs.getString("autoLogin", null));
        assertEquals("normal", prefs.getString("loginDvs", null));
        assertEquals("lee", prefs.getString("userId", null));
        assertEquals("pw1", prefs.getString("userPw", null));
        // The register request runs in the background, so its log line is awaited, and it must end
        // with status 200.
        String line = awaitLogLine("/openapi/device/replaceUserApp", "appid=" + appId, "user=lee");
        assertTrue(line, line.endsWith("-> 200"));
        assertTrue(line, line.contains("apptype=A, appversion=1, modelname=" + Build.MODEL
                + ", osversion=" + Build.VERSION.SDK_INT + ", token=token-7"));

        // A portal login stores portalid as portalID and registrationtype as regiType.
        portal.saveLoginData("{\"autologin\": \"Y\", \"logindvs\": \"portal\", \"portalid\": \"p-9\", \"registrationtype\": \"G\", \"localecd\": \"ja\"}");
        assertEquals("ja", prefs.getString("localeCd", null));
        assertEquals("p-9", prefs.getString("portalID", null));
        assertEquals("G", prefs.getString("regiType", null));

        // autologin N removes every saved login key but still saves the locale.
        portal.saveLoginData("{\"autologin\": \"N\", \"logindvs\": \"normal\", \"localecd\": \"ko\"}");
        for (String key : new String[]{"autoLogin", "loginDvs", "userId", "userPw", "portalID", "regiType"}) {
            assertFalse(key, prefs.contains(key));
        }
        assertEquals("ko", prefs.getString("localeCd", null));
    }

    @Test
    public void serialEntryChecksTheUserAndOpensConnectWithTheMacUppercased() throws Exception {
        // en is stored first, so the check after the click shows it replaced by ja, the language
        // park's session logged in with.
        prefs.edit().putString("localeCd", "en").commit();
        String session = ServiceStub.login("park", "ja");
        Intent intent = new Intent(context, QrScanCustomActivity.class).putExtra("sessionId", session)
                .putExtra("deviceTypeCd", "T10").putExtra("deviceTypeName", "T10_");
        QrScanCustomActivity scan = start(QrScanCustomActivity.class, intent);
        // The start of the serial screen is awaited rather than read at once, and it carries the
        // session and the device type name on.
        scan.findViewById(R.id.layout_insert_serial).performClick();
        Intent serial = awaitStarted(scan, InsertDeviceSerialActivity.class);
        assertEquals("ja", prefs.getString("localeCd", null));
        assertEquals(session, serial.getStringExtra("sessionId"));
        assertEquals("T10_", serial.getStringExtra("deviceTypeName"));

        InsertDeviceSerialActivity activity = start(InsertDeviceSerialActivity.class, serial);
        // An empty serial is refused with the MAC hint toast in the stored ja locale.
        activity.findViewById(R.id.layout_next_connect).performClick();
        assertEquals(context.getString(R.string.device_mac_desc_ja), ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.txt_serial)).setText("ab12cd34ef56");
        // The lowercase serial goes on uppercased as the mac extra, with the session and
        // deviceTypeCd T10, and this screen finishes.
        activity.findViewById(R.id.layout_next_connect).performClick();
        Intent connect = awaitStarted(activity, ConnectActivity.class);
        assertEquals("AB12CD34EF56", connect.getStringExtra("mac"));
        assertEquals(session, connect.getStringExtra("sessionId"));
        assertEquals("T10", connect.getStringExtra("deviceTypeCd"));
        assertTrue(activity.isFinishing());

        // With an unknown session the check fails: the expected toast is a fixed Korean text and
        // the screen stays open.
        activity = start(InsertDeviceSerialActivity.class, serial.putExtra("sessionId", "JSESSIONID=unknown"));
        ((EditText) activity.findViewById(R.id.txt_serial)).setText("ab12cd34ef56");
        activity.findViewById(R.id.layout_next_connect).performClick();
        assertEquals("수신 데이터 이상", awaitToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void nextRegistersTheDeviceOnce() throws Exception {
        prefs.edit().putString("localeCd", "en").commit();
        // The last 12 characters of a random UUID give a lowercase hex MAC that earlier runs
        // almost surely never registered, so the first round succeeds.
        String mac = UUID.randomUUID().toString().substring(24);
        Intent intent = new Intent(context, ConnectActivity.class).putExtra("sessionId", ServiceStub.login("choi", "en"))
                .putExtra("mac", mac).putExtra("deviceTypeCd", "T10").putExtra("deviceTypeName", "T10_");

        String[] toasts = new String[3];
        boolean[] finishing = new boolean[3];
        // Three rounds on one intent: the first registers and finishes, the second meets the
        // already registered device and stays, the third drops sessionId and fails.
        for (int i = 0; i < 3; i++) {
            if (i == 2) {
                intent.removeExtra("sessionId");
            }
            // A fresh controller each round, destroyed afterwards, so no two screens are live at
            // once.
            ActivityController<ConnectActivity> controller = Robolectric.buildActivity(ConnectActivity.class, intent).setup();
            ShadowToast.reset();
            controller.get().findViewById(R.id.layout_next_register).performClick();
            toasts[i] = awaitToast();
            finishing[i] = controller.get().isFinishing();
            controller.destroy();
        }

        assertEquals(context.getString(R.string.device_reg_complete_en), toasts[0]);
        assertTrue(finishing[0]);
        assertEquals(context.getString(R.string.registered_device_en), toasts[1]);
        assertFalse(finishing[1]);
        assertEquals(context.getString(R.string.device_reg_failed_en), toasts[2]);
        // The add request is logged with the uppercased MAC as both the device id and the device
        // name.
        String line = awaitLogLine("/openapi/device/add", "deviceid=" + mac.toUpperCase(), "-> 200");
        assertTrue(line, line.contains("devicename=" + mac.toUpperCase() + ", devicetypecd=T10"));
    }
}
