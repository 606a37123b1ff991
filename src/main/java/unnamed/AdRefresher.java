/*
 * Runs on the view's refresh handler thread: it fetches one ad description, renders it into a
 * bitmap, hands that bitmap to the UI thread, then posts itself again after the view's refresh
 * interval. Each run checks connectivity, builds the request URL from the view's settings, and
 * parses the reply by splitting it into type, image URL, link URL and text. In test mode it uses
 * two fixed replies in rotation instead of calling the API. It builds a bitmap for type 1, 2 or 5.
 * The swap into the flipper happens inside post, so views are only touched on the UI thread.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.bribefen.adsta.AdView;

public final class AdRefresher implements Runnable {
    /**
     * 広告ビュー
     */
    private AdView adView;

    /**
     * コンストラクタ。
     * @param adView 広告ビュー
     */
    public AdRefresher(AdView adView) {
        this.adView = adView;
    }

    @Override
    public final void run() {
        // When offline the fetch is skipped, but the run still falls through to the reschedule at
        // the end.
        if (AdView.checkNetwork(this.adView)) {
            try {
                // The placeholders are filled in order with the media ID, the fixed "Android_app",
                // the carrier code, the URI-encoded IP, the slot and the device ID; only the IP is
                // encoded.
                String apiUrlFormat = "http://service.example/s/l/"
                        + "?id=%s"
                        + "&ua=%s"
                        + "&url=%s"
                        + "&ip=%s"
                        + "&enc=utf8"
                        + "&slot=%s"
                        + "&uid=%s";

                String apiUrl = String.format(
                        apiUrlFormat, AdView.getMediaId(this.adView),
                        "Android_app", AdView.getCarrierCode(this.adView),
                        Uri.encode(AdView.getIpAddress(this.adView)),
                        AdView.getSlotId(this.adView),
                        AdView.getDeviceId(this.adView));

                // These defaults survive any parse failure; type 0 reaches the default branch, so
                // no bitmap is built and the flipper stays visible with its current image.
                int type = 0;
                String imageUrl = "", linkUrl = "", fullText = "";

                try {
                    String apiResponse;
                    if (AdView.isTestMode(this.adView)) {
                        // テストモードはAPIを叩かない
                        String[] testApiResponses = new String[] {
                                "{\"type\": 2, \"image_url\": \"\", \"link_url\": \"http://admin.service.example/\", \"text\": \"[TEST]ここに広告が表示されます\"}",
                                "{\"type\": 2, \"image_url\": \"\", \"link_url\": \"http://admin.service.example/\", \"text\": \"[TEST]クリックするとブラウザーが\n開きます\"}"
                        };

                        // The index goes up on every test run, so rotation % 2 alternates the
                        // replies; for example, index 3 gives 3 % 2 = 1, the second reply.
                        int rotation = AdView.getRotationIndex(this.adView);
                        AdView.setRotationIndex(this.adView, rotation + 1);

                        apiResponse = testApiResponses[rotation % testApiResponses.length];
                    } else {
                        // fetchText returns null on failure; the split below then throws, and the
                        // catch leaves the defaults in place.
                        apiResponse = AdView.fetchText(this.adView, apiUrl);
                    }

                    AdView.logDebugMessage(this.adView, apiUrl);
                    AdView.logDebugMessage(this.adView, apiResponse);

                    // 簡易的な JSON 解析
                    for (String field : apiResponse.split(", \"", 10)) {
                        // ダブルクォーテーションと中括弧を削る
                        field = field.replaceAll("[{}\"]", "").trim();

                        // コロンと空白の後ろを値として取り出す
                        String value = (field.indexOf(':') + 2 < field.length()) ? field
                                .substring(field.indexOf(':') + 2) : "";

                        // By now a piece such as "type": 2 has become type: 2, and the value is
                        // taken from two characters past the first colon, giving 2; for link_url
                        // the first colon ends the key, so the http colon stays in the value.
                        AdView.logDebugMessage(this.adView, value);

                        // Keys are matched by prefix; a non-numeric type makes parseInt throw, and
                        // fields already read keep their values.
                        if (field.startsWith("type")) {
                            // タイプ：1 画像、2 テキスト、5 画像と文字の両方
                            type = Integer.parseInt(value);
                        } else if (field.startsWith("image_url")) {
                            // 画像URL
                            imageUrl = value;
                        } else if (field.startsWith("link_url")) {
                            // クリック先URL
                            linkUrl = value;
                        } else if (field.startsWith("text")) {
                            // 広告テキスト
                            fullText = AdView.unescapeJsonText(this.adView, value);
                        }
                    }

                    AdView.logDebugMessage(this.adView, String.format(
                            "type=[%d], image_url=[%s], link_url=[%s], fulltext=[%s]",
                            type, imageUrl, linkUrl,
                            fullText));
                } catch (Exception e) {
                    // Values assigned before the failing step are kept, so a partly parsed reply
                    // can still be rendered.
                    AdView.logDebugMessage(this.adView, "JSON parse error!!");
                    AdView.logExceptionOf(this.adView, e);
                }

                // Stays null for unknown types, missing images or a missing background; the UI
                // step then hides the flipper for any type above 0.
                Bitmap displayBitmap = null;
                switch (type) {
                    case 1:
                        Bitmap bitmap = AdView.fetchBitmap(this.adView, imageUrl);
                        if (bitmap != null) {
                            // A mutable copy is shown, so the cached bitmap is never the one
                            // recycled later when this child is replaced.
                            displayBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                        }
                        break;
                    case 2:
                        // The background is downloaded once per view and kept; if the download
                        // fails it stays null and is tried again on the next run.
                        AdView.loadTextBackground(this.adView);
                        if (AdView.getTextBackground(this.adView) != null) {
                            // 元画像をコピーする（ロードした画像はキャッシュなので弄らない)
                            displayBitmap = AdView.getTextBackground(this.adView)
                                    .copy(Bitmap.Config.ARGB_8888, true);
                            if (displayBitmap != null) {
                                Canvas canvas = new Canvas(displayBitmap);

                                String[] texts = fullText.split("\n");

                                // The text starts at x=24, and the baseline is set to minus the
                                // ascent so the glyph tops sit at y=0, plus 12 when there is only
                                // one line. If the ascent were -14, a single line sits at y=26,
                                // and two lines sit at 14 and 31.
                                canvas.drawText(texts[0], 24.0f, -AdView.getPaint(this.adView)
                                        .getFontMetrics().ascent + ((texts.length > 1) ? 0 : 12), AdView
                                        .getPaint(this.adView));
                                if (texts.length > 1) {
                                    canvas.drawText(texts[1], 24.0f, 17.0f
                                            - AdView.getPaint(this.adView).getFontMetrics().ascent, AdView
                                            .getPaint(this.adView));
                                }
                            }
                        }
                        break;
                    case 5:
                        AdView.loadTextBackground(this.adView);
                        if (AdView.getTextBackground(this.adView) != null) {
                            // 元画像をコピーする（ロードした画像はキャッシュなので弄らない)
                            displayBitmap = AdView.getTextBackground(this.adView)
                                    .copy(Bitmap.Config.ARGB_8888, true);

                            // Type 5 draws the image at (4,4) and moves the text to x=48; if
                            // either bitmap is missing, displayBitmap is cleared so nothing is
                            // shown.
                            Bitmap imageBitmap = AdView.fetchBitmap(this.adView, imageUrl);

                            if (imageBitmap != null && displayBitmap != null) {
                                Canvas canvas = new Canvas(displayBitmap);

                                canvas.drawBitmap(imageBitmap, 4.0f, 4.0f, null);

                                String[] texts = fullText.split("\n");

                                canvas.drawText(texts[0], 48.0f, -AdView.getPaint(this.adView)
                                        .getFontMetrics().ascent + ((texts.length > 1) ? 0 : 12), AdView
                                        .getPaint(this.adView));
                                if (texts.length > 1) {
                                    canvas.drawText(texts[1], 48.0f, 17.0f
                                            - AdView.getPaint(this.adView).getFontMetrics().ascent, AdView
                                            .getPaint(this.adView));
                                }
                            } else {
                                displayBitmap = null;
                            }
                        }
                        break;
                    default:
                        // なにもしない
                        break;
                }

                // 取得できた広告画像を表示（ビューはUIスレッドで触る）
                final Bitmap adBitmap = displayBitmap;
                // Copied into finals so the lambda posted below can capture them.
                final int adType = type;
                final String adLinkUrl = linkUrl;
                // Visibility becomes GONE only when a real ad type (above 0) produced no bitmap;
                // type 0 or a rendered ad leaves it VISIBLE.
                this.adView.post(() -> {
                    if (adBitmap != null) {
                        // 子ビューを取得
                        int index = 1 - AdView.getFlipper(this.adView).getDisplayedChild();
                        ImageView imageView = (ImageView) AdView.getFlipper(this.adView).getChildAt(
                                index);

                        // 画像のリソースを再生成
                        imageView.setImageBitmap(adBitmap);
                        // imageBitmaps tracks the bitmap each child holds (at first the 1x1
                        // placeholders), so the replaced one is recycled only after the ImageView
                        // has the new one.
                        AdView.getImageBitmaps(this.adView)[index].recycle();
                        AdView.getImageBitmaps(this.adView)[index] = adBitmap;

                        // 次の画像へ
                        AdView.getFlipper(this.adView).showNext();

                        // クリックリンク先を設定
                        AdView.setClickUrl(this.adView, adLinkUrl);
                    }

                    // 広告が取得できた時のみウィンドウを表示
                    AdView.getFlipper(this.adView)
                            .setVisibility((adBitmap == null && adType > 0) ? View.GONE : View.VISIBLE);
                });
            } catch (OutOfMemoryError oom) {
                // メモリ不足時は何もしない
            }
        } else {
            // No ad is requested, and the flipper keeps its current state until a later run finds
            // a network.
            AdView.logDebugMessage(this.adView, "inactive network!!");
        }

        // 指定時間後に再度実行
        AdView.getHandler(this.adView).postDelayed(AdView.getRefreshRunnable(this.adView),
                AdView.getRefreshInterval(this.adView) * 1000);
    }
}
