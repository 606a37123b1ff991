package com.bribefen.adsta.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.bribefen.adsta.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The example app's host: mvn -q -Pexample test -Dadserver.port=PORT, with stubs/AdServer.java at PORT.
 * Starts MainActivity, lets the clock run past the first refresh and two more, and after each prints the banner,
 * writes the screen to target/example/screen-N.png and taps the banner.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {
    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AdView adView = activity.findViewById(R.id.ad);
        View screen = activity.getWindow().getDecorView();
        new File("target/example").mkdirs();

        // The first pass runs one second, enough for the first ad; the next two run 15 seconds
        // each, the refresh interval the tests assert, so each pass captures a new ad.
        for (int i = 1; i <= 3; i++) {
            // a second at a time: the view asks the ad service on its own thread, then shows the ad on the main one
            for (int second = 0; second < (i == 1 ? 1 : 15); second++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                // The refresher's request runs on these other loopers, and the main looper is
                // idled again so the ad it posts back is shown before printing.
                ShadowLooper.getAllLoopers().stream().filter(looper -> looper != Looper.getMainLooper()).forEach(looper -> shadowOf(looper).idle());
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("ad " + i + ": banner " + (AdView.getFlipper(adView).getVisibility() == View.VISIBLE ? "shown" : "hidden")
                    + ", link " + AdView.getClickUrl(adView));

            // createBitmap rejects a zero width or height, so this needs setup() to have laid out
            // the window.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target/example/screen-" + i + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument is ignored.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen: " + png);

            long now = SystemClock.uptimeMillis();
            // A down and an up at the same spot inside the banner make one tap.
            adView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
            adView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
            // This takes the intent off the shadow's queue, so each pass reads only its own tap.
            Intent tap = shadowOf(activity).getNextStartedActivity();
            System.out.println("tap: " + tap.getAction() + " " + tap.getDataString() + " " + tap.getCategories());
        }
    }
}
