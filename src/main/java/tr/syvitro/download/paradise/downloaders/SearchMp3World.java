/*
 * Searches one site for songs, either as an AsyncTask that reports to a callback or through the
 * static synchronousSearchMp3World, which SearchAndDownloadZaycev calls as a fallback. The static
 * method builds the URL from Ads.mp3_world_search_url and parses the results box with Jsoup. It
 * then splits each item's text into artist and title, takes the first comma-separated part of a
 * hidden input as the download link, and drops blacklisted entries. doInBackground copies the
 * returned list into songsList for onPostExecute.
 */
package tr.syvitro.download.paradise.downloaders;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import tr.syvitro.download.paradise.utils.FinishedParsingSongs;
import tr.syvitro.download.paradise.utils.Song;
import tr.syvitro.download.paradise.visual.Ads;

public class SearchMp3World extends AsyncTask<Void, Void, Void> {
    String Tag = SearchMp3World.class.getSimpleName();
    Context mContext;
    List<Song> songsList;
    String songName;
    boolean downloadStopped = false;
    FinishedParsingSongs dInterface;
    public boolean isFinished;
    String result;

    public SearchMp3World(Context context, FinishedParsingSongs dInterface, String songName) {
        this.songName = songName;
        mContext = context;
        songsList = new ArrayList<Song>();
        this.dInterface = dInterface;
    }

    @Override
    protected Void doInBackground(Void... params) {
        ArrayList<Song> mSongs = synchronousSearchMp3World(songName);
        for (Song s : mSongs) {
            songsList.add(s);
        }

        return null;
    }

    /**
     * Catches every Exception and returns what was collected up to that point, so callers get an
     * empty list rather than an exception when the request fails.
     */
    public static ArrayList<Song> synchronousSearchMp3World(String songName) {
        ArrayList<Song> songsList = new ArrayList<Song>();
        try {
            // Spaces become underscores before encoding, so "my song" appears as "my_song" in the
            // URL.
            songName = URLEncoder.encode(songName.replaceAll(" ", "_"), "UTF-8");
            String url = Ads.mp3_world_search_url + songName + "_mp3_download.html";
            Document doc = Jsoup.connect(url).timeout(20000).userAgent(Song.getRandomUserAgent()).get();
            // Only the first element with id results_box is read; without one the method returns
            // an empty list.
            Elements list = doc.getElementsByAttributeValue("id", "results_box");

            if (list.size() > 0) {
                list = list.get(0).getElementsByAttributeValue("class", "song_item");

                for (Element song : list) {
                    Song mSong = new Song();

                    String title = "";
                    String titleAndArtist = "";
                    try {
                        Elements h3 = song.getElementsByAttributeValue("id", "song_title");
                        titleAndArtist = h3.get(0).text();
                        title = titleAndArtist;
                    } catch (Exception e1) {
                    }
                    // text has the form "artist - title mp3"
                    int lastIndexOfAuthor = titleAndArtist.lastIndexOf('-');
                    String artist = "";
                    if (lastIndexOfAuthor != -1) {
                        try{
                        title = titleAndArtist.substring(lastIndexOfAuthor + 1).trim();
                        if (title.endsWith(" mp3")) {
                            title = title.substring(0, title.length() - 4);
                        }
                        artist = titleAndArtist.substring(0, lastIndexOfAuthor).trim();
                        if (artist.endsWith("-")) {
                            artist = artist.substring(0, artist.length() - 1).trim();
                        }
                        // With more dashes only the part before the first one is kept; for example
                        // "A - B - C mp3" gives the title "C" and the artist "A " with its
                        // trailing space.
                        if (artist.indexOf("-") != -1) {
                            artist = artist.split("-")[0];
                        }
                        }
                        catch(Exception e){

                        }
                        mSong.setArtistName(artist);
                    }
                    mSong.setTitle(title);
                    String downloadLink = null;
                    try {
                        Elements a = song.getElementsByAttributeValue("type", "hidden");
                        // The hidden input value may hold several comma-separated entries, and
                        // only the first becomes the download link.
                        downloadLink = a.get(0).attr("value").split(",")[0];
                        mSong.setDownloadUrl(downloadLink);
                    } catch (Exception o) {
                    }
                    // An item without a hidden input keeps downloadLink null and is skipped. The
                    // blacklist is checked against the title and the artist separately.
                    if (downloadLink != null) {
                        if (!Ads.isBlacklistedSongOrArtist(title) && !Ads.isBlacklistedSongOrArtist(artist)) {
                            songsList.add(mSong);
                        }
                    }
                }
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return songsList;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Set even when stopped; only the callback depends on downloadStopped.
        isFinished = true;
        if (downloadStopped) {
            return;
        }
        dInterface.onFinishParsing(songsList);
        super.onPostExecute(result);
    }

}
