/*
 * Starts QrScanEmptyActivity, a CaptureActivity from the ZXing embedded library, and checks that
 * the library's capture layout comes up with a visible DecoratedBarcodeView and a shown status
 * view.
 */
package com.calsalix.vola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QrScanEmptyActivityTest {

    @Test
    public void showsTheLibraryCaptureScreen() throws Exception {
        CaptureActivity activity = Robolectric.buildActivity(QrScanEmptyActivity.class).setup().get();
        activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
        View scanner = activity.findViewById(R.id.zxing_barcode_scanner);
        assertTrue(scanner instanceof DecoratedBarcodeView);
        assertEquals(View.VISIBLE, scanner.getVisibility());
        // isShown also requires every ancestor view to be visible, not just the status view.
        assertTrue(activity.findViewById(R.id.zxing_status_view).isShown());
    }
}
