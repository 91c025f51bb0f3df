/*
 * Resolves the launcher from the package's launch intent instead of naming a class, builds it
 * through setup, and uses Wait.until to run the main looper until the launcher has started another
 * activity. That next intent is built into the home activity and the looper is drained. Each tile
 * id that is present and visible is then printed by its first text. Last, the decor view is drawn
 * into a bitmap, and it is first laid out at 480 by 800 when it has no size yet.
 */
package tr.syvitro.download.paradise;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import sites.SitesServer;

/**
 * The README's start command: starts the app as its host would, with the stub sites server
 * answering, runs the launcher through to the home screen, prints the visible tiles and writes a
 * picture of the screen to target/start-screen.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		SitesServer.start();
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
		// setup() runs creation through resume, so the launcher's own start-up work begins here.
		Activity splash = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

		// the remote settings load in the background, then the launcher opens the home screen
		Wait.until(() -> shadowOf(splash).peekNextStartedActivity() != null);
		// peek only looked at the intent; get takes it off the queue.
		Intent home = shadowOf(splash).getNextStartedActivity();
		Activity screen = Robolectric.buildActivity(
				Class.forName(home.getComponent().getClassName()).asSubclass(Activity.class), home).setup().get();
		// Runs what the home screen posted during setup, so its views are final before they are
		// read.
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("Home screen (" + screen.getClass().getSimpleName() + "):");
		int[] tiles = { R.id.rl_search_by_title, R.id.rl_search_by_artist, R.id.rl_settings, R.id.rl_downloads,
				R.id.rl_library, R.id.rl_playlists, R.id.rl_more_apps, R.id.rl_rate_app };
		for (int id : tiles) {
			View tile = screen.findViewById(id);
			if (tile != null && tile.getVisibility() == View.VISIBLE) {
				System.out.println("  [" + label(tile) + "]");
			}
		}

		View root = screen.getWindow().getDecorView();
		// A decor view that was never laid out has width 0, and createBitmap rejects a zero size,
		// so a fixed layout is forced.
		if (root.getWidth() == 0) {
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 480, 800);
		}
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File picture = new File("target/start-screen.png");
		FileOutputStream out = new FileOutputStream(picture);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Picture: " + picture.getAbsolutePath());
		// The server is stopped through the object that start() returns.
		SitesServer.start().stop();
	}

	/**
	 * Searches depth-first: the first TextView in child order gives the label, and the result is
	 * null when there is none.
	 */
	private static String label(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				String text = label(((ViewGroup) view).getChildAt(i));
				if (text != null) {
					return text;
				}
			}
		}
		return null;
	}
}
