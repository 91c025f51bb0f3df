package tr.syvitro.download.paradise.visual;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONObject;

import tr.syvitro.download.paradise.DownloaderApplication;
import tr.syvitro.download.paradise.R;

/**
 * Launcher. Loads the remote settings into the store that Ads reads, then opens the home
 * screen. Without network, or when the fetch fails, the stored settings are kept.
 */
public class SplashScreen extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (DownloaderApplication.isNetworkAvailable(this)) {
			new LoadRemoteSettings().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		} else {
			openStartActivity();
		}
	}

	private void openStartActivity() {
		startActivity(new Intent(this, StartActivity.class));
		finish();
	}

	/**
	 * True when the stored setting "blacklisted" is "true".
	 */
	public static boolean getIsBlacklisted(Context context) {
		return "true".equals(Ads.getSharedPrefString(context, "blacklisted", null));
	}

	class LoadRemoteSettings extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			HttpURLConnection con = null;
			try {
				con = (HttpURLConnection) new URL(getString(R.string.remote_settings_url)).openConnection();
				con.setConnectTimeout(10000);
				con.setReadTimeout(10000);
				InputStream in = con.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
				in.close();
				JSONObject json = new JSONObject(out.toString("UTF-8"));

				// Every pair is stored as a string; on any failure the stored settings stay
				SharedPreferences.Editor editor = getSharedPreferences(Ads.REMOTE_SETTINGS, MODE_PRIVATE).edit();
				Iterator<String> keys = json.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					editor.putString(key, json.optString(key));
				}
				editor.commit();
			} catch (Exception e) {
			} finally {
				if (con != null) {
					con.disconnect();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			openStartActivity();
		}
	}
}
