/*
 * Although it extends AsyncTask, all the work happens in the constructor. It shows a
 * PreviewDialogMethod2 for songs[position] straight away, and doInBackground and onPostExecute are
 * empty, so calling execute adds nothing. The options are download, experimental listen, close,
 * and a fourth entry that opens the song's web address when getSoundcloudUrl is non-null.
 * Construction shows a dialog, so it has to run on the UI thread.
 */
package tr.syvitro.download.paradise.visual;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

import tr.syvitro.download.paradise.R;
import tr.syvitro.download.paradise.downloaders.DownloadSongMethod2;
import tr.syvitro.download.paradise.utils.Song;

class VerifySongAsyncMethod2 extends AsyncTask<String, Void, SearchExternalFragment> {

	private Exception exception;
	private Activity mContext;
	ProgressDialog dialog;
	PreviewDialogMethod2 mAlertBuilder;
	private Song song;
	List<Song> songs;
	int position;
	private boolean isBad = false;

	private String songJsonUrl;

	public VerifySongAsyncMethod2(String songJsonUrl, Song song, Activity context, List<Song> songs, int position) {
	
		this.songJsonUrl = songJsonUrl;
		this.exception = null;
		this.song = song;
		this.mContext = context;
	
		// Shallow copy, so position indexes a list the caller cannot reorder.
		this.songs = new ArrayList<Song>();
		for (Song x : songs) {
			this.songs.add(x);
		}
		this.position = position;
		
		showDownloadDialog();

	}

	@Override
	protected SearchExternalFragment doInBackground(String... urls) {
	
		return null;
	}

	@Override
	protected void onPostExecute(SearchExternalFragment feed) {

	}
	
	public void showDownloadDialog() {
	
		final List<String> options = new ArrayList<String>();
		options.add("Download");
		options.add("Listen [Experimental]");
		options.add("Close");
		// The fourth option is added only for a non-null URL; an empty string still adds it. The
		// value is final so the click handler sees the same URL.
		final String soundcloudUrl = songs.get(position).getSoundcloudUrl();
		if (soundcloudUrl != null) {
			options.add("Open song in SoundCloud.com");
		}
		mAlertBuilder = new PreviewDialogMethod2(mContext, songs.get(position).getImageUrl());
		mAlertBuilder
				.setTitle(songs.get(position).getTitle() + " - "
						+ songs.get(position).getArtistName())
				.setCancelable(true)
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
								options.add("Listen [Experimental]");
								options.add("Close");
								
								if (soundcloudUrl != null) {
									options.add("Open song in SoundCloud.com");
								}

								// Position 1 hands the Song to SongDialogMethod2 through its
								// static field, set before launch, along with the display extras.
								if (pos == 1) {
									SongDialogMethod2.song = songs.get(position);
									Intent i = new Intent(mContext,
											SongDialogMethod2.class);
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
								// Position 0 starts a download of the constructor's song, labelled
								// from songs[position], then opens the downloads screen; launch
								// failures are ignored.
								if (pos == 0) {
									new DownloadSongMethod2(mContext, song,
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
								} else if (pos == 2) {
									// Close
								} else if (pos == 3) {
									// Position 3 only exists when the URL is non-null, and the
									// check is repeated here. ACTION_VIEW lets any app that
									// handles the URI open it, and failures are ignored.
									if (soundcloudUrl != null) {
										try
										{
										    final Intent i = new Intent(Intent.ACTION_VIEW);
										    i.setData(Uri.parse(soundcloudUrl));
										    mContext.startActivity(i);
										}
										catch (Exception ex)
										{
										    
										}
									}
								}

							}

						});
		mAlertBuilder.create();

		mAlertBuilder.show();
	}
	
}
