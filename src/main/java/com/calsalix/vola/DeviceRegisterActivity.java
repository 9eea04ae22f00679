/*
 * Starts a QR scan as soon as the screen opens and passes the scanned text on to ConnectActivity
 * as the device MAC. onCreate copies the session id, device type code and device type name extras
 * from the launching intent into fields. It also attaches them to the scan request and launches
 * QrScanCustomActivity as the capture screen. onActivityResult parses the scan result and forwards
 * the text with those same three fields, then closes this screen. A cancelled scan only finishes
 * the activity.
 */
package com.calsalix.vola;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class DeviceRegisterActivity extends AppCompatActivity {
    private final String TAG = "DEV ::";
    private IntentIntegrator mIntegrator;

    private String mSessionId;
    private String mDeviceTypeCd;
    private String mDeviceTypeName;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mSessionId = intent.getStringExtra("sessionId");
        mDeviceTypeCd = intent.getStringExtra("deviceTypeCd");
        mDeviceTypeName= intent.getStringExtra("deviceTypeName");

        // The integrator is bound to this activity, so the scan result comes back to its
        // onActivityResult under IntentIntegrator.REQUEST_CODE.
        mIntegrator = new IntentIntegrator(DeviceRegisterActivity.this);
        mIntegrator.addExtra("sessionId", mSessionId);
        mIntegrator.addExtra("deviceTypeCd", mDeviceTypeCd);
        mIntegrator.addExtra("deviceTypeName", mDeviceTypeName);
        mIntegrator.setCaptureActivity(QrScanCustomActivity.class);
        mIntegrator.setOrientationLocked(false);
        mIntegrator.setBeepEnabled(false);
        mIntegrator.initiateScan();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_CANCELED) {
            // handle cancel
            finish();
        }

        if (requestCode == IntentIntegrator.REQUEST_CODE) {
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (result != null) {
                String mac = result.getContents();

                // A null or empty scan result returns early, so ConnectActivity is not started.
                if (mac == null || mac.isEmpty()) {
                    return;
                }

                Intent intent = new Intent(DeviceRegisterActivity.this, ConnectActivity.class);
                intent.putExtra("mac", mac);
                intent.putExtra("sessionId", mSessionId);
                intent.putExtra("deviceTypeCd", mDeviceTypeCd);
                intent.putExtra("deviceTypeName", mDeviceTypeName);

                startActivity(intent);
                finish();
            }
        }

        // Request code 3 is handled on its own: a result other than RESULT_OK for it ends the
        // process. Every other request code, the scan's included, is also passed to the
        // superclass.
        final int RC_SIGN_IN = 3;
        if (requestCode == RC_SIGN_IN) {
            if (resultCode != RESULT_OK) {
                System.exit(0);
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
