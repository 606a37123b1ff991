package com.bribefen.adsta;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;

import unnamed.AdRefresher;
import unnamed.BitmapLruCache;
import unnamed.InstallationId;

/**
 * 広告ビュー
 */
public class AdView extends RelativeLayout {
    // -----------------------------------------------
    // members
    private boolean debugOutput = false; // デバッグ用ログ出力フラグ
    private boolean testMode = false; // テストモードフラグ

    private int imageAlpha = 0x100; // 画像の透明度
    private int refreshInterval = 15; // 広告の表示間隔（秒）

    private ConnectivityManager connectivityManager; // 通信接続状況チェック用
    private Handler handler; // バナー表示チェック用
    private ViewFlipper flipper; // バナー表示用
    private Bitmap textBackground; // テキスト広告の下地画像
    private Paint paint; // テキスト用ペイント

    private String mediaId = "test"; // 媒体ID
    private String slotId = "1"; // 広告枠ID
    private String deviceId = "test"; // デバイスID
    private String carrierCode = "test"; // 回線業者コード
    private String clickUrl = ""; // クリック先URL
    private String ipAddress = ""; // 端末のIPアドレス
    private Bitmap[] imageBitmaps = new Bitmap[2]; // 広告の表示に使う画像の配列

    private Runnable refreshRunnable = new AdRefresher(this); // 広告画像リロード用タスク


    private static BitmapLruCache bitmapCache = new BitmapLruCache(); // ビットマップのキャッシュ
    private static HandlerThread refreshThread = new HandlerThread("adview"); // 広告取得用スレッド（通信はUIスレッドの外で行う）
    static {
        refreshThread.start();
    }
    private int rotationIndex = 0; // ローテーションのインデックス


