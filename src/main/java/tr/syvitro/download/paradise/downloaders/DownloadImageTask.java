/*
 * Loads a cover image for a song in the background and shows and keeps it. doInBackground fetches
 * the page at the given URL with Jsoup, takes the src of the img inside the elements whose class
 * is "CDcover185", then downloads and decodes that image. Both network steps retry on failure and
 * share one error counter capped at 10. onPostExecute runs on the UI thread: it makes
 * PreviewDialog.mIcon visible, shows the bitmap in the given ImageView and, when there is one,
 * saves it as a JPEG named after songDetails in the images folder, setting a flag on
 * SearchExternalFragment.
 */
package tr.syvitro.download.paradise.downloaders;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import tr.syvitro.download.paradise.visual.PreviewDialog;
import tr.syvitro.download.paradise.visual.SearchExternalFragment;

public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    private ImageView bmImage;
    private Exception exception=null;
    private FileOutputStream fos;
    private String songDetails;
    private String imageUrl;
    private boolean isError = false;
    private int nrOfErrors = 0;
    /**
     * Relative to the external storage root; DownloadSong looks for its cover images under the
     * same path.
     */
    private static final String imageLocation = "/Music/Music Download Paradise Pro/images/";

    public DownloadImageTask(ImageView bmImage, String songDetails) {
        this.bmImage = bmImage;
        this.songDetails = songDetails;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {

        // Only the first argument is used, and it is the page address, not the image address.
        String urldisplay = urls[0];
        Bitmap mIcon11 = null;

        File imagesDirectory = new File(Environment.getExternalStorageDirectory()
                + imageLocation);
        imagesDirectory.mkdirs();

        if(urldisplay!=null) {
            // Repeats the page fetch while it throws IOException, sharing nrOfErrors with the image
            // download below; after the last failure the image URL is left empty.
            do {
                try {
                    isError = false;
                    Document docImg = null;
                    docImg = Jsoup.connect(urldisplay).userAgent("Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/535.21 (KHTML, like Gecko) Chrome/19.0.1042.0 Safari/535.21")
                            .timeout(10000)
                            .get();
                    Elements albumImage = docImg.getElementsByAttributeValue("class",
                            "CDcover185");
                    // When several elements match, the last one's src wins; with no match imageUrl
                    // keeps its earlier value, which is null on the first run.
                    for (Element e : albumImage) {
                        imageUrl = e.select("img").attr("src");
                    }
                    if(imageUrl==null){
                        imageUrl= "";
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    nrOfErrors++;
                    isError=true;
                    imageUrl= "";
                }
            }while (isError&&nrOfErrors<10);
        }else{
            imageUrl= "";
        }
        // nrOfErrors is never reset, so the failures of both loops count toward the limit of 10;
        // this loop still makes at least one attempt.
        do {

            try {
                isError =false;
                // An empty imageUrl makes the URL constructor throw, which counts as an error. For
                // example, ten page failures leave nrOfErrors at 10, so this loop tries once,
                // fails and returns null.
                InputStream in = new URL(imageUrl).openStream();
                // A stream that cannot be decoded yields null without an exception, which ends the
                // loop with a null result.
                mIcon11 = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                nrOfErrors++;
                isError =true;
                Log.e("Error", e.getMessage());
                exception = e;
                e.printStackTrace();
            }
        }while (isError&&nrOfErrors<10);
        return mIcon11;

    }



    @Override
    protected void onPostExecute(Bitmap result) {
        Log.i("imgUrl", imageUrl);
        PreviewDialog.mIcon.setVisibility(View.VISIBLE);
        // A null result clears the ImageView, and nothing is saved.
        bmImage.setImageBitmap(result);
        if (result != null) {
            saveImageToSD(result);
        }
    }

    private void saveImageToSD(Bitmap image) {
        try {
            Log.i("downloadImage", "intra");
            File imagesDirectory = new File(Environment.getExternalStorageDirectory()
                    + imageLocation);
            imagesDirectory.mkdirs();

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The whole JPEG is built in memory at quality 100 before any file is touched.
            image.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

            File f = new File(Environment.getExternalStorageDirectory()
                    + imageLocation
                    + songDetails + ".jpg");
            // songDetails becomes part of the path, so the file is only written when its canonical
            // path stays inside the images folder.
            if (!isInsideDirectory(imagesDirectory, f)) {
                return;
            }
            try {
                f.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                // write the bytes in file
                fos = new FileOutputStream(f);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            try {
                fos.write(bytes.toByteArray());
                // Set only after the bytes are written.
                SearchExternalFragment.isImageCharged = true;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                fos.close();
            }
        }catch(Exception e){

        }
    }

    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        // The trailing separator keeps a sibling folder such as ".../images2/x.jpg" from passing
        // the check for ".../images".
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }
}
