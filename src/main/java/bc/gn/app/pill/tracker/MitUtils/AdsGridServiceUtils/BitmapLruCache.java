package bc.gn.app.pill.tracker.MitUtils.AdsGridServiceUtils;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * The limit and each entry's size are both in kilobytes, so the two must stay in the same unit.
 */
public class BitmapLruCache extends LruCache<String, Bitmap>
                            implements ImageLoader.ImageCache {

    public BitmapLruCache() {
        this(defaultCacheSize());
    }

    public BitmapLruCache(int sizeInKiloBytes) {
        super(sizeInKiloBytes);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        return getBitmapSize(key, value);
    }

    // Default cache size will be 1/8th of the available app memory.
    public static int defaultCacheSize() {
        // For example, a 256 MB heap is 262144 KB, so the cache holds 32768 KB.
        final int maxMemory = (int)(Runtime.getRuntime().maxMemory() / 1024);
        return maxMemory /8;
    }

    // Measure the size in kilobytes of the bitmap to be cached
    protected int getBitmapSize(String key, Bitmap bitmap) {
        // Integer division: a 100x100 ARGB_8888 bitmap has 400 row bytes times 100, or 40000
        // bytes, which counts as 39 KB. Anything under 1 KB counts as 0.
        return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }
}
