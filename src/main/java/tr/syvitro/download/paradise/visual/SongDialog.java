/*
 * Streams a song for preview on a small screen with pause, download and close controls. onCreate
 * reads the title, url, artist and image details from the intent, sets the source to xiami and
 * starts ProgressTask. The task resolves the playable address off the main thread and hands it to
 * the MediaPlayer through prepareAsync. Once prepared, the player sets isValid, starts playback
 * and begins once-a-second progress updates, while buffering callbacks reveal the controls.
 * isValid is shared by the callbacks so they stop working once the player is released, and
 * completion, close and download each release the player and finish the activity.
 */
package tr.syvitro.download.paradise.visual;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.json.JSONException;
import org.json.JSONObject;

import tr.syvitro.download.paradise.R;
import tr.syvitro.download.paradise.downloaders.DownloadSong;
import tr.syvitro.download.paradise.utils.FinishedParsingSongDirectory;
import tr.syvitro.download.paradise.utils.Song;

public class SongDialog extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener, FinishedParsingSongDirectory {

    /**
     * Not assigned in this class; the download button passes its current value to DownloadSong.
     */
    public static Song song;
    public ProgressBar sb;
    public Button download;
    public Button share;
    /**
     * The most recently posted progress callback, kept so it can be removed.
     */
    public Runnable notification;
    public ProgressBar loading;
    public Button closeBtn;
    public TextView tv;
    public String title, artist;
    public String source;
    public String imageDetails;
    public String url;
    public LinearLayout dialogBtns;
    public ProgressTask task;
    private MediaPlayer mediaPlayer;
    private int mediaFileLengthInMilliseconds;
    private Handler handler = new Handler();

