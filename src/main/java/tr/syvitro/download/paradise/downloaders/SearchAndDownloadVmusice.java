/*
 * Scrapes an HTML search results page for MP3 links that match a song name on a background thread
 * and reports them to a FinishedParsingSongs listener on the UI thread. When the default locale's
 * language contains "ru", the task does no network work: it sleeps for a second and reports an
 * empty list. Otherwise doInBackground downloads the page as one string and walks it with the
 * specialIndex cursor. It pairs each <h2> title with the href that follows the next
 * class="download" marker, then splits the title into artist and song. onPostExecute drops the
 * buffers and delivers songsList unless stopDownload was called.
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
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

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

public class SearchAndDownloadVmusice extends AsyncTask<Void, Void, Void> {
	Context mContext;
	String songName;
	String Tag = SearchAndDownloadVmusice.class.getSimpleName();
	boolean downloadStopped = false;
	FinishedParsingSongs dInterface;
	List<Song> songsList;
	int specialIndex = 0;
	String result;
	String melodie;
	public boolean isFinished;
	/**
	 * Kept as fields so that onPostExecute can drop them after the run.
	 */
	BufferedReader reader;
	StringBuffer sb;
	public boolean isRussianUser = false;

	int page;

	/**
	 * True when the default locale's language code, lowercased, contains "ru"; any exception
	 * yields false.
	 */
	public boolean isRussianUser()
	{
		try
		{
			String lang = Locale.getDefault().getLanguage().toLowerCase(Locale.ENGLISH);
			if(lang == null)
				return false;
			if(lang.contains("ru"))
				return true;
		}
		catch (Exception e) {
			 
		}
		return false;
	}

	public SearchAndDownloadVmusice(Context mContext,
			FinishedParsingSongs dInterface, String songName) {
			this.songName = songName;
		this.mContext = mContext;
		songsList = new ArrayList<Song>();
		this.dInterface = dInterface;
		// Evaluated once here, so a locale change after construction does not affect this task.
		isRussianUser = isRussianUser();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(Void... params) {
		// Skips the request entirely; onPostExecute still runs and passes the empty list to the
		// listener.
		if(isRussianUser){
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}
		HttpClient httpclient = null;
		try {
			Log.e("starting executign", "sogou");
			specialIndex = 0;
			// Form-encodes the name in UTF-8 for the mp3 query parameter.
			this.songName = URLEncoder.encode(this.songName, "UTF-8");
			songName = songName.replace(" ", "%20");

			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
			HttpConnectionParams.setSoTimeout(httpParameters, 20000);

			String link = "http://vmusice.net/aj.php?p=0&mp3=" + songName;
			httpclient = new DefaultHttpClient(httpParameters);
			HttpGet httpget = new HttpGet(link);
			httpget.setHeader("User-Agent", Song.getRandomUserAgent());
			HttpResponse response = httpclient.execute(httpget);
			HttpEntity entity = response.getEntity();
			// Decodes the body as UTF-8, and readLine drops line breaks, so tags split across
			// lines are matched in the joined text.
			reader = new BufferedReader(new InputStreamReader(
					entity.getContent(), Charset.forName("UTF-8")), 428800);
			sb = new StringBuffer(428800);

			String line = "";

			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			reader.close();

			String textul = sb.toString();
			String startingTagTitle = "<h2>";
			int lengthStartingTagTitle = startingTagTitle.length();
			String endingTagTitle = "</h2>";

			// Locates the first title; the loop expects indexStartingTagTitle to point at an <h2>
			// and specialIndex to sit just past it.
			int indexStartingTagTitle = textul.indexOf(startingTagTitle,
					specialIndex);
			specialIndex = indexStartingTagTitle + lengthStartingTagTitle;
			// Se cauta <h2></h2>,class="download..." si href="".

			String rowTag = "class=\"download\"";
			int lengthRowTag = rowTag.length();
			String startingTagDownload = "href=\"";
			int lengthStartingTagDownload = startingTagDownload.length();
			String endingTagDownload = "\"";
			while (true) {

				if (indexStartingTagTitle == -1) {
					break; // nu mai exista melodii in playlist
				}

				// a malformed entry is skipped, the loop goes on
				try {
					// search </h2>
					int indexEndingTagTitle = textul.indexOf(endingTagTitle,
							specialIndex);
					// A missing </h2> gives -1 here, and the substring below then throws, which
					// sends control to the catch at the end of the loop.
					specialIndex = indexEndingTagTitle;
					String title = textul.substring(indexStartingTagTitle
							+ lengthStartingTagTitle, indexEndingTagTitle);

					Log.e("Title", title + "<");
					// move past rowTag
					int indexClosingTagRowTag = textul.indexOf(rowTag,
							specialIndex);
					// When class="download" is absent, the cursor becomes -1 plus the tag length,
					// so indexClosingTagRowTag is checked for -1 below before any link is used.
					specialIndex = indexClosingTagRowTag + lengthRowTag;

					int indexStartingTagDownload = textul.indexOf(
							startingTagDownload, specialIndex);
					if (indexClosingTagRowTag == -1 || indexStartingTagDownload == -1) {
						break; // no download link follows, so no later entry has one
					}
					int indexEndingTagDownload = textul.indexOf(
							endingTagDownload, indexStartingTagDownload
									+ lengthStartingTagDownload);

					specialIndex = indexEndingTagDownload;
					String downloadUrl = textul
							.substring(indexStartingTagDownload
									+ lengthStartingTagDownload,
									indexEndingTagDownload);

					Log.e("Downloadurl", downloadUrl + "<");
					// Finds the next <h2> after the link; a result of -1 ends the loop on the next
					// pass.
					indexStartingTagTitle = textul.indexOf(startingTagTitle,
							specialIndex);
					specialIndex = indexStartingTagTitle + lengthStartingTagTitle;
					if (downloadUrl != null) {
						Song song = new Song();
						song.setDownloadUrl(downloadUrl);

						if (title != null) {
							try {
								title = title.replaceAll("&#39;", "'");
								title = title.replaceAll("&amp;", "&");
								title = title.replaceAll("&quot;", "\"");

								// Splits the title at " - " into artist and song. For "Artist -
								// Song (3:45)", hyphenIndex is 6, the artist is "Artist", the last
								// " (" is at 13, and the title becomes substring(9, 13) = "Song".
								int hyphenIndex = title.indexOf(" - ");
								if (hyphenIndex != -1) {
									song.setArtistName(title.substring(0,
											hyphenIndex));
									int lastOpenParenIndex = title.lastIndexOf(" (");
									if (lastOpenParenIndex != -1
											&& lastOpenParenIndex > hyphenIndex) {
										String newTitle = title.substring(
												hyphenIndex + 3, lastOpenParenIndex);
										// Cuts the song title at a long run of spaces when one
										// appears before the final " (".
										int bigSpaceIndex = newTitle
												.indexOf("                            ");
										if (bigSpaceIndex != -1) {
											newTitle = newTitle.substring(0,
													bigSpaceIndex);
										}
										song.setTitle(newTitle);
									} else {
										// Reached when no " (" follows the hyphen, so the artist
										// is kept but the song name is not.
										song.setTitle("Unknown Title");
									}
								} else {
									song.setTitle(title);
									song.setArtistName("");
								}
							} catch (Exception e) {
								// On any failure while splitting, the decoded full title is kept
								// and the artist is left empty.
								song.setTitle(title);
								song.setArtistName("");
							}

							song.setAlbumName("");

							songsList.add(song);
						}

					}
				} catch (Exception e) {
					// Resumes at the first <h2> after the failed entry's own <h2>, so only that
					// entry is lost, and the loop ends if none remains.
					indexStartingTagTitle = textul.indexOf(startingTagTitle, indexStartingTagTitle + lengthStartingTagTitle);
					specialIndex = indexStartingTagTitle + lengthStartingTagTitle;
				}

			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception ex) {

		} finally {
			if (httpclient != null) {
				httpclient.getConnectionManager().shutdown();
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		try {
			// Drops the response buffer and reader before reporting; isFinished is set even when
			// the task was stopped.
			sb = null;
			reader = null;
			System.gc();
			isFinished = true;
			Log.e("On post execute", "inainte de return");
			if (downloadStopped)
				return;
			Log.e("On post execute", "inainte de interface");
			// Any exception thrown by the listener is swallowed by the surrounding catch.
			dInterface.onFinishParsing(songsList);
			Log.e("On post execute", "dupa interface");
		} catch (Exception ex) {

		}
		super.onPostExecute(result);

	}

	/**
	 * Only suppresses the listener call; the background request still runs to its end.
	 */
	public void stopDownload() {
		downloadStopped = true;
	}

}
