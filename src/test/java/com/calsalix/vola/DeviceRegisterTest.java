/*
 * Covers the registration flow across four activities under Robolectric. register drives
 * MainActivity's JavaScript interface to log in and ask for registration, then builds the
 * DeviceRegisterActivity that this starts. That activity asks for QrScanCustomActivity for a
 * result, and the scan's result is handed back through receiveResult to check the ConnectActivity
 * intent it opens. The scan screen is also tested against the Bluetooth, Wi-Fi and GPS switches
 * set by settings, and it is shown a QR code as a synthetic camera preview frame. The last test
 * goes the other way, from ConnectActivity back to registration.
 */
package com.calsalix.vola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.TextureView;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;

/** Opening registration, the scan screen and its settings chain, and the way back from ConnectActivity. */
@RunWith(RobolectricTestRunner.class)
public class DeviceRegisterTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Stores the locale the screens read and sets the three radios; it must run before the
     * activity under test is built.
     */
    private void settings(String locale, boolean bluetooth, boolean wifi, boolean gps) {
        context.getSharedPreferences("calsalix_prefs", Context.MODE_PRIVATE).edit().putString("localeCd", locale).commit();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetooth);
        ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(wifi);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
    }

    /** The next screen the activity opened for a result, past the permission requests. */
    private static ShadowActivity.IntentForResult nextForResult(Activity activity) {
        // Permission requests are also recorded as starts for a result, under the platform's
        // REQUEST_PERMISSIONS action, so they are skipped; returns null once nothing else is
        // queued.
        ShadowActivity.IntentForResult next;
        do {
            next = shadowOf(activity).getNextStartedActivityForResult();
        } while (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.intent.getAction()));
        return next;
    }

    private DeviceRegisterActivity register() {
        // Registration starts from the main screen's web page, which reaches the app through the
        // JavaScript interface registered as appWebview.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.WebviewJavascript portal = (MainActivity.WebviewJavascript)
                shadowOf((WebView) main.findViewById(R.id.webview_main)).getJavascriptInterface("appWebview");
        // The session cookie must be set before deviceRegister, because the test expects it to be
        // passed on as the sessionId extra, JSESSIONID=s-3.
        CookieManager.getInstance().setCookie("https://service.example", "JSESSIONID=s-3");
        // Login data with locale "en" and auto-login off.
        portal.saveLoginData("{\"autologin\": \"N\", \"logindvs\": \"normal\", \"localecd\": \"en\"}");
        // Both arguments are "T10"; the ConnectActivity intent later carries T10 as deviceTypeCd
        // and T10_ as deviceTypeName.
        portal.deviceRegister("T10", "T10");
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DeviceRegisterActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(DeviceRegisterActivity.class, intent).setup().get();
    }

    /** Registration's request for the scan screen; what it started so far is cleared. */
    private static ShadowActivity.IntentForResult scanRequest(DeviceRegisterActivity register) {
        ShadowActivity.IntentForResult request = shadowOf(register).getNextStartedActivityForResult();
        // Clearing means later getNextStartedActivity calls return only what the activity starts
        // after the scan result.
        shadowOf(register).clearNextStartedActivities();
        return request;
    }

    /** Holds the QR code of the text in front of the scan screen's camera. */
    private static void showToCamera(QrScanCustomActivity scan, String text) throws Exception {
        BarcodeView view = ((DecoratedBarcodeView) scan.findViewById(R.id.zxing_barcode_scanner)).getBarcodeView();
        // A framing rect exists only after layout, so waiting for it means the view is ready to
        // take a surface.
        ServiceStub.await(() -> view.getPreviewFramingRect() != null);
        TextureView texture = (TextureView) view.getChildAt(0);
        SurfaceTexture surface = new SurfaceTexture(0);
        texture.setSurfaceTexture(surface);
        // Robolectric does not create the surface by itself; calling the listener by hand is what
        // opens the camera and starts the preview.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, texture.getWidth(), texture.getHeight());
        ServiceStub.await(view::isPreviewActive);

        // The scanner library keeps its Camera in private fields, which are reached by reflection
        // so the shadow camera can be fed frames.
        Object cameraManager = field(view.getCameraInstance(), "cameraManager");
        Camera camera = (Camera) field(cameraManager, "camera");
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 150, 150);
        // A 320×240 preview frame in YUV 4:2:0 layout: 320*240 luma bytes followed by half as many
        // chroma bytes, 115200 bytes in all. The luma starts white and the chroma at 128, which
        // carries no colour.
        byte[] frame = new byte[320 * 240 * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        Arrays.fill(frame, 320 * 240, frame.length, (byte) 128);
        // Draws the 150×150 code in the middle of the frame: the offsets 85 and 45 are (320-150)/2
        // and (240-150)/2, with dark modules at 0 and light ones at 255.
        for (int y = 0; y < 150; y++) {
            for (int x = 0; x < 150; x++) {
                frame[(y + 45) * 320 + x + 85] = code.get(x, y) ? 0 : (byte) 255;
            }
        }
        // Keeps feeding the same frame until the scan screen sets a result intent, so the test
        // does not depend on which frame the decoder picks up.
        ServiceStub.await(() -> {
            shadowOf(camera).invokePreviewCallback(frame);
            return shadowOf(scan).getResultIntent() != null;
        });
    }

    /**
     * Looks the field up on the object's own class only, not on its superclasses.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void scannedCodeOpensConnectWithTheSessionAndType() throws Exception {
        settings("en", true, true, true);
        // The scanner needs a camera to open, so one back-facing camera at index 0 and the CAMERA
        // permission are provided.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        DeviceRegisterActivity register = register();
        ShadowActivity.IntentForResult scanRequest = scanRequest(register);
        assertEquals(QrScanCustomActivity.class.getName(), scanRequest.intent.getComponent().getClassName());
        QrScanCustomActivity scan = Robolectric.buildActivity(QrScanCustomActivity.class, scanRequest.intent).setup().get();
        showToCamera(scan, "a1b2c3d4e5f6");
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());

        // The scan's own result code and intent go back to registration as if the scan screen had
        // returned them.
        shadowOf(register).receiveResult(scanRequest.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        Intent connect = shadowOf(register).getNextStartedActivity();
        assertEquals(ConnectActivity.class.getName(), connect.getComponent().getClassName());
        assertEquals("a1b2c3d4e5f6", connect.getStringExtra("mac"));
        assertEquals("T10", connect.getStringExtra("deviceTypeCd"));
        assertEquals("T10_", connect.getStringExtra("deviceTypeName"));
        assertEquals("JSESSIONID=s-3", connect.getStringExtra("sessionId"));
        // Registration finishes once it has handed off to ConnectActivity.
        assertTrue(register.isFinishing());
    }

    @Test
    public void cancelledScanClosesRegistration() {
        settings("en", true, true, true);
        DeviceRegisterActivity register = register();
        ShadowActivity.IntentForResult scanRequest = scanRequest(register);
        // A cancelled scan carries no data, and registration must finish without starting
        // anything.
        shadowOf(register).receiveResult(scanRequest.intent, Activity.RESULT_CANCELED, null);
        assertTrue(register.isFinishing());
        assertNull(shadowOf(register).getNextStartedActivity());
    }

    @Test
    public void scanScreenTurnsOnBluetoothThenWifiThenGpsInTheStoredLocale() {
        // All three radios are off and the locale is ja, so the chain must ask for each in turn
        // and show the Japanese texts.
        settings("ja", false, false, false);
        QrScanCustomActivity scan = Robolectric.buildActivity(QrScanCustomActivity.class).setup().get();
        assertEquals(context.getString(R.string.device_reg_ja), ((TextView) scan.findViewById(R.id.txt_device_register)).getText().toString());
        assertEquals(context.getString(R.string.scan_qr_ja), ((TextView) scan.findViewById(R.id.txt_scan_qr)).getText().toString());

        ShadowActivity.IntentForResult bluetooth = nextForResult(scan);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, bluetooth.intent.getAction());
        // The shadow adapter does not turn on when the request returns, so it is switched on
        // before the result is delivered.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(scan).receiveResult(bluetooth.intent, Activity.RESULT_OK, null);
        // Wi-Fi is switched on directly, without asking for any screen.
        assertTrue(((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());

        ShadowActivity.IntentForResult gps = nextForResult(scan);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, gps.intent.getAction());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // GPS is checked again on return; with the provider now on, nothing more is requested and
        // the screen stays open.
        shadowOf(scan).receiveResult(gps.intent, Activity.RESULT_OK, null);
        assertNull(nextForResult(scan));
        assertFalse(scan.isFinishing());
    }

    @Test
    public void refusingBluetoothOrGpsLeavesTheScanScreen() {
        settings("en", false, true, false);
        QrScanCustomActivity scan = Robolectric.buildActivity(QrScanCustomActivity.class).setup().get();
        // Cancelling the Bluetooth request shows bt_not_use and closes the scan screen.
        shadowOf(scan).receiveResult(nextForResult(scan).intent, Activity.RESULT_CANCELED, null);
        assertEquals(context.getString(R.string.bt_not_use_en), ShadowToast.getTextOfLatestToast());
        assertTrue(scan.isFinishing());

        // With Bluetooth and Wi-Fi already on, the first request is the location settings; the
        // result is OK but GPS is still off, so the screen shows gps_not_use and closes.
        settings("en", true, true, false);
        scan = Robolectric.buildActivity(QrScanCustomActivity.class).setup().get();
        shadowOf(scan).receiveResult(nextForResult(scan).intent, Activity.RESULT_OK, null);
        assertEquals(context.getString(R.string.gps_not_use_en), ShadowToast.getTextOfLatestToast());
        assertTrue(scan.isFinishing());
    }

    @Test
    public void backFromConnectScansAgainWithTheSameSessionAndType() {
        // 0 stands for the system back key and the other value for the on-screen back image; both
        // must lead back to registration.
        for (int button : new int[]{0, R.id.img_back}) {
            Intent intent = new Intent(context, ConnectActivity.class).putExtra("mac", "a1b2c3d4e5f6")
                    .putExtra("sessionId", "JSESSIONID=s-5").putExtra("deviceTypeCd", "T10").putExtra("deviceTypeName", "T10_");
            context.getSharedPreferences("calsalix_prefs", Context.MODE_PRIVATE).edit().putString("localeCd", "en").commit();
            ActivityController<ConnectActivity> controller = Robolectric.buildActivity(ConnectActivity.class, intent).setup();
            ConnectActivity connect = controller.get();
            if (button == 0) {
                connect.onBackPressed();
            } else {
                connect.findViewById(button).performClick();
            }
            Intent back = shadowOf(connect).getNextStartedActivity();
            assertEquals(DeviceRegisterActivity.class.getName(), back.getComponent().getClassName());
            assertEquals("JSESSIONID=s-5", back.getStringExtra("sessionId"));
            assertEquals("T10", back.getStringExtra("deviceTypeCd"));
            assertEquals("T10_", back.getStringExtra("deviceTypeName"));
            assertTrue(connect.isFinishing());
            // Destroying the activity ends its reader thread and Wi-Fi receiver before the next
            // round builds another one.
            controller.destroy();
        }
    }
}
