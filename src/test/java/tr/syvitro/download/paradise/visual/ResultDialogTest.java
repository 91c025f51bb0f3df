package tr.syvitro.download.paradise.visual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;

import java.io.File;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import sites.SitesServer;
import tr.syvitro.download.paradise.Wait;
import tr.syvitro.download.paradise.downloaders.DownloadImageTask;
import tr.syvitro.download.paradise.utils.Song;

@RunWith(RobolectricTestRunner.class)
public class ResultDialogTest {

	@BeforeClass
	public static void server() {
		SitesServer.start();
	}

	@Before
	public void reset() {
		SearchSongActivity.searchSongOnTabChangeName = null;
		SearchExternalFragment.isImageCharged = false;
		SongDialogMethod2.song = null;
	}

	/** Taps the first result of the results tab whose download address contains the text. */
	static Song tap(SearchSongActivity activity, String url) throws Exception {
		SearchExternalFragment tab = activity.internalSearch;
		SearchSongTest.titles(tab);
		for (int i = 0; i < tab.songList.size(); i++) {
			if (tab.songList.get(i).getDownloadUrl().contains(url)) {
				Song song = tab.songList.get(i);
				tab.searchList.performItemClick(null, i, 0);
				return song;
			}
		}
		throw new AssertionError("no result from " + url);
	}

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
		assertEquals(View.VISIBLE, PreviewDialog.mIcon.getVisibility());
		assertNotNull(((BitmapDrawable) PreviewDialog.mIcon.getDrawable()).getBitmap());
		assertTrue(new File(Environment.getExternalStorageDirectory(),
				"Music/Music Download Paradise Pro/images/Summer Rain Remix - Luna Bay.jpg").length() > 0);

		shadowOf(dialog).clickOnItem(1);
		Intent listen = shadowOf(activity).getNextStartedActivity();
		assertEquals(SongDialogMethod2.class.getName(), listen.getComponent().getClassName());
		assertEquals("http://pleer.com/files/1002.mp3", listen.getStringExtra("url"));
		assertTrue(SongDialogMethod2.song == song);
	}

	@Test
	public void coverPageThatKeepsFailingEnds() throws Exception {
		PreviewDialog.mIcon = new ImageView(RuntimeEnvironment.getApplication());
		DownloadImageTask task = new DownloadImageTask(PreviewDialog.mIcon, "x");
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
		assertEquals("http://zaycev.net/files/1002.mp3?dlKind=dl", zaycev.getDownloadUrl());
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Summer Rain Remix - Luna Bay", shadowOf(dialog).getTitle().toString());
		assertEquals("Download / Preview (Stream) / Cancel", options(dialog));
	}
}
