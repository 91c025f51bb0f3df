/*
 * Shows every download record from the application database as one list, grouped by download
 * status with a header row for each group, and keeps that list current. refreshList reloads the
 * records, then modifyTheListForUseInTheAdapter inserts the header rows and sortList orders the
 * groups. All three change the same songList that the DownloadsAdapter holds. A local broadcast
 * receiver for "download_update" either stores the latest progress for each download id in
 * progressList, which the adapter also holds, or triggers a full refresh. Row clicks open a
 * finished file or show a stop, delete or retry dialog, depending on status.
 */
package tr.syvitro.download.paradise.visual;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tr.syvitro.download.paradise.BaseActivity;
import tr.syvitro.download.paradise.DownloaderApplication;
import tr.syvitro.download.paradise.PlaylistDatabaseController;
import tr.syvitro.download.paradise.R;
import tr.syvitro.download.paradise.downloaders.DownloadSong;
import tr.syvitro.download.paradise.utils.Song;

/**
 * Activity used to present a DB list containing the downloaded songs and downloads info.
 *
 */
public class DownloadsActivity extends BaseActivity {

	ListView downloadsList;
	DownloadsAdapter adapter;
	/**
	 * Shared with the adapter, so every reload changes this list in place instead of replacing it.
	 */
	List<Song> songList;

	/**
	 * Taken from the launching Intent's "imageDetails" extra; it is null if the extra is absent,
	 * and it is passed on when a download is retried.
	 */
	private String imageDetails;

