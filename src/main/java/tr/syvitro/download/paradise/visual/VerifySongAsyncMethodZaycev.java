/*
 * Finds an mp3 address for one song, then lets the user choose what to do with it. The constructor
 * shows a progress dialog and copies the song list. doInBackground fetches the song page with
 * Jsoup, scans its script tags for the first http: address ending in .mp3, and writes it onto the
 * Song at the given position. onPostExecute closes the progress dialog and, unless the fetch
 * threw, opens a list dialog whose choices start a download or open the streaming preview screen.
 * The exception field carries a failure to the UI step, and the shared Song object carries the
 * address.
 */
package tr.syvitro.download.paradise.visual;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import tr.syvitro.download.paradise.R;
import tr.syvitro.download.paradise.downloaders.DownloadSongMethod2;
import tr.syvitro.download.paradise.utils.Song;

/**
 * Fetches the song page, stores the first mp3 link found into songs[position], then offers
 * Download, Preview or Cancel, or says that the page could not be fetched. The result type is
 * unused.
 */
class VerifySongAsyncMethodZaycev extends AsyncTask<String, Void, SearchExternalFragment> {
    /**
     * Address of the song page that doInBackground fetches and parses as HTML.
     */
    private String songJsonUrl;
    /**
     * Set by any failure in doInBackground; when it is not null, onPostExecute shows only a toast.
     */
    private Exception exception;
    private boolean isBad = false;
    PreviewDialogMethod2 mAlertBuilder;
    /**
     * This object, not songs.get(position), is what the Download choice hands to
     * DownloadSongMethod2.
     */
    private Song song;
    ProgressDialog dialog;
    /**
     * A new list holding the same Song objects, so a download address set here is visible to
     * anyone holding those Songs.
     */
    List<Song> songs;
    BufferedReader reader;
    private Activity mContext;
    StringBuffer sb, sb2;
    /**
     * Index into songs; an out-of-range value fails in doInBackground and ends in the failure
     * toast.
     */
    int position;

    public VerifySongAsyncMethodZaycev(String songJsonUrl, Song song, Activity context, List<Song> songs, int position) {

        this.songJsonUrl = songJsonUrl;
        this.exception = null;
        this.song = song;
        mContext = context;

        // The dialog is built and shown inside the constructor, so the task must be created on the
        // UI thread.
        dialog = new ProgressDialog(context);
        dialog.setMessage("Loading. Please wait...");
        dialog.setCancelable(false);
        // The Cancel button only dismisses the dialog; the background fetch still runs and
        // onPostExecute still follows.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
        this.songs = new ArrayList<>();
        for (Song x : songs)
            this.songs.add(x);
        this.position = position;
    }


    @Override
    protected SearchExternalFragment doInBackground(String... urls) {

        try {
            // fetch the song page and look for the mp3 download url in its scripts
            Document doc = Jsoup.connect(songJsonUrl).timeout(20000).userAgent(Song.getRandomMobileUserAgent()).get();
            String downloadUrl = null;

            Elements scripts = doc.getElementsByTag("script");
            if (scripts.size() > 0) {
                for (Element script : scripts) {
                    try {
                        String x = script.html();
                        if (x != null && x.contains(".mp3")) {
                            String[] tokens = x.split("\\.mp3");
                            for (int i = 0; i < tokens.length; i++) {
                                try {
                                    // Only addresses starting with http: are matched; the last one
                                    // before each .mp3 is taken.
                                    int index = tokens[i].lastIndexOf("http:");
                                    if (index != -1) {
                                        downloadUrl = tokens[i].substring(index) + ".mp3?dlKind=dl";
                                        break;
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }
                        // Stops at the first script that yields an address, so later scripts are
                        // never examined.
                        if (downloadUrl != null) break;
                    } catch (Exception e) {
                    }
                }

            }

            // Stores null when no script had a match; that is not treated as a failure, so the
            // menu still appears.
            songs.get(position).setDownloadUrl(downloadUrl);

        } catch (MalformedURLException e) {
            exception = e;
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            exception = e;
            e.printStackTrace();
        } catch (IOException e) {
            exception = e;
            e.printStackTrace();
        } catch (Exception e) {
            // Other failures, such as a position outside the list, are also recorded, but without
            // printing a stack trace.
            exception = e;
        }

        return null;
    }

    @Override
    protected void onPostExecute(SearchExternalFragment feed) {
        // Dismissed before either outcome, so the progress dialog never stays open after the task
        // ends.
        dialog.dismiss();
        // A failed page fetch leaves no mp3 address to offer, so only the failure is shown.
        if (exception != null) {
            Toast.makeText(mContext, "Could not load this song. Please try again.", Toast.LENGTH_SHORT).show();
            return;
        }

        final List<String> options = new ArrayList<>();
        options.add("Download");
        options.add("Preview (Stream)");
        options.add("Cancel");

        mAlertBuilder = new PreviewDialogMethod2(mContext, songs.get(position).getImageUrl());
        mAlertBuilder.setTitle(songs.get(position).getTitle() + " - " + songs.get(position).getArtistName())
                .setCancelable(true)
                .setAdapter(new ArrayAdapter<>(mContext, R.layout.list_dialog_text, R.id.tv_list_dialog_text, options), new DialogInterface.OnClickListener() {
                    @Override
                    @SuppressLint("NewApi")
                    public void onClick(DialogInterface dialog, int which) {

                        options.add("Download");
                        options.add("Preview (Stream)");
                        options.add("Cancel");

                        if (which == 1) {
                            try {
                                // The preview screen gets the Song through this static field as
                                // well as through the intent extras below.
                                SongDialogMethod2.song = songs.get(position);
                                Intent intent = new Intent(mContext, SongDialogMethod2.class);
                                intent.putExtra("imageDetails", songs.get(position).getTitle() + " - " + songs.get(position).getArtistName());
                                intent.putExtra("title", songs.get(position).getTitle());
                                // This may be null when no mp3 address was found on the page.
                                intent.putExtra("url", songs.get(position).getDownloadUrl());
                                intent.putExtra("artist", songs.get(position).getArtistName());
                                intent.putExtra("source", songs.get(position).getImageUrl());

                                mContext.startActivity(intent);
                            } catch (Exception e) {

                            }
                        }
                        else if(which == 0)
                        try {
                            // Starts the download through DownloadSongMethod2, then opens the
                            // downloads screen; any exception here is dropped without notice.
                            new DownloadSongMethod2(mContext, song, songs.get(position).getTitle() + " - " + songs.get(position).getArtistName());
                            Intent intent = new Intent(mContext, DownloadsActivity.class);
                            intent.putExtra("imageDetails", songs.get(position).getTitle() + " - " + songs.get(position).getArtistName());
                            mContext.startActivity(intent);
                        } catch (Exception e) {
                        }
                    }
                });
        // The dialog is built before it is shown.
        mAlertBuilder.create();
        mAlertBuilder.show();
    }
}
