/*
 * Builds each screen as a BaseActivity, rebuilds its options menu and selects items through
 * onOptionsItemSelected, reading any started screen from the Robolectric shadow. With empty remote
 * settings, settings and downloads open their screens, library and playlists are hidden, more apps
 * starts nothing, and every screen but the start screen finishes on the up arrow. After the player
 * and more apps settings are written on the start screen, library and playlists show up. They ask
 * for the player to be installed until a package with a launcher activity is registered, and then
 * they start it.
 */
package tr.syvitro.download.paradise.visual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.Menu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import sites.SitesServer;
import tr.syvitro.download.paradise.BaseActivity;
import tr.syvitro.download.paradise.R;

/**
 * Job 8: the options menu of every screen, with and without the music player and more apps settings.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuJobTest {

	/**
	 * Stored in the music_player setting, and later installed in the shadow package manager.
	 */
	private static final String PLAYER = "com.example.player";

	@Before
	public void setUp() {
		SitesServer.start();
	}

	private static Menu menu(BaseActivity a) {
		// Invalidating and then idling the main looper makes the menu be rebuilt, so item
		// visibility follows the current remote settings.
		a.supportInvalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(a).getOptionsMenu();
	}

	// Selects the item and returns the screen it started, or null
	private static Intent select(BaseActivity a, Menu menu, int id) {
		// Each item must be reported as handled, or the assertion fails.
		assertTrue(a.onOptionsItemSelected(menu.findItem(id)));
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void menuOpensScreensPlayerAndMoreApps() {
		Class<?>[] screens = { StartActivity.class, SearchSongActivity.class, SearchArtistActivity.class,
				DownloadsActivity.class, SettingsActivity.class };
		for (Class<?> screen : screens) {
			// asSubclass lets buildActivity take the class; the cast requires every listed screen
			// to extend BaseActivity.
			BaseActivity a = (BaseActivity) Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().get();
			Menu menu = menu(a);
			assertEquals(SettingsActivity.class.getName(), select(a, menu, R.id.item_action_settings).getComponent().getClassName());
			assertEquals(DownloadsActivity.class.getName(), select(a, menu, R.id.item_action_downloads).getComponent().getClassName());
			assertFalse(menu.findItem(R.id.item_action_library).isVisible() || menu.findItem(R.id.item_action_playlists).isVisible());
			// With no more_apps setting, the item is handled but opens nothing.
			assertNull(select(a, menu, R.id.item_action_more_apps));
			// the up arrow, shown on every screen but home, leaves the screen
			if (screen != StartActivity.class) {
				assertTrue(a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
				assertTrue(a.isFinishing());
			}
		}

		BaseActivity a = Robolectric.buildActivity(StartActivity.class).setup().get();
		a.getSharedPreferences(Ads.REMOTE_SETTINGS, Context.MODE_PRIVATE).edit().putString("music_player", PLAYER)
				.putString("more_apps", "http://store.example/apps").commit();
		// Rebuilt after the write so the new settings take effect.
		Menu menu = menu(a);
		assertTrue(menu.findItem(R.id.item_action_library).isVisible() && menu.findItem(R.id.item_action_playlists).isVisible());
		// Without the package installed, both items show a dialog instead of starting anything.
		assertNull(select(a, menu, R.id.item_action_library));
		assertEquals("Install Mp3 Player", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertNull(select(a, menu, R.id.item_action_playlists));
		assertEquals("Install Mp3 Player for Playlists", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		Intent more = select(a, menu, R.id.item_action_more_apps);
		assertEquals(Intent.ACTION_VIEW, more.getAction());
		assertEquals("http://store.example/apps", more.getDataString());

		// The player installed: library and playlists start it
		PackageInfo info = new PackageInfo();
		info.packageName = PLAYER;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = PLAYER;
		ShadowPackageManager pm = shadowOf(a.getPackageManager());
		pm.installPackage(info);
		ComponentName main = new ComponentName(PLAYER, PLAYER + ".Main");
		pm.addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, launcher);
		// The same menu object is reused, so the outcome changes only because the package is now
		// present.
		assertEquals(main, select(a, menu, R.id.item_action_library).getComponent());
		assertEquals(main, select(a, menu, R.id.item_action_playlists).getComponent());
	}
}
