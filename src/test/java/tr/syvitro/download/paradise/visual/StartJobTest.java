/*
 * Robolectric test of app start-up. The launcher activity from the manifest reads the settings
 * served by the sites server, then opens the home screen, whose tiles, new labels, promotion box
 * and disclaimer follow those settings. launch builds the splash screen from the package's launch
 * intent, waits for it to start the next screen, and builds the home screen from the intent it
 * sent. The test runs with no server, with full settings, and with blacklisted settings. tearDown
 * clears the served settings and restarts the server so other tests find it as usual.
 */
package tr.syvitro.download.paradise.visual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import sites.SitesServer;
import tr.syvitro.download.paradise.R;
import tr.syvitro.download.paradise.Wait;

/**
 * Job 1: the manifest's launcher loads the served settings and opens the home screen that shows them.
 */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

	@After
	public void tearDown() {
		// The server keeps its served settings between tests, so they are cleared before the
		// restart.
		SitesServer.setSettings(null);
		SitesServer.start();
	}

	// Launches the manifest's launcher activity and builds the home screen it opens
	private Activity launch() throws Exception {
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		// The package manager supplies the launch intent, so the test checks the manifest's
		// launcher rather than a class it names.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
		assertEquals(SplashScreen.class.getName(), launch.getComponent().getClassName());
		final Activity splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
		// peek leaves the intent queued, so the next line's get still returns it.
		Wait.until(() -> shadowOf(splash).peekNextStartedActivity() != null);
		Intent home = shadowOf(splash).getNextStartedActivity();
		assertTrue(splash.isFinishing());
		assertEquals(StartActivity.class.getName(), home.getComponent().getClassName());
		// The home screen is built from the exact intent the splash sent, extras included.
		return Robolectric.buildActivity(StartActivity.class, home).setup().get();
	}

	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void launcherLoadsSettingsIntoHomeScreen() throws Exception {
		// No server: the defaults hold
		SitesServer.start().stop();
		Activity home = launch();
		assertTrue(shown(home, R.id.rl_search_by_artist) && shown(home, R.id.rl_search_by_title));
		assertTrue(!shown(home, R.id.rl_library) && !shown(home, R.id.rl_playlists) && !shown(home, R.id.cross_promo_box));
		home.onBackPressed();
		assertTrue(home.isFinishing());

		SitesServer.start();
		// cross_promo_box is itself a JSON object, written as an escaped string inside the
		// settings object.
		SitesServer.setSettings("{\"blacklisted\":\"false\",\"music_player\":\"com.example.player\","
				+ "\"music_player_show_new_label\":\"true\",\"cross_promo_box\":\"{\\\"title\\\":\\\"Try Player\\\","
				+ "\\\"description\\\":\\\"A player\\\",\\\"package\\\":\\\"com.example.promo\\\",\\\"button_message\\\":\\\"Get\\\"}\"}");
		home = launch();
		assertTrue(shown(home, R.id.rl_library) && shown(home, R.id.rl_playlists));
		assertTrue(shown(home, R.id.library_new_label) && shown(home, R.id.playlists_new_label));
		assertTrue(shown(home, R.id.cross_promo_box) && shown(home, R.id.rl_search_by_artist));
		assertEquals("Try Player", ((TextView) home.findViewById(R.id.cross_promo_box_title)).getText().toString());
		// Settings that are not blacklisted show no dialog.
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());

		// Blacklisted: the disclaimer once, no artist search, no library, no box
		SitesServer.setSettings("{\"blacklisted\":\"true\"}");
		home = launch();
		Dialog disclaimer = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(disclaimer.isShowing());
		assertEquals("PLEASE READ", shadowOf(disclaimer).getTitle().toString());
		assertTrue(!shown(home, R.id.rl_search_by_artist) && !shown(home, R.id.rl_library) && !shown(home, R.id.cross_promo_box));
		// A second launch while blacklisted must not show the disclaimer again, so the
		// shown-dialog count stays 1.
		launch();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}
}
