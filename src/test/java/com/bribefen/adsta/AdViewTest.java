/*
 * Tests AdView inside MainActivity against the stub AdServer, which each test starts on a free
 * loopback port and reaches through the JVM's HTTP proxy settings, so requests for service.example
 * land on it. A test writes the ads the stub should answer with, in turn, to ads.txt, builds the
 * activity, then advances virtual time with idle and checks what followed: the stub's printed
 * request lines, the bitmap and link the flipper shows, log lines under the tag adview, or the
 * intent a tap starts. Manifest meta-data is changed through the shadow package manager before a
 * view is built, so the new view reads the changed values.
 */
package com.bribefen.adsta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bribefen.adsta.example.MainActivity;
import com.bribefen.adsta.example.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import stubs.AdServer;
import unnamed.BitmapLruCache;
import unnamed.InstallationId;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdViewTest {
    // the colours of the sample images in stubs/ads
    private static final int TEXT_BACKGROUND = 0xFF1A2A4A, BANNER = 0xFFE07020, ICON = 0xFF30A050;
    /**
     * A type-2 ad with an empty image_url; the doubled backslash leaves the JSON escape \n in the
     * served line, which the debug-output test expects logged as a real line break between the two
     * text lines.
     */
    private static final String TEXT_AD = "{\"type\": 2, \"image_url\": \"\", \"link_url\": \"http://advertiser.example/text\", \"text\": \"First line\\nsecond line\"}";

    /**
     * A fresh folder per test keeps ads.txt and the copied images from carrying over into the next
     * test.
     */
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    private final PrintStream stdout = System.out;
    /**
     * Collects everything printed while System.out is redirected, including each /s/l/ request
     * line the stub prints; requests() reads from it.
     */
    private final ByteArrayOutputStream served = new ByteArrayOutputStream();
    private Path folder;
    private Application app;

    @Before
    public void startAdServer() throws Exception {
        folder = temporaryFolder.getRoot().toPath();
        // Copies only these three sample images, so a request for missing.png gets the stub's 404.
        Path images = Files.createDirectories(folder.resolve("htdocs/image"));
        for (String image : new String[] {"txt_bg.gif", "banner.png", "icon.png"}) {
            Files.copy(Paths.get("stubs/ads/htdocs/image", image), images.resolve(image));
        }
        int port;
        // Binding port 0 lets the system pick a free port; the socket is closed again so the stub
        // can bind the same number.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Redirected before the stub starts, with autoflush on, so its printed request lines reach
        // served as soon as they are written.
        System.setOut(new PrintStream(served, true));
        AdServer.main(new String[] {String.valueOf(port), folder.toString()});
        // With the proxy set, plain HTTP requests for any host go to the stub, which strips the
        // host part from the absolute URL in the request line.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void restoreStdout() {
        System.setOut(stdout);
    }

    private AdView start(String... ads) throws Exception {
        // One ad per line; the stub hands them out in turn and wraps round, so with three ads the
        // fourth request gets the first one again.
        Files.write(folder.resolve("ads.txt"), Arrays.asList(ads));
        return Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.ad);
    }

    // a second at a time: the refresher asks the service on its own thread, then shows the ad on the main one
    private static void idle(int seconds) {
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // With one pass per second, idle(n) moves the clock n seconds, and a refresh due at
            // second 15 runs during the fifteenth pass.
            ShadowLooper.getAllLoopers().stream().filter(looper -> looper != Looper.getMainLooper()).forEach(looper -> shadowOf(looper).idle());
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void setMetaData(String name, int value) {
        // Changes the meta-data the package manager hands out for this app; it must run before the
        // AdView is constructed, as every caller here does.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.putInt(name, value);
    }

    private String[] requests() {
        // Only lines starting with GET count, and the stub prints those just for /s/l/, so image
        // downloads are never counted.
        return served.toString().lines().filter(line -> line.startsWith("GET ")).toArray(String[]::new);
    }

    private static Bitmap shown(AdView adView) {
        // Picks the bitmap of whichever flipper child is displayed now.
        return AdView.getImageBitmaps(adView)[AdView.getFlipper(adView).getDisplayedChild()];
    }

    private static boolean hasWhiteText(Bitmap bitmap, int left, int top, int bottom) {
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < bitmap.getWidth(); x++) {
                // Tests only the red channel: white 0xFFFFFFFF gives 0xFF0000, above 0xC00000,
                // while the text background 0xFF1A2A4A gives 0x1A0000, below it.
                if ((bitmap.getPixel(x, y) & 0xFF0000) > 0xC00000) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void tap(AdView adView) {
        long now = SystemClock.uptimeMillis();
        // Down and up at the same time and point make a tap at (10, 10) inside the banner.
        adView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        adView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    private static void resetInstallationId() throws Exception {
        Field cachedId = InstallationId.class.getDeclaredField("cachedId");
        cachedId.setAccessible(true);
        // Clears the static cache so the next getInstallationId call works the id out again
        // instead of returning the earlier one.
        cachedId.set(null, null);
    }

    @Test
    @Config(qualifiers = "mcc440-mnc10-xhdpi")
    public void requestCarriesTheManifestSettingsAndTheDevice() throws Exception {
        AdView adView = start(TEXT_AD);
        // The expected 96 is in pixels at the xhdpi density set by the qualifiers.
        assertEquals(96, AdView.getFlipper(adView).getChildAt(0).getMinimumHeight());
        idle(1);

        String[] requests = requests();
        assertEquals(1, requests.length);
        // The expected url=44010 joins mcc 440 and mnc 10 from the qualifiers.
        assertTrue(requests[0], requests[0].startsWith("GET http://service.example/s/l/?id=example&ua=Android_app&url=44010&ip="));
        assertTrue(requests[0], requests[0].endsWith("&enc=utf8&slot=1&uid=" + InstallationId.getInstallationId(app) + " HTTP/1.1"));
    }

    @Test
    public void imageAlphaUnderHalfBecomesOpaque() {
        setMetaData("ADSTA_IMAGE_ALPHA", 100);
        // Alpha 100 is under half of 255, so the test expects full opacity; 200 is expected to
        // stay as set.
        assertEquals(255, ((ImageView) AdView.getFlipper(new AdView(app)).getChildAt(0)).getImageAlpha());
        setMetaData("ADSTA_IMAGE_ALPHA", 200);
        assertEquals(200, ((ImageView) AdView.getFlipper(new AdView(app)).getChildAt(1)).getImageAlpha());
    }

    @Test
    public void liveAdsAreDrawnAndRefreshedEvery15Seconds() throws Exception {
        AdView adView = start(TEXT_AD,
                "{\"type\": 1, \"image_url\": \"http://service.example/htdocs/image/banner.png\", \"link_url\": \"http://advertiser.example/image\", \"text\": \"\"}",
                "{\"type\": 5, \"image_url\": \"http://service.example/htdocs/image/icon.png\", \"link_url\": \"http://advertiser.example/both\", \"text\": \"Icon and text\"}");
        int before = AdView.getFlipper(adView).getDisplayedChild();
        // Android forbids network access on the main thread
        assertNotEquals(Looper.getMainLooper(), AdView.getHandler(adView).getLooper());
        idle(1);
        assertEquals(View.VISIBLE, AdView.getFlipper(adView).getVisibility());
        // The first ad is expected on the other flipper child, so 0 becomes 1 and 1 becomes 0.
        assertEquals(1 - before, AdView.getFlipper(adView).getDisplayedChild());
        assertEquals("http://advertiser.example/text", AdView.getClickUrl(adView));
        Bitmap text = shown(adView);
        assertEquals(TEXT_BACKGROUND, text.getPixel(2, 2));
        // two lines: the first starts near the top, the second below it
        assertTrue(hasWhiteText(text, 24, 0, 10));
        assertTrue(hasWhiteText(text, 24, 24, 34));

        // After 1 + 14 seconds there is still one request; the next second, 15 after the first,
        // brings the second.
        idle(14);
        assertEquals(1, requests().length);
        idle(1);
        assertEquals(2, requests().length);
        // The second ad is back on the first child, so the two children take turns.
        assertEquals(before, AdView.getFlipper(adView).getDisplayedChild());
        assertEquals("http://advertiser.example/image", AdView.getClickUrl(adView));
        assertEquals(BANNER, shown(adView).getPixel(160, 24));

        idle(15);
        assertEquals("http://advertiser.example/both", AdView.getClickUrl(adView));
        Bitmap both = shown(adView);
        assertEquals(ICON, both.getPixel(20, 20));
        assertEquals(TEXT_BACKGROUND, both.getPixel(2, 2));
        assertTrue(hasWhiteText(both, 48, 10, 34));
    }

    @Test
    public void adsThatCannotBeDrawnOrReadShowNoNewAd() throws Exception {
        // Three answers in turn: a good text ad, unreadable JSON, and an image URL the stub
        // answers with 404.
        AdView adView = start(TEXT_AD, "{\"type\": two}",
                "{\"type\": 1, \"image_url\": \"http://service.example/htdocs/image/missing.png\", \"link_url\": \"http://advertiser.example/missing\", \"text\": \"\"}");
        idle(1);
        Bitmap text = shown(adView);

        idle(15);
        assertTrue(ShadowLog.getLogsForTag("adview").stream().anyMatch(log -> log.msg.equals("JSON parse error!!")));
        assertEquals(View.VISIBLE, AdView.getFlipper(adView).getVisibility());
        // Same bitmap object as before, so the unreadable answer changed nothing on screen.
        assertEquals(text, shown(adView));
        assertEquals("http://advertiser.example/text", AdView.getClickUrl(adView));

        idle(15);
        // After the image cannot be fetched the flipper is expected hidden, while the earlier link
        // is kept.
        assertEquals(View.GONE, AdView.getFlipper(adView).getVisibility());
        assertEquals("http://advertiser.example/text", AdView.getClickUrl(adView));
    }

    @Test
    public void jsonEscapesAreUndone() {
        // The expected string has no tab or carriage return, so \t and \r are expected to be
        // dropped while \n, \" and \\ become their characters.
        assertEquals("a\nb\"c\\d", AdView.unescapeJsonText(null, "a\\nb\\\"c\\\\d\\t\\r"));
    }

    @Test
    public void testModeAsksNoServiceAndAlternatesTwoTestAds() throws Exception {
        setMetaData("ADSTA_TEST_MODE", 1);
        AdView adView = start(TEXT_AD);
        idle(1);
        assertEquals("http://admin.service.example/", AdView.getClickUrl(adView));
        // A copy keeps this ad's pixels for the sameAs checks below, which compare content rather
        // than the object.
        Bitmap first = shown(adView).copy(Bitmap.Config.ARGB_8888, false);
        assertEquals(TEXT_BACKGROUND, first.getPixel(2, 2));

        idle(15);
        assertFalse(shown(adView).sameAs(first));
        idle(15);
        // The third image matches the first: two test ads alternate, and the stub is never asked.
        assertTrue(shown(adView).sameAs(first));
        assertEquals(0, requests().length);
    }

    @Test
    public void tapOpensTheAdsLinkInABrowser() throws Exception {
        AdView adView = start(TEXT_AD);
        // before any ad there is no link to open
        tap(adView);
        assertNull(shadowOf(app).getNextStartedActivity());

        idle(1);
        tap(adView);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://advertiser.example/text", intent.getDataString());
        // The intent carries the ad's link as data with the browsable category.
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    @Test
    public void asksOnlyWhileOnlineAndAttached() throws Exception {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // No active network while the view starts up.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        AdView adView = start(TEXT_AD);
        idle(1);
        assertEquals(0, requests().length);
        assertTrue(ShadowLog.getLogsForTag("adview").stream().anyMatch(log -> log.msg.equals("inactive network!!")));

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Once online again, the next refresh 15 seconds later asks the service.
        idle(15);
        assertEquals(1, requests().length);

        ((ViewGroup) adView.getParent()).removeView(adView);
        // Two whole refresh periods after the view is detached bring no further request.
        idle(30);
        assertEquals(1, requests().length);
    }

    @Test
    public void installationIdIsTheAndroidIdOrAKeptUuid() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        resetInstallationId();
        assertEquals("0123456789abcdef", InstallationId.getInstallationId(app));

        // For this ANDROID_ID value the test expects a generated UUID instead.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        resetInstallationId();
        String id = InstallationId.getInstallationId(app);
        assertTrue(id, id.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
        // The file INSTALLATION in the app's files folder holds exactly the id, with nothing after
        // it.
        assertEquals(id, new String(Files.readAllBytes(new File(app.getFilesDir(), "INSTALLATION").toPath())));
        resetInstallationId();
        // With the cache cleared again the id read back from the file is unchanged.
        assertEquals(id, InstallationId.getInstallationId(app));
    }

    @Test
    public void debugOutputLogsTheRequestAndAnswerOnlyWhenOn() throws Exception {
        AdView adView = start(TEXT_AD);
        idle(1);
        String log = ShadowLog.getLogsForTag("adview").stream().map(item -> item.msg).reduce("", (all, msg) -> all + msg + "\n");
        assertTrue(log, log.contains("http://service.example/s/l/?id=example&ua=Android_app"));
        assertTrue(log, log.contains(TEXT_AD));
        assertTrue(log, log.contains("type=[2], image_url=[], link_url=[http://advertiser.example/text], fulltext=[First line\nsecond line]"));

        ((ViewGroup) adView.getParent()).removeView(adView);
        ShadowLog.clear();
        setMetaData("ADSTA_DEBUG_OUTPUT", 0);
        start(TEXT_AD);
        idle(16);
        // The removed first view made one request; the new one asks at seconds 1 and 16 of
        // idle(16), giving three in all.
        assertEquals(3, requests().length);
        // With ADSTA_DEBUG_OUTPUT at 0 nothing at all is logged under the tag, errors included.
        assertTrue(ShadowLog.getLogsForTag("adview").isEmpty());
    }

    @Test
    public void bitmapCacheDropsItsEldestPast20() {
        BitmapLruCache cache = new BitmapLruCache();
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        // Twenty-one puts, keys 0 to 20, one more than the expected limit of 20.
        for (int i = 0; i <= 20; i++) {
            cache.put("http://service.example/" + i, bitmap);
        }
        assertEquals(20, cache.size());
        // Key 0 went in first and is the one expected to be evicted.
        assertFalse(cache.containsKey("http://service.example/0"));
        assertTrue(cache.containsKey("http://service.example/20"));
    }
}
