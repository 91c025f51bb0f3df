/*
 * Downloads one song over HTTP into the app's save folder, reports progress through a notification
 * and local broadcasts under EVENT_NAME, and records the outcome in the playlist database. Calls
 * must follow an order: the constructor registers or updates the song's database row, posts the
 * notification, broadcasts a list refresh and starts ParseXiamiSongLocation with itself as the
 * callback. That parser then calls parsedDirectory, which executes this task. doInBackground picks
 * a free file name and streams the body to disk. onPostExecute marks the row finished or failed,
 * asks the media scanner to index the file, and on success writes ID3 title, album, artist and a
 * cover into the file.
 */
package tr.syvitro.download.paradise.downloaders;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import org.cmc.music.common.ID3WriteException;
import org.cmc.music.metadata.IMusicMetadata;
import org.cmc.music.metadata.ImageData;
import org.cmc.music.metadata.MusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;
import org.cmc.music.myid3.MyID3;

import tr.syvitro.download.paradise.DownloaderApplication;
import tr.syvitro.download.paradise.PlaylistDatabaseController;
import tr.syvitro.download.paradise.R;
import tr.syvitro.download.paradise.utils.FinishedParsingSongDirectory;
import tr.syvitro.download.paradise.utils.Song;
import tr.syvitro.download.paradise.visual.DownloadsActivity;
import tr.syvitro.download.paradise.visual.SearchExternalFragment;

public class DownloadSong extends AsyncTask<Void, Integer, Void> implements FinishedParsingSongDirectory {

    Song song;
    /**
     * Chosen in doInBackground, and read later by onPostExecute and changeSong.
     */
    File file;
    int currentProgress;
    String Tag = DownloadSong.class.getSimpleName();
    MediaScannerConnection mediaScanner;
    /**
     * Set only after the whole body is written and the stream is closed; both the cleanup in the
     * finally block and onPostExecute rely on it.
     */
    boolean downloadSuccess = false;
    long rowId;
    Context mContext;
    /**
     * Used as the notification id and as the PendingIntent request code, so every instance shares
     * and replaces one notification.
     */
    int notificationNumber = 23;
    /**
     * Base name of the cover JPEG that changeSong looks for in the images folder.
     */
    String imageTitle;
    /**
     * Shared cancel signal: setting it to a row id stops that download at its next chunk, and it
     * resets to -1 once used or when a new download of that row starts. Only one cancel can be
     * pending at a time.
     */
    public static volatile long cancelDownloadSongId = -1l;
    /**
     * Must match the folder DownloadImageTask saves covers into, or changeSong never finds them.
     */
    private static final String imageLocation = "/Music/Music Download Paradise Pro/images/";

    NotificationManager mNotifyManager;
    NotificationCompat.Builder mBuilder;
    public static final String EVENT_NAME = "download_update";

