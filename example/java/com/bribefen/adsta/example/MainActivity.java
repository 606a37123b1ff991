/*
 * Shows the example layout R.layout.main, which holds the ad view with id ad, as this activity's
 * content.
 */
package com.bribefen.adsta.example;

import android.app.Activity;
import android.os.Bundle;

/**
 * 広告ビューを置いた画面
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
    }
}
