/*
 * Gives the ZXing library's stock capture screen its own activity class, unchanged.
 */
package com.calsalix.vola;

import com.journeyapps.barcodescanner.CaptureActivity;

public class QrScanEmptyActivity extends CaptureActivity {

}