    // -----------------------------------------------
    // constructor
    public AdView(Context context) {
        super(context);
        initialize(context);
    }
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }
    public AdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }


    // -----------------------------------------------
    // initializer
    private void initialize(Context context) {
        // Manifest.xmlの設定取得
        try {
            // 媒体ID、透明度
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = (info.metaData != null) ? info.metaData : Bundle.EMPTY; // 設定がなければ既定値
            this.mediaId = metaData.getString("ADSTA_MEDIA_ID");
            if (this.mediaId == null) {
                this.mediaId = "test";
            }
            this.slotId = String.valueOf(metaData.getInt("ADSTA_SLOT_ID", 1));
            this.imageAlpha = metaData.getInt("ADSTA_IMAGE_ALPHA", 0xFF);
            if (this.imageAlpha < 0xFF * 0.5) {
                this.imageAlpha = 0xFF;
            }
            this.debugOutput = (metaData.getInt("ADSTA_DEBUG_OUTPUT", 0) != 0);
            this.testMode = (metaData.getInt("ADSTA_TEST_MODE", 0) != 0);

            // 回線業者コードは国コード（3桁）+回線事業者コード（2桁）
            Configuration config = this.getContext().getResources().getConfiguration();
            // MCC = 国コード: Integer 
            // MNC = 回線事業者コード: Integer 
            this.carrierCode = String.format("%03d%02d", config.mcc, config.mnc);

            // ネットワーク接続状態確認用
            this.connectivityManager = (ConnectivityManager) this.getContext().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        } catch (Exception e) {}

        // デバイスID、IPアドレス
        try {
            this.deviceId = InstallationId.getInstallationId(context);
            this.ipAddress = getLocalIpAddress();
        } catch (Exception e) {}

        // 画面サイズの取得
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int shortSide = Math.min(display.getWidth(), display.getHeight());
        int bannerHeight = (int) (48L * shortSide / 320L);

        // ビューフリッパーの構築
        this.handler = new Handler(refreshThread.getLooper());
        this.flipper = new ViewFlipper(context);
        this.flipper.setVisibility(View.GONE);
        this.addView(this.flipper, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // アニメーションを適用
        this.flipper.setInAnimation(context, android.R.anim.fade_in);
        this.flipper.setOutAnimation(context, android.R.anim.fade_out);

        // フリッパーに画像を設定する
        Bitmap viewContent;
        ImageView imageView;
        viewContent = Bitmap.createBitmap(0x01, 0x01, Bitmap.Config.ARGB_4444);
        imageView = new ImageView(context);
        imageView.setImageBitmap(viewContent);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setAlpha(this.imageAlpha);
        imageView.setMinimumHeight(bannerHeight);
        this.flipper.addView(imageView, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        this.imageBitmaps[0] = viewContent;

        viewContent = Bitmap.createBitmap(0x01, 0x01, Bitmap.Config.ARGB_4444);
        imageView = new ImageView(context);
        imageView.setImageBitmap(viewContent);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setAlpha(this.imageAlpha);
        imageView.setMinimumHeight(bannerHeight);
        this.flipper.addView(imageView, 1, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        this.imageBitmaps[1] = viewContent;

        // テキスト系の初期化
        this.paint = new Paint();
        this.paint.setColor(Color.WHITE);
        this.paint.setAntiAlias(true);
        this.paint.setTextSize(15.0f);
    }


    // -----------------------------------------------
    // additional methods
    /**
     * 広告の画像をダウンロードする
     */
    private Bitmap downloadBitmap(String strUrl) {
        try {
            Bitmap bitmap;

            if (bitmapCache.containsKey(strUrl)) {
                this.logDebug("use cache:" + strUrl);
                bitmap = bitmapCache.get(strUrl);
            } else {
                URL url = new URL(strUrl);
                URLConnection conn = url.openConnection();

                // 接続タイムアウト、読み取りタイムアウトを設定
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(10000);

                try (InputStream is = conn.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(is);
                }

                if (bitmap != null) {
                    bitmapCache.put(strUrl, bitmap);
                    this.logDebug("set cache(" + bitmapCache.size() + "):" + strUrl);
                }
            }

            return bitmap;
        } catch (Exception e) {
            this.logException(e);

            return null;
        }
    }


    /**
     * テキストをダウンロードする
     */
    private String downloadText(String strUrl) {
        try {
            URL url = new URL(strUrl);
            URLConnection conn = url.openConnection();

            // 接続タイムアウト、読み取りタイムアウトを設定
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);

            try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                StringBuffer sb = new StringBuffer();

                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                    sb.append("\n");
                }

                return sb.toString();
            }
        } catch (Exception e) {
            this.logException(e);

            return null;
        }
    }


    /**
     * ネットワーク接続の有無を判定
     */
    private boolean isNetworkConnected() {
        try {
            if (this.connectivityManager == null) {
                return false;
            }
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo == null) {
                return false;
            }

            return networkInfo.isConnected();
        } catch (Exception e) {
            return true;
        }
    }


    // -----------------------------------------------
    // overrides
    /**
     * ウィンドウへの接続
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // ウィンドウ表示になったタイミングで
        // いくつかの処理を実行する
        this.handler.removeCallbacks(this.refreshRunnable);
        this.handler.postDelayed(this.refreshRunnable, 500);
    }


    /**
     * ウィンドウから切り離し
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        this.handler.removeCallbacks(this.refreshRunnable);
    }


    /**
     * タッチイベントの捕捉
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP && this.clickUrl.length() > 0) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.clickUrl));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            this.getContext().startActivity(intent);
            return true;
        }

        return super.onTouchEvent(event);
    }


    // -----------------------------------------------
    // other methods
    /**
     * 端末のIPアドレスを取得する
     */
    private String getLocalIpAddress(){
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress address = enumIpAddr.nextElement();
                    if (!address.isLoopbackAddress() && !address.isAnyLocalAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            this.logException(e);
        }

        return "127.0.0.1";
    }


    /**
     * デバッグメッセージの出力
     */
    private void logDebug(String msg) {
        if (this.debugOutput && msg != null) {
            Log.d("adview", msg);
        }
    }


    /**
     * 例外のログを吐く
     */
    private void logException(Throwable e) {
        if (this.debugOutput && e != null) {
            e.printStackTrace();
        }
    }


    // -----------------------------------------------
    // Accessors
    /** @see AdView#isNetworkConnected() */
    public static boolean checkNetwork(AdView view) { return view.isNetworkConnected(); }

    /** @see AdView#mediaId */
    public static String getMediaId(AdView view) { return view.mediaId; }

    /** @see AdView#carrierCode */
    public static String getCarrierCode(AdView view) { return view.carrierCode; }

    /** @see AdView#ipAddress */
    public static String getIpAddress(AdView view) { return view.ipAddress; }

    /** @see AdView#slotId */
    public static String getSlotId(AdView view) { return view.slotId; }

    /** @see AdView#deviceId */
    public static String getDeviceId(AdView view) { return view.deviceId; }

    /** @see AdView#testMode */
    public static boolean isTestMode(AdView view) { return view.testMode; }

    /** @see AdView#rotationIndex */
    public static int getRotationIndex(AdView view) { return view.rotationIndex; }

    /** @see AdView#rotationIndex */
    public static void setRotationIndex(AdView view, int rotationIndex) { view.rotationIndex = rotationIndex; }

    /** @see AdView#downloadText(String) */
    public static String fetchText(AdView view, String strUrl) { return view.downloadText(strUrl); }

    /** @see AdView#logDebug(String) */
    public static void logDebugMessage(AdView view, String msg) { view.logDebug(msg); }

    /** @see AdView#logException(Throwable) */
    public static void logExceptionOf(AdView view, Throwable e) { view.logException(e); }

    /** 
     * JSONテキストのアンエスケープ
     */
    public static String unescapeJsonText(AdView view, String text) {
        return text
                .replaceAll("\\\\\\\\", "\u0000") // エスケープされた \ は最後に戻す
                .replaceAll("\\\\b", "")
                .replaceAll("\\\\f", "")
                .replaceAll("\\\\n", "\n")
                .replaceAll("\\\\r", "")
                .replaceAll("\\\\t", "")
                .replaceAll("\\\\\"", "\"")
                .replace("\u0000", "\\");
    }

    /** @see AdView#clickUrl */
    public static String getClickUrl(AdView view) { return view.clickUrl; }

    /** 
     * テキスト下地用画像のロード
     */
    public static void loadTextBackground(AdView view) {
        if (view.textBackground == null) {
            view.textBackground = view.downloadBitmap("http://service.example/htdocs/image/txt_bg.gif");
        }
    }

    /** @see AdView#textBackground */
    public static Bitmap getTextBackground(AdView view) { return view.textBackground; }

    /** @see AdView#paint */
    public static Paint getPaint(AdView view) { return view.paint; }

    /** @see AdView#downloadBitmap(String) */
    public static Bitmap fetchBitmap(AdView view, String strUrl) { return view.downloadBitmap(strUrl); }

    /** @see AdView#flipper */
    public static ViewFlipper getFlipper(AdView view) { return view.flipper; }

    /** @see AdView#imageBitmaps */
    public static Bitmap[] getImageBitmaps(AdView view) { return view.imageBitmaps; }

    /** @see AdView#clickUrl */
    public static void setClickUrl(AdView view, String url) { view.clickUrl = url; }

    /** @see AdView#handler */
    public static Handler getHandler(AdView view) { return view.handler; }

    /** @see AdView#refreshRunnable */
    public static Runnable getRefreshRunnable(AdView view) { return view.refreshRunnable; }

    /** @see AdView#refreshInterval */
    public static int getRefreshInterval(AdView view) { return view.refreshInterval; }
}
