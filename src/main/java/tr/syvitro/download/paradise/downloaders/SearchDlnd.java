/*
 * Fetches one search results page for a song name from a Base64-encoded base URL, reads the whole
 * HTML as text and splits it on the download-link anchor marker to get one chunk per result. The
 * title and href of each chunk are cut out with indexOf and substring, blacklisted titles are
 * dropped, and the rest go into songsList. onPostExecute passes the list to the callback unless
 * stopDownload was called. A failed request ends the search with whatever was collected so far.
 */
package tr.syvitro.download.paradise.downloaders;

import android.content.Context;
import android.os.AsyncTask;

import com.mopub.mobileads.util.Base64;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import tr.syvitro.download.paradise.utils.FinishedParsingSongs;
import tr.syvitro.download.paradise.utils.Song;
import tr.syvitro.download.paradise.visual.Ads;

public class SearchDlnd extends AsyncTask<Void, Void, Void> {
    String Tag = SearchDlnd.class.getSimpleName();
    Context mContext;
    List<Song> songsList;
    String songName;
    boolean downloadStopped = false;
    FinishedParsingSongs dInterface;
    public boolean isFinished;
    String result;
    /**
     * Decoded once when the instance is created; the query slug and "-1.html" are appended to it
     * to form the page URL.
     */
    public String dilandauUrl = new String(Base64.decode("aHR0cDovL2VuLmRpbGFuZGF1LmV1L2Rvd25sb2FkLW1wMy8=", 0));

    public SearchDlnd(Context context, FinishedParsingSongs dInterface, String songName) {
        this.songName = songName;
        mContext = context;
        songsList = new ArrayList<Song>();
        this.dInterface = dInterface;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // Spaces become "+" when encoded and then "-", so "my song" becomes the slug
            // "my-song".
            String encodedSongName = URLEncoder.encode(songName, "ISO-8859-1").replace("+", "-");
            String temp = dilandauUrl + encodedSongName + "-1.html";
            URL localURL = new URL(temp);
            URLConnection yc = localURL.openConnection();
            yc.setRequestProperty("User-Agent",
                    Song.getRandomUserAgent());

            yc.setDoOutput(true);
            yc.setConnectTimeout(20000);
            BufferedReader in = null;
            StringBuffer sb = new StringBuffer();
            String ss = "";
            String[] splitBySongs = null;
            in = new BufferedReader(new InputStreamReader(yc.getInputStream()));
            while ((ss = in.readLine()) != null) {
                sb.append(ss);
            }
            in.close();
            splitBySongs = sb.toString().split("<a class=\"dilandau_download\"");

            // Starts at 1 because chunk 0 is the page content before the first download anchor;
            // for example, three anchors give four chunks and at most three songs.
            for (int i = 1; i <= splitBySongs.length - 1; i++) {
                try {
                    String singleSong = splitBySongs[i];
                    Song mSong = new Song();
                    // title follows the empty title attribute and ends at the closing link tag
                    int idx = singleSong.indexOf("title=\"\" >");
                    String temp2 = singleSong.substring(idx);
                    int idx2 = temp2.indexOf("</a>");
                    String songTitle = temp2.substring(
                            0, idx2).replace("title=\"\" >", "");
                    // download link is the href value
                    int idx3 = singleSong.indexOf("href=\"");
                    String temp4 = singleSong.substring(idx3);
                    int idx4 = temp4.indexOf("\" title");
                    String downloadKey = temp4.substring(0, idx4).replace("href=\"", "");
                    // A song is kept when either field is non-empty, so an entry can have a title
                    // with an empty link or a link with an empty title.
                    if (!songTitle.equals("") || !downloadKey.equals("")) {
                        mSong.setTitle(songTitle);
                        mSong.setDownloadUrl(downloadKey);
                        if (!Ads.isBlacklistedSongOrArtist(songTitle)) {
                            songsList.add(mSong);
                        }
                    }
                } catch (StringIndexOutOfBoundsException e) {
                    e.printStackTrace();
                } catch (ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                }

            }


        } catch (Exception e) {

        }

        return null;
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

    /**
     * Only sets the flag; the request and parsing still run to the end.
     */
    public void stopDownload() {
        downloadStopped = true;
    }
}
