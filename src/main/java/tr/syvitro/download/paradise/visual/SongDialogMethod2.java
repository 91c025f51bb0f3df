/*
 * Streams one song from the address passed in the launching Intent and shows its playback
 * progress, with pause, download and close controls. onCreate reads the extras, wires the views
 * and MediaPlayer listeners, then runs ProgressTask. That task, on a background thread, reads any
 * redirect target of the address and hands the result to the player through prepareAsync. When
 * preparation finishes, playback starts and a once-per-second progress loop runs through the
 * shared Handler. The isValid flag is set on preparation and cleared wherever the player is
 * released, and it gates both the progress loop and the buffering handling.
 */
package tr.syvitro.download.paradise.visual;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.json.JSONException;
import org.json.JSONObject;

import tr.syvitro.download.paradise.R;
import tr.syvitro.download.paradise.downloaders.DownloadSongMethod2;
import tr.syvitro.download.paradise.utils.FinishedParsingSongDirectory;
import tr.syvitro.download.paradise.utils.Song;

/**
 * Acts as its own completion and buffering listener; the directory-parsing callback it also
 * implements has an empty body.
 */
public class SongDialogMethod2 extends Activity implements OnCompletionListener, OnBufferingUpdateListener, FinishedParsingSongDirectory {
	public LinearLayout dialogBtns;
	public ProgressBar loading;
	public String artist, imageDetails;
	public ImageButton pause, dwBtn;
	public Button closeBtn;
	/**
	 * Static, so it is shared by every instance; the download button passes it to
	 * DownloadSongMethod2 unchanged.
	 */
	public static Song song;
	public String url, title, source;
	private Handler handler = new Handler();
	public Runnable notification;
	private MediaPlayer mediaPlayer;
	public Button download, share;
	public ProgressBar sb;
	/**
	 * Set from getDuration in onPrepared and used as the divisor for the playback percentage, so
	 * it is meaningful only after preparation.
	 */
	private int mediaFileLengthInMilliseconds;
	public TextView tv;
	/**
	 * True only between a successful onPrepared and the next release of the player.
	 */
	public boolean isValid = false;
	boolean bError;
	boolean isPause = false;
	/**
	 * Written on the background thread and read in onPostExecute; a timeout sets both this and
	 * streamFailed.
	 */
	boolean socketTimedOut = false;
	boolean streamFailed = false;
	public ProgressTask task;

