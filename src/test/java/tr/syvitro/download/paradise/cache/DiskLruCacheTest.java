package tr.syvitro.download.paradise.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** DiskLruCache: keys, files on disk, the item limit and clearing. */
@RunWith(RobolectricTestRunner.class)
public class DiskLruCacheTest {

	@Test
	public void keysFilesAndItemLimit() throws Exception {
		File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "lru");
		DiskLruCache cache = new DiskLruCache(dir, 1024 * 1024);
		// the map and counters are shared by every instance
		cache.clearCache();
		assertEquals(dir.getAbsolutePath() + File.separator + "cache_http:host.compic.png",
				cache.createFilePath("http://host.com/pic*.png"));

		// a file already on disk counts as cached
		assertFalse(cache.containsKey("ondisk"));
		assertTrue(new File(dir, "cache_ondisk").createNewFile());
		assertTrue(cache.containsKey("ondisk"));
		cache.clearCache();
		assertFalse(new File(dir, "cache_ondisk").exists());

		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 64; i++) {
			cache.put("http://host.com/" + i, bitmap);
		}
		assertNotNull(cache.get("http:host.com0"));
		assertTrue(cache.containsKey("http:host.com63"));
		// the 65th item makes room: the ten least recently used go, not the one just read
		cache.put("http://host.com/64", bitmap);
		for (int i = 0; i <= 64; i++) {
			assertEquals("item " + i, i < 1 || i > 10, new File(cache.createFilePath("http://host.com/" + i)).exists());
		}
		cache.clearCache();

		// clearing resets the byte count: a file over the 10 MB limit, counted and then cleared,
		// makes no later put evict
		RandomAccessFile big = new RandomAccessFile(new File(dir, "cache_big"), "rw");
		big.setLength(11 * 1024 * 1024);
		big.close();
		assertTrue(cache.containsKey("big"));
		cache.clearCache();
		for (int i = 0; i < 3; i++) {
			cache.put("http://host.com/" + i, bitmap);
		}
		for (int i = 0; i < 3; i++) {
			assertTrue("item " + i, new File(cache.createFilePath("http://host.com/" + i)).exists());
		}
		cache.clearCache();
	}
}
