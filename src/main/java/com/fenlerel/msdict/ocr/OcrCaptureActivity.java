package com.fenlerel.msdict.ocr;

import android.support.v7.app.AppCompatActivity;

/**
 * The camera text capture is a device and is not rebuilt here: this is only the screen that the
 * EULA routing opens for the CAM action.
 */
public class OcrCaptureActivity extends AppCompatActivity {
}
