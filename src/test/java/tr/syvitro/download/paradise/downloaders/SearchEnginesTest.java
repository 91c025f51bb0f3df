/*
 * Exercises every search engine class against SitesServer, whose hosts are listed in HOSTS. A
 * matching query must give the three Luna Bay songs in each site's url form. A query that matches
 * nothing, and an answer from a broken host, must both give empty lists. searchAll starts eight
 * engines as AsyncTasks on the thread pool and runs three synchronous searches on the test thread
 * meanwhile, collecting each engine's rows under its own key. Other tests cover zaycev's
 * fallbacks, pleer's page number, dilandau against a local server of its own, and the blacklist
 * read from Ads.REMOTE_SETTINGS. tearDown clears the broken hosts so that no test leaves one
 * behind.
 */
package tr.syvitro.download.paradise.downloaders;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.AsyncTask;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sites.SitesServer;
import tr.syvitro.download.paradise.Wait;
import tr.syvitro.download.paradise.utils.Artist;
import tr.syvitro.download.paradise.utils.Song;
import tr.syvitro.download.paradise.visual.Ads;

/** Each engine's parsing of its site's answer, of an empty answer and of a broken one; the blacklist. */
@RunWith(RobolectricTestRunner.class)
public class SearchEnginesTest {

	static final String[] HOSTS = { "pleer.com", "www.mp3world.com", "zaycev.net", "vmusice.net", "api.soundcloud.com",
			"www.xiami.com", "mp3skull.com", "mp3.sogou.com", "www.hulkshare.com", "mp3poisk.net" };

	Context app;

	@Before
	public void setUp() {
		SitesServer.start();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		SitesServer.setBroken();
	}

	@Test
	public void everyEngineReadsItsSitesAnswer() throws Exception {
		Map<String, List<String>> found = searchAll("luna bay");
		assertEquals(luna("http://pleer.com/files/", ".mp3"), found.get("pleer"));
		assertEquals(luna("http://www.mp3world.com/files/", ".mp3"), found.get("mp3world"));
		// The async "world" engine and the synchronous mp3world search must agree on the same
		// answer.
		assertEquals(luna("http://www.mp3world.com/files/", ".mp3"), found.get("world"));
		assertEquals(luna("http://zaycev.net/pages/", ".shtml"), found.get("zaycev"));
		assertEquals(luna("http://vmusice.net/files/", ".mp3"), found.get("vmusice"));
		assertEquals(luna("http://mp3skull.com/files/", ".mp3"), found.get("mp3skull"));
		assertEquals(luna("http://mp3.sogou.com/files/", ".mp3"), found.get("sogou"));
		// Hulkshare links carry no file suffix.
		assertEquals(luna("http://www.hulkshare.com/dl/", ""), found.get("hulkshare"));
		assertEquals(luna("http://mp3poisk.net/files/", ".mp3"), found.get("poisk"));
		// SoundCloud keeps remixes and covers only; the artist is the first permalink_url
		assertEquals(Arrays.asList("Luna Bay|Summer Rain Remix|http://api.soundcloud.com/files/1002.mp3?client_id=YOUR_SOUNDCLOUD_CLIENT_ID"),
				found.get("soundcloud"));
		assertEquals(Arrays.asList("Luna Bay|http://www.xiami.com/files/luna_bay.png"), found.get("artists"));
	}

	@Test
	public void everyEngineFindsNothingForNoMatch() throws Exception {
		for (Map.Entry<String, List<String>> engine : searchAll("zzzz").entrySet()) {
			// The engine's key is the failure message, so a failing assertion names the engine.
			assertEquals(engine.getKey(), Collections.emptyList(), engine.getValue());
		}
	}

	@Test
	public void everyEngineFindsNothingInBrokenAnswer() throws Exception {
		// With every host broken, each engine must still report, and with an empty list.
		SitesServer.setBroken(HOSTS);
		for (Map.Entry<String, List<String>> engine : searchAll("luna bay").entrySet()) {
			assertEquals(engine.getKey(), Collections.emptyList(), engine.getValue());
		}
	}

