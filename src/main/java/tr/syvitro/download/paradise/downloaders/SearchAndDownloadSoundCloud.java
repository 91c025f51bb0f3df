/*
 * Searches the SoundCloud track API for downloadable tracks that match a song name on a background
 * thread, and hands the matches to a FinishedParsingSongs listener on the UI thread.
 * doInBackground fetches the JSON body as one string. It then calls searchNext repeatedly, which
 * uses the shared specialIndex cursor to cut out the text of each track that holds a download_url.
 * The get helpers pull single quoted values out of that slice by plain text search, not JSON
 * parsing. Only titles that look like remixes, covers or mash-ups and that pass the Ads blacklist
 * check are kept, and onPostExecute delivers songsList unless stopDownload was called first.
 */
package tr.syvitro.download.paradise.downloaders;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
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

public class SearchAndDownloadSoundCloud extends AsyncTask<Void, Void, Void> {
	Context mContext;
	String songName;
	String Tag = SearchAndDownloadSoundCloud.class.getSimpleName();
	/**
	 * Set by stopDownload; when true at completion, onPostExecute skips the listener.
	 */
	boolean downloadStopped = false;
	FinishedParsingSongs dInterface;
	List<Song> songsList;
	/**
	 * Search cursor into the response text, advanced by searchNext and reset to 0 at the start of
	 * doInBackground so each run scans from the beginning.
	 */
	int specialIndex = 0;
	String result;
	String melodie;
	/**
	 * Set to true in onPostExecute whether or not the task was stopped.
	 */
	public boolean isFinished;

