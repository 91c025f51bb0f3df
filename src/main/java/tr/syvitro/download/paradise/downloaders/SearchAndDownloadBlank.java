/*
 * Waits two seconds on a background thread and then hands an empty song list to the
 * FinishedParsingSongs callback. The callback runs only while downloadStopped is false.
 */
package tr.syvitro.download.paradise.downloaders;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import tr.syvitro.download.paradise.utils.FinishedParsingSongs;
import tr.syvitro.download.paradise.utils.Song;

public class SearchAndDownloadBlank extends AsyncTask<Void, Void, Void> {
	
	Context mContext;
	String songName;
	List<Song> songsList;
	FinishedParsingSongs dInterface;
	String result;
	String Tag = SearchAndDownloadBlank.class.getSimpleName();
	public boolean isFinished;
	boolean downloadStopped = false;
	public SearchAndDownloadBlank(Context mContext, FinishedParsingSongs dInterface, String songName) {
		this.songName = songName;
		this.mContext = mContext;
		songsList = new ArrayList<Song>();
		this.dInterface = dInterface;		
	}

	@Override
	protected Void doInBackground(Void... params) {

		try
		{
			Thread.sleep(2000);
		} catch(InterruptedException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		// isFinished is set even when the callback is skipped, so callers can tell the task ended
		// either way.
		isFinished = true;
		if (!downloadStopped)
		{
			dInterface.onFinishParsing(songsList);
			super.onPostExecute(result);
		}
	}
}
