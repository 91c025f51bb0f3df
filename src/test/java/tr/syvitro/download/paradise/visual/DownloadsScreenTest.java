/*
 * Tests the downloads screen and the database controller behind it. Records are added straight to
 * the database with a chosen status. DownloadsActivity is then built and its songList read back as
 * one title string, where the Downloading, Failed and Finished headers start the groups of status
 * 2, -1 and 0 in that order. Tapping a row opens a dialog whose items stop, delete, explain a
 * failure or retry, and progress arrives through the download_update local broadcast. The stub
 * sites server serves the retries, and the static cancel and image flags are reset before each
 * test.
 */
package tr.syvitro.download.paradise.visual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import sites.SitesServer;
import tr.syvitro.download.paradise.DownloaderApplication;
import tr.syvitro.download.paradise.PlaylistDatabaseController;
import tr.syvitro.download.paradise.R;
import tr.syvitro.download.paradise.Wait;
import tr.syvitro.download.paradise.downloaders.DownloadSong;
import tr.syvitro.download.paradise.downloaders.DownloadSongMethod2;
import tr.syvitro.download.paradise.utils.Song;

@RunWith(RobolectricTestRunner.class)
public class DownloadsScreenTest {

	PlaylistDatabaseController db;

	@BeforeClass
	public static void server() {
		SitesServer.start();
	}

	@Before
	public void setUp() {
		DownloadSong.cancelDownloadSongId = -1;
		SearchExternalFragment.isImageCharged = false;
		db = DownloaderApplication.getInstance().getDatabase();
	}

	/**
	 * Adds a record whose address points at the stub site file with that number, then sets its
	 * status, since addItem leaves a new record at 2.
	 */
	long add(String title, String file, int status) {
		long id = db.addItem(title, "Luna Bay", null, "http://pleer.com/files/" + file + ".mp3", null);
		db.updateSongColumn(id, "downloaded", status);
		return id;
	}

	/**
	 * Joins titles with " / ", headers included, so one string shows both grouping and order.
	 */
	static String titles(DownloadsActivity activity) {
		StringBuilder sb = new StringBuilder();
		for (Song s : activity.songList) {
			sb.append(sb.length() > 0 ? " / " : "").append(s.getTitle());
		}
		return sb.toString();
	}

