package tr.syvitro.download.paradise;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

/**
 * Background tasks run on real threads under Robolectric and post their results to the main
 * looper: this runs the main looper until a condition holds.
 */
public final class Wait {

	public interface Condition {
		boolean holds() throws Exception;
	}

	public static void until(Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.holds()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}
}