	@Test
	public void zaycevFallsBackInTurnOnFirstPageOnly() throws Exception {
		// Each step breaks one more host and expects the next fallback's urls: zaycev, then
		// mp3world, then mp3skull, then pleer.
		SitesServer.setBroken("zaycev.net");
		assertEquals(luna("http://www.mp3world.com/files/", ".mp3"), zaycev("luna bay", 1));
		SitesServer.setBroken("zaycev.net", "www.mp3world.com");
		assertEquals(luna("http://mp3skull.com/files/", ".mp3"), zaycev("luna bay", 1));
		SitesServer.setBroken("zaycev.net", "www.mp3world.com", "mp3skull.com");
		assertEquals(luna("http://pleer.com/files/", ".mp3"), zaycev("luna bay", 1));
		// the site has no second page, and later pages have no fallbacks
		SitesServer.setBroken();
		assertEquals(Collections.emptyList(), zaycev("luna bay", 2));
	}

	@Test
	public void pleerAsksForTheTasksPage() throws Exception {
		final List<List<String>> found = new ArrayList<List<String>>();
		new SearchPlr(app, s -> found.add(rows(s)), "luna bay", 2).execute();
		Wait.until(() -> found.size() == 1);
		// Page 2 of pleer is expected to hold nothing, so an empty result shows the task asked for
		// its own page and not page 1.
		assertEquals(Collections.emptyList(), found.get(0));
	}

	@Test
	public void dilandauReadsTheWholePage() throws Exception {
		// Port 0 lets the system choose a free port, and dilandauUrl is then pointed at it.
		HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		site.createContext("/", ex -> {
			byte[] page = ("<ul>\n<li><a class=\"dilandau_download\" href=\"http://a.test/1.mp3\" title=\"\" >Summer Rain</a></li>\n"
					+ "<li><a class=\"dilandau_download\" href=\"http://a.test/3.mp3\" title=\"\" >Midnight Drive</a></li>\n</ul>\n").getBytes("UTF-8");
			ex.sendResponseHeaders(200, page.length);
			ex.getResponseBody().write(page);
			ex.close();
		});
		site.start();
		try {
			final List<List<String>> found = new ArrayList<List<String>>();
			SearchDlnd dlnd = new SearchDlnd(app, s -> found.add(rows(s)), "luna bay");
			dlnd.dilandauUrl = "http://127.0.0.1:" + site.getAddress().getPort() + "/";
			dlnd.execute();
			Wait.until(() -> found.size() == 1);
			// The page names no artist, and joining a null artist into a string gives "null".
			assertEquals(Arrays.asList("null|Summer Rain|http://a.test/1.mp3", "null|Midnight Drive|http://a.test/3.mp3"), found.get(0));
		} finally {
			site.stop(0);
		}
	}

	@Test
	public void blacklistedTitlesAndArtistsAreDropped() throws Exception {
		// Blacklist words are split on commas, trimmed and matched ignoring case, so " VELVET"
		// catches any casing.
		app.getSharedPreferences(Ads.REMOTE_SETTINGS, Context.MODE_PRIVATE).edit()
				.putString("blacklisted_songs", "remix, VELVET").commit();
		// "e" matches every song but Falling Stars
		Map<String, List<String>> found = searchAll("e");
		List<String> kept = Arrays.asList("Summer Rain", "Midnight Drive", "Golden Hour", "Paper Hearts", "Ocean Eyes",
				"Slow Dance", "Blue Skies Cover");
		for (String engine : new String[] { "mp3world", "world", "mp3skull", "sogou", "hulkshare", "poisk" }) {
			// Only the six engines listed are checked here; each must drop the blacklisted rows
			// and keep the rest in order.
			assertEquals(engine, kept, titles(found.get(engine)));
		}
		// SoundCloud keeps only remixes and covers, and "remix" is blacklisted, so the cover alone
		// stays.
		assertEquals(Arrays.asList("Blue Skies Cover"), titles(found.get("soundcloud")));
	}

