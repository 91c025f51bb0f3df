package tr.syvitro.download.paradise.visual;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;

import tr.syvitro.download.paradise.DownloaderApplication;
import tr.syvitro.download.paradise.R;

/**
 * Remote settings, site addresses and the ad hooks. The ad services are stand-ins, so no ad is
 * shown; only the app-side part of each hook is done here.
 */
public class Ads {

	// SharedPreferences file that SplashScreen fills with the remote settings
	public static final String REMOTE_SETTINGS = "remote_settings";

	public static final String REMOTE_SETTING_IS_ARTIST_SEARCH_ENABLED = "is_artist_search_enabled";

	// No ad unit is configured for the stand-in ad service, so no banner is loaded
	public static final String MOPUB_ID_BANNER = "";

	public static String mp3_world_search_url = "http://www.mp3world.com/mp3/";
	public static String base_search_url_pleer = "http://pleer.com/browser-extension/search?limit=";
	public static String search_url_mp3poisk = "http://mp3poisk.net/search/";
	public static String artist_top_100 = "http://www.xiami.com/artist/top/id/";
	public static String base_search_url_prefix = "http://www.xiami.com/search/song/page/";
	public static String mp3skull_search_url = "http://mp3skull.com/mp3/";

	public static String getSharedPrefString(Context context, String key, String def) {
		SharedPreferences prefs = context.getSharedPreferences(REMOTE_SETTINGS, Context.MODE_PRIVATE);
		return prefs.getString(key, def);
	}

	public static String getRemoteSetting(Context context, String key, String def) {
		return getSharedPrefString(context, key, def);
	}

	public static ArrayList<String> getSearchEngines(Context context) {
		return getEngineList(context, "search_engines", R.array.search_engines_default);
	}

	public static ArrayList<String> getExternalSearchEngines(Context context) {
		return getEngineList(context, "external_search_engines", R.array.external_search_engines_default);
	}

	// The comma-separated names of the setting, else the default string-array
	private static ArrayList<String> getEngineList(Context context, String key, int defaultArray) {
		ArrayList<String> engines = splitList(getSharedPrefString(context, key, null));
		if (engines.isEmpty()) {
			engines.addAll(Arrays.asList(context.getResources().getStringArray(defaultArray)));
		}
		return engines;
	}

	// Trimmed parts of a comma-separated list, empty parts dropped
	private static ArrayList<String> splitList(String list) {
		ArrayList<String> parts = new ArrayList<String>();
		if (list != null) {
			for (String part : list.split(",")) {
				part = part.trim();
				if (!part.equals("")) {
					parts.add(part);
				}
			}
		}
		return parts;
	}

	/**
	 * A missing setting counts as enabled; only "false" disables it.
	 */
	public static boolean isXiamiEnabled(Context context) {
		String enabled = getRemoteSetting(context, "is_xiami_enabled", null);
		return enabled == null || !enabled.equals("false");
	}

	/**
	 * True when the text contains, ignoring case, one of the words of the setting
	 * "blacklisted_songs".
	 */
	public static boolean isBlacklistedSongOrArtist(String text) {
		if (text == null) {
			return false;
		}
		String lowerText = text.toLowerCase();
		String blacklist = getSharedPrefString(DownloaderApplication.getInstance(), "blacklisted_songs", null);
		for (String word : splitList(blacklist)) {
			if (lowerText.contains(word.toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	public static boolean isOnline(Context context) {
		return DownloaderApplication.isNetworkAvailable(context);
	}

	public static boolean isPackageInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static void toast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	public static void start(Activity activity) {
		// No ad: the ad services are stand-ins
	}

	public static void searchStart(Activity activity) {
		// No ad: the ad services are stand-ins
	}

	public static void downloadsStart(Activity activity) {
		// No ad: the ad services are stand-ins
	}

	public static void exit(Activity activity) {
		activity.finish();
	}

	public static void searchExit(Activity activity) {
		activity.finish();
	}

	public static void downloadsExit(Activity activity) {
		activity.finish();
	}

	public static void moreAppsStart(Activity activity) {
		openMoreApps(activity);
	}

	public static void showMoreAppsInterstitial(Activity activity) {
		openMoreApps(activity);
	}

	// Opens the store address of the setting "more_apps"; nothing when it is unset or nothing opens it
	private static void openMoreApps(Activity activity) {
		String moreApps = getSharedPrefString(activity, "more_apps", null);
		if (moreApps == null || moreApps.equals("")) {
			return;
		}
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(moreApps)));
		} catch (ActivityNotFoundException e) {
		}
	}
}
