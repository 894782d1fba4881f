package com.fenlerel.msdict.viewer;

import android.support.v7.app.AppCompatActivity;

/**
 * The speech recogniser is a device and is not rebuilt here: this is only the screen that the
 * EULA routing opens for the MIC action.
 */
public class SpeechSearchActivity extends AppCompatActivity {
}
