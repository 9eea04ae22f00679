/*
 * Shows the app version for one second, then stores the Firebase messaging token and a device UUID
 * in shared preferences and opens MainActivity. Any extras the splash was launched with are passed
 * on as a single nested bundle.
 */
package com.calsalix.vola;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.calsalix.vola.util.DeviceUuidFactory;
import com.calsalix.vola.util.PrefUtil;

public class SplashActivity extends AppCompatActivity {
    private final String TAG = "UJH ::";
    /**
     * The handler is created on the main thread, so the delayed runnable runs there too.
     */
    private final Handler mHandler = new Handler();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        Window window = getWindow();
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorBlue));

        TextView txtVersion = findViewById(R.id.txt_version);

        PackageInfo pi = null;
        // If the package lookup fails, the exception is printed and the version text keeps its
        // layout value.
        try {
            pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            String strVer = pi.versionName;

            txtVersion.setText("Ver " + strVer);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Extras are null when the activity is launched without any. They are forwarded only when
        // present, nested under the fcmMsg key.
        final Bundle extras = getIntent().getExtras();

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // getToken returns null when no token has been issued yet, and that null is then
                // passed on to PrefUtil.put.
                String fcmToken = FirebaseInstanceId.getInstance().getToken();
                String uuid = DeviceUuidFactory.getDeviceUuid(getApplicationContext());
                SharedPreferences sp = getSharedPreferences("calsalix_prefs", Context.MODE_PRIVATE);
                PrefUtil.put(sp, "fcmToken", fcmToken);
                PrefUtil.put(sp, "uuid", uuid);

                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                if (extras != null) {
                    intent.putExtra("fcmMsg", extras);
                }
                startActivity(intent);

                // Finishing takes the splash off the back stack, so Back from MainActivity does
                // not return here.
                finish();
            }
        }, 1000);
    }

    @Override
    protected void onDestroy() {
        // Leaving within the second cancels the hand-over to MainActivity.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
