/*
 * Runs the song downloaders end to end against the stub sites server, which is started once for
 * the class. Each test starts a DownloadSong or DownloadSongMethod2, waits until its database row
 * leaves status 2, then checks the row, the saved mp3's frames and ID3v2 tags, notifications and
 * broadcasts. As the assertions show, status 2 means running, 0 means finished with the path in
 * directory, and -1 means failed. A receiver registered for each test collects the download_update
 * local broadcasts in updates.
 */
package tr.syvitro.download.paradise.visual;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import sites.SitesServer;
import tr.syvitro.download.paradise.DownloaderApplication;
import tr.syvitro.download.paradise.Wait;
import tr.syvitro.download.paradise.downloaders.DownloadSong;
import tr.syvitro.download.paradise.downloaders.DownloadSongMethod2;
import tr.syvitro.download.paradise.utils.Song;

@RunWith(RobolectricTestRunner.class)
public class DownloadSongTest {

	/** The stub sites' mp3: 115 frames of 417 bytes. */
	static final int MP3_SIZE = 115 * 417;
	/**
	 * Relative to external storage; covers are kept here as "Title - Artist.jpg".
	 */
	static final String IMAGES = "Music/Music Download Paradise Pro/images";

	/**
	 * JUnit makes a new instance for each test method, so this list starts empty every time.
	 */
	final List<Intent> updates = new ArrayList<Intent>();
	final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updates.add(intent);
		}
	};
	DownloaderApplication app;

	@BeforeClass
	public static void server() {
		SitesServer.start();
	}

	@Before
	public void setUp() {
		SearchExternalFragment.isImageCharged = false;
		// Reset so a cancel id left by another test stops no download here.
		DownloadSong.cancelDownloadSongId = -1;
		app = (DownloaderApplication) RuntimeEnvironment.getApplication();
		// Registered before any download starts so the first refresh broadcast is not missed;
		// unregistered in tearDown so old receivers don't pile up.
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter("download_update"));
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	static Song song(String title, String artist, String url) {
		Song song = new Song();
		song.setTitle(title);
		song.setArtistName(artist);
		song.setDownloadUrl(url);
		return song;
	}

	/** The row's downloaded status and directory, "" for no row. */
	static String row(long id) {
		Cursor c = DownloaderApplication.getInstance().getDatabase().getAllSongRecords();
		String row = "";
		// Scans every record and keeps the match; with no match the result stays "", which tests
		// use to show that a record was deleted.
		while (c.moveToNext()) {
			if (c.getLong(c.getColumnIndex("_id")) == id) {
				// Concatenation prints a missing directory as null, so a new record reads "2 null"
				// and a finished one "0 /full/path.mp3".
				row = c.getInt(c.getColumnIndex("downloaded")) + " " + c.getString(c.getColumnIndex("directory"));
			}
		}
		c.close();
		return row;
	}

	static void waitEnd(final Song song) throws Exception {
		// Polls until the status is no longer 2; an empty result also ends the wait, so a deleted
		// row cannot hang the test.
		Wait.until(() -> !row(song.getId()).startsWith("2 "));
	}

	File saved(String name) {
		return new File(app.getSaveSongDirectory(), name);
	}

	/** The audio frames of a saved file, whatever tags were written around them. */
	static int frames(File file) throws Exception {
		return new Mp3File(file).getFrameCount();
	}

	@Test
	public void downloadFromResultDialog() throws Exception {
		// The helpers run a search and tap the result from the named site, which leaves the result
		// dialog open.
		SearchSongActivity activity = SearchSongTest.search("summer rain remix");
		Song song = ResultDialogTest.tap(activity, "pleer.com");
		// the dialog saves the Pleer page's cover, which the tags take
		Wait.until(() -> SearchExternalFragment.isImageCharged);
		// Read before the download so the tag's picture can be compared byte for byte.
		byte[] cover = Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), IMAGES + "/Summer Rain Remix - Luna Bay.jpg").toPath());
		// Item 0 starts the download: the record exists at once with status 2 and no directory,
		// and the downloads screen has been started.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("2 null", row(song.getId()));
		assertEquals(DownloadsActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// Notification 23 is present while the download runs and gone once it ends.
		assertNotNull(notifications.getNotification(23));

		waitEnd(song);
		assertNull(notifications.getNotification(23));
		// the code names every http download after "SoundCloud"
		File file = saved("SoundCloud - Summer Rain Remix.mp3");
		assertEquals("0 " + file.getAbsolutePath(), row(song.getId()));
		// 115 frames means the whole stub file arrived and the tagging kept every audio frame.
		assertEquals(115, frames(file));
		// Pleer gives no album
		ID3v2 tag = new Mp3File(file).getId3v2Tag();
		assertEquals("Summer Rain Remix|Luna Bay|null", tag.getTitle() + "|" + tag.getArtist() + "|" + tag.getAlbum());
		assertArrayEquals(cover, tag.getAlbumImage());
		// The first and last broadcasts carry refresh_lists, and the one just before the last is
		// the final progress report.
		assertTrue(updates.get(0).hasExtra("refresh_lists") && updates.get(updates.size() - 1).hasExtra("refresh_lists"));
		Intent last = updates.get(updates.size() - 2);
		assertEquals((int) song.getId(), last.getIntExtra("id", -1));
		// Progress equal to the total, 47955 of 47955, shows that this report came after the last
		// chunk.
		assertEquals(MP3_SIZE, last.getIntExtra("progress", 0));
		assertEquals(MP3_SIZE, last.getIntExtra("total_size", 0));
		boolean scanned = false;
		// Any media scanner broadcast for the saved file's Uri counts, and the OR keeps the flag
		// set once it is found.
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			scanned |= Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(sent.getAction())
					&& Uri.fromFile(file).equals(sent.getData());
		}
		assertTrue(scanned);
	}

	@Test
	public void freeNameFailureAndXiamiAddress() throws Exception {
		Song first = song("Midnight Drive", "Luna Bay", "http://pleer.com/files/1003.mp3");
		// The first download must finish before the others start, so its file is already on disk
		// when the duplicate looks for a free name.
		new DownloadSongMethod2(app, first, "x");
		waitEnd(first);
		Song again = song("Midnight Drive", "Luna Bay", "http://pleer.com/files/1003.mp3");
		Song missing = song("Lost Song", "Nobody", "http://pleer.com/files/9999.mp3");
		Song xiami = song("Golden Hour", "Northern Echo", "http://www.xiami.com/song/1004");
		// Started back to back, then waited for one by one, each on its own record.
		new DownloadSongMethod2(app, again, "x");
		new DownloadSongMethod2(app, missing, "x");
		new DownloadSongMethod2(app, xiami, "x");
		waitEnd(again);
		waitEnd(missing);
		waitEnd(xiami);

		// The duplicate's title gets "(1)" but its file gets a bare 1, and the first file keeps
		// all 115 frames.
		assertEquals("Midnight Drive(1)", again.getTitle());
		assertEquals("0 " + saved("SoundCloud - Midnight Drive1.mp3").getAbsolutePath(), row(again.getId()));
		assertEquals(115, frames(saved("SoundCloud - Midnight Drive.mp3")));
		// A file the stub site lacks ends at -1 and leaves no partial file.
		assertEquals("-1 null", row(missing.getId()));
		assertFalse(saved("SoundCloud - Lost Song.mp3").exists());
		// The song page address on the song object is replaced by the direct mp3 address before
		// the download.
		assertEquals("http://www.xiami.com/files/1004.mp3", xiami.getDownloadUrl());
		assertEquals(115, frames(saved("SoundCloud - Golden Hour.mp3")));
	}

	@Test
	public void addressWithSeveralParameters() throws Exception {
		// The address joins two query parameters with &; it returns a page, not an mp3, so the
		// saved bytes are read as UTF-8 text and searched for a title.
		Song song = song("Page", "Luna Bay", "http://zaycev.net/search.html?page=1&query_search=summer");
		new DownloadSongMethod2(app, song, "x");
		waitEnd(song);
		assertTrue(new String(Files.readAllBytes(saved("SoundCloud - Page.mp3").toPath()), "UTF-8").contains("Summer Rain"));
	}

	@Test
	public void stoppedRetryLeavesNoFile() throws Exception {
		Song song = song("Ocean Eyes", "Luna Bay", "http://pleer.com/files/1006.mp3");
		new DownloadSong(app, song, "x");
		// The cancel id is set right after the start, and the download must end at -1 with no file
		// under the "Artist - Title" name DownloadSong uses.
		DownloadSong.cancelDownloadSongId = song.getId();
		waitEnd(song);
		assertEquals("-1 null", row(song.getId()));
		assertFalse(saved("Luna Bay - Ocean Eyes.mp3").exists());
	}

	@Test
	public void retryDownloadWritesTagsWithCover() throws Exception {
		// Written under the same name as the downloader's third argument; the tag must carry these
		// exact bytes back.
		byte[] cover = { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3, 4 };
		File images = new File(Environment.getExternalStorageDirectory(), IMAGES);
		images.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(images, "Paper Hearts - Northern Echo.jpg"));
		out.write(cover);
		out.close();
		// Set by hand because no dialog loaded a picture here; left false, the tag gets the
		// launcher icon instead, as DownloadsScreenTest checks.
		SearchExternalFragment.isImageCharged = true;

		Song song = song("Paper Hearts", "Northern Echo", "http://pleer.com/files/1005.mp3");
		// SoundCloud and Vmusice give an empty album
		song.setAlbumName("");
		new DownloadSong(app, song, "Paper Hearts - Northern Echo");
		waitEnd(song);
		// DownloadSong names the file "Artist - Title", unlike DownloadSongMethod2.
		File file = saved("Northern Echo - Paper Hearts.mp3");
		assertEquals("0 " + file.getAbsolutePath(), row(song.getId()));
		ID3v2 tag = new Mp3File(file).getId3v2Tag();
		assertEquals("Paper Hearts", tag.getTitle());
		assertEquals("Northern Echo", tag.getArtist());
		assertArrayEquals(cover, tag.getAlbumImage());
	}
}