    /**
     * Set when the player is prepared and cleared wherever it is released; buffering and progress
     * callbacks do nothing while it is false.
     */
    public boolean isValid = false;
    int ida;
    public ImageButton pause, dwBtn;
    boolean isPause = false;
    /**
     * Set by ProgressTask when resolving or setting the stream address throws, and read in
     * onPostExecute on the main thread.
     */
    boolean streamFailed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_song);
        Log.e("OnCrate", "OnCreate");
        title = getIntent().getStringExtra("title");
        url = getIntent().getStringExtra("url");
        source = "xiami";

        artist = getIntent().getStringExtra("artist");
        imageDetails = getIntent().getStringExtra("imageDetails");

        setTitle(title);

        dialogBtns = (LinearLayout) findViewById(R.id.dialog_btns);
        loading = (ProgressBar) findViewById(R.id.loading);
        pause = (ImageButton) findViewById(R.id.pause_btn);
        dwBtn = (ImageButton) findViewById(R.id.dw_btn);
        closeBtn = (Button) findViewById(R.id.closeBtn);
        sb = (ProgressBar) findViewById(R.id.progress_bar);
        // These controls stay hidden until buffering passes 1 percent, so only the loading spinner
        // shows at first.
        pause.setVisibility(View.INVISIBLE);
        dwBtn.setVisibility(View.INVISIBLE);
        closeBtn.setVisibility(View.INVISIBLE);
        // Both bars are fed percentages; with a max of 99, a value of 100 shows as full.
        sb.setMax(99);

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                isValid = true;

                mediaFileLengthInMilliseconds = mediaPlayer.getDuration(); // gets the song length in milliseconds from URL

                if (!mediaPlayer.isPlaying()) {

                    Log.e("Sa executat", "start sa executat");

                    mediaPlayer.start();
                } else {
                    toastmake("Loading Failed");

                    mediaPlayer.pause();
                }

                // Removing any posted callback before starting the updater keeps a single update
                // chain running.
                handler.removeCallbacks(notification);
                primarySeekBarProgressUpdater();

            }
        });

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        toastmake("Stream Loading. Please wait...");

        // Resolving the address needs network access, so it runs on the AsyncTask's background
        // thread rather than here.
        this.task = new ProgressTask();
        this.task.execute();

        pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // isPause tracks the button state: the first tap pauses and shows the play icon,
                // and the next resumes and shows the pause icon.
                if (!isPause) {
                    isPause = true;
                    mediaPlayer.pause();

                    pause.setImageResource(R.drawable.ic_action_playback_play);
                } else {
                    isPause = false;
                    mediaPlayer.start();
                    // The progress updates ended while paused, so they start again here.
                    handler.removeCallbacks(notification);
                    primarySeekBarProgressUpdater();
                    pause.setImageResource(R.drawable.ic_action_playback_pause);


                }


            }
        });

        dwBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Hands the song and image details to DownloadSong and opens the downloads list,
                // ignoring any failure to start it. It then releases the player and closes this
                // screen.
                new DownloadSong(getApplicationContext(), song, imageDetails);
                Intent intent = new Intent(getApplicationContext(), DownloadsActivity.class);
                try {
                    startActivity(intent);
                } catch (Exception e) {
                }
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                }
                isValid = false;
                finish();


            }
        });
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                }
                isValid = false;
                finish();
            }
        });

    }


    /**
     * Fetches the URL with a browser User-Agent and returns the whole body as bytes. On a
     * protocol, I/O or illegal-state error it returns null if the failure came before the buffer
     * was created, or the bytes read so far if it came after. The input stream is closed either
     * way.
     */
    public ByteArrayOutputStream httpRun(String url) {
        ByteArrayOutputStream output = null;
        InputStream result = null;
        try {

            DefaultHttpClient httpClient = new DefaultHttpClient();
            BasicHttpContext httpContext = new BasicHttpContext();
            HttpGet httpGet = new HttpGet(url);
            httpGet.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.2; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1667.0 Safari/537.36");
            HttpResponse response = httpClient.execute(httpGet, httpContext);
            result = response.getEntity().getContent();
            int size;
            byte[] buffer = new byte[1024];
            output = new ByteArrayOutputStream();
            while ((size = result.read(buffer)) != -1) {
                output.write(buffer, 0, size);
            }

        } catch (ClientProtocolException e) {

            e.printStackTrace();

        } catch (IOException e) {


            e.printStackTrace();

        } catch (IllegalStateException e) {

            e.printStackTrace();


        } finally {
            try {
                if (result != null)
                    result.close();
            } catch (Exception squish) {
            }
        }
        return output;
    }

    public void toastmake(String title) {

        Toast.makeText(SongDialog.this, title, Toast.LENGTH_LONG).show();


    }

    class ProgressTask extends AsyncTask<Integer, Integer, Void> {

        @Override
        protected Void doInBackground(Integer... params) {
            Log.e("doInBackground", "doInBackground");
            try {
                // source is set to xiami in onCreate, so the xiami branch runs. For hulkshare or
                // zing sources, the redirect is not followed and its Location header becomes the
                // stream address.
                String location;
                if (source.contains("hulkshare") || source.contains("zing")) {
                    HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();

                    con.setInstanceFollowRedirects(false);

                    con.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; .NET CLR 1.0.3705; .NET CLR 1.1.4322; .NET CLR 1.2.30703)");
                    con.connect();

                    location = con.getHeaderField("Location");
                } else if (source.contains("xiami")) {
                    location = getXiamiUrl();
                } else {
                    location = url;
                }

                // prepareAsync returns at once, and playback begins later in the onPrepared
                // listener.
                mediaPlayer.setDataSource(location);
                mediaPlayer.prepareAsync();
            } catch (Exception e1) {
                e1.printStackTrace();
                streamFailed = true;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A failed lookup (an empty address) or stream closes the dialog with a message,
            // unless the user has already left it.
            if (streamFailed && !isFinishing()) {
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                }
                isValid = false;
                toastmake(getString(R.string.failed_downloadings_song));
                finish();
            }
            super.onPostExecute(result);
        }

        /**
         * Takes the last path segment of url as the id and appends it to
         * base_xiami_song_detail_url, overwriting the url field; a url ending in /song/123 gives
         * id 123. It then downloads the JSON reply and returns song.song_location, or an empty
         * string if the request, the read or the parse fails.
         */
        private String getXiamiUrl() {
            String[] rawDirectory = url.split("/");
            String id = rawDirectory[rawDirectory.length - 1];
            url = getString(R.string.base_xiami_song_detail_url) + id;

            InputStream inputStream = null;
            String result = null;
            try {
                // Allows 10 s to connect and 5 s between reads.
                HttpParams httpParameters = new BasicHttpParams();
                int timeoutConnection = 10000;
                HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                int timeoutSocket = 5000;
                HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

                // http client
                DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
                HttpGet httpget = new HttpGet(url);
                HttpResponse response = httpClient.execute(httpget);
                HttpEntity entity = response.getEntity();
                inputStream = entity.getContent();

            } catch (Exception e) {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e1) {
                    }
                }
                return "";
            }

            try {
                // Reads the body as UTF-8 line by line, adding back the newline that readLine
                // strips. A read error leaves result null, which falls through to the empty
                // return.
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
                StringBuilder sb = new StringBuilder();

                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                result = sb.toString();
            } catch (Exception e) {
            } finally {
                try {
                    if (inputStream != null)
                        inputStream.close();
                } catch (Exception squish) {
                }
            }

            if (result != null && !"".equals(result)) {
                try {
                    JSONObject jsonResult = new JSONObject(result);
                    JSONObject jsonSong = jsonResult.getJSONObject("song");
                    return jsonSong.getString("song_location");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }

            return "";
        }




    }

    /**
     * Sets the played percentage: 30,000 ms into a 120,000 ms song gives 25. While the song is
     * playing, it posts a runnable that calls this method again after 1 s. A pause ends the chain,
     * because the runnable checks isPlaying before calling back.
     */
    private void primarySeekBarProgressUpdater() {
        if (this.isValid) {
            sb.setProgress((int) (((float) mediaPlayer.getCurrentPosition() / mediaFileLengthInMilliseconds) * 100)); // This math construction give a percentage of "was playing"/"song length"

            if (mediaPlayer.isPlaying()) {
                notification = new Runnable() {
                    @Override
                    public void run() {
                        if (SongDialog.this.isValid && mediaPlayer.isPlaying()) {
                            primarySeekBarProgressUpdater();

                        }
                    }
                };

                handler.postDelayed(notification, 1000);
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        this.isValid = false;
        finish();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Reports are ignored until the player is prepared and after it is released.
        if (!isValid) {
            return;
        }
        if (percent > 1) {
            pause.setVisibility(View.VISIBLE);
            dwBtn.setVisibility(View.VISIBLE);
            loading.setVisibility(View.GONE);
            closeBtn.setVisibility(View.VISIBLE);

        }
        // Secondary progress shows the buffered percentage, 0 to 100, behind the played
        // percentage.
        sb.setSecondaryProgress(percent);
    }

    /**
     * Shows the no-connection toast and always returns true.
     */
    public boolean handleConnection() {

        Toast.makeText(this, getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
        return true;
    }

    @Override
    public void parsedDirectory() {

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Closing the screen releases the player; a pause keeps it usable. Any exception is
        // ignored so super.onDestroy always runs.
        try {

            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            isValid = false;
            this.isPause = true;
            mediaPlayer.pause();
        } catch (Exception e) {
        }
        super.onDestroy();
    }
}
