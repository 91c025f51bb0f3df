/*
 * Searches a site for a song name in the background, scrapes the result page with Jsoup into Song
 * objects, and passes the list to the FinishedParsingSongs callback in onPostExecute unless
 * downloadStopped is set.
 */
package tr.syvitro.download.paradise.downloaders;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import tr.syvitro.download.paradise.R;
import tr.syvitro.download.paradise.utils.FinishedParsingSongs;
import tr.syvitro.download.paradise.utils.Song;
import tr.syvitro.download.paradise.visual.Ads;

public class SearchAndDownloadMp3World extends AsyncTask<Void, Void, Void> {
	
	Context mContext;
	String songName;
	List<Song> songsList;
	FinishedParsingSongs dInterface;
	String result;
	String Tag = SearchAndDownloadMp3World.class.getSimpleName();
	public boolean isFinished;
	boolean downloadStopped = false;
	public SearchAndDownloadMp3World(Context mContext, FinishedParsingSongs dInterface, String songName) {
		this.songName = songName;
		this.mContext = mContext;
		songsList = new ArrayList<Song>();
		this.dInterface = dInterface;		
	}

	@Override
	protected Void doInBackground(Void... params) {

		try
		{
			// Spaces become underscores before encoding, e.g. "my song" becomes "my_song", which
			// forms part of the search URL.
			songName = URLEncoder.encode(songName.replace(" ", "_"), "UTF-8");
			String urlMp3World = mContext.getString(R.string.mp3_world_search_url)+songName+"_mp3_download.html";
			Elements searchResults;
			// The request waits up to 20 seconds with a random user agent; only the first element
			// with the id results_box is scanned.
			searchResults = Jsoup.connect(urlMp3World).timeout(20000).userAgent(Song.getRandomUserAgent()).get().getElementsByAttributeValue("id", "results_box");
			if (searchResults!=null && searchResults.size()>0)
			{
				Elements rawSongs = searchResults.get(0).getElementsByAttributeValue("class","song_item");
				for (Element song : rawSongs)
				{
					try
					{
						Song realSong = new Song();
						String title = song.getElementsByAttributeValue("id", "song_title").get(0).text();
						// Drops a trailing " mp3", e.g. "Artist - Track mp3" becomes "Artist -
						// Track".
						if (title.endsWith(" mp3"))
							title = title.substring(0, title.length()-4);
						realSong.setTitle(title);
						realSong.setArtistName("");
						try {
							if (title.indexOf(" - ")!=-1)
							{
								String[] parts = title.split(" - ");
								// Only a title with exactly two parts is split into artist and
								// title; "A - B - C" keeps the whole title and an empty artist.
								if (parts.length == 2)
								{
									realSong.setTitle(parts[1]);
									realSong.setArtistName(parts[0]);
								}
							}
						} catch(Exception e){}
						Element hiddenInput = song.getElementsByAttributeValue("type", "hidden").get(0);
						// The download URL is the text before the first comma in the hidden
						// input's value; an empty value skips the song.
						String downloadUrl = hiddenInput.attr("value").split(",")[0];
						if (downloadUrl!=null && !downloadUrl.equals(""))
						{
							realSong.setDownloadUrl(downloadUrl);
							
							// The blacklist check uses the full scraped title, not the split
							// title.
							if (!Ads.isBlacklistedSongOrArtist(title))	
								songsList.add(realSong);
						}
						Log.i(Tag, "values = "+realSong.getDownloadUrl());
					} catch(Exception e)
					{
						
					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch(Exception E) {
			
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		isFinished = true;
		if (!downloadStopped)
		{
			dInterface.onFinishParsing(songsList);
			super.onPostExecute(result);
		}
	}
}
