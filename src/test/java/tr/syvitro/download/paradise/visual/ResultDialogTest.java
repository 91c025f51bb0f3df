/*
 * Robolectric tests of what follows a tap on a search result: the options dialog each site's
 * result gets, the cover loaded for it, and the two listen screens that stream the song. Searches
 * run against the local sites server, and static fields are cleared before each test so one test's
 * cover flag, handed-over song or tab name cannot leak into the next. Other tests reuse tap and
 * options: tap waits for every engine through SearchSongTest.titles before clicking, and options
 * flattens a dialog's list into one string so a whole menu is compared at once.
 * pauseAndPlayAfterLeaving runs one pause, resume and play check on both listen screens.
 */
package tr.syvitro.download.paradise.visual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import sites.SitesServer;
import tr.syvitro.download.paradise.R;
import tr.syvitro.download.paradise.Wait;
import tr.syvitro.download.paradise.downloaders.DownloadImageTask;
import tr.syvitro.download.paradise.utils.Song;

@RunWith(RobolectricTestRunner.class)
public class ResultDialogTest {

	@BeforeClass
	public static void server() {
		SitesServer.start();
	}

	/**
	 * These are static fields, so they outlive a test. A cover flag left true would end the next
	 * test's cover wait at once.
	 */
	@Before
	public void reset() {
		SearchSongActivity.searchSongOnTabChangeName = null;
		SearchExternalFragment.isImageCharged = false;
		SongDialogMethod2.song = null;
	}

	/** Taps the first result of the results tab whose download address contains the text. */
	static Song tap(SearchSongActivity activity, String url) throws Exception {
		// Waiting through titles comes first because songList fills as engines answer. Searching
		// earlier could miss a result or walk a list that is still growing.
		SearchExternalFragment tab = activity.internalSearch;
		SearchSongTest.titles(tab);
		// The loop stops at the first match, so with two results from one site only the earlier
		// one is tapped. The Song is taken before the click so the caller can compare it by
		// identity with what the click hands over.
		for (int i = 0; i < tab.songList.size(); i++) {
			if (tab.songList.get(i).getDownloadUrl().contains(url)) {
				Song song = tab.songList.get(i);
				// The list position clicked is the same index as in songList, so the click reaches
				// the result just matched.
				tab.searchList.performItemClick(null, i, 0);
				return song;
			}
		}
		// Reaching here means no result's address contains the text. The test fails at once
		// instead of at a later dialog lookup.
		throw new AssertionError("no result from " + url);
	}