	int ida;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_song);
		Log.e("OnCrate", "OnCreate");

		title = getIntent().getStringExtra("title");
		url = getIntent().getStringExtra("url");
		Log.e("URL ", "->" + url);
		source = "xiami";
		artist = getIntent().getStringExtra("artist");
		imageDetails = getIntent().getStringExtra("imageDetails");

		setTitle(title);

		dialogBtns = (LinearLayout) findViewById(R.id.dialog_btns);
		loading = (ProgressBar) findViewById(R.id.loading);
		pause = (ImageButton) findViewById(R.id.pause_btn);
		dwBtn = (ImageButton) findViewById(R.id.dw_btn);
		closeBtn = (Button) findViewById(R.id.closeBtn);
		sb = (ProgressBar) findViewById(R.id.progress_bar);

		// These controls stay hidden until onBufferingUpdate reports more than 1 percent buffered.
		pause.setVisibility(View.INVISIBLE);
		dwBtn.setVisibility(View.INVISIBLE);
		closeBtn.setVisibility(View.INVISIBLE);
		// Both progress values are percentages; a playback value of 100 at the very end is clamped
		// to this maximum.
		sb.setMax(99);
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnBufferingUpdateListener(this);
		mediaPlayer.setOnCompletionListener(this);
		// Starts playback if the player is idle; if it is somehow already playing, the user is
		// told loading failed and it is paused. In both cases any pending progress callback is
		// removed before a new chain starts, so only one chain runs.
		mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				isValid = true;
				mediaFileLengthInMilliseconds = mediaPlayer.getDuration();
				if (!mediaPlayer.isPlaying()) {
					Log.e("Sa executat", "start sa executat");
					try {
						mediaPlayer.start();
					} catch (Exception e) {

					}
				} else {
					toastmake("Loading Failed");

					try {
						mediaPlayer.pause();
					} catch (Exception e) {
					}

				}
				handler.removeCallbacks(notification);
				primarySeekBarProgressUpdater();
			}
		});

		// Returning false lets MediaPlayer go on to call the completion listener, so an error also
		// ends in onCompletion, which releases the player and closes the screen.
		mediaPlayer.setOnErrorListener(new OnErrorListener() {

			public boolean onError(MediaPlayer mp, int what, int extra) {

				toastmake("The file is corrupted. Media Player can't play it!");

				Log.e("mp / what / extra", mp.toString() + " " + what + " " + extra);
				return false;
			}

		});
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		toastmake("Stream Loading. Please wait...");
		// The network work runs off the UI thread; until onPrepared fires, only the loading
		// indicator shows.
		task = new ProgressTask();
		task.execute();

		pause.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// isPause tracks which action the next tap performs; the icon is switched to show
				// that action.
				if (!isPause) {
					isPause = true;
					try {
						mediaPlayer.pause();
					} catch (Exception e) {

					}

					pause.setImageResource(R.drawable.ic_action_playback_play);
				} else {
					isPause = false;
					try {
						mediaPlayer.start();
					} catch (Exception e) {

					}
					// The progress updates ended while paused, so they start again here.
					handler.removeCallbacks(notification);
					primarySeekBarProgressUpdater();

					pause.setImageResource(R.drawable.ic_action_playback_pause);
				}
			}
		});

		dwBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				// Hands the download off, opens the downloads list, then releases the player and
				// closes this screen; the swallowed startActivity failure still lets the release
				// and finish run.
				new DownloadSongMethod2(getApplicationContext(), song, imageDetails);
				Intent intent = new Intent(getApplicationContext(), DownloadsActivity.class);
				try {
					startActivity(intent);
				} catch (Exception e) {
				}
				if (mediaPlayer != null)
					mediaPlayer.release();
				isValid = false;
				finish();

			}
		});

		closeBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (mediaPlayer != null)
					mediaPlayer.release();
				isValid = false;
				finish();
			}
		});

	}

	/**
	 * Reads the whole response body into memory in 1024-byte chunks. Returns null if the request
	 * fails before reading starts, or the bytes read so far if it fails midway.
	 */
	public ByteArrayOutputStream httpRun(String url) {
		ByteArrayOutputStream output = null;
		InputStream result = null;

		try {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			BasicHttpContext localContext = new BasicHttpContext();
			HttpGet httpGet = new HttpGet(url);
			httpGet.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.2; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1667.0 Safari/537.36");
			HttpResponse response = httpClient.execute(httpGet, localContext);
			HttpEntity entity = response.getEntity();
			result = entity.getContent();

			byte[] buffer = new byte[1024];
			output = new ByteArrayOutputStream();
			for (;;) {
				int size = result.read(buffer);
				if (size == -1)
					break;
				output.write(buffer, 0, size);
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} finally {
			if (result != null) {
				try {
					result.close();
				} catch (Exception e) {
				}
			}
		}
		return output;
	}

	public void toastmake(String title) {
		Toast toast = Toast.makeText(this, title, Toast.LENGTH_LONG);
		toast.show();
	}

	private void primarySeekBarProgressUpdater() {
		// Sets the bar to the played fraction as a whole percent; for example 30000 ms played of
		// 120000 ms gives 25.
		if (isValid) {
			// percentage of "was playing" / "song length"
			sb.setProgress((int) (((float) mediaPlayer.getCurrentPosition() / mediaFileLengthInMilliseconds) * 100));
			if (mediaPlayer.isPlaying()) {
				// The check is repeated when the callback fires, because within the second the
				// player may have been paused or released.
				notification = new Runnable() {
					public void run() {
						if (isValid && mediaPlayer.isPlaying())
							primarySeekBarProgressUpdater();
					}
				};
				handler.postDelayed(notification, 1000);
			}
		}
	}

	class ProgressTask extends AsyncTask<Integer, Integer, Void> {

		/**
		 * Runs after doInBackground returns; by then prepareAsync has only been requested, so a
		 * pass without errors leaves the screen waiting for onPrepared or onError.
		 */
		@Override
		protected void onPostExecute(Void result) {
			// Set from the background thread when a timeout or another failure is seen. They are
			// only acted on here, on the UI thread, where they close the activity with a message
			// (a failure after the user has left it says nothing).
			if (socketTimedOut || (streamFailed && !isFinishing())) {
				if (mediaPlayer != null)
					mediaPlayer.release();
				isValid = false;
				toastmake(socketTimedOut ? "The server for this song is down. Please try again later!" : getString(R.string.failed_downloadings_song));
				finish();
			}

			super.onPostExecute(result);
		}

		@Override
		protected Void doInBackground(Integer... params) {
			Log.e("doInBackground", "doInBackground");
			// bError is cleared at the start of each pass and the loop continues only while it is
			// set.
			do {
				bError = false;

				try {
					String sLocation;

					URL url1 = new URL(SongDialogMethod2.this.url);
					HttpURLConnection con = (HttpURLConnection) url1.openConnection();
					// Redirects are not followed, so a 3xx response keeps its Location header
					// readable here instead of being replaced by the target's response.
					con.setInstanceFollowRedirects(false);
					con.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; .NET CLR 1.0.3705; .NET CLR 1.1.4322; .NET CLR 1.2.30703)");
					// 12 seconds to connect; a timeout shows up as a SocketTimeoutException that
					// the catch block below detects.
					con.setConnectTimeout(12000);

					con.connect();
					Log.e("con.getHeaderField", con.getHeaderField("Location") + "<-");

					if ((sLocation = con.getHeaderField("Location")) == null) {
						sLocation = url;
					}

					if (sLocation.endsWith("/")) {
						sLocation = url;

					}

					// Only the header was needed; the player opens its own connection.
					con.disconnect();
					mediaPlayer.setDataSource(sLocation);
					mediaPlayer.prepareAsync();

				} catch (Exception e) {
					Log.e("inainte de print", "da");
					e.printStackTrace();
					Log.e("dupa print stack", "da");
					StringWriter errors = new StringWriter();
					e.printStackTrace(new PrintWriter(errors));
					String error = errors.toString();

					// The match is done on the printed stack trace text, so it also finds a
					// timeout that appears as the cause of another exception.
					if (error.contains("SocketTimeoutException")) {
						Log.e("SocketTimeoutException", "SocketTimeoutException");
						socketTimedOut = true;
					}
					streamFailed = true;

					Log.e("error", error);

				}
			} while (bError);
			return null;
		}

		/**
		 * Get the Xiami song url based on the song id at the end of the
		 * current url
		 * 
		 * @return the url of the song, or an empty string on failure
		 */
		private String getXiamiUrl() {
			// Uses the last path segment as the song id; for example, an address ending in
			// "/song/12345" yields "12345", which is appended to the base detail URL. This
			// overwrites the activity's url field.
			String[] rawDirectory = url.split("/");
			String id = rawDirectory[rawDirectory.length - 1];
			url = SongDialogMethod2.this.getString(R.string.base_xiami_song_detail_url) + id;
			String httpResponse = null;
			InputStream content = null;

			try {
				HttpParams parameters = new BasicHttpParams();
				// 10 seconds to connect and 5 seconds between reads; any failure leaves
				// httpResponse null and the method returns "".
				HttpConnectionParams.setConnectionTimeout(parameters, 10000);
				HttpConnectionParams.setSoTimeout(parameters, 5000);
				DefaultHttpClient httpclient = new DefaultHttpClient(parameters);
				HttpGet httpget = new HttpGet(url);
				HttpResponse response = httpclient.execute(httpget);
				HttpEntity entity = response.getEntity();
				content = entity.getContent();

				BufferedReader reader = new BufferedReader(new InputStreamReader(content, "UTF-8"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}

				httpResponse = sb.toString();
			} catch (Exception e) {
			} finally {
				if (content != null) {
					try {
						content.close();
					} catch (Exception e) {
					}
				}
			}

			if ((httpResponse != null) && !"".equals(httpResponse)) {
				JSONObject jsonResult;
				try {
					jsonResult = new JSONObject(httpResponse);
					// Expects a top-level "song" object holding a "song_location" string; a
					// missing key throws JSONException and falls through to the empty result.
					JSONObject jsonSong = jsonResult.getJSONObject("song");
					return jsonSong.getString("song_location");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return "";
		}
	}

	/**
	 * Shows the no-connection message and returns true in every case.
	 */
	public boolean handleConnection() {
		Toast.makeText(SongDialogMethod2.this, getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
		return true;
	}

	/**
	 * Reached on normal end of playback and after an error; releases the player and clears isValid
	 * before finishing so pending progress callbacks stop.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mediaPlayer != null)
			mediaPlayer.release();
		isValid = false;
		finish();
	}

	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		if (isValid) {

			// More than 1 percent buffered is the signal that the stream is usable, so the
			// controls replace the loading indicator then.
			if (percent > 1) {
				pause.setVisibility(View.VISIBLE);
				dwBtn.setVisibility(View.VISIBLE);
				loading.setVisibility(View.GONE);
				closeBtn.setVisibility(View.VISIBLE);
			}
			sb.setSecondaryProgress(percent);
		}
	}

	@Override
	public void parsedDirectory() {
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// All steps sit in one try block, so an exception from the player cannot stop
		// super.onDestroy from running.
		try {
			// Released only when the screen goes away, so the player still works after a pause.
			// Clearing isValid stops the progress updates and buffering handling.
			if (mediaPlayer != null)
				mediaPlayer.release();
			isValid = false;
			Log.e("onDestroy", "onDestroy");

			isPause = true;
			mediaPlayer.pause();
		} catch (Exception e) {
		}
		super.onDestroy();
	}
}