	public SearchAndDownloadSoundCloud(Context mContext,
			FinishedParsingSongs dInterface, String songName) {
		this.songName = songName;
		this.mContext = mContext;
		songsList = new ArrayList<Song>();
		this.dInterface = dInterface;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(Void... params) {
		HttpClient httpclient = null;
		try {
			specialIndex = 0;
			// Form-encodes the name in UTF-8 before it is appended to the query string.
			this.songName = URLEncoder.encode(this.songName, "UTF-8");
			songName = songName.replace("%20", "_");

			Log.e("Song name ", songName + "<-");

			String link = "http://api.soundcloud.com/tracks.json?client_id=YOUR_SOUNDCLOUD_CLIENT_ID&filter=downloadable&q="
					+ songName;
			Log.e("link ", link + "<-");
			System.out.println(link);
			HttpParams httpParameters = new BasicHttpParams();
			// Applies 20000 ms limits both to connecting and to waiting for data; a timeout
			// surfaces as an IOException caught below, which leaves songsList empty.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
			HttpConnectionParams.setSoTimeout(httpParameters, 20000);

			
			httpclient = new DefaultHttpClient(httpParameters);
			HttpGet httpget = new HttpGet(link);
			httpget.setHeader("User-Agent", Song.getRandomUserAgent());
			HttpResponse response = httpclient.execute(httpget);
			HttpEntity entity = response.getEntity();
			// readLine drops line terminators, so the whole body is joined into one line for the
			// text searches; 5242880 chars is a 5 MiB initial buffer size.
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					entity.getContent()), 5242880);
			StringBuffer sb = new StringBuffer(5242880);
			String line = "";

			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			reader.close();
			if (sb.toString().contains("download_url")) {
				Log.e("il contine", "e bine");
			}
			int i = 1;
			// Ends when searchNext finds no further download_url; a failure while building one
			// song is swallowed, so the next track is still tried.
			do {
				melodie = searchNext(sb.toString());
				if (melodie != null) {
					try {
						Log.e("Melodie", melodie.toString());
						Song song = new Song();
						String downloadUrl = getDownloadUrl(melodie);
						if (downloadUrl != null) {
							// The client id is appended as the query string of the stored download
							// URL.
							downloadUrl = downloadUrl
									+ "?client_id=YOUR_SOUNDCLOUD_CLIENT_ID";
							song.setDownloadUrl(downloadUrl);
							try {
								song.setSoundcloudUrl(getSoundcloudUrl(melodie));
							} catch (Exception e) {

							}
							song.setAlbumName("");
							// These first values are overwritten just below by getTitle and
							// getArtistName, which return "SoundCloud" when their lookup fails.
							song.setArtistName("artistname" + i);
							song.setTitle("Titlu" + i);
							String titlu = getTitle(melodie);
							song.setTitle(titlu);
							String artistName = getArtistName(melodie);
							song.setArtistName(artistName);

							// Keeps only tracks whose lowercased title contains remix, mash up,
							// cover, " mix" or " mashup"; for example "Song (Club Mix)" passes
							// through " mix", while a plain "Song" is dropped.
							if (downloadUrl != null
									&& !downloadUrl.equals("")
									&& titlu != null
									&& (titlu.toLowerCase().contains("remix")
											|| titlu.toLowerCase().contains(
													"mash up")
											|| titlu.toLowerCase().contains(
													"cover")
											|| titlu.toLowerCase().contains(
													" mix") || titlu
										.toLowerCase().contains(" mashup"))) {

								// Drops the track if Ads.isBlacklistedSongOrArtist returns true
								// for either the title or the artist.
								if (!Ads.isBlacklistedSongOrArtist(titlu)
										&& !Ads.isBlacklistedSongOrArtist(artistName)) {
									songsList.add(song);
								}
							}
						}
					} catch (Exception e) {
					}
				}

			} while (melodie != null);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception ex) {

		} finally {
			// Releases the client's connections on every path, including failures.
			if (httpclient != null) {
				httpclient.getConnectionManager().shutdown();
			}
		}
		return null;
	}

	/**
	 * Returns the first quoted string after the first permalink_url key in the slice, or
	 * "SoundCloud" if a missing index makes substring throw.
	 */
	private String getArtistName(String text) {
		String down = "SoundCloud";
		try {
			int soundcloud1 = text.indexOf("permalink_url");
			int soundcloud2 = text.indexOf(":", soundcloud1);
			int ap1 = 0;
			ap1 = text.indexOf("\"", soundcloud2) + 1;
			int ap2 = text.indexOf("\"", ap1);
			down = text.substring(ap1, ap2);
		} catch (Exception ex) {

		}
		return down;
	}

	/**
	 * Uses the same quoted-value scan for the "title" key, then strips backslashes and slashes, so
	 * an escaped "AC\/DC" becomes "ACDC".
	 */
	private String getTitle(String text) {
		String down = "SoundCloud";
		try {
			int soundcloud1 = text.indexOf("\"title\"");
			int soundcloud2 = text.indexOf(":", soundcloud1);
			int ap1 = 0;
			ap1 = text.indexOf("\"", soundcloud2) + 1;
			int ap2 = text.indexOf("\"", ap1);
			down = text.substring(ap1, ap2);
			down = down.replace("\\", "");
			down = down.replace("/", "");
		} catch (Exception ex) {

		}
		return down;
	}

	/**
	 * Returns null rather than a default on failure, and the caller uses that to skip the track.
	 */
	private String getDownloadUrl(String text) {
		String down = null;
		try {
			int soundcloud1 = text.indexOf("download_url");
			int soundcloud2 = text.indexOf(":", soundcloud1);
			int ap1 = 0;
			ap1 = text.indexOf("\"", soundcloud2) + 1;
			int ap2 = text.indexOf("\"", ap1);
			down = text.substring(ap1, ap2);
		} catch (Exception ex) {

		}
		return down;
	}

	/**
	 * Uses the second permalink_url in the slice when there is one, otherwise the first, and keeps
	 * the site root address if the lookup fails.
	 */
	private String getSoundcloudUrl(String text) {
		String ret = "http://www.soundcloud.com";
		try {
			int soundcloud1 = text.indexOf("permalink_url");
			int indexTemp = soundcloud1;
			if (indexTemp != -1) {
				indexTemp = text.indexOf("permalink_url", (indexTemp + 1));
			}

			if (indexTemp != -1) {
				soundcloud1 = indexTemp;
			}

			int soundcloud2 = text.indexOf(":", soundcloud1);
			int ap1 = 0;
			ap1 = text.indexOf("\"", soundcloud2) + 1;
			int ap2 = text.indexOf("\"", ap1);
			ret = text.substring(ap1, ap2);
		} catch (Exception ex) {

		}
		return ret;
	}

	@Override
	protected void onPostExecute(Void result) {
		// Runs on the UI thread after doInBackground. The listener gets songsList, which is empty
		// if nothing matched or the request failed, but only when stopDownload was not called.
		isFinished = true;
		Log.e("On post execute", "inainte de return");
		if (downloadStopped)
			return;
		Log.e("On post execute", "inainte de interface");
		dInterface.onFinishParsing(songsList);
		Log.e("On post execute", "dupa interface");
		super.onPostExecute(result);

	}

	public void stopDownload() {
		downloadStopped = true;
	}

	/**
	 * Finds the next download_url at or after specialIndex and moves the cursor 12 chars (the
	 * key's length) past it, so the following call finds the next one. The returned slice runs
	 * from the last "kind":"track" marker before the key up to the next marker after it, or to the
	 * end of the text for the last track, so it holds that track's fields.
	 */
	private String searchNext(String tot) {
		int ap1 = specialIndex;
		int soundcloud1 = tot.indexOf("download_url", ap1);
		specialIndex = soundcloud1 + 12;
		if (soundcloud1 == -1) {
			return null;
		}
		String track = "\"kind\":\"track\"";
		int ap11 = tot.substring(0, soundcloud1).lastIndexOf(track);
		int ap2 = tot.indexOf(track, soundcloud1);

		String ret = null;
		if (ap2 == -1) {
			ret = tot.substring(ap11);
		} else {
			ret = tot.substring(ap11, ap2);
		}
		return ret;
	}

}