    @SuppressLint("NewApi")
    public DownloadSong(Context context, Song song, String imageTitle) {
        mContext = context;
        this.song = song;
        this.imageTitle = imageTitle;

        // An id of -1 marks a song with no database row yet; addItem returns the new row id, which
        // is written back into the song.
        if(song.getId() == -1l){
            rowId = DownloaderApplication.getInstance().getDatabase().addItem(song.getTitle(), song.getArtistName(), song.getAlbum(), song.getDownloadUrl(), song.getImageUrl());
            this.song.setId(rowId);
        }else{
            rowId = song.getId();
            DownloaderApplication.getInstance().getDatabase().updateSongColumn(song.getId(), "downloaded", PlaylistDatabaseController.CURRENT_DOWNLOADING);
        }
        // Clears a cancel left for this row, so a new download of it is not stopped at its first
        // chunk.
        if (cancelDownloadSongId == rowId) {
            cancelDownloadSongId = -1l;
        }

        Intent intent = new Intent(mContext, DownloadsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // FLAG_UPDATE_CURRENT lets a later instance with the same request code replace the intent
        // in the existing PendingIntent.
        PendingIntent pIntent = PendingIntent.getActivity(mContext, notificationNumber, intent, PendingIntent.FLAG_UPDATE_CURRENT);

         mNotifyManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(
                 mContext.getApplicationContext());



        mBuilder.setContentTitle(mContext.getString(R.string.downloading))
                .setContentText(mContext.getString(R.string.touch_to_see)).setSmallIcon(R.drawable.ic_launcher)
                        .setContentIntent(pIntent);
        mNotifyManager.notify(notificationNumber, mBuilder.build());


        // The "refresh_lists" extra asks listeners to reload their lists, separate from the
        // per-chunk progress broadcasts.
        Intent progress = new Intent(EVENT_NAME);
        progress.putExtra("refresh_lists", "refresh_lists");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(
                progress);

        Log.i(Tag, "song url = " + song.getDownloadUrl());
        // the download itself starts once the song location is parsed
        if (Build.VERSION.SDK_INT < 11) {
            // From API 11 on, plain execute runs tasks one after another, so the thread pool is
            // named to let the parser run alongside other tasks.
            new ParseXiamiSongLocation(context, this.song, this).execute();
        } else {
            new ParseXiamiSongLocation(context, this.song, this)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        Log.i(Tag, "song url = " + song.getDownloadUrl());
        String fileloc = DownloaderApplication.getInstance().getSaveSongDirectory();
        file = new File(fileloc, DownloaderApplication.getInstance()
                .getSongSaveName(song.getTitle(), song.getArtistName()));

        String songName = song.getTitle();
        int tagpos = 1;
        // Adds a counter until the name is free. For example, with "Song" and "Song(1)" taken, the
        // title becomes "Song(2)", and that title is also used for the database and the tags.
        while (file.exists()) {
            songName = song.getTitle() + "(" + (tagpos) + ")";
            file = new File(fileloc, DownloaderApplication.getInstance()
                    .getSongSaveName(songName, song.getArtistName()));
            tagpos++;
        }
        song.setTitle(songName);

        HttpURLConnection c = null;
        InputStream is = null;
        FileOutputStream fOut = null;
        try {
            Log.e("Song.getDOWNLOADURL() ", song.getDownloadUrl() + " <-url");
            // "=?/:%&" are left as they are, keeping the URL structure and existing escapes, while
            // characters such as spaces are encoded ("a b" becomes "a%20b").
            URL url = new URL(Uri.encode(song.getDownloadUrl(), "=?/:%&"));
            c = (HttpURLConnection) url.openConnection();
            c.setDoInput(true);
            c.setRequestProperty(
                    "User-Agent",
                    "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; .NET CLR 1.0.3705; .NET CLR 1.1.4322; .NET CLR 1.2.30703)");
            c.setConnectTimeout(10 * 1000);
            c.connect();
            // getContentLength returns -1 when the server sends no length, and that -1 is then
            // passed on as total_size.
            float totalSize = c.getContentLength();
            is = c.getInputStream();
            fOut = new FileOutputStream(file);
            int position = 0;
            int chunkSize;
            byte[] buffer = new byte[4096];
            int loop = 1;

            // The connection is never null inside the try, so the loop ends only on end of stream,
            // a cancel or an exception.
            while (c != null) {
                chunkSize = is.read(buffer);
                if(chunkSize==-1){break;}
                // Checked after each read and before its write; returning here still runs the
                // finally block, which deletes the partial file, and onPostExecute then marks the
                // row failed.
                if(cancelDownloadSongId == rowId){
                    cancelDownloadSongId=-1l;
                    return null;
                }
                fOut.write(buffer, 0, chunkSize);
                position = position + chunkSize;
                // Progress is published every tenth chunk. For example, after ten full 4096-byte
                // chunks position is 40960.
                if (loop % 10 == 0) {
                    publishProgress(position, (int) totalSize);
                }
                loop = loop + 1;

            }
            // Closing before the success flag is set means an error while flushing still counts as
            // a failed download.
            fOut.flush();
            fOut.close();
            downloadSuccess = true;

        } catch (MalformedURLException urle) {
            urle.printStackTrace();
        } catch (FileNotFoundException fne) {
            fne.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fOut != null) fOut.close();
                if (is != null) is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (c != null) c.disconnect();
            // A cancelled or failed download leaves no partial file behind.
            if (!downloadSuccess) file.delete();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {

        // The notification is removed whatever the outcome.
        mNotifyManager.cancel(notificationNumber);

        if(downloadSuccess){
            DownloaderApplication.getInstance().getDatabase().addFinishedDownload(song.getId(), file.getAbsolutePath());
            // Asks the media scanner to index the new file so other apps can see it.
            mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file.getAbsoluteFile())));

        }else{
        DownloaderApplication.getInstance().getDatabase().updateSongColumn(song.getId(), "downloaded", PlaylistDatabaseController.FAILED_DOWNLOAD);}

        Intent progress = new Intent(EVENT_NAME);
        progress.putExtra("refresh_lists", "refresh_lists");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(
                progress);
        super.onPostExecute(result);

        Log.i("artistName", song.getArtistName() + ".");
        Log.i("albumName", song.getAlbum() + ".");
        Log.i("songName", song.getTitle() + ".");
        // Only a finished download is tagged.
        if (downloadSuccess)
            changeSong(file.getAbsolutePath(), song.getArtistName(), song.getAlbum(), song.getTitle());
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Skips a broadcast when the byte count has not changed since the last update.
        if (currentProgress != values[0]) {
            Intent progress = new Intent(EVENT_NAME);
            progress.putExtra("chuppa_app", "yes");
            // The row id is narrowed to int for the extra.
            progress.putExtra("id", (int)song.getId());
            progress.putExtra("progress", values[0]);
            progress.putExtra("total_size", values[1]);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(
                    progress);

            currentProgress = values[0];
        }

        super.onProgressUpdate(values);
    }

