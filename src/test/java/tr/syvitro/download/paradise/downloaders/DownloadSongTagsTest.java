package tr.syvitro.download.paradise.downloaders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sites.SitesServer;
import tr.syvitro.download.paradise.DownloaderApplication;
import tr.syvitro.download.paradise.R;
import tr.syvitro.download.paradise.Wait;
import tr.syvitro.download.paradise.utils.Song;
import tr.syvitro.download.paradise.visual.SearchExternalFragment;

/** DownloadSong's ID3 step without a loaded cover: the launcher icon is the picture (the cover branch is DownloadSongTest's). */
@RunWith(RobolectricTestRunner.class)
public class DownloadSongTagsTest {

	@Before
	public void setUp() {
		SitesServer.start();
		SearchExternalFragment.isImageCharged = false;
	}

	@After
	public void tearDown() {
		SearchExternalFragment.isImageCharged = false;
	}

	@Test
	public void changeSongWritesTagsWithLauncherIcon() throws Exception {
		DownloaderApplication app = (DownloaderApplication) RuntimeEnvironment.getApplication();
		File dir = new File(app.getFilesDir(), "songs");
		app.setSaveSongDirectory(dir.getPath());
		final int[] refreshes = { 0 };
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				refreshes[0]++;
			}
		}, new IntentFilter(DownloadSong.EVENT_NAME));
		// the transfer of this song fails at once; the tags are then written to files of our own
		Song song = new Song();
		song.setTitle("Paper Hearts");
		song.setArtistName("Northern Echo");
		song.setAlbumName("[First Light]");
		song.setDownloadUrl("http://pleer.com/files/missing.mp3");
		DownloadSong download = new DownloadSong(app, song, "cover");
		Wait.until(() -> refreshes[0] == 2);

		// no cover loaded: the launcher icon
		File mp3 = mp3(new File(dir, "one.mp3"));
		download.changeSong(mp3.getPath(), "Northern Echo", "[First Light]", "Paper Hearts");
		ID3v2 tag = new Mp3File(mp3).getId3v2Tag();
		assertEquals("Paper Hearts|Northern Echo|First Light|image/png",
				tag.getTitle() + "|" + tag.getArtist() + "|" + tag.getAlbum() + "|" + tag.getAlbumImageMimeType());
		ByteArrayOutputStream icon = new ByteArrayOutputStream();
		InputStream in = app.getResources().openRawResource(R.drawable.ic_launcher);
		for (int b = in.read(); b != -1; b = in.read()) {
			icon.write(b);
		}
		in.close();
		assertArrayEquals(icon.toByteArray(), tag.getAlbumImage());
	}

	/** An untagged MP3 from the stub server. */
	private static File mp3(File file) throws Exception {
		InputStream in = new URL("http://pleer.com/files/1005.mp3").openStream();
		Files.copy(in, file.toPath());
		in.close();
		return file;
	}
}
