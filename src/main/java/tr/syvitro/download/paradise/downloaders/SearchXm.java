/*
 * Holds a task that builds either an artist page URL or a search URL from static strings in Ads.
 * When it completes on the UI thread, it passes songsList to the FinishedParsingSongs callback
 * unless stop is true. gasesteLink walks the href attributes of an HTML string, starting from a
 * given offset.
 */
package tr.syvitro.download.paradise.downloaders;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.mopub.mobileads.util.Base64;

import java.util.ArrayList;
import java.util.List;

import tr.syvitro.download.paradise.utils.FinishedParsingSongs;
import tr.syvitro.download.paradise.utils.Song;
import tr.syvitro.download.paradise.visual.Ads;

/**
 * The search class that builds the search or artist page url and returns the parsed songs.
 *
 */
public class SearchXm extends AsyncTask<Void, Void, Void> {

  String Tag = SearchXm.class.getSimpleName();
  Context mContext;
  String songName;
  List<Song> songsList;
  String url;
  public boolean isFinished, tableHeader, stop = false;
  private boolean esteBun= true;
  int resultsPerPage = 20;
  String linkHref;
  String imageUrl;
  /**
   * Decoded from a Base64 literal with flag 0 each time an instance is created; the resulting
   * bytes become a String in the platform's default charset.
   */
  public String xiamiBaseUrl = new String(Base64.decode("aHR0cDovL3d3dy54aWFtaS5jb20=", 0));
  FinishedParsingSongs finishedParsinfInterface;
  int page;

  /**
   * Artist constructor: keeps only the last path segment of url, so "x/y/abc" with page 2 gives
   * Ads.artist_top_100 + "abc/page/2"; split drops trailing empty strings, so "x/y/abc/" gives the
   * same.
   */
  public SearchXm(Context context, FinishedParsingSongs finishedParsinfInterface, int pagenumber, String url) {
    this.mContext = context;
    this.finishedParsinfInterface = finishedParsinfInterface;
    songsList = new ArrayList<Song>();
    String[] splits = url.split("/");
    this.url = Ads.artist_top_100 + splits[splits.length - 1] + "/page/" + pagenumber;
    tableHeader = false;
    page = pagenumber;
  }

  /**
   * Search constructor: page 3 and "abc" give Ads.base_search_url_prefix + "3?&key=abc"; songName
   * is inserted as given, without URL encoding.
   */
  public SearchXm(Context context, FinishedParsingSongs finishedParsinfInterface, String songName, int page) {
    this.mContext = context;
    this.finishedParsinfInterface = finishedParsinfInterface;
    this.songName = songName;
    songsList = new ArrayList<Song>();
    this.page = page;
    url = Ads.base_search_url_prefix + page + "?&key=" + songName;
    tableHeader = true;


  }

  @Override
  protected Void doInBackground(Void... params) {
 return null;
  }

  @Override
  protected void onPostExecute(Void result) {
    isFinished = true;
    // isFinished is set even when stop suppresses the callback.
    if (stop != true) {
      finishedParsinfInterface.onFinishParsing(songsList);
    }
    super.onPostExecute(result);

  }

  

  /**
   * Returns the value of the first href at or after index; the +6 skips "href=" and its opening
   * double quote, and the search for the closing quote starts six characters into the value. If
   * the value lacks the song-page prefix, the method recurses from that closing quote, so links
   * are tried left to right until one matches.
   */
  private String gasesteLink(String cuvant, int index) {

	    String subStringCuvant = cuvant.substring(index);
	    int indexHref = subStringCuvant.indexOf("href=") + 6;
	    int index2 = subStringCuvant.indexOf("\"", indexHref + 6);
	    String subString2 = subStringCuvant.substring(indexHref, index2);

	    if (!subString2.contains("http://www.xiami.com/song/")) {
	      subString2 = gasesteLink(subStringCuvant, index2);
	      Log.e("Ce returnez ", subString2);
	    }
	    return subString2;

	  }
  

  




}
