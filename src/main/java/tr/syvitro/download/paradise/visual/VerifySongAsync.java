/*
 * Fetches a song's JSON from songJsonUrl on a background thread while a modal progress dialog is
 * shown. Back on the UI thread, it shows an unavailability toast if an exception was recorded;
 * otherwise it opens a PreviewDialog offering download, stream preview or cancel. The constructor
 * creates and shows a dialog, so it has to run on the UI thread. doInBackground always returns
 * null, so the exception field alone carries the outcome to onPostExecute. Choices act on the song
 * at position in a private copy of the passed list.
 */
package tr.syvitro.download.paradise.visual;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

import tr.syvitro.download.paradise.R;
import tr.syvitro.download.paradise.downloaders.DownloadSong;
import tr.syvitro.download.paradise.utils.Song;

class VerifySongAsync extends AsyncTask<String, Void, SearchExternalFragment> {

	/**
	 * Set by a network failure or a JSON failure, and the only value onPostExecute tests.
	 */
	private Exception exception;
	private Activity mContext;
	ProgressDialog dialog;
	PreviewDialog mAlertBuilder;
	private Song song;
	List<Song> songs;
	int position;
	private boolean isBad = false;

	private String songJsonUrl;

	public VerifySongAsync(String songJsonUrl, Song song, Activity context, List<Song> songs, int position) {
		this.songJsonUrl = songJsonUrl;
		this.exception = null;
		this.song = song;
		this.mContext = context;
		// The dialog is shown as soon as the task is constructed, before execute. Cancel only
		// dismisses the dialog and does not cancel the task, so onPostExecute still runs and may
		// open the options dialog.
		dialog = new ProgressDialog(context);
		dialog.setMessage("Loading. Please wait...");
		dialog.setCancelable(false);
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int id) {
						d.dismiss();
					}
				});
		dialog.show();
		// Shallow copy: later changes to the caller's list cannot shift position, but the Song
		// objects are shared.
		this.songs = new ArrayList<Song>();
		for (Song x : songs) {
			this.songs.add(x);
		}
		this.position = position;

	}

	@Override
	protected SearchExternalFragment doInBackground(String... urls) {
		// The urls varargs are ignored; the address always comes from the constructor.
		Log.i("urlS", this.songJsonUrl.toString());
		InputStream in = null;
		String responseBody = null;
		try {
			isBad = false;
			
			// Connecting may take 10 s and each wait for data 5 s. A timeout throws and is stored
			// in exception.
			HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is
			// established.
			int timeoutConnection = 10000;
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 5000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			
			DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
			Log.e("url ce pula mea este?:", this.songJsonUrl);
			HttpGet httpget = new HttpGet(this.songJsonUrl);
			httpget.setHeader("User-Agent", Song.getRandomUserAgent());
			HttpResponse response = httpClient.execute(httpget);
			HttpEntity entity = response.getEntity();
			in = entity.getContent();
			// The body is read line by line and rejoined with a newline after each line.
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				
				Log.e("sa vedem ce este:", line + "\n");
				if (line.contains("failed")) {	
				}
				isBad = true;
				Log.e("Status is failed, setting isBad to true", "the song is bad");
				sb.append(line + "\n");
			}
			responseBody = sb.toString();
		} catch (Exception ex) {
			this.exception = ex;
		} finally {
			try {
				// in is still null if execute or getContent threw; the resulting
				// NullPointerException is swallowed here.
				in.close();
			} catch (Exception squish) {
			}
		}
		{
			// A null or empty body skips parsing, so a successful empty response leaves exception
			// null and leads to the options dialog. A body that is not JSON, or has no "song"
			// object, sets exception and leads to the toast.
			if (responseBody != null && !"".equals(responseBody)) {
				try {
					Log.i("result", responseBody);
					JSONObject jsonSong = new JSONObject(responseBody).getJSONObject("song");
					
				} catch (JSONException e) {
					exception = e;
					e.printStackTrace();
				}
			}
		}

		return null;
	}

	@Override
	protected void onPostExecute(SearchExternalFragment feed) {
		// Every recorded exception, whether timeout, network error or missing "song", gives the
		// same toast.
		if (this.exception != null) {
			Log.i("exception", exception.toString());
			dialog.dismiss();
			Toast.makeText(mContext, "This song is not available for your country!", Toast.LENGTH_SHORT).show();
		} else {
			dialog.dismiss();
			final List<String> options = new ArrayList<String>();
			options.add("Download");
			options.add("Preview (Stream)");
			options.add("Cancel");
			// Title and image come from songs[position]. Click positions follow the options order:
			// 0 Download, 1 Preview, 2 Cancel, which has no branch.
			mAlertBuilder = new PreviewDialog(mContext, songs.get(position).getImageUrl());
			mAlertBuilder
					.setTitle(songs.get(position).getTitle() + " - "
							+ songs.get(position).getArtistName())
					.setIcon(R.id.titleIcon)
					.setCancelable(false)
					.setAdapter(
							new ArrayAdapter<String>(mContext,
									R.layout.list_dialog_text,
									R.id.tv_list_dialog_text, options),
							new DialogInterface.OnClickListener() {
								@Override
								@SuppressLint("NewApi")
								public void onClick(DialogInterface dialog,
										int pos) {
									options.add("Download");
									options.add("Preview (Stream)");
									options.add("Cancel");

									if (pos == 1) {
										// SongDialog gets the Song through this static field, set
										// before launch, plus the string extras.
										SongDialog.song = songs.get(position);
										Intent i = new Intent(mContext,
												SongDialog.class);
										i.putExtra("imageDetails", songs.get(position).getTitle() + " - "+ songs.get(position).getArtistName());
										i.putExtra("title", songs.get(position)
												.getTitle());
										i.putExtra("url", songs.get(position).getDownloadUrl());
										i.putExtra("artist", songs.get(position).getArtistName());
										i.putExtra("source", songs.get(position).getImageUrl());
										try {
											mContext.startActivity(i);
										} catch (Exception e) {
										}
									}
									if (pos == 0) {
										// The download uses the constructor's song, while the
										// label is built from songs[position]. The DownloadSong
										// object is not kept; the downloads screen opens next.
										new DownloadSong(mContext, song,
												songs.get(position).getTitle()
														+ " - "
														+ songs.get(position)
																.getArtistName());
										Intent i = new Intent(mContext,
												DownloadsActivity.class);
										i.putExtra("imageDetails", songs.get(position).getTitle() + " - "+ songs.get(position).getArtistName());

										try {
											mContext.startActivity(i);
										} catch (Exception e) {
										}
									}

								}

							});
			// The dialog is created and then shown.
			mAlertBuilder.create();

			mAlertBuilder.show();
		}
	}
}