	/** Runs every engine on the query; songs as "artist|title|url", artists as "name|picture". */
	private Map<String, List<String>> searchAll(String query) throws Exception {
		// Engines finish on several threads, so the map is synchronized; the TreeMap sorts the
		// keys for the key-set check below.
		final Map<String, List<String>> found = Collections.synchronizedMap(new TreeMap<String, List<String>>());
		List<AsyncTask<Void, ?, Void>> tasks = Arrays.<AsyncTask<Void, ?, Void>>asList(
				new SearchAndDownloadMp3World(app, s -> found.put("world", rows(s)), query),
				new SearchAndDownloadZaycev(app, s -> found.put("zaycev", rows(s)), query, 1),
				new SearchAndDownloadVmusice(app, s -> found.put("vmusice", rows(s)), query),
				new SearchAndDownloadSoundCloud(app, s -> found.put("soundcloud", rows(s)), query),
				new SearchAndDownloadSogou(app, s -> found.put("sogou", rows(s)), query),
				new SearchHlkShr(app, s -> found.put("hulkshare", rows(s)), query),
				new SearchPsk(app, s -> found.put("poisk", rows(s)), query),
				new SearchByArtist(app, a -> {
					List<String> names = new ArrayList<String>();
					for (Artist artist : a) {
						names.add(artist.getName() + "|" + artist.getImageUrl());
					}
					found.put("artists", names);
				}, query));
		for (AsyncTask<Void, ?, Void> task : tasks) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		// These three run on the test thread while the tasks above work.
		found.put("pleer", rows(SearchPlr.synchronousSearchPleer(query, 1)));
		found.put("mp3world", rows(SearchMp3World.synchronousSearchMp3World(query)));
		found.put("mp3skull", rows(SearchAndDownloadMp3Skull.synchronousSearchMp3Skull(query)));
		// A 15 s cut-off, shorter than Wait's own 20 s, lets the key-set assertion report which
		// engines answered instead of ending in a bare timeout.
		final long end = System.currentTimeMillis() + 15000;
		Wait.until(() -> found.size() == 11 || System.currentTimeMillis() > end);
		assertEquals("engines that answered", "[artists, hulkshare, mp3skull, mp3world, pleer, poisk, sogou, soundcloud, vmusice, world, zaycev]",
				found.keySet().toString());
		return found;
	}

	private List<String> zaycev(String query, int page) throws Exception {
		final List<List<String>> found = new ArrayList<List<String>>();
		// One task gives one callback, so the list gets exactly one entry.
		new SearchAndDownloadZaycev(app, s -> found.add(rows(s)), query, page).execute();
		Wait.until(() -> found.size() == 1);
		return found.get(0);
	}

	/** The three Luna Bay songs as an engine lists them, at prefix + id + suffix. */
	private static List<String> luna(String prefix, String suffix) {
		// Ids 1001 to 1003, in the order the engines are expected to list them.
		return Arrays.asList("Luna Bay|Summer Rain|" + prefix + "1001" + suffix,
				"Luna Bay|Summer Rain Remix|" + prefix + "1002" + suffix,
				"Luna Bay|Midnight Drive|" + prefix + "1003" + suffix);
	}

	private static List<String> rows(List<Song> songs) {
		List<String> rows = new ArrayList<String>();
		for (Song song : songs) {
			rows.add(song.getArtistName() + "|" + song.getTitle() + "|" + song.getDownloadUrl());
		}
		return rows;
	}

	private static List<String> titles(List<String> rows) {
		List<String> titles = new ArrayList<String>();
		for (String row : rows) {
			// split takes a regex, so the pipe is escaped; index 1 is the title.
			titles.add(row.split("\\|")[1]);
		}
		return titles;
	}
}
