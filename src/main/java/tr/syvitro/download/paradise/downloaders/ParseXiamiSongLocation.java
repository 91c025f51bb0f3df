/*
 * Runs as an AsyncTask whose doInBackground reads the song's download url and, for a matching
 * address, fetches a JSON detail record and writes the mp3 address back into the same Song object.
 * The detail address is a string resource followed by the id taken from the url's last segment.
 * Since the change is made on the worker thread, the caller should read song.getDownloadUrl() only
 * once the finishedInterface callback has fired.
 */
package tr.syvitro.download.paradise.downloaders;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

import tr.syvitro.download.paradise.R;
import tr.syvitro.download.paradise.utils.FinishedParsingSongDirectory;
import tr.syvitro.download.paradise.utils.Song;

/**
 * Turns a Xiami song address (http://www.xiami.com/song/<id>) into the address of its mp3 and stores
 * it as the song's download url. Other urls are left as they are. parsedDirectory() is called on
 * the main thread either way.
 */
public class ParseXiamiSongLocation extends AsyncTask<Void, Void, Void> {
    Context mContext;
    /**
     * Shared with the caller and changed in place by doInBackground, so the caller's own reference
     * sees the new url.
     */
    Song song;
    FinishedParsingSongDirectory finishedInterface;

    public ParseXiamiSongLocation(Context context, Song song, FinishedParsingSongDirectory finishedInterface) {
        mContext = context;
        this.song = song;
        this.finishedInterface = finishedInterface;
    }

    @Override
    protected Void doInBackground(Void... params) {
        String url = song.getDownloadUrl();
        // A null url or an address of any other form skips the request, and the callback still
        // fires.
        if (url != null && url.contains("http://www.xiami.com/song/")) {
            String location = getXiamiUrl(url);
            // on failure the song keeps its xiami address
            if (!"".equals(location)) {
                song.setDownloadUrl(location);
            }
        }
        return null;
    }

    /**
     * The song id is the last path segment, e.g. ".../song/123" gives "123". Returns "" on a
     * network error or unexpected JSON.
     */
    private String getXiamiUrl(String url) {
        String[] rawDirectory = url.split("/");
        // String.split drops trailing empty strings, so ".../song/123/" also yields "123".
        String id = rawDirectory[rawDirectory.length - 1];
        String detailUrl = mContext.getString(R.string.base_xiami_song_detail_url) + id;

        InputStream inputStream = null;
        String result = null;
        try {
            HttpParams httpParameters = new BasicHttpParams();
            // Up to 10 s to connect and 5 s between reads; a timeout lands in the empty catch and
            // leaves result null, which ends in the empty return.
            HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
            HttpConnectionParams.setSoTimeout(httpParameters, 5000);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            HttpGet httpget = new HttpGet(detailUrl);
            HttpResponse response = httpClient.execute(httpget);
            HttpEntity entity = response.getEntity();
            inputStream = entity.getContent();

            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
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
            } catch (Exception e) {
            }
        }

        // expects {"song": {"song_location": ...}}
        if (result != null && !"".equals(result)) {
            try {
                JSONObject jsonResult = new JSONObject(result);
                // A missing "song" object or "song_location" key throws JSONException and falls
                // through to the empty return.
                return jsonResult.getJSONObject("song").getString("song_location");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    @Override
    protected void onPostExecute(Void result) {
        // Fires even when the lookup failed, so the listener cannot assume the url changed.
        finishedInterface.parsedDirectory();
    }
}
