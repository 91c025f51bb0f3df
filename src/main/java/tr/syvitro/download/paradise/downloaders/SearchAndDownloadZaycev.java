/*
 * Runs one page of a song search in the background and reports the collected Song list to the
 * FinishedParsingSongs callback on the UI thread. doInBackground fetches the results page with
 * Jsoup and turns each result item into a Song. Only for page 1 with nothing found does it try
 * three other synchronous searchers in turn, each one only while the list is still empty.
 * onPostExecute then hands songsList to the callback unless stopDownload was called first.
 * songsList is filled on the worker thread and read on the UI thread only after the task ends.
 */
package tr.syvitro.download.paradise.downloaders;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import tr.syvitro.download.paradise.utils.FinishedParsingSongs;
import tr.syvitro.download.paradise.utils.Song;

public class SearchAndDownloadZaycev extends AsyncTask<Void, List<Song>, Void> {
    String Tag = SearchAndDownloadZaycev.class.getSimpleName();
    Context mContext;
    List<Song> songsList;
    String songName;
    boolean downloadStopped = false;
    BufferedReader reader;
    StringBuffer sb, sb2;
    FinishedParsingSongs dInterface;
    String melodie;
    public boolean isFinished;
    String result;
    /**
     * page is the 1-based results page sent in the query, and it also decides whether the fallback
     * searches may run.
     */
    int specialIndex = 0, page;
    /**
     * Fixed once in the constructor from the default locale, so a later locale change does not
     * affect this task.
     */
    public boolean isRussianUser = false;

    public SearchAndDownloadZaycev(Context context, FinishedParsingSongs dInterface, String songName, int currentPage) {
        this.songName = songName;
        mContext = context;
        songsList = new ArrayList<Song>();
        this.dInterface = dInterface;
        page = currentPage;
        isRussianUser = isRussianUser();
    }

    @Override
    protected void onProgressUpdate(List<Song>... values) {
        // Reports the whole accumulated songsList rather than the values passed to this method.
        dInterface.onFinishParsing(songsList);
        super.onProgressUpdate(values);
    }

    public boolean isRussianUser() {
        try {
            // Lower-casing with the English locale keeps the check independent of locale-specific
            // casing rules such as the Turkish dotted i; the contains test then matches a language
            // code like "ru".
            String language = Locale.getDefault().getLanguage().toLowerCase(Locale.ENGLISH);
            if (language != null) {
                if (language.contains("ru")) {
                    return true;
                }
            }
        } catch (Exception e) {

        }

        return false;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Keeps the raw query for the fallback searchers, because songName is replaced by its
        // URL-encoded form below.
        String songNameForOtherSearches = songName;
        if (isRussianUser) {
            try {
                // For these users no request is made here, so songsList stays empty and, on page
                // 1, the fallback searches below run after the one-second pause.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            try {
                specialIndex = 0;
                // URLEncoder already maps spaces to "+", so for example "a b" becomes "a+b".
                songName = URLEncoder.encode(songName, "UTF-8");
                songName = songName.replace(" ", "%20");
                String url = "http://zaycev.net/search.html?query_search=" + songName + "&page=" + page;
                // Uses a 20-second timeout and a random mobile user agent. An IO error lands in
                // the IOException handler and leaves the list empty, which lets the fallbacks run
                // on page 1.
                Document doc = Jsoup.connect(url)
                        .timeout(20000).userAgent(Song.getRandomMobileUserAgent()).get();
                Elements songItems = doc.getElementsByClass("result-list__item");

                if (songItems.size() > 0) {
                    for (Element e : songItems) {
                        String title = "";
                        String artist = "";
                        String downloadUrl = null;
                        try {
                            Elements h3 = e.getElementsByClass("result-list__item-title");
                            // html() returns inner markup, so only &amp; and &quot; are turned
                            // back into characters here. Other entities stay as they are.
                            title = h3.html();
                            title = title.replaceAll("&amp;", "&");
                            title = title.replaceAll("&quot;", "\"");
                        } catch (Exception e1) {
                            // items without a readable title are skipped
                            continue;
                        }
                        try {
                            Elements singer = e.getElementsByClass("result-list__item-subtitle");
                            artist = singer.html();
                            artist = artist.replaceAll("&amp;", "&");
                            artist = artist.replaceAll("&quot;", "\"");
                        } catch (Exception e1) {
                        }
                        try {
                            downloadUrl = "";
                            Elements a = e.getElementsByTag("a");
                            // The first anchor in the item holds a site-relative href, which
                            // becomes absolute once the site's host is prefixed.
                            downloadUrl = a.get(0).attr("href");
                            downloadUrl = "http://zaycev.net" + downloadUrl;

                        } catch (Exception o) {

                        }
                        try {
                            if (downloadUrl != null) {
                                if (!downloadUrl.equals("")) {
                                    // Links to artist pages are not songs and are dropped, so only
                                    // items with a non-empty song link become Song objects.
                                    if (!downloadUrl.contains("/artist/"))  {
                                        Song mSong = new Song();
                                        mSong.setTitle(title);
                                        mSong.setArtistName(artist);
                                        mSong.setDownloadUrl(downloadUrl);
                                        mSong.setType("Zaycev");
                                        songsList.add(mSong);
                                    }
                                }
                            }
                        } catch (Exception ex) {
                        }
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
            }
        }
        // fall back to other sources when the first page has no results
        try{
            // Each fallback runs only for page 1 while the list is still empty, so the first
            // fallback that returns songs stops the later ones. An exception in one fallback is
            // swallowed and the next one is tried.
            if (page == 1 && songsList.size() == 0) {
                ArrayList<Song> mList = SearchMp3World.synchronousSearchMp3World(songNameForOtherSearches);
                for (Song s : mList) {
                    songsList.add(s);
                }
            }
        }catch(Exception e){

        }
        try{
        if (page == 1 && songsList.size() == 0) {
            ArrayList<Song> mList = SearchAndDownloadMp3Skull.synchronousSearchMp3Skull(songNameForOtherSearches);
            for (Song s : mList) {
                songsList.add(s);
            }
        }
        }catch(Exception e){

        }
        try{
        if (page == 1 && songsList.size() == 0) {
            ArrayList<Song> mList = SearchPlr.synchronousSearchPleer(songNameForOtherSearches, 1);
            for (Song s : mList) {
                songsList.add(s);
            }
        }
        }catch(Exception e){

        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        try {
            // isFinished is set even when the task was stopped, so anyone polling it sees the task
            // as done; only the callback is skipped.
            isFinished = true;
            if (downloadStopped) {
                return;
            }
            dInterface.onFinishParsing(songsList);
        } catch (Exception e) {

        }
        super.onPostExecute(result);
    }

    /**
     * Only sets a flag. The background work still runs to the end, and the flag is read in
     * onPostExecute.
     */
    public void stopDownload(){
        downloadStopped = true;
    }
}
