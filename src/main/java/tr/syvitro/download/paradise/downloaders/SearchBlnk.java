/*
 * Searches in the background by URL-encoding the query, appending it to Ads.search_url_mp3poisk
 * and passing that URL to downloadAndParseMp3poisk. onPostExecute then reports songsList to the
 * callback unless stopDownload was called. downloadAndParseMp3poisk only sleeps for one second and
 * adds nothing, so the callback receives an empty list.
 */
package tr.syvitro.download.paradise.downloaders;

import android.content.Context;
import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import tr.syvitro.download.paradise.utils.FinishedParsingSongs;
import tr.syvitro.download.paradise.utils.Song;
import tr.syvitro.download.paradise.visual.Ads;

public class SearchBlnk extends AsyncTask<Void, Void, Void> {
    String Tag = SearchBlnk.class.getSimpleName();
    Context mContext;
    List<Song> songsList;
    String songName;
    boolean downloadStopped = false;
    FinishedParsingSongs dInterface;
    public boolean isFinished;
    String result;

    public SearchBlnk(Context context, FinishedParsingSongs dInterface, String songName) {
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
        try{
            // If encoding fails, the raw name goes into the URL unchanged.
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
        // Set before the stop check, so a stopped task still counts as finished.
        isFinished = true;
    	if (downloadStopped){
    		return;
    	}
    	dInterface.onFinishParsing(songsList);
        super.onPostExecute(result);
    }

    /**
     * Waits one second and returns without using the URL or touching songsList.
     */
    public void downloadAndParseMp3poisk(String urlMp3poisk){
        try {
            Thread.sleep(1000);
        }catch (InterruptedException e) {
            e.printStackTrace();
        }

    }
    /**
     * Only sets the flag that onPostExecute checks; the sleep itself is not interrupted.
     */
    public void stopDownload(){
    	downloadStopped = true;
    }
}
