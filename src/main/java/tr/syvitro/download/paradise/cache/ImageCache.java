package tr.syvitro.download.paradise.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import java.io.File;

/**
 * Bitmaps by URL: a memory cache over a DiskLruCache. The disk keys are the URLs with "/" removed,
 * the form DiskLruCache.put stores them in.
 */
public class ImageCache {

    private static final int MEMORY_CACHE_SIZE = 1024 * 1024 * 5; // 5MB
    private static final long DISK_CACHE_SIZE = 1024 * 1024 * 10; // 10MB

    private final LruCache<String, Bitmap> mMemoryCache;
    private final DiskLruCache mDiskCache;

    private ImageCache(Context context, String uniqueName) {
        File diskCacheDir = DiskLruCache.getDiskCacheDir(context, uniqueName);
        // DiskLruCache creates only the last folder level.
        diskCacheDir.getParentFile().mkdirs();
        mDiskCache = new DiskLruCache(diskCacheDir, DISK_CACHE_SIZE);
        mMemoryCache = new LruCache<String, Bitmap>(MEMORY_CACHE_SIZE) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };
    }

    /**
     * Opens the cache in the folder uniqueName of the disk cache dir; files already there are
     * found again.
     */
    public static ImageCache findOrCreateCache(Context context, String uniqueName) {
        return new ImageCache(context, uniqueName);
    }

    public void addBitmapToCache(String url, Bitmap bitmap) {
        if (url == null || bitmap == null) {
            return;
        }
        if (mMemoryCache.get(url) == null) {
            mMemoryCache.put(url, bitmap);
        }
        mDiskCache.put(url, bitmap);
    }

    public Bitmap getBitmapFromMemCache(String url) {
        return mMemoryCache.get(url);
    }

    /**
     * Reads the bitmap from disk and keeps it in memory for the next call.
     */
    public Bitmap getBitmapFromDiskCache(String url) {
        Bitmap bitmap = mDiskCache.get(url.replace("/", ""));
        if (bitmap != null) {
            mMemoryCache.put(url, bitmap);
        }
        return bitmap;
    }
}
