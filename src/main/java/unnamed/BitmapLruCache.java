package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class BitmapLruCache extends LinkedHashMap {
    private static final long serialVersionUID = 5496763123086476981L;
    @Override
    protected final boolean removeEldestEntry(Map.Entry eldest) {
        return (size() > 20);
    }
}
