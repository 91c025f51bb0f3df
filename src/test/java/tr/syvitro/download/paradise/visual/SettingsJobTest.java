/*
 * Robolectric test of the settings screen. The save folder is picked in the folder browser and
 * returned as an activity result, and the theme choice is saved and restarts the app from its
 * splash screen. The test walks the browser into Rock/Live and back up, selects, and passes the
 * browser's result to settings by hand because each screen is built on its own. A cancelled browse
 * must leave the folder unchanged.
 */
package tr.syvitro.download.paradise.visual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import sites.SitesServer;
import tr.syvitro.download.paradise.DownloaderApplication;
import tr.syvitro.download.paradise.R;

/**
 * Job 7: the save folder chosen in the folder browser, and the theme, which restarts the app.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

	@Before
	public void setUp() {
		SitesServer.start();
	}

	// Taps the browser's row that shows this name
	private static void open(FileBrowserActivity b, String name) {
		ListView list = (ListView) b.findViewById(R.id.lv_browser_folders);
		// The position clicked is the name's index in entries, so entries must list the displayed
		// names in row order, ".." included.
		int position = b.entries.indexOf(name);
		list.performItemClick(null, position, position);
	}

	@Test
	public void folderAndThemeAreSaved() {
		DownloaderApplication app = DownloaderApplication.getInstance();
		String start = app.getSaveSongDirectory();
		// mkdirs returns true only when it creates the folders, so this needs Rock/Live not to
		// exist yet under the start folder.
		assertTrue(new File(start, "Rock/Live").mkdirs());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		Button folder = (Button) settings.findViewById(R.id.bt_select_folder);
		assertTrue(folder.getText().toString().contains(start));

		folder.performClick();
		ShadowActivity.IntentForResult browse = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(FileBrowserActivity.class.getName(), browse.intent.getComponent().getClassName());
		FileBrowserActivity b = Robolectric.buildActivity(FileBrowserActivity.class, browse.intent).setup().get();
		open(b, "Rock");
		open(b, "Live");
		// Into Rock, into Live, then ".." back up, so the browser ends in start/Rock.
		open(b, "..");
		String rock = new File(start, "Rock").getAbsolutePath();
		b.findViewById(R.id.bt_browser_select).performClick();
		assertTrue(b.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
		Intent picked = shadowOf(b).getResultIntent();
		// Select returns the browser's current folder under this exact extra name.
		assertEquals(rock, picked.getStringExtra("ua.com.vassiliev.androidfilebrowser.directoryPathRet"));
		// receiveResult hands the browser's result to settings as onActivityResult, since the two
		// screens are not linked.
		shadowOf(settings).receiveResult(browse.intent, Activity.RESULT_OK, picked);
		assertEquals(rock, app.getSaveSongDirectory());
		assertTrue(folder.getText().toString().contains(rock));

		// Cancel changes nothing
		b = Robolectric.buildActivity(FileBrowserActivity.class, browse.intent).setup().get();
		open(b, "Live");
		b.findViewById(R.id.bt_browser_cancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(b).getResultCode());
		shadowOf(settings).receiveResult(browse.intent, Activity.RESULT_CANCELED, shadowOf(b).getResultIntent());
		assertEquals(rock, app.getSaveSongDirectory());

		// Dark theme: saved, the app restarts from its launcher, new screens use it
		settings.findViewById(R.id.bt_select_theme).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 of the theme list is Dark, so clicking index 1 picks it.
		assertEquals("Dark", dialog.getListView().getAdapter().getItem(1));
		shadowOf(dialog).clickOnItem(1);
		assertEquals(R.style.DarkTheme, app.getSavedTheme());
		// The restart is started through the application, so the intent needs the new-task flag,
		// and it targets the splash screen.
		Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SplashScreen.class.getName(), restart.getComponent().getClassName());
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		Activity next = Robolectric.buildActivity(StartActivity.class).setup().get();
		// A screen built after the change reads the saved DarkTheme.
		assertEquals(R.style.DarkTheme, (int) shadowOf(next).callGetThemeResId());
	}
}