	/**
	 * Clicks the list position, where headers count as positions, and then the dialog item; only a
	 * position is passed, with no row view.
	 */
	static void tap(DownloadsActivity activity, int position, int option) {
		activity.downloadsList.performItemClick(null, position, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
	}

	@Test
	public void groupsProgressOpenAndClearFinished() throws Exception {
		long done = add("Summer Rain", "1001", 0);
		// A finished row needs a file path, which addFinishedDownload stores along with status 0.
		db.addFinishedDownload(done, "/music/Luna Bay - Summer Rain.mp3");
		add("Ocean Eyes", "1006", -1);
		long running = add("City Lights", "1008", 2);
		DownloadsActivity activity = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
		assertEquals("Downloading / City Lights / Failed / Ocean Eyes / Finished / Summer Rain", titles(activity));

		// For 20480 of 40960 bytes the row text shows "20 KB / 40 KB" (bytes divided by 1024),
		// while the bar takes the raw byte counts.
		Intent progress = new Intent("download_update").putExtra("id", (int) running)
				.putExtra("progress", 20480).putExtra("total_size", 40960);
		LocalBroadcastManager.getInstance(activity).sendBroadcast(progress);
		// Idling the main looper delivers the broadcast before the row is built.
		shadowOf(Looper.getMainLooper()).idle();
		// Position 1 is City Lights, just below the Downloading header.
		View row = activity.adapter.getView(1, null, activity.downloadsList);
		assertEquals("20 KB / 40 KB", ((TextView) row.findViewById(R.id.tv_download_item_progress)).getText().toString());
		ProgressBar bar = (ProgressBar) row.findViewById(R.id.pb_download_item);
		assertEquals(20480, bar.getProgress());
		assertEquals(40960, bar.getMax());

		// Position 5 is Summer Rain, the finished row; tapping it opens the stored path as audio
		// instead of showing a dialog.
		activity.downloadsList.performItemClick(null, 5, 0);
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("audio/*", open.getType());
		assertEquals(Uri.fromFile(new File("/music/Luna Bay - Summer Rain.mp3")), open.getData());

		// Clearing drops the Finished group from the list and the finished record from the
		// database, which leaves 2 records.
		shadowOf(activity).clickMenuItem(R.id.item_clear_downloads);
		assertEquals("Downloading / City Lights / Failed / Ocean Eyes", titles(activity));
		assertEquals(2, db.getAllSongRecords().getCount());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void stopDeleteWhyAndRetry() throws Exception {
		long running = add("City Lights", "1008", 2);
		long failed = add("Ocean Eyes", "1006", -1);
		long lost = add("Lost Song", "9999", -1);
		DownloadsActivity activity = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
		assertEquals("Downloading / City Lights / Failed / Ocean Eyes / Lost Song", titles(activity));

		// On the running row, item 0 only records the cancel id; the row stays until item 1
		// deletes it.
		tap(activity, 1, 0);
		assertEquals(running, DownloadSong.cancelDownloadSongId);
		tap(activity, 1, 1);
		// The Downloading header stays after its only row goes, which moves Lost Song to position
		// 3.
		assertEquals("Downloading / Failed / Ocean Eyes / Lost Song", titles(activity));
		tap(activity, 3, 1);
		assertEquals("Downloading / Failed / Ocean Eyes", titles(activity));
		assertEquals(1, db.getAllSongRecords().getCount());
		// Both deleted records are gone from the database, so row gives "" for each.
		assertEquals("", DownloadSongTest.row(running) + DownloadSongTest.row(lost));

		// On a failed row, item 2 opens the explanation and item 0 retries.
		tap(activity, 2, 2);
		assertEquals("Why did this download fail?",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		tap(activity, 2, 0);
		// A retry puts the record back at 2 at once, then the stub download ends it at 0.
		assertEquals("2 null", DownloadSongTest.row(failed));
		Wait.until(() -> DownloadSongTest.row(failed).startsWith("0 "));
		// Once done, the list shows only what the database holds, so only the Finished group
		// remains.
		assertEquals("Finished / Ocean Eyes", titles(activity));
		// no cover was loaded: the launcher icon is the picture
		ID3v2 tag = new Mp3File(DownloadSongTest.row(failed).substring(2)).getId3v2Tag();
		assertEquals("Ocean Eyes|Luna Bay|image/png", tag.getTitle() + "|" + tag.getArtist() + "|" + tag.getAlbumImageMimeType());
	}

	@Test
	public void stopEndsRunningDownload() throws Exception {
		DownloadsActivity activity = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
		Song song = DownloadSongTest.song("City Lights", "Velvet Skyline", "http://pleer.com/files/1008.mp3");
		// Started with the activity as context; the screen learns of the download only through
		// broadcasts.
		new DownloadSongMethod2(activity, song, "x");
		// only the refresh broadcast runs: the transfer starts after the next main-loop turn
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals("Downloading / City Lights", titles(activity));
		// Stopping before the transfer starts makes it end at -1; the cancel id goes back to -1
		// afterwards and no file is left.
		tap(activity, 1, 0);
		DownloadSongTest.waitEnd(song);
		assertEquals("-1 null", DownloadSongTest.row(song.getId()));
		assertEquals(-1, DownloadSong.cancelDownloadSongId);
		assertFalse(new File(DownloaderApplication.getInstance().getSaveSongDirectory(), "SoundCloud - City Lights.mp3").exists());
		assertEquals("Failed / City Lights", titles(activity));
	}

	@Test
	public void databaseStatusRules() {
		// New records start at 2 with no directory.
		long a = db.addItem("A", "Luna Bay", null, "http://a", null);
		long b = db.addItem("B", "Luna Bay", null, "http://b", null);
		long c = db.addItem("C", "Luna Bay", null, "http://c", null);
		assertEquals("2 null", DownloadSongTest.row(a));
		assertTrue(db.updateSongColumn(b, "downloaded", -1));
		assertTrue(db.addFinishedDownload(c, "/music/c.mp3"));
		assertEquals("0 /music/c.mp3", DownloadSongTest.row(c));
		// An unknown id makes the update return false, and a null title makes addItem return -1.
		assertFalse(db.updateSongColumn(999, "downloaded", 0));
		assertEquals(-1, db.addItem(null, "x", null, "http://x", null));

		// A is 2, C is 0 and B is -1, hence the order ACB.
		Cursor rows = db.getAllSongRecords();
		StringBuilder order = new StringBuilder();
		while (rows.moveToNext()) {
			order.append(rows.getString(rows.getColumnIndex("title")));
		}
		assertEquals("ACB", order.toString());
		assertTrue(db.deleteSong(a));
		// The second delete matches no record and returns false.
		assertFalse(db.deleteSong(a));
		// Only B is left at -1.
		assertEquals(1, db.getAllSongsWithStatus(-1).getCount());
	}

	@Test
	public void headersAndSortOfHandMadeList() {
		DownloadsActivity activity = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
		String[] titles = { "f1", "d1", "r1", "f2", "d2", "r2" };
		int[] statuses = { 0, -1, 2, 0, -1, 2 };
		for (int i = 0; i < titles.length; i++) {
			// Ids 1 to 6 stay below 30000, the level from which the shape check counts an entry as
			// a header.
			activity.songList.add(new Song(i + 1, titles[i], "", "http://x", statuses[i], null, null, null));
		}
		// Both steps are called by hand because the list was filled without a database load: the
		// first inserts the headers, the second orders the groups.
		activity.modifyTheListForUseInTheAdapter();
		activity.sortList();
		StringBuilder shape = new StringBuilder();
		for (Song s : activity.songList) {
			// Builds for example "H2 2 2 H-1 -1 -1 H0 0 0", with H marking each header.
			shape.append(s.getId() >= 30000 ? "H" : "").append(s.getDownloadStatus()).append(' ');
		}
		// one header a group; downloading first, then failed, then finished
		assertEquals(Arrays.asList("2", "2", "2", "-1", "-1", "-1", "0", "0", "0"),
				Arrays.asList(shape.toString().replace("H", "").trim().split(" ")));
		// Splitting on H gives one more piece than there are headers, so 3 headers give 4 pieces.
		assertEquals(3, shape.toString().split("H").length - 1);
		// and each header stays first in its group
		assertEquals("Downloading / r1 / r2 / Failed / d1 / d2 / Finished / f1 / f2", titles(activity));

		// rows as the database gives them (status descending) keep each header first in its group
		activity.songList.clear();
		// Indexes 2, 5, 0, 3, 1, 4 give r1, r2, f1, f2, d1, d2.
		for (int i : new int[] { 2, 5, 0, 3, 1, 4 }) {
			activity.songList.add(new Song(i + 1, titles[i], "", "http://x", statuses[i], null, null, null));
		}
		activity.modifyTheListForUseInTheAdapter();
		activity.sortList();
		assertEquals("Downloading / r1 / r2 / Failed / d1 / d2 / Finished / f1 / f2", titles(activity));
	}
}
