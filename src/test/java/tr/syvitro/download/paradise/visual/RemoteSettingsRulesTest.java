/*
 * Checks how Ads reads the remote settings from the REMOTE_SETTINGS shared preferences of a
 * started StartActivity. It covers the default engine lists and how they are parsed, the Xiami and
 * artist search switches, and blacklist matching. Each step writes the preferences with commit and
 * reads them back through the same static helpers.
 */
package tr.syvitro.download.paradise.visual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sites.SitesServer;

/**
 * The remote settings' defaults and rules: engine lists, Xiami and artist search switches, blacklist.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteSettingsRulesTest {

	@Before
	public void setUp() {
		SitesServer.start();
	}

	@Test
	public void settingsDefaultsAndBlacklist() {
		StartActivity a = Robolectric.buildActivity(StartActivity.class).setup().get();
		SharedPreferences prefs = a.getSharedPreferences(Ads.REMOTE_SETTINGS, Context.MODE_PRIVATE);

		// Engine lists: the arrays by default, every name known to the fragment
		assertEquals(Arrays.asList("PLEER", "MP3WORLD", "ZAYCEV", "VMUSICE", "SOUNDCLOUD"), Ads.getSearchEngines(a));
		assertEquals(Arrays.asList("MP3SKULL", "SOGOU", "HULKSHARE", "POISK"), Ads.getExternalSearchEngines(a));
		for (String name : Ads.getSearchEngines(a)) {
			// getSearchEngineId gives -1 for a name it does not know, so each default engine must
			// map to a real id.
			assertNotEquals(name, -1, SearchExternalFragment.getSearchEngineId(name));
		}
		for (String name : Ads.getExternalSearchEngines(a)) {
			assertNotEquals(name, -1, SearchExternalFragment.getSearchEngineId(name));
		}
		// Names are trimmed and blank ones dropped, so " SOGOU , ,PLEER" gives SOGOU, PLEER; an
		// empty string falls back to the four defaults.
		prefs.edit().putString("search_engines", " SOGOU , ,PLEER").putString("external_search_engines", "").commit();
		assertEquals(Arrays.asList("SOGOU", "PLEER"), Ads.getSearchEngines(a));
		assertEquals(4, Ads.getExternalSearchEngines(a).size());

		// Xiami and artist search: on unless exactly "false"
		assertTrue(Ads.isXiamiEnabled(a) && a.shouldEnableArtistSearch());
		// The comparison is case-sensitive: "False" leaves both switches on.
		prefs.edit().putString(Ads.REMOTE_SETTING_IS_ARTIST_SEARCH_ENABLED, "False").putString("is_xiami_enabled", "False").commit();
		assertTrue(Ads.isXiamiEnabled(a) && a.shouldEnableArtistSearch());
		prefs.edit().putString(Ads.REMOTE_SETTING_IS_ARTIST_SEARCH_ENABLED, "false").commit();
		assertFalse(a.shouldEnableArtistSearch());
		// Turning Xiami off also turns artist search off, even while its own setting says "true".
		prefs.edit().putString(Ads.REMOTE_SETTING_IS_ARTIST_SEARCH_ENABLED, "true").putString("is_xiami_enabled", "false").commit();
		assertFalse(Ads.isXiamiEnabled(a) || a.shouldEnableArtistSearch());

		// Blacklist: words of the setting, any case; none when unset or empty
		assertFalse(Ads.isBlacklistedSongOrArtist("Luna Bay - Summer Rain"));
		// A blank and a comma hold no words, so nothing matches.
		prefs.edit().putString("blacklisted_songs", " ,").commit();
		assertFalse(Ads.isBlacklistedSongOrArtist("Luna Bay - Summer Rain"));
		// Words are trimmed and matched as parts of the text, ignoring case: "Echo " matches
		// "Northern echo".
		prefs.edit().putString("blacklisted_songs", "luna BAY, Echo ").commit();
		assertTrue(Ads.isBlacklistedSongOrArtist("LUNA Bay - Summer Rain") && Ads.isBlacklistedSongOrArtist("Northern echo"));
		// Null text gives false.
		assertFalse(Ads.isBlacklistedSongOrArtist("Marco Rossi - Slow Dance") || Ads.isBlacklistedSongOrArtist(null));
	}
}
