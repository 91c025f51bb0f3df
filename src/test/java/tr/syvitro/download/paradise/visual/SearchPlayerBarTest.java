/*
 * Robolectric tests of the search screen's player bar. startPlaying shows the song in the bar,
 * turns a Xiami song page into its mp3 address before streaming, and streams a plain mp3 address
 * as it is; the bar's download button then records and saves the song. Each test registers its
 * clips with ShadowMediaPlayer so the shadow player can prepare them, then waits on the player's
 * state, because playback does not start within the startPlaying call. Other tests cover playing
 * after the screen pauses and resumes, replaying a song that ended, and the message when a stream
 * cannot open.
 */
package tr.syvitro.download.paradise.visual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import sites.SitesServer;
import tr.syvitro.download.paradise.DownloaderApplication;
import tr.syvitro.download.paradise.R;
import tr.syvitro.download.paradise.Wait;
import tr.syvitro.download.paradise.utils.Song;

/** Job 9: the player bar of the search screen streams a song after its location step, and downloads it. */
@RunWith(RobolectricTestRunner.class)
public class SearchPlayerBarTest {

	/**
	 * The server is started before every test. StartJobTest stops it during a test and restarts it
	 * only in its teardown.
	 */
	@Before
	public void setUp() {
		SitesServer.start();
	}

	@Test
	public void playerBarResolvesXiamiAddressAndStreams() throws Exception {
		final String xiamiMp3 = "http://www.xiami.com/files/1003.mp3";
		final String plainMp3 = "http://pleer.com/files/1004.mp3";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(xiamiMp3), new ShadowMediaPlayer.MediaInfo(3000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(plainMp3), new ShadowMediaPlayer.MediaInfo(3000, 0));
		SearchSongActivity activity = Robolectric.buildActivity(SearchSongActivity.class).setup().get();
		// mMediaPlayer is the screen's single player, reused for both songs in this test.
		final ShadowMediaPlayer player = shadowOf(activity.mMediaPlayer);
		// The bar stays hidden until something plays.
		assertEquals(View.GONE, activity.findViewById(R.id.rl_player_layout).getVisibility());

		// a Xiami song address: the bar shows the song, the location step gives the mp3 to the player
		Song song = song("Midnight Drive", "Luna Bay", "http://www.xiami.com/song/1003");
		activity.startPlaying(song, 0);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_player_layout).getVisibility());
		assertEquals("Midnight Drive", ((TextView) activity.findViewById(R.id.tv_song_title)).getText().toString());
		assertEquals("Luna Bay", ((TextView) activity.findViewById(R.id.tv_player_artist)).getText().toString());
		// The toast is the started_stream_for text, a space, then the title in double quotes.
		assertEquals(activity.getString(R.string.started_stream_for) + " \"Midnight Drive\"", ShadowToast.getTextOfLatestToast());
		Wait.until(() -> player.getState() == ShadowMediaPlayer.State.STARTED);
		// The lookup writes the resolved mp3 back into the Song, and the player's source must be
		// that same address.
		assertEquals(xiamiMp3, song.getDownloadUrl());
		assertEquals(DataSource.toDataSource(xiamiMp3), player.getDataSource());
		// The streaming spinner must be hidden once the player has started.
		assertEquals(View.GONE, activity.findViewById(R.id.pb_streamming_song).getVisibility());

		// a plain mp3 address is streamed as it is
		Song plain = song("Golden Hour", "Northern Echo", plainMp3);
		activity.startPlaying(plain, 0);
		// The player is already STARTED from the first song, so the state alone would pass at
		// once. The wait also requires the new source.
		Wait.until(() -> DataSource.toDataSource(plainMp3).equals(player.getDataSource())
				&& player.getState() == ShadowMediaPlayer.State.STARTED);
		assertEquals(plainMp3, plain.getDownloadUrl());
		assertEquals("Golden Hour", ((TextView) activity.findViewById(R.id.tv_song_title)).getText().toString());

		// the bar's download button downloads the playing song and opens the downloads screen
		activity.findViewById(R.id.iv_player_download).performClick();
		assertEquals(DownloadsActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// DownloadSongTest.row reads the song's download record right after the click and again
		// after waitEnd. Only the second reading carries the saved file's path.
		assertEquals("2 null", DownloadSongTest.row(plain.getId()));
		DownloadSongTest.waitEnd(plain);
		File file = new File(DownloaderApplication.getInstance().getSaveSongDirectory(), "SoundCloud - Golden Hour.mp3");
		assertEquals("0 " + file.getAbsolutePath(), DownloadSongTest.row(plain.getId()));
		// The saved file is named with the SoundCloud prefix and must hold 115 frames as counted
		// by DownloadSongTest.frames.
		assertEquals(115, DownloadSongTest.frames(file));
	}

	@Test
	public void playerBarPlaysAfterLeavingTheScreenAndReplaysAnEndedSong() throws Exception {
		final String mp3 = "http://pleer.com/files/1004.mp3";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3), new ShadowMediaPlayer.MediaInfo(3000, 0));
		ActivityController<SearchSongActivity> controller = Robolectric.buildActivity(SearchSongActivity.class).setup();
		SearchSongActivity activity = controller.get();
		final ShadowMediaPlayer player = shadowOf(activity.mMediaPlayer);
		// after the screen pauses and resumes, the bar still plays and follows the song
		controller.pause().resume();
		activity.startPlaying(song("Golden Hour", "Northern Echo", mp3), 0);
		Wait.until(() -> player.getState() == ShadowMediaPlayer.State.STARTED);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(activity.songProgressBar.getProgress() > 0);

		// played to its end, the song starts again from the play button
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, player.getState());
		activity.findViewById(R.id.iv_player_play).performClick();
		Wait.until(() -> player.getState() == ShadowMediaPlayer.State.STARTED);
	}

	@Test
	public void playerBarSaysWhenTheStreamCannotBeOpened() throws Exception {
		final String mp3 = "http://pleer.com/files/1005.mp3";
		ShadowMediaPlayer.addException(DataSource.toDataSource(mp3), new IOException("setDataSource failed"));
		final SearchSongActivity activity = Robolectric.buildActivity(SearchSongActivity.class).setup().get();
		activity.startPlaying(song("Golden Hour", "Northern Echo", mp3), 0);
		Wait.until(() -> activity.findViewById(R.id.pb_streamming_song).getVisibility() == View.GONE);
		assertEquals(activity.getString(R.string.failed_downloadings_song), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Only title, artist and address are set; every other field keeps what Song's no-argument
	 * constructor gives.
	 */
	private static Song song(String title, String artist, String url) {
		Song song = new Song();
		song.setTitle(title);
		song.setArtistName(artist);
		song.setDownloadUrl(url);
		return song;
	}
}
