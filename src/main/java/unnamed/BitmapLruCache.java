/*
 * Keeps at most 20 bitmaps keyed by URL, and drops the least recently read entry when a put raises
 * the size to 21.
 */
package unnamed;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;
import java.util.Map;

public final class BitmapLruCache extends LinkedHashMap<String, Bitmap> {
    private static final long serialVersionUID = 5496763123086476981L;
    public BitmapLruCache() {
        super(16, 0.75f, true); // 読み出した順に並べ、最も長く使われていないものから捨てる
    }
    @Override
    protected final boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
        return (size() > 20);
    }
}
