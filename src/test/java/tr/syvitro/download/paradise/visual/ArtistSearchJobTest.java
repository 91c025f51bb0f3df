/*
 * Drives the artist search screen against the stub sites server. A query fills the list with
 * artist rows whose pictures load. The picture is then read back from the disk cache while the
 * server is stopped, and a tap on the row opens the song search for that artist. A second test
 * walks the reasons a search refuses to run, each shown in the no-results text. setUp starts the
 * server and resets the shared state (the HTTP cache, the song screen's tab name, the image flag)
 * so one test's leftovers never reach the next.
 */
package tr.syvitro.download.paradise.visual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sites.SitesServer;
import tr.syvitro.download.paradise.DownloaderApplication;
import tr.syvitro.download.paradise.R;
import tr.syvitro.download.paradise.Wait;
import tr.syvitro.download.paradise.cache.DiskLruCache;
import tr.syvitro.download.paradise.utils.Song;

/**
 * Job 6: search by artist, the artist rows with their cached pictures, a tap to that artist's
 * songs, and the messages of a search that cannot run.
 */
@RunWith(RobolectricTestRunner.class)
public class ArtistSearchJobTest {

	@Before
	public void setUp() {
		SitesServer.start();
		// Emptying the cache makes the first test fetch the picture over the network, so the later
		// check proves the picture was stored rather than left over.
		DiskLruCache.clearCache(RuntimeEnvironment.getApplication(), DownloaderApplication.HTTP_CACHE_DIR);
		// Static fields outlive a single test in the same JVM, so they are reset here.
		SearchSongActivity.searchSongOnTabChangeName = null;
		SearchExternalFragment.isImageCharged = false;
	}

	/**
	 * Types the query and clicks the search icon, the same path a user takes; the outcome lands
	 * either in the list or in the text read by message.
	 */
	private static void search(SearchArtistActivity a, String text) {
		((EditText) a.findViewById(R.id.et_search_text)).setText(text);
		a.findViewById(R.id.iv_start_search).performClick();
	}

	private static String message(SearchArtistActivity a) {
		return ((TextView) a.findViewById(R.id.tv_no_results)).getText().toString();
	}

	@Test
	public void artistRowsWithPicturesOpenTheArtistsSongs() throws Exception {
		final SearchArtistActivity a = Robolectric.buildActivity(SearchArtistActivity.class).setup().get();
		final ListView list = (ListView) a.findViewById(R.id.lv_search_results);
		search(a, "Luna Bay");
		// The wait needs both a row and its drawable, since a row can appear before its picture,
		// and the cache step below depends on the picture having been fetched.
		Wait.until(() -> list.getChildCount() > 0
				&& ((ImageView) list.getChildAt(0).findViewById(R.id.iv_artist_image)).getDrawable() != null);
		View row = list.getChildAt(0);
		assertEquals(1, list.getCount());
		assertEquals("Luna Bay", ((TextView) row.findViewById(R.id.tv_artist_item_name)).getText().toString());

		// Once loaded, the picture comes from the cache: the sites are gone
		String url = a.artistsList.get(0).getImageUrl();
		// start() returns the running server so it can be stopped at once; with no sites up, the
		// two assertions below pass only from what the first load cached.
		SitesServer.start().stop();
		try {
			ImageView again = new ImageView(a);
			DownloaderApplication.image_worker.loadImage(url, again);
			assertNotNull(again.getDrawable());
			File file = DownloaderApplication.downloadFile(a, url);
			assertTrue(file != null && file.length() > 0);
		} finally {
			SitesServer.start();
		}

		// The click drives the list's item listener; the started intent is read back from the
		// shadow instead of being launched.
		list.performItemClick(row, 0, 0);
		Intent songs = shadowOf(a).getNextStartedActivity();
		assertEquals(SearchSongActivity.class.getName(), songs.getComponent().getClassName());
		assertTrue(songs.getBooleanExtra("SearchByArtist", false));
		assertEquals("Luna Bay", songs.getStringExtra("CeSaCaute"));

		// The song screen is built from that exact intent, so its extras decide that it searches
		// by artist.
		final SearchSongActivity s = Robolectric.buildActivity(SearchSongActivity.class, songs).setup().get();
		// A finished search alone is not enough: the list must also be non-empty, or the loop
		// below would pass with nothing checked.
		Wait.until(() -> s.internalSearch.checkIfSearchFinished() && !s.internalSearch.songList.isEmpty());
		for (Song song : s.internalSearch.songList) {
			// The message argument names the song that failed.
			assertTrue(song.getArtistName() + " - " + song.getTitle(), song.getArtistName().contains("Luna Bay"));
		}
	}

	@Test
	public void searchThatCannotRunSaysWhy() {
		SearchArtistActivity a = Robolectric.buildActivity(SearchArtistActivity.class).setup().get();
		search(a, "");
		assertEquals(a.getString(R.string.no_input), message(a));
		// commit writes synchronously, so the very next search sees the flag.
		a.getSharedPreferences(Ads.REMOTE_SETTINGS, Context.MODE_PRIVATE).edit().putString("blacklisted", "true").commit();
		search(a, "Luna Bay");
		assertEquals(a.getString(R.string.blacklisted_error), message(a));
		// The blacklist flag stays set for this last search, so getting no_connection shows the
		// connection check is met before the blacklist one.
		shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		search(a, "Luna Bay");
		assertEquals(a.getString(R.string.no_connection), message(a));
		assertTrue(a.artistsList.isEmpty());
	}
}
