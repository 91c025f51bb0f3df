/*
 * Searches one mp3 site by scraping its HTML result page with Jsoup and turns each result item
 * into a Song with title, artist and download link. doInBackground copies the static search's list
 * into songsList, and onPostExecute hands that list to dInterface on the main thread unless
 * stopDownload() was called first. stopDownload only suppresses the callback; the request itself
 * still runs to its end.
 */
package tr.syvitro.download.paradise.downloaders;

import android.content.Context;
import android.os.AsyncTask;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import tr.syvitro.download.paradise.utils.FinishedParsingSongs;
import tr.syvitro.download.paradise.utils.Song;
import tr.syvitro.download.paradise.visual.Ads;

/**
 * AsyncTask wrapper around synchronousSearchMp3Skull. The static method is also called directly as
 * a fallback by SearchAndDownloadZaycev.
 */
public class SearchAndDownloadMp3Skull extends AsyncTask<Void, Void, Void> {
    String Tag = SearchAndDownloadMp3Skull.class.getSimpleName();
    Context mContext;
    List<Song> songsList;
    String songName;
    /**
     * Read only in onPostExecute, so setting it after the callback has run has no effect.
     */
    boolean downloadStopped = false;
    FinishedParsingSongs dInterface;
    /**
     * Set true at the end whether or not the callback is delivered, so callers can poll it to tell
     * that the task is done.
     */
    public boolean isFinished;

    public SearchAndDownloadMp3Skull(Context context, FinishedParsingSongs dInterface, String songName) {
        this.songName = songName;
        mContext = context;
        songsList = new ArrayList<Song>();
        this.dInterface = dInterface;
    }

    @Override
    protected Void doInBackground(Void... params) {
        songsList.addAll(synchronousSearchMp3Skull(songName));
        return null;
    }

    /**
     * Blocks on network I/O, so call it off the UI thread. It never returns null: on any failure
     * it returns the songs gathered so far, possibly none.
     */
    public static ArrayList<Song> synchronousSearchMp3Skull(String songName) {
        ArrayList<Song> songsList = new ArrayList<Song>();
        try {
            // "foo bar" requests "foo_bar.html"
            String url = Ads.mp3skull_search_url + URLEncoder.encode(songName.replaceAll(" ", "_"), "UTF-8") + ".html";
            // 20 s timeout and a random desktop user agent from Song; the results sit under the
            // element with id song_html, and a page without it yields an empty list.
            Document doc = Jsoup.connect(url).timeout(20000).userAgent(Song.getRandomUserAgent()).get();
            Element results = doc.getElementById("song_html");

            if (results != null) {
                for (Element item : results.getElementsByClass("mp3_item")) {
                    // an item without a title or a link is skipped
                    try {
                        String titleAndArtist = item.getElementsByClass("mp3_title").get(0).text();
                        String downloadLink = item.getElementsByClass("mp3_link").get(0).attr("href");
                        // text has the form "artist - title"
                        String title = titleAndArtist;
                        String artist = "";
                        // Only the first " - " splits, so "A - B - C" gives artist "A" and title
                        // "B - C"; without a separator the whole text is the title and the artist
                        // stays empty.
                        int hyphenIndex = titleAndArtist.indexOf(" - ");
                        if (hyphenIndex != -1) {
                            artist = titleAndArtist.substring(0, hyphenIndex).trim();
                            // The +3 skips the three characters of the separator.
                            title = titleAndArtist.substring(hyphenIndex + 3).trim();
                        }
                        // Empty links are dropped, and a title or artist matching the Ads
                        // blacklist drops the item.
                        if (!downloadLink.equals("")
                                && !Ads.isBlacklistedSongOrArtist(title) && !Ads.isBlacklistedSongOrArtist(artist)) {
                            Song mSong = new Song();
                            mSong.setTitle(title);
                            mSong.setArtistName(artist);
                            mSong.setDownloadUrl(downloadLink);
                            songsList.add(mSong);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
            // A null songName or a connection error ends the search here, keeping the items
            // already added.
            e.printStackTrace();
        }
        return songsList;
    }

    @Override
    protected void onPostExecute(Void result) {
        isFinished = true;
        if (downloadStopped) {
            return;
        }
        dInterface.onFinishParsing(songsList);
        super.onPostExecute(result);
    }

    public void stopDownload() {
        downloadStopped = true;
    }
}
