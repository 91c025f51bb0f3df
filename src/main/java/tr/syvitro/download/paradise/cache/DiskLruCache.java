package tr.syvitro.download.paradise.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Disk cache of bitmaps stored as files named "cache_" plus the key. The key-to-path map and both
 * counters are static, so every instance shares them whatever its directory.
 */
public class DiskLruCache {

    private static final String TAG = "DiskLruCache";
    private static final String CACHE_FILENAME_PREFIX = "cache_";
    private static final int MAX_REMOVALS = 10;
    private static final int INITIAL_CAPACITY = 32;
    private static final float LOAD_FACTOR = 0.75f;
    private final File cacheDir;
    private static final int maxCacheItemSize = 64;//hardcoded max 64 items in cache
    private static final long maxCacheByteSize =  1024*1024*10;//hardcoded 10MBs
    private static long cacheSize = 0;
    private static long cacheByteSize = 0;
    /**
     * The access-order flag (true) makes iteration start at the least recently accessed entry,
     * which flushCache takes as the eldest. Compound steps in put, get and containsKey also lock on this map.
     */
    private static Map<String, String> mLinkedHashMap = Collections.synchronizedMap(
            new LinkedHashMap<String, String>(INITIAL_CAPACITY, LOAD_FACTOR, true));
    private final File mCacheDir;
    private Bitmap.CompressFormat mCompressFormat = Bitmap.CompressFormat.JPEG;
    private int mCompressQuality = 70;
    /**
     * Limits clearCache to files carrying the cache prefix, so other files in the same directory
     * stay.
     */
    private static final FilenameFilter cacheFileFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
            return filename.startsWith(CACHE_FILENAME_PREFIX);
        }
    };


    /**
     * mkdir creates only the last directory level, so the parent must already exist.
     */
    public DiskLruCache(File cacheDir, long maxByteSize) {
        if (!cacheDir.exists()) {
            cacheDir.mkdir();
        }
        this.cacheDir = cacheDir;
        this.mCacheDir = cacheDir;
    }

    /**
     * Flushes the disk cache if starting to get too big.
     */
    public static void flushCache() {

        //if too many items remove oldest accessed ones
        if (cacheSize >= maxCacheItemSize || cacheByteSize > maxCacheByteSize) {

            // At most MAX_REMOVALS (10) entries go per call, so the cache can stay over a limit
            // afterwards; the next call removes more.
            for (int i = 0; i < MAX_REMOVALS; i++) {
                // if no more items to remove, stop.
                if (mLinkedHashMap == null) {
                    break;
                }
                if (mLinkedHashMap.size()==0) {
                    break;
                }

                Map.Entry<String, String> eldestEntry = mLinkedHashMap.entrySet().iterator().next();

                File f = new File(eldestEntry.getValue());
                // Size is read before the delete, because length() gives 0 for a file that no
                // longer exists.
                long fileSize = f.length();

                mLinkedHashMap.remove(eldestEntry.getKey());
                f.delete();
                // Recomputed from the map rather than decremented, so it always matches the map.
                cacheSize = mLinkedHashMap.size();

                cacheByteSize -= fileSize;

            }
        }

    }

    /**
     * Checks if item is stored within DiskLruCache.
     */

    public boolean containsKey(String key) {
        // The lock of put and get: flushCache iterates the map and the counters change here.
        synchronized (mLinkedHashMap) {

            boolean contained = false;

            if (cacheDir.isDirectory() && cacheDir.canWrite()) {
                // flushCache checks both limits itself; here it is only triggered on the byte limit
                // and only for a writable directory.
                if (cacheByteSize > maxCacheByteSize) {
                    flushCache();
                }
            }

            // Check if key inside map
            if (mLinkedHashMap.containsKey(key)) {
                contained = true;
            } else {
                // Check file system
                String filePath = createFilePath(mCacheDir, key);

                File file = new File(filePath);
                contained = file.exists();
                if (contained) {

                    //add element to map
                    mLinkedHashMap.put(key, filePath);
                    cacheSize = mLinkedHashMap.size();

                    cacheByteSize += new File(filePath).length();
                }

            }

            return contained;
        }
    }


    /**
     * Builds the file path from the key value and cache directory
     */
    public static String createFilePath(File cacheDir, String key) {
        // "*" is dropped from the key: "a*b" becomes ".../cache_ab", so keys differing only by "*"
        // share one file.
        return cacheDir.getAbsolutePath() + File.separator + CACHE_FILENAME_PREFIX + key.replace("*", "");

    }

    public String createFilePath(String key) {
        // put stores keys with "/" removed ("x/y" becomes "cache_xy"); get and containsKey use the
        // key as given, so they must be passed the stripped form to hit the same entry.
        return createFilePath(mCacheDir, key.replace("/", ""));

    }

    public static File getDiskCacheDir(Context context, String uniqueName) {
        // Use the internal cache dir when media is not mounted and storage is removable,
        // otherwise use the external cache dir
        final String cachePath =
                !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && Utils.isExternalStorageRemovable() ?
                        context.getCacheDir().getPath() :
                        Utils.getExternalCacheDir(context).getPath();
        return new File(cachePath+ File.separator +uniqueName);
    }

    public void clearCache() {
        clearCache(mCacheDir);

    }

    public static void clearCache(Context context, String uniqueName){
        File cacheDir = getDiskCacheDir(context, uniqueName);
        clearCache(cacheDir);
    }

    /**
     * Deletes the cached files, clears the map and resets both counters.
     */
    private static void clearCache(File cacheDir) {
        // listFiles returns null when the directory is missing or not a directory, hence the null
        // check below.
        final File[] files = cacheDir.listFiles(cacheFileFilter);

        //if anything to flush, delete every file inside the cacheDir folder
        if (files != null && files.length != 0) {
            for (int i = 0; i < files.length; i++) {
                files[i].delete();
            }
        }

        //clear map
        mLinkedHashMap.clear();
        cacheSize = 0;
        cacheByteSize = 0;
    }



    /**
     * Put bitmap into the DiskLruCache
     */
    public void put(String key, Bitmap data) {
        String keyP=key.replace("/", "");//preparedkey
           synchronized (mLinkedHashMap) {

            // An existing key is never overwritten; only absent keys are written.
            if (mLinkedHashMap.get(keyP) == null) {
                try {
                    // Makes room before the new file is added.
                    flushCache();
                    String filePath = createFilePath(mCacheDir, keyP);//prepared key
                    // Only a successful compress is recorded; a failed write leaves the map and
                    // counters unchanged and its partial file is deleted, so get never decodes it.
                    if (writeBitmapToFile(data, filePath)) {
                        mLinkedHashMap.put(keyP,filePath);
                        cacheSize = mLinkedHashMap.size();
                        cacheByteSize += new File(filePath).length();
                    } else {
                        new File(filePath).delete();
                    }
                } catch (final FileNotFoundException e) {
                } catch (final IOException e) {
                    new File(createFilePath(mCacheDir, keyP)).delete();
                } catch (Exception ioe){
                }
            }
        }
    }


    /**
     * Get Bitmap from its key
     */
    public Bitmap get(String key) {
          Bitmap bitmap = null;
        synchronized (mLinkedHashMap) {
            final String file = mLinkedHashMap.get(key);
            if (file != null) {
                try{
                // OutOfMemoryError is caught so an oversized image yields null instead of ending
                // the process.
                bitmap = BitmapFactory.decodeFile(file);
                } catch(OutOfMemoryError e){e.printStackTrace();}
            } else{
                final String existingFile = createFilePath(mCacheDir, key);
                if (new File(existingFile).exists()){
                    // Put first, so the entry becomes the most recently accessed.
                    mLinkedHashMap.put(key, existingFile); //update first
                    cacheSize = mLinkedHashMap.size();
                    cacheByteSize += new File(existingFile).length();
                    try{
                        bitmap = BitmapFactory.decodeFile(existingFile);
                    } catch(OutOfMemoryError e){e.printStackTrace();}
                }
            }
             return bitmap;
         }

    }

    /**
     * Compresses the bitmap into the given file.
     */
    private boolean writeBitmapToFile(Bitmap data, String filePath) throws IOException, FileNotFoundException {
        OutputStream out = null;
        try {
            // Closed in finally so the file handle is released even when compress throws.
            out = new BufferedOutputStream(new FileOutputStream(filePath), 10240); //10kb buffer
            return data.compress(mCompressFormat, mCompressQuality, out);
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }


    /**
     * Change the type of compression when the cached Bitmaps are stored
     */
    public void setCompressParams(Bitmap.CompressFormat compressFormat, int quality) {
        // Takes effect for later put calls only; quality is the 0–100 value Bitmap.compress
        // expects.
        mCompressFormat = compressFormat;
        mCompressQuality = quality;
    }


}