	/**
	 * Latest progress for each download id; the receiver keeps at most one entry per id.
	 */
	List<DownloadingItem> progressList = new ArrayList<DownloadingItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_downloads);
		getSupportActionBar().setTitle(getString(R.string.downloads));
		songList = new ArrayList<Song>();
		imageDetails = getIntent().getStringExtra("imageDetails");
		downloadsList = (ListView) findViewById(R.id.lv_downloads);
		adapter = new DownloadsAdapter(DownloadsActivity.this, songList,
				progressList);
		downloadsList.setAdapter(adapter);
		downloadsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// Header rows built in modifyTheListForUseInTheAdapter carry ids 30000, 30001 and
				// 30002 and ignore clicks; rows whose status matches none of the three branches
				// also do nothing.
				if (songList.get(position).getId() != 30001L
						&& songList.get(position).getId() != 30000L
						&& songList.get(position).getId() != 30002L) {
					if (songList.get(position).getDownloadStatus() == PlaylistDatabaseController.FINISHED_DOWNLOAD) {
						// this means that the item clicked is already
						// downloaded so we open it
						Intent intent = new Intent(Intent.ACTION_VIEW);
						File file = new File(songList.get(position).getDirectory(DownloadsActivity.this));
						intent.setDataAndType(Uri.fromFile(file), "audio/*");
						try {
							startActivity(intent);
						} catch (Exception e) {
						}
					} else if (songList.get(position).getDownloadStatus() == PlaylistDatabaseController.CURRENT_DOWNLOADING) {
						showStopDownloadDialog(position);

					} else if (songList.get(position).getDownloadStatus() == PlaylistDatabaseController.FAILED_DOWNLOAD) {
						retrySongDialog(position);
					}
				}
			}

		});

		// Fills the list before the receiver is registered, so updates sent before this point are
		// not seen until the next refresh.
		refreshList();

		// Must be balanced by the unregister call in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mMessageReceiver, new IntentFilter("download_update"));
		
		try {
			LinearLayout downloadsLayout = (LinearLayout) findViewById(R.id.downloads_layout);
			if (downloadsLayout != null) {

				if (SplashScreen.getIsBlacklisted(getActivity())) {
					BaseActivity.hideCrossPromoBox(this, downloadsLayout);
				} else {
					BaseActivity.showCrossPromoBox(this, downloadsLayout);
				}
			}
		} catch (Exception e) {

		}
		
		Ads.downloadsStart(DownloadsActivity.this);

	}

	@Override
	public void onDestroy() {
		// Unregisters the receiver registered in onCreate, so it no longer holds a reference to
		// this activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				mMessageReceiver);
		super.onDestroy();
	}

	// Handling the download progress
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// LocalBroadcastManager delivers on the main thread, so progressList and songList are
			// only changed there. An Intent without "refresh_lists" is a progress update; a
			// missing id becomes -1 and missing sizes become 0.
			if (intent.hasExtra("refresh_lists") == false) {
				DownloadingItem whichItem = new DownloadingItem();
				whichItem.setId(intent.getIntExtra("id", -1));
				whichItem.setDownloadedSize(intent.getIntExtra("progress", 0));
				whichItem.setDownloadSize(intent.getIntExtra("total_size", 0));

				// The break right after remove is required: continuing a for-each over a list that
				// was just modified throws ConcurrentModificationException.
				for (DownloadingItem item : progressList) {
					if (item.getId() == whichItem.getId()) {
						progressList.remove(item);
						break;
					}
				}

				// The new item is appended, so each updated download moves to the end of
				// progressList.
				progressList.add(whichItem);

				adapter.notifyDataSetChanged();
			} else {
				refreshList();
			}

		}
	};

	public void refreshList() {
		// make sure that the list is here onto which records are added and
		// remove the same
		if (songList == null) {
			songList = new ArrayList<Song>();
		}

		// Empties songList in place, because the adapter keeps a reference to this same list
		// object.
		songList.removeAll(songList);

		Cursor records = DownloaderApplication.getInstance().getDatabase()
				.getAllSongRecords();

		// Column indexes are looked up by name on each row, so the order of columns in the cursor
		// does not matter.
		while (records.moveToNext()) {
			String songName = records.getString(records.getColumnIndex("title"));
			String artist = records.getString(records.getColumnIndex("artist"));
			String songUrl = records.getString(records.getColumnIndex("url"));
			String songAlbum = records.getString(records
					.getColumnIndex("album"));
			String songDir = records.getString(records
					.getColumnIndex("directory"));
			String songImage = records.getString(records
					.getColumnIndex("image"));
			int songStatus = records.getInt(records
					.getColumnIndex("downloaded"));
			int id = records.getInt(records.getColumnIndex("_id"));
			Song song = new Song(id, songName, artist, songUrl, songStatus,
					songImage, songDir, songAlbum);
			songList.add(song);
		}
		records.close();

		// insert the section header entries
		modifyTheListForUseInTheAdapter();

		// the folowwing c2de manages the sort
		sortList();

		if (adapter == null) {
			adapter = new DownloadsAdapter(DownloadsActivity.this, songList,
					progressList);
			downloadsList.setAdapter(adapter);
		} else {
			// The adapter holds songList itself, so notifying it is enough to show the rebuilt
			// rows.
			adapter.notifyDataSetChanged();
		}
		
	}

	/**
	 * Iterates over a copy because headers are inserted into songList during the loop. For each of
	 * the three statuses, one header row with that status is inserted before the first song that
	 * has it; indexOf on the live list takes already-inserted headers into account. Example: [A
	 * finished, B downloading, C finished] becomes [finished header, A, downloading header, B, C].
	 */
	public void modifyTheListForUseInTheAdapter(){
		
		boolean foundDownloadingSong = false, foundDownloadedSong = false, foundFailedToDownloadSong = false;
		
		List<Song> songCopy = new ArrayList<Song>();
		songCopy.addAll(songList);
		for (Song currentExaminedObject : songCopy) {
			if (foundDownloadingSong == false) {
				if (currentExaminedObject.getDownloadStatus() == PlaylistDatabaseController.CURRENT_DOWNLOADING) {
					Song fakeSong = new Song(30000L);
					fakeSong.setTitle(getString(R.string.downloading_header));
					fakeSong.setDownloadStatus(PlaylistDatabaseController.CURRENT_DOWNLOADING);
					int location = songList.indexOf(currentExaminedObject);
					songList.add(location, fakeSong);
					foundDownloadingSong = true;
				} 
					
			} 
			
			if (foundDownloadedSong == false) {
				if (currentExaminedObject.getDownloadStatus() == PlaylistDatabaseController.FINISHED_DOWNLOAD) {
					Song aFakeSong = new Song(30001L);
					aFakeSong.setTitle(getString(R.string.finished_download));
					aFakeSong.setDownloadStatus(PlaylistDatabaseController.FINISHED_DOWNLOAD);
					int location = songList.indexOf(currentExaminedObject);
					songList.add(location, aFakeSong);
					foundDownloadedSong = true;
				} 
				
			} 
			
			if (foundFailedToDownloadSong == false) {
				if (currentExaminedObject.getDownloadStatus() == PlaylistDatabaseController.FAILED_DOWNLOAD) {
					Song failedDl = new Song(30002L);
					failedDl.setTitle(getString(R.string.download_error));
					failedDl.setDownloadStatus(PlaylistDatabaseController.FAILED_DOWNLOAD);
					int location = songList.indexOf(currentExaminedObject);
					songList.add(location, failedDl);
					foundFailedToDownloadSong = true;
				}
			}
		}
	}
	
	public void sortList() {
		// the folowwing c2de manages the sort
		if (songList.size() > 0) {
			// Selection sort, quadratic in the list size; a row of higher status is moved up to i
			// rather than swapped, so rows of equal status keep their order and each header stays
			// first in its group.
			for (int i = 0; i < songList.size() - 1; i++) {
				for (int j = i; j < songList.size(); j++) {
					// With j equal to i the test is false; a row is moved only when its status
					// value is higher than the one at i, so rows end in descending status order.
					if (songList.get(i).getDownloadStatus() < songList.get(j)
							.getDownloadStatus()) {
						songList.add(i, songList.remove(j));
					}
				}
			}
		}

		// Finished rows, including their header since it shares their status, are then moved to
		// the end in their current order, so the finished group comes last whatever its status
		// value.
		List<Song> forRemove = new ArrayList<Song>();
		for (Song currentSong : songList) {
			if (currentSong.getDownloadStatus() == PlaylistDatabaseController.FINISHED_DOWNLOAD) {
				forRemove.add(currentSong);
			}
		}
		songList.removeAll(forRemove);
		songList.addAll(forRemove);
	}

	/**
	 * Options map by position: 0 stops, 1 deletes, 2 (cancel) only dismisses.
	 */
	public void showStopDownloadDialog(final int position) {
		// The row is taken now, because a refresh while the dialog is open rebuilds songList.
		final Song song = songList.get(position);
		final List<String> items = new ArrayList<String>();
		items.add(getString(R.string.stop_download));
		items.add(getString(R.string.delete));
		items.add(getString(R.string.cancel));

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(DownloadsActivity.this);

		dialogBuilder.setCancelable(true).setTitle(getString(R.string.choose))
				.setAdapter(
						new ArrayAdapter<String>(DownloadsActivity.this,
								R.layout.list_dialog_text, R.id.tv_list_dialog_text,
								items),
						new DialogInterface.OnClickListener() {

							@SuppressLint("NewApi")
							public void onClick(DialogInterface dialog,
									int which) {
								
								if (which == 0) {
									// stop this download
									// Cancellation is signaled only through this static field, so
									// it holds one id at a time.
									DownloadSong
											.cancelDownloadSongId = song.getId();
									// Stopping only records the id and redraws; songList is not
									// reloaded here.
									adapter.notifyDataSetChanged();

								} else if (which == 1) {
									// delete the download from the db

									try {
										// The database row is removed before the list row.
										// song is the row that the dialog opened for.
										DownloaderApplication
												.getInstance()
												.getDatabase()
												.deleteSong(song.getId());
										// List.remove matches by equals; if deleteSong throws,
										// neither the record nor the row is removed and a toast is
										// shown.
										songList.remove(song);
										adapter.notifyDataSetChanged();
									} catch (Exception e) {
										Toast.makeText(DownloadsActivity.this, "This action failed. Please try again.", Toast.LENGTH_SHORT).show();

									}

								}

								dialog.dismiss();
							}

						});
		dialogBuilder.create();

		AlertDialog dialogList = dialogBuilder.create();
		try {
			dialogList.setCancelable(true);
			dialogList.setCanceledOnTouchOutside(true);
		} catch (Exception e) {
		}
		// The dialog shown is built from the builder, which was made cancelable above.
		dialogBuilder.show();

	}

	/**
	 * Options map by position: 0 retries with a new DownloadSong, 1 deletes the record and the
	 * row, 2 explains the failure, 3 (cancel) only dismisses. An exception in any branch shows a
	 * toast, and the dialog is dismissed either way.
	 */
	public void retrySongDialog(final int position) {
		// The row is taken now, because a refresh while the dialog is open rebuilds songList.
		final Song song = songList.get(position);

		final List<String> items = new ArrayList<String>();
		items.add(getString(R.string.retry_download));
		items.add(getString(R.string.delete));
		items.add(getString(R.string.why_did_download_fail));
		items.add(getString(R.string.cancel));

		AlertDialog.Builder builder = new AlertDialog.Builder(DownloadsActivity.this);

		builder.setCancelable(true).setTitle(getString(R.string.choose))
				.setAdapter(
						new ArrayAdapter<String>(DownloadsActivity.this,
								R.layout.list_dialog_text, R.id.tv_list_dialog_text,
								items),
						new DialogInterface.OnClickListener() {
							@SuppressLint("NewApi")
							public void onClick(DialogInterface dialog,
									int which) {
								try {
									if (which == 0) {
										// retry this download
										new DownloadSong(DownloadsActivity.this,
												song,
												imageDetails);

									} else if (which == 1) {
										// delete the download from the db
										DownloaderApplication
												.getInstance()
												.getDatabase()
												.deleteSong(song.getId());
										songList.remove(song);
										adapter.notifyDataSetChanged();

									} else if (which == 2) {
										// why did download fail
										AlertDialog.Builder builder = new AlertDialog.Builder(
												getActivity());

										// The OK listener of this info dialog is empty; pressing
										// it only closes the dialog.
										builder.setTitle(
												"Why did this download fail?")
												.setMessage(
														"The server might be down temporarily. Please try the 'External Search' tab or try a different search result in the mean time.")
												.setPositiveButton(
														"OK",
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int which) {
															}
														}).show();

									}
								} catch (Exception e) {
									Toast.makeText(DownloadsActivity.this, "This action failed. Please try again.", Toast.LENGTH_SHORT).show();
								}
								dialog.dismiss();
							}

						});
		builder.create();

		builder.create();
		

		builder.show();

	}

 

	/**
	 * super.onBackPressed is not called, so Back leaves this screen only through what
	 * Ads.downloadsExit does.
	 */
	public void onBackPressed() {
		Ads.downloadsExit(DownloadsActivity.this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.actionbar_options_clear_downloads,
				menu);
		return super.onCreateOptionsMenu(menu);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case R.id.item_clear_downloads: {
			// Deletes every FINISHED_DOWNLOAD row of songList from the database, then rebuilds the
			// list from the database.
			for (Song song : songList) {
				if (song.getDownloadStatus() == PlaylistDatabaseController.FINISHED_DOWNLOAD) {
					DownloaderApplication.getInstance().getDatabase()
							.deleteSong(song.getId());
				}
			}

			refreshList();

			return true;
		}

		case android.R.id.home: {

			// Ads.downloadsExit runs before the default Up handling.
			Ads.downloadsExit(DownloadsActivity.this);

			return super.onOptionsItemSelected(item);

		}

		default: {
			return super.onOptionsItemSelected(item);
		}

		}
	}

	/**
	 * Left empty: this screen takes no action on a search request.
	 */
	@Override
	public void executeSearchInSearchActivity(String songName) {
	}
}
