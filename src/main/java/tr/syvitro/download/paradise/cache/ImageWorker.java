package tr.syvitro.download.paradise.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.WeakReference;

import tr.syvitro.download.paradise.DownloaderApplication;

/**
 * Loads images by URL into ImageViews: from the ImageCache when there, otherwise in the background
 * through DownloaderApplication.downloadFile. The view's tag holds the URL it wants, so a recycled
 * view does not get the picture of an earlier row.
 */
public class ImageWorker {

    private static final int FADE_IN_TIME = 200;

    private final Context mContext;
    private ImageCache mImageCache;
    private boolean mFadeInBitmap = true;

    public ImageWorker(Context context) {
        mContext = context;
    }

    public void setImageCache(ImageCache imageCache) {
        mImageCache = imageCache;
    }

    /**
     * Read when a downloaded bitmap is shown; cached bitmaps are shown at once without fading.
     */
    public void setImageFadeIn(boolean fadeIn) {
        mFadeInBitmap = fadeIn;
    }

    public void loadImage(String url, ImageView imageView) {
        if (url == null || url.length() == 0) {
            imageView.setTag(null);
            imageView.setImageDrawable(null);
            return;
        }

        Bitmap bitmap = null;
        if (mImageCache != null) {
            bitmap = mImageCache.getBitmapFromMemCache(url);
            if (bitmap == null) {
                bitmap = mImageCache.getBitmapFromDiskCache(url);
            }
        }
        if (bitmap != null) {
            imageView.setTag(url);
            imageView.setImageBitmap(bitmap);
            return;
        }

        // A load for this URL is already running for this view.
        if (url.equals(imageView.getTag())) {
            return;
        }
        imageView.setTag(url);
        imageView.setImageDrawable(null);
        new BitmapWorkerTask(imageView, url).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void setImageBitmap(ImageView imageView, Bitmap bitmap) {
        if (mFadeInBitmap) {
            final TransitionDrawable td = new TransitionDrawable(new Drawable[] {
                    new ColorDrawable(Color.TRANSPARENT),
                    new BitmapDrawable(mContext.getResources(), bitmap) });
            imageView.setImageDrawable(td);
            td.startTransition(FADE_IN_TIME);
        } else {
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Downloads, decodes and caches one image, then shows it if the view still wants its URL.
     */
    private class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
        private final WeakReference<ImageView> imageViewReference;
        private final String url;

        BitmapWorkerTask(ImageView imageView, String url) {
            this.imageViewReference = new WeakReference<ImageView>(imageView);
            this.url = url;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap bitmap = null;
            File file = DownloaderApplication.downloadFile(mContext, url);
            if (file != null) {
                bitmap = BitmapFactory.decodeFile(file.getPath());
            }
            if (bitmap != null && mImageCache != null) {
                mImageCache.addBitmapToCache(url, bitmap);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            final ImageView imageView = imageViewReference.get();
            if (imageView == null || !url.equals(imageView.getTag())) {
                return;
            }
            if (bitmap != null) {
                setImageBitmap(imageView, bitmap);
            } else {
                // Failed: a later loadImage of this URL tries again.
                imageView.setTag(null);
            }
        }
    }
}
