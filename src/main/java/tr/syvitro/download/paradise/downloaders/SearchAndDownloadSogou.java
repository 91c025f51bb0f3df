/*
 * Queries a music search page with Apache HttpClient, reads the whole HTML body into one string
 * and scans it by hand for result tags rather than with an HTML parser. Each tag's data-title,
 * data-singer and data-url attributes are pulled out and decoded by getAttribute before becoming a
 * Song. songsList is filled on the worker thread and passed to dInterface in onPostExecute unless
 * stopDownload() ran before it.
 */
package tr.syvitro.download.paradise.downloaders;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import tr.syvitro.download.paradise.utils.FinishedParsingSongs;
import tr.syvitro.download.paradise.utils.Song;
import tr.syvitro.download.paradise.visual.Ads;

/**
 * Searches mp3.sogou.com and reports the songs of its result page to dInterface unless stopped.
 */
public class SearchAndDownloadSogou extends AsyncTask<Void, Void, Void> {
	Context mContext;
	String songName;
	String Tag = SearchAndDownloadSogou.class.getSimpleName();
	boolean downloadStopped = false;
	FinishedParsingSongs dInterface;
	List<Song> songsList;
	public boolean isFinished;

	public SearchAndDownloadSogou(Context mContext,
			FinishedParsingSongs dInterface, String songName) {
		this.songName = songName;
		this.mContext = mContext;
		songsList = new ArrayList<Song>();
		this.dInterface = dInterface;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			HttpParams httpParameters = new BasicHttpParams();
			// 20 s to connect and 20 s per read.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
			HttpConnectionParams.setSoTimeout(httpParameters, 20000);

			String link = "http://mp3.sogou.com/music.so?query=" + URLEncoder.encode(songName, "UTF-8");
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			HttpGet httpget = new HttpGet(link);
			httpget.setHeader("User-Agent", Song.getRandomUserAgent());
			HttpResponse response = httpclient.execute(httpget);
			HttpEntity entity = response.getEntity();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					entity.getContent(), Charset.forName("UTF-8")));
			StringBuilder sb = new StringBuilder();
			String line = "";
			while ((line = reader.readLine()) != null) {
				// Lines are joined with no separator, so text broken across lines is glued
				// together.
				sb.append(line);
			}
			reader.close();

			// Each song is <div class="music_item" data-title="..." data-singer="..." data-url="...">
			String textul = sb.toString();
			String itemTag = "class=\"music_item\"";
			int indexItem = textul.indexOf(itemTag);
			while (indexItem != -1) {
				// The item text runs from the class attribute up to the first following '>', so
				// only attributes written after class="music_item" inside the same tag are seen.
				int indexEndItem = textul.indexOf(">", indexItem);
				if (indexEndItem == -1) {
					break;
				}
				String item = textul.substring(indexItem, indexEndItem);
				// The next search starts past this tag's end, so each tag is read once and the
				// loop always moves forward.
				indexItem = textul.indexOf(itemTag, indexEndItem);

				String title = getAttribute(item, "data-title");
				String artist = getAttribute(item, "data-singer");
				String downloadUrl = getAttribute(item, "data-url");
				// an item missing one of the three is skipped
				if (title == null || artist == null || downloadUrl == null || downloadUrl.equals("")) {
					// An empty title or artist still passes; only a missing attribute or an empty
					// url is refused.
					continue;
				}
				if (!Ads.isBlacklistedSongOrArtist(title) && !Ads.isBlacklistedSongOrArtist(artist)) {
					Song song = new Song();
					song.setTitle(title);
					song.setArtistName(artist);
					song.setDownloadUrl(downloadUrl);
					songsList.add(song);
				}
			}
		} catch (Exception ex) {
			// A failure midway through the page keeps the songs collected before it.
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * The value of name="..." in the tag text, with its entities turned back into characters, or
	 * null when the tag lacks it.
	 */
	private String getAttribute(String tag, String name) {
		String startingTag = name + "=\"";
		int indexStart = tag.indexOf(startingTag);
		if (indexStart == -1) {
			return null;
		}
		indexStart += startingTag.length();
		// The value ends at the next double quote, so a quote inside it must appear as &quot; to
		// be read whole.
		int indexEnd = tag.indexOf("\"", indexStart);
		if (indexEnd == -1) {
			return null;
		}
		// &amp; is replaced last so an escaped entity stays literal: "&amp;lt;" becomes "&lt;"
		// rather than "<", while "Tom &amp; Jerry" becomes "Tom & Jerry".
		return tag.substring(indexStart, indexEnd).replace("&quot;", "\"").replace("&#39;", "'")
				.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
	}

	@Override
	protected void onPostExecute(Void result) {
		isFinished = true;
		// isFinished is set even when the callback is skipped.
		if (downloadStopped)
			return;
		dInterface.onFinishParsing(songsList);
		super.onPostExecute(result);
	}

	public void stopDownload() {
		downloadStopped = true;
	}

}
