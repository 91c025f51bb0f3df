/*
 * Searches a remote track index for a query and turns its JSON reply into Song objects. The static
 * synchronousSearchPleer does all the work: it encodes the query, sends one HTTP GET, reads the
 * body and parses its "tracks" array. It returns an empty list whenever the request or the
 * top-level parse fails. The AsyncTask wrapper runs it off the UI thread, and onPostExecute hands
 * songsList to the FinishedParsingSongs callback unless stopDownload was called first.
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
import org.json.JSONException;
import org.json.JSONObject;

import tr.syvitro.download.paradise.utils.FinishedParsingSongs;
import tr.syvitro.download.paradise.utils.Song;
import tr.syvitro.download.paradise.visual.Ads;

/**
 * The search class that queries the pleer search url and parses the JSON result.
 *
 */
public class SearchPlr extends AsyncTask<Void, Void, Void> {

  /**
   * Set by stopDownload and read only in onPostExecute; it suppresses the callback but does not
   * interrupt the request.
   */
  boolean downloadStopped = false;
  FinishedParsingSongs dInterface;
  /**
   * Result count requested per page; it is appended directly after the URL prefix in
   * synchronousSearchPleer.
   */
  public static final int PLEER_SEARCH_RESULTS = 30;


  String Tag = SearchPlr.class.getSimpleName();
  Context mContext;
  String songName;
  List<Song> songsList;
  public boolean isFinished;
String result;
  int pageNumber;
  
  
  public SearchPlr(Context mContext, FinishedParsingSongs dInterface, String songName, int page) {
    this.songName = songName;
    this.mContext = mContext;
    songsList = new ArrayList<Song>();
    this.dInterface = dInterface;
    pageNumber = page;
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
  }

  @Override
  protected Void doInBackground(Void... params) {
    ArrayList<Song> songResults = synchronousSearchPleer(songName, pageNumber);
    for (Song s : songResults) {
      songsList.add(s);
    }
    
    
            
    return null;
  }

  @Override
  protected void onPostExecute(Void result) {
    isFinished = true;
    if (!downloadStopped) {
      dInterface.onFinishParsing(songsList);

      super.onPostExecute(result);
    }

  }

 

  public static ArrayList<Song> synchronousSearchPleer(String searchQuery, int page) {
    ArrayList<Song> ret = new ArrayList<Song>();
    
    
    
    try {
      // UTF-8 is always supported in Java, so this catch is not expected to run; URLEncoder turns
      // spaces into "+".
      searchQuery = URLEncoder.encode(searchQuery, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    // Example: page 2 and query "a b" give the prefix followed by "30&page=2&q=a+b", so the prefix
    // must end where the count value belongs.
    String urlPleer = Ads.base_search_url_pleer + PLEER_SEARCH_RESULTS + "&page=" + page + "&q=" + searchQuery;
    InputStream inputStream = null;
    String result = null;
    DefaultHttpClient httpclient = null;
    try {
      HttpParams httpParameters = new BasicHttpParams();
      // The connect timeout and the socket read timeout are both 20 seconds (20000 ms).
      HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
      HttpConnectionParams.setSoTimeout(httpParameters, 20000);
      httpclient = new DefaultHttpClient(httpParameters);
      HttpGet httpget = new HttpGet(urlPleer);
      httpget.setHeader("User-Agent", Song.getRandomUserAgent());
      HttpResponse response = httpclient.execute(httpget);
      HttpEntity entity = response.getEntity();
      inputStream = entity.getContent();
      // json is UTF-8 by default
      BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
      StringBuilder sb = new StringBuilder();
      String line = null;
      // Lines are joined again with "\n"; these line breaks make no difference to the JSON parser.
      while ((line = reader.readLine()) != null) {
        sb.append(line + "\n");
      }
      // result is assigned only after the whole body is read, so any exception in this block
      // leaves it null and the method returns an empty list.
      result = sb.toString();
    } catch (Exception e) {

    } finally {
      // Runs whether or not the request succeeded; httpclient stays null if building it failed,
      // which is why the shutdown is guarded.
      try {
        if (inputStream != null) {
          inputStream.close();
        }
      } catch (Exception e) {
      }
      if (httpclient != null) {
        httpclient.getConnectionManager().shutdown();
      }
    }

    if (result != null && !"".equals(result)) {
      try {
        JSONObject jsonResult = new JSONObject(result);
        // A reply without a "tracks" array throws JSONException here, which is caught below, so
        // the returned list stays empty.
        JSONArray listOfSongs = jsonResult.getJSONArray("tracks");
        for (int i = 0; i < listOfSongs.length(); i++) {
          // Per-track try: a missing key makes getString throw, and a non-numeric length or size
          // makes parseInt throw, so only that track is dropped.
          try {
            Song song = new Song();
            JSONObject jsonSong = listOfSongs.getJSONObject(i);
            String songTitle = jsonSong.getString("track");
            song.setTitle(songTitle);
            String artistName = jsonSong.getString("artist");
            song.setArtistName(artistName);
            String downloadUrl = jsonSong.getString("file");
            song.setDownloadUrl(downloadUrl);
            String imageURl = jsonSong.getString("link");
            song.setImageUrl(imageURl);

            String length = jsonSong.getString("length");
            if (length != null) {
              if (!"".equals(length)) {
                song.setLength(Integer.parseInt(length));
              } else {
                song.setLength(0);
              }
            } else {
              song.setLength(0);
            }
            String size = jsonSong.getString("size");
            // An empty size, or the literal text "null", leaves the song's size unset instead of
            // dropping the track.
            if (!"".equals(size) && !"null".equals(size)) {
              song.setSize(Integer.parseInt(size));
            }
            String bitrate = jsonSong.getString("bitrate");
            int bitrt = 0;
            if (bitrate != null && !"".equals(bitrate) && !"null".equals(bitrate)) {
              try {
                // Only the first space-separated token is parsed, so "320 kbps" gives 320; a parse
                // failure keeps 0 without dropping the track.
                String[] splitMe = bitrate.split(" ");
                bitrt = Integer.parseInt(splitMe[0]);
              } catch (Exception e) {
              }
            }
            song.setBitrate(bitrt);
            ret.add(song);
          } catch (Exception e) {
          }
        }
      } catch (JSONException e) {
        e.printStackTrace();
      } catch (Exception e) {
      }
    }

    return ret;
  }


  
  


  /**
   * Only raises the flag checked in onPostExecute; the search itself still runs to the end.
   */
  public void stopDownload() {
    downloadStopped = true;
  }

}
