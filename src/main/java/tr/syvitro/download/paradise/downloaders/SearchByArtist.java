/*
 * Searches for artists by name in the background and hands the resulting Artist list to
 * FinishedParsingArtists on the UI thread. doInBackground appends the URL-encoded name to a base
 * URL taken from string resources and fetches the page with Jsoup. It then reads each artist block
 * for its image, page link and display name. There is no stop flag, so the callback also fires
 * after a failed request, then with an empty or partial list.
 */
package tr.syvitro.download.paradise.downloaders;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import tr.syvitro.download.paradise.R;
import tr.syvitro.download.paradise.utils.Artist;
import tr.syvitro.download.paradise.utils.FinishedParsingArtists;

public class SearchByArtist extends AsyncTask<Void, Void, Void> {
	String Tag = SearchByArtist.class.getSimpleName();
	Context mContext;
	FinishedParsingArtists onFinishInterface;
	String artistName;
	boolean downloadFailed;
	List<Artist> artistList;
	public boolean isFinished;

	public SearchByArtist(Context context, FinishedParsingArtists onFinishInterface, String artistName) {
		mContext = context;
		this.onFinishInterface = onFinishInterface;
		this.artistName = artistName;
		artistList = new ArrayList<Artist>();

	}

	@Override
	protected Void doInBackground(Void... params) {
		String url = mContext.getString(R.string.base_search_artist_url);
		try {
			url += URLEncoder.encode(artistName, "UTF-8");
			// The class attribute is matched as a whole value, so blocks whose class attribute
			// holds extra classes are not picked up.
			Elements artists = Jsoup
					.connect(url)
					.userAgent(
							"Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/535.21 (KHTML, like Gecko) Chrome/19.0.1042.0 Safari/535.21")
					.timeout(20000).get()
					.getElementsByAttributeValue("class", "artist_item100_block");
			for (Element artist : artists) {
				Artist artistObject = new Artist();
				// get image url

				String imageUrl = artist.select("img").attr("src");
				artistObject.setImageUrl(imageUrl);

				// get pageLink

				String pageUrl = artist.getElementsByAttributeValue("class",
						"title").attr("href");
				artistObject.setPageUrl(pageUrl);

				// get artist name

				artistName = artist.getElementsByAttributeValue("class",
						"ico_radio ele_inline mah")
						.select("a").attr("title");
				artistName = artistName.replaceFirst("播放","");
				artistName = artistName.replace("的电台","");
				artistObject.setName(artistName);
				artistList.add(artistObject);

				Log.i(Tag, "name = " + artistName + ", image link = "
						+ imageUrl + ", page link = " + pageUrl);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// Set before the callback, so code reacting to the callback already sees the task as
		// finished.
		isFinished = true;

		onFinishInterface.onFinishedParsingArtists(artistList);

		super.onPostExecute(result);
	}

}
