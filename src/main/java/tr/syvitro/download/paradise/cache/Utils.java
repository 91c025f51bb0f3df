package tr.syvitro.download.paradise.cache;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;

/**
 * Small helpers for the caches: the connection workaround of old platforms and the cache folders.
 */
public class Utils {

    /**
     * Connection reuse was broken before Froyo (API 8), so keep-alive is switched off there only.
     */
    public static void disableConnectionReuseIfNecessary() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    public static boolean isExternalStorageRemovable() {
        return Environment.isExternalStorageRemovable();
    }

    /**
     * The external cache folder, or the internal one when there is no external storage.
     */
    public static File getExternalCacheDir(Context context) {
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return dir;
    }
}
