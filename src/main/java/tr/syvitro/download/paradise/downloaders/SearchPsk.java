/*
 * Searches a site whose address prefix is Ads.search_url_mp3poisk and scrapes each track block of
 * the HTML reply with Jsoup into a Song. doInBackground encodes the query and calls
 * downloadAndParseMp3poisk, which appends to songsList; onPostExecute then passes the list to
 * dInterface unless stopDownload() was called first.
 */
package tr.syvitro.download.paradise.downloaders;

import android.content.Context;
import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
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
 * Searches mp3poisk and reports the songs of its result page to dInterface unless stopped.
 */
public class SearchPsk extends AsyncTask<Void, Void, Void> {
    String Tag = SearchPsk.class.getSimpleName();
    Context mContext;
    List<Song> songsList;
    String songName;
    boolean downloadStopped = false;
    FinishedParsingSongs dInterface;
    public boolean isFinished;

    public SearchPsk(Context context, FinishedParsingSongs dInterface, String songName) {
        this.songName = songName;
        mContext = context;
        songsList = new ArrayList<Song>();
        this.dInterface = dInterface;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try{
            // Overwrites songName with its encoded form; on an encoding error the raw name is
            // used.
            songName = URLEncoder.encode(songName,"UTF-8");
        }catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String urlMp3poisk = Ads.search_url_mp3poisk+songName;
        downloadAndParseMp3poisk(urlMp3poisk);

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Set before the stop check, so isFinished turns true even for a stopped task.
        isFinished = true;
        if (downloadStopped){
            return;
        }
        dInterface.onFinishParsing(songsList);
        super.onPostExecute(result);
    }

    /**
     * Each div.track holds span.artist, span.title and a.download with the mp3 address.
     */
    public void downloadAndParseMp3poisk(String urlMp3poisk){
        // Blocks on the network and appends to songsList, so it must run off the main thread;
        // calling it again adds a second set of results.
        try {
            // 20 s timeout; a failed fetch leaves songsList as it was.
            Document doc = Jsoup.connect(urlMp3poisk).timeout(20000).userAgent(Song.getRandomUserAgent()).get();
            for (Element track : doc.getElementsByClass("track")) {
                // a track without one of its parts is skipped
                try {
                    // get(0) throws when the class is absent, which the inner catch turns into a
                    // skip; only the first match of each class is read.
                    String artist = track.getElementsByClass("artist").get(0).text();
                    String title = track.getElementsByClass("title").get(0).text();
                    String downloadUrl = track.getElementsByClass("download").get(0).attr("href");
                    if (!downloadUrl.equals("")
                            && !Ads.isBlacklistedSongOrArtist(title) && !Ads.isBlacklistedSongOrArtist(artist)) {
                        Song mSong = new Song();
                        mSong.setTitle(title);
                        mSong.setArtistName(artist);
                        mSong.setDownloadUrl(downloadUrl);
                        songsList.add(mSong);
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopDownload(){
        downloadStopped = true;
    }
}
