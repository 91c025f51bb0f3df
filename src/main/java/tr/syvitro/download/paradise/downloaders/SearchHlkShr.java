/*
 * Runs a song search against a JSON endpoint and builds Songs from the entries of its results
 * array. doInBackground encodes the query, fetches the body with Apache HttpClient under 20 s
 * timeouts, then parses it with org.json; network errors and malformed JSON are swallowed and
 * leave the list empty. onPostExecute marks the task finished and delivers songsList to dInterface
 * on the main thread unless stopDownload() was called.
 */
package tr.syvitro.download.paradise.downloaders;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

import tr.syvitro.download.paradise.utils.FinishedParsingSongs;
import tr.syvitro.download.paradise.utils.Song;
import tr.syvitro.download.paradise.visual.Ads;

/**
 * The search class that queries the hulkshare search url and parses the JSON result. The song
 * urls are hulkshare addresses that redirect to the file.
 *
 */
public class SearchHlkShr extends AsyncTask<Void, Void, Void> {

  boolean downloadStopped = false;
  FinishedParsingSongs dInterface;
  String Tag = SearchHlkShr.class.getSimpleName();
  Context mContext;
  String songName;
  List<Song> songsList;
  public boolean isFinished;

  public SearchHlkShr(Context mContext, FinishedParsingSongs dInterface, String songName) {
    this.songName = songName;
    this.mContext = mContext;
    songsList = new ArrayList<Song>();
    this.dInterface = dInterface;
  }

  @Override
  protected Void doInBackground(Void... params) {
    // Starts as the raw name, so if UTF-8 encoding throws, the query is sent unencoded.
    String searchQuery = songName;
    try {
      searchQuery = URLEncoder.encode(songName, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    String urlHulkshare = "http://www.hulkshare.com/search.json?q=" + searchQuery;
    InputStream inputStream = null;
    String result = null;
    try {
      HttpParams httpParameters = new BasicHttpParams();
      HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
      HttpConnectionParams.setSoTimeout(httpParameters, 20000);
      DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
      HttpGet httpget = new HttpGet(urlHulkshare);
      // Each request picks a random desktop user agent from Song.
      httpget.setHeader("User-Agent", Song.getRandomUserAgent());
      HttpResponse response = httpclient.execute(httpget);
      HttpEntity entity = response.getEntity();
      inputStream = entity.getContent();
      BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
      StringBuilder sb = new StringBuilder();
      String line = null;
      while ((line = reader.readLine()) != null) {
        // The added newlines do not affect JSON parsing.
        sb.append(line + "\n");
      }
      result = sb.toString();
    } catch (Exception e) {

    } finally {
      try {
        if (inputStream != null) {
          inputStream.close();
        }
      } catch (Exception e) {
      }
    }

    // {"results":[{"title":"T","artist":"A","url":"http://www.hulkshare.com/dl/<id>"}]}
    if (result != null && !"".equals(result)) {
      try {
        // A body that is not JSON or has no "results" array throws here, and the list stays empty.
        JSONArray listOfSongs = new JSONObject(result).getJSONArray("results");
        for (int i = 0; i < listOfSongs.length(); i++) {
          // a result with a missing key is dropped and the rest are kept
          try {
            JSONObject jsonSong = listOfSongs.getJSONObject(i);
            // getString throws when a key is missing; the inner catch then skips only this entry.
            String title = jsonSong.getString("title");
            String artistName = jsonSong.getString("artist");
            String downloadUrl = jsonSong.getString("url");
            // Entries with an empty url or a blacklisted title or artist are not added.
            if (!"".equals(downloadUrl)
                && !Ads.isBlacklistedSongOrArtist(title) && !Ads.isBlacklistedSongOrArtist(artistName)) {
              Song song = new Song();
              song.setTitle(title);
              song.setArtistName(artistName);
              song.setDownloadUrl(downloadUrl);
              songsList.add(song);
            }
          } catch (Exception e) {
          }
        }
      } catch (Exception e) {
      }
    }
    return null;
  }

  @Override
  protected void onPostExecute(Void result) {
    isFinished = true;
    // isFinished is already true here, so a stopped task still reports as finished.
    if (!downloadStopped) {
      dInterface.onFinishParsing(songsList);

      super.onPostExecute(result);
    }
  }

  public void stopDownload() {
    downloadStopped = true;
  }

}
