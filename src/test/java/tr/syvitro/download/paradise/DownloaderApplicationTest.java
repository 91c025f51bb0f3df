/*
 * Checks DownloaderApplication's helpers under Robolectric: the song file name, the time and
 * progress conversions, the save folder, saving and reading a named list of search results, and
 * downloadFile's use of the HTTP cache. SitesServer is started before each test so that the
 * pleer.com addresses fetched in the download test get an answer. The expected numbers fix how
 * each conversion rounds, and all of them work in whole seconds.
 */
package tr.syvitro.download.paradise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sites.SitesServer;
import tr.syvitro.download.paradise.utils.Song;

/** Job 9: the public helpers of DownloaderApplication. */
@RunWith(RobolectricTestRunner.class)
public class DownloaderApplicationTest {

	DownloaderApplication app;

	@Before
	public void setUp() {
		SitesServer.start();
		// The cast needs the application that Robolectric created to be DownloaderApplication.
		app = (DownloaderApplication) RuntimeEnvironment.getApplication();
	}

	@Test
	public void saveNameTimersAndPercentages() {
		// the title is filtered to letters, digits and spaces; the artist loses its "/"
		assertEquals("AC DC - Hello World 2.mp3", app.getSongSaveName("Hello, World! #2", "AC/DC"));
		// 3725000 ms is 3725 s, that is 1 h 2 min 5 s; the minutes are not padded when hours are
		// shown, but the seconds are.
		assertEquals("1:2:05", DownloaderApplication.milliSecondsToTimer(3725000));
		assertEquals("1:05", DownloaderApplication.milliSecondsToTimer(65000));
		// 600999 ms keeps only its 600 whole seconds, so the expected text is 10:00, not 10:01.
		assertEquals("10:00", DownloaderApplication.milliSecondsToTimer(600999));
		assertEquals("0:00", DownloaderApplication.milliSecondsToTimer(0));
		// whole seconds: 30 of 200
		assertEquals(15, DownloaderApplication.getProgressPercentage(30500, 200000));
		// 200999 ms is 200 whole seconds, which is all of the total.
		assertEquals(100, DownloaderApplication.getProgressPercentage(200999, 200000));
		// a total under a second
		assertEquals(0, DownloaderApplication.getProgressPercentage(500, 999));
		// 999 ms counts as 0 seconds, so 0 of 0 is expected to give 0, and 1 of 0 is expected to
		// give Integer.MAX_VALUE.
		assertEquals(Integer.MAX_VALUE, DownloaderApplication.getProgressPercentage(1500, 999));
		// 50 percent of 200 whole seconds is 100 s, returned as milliseconds.
		assertEquals(100000, DownloaderApplication.progressToTimer(50, 200500));
		assertEquals(0, DownloaderApplication.progressToTimer(0, 200500));
	}

	@Test
	public void saveFolderAndSavedSearches() {
		String music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
		String byDefault = music + "/" + app.getString(R.string.app_name);
		// The default folder is the app name under the public Music folder, and reading it is
		// expected to create it.
		assertEquals(byDefault, app.getSaveSongDirectory());
		assertTrue(new File(byDefault).isDirectory());
		File chosen = new File(app.getFilesDir(), "chosen/folder");
		// Setting a folder two levels deep is expected to create both levels.
		app.setSaveSongDirectory(chosen.getPath());
		assertEquals(chosen.getPath(), app.getSaveSongDirectory());
		assertTrue(chosen.isDirectory());

		List<Song> songs = new ArrayList<Song>();
		songs.add(new Song(1, "Summer Rain", "Luna Bay", "http://pleer.com/files/1001.mp3", 0, null, null, "[Coastlines]"));
		songs.add(new Song(2, "Ocean Eyes", "Northern Echo", "http://pleer.com/files/1006.mp3", 0, null, null, "[Tides]"));
		app.saveSearchSongs(songs, "last_search");
		List<Song> read = app.readSearchSongs("last_search");
		assertEquals(2, read.size());
		// The list reads back in saved order, with artist, title and url intact.
		assertEquals("Luna Bay Summer Rain http://pleer.com/files/1001.mp3", text(read.get(0)));
		assertEquals("Northern Echo Ocean Eyes http://pleer.com/files/1006.mp3", text(read.get(1)));
		// a new save replaces the old one
		app.saveSearchSongs(new ArrayList<Song>(songs.subList(1, 2)), "last_search");
		assertEquals(1, app.readSearchSongs("last_search").size());
		// A name never saved reads as null, not as an empty list.
		assertNull(app.readSearchSongs("never_saved"));
	}

	@Test
	public void downloadFileKeepsHttpCache() throws Exception {
		String url = "http://pleer.com/files/1006.mp3";
		File cached = new File(DownloaderApplication.cache.createFilePath(url));
		// The cached file is removed first, so the first call has to fetch.
		cached.delete();
		File file = DownloaderApplication.downloadFile(app, url);
		assertEquals(cached, file);
		assertEquals(115 * 417, file.length());
		// a second call finds the cached file and does not download again
		Files.write(file.toPath(), "cached".getBytes(StandardCharsets.UTF_8));
		// The "cached" bytes surviving the call show that nothing was fetched over them.
		assertEquals(cached, DownloaderApplication.downloadFile(app, url));
		assertEquals("cached", new String(Files.readAllBytes(cached.toPath()), StandardCharsets.UTF_8));
		// a failing address gives null
		assertNull(DownloaderApplication.downloadFile(app, "http://pleer.com/files/missing.mp3"));
	}

	/**
	 * Joins the three fields the assertions compare, artist first.
	 */
	private static String text(Song song) {
		return song.getArtistName() + " " + song.getTitle() + " " + song.getDownloadUrl();
	}
}
