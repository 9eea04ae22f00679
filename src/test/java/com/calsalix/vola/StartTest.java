/*
 * Robolectric tests that start the app through the launch intent the package manager reports, the
 * way a phone's launcher does. They check the version label on the first screen and advance the
 * main looper so that delayed work runs. They then check what that screen handed to MainActivity
 * and what it left in the "calsalix_prefs" preferences. The second test reads the stored "uuid"
 * after two launches to show that it does not change.
 */
package com.calsalix.vola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.calsalix.vola.util.DeviceUuidFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Reads the preferences file the app writes, so the name must match the app's own.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("calsalix_prefs", Context.MODE_PRIVATE);

    /** Starts the manifest's MAIN/LAUNCHER activity as a phone's launcher does. */
    private Activity launch(Intent intent) throws Exception {
        // The class comes from the manifest's launcher entry and is not hard-coded, so a change of
        // launcher activity is tested as it ships; asSubclass throws ClassCastException if that
        // class is not an Activity.
        Class<?> launcher = Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start, postCreate, resume and visible, as a
        // real launch does.
        return Robolectric.buildActivity(launcher.asSubclass(Activity.class), intent).setup().get();
    }

    @Test
    public void launchShowsVersionThenOpensPortalWithLaunchExtras() throws Exception {
        // Gives null when no activity declares MAIN/LAUNCHER, so the next line then fails with a
        // NullPointerException and not an assertion.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(SplashActivity.class.getName(), intent.getComponent().getClassName());
        // putExtra returns the same intent, so the "url" extra goes in with the launch, as a tap
        // on a notification would send it.
        Activity splash = launch(intent.putExtra("url", "https://service.example/alarm/alarm_list.do"));
        assertEquals("Ver 1.0", ((TextView) splash.findViewById(R.id.txt_version)).getText().toString());

        // The main looper is paused under Robolectric, so nothing the splash posted with a delay
        // runs until the clock moves; a hand-off delayed past one second would leave the next
        // started activity null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The shadow only records the intent and does not start MainActivity.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The url is expected inside a Bundle extra named "fcmMsg", not as a top-level extra.
        assertEquals("https://service.example/alarm/alarm_list.do", next.getBundleExtra("fcmMsg").getString("url"));
        assertTrue(splash.isFinishing());
        assertNotNull(prefs.getString("fcmToken", null));
        assertEquals(DeviceUuidFactory.getDeviceUuid(context), prefs.getString("uuid", null));
    }

    @Test
    public void deviceUuidStaysTheSameAcrossCallsAndLaunches() throws Exception {
        String uuid = DeviceUuidFactory.getDeviceUuid(context);
        // 36 is the length of a hyphenated 8-4-4-4-12 UUID string.
        assertEquals(36, uuid.length());
        assertEquals(uuid, DeviceUuidFactory.getDeviceUuid(context));

        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        launch(intent);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        launch(intent);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(uuid, prefs.getString("uuid", null));
    }
}