	/**
	 * Joins the dialog's list labels with " / " and puts no separator before the first. Three
	 * items Download, Listen [Experimental], Close give "Download / Listen [Experimental] /
	 * Close", and an empty list gives "".
	 */
	static String options(AlertDialog dialog) {
		ListAdapter list = dialog.getListView().getAdapter();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			sb.append(i > 0 ? " / " : "").append(list.getItem(i));
		}
		return sb.toString();
	}

	@Test
	public void pleerResultDialogListenAndCover() throws Exception {
		SearchSongActivity activity = SearchSongTest.search("summer rain remix");
		Song song = tap(activity, "pleer.com");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Summer Rain Remix - Luna Bay", shadowOf(dialog).getTitle().toString());
		assertEquals("Download / Listen [Experimental] / Close", options(dialog));

		// the cover arrives from the song's Pleer page and is kept for the tags
		Wait.until(() -> SearchExternalFragment.isImageCharged);
		// mIcon is static on PreviewDialog, so this reads the view the dialog last set. The cover
		// must be visible and hold a decoded bitmap, and a non-empty jpg named "title - artist"
		// must be in the images folder.
		assertEquals(View.VISIBLE, PreviewDialog.mIcon.getVisibility());
		assertNotNull(((BitmapDrawable) PreviewDialog.mIcon.getDrawable()).getBitmap());
		assertTrue(new File(Environment.getExternalStorageDirectory(),
				"Music/Music Download Paradise Pro/images/Summer Rain Remix - Luna Bay.jpg").length() > 0);

		// Index 1 is Listen [Experimental], following the order asserted above.
		shadowOf(dialog).clickOnItem(1);
		Intent listen = shadowOf(activity).getNextStartedActivity();
		assertEquals(SongDialogMethod2.class.getName(), listen.getComponent().getClassName());
		assertEquals("http://pleer.com/files/1002.mp3", listen.getStringExtra("url"));
		// Reference equality: a copy with equal fields would fail.
		assertTrue(SongDialogMethod2.song == song);
	}

	@Test
	public void coverPageThatKeepsFailingEnds() throws Exception {
		// A fresh view replaces the static one, so the task never touches a view left over from
		// another test.
		PreviewDialog.mIcon = new ImageView(RuntimeEnvironment.getApplication());
		DownloadImageTask task = new DownloadImageTask(PreviewDialog.mIcon, "x");
		// The thread-pool executor keeps the task off the main thread, which lets the wait below
		// poll while it works.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "http://pleer.com/cover/none.html");
		Wait.until(() -> task.getStatus() == AsyncTask.Status.FINISHED);
		assertNull(task.get());
	}

	@Test
	public void soundCloudAndZaycevResults() throws Exception {
		SearchSongActivity activity = SearchSongTest.search("summer rain remix");
		tap(activity, "soundcloud.com");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Download / Listen [Experimental] / Close / Open song in SoundCloud.com", options(dialog));
		shadowOf(dialog).clickOnItem(3);
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("http://soundcloud.com/luna_bay/summer_rain_remix", open.getDataString());

		// a Zaycev result first reads the mp3 address from its song page
		Song zaycev = tap(activity, "zaycev.net/pages/");
		// a progress dialog (no list) shows until the result's own dialog replaces it
		Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
		// The lookup writes the mp3 address, with its dlKind=dl query, back into the Song. The
		// dialog differs from Pleer's: Preview (Stream) and Cancel in place of Listen and Close.
		assertEquals("http://zaycev.net/files/1002.mp3?dlKind=dl", zaycev.getDownloadUrl());
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Summer Rain Remix - Luna Bay", shadowOf(dialog).getTitle().toString());
		assertEquals("Download / Preview (Stream) / Cancel", options(dialog));
	}

	@Test
	public void listenScreensPauseAndPlayAfterLeavingAndComingBack() throws Exception {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://pleer.com/files/1002.mp3"), new ShadowMediaPlayer.MediaInfo(3000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://www.xiami.com/files/1003.mp3"), new ShadowMediaPlayer.MediaInfo(3000, 0));
		ActivityController<SongDialogMethod2> method2 = Robolectric.buildActivity(SongDialogMethod2.class,
				new Intent().putExtra("url", "http://pleer.com/files/1002.mp3")).setup();
		pauseAndPlayAfterLeaving(method2, method2.get().pause, method2.get().sb);
		ActivityController<SongDialog> dialog = Robolectric.buildActivity(SongDialog.class,
				new Intent().putExtra("url", "http://www.xiami.com/song/1003")).setup();
		pauseAndPlayAfterLeaving(dialog, dialog.get().pause, dialog.get().sb);
	}

	/** Leaves the playing screen and comes back, pauses, waits, plays: the player and its progress go on. */
	private static void pauseAndPlayAfterLeaving(ActivityController<? extends Activity> controller, ImageButton pause, ProgressBar sb) throws Exception {
		final ShadowMediaPlayer player = shadowOf((MediaPlayer) ReflectionHelpers.getField(controller.get(), "mediaPlayer"));
		Wait.until(() -> player.getState() == ShadowMediaPlayer.State.STARTED);
		// Leaving and returning before the taps checks that the screen's buttons still drive the
		// same player afterwards.
		controller.pause().resume();
		pause.performClick();
		assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
		// Idling the main looper moves Robolectric's clock forward. Only 1.5 s of play follow,
		// well under the 3000 ms clip, so the player is still running when progress is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		pause.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertTrue(sb.getProgress() > 0);
	}

	@Test
	public void listenScreensCloseWithAMessageWhenTheStreamFails() throws Exception {
		// a Xiami song that the lookup does not know, and an address whose host does not exist
		final SongDialog dialog = Robolectric.buildActivity(SongDialog.class,
				new Intent().putExtra("url", "http://www.xiami.com/song/9999")).setup().get();
		Wait.until(dialog::isFinishing);
		assertEquals(dialog.getString(R.string.failed_downloadings_song), ShadowToast.getTextOfLatestToast());
		final SongDialogMethod2 method2 = Robolectric.buildActivity(SongDialogMethod2.class,
				new Intent().putExtra("url", "http://nosuchhost.invalid/files/1002.mp3")).setup().get();
		Wait.until(method2::isFinishing);
		assertEquals(dialog.getString(R.string.failed_downloadings_song), ShadowToast.getTextOfLatestToast());
	}
}