    @SuppressLint("NewApi")
    @Override
    public void parsedDirectory() {
        if (Build.VERSION.SDK_INT < 11) {
            execute();
        } else {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Writes the given title, album, artist and a cover image into the
     * ID3 tags of the song file.
     *
     * @param pathdata
     */

    public void changeSong(String pathdata, String artistName, String albumName, String songName) {

        //	inregistram path-ul fisierului
        File src = new File(pathdata);
        MusicMetadataSet src_set = null;

        Log.i("test", "path: " + pathdata);

        try {//extragem metadata-ul din fisier
            // Reads the existing tags; if this fails src_set stays null and the file is left as it
            // is.
            src_set = new MyID3().read(src);
            Log.i("test", "music metadata set: " + src_set);
        } catch (IOException e1) {
            Log.e("test", "eroare la crearea MusicMetadataSet L303");
            e1.printStackTrace();
        }
        Log.e("inainte de verificare null este ", src.getAbsolutePath());
        if (src_set == null) {
            Log.i("NULL", "NULL");

        } else {
            Log.i("test", "metadata set nu e null trec la extragere metadata");
            try {//extragem metadata-ul din fisier
                //instantiem un obiect de metadata care contine toate metadatele simple
                IMusicMetadata meta = src_set.getSimplified();
                Log.i("test", "metadata: " + meta);
                meta.getArtist();
                meta.getAlbum();
                // Collects the new title, album, artist and picture; MyID3.update below writes
                // them with the set read from the file.
                MusicMetadata new_data = new MusicMetadata("name");
                //dupa extragere setam noile informatii
                new_data.setSongTitle(songName);

                // Drops the brackets of an album written in them: "[Album]" becomes "Album". Any
                // other name, null or "" included, is kept as given.
                String spAl = albumName != null && albumName.startsWith("[") && albumName.endsWith("]") ? albumName.substring(
                        1, albumName.length() - 1) : null;

                if (spAl != null) {
                    Log.i("split", spAl);
                    new_data.setAlbum(spAl);
                } else {
                    Log.i("split", albumName);
                    new_data.setAlbum(albumName);
                }

                new_data.setArtist(artistName);

                Log.i("test", "inainte de isIamageCharged if");

                // With the flag set, the cover is the JPEG named imageTitle in the images folder.
                // It is added only when that file exists and its canonical path stays inside the
                // folder.
                if (SearchExternalFragment.isImageCharged()) {
                    Log.i("test", "image charged");

                    File f = new File(Environment.getExternalStorageDirectory()
                            + imageLocation
                            + imageTitle + ".jpg");

                    File imagesDirectory = new File(Environment.getExternalStorageDirectory()
                            + imageLocation);

                    if (f.exists() && isInsideDirectory(imagesDirectory, f)) {
                        Vector<ImageData> v = new Vector<ImageData>();

                        ImageData im = new ImageData(readFile(f), "", "", 3);
                        v.add(im);
                        if (new_data.getPictureList().isEmpty())
                            new_data.setPictureList(v);
                    }

                } else {
                    Log.i("test", "image NOT charged");
                    InputStream inputStream;

                    try {
                        new File(Environment.getExternalStorageDirectory()
                                + imageLocation).mkdirs();
                    File blankImageFile = new File(Environment.getExternalStorageDirectory()
                            + imageLocation
                            + "blankImage.png");

                        // copy the launcher icon to a file to use as cover
                        inputStream = mContext.getResources().openRawResource(R.drawable.ic_launcher);
                        OutputStream output = new FileOutputStream(blankImageFile);
                        byte[] buffer = new byte[1024];
                        int length;
                        try {
                            // Copies in 1024-byte blocks until read returns -1; both streams are
                            // closed even if a write fails.
                            while ((length = inputStream.read(buffer)) > 0) {
                                output.write(buffer, 0, length);
                            }
                        } finally {
                            inputStream.close();
                            output.close();
                        }

                        Vector<ImageData> v = new Vector<ImageData>();

                        ImageData im = new ImageData(readFile(blankImageFile), "", "", 3);
                        v.add(im);
                        if (new_data.getPictureList().isEmpty())
                            new_data.setPictureList(v);

                    } catch (IOException e1) {
                    }
                }

                // Tag write errors are only logged; the downloaded file and its database state
                // stay as they are.
                try {
                    new MyID3().update(src, src_set, new_data);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (ID3WriteException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Log.i("este", "NULL");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        // The trailing separator keeps a sibling folder whose name starts with the same text from
        // passing the check.
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Reads the whole file into one array, as the cover bytes for ImageData.
     */
    public static byte[] readFile(File file) throws IOException {
        // Open file
        RandomAccessFile f = new RandomAccessFile(file, "r");
        try {
            // Get and check length
            long longlength = f.length();
            int length = (int) longlength;
            // A length of 2 GB or more changes value when cast to int. For example, 3221225472
            // becomes negative, so the mismatch raises an IOException instead of allocating the
            // array.
            if (length != longlength)
                throw new IOException("File size >= 2 GB");
            // Read file and return data
            byte[] data = new byte[length];
            // readFully throws if the file ends before the array is full, so a short read never
            // returns partial data.
            f.readFully(data);
            return data;
        } finally {
            f.close();
        }
    }
}
