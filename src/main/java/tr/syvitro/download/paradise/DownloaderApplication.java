package tr.syvitro.download.paradise;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import tr.syvitro.download.paradise.cache.DiskLruCache;
import tr.syvitro.download.paradise.cache.ImageCache;
import tr.syvitro.download.paradise.cache.ImageWorker;
import tr.syvitro.download.paradise.cache.Utils;
import tr.syvitro.download.paradise.utils.Song;

public class DownloaderApplication extends Application{
	
	private static DownloaderApplication instance;
	private static PlaylistDatabaseController databaseController;
	public static DiskLruCache cache;
	public static final String HTTP_CACHE_DIR = "http";
	public static final int HTTP_CACHE_SIZE = 10 * 1024 * 1024; // 10MB
	private static final String IMAGE_CACHE_DIR = "http/images";
	public static ImageWorker image_worker;
	public static File cacheDir;
	
	@Override
	public void onCreate() {
		// The static instance is set before any other setup, so getInstance returns this object
		// once the platform has created the application.
		instance = this;
        cacheDir = DiskLruCache.getDiskCacheDir(this, HTTP_CACHE_DIR);
        // downloadFile reads this static cache, so it must be created here before any download
        // starts.
        cache = new DiskLruCache(cacheDir, HTTP_CACHE_SIZE);
        image_worker = new ImageWorker(this);
        image_worker.setImageCache(ImageCache.findOrCreateCache(this, IMAGE_CACHE_DIR));
		// getDatabase reuses this controller. Its constructor opens a writable database, so the
		// schema is created or upgraded at startup.
		databaseController = new PlaylistDatabaseController(getApplicationContext());
		
		
		super.onCreate();
	}
	
	static String Tag = DownloaderApplication.class.getSimpleName();
	public static DownloaderApplication getInstance(){
		if(instance == null){
			instance = new DownloaderApplication();
		}
		return instance;
	}
	
	public PlaylistDatabaseController getDatabase(){
		if(databaseController == null){
			databaseController = new PlaylistDatabaseController(getApplicationContext());
		}
		return databaseController;
	}
	
	public void changeTheme(int theme){
		// The theme is stored before the relaunch so the restarted activity can read it back
		// through getSavedTheme.
		saveTheme(theme);
		setTheme(theme);
		Intent i = getBaseContext().getPackageManager()
	             .getLaunchIntentForPackage( getBaseContext().getPackageName() );
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		try{
			startActivity(i);
		}catch(Exception e) { }
	}
	
	public int getSavedTheme(){
		SharedPreferences prefs = this.getApplicationContext().getSharedPreferences(
				this.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
		// Reads the same preference file and "theme" key that saveTheme writes. Falls back to
		// LightTheme when nothing was stored.
		return prefs.getInt("theme", R.style.LightTheme);
	}
	
	/**
	 * Get the song save name for saving file
	 * @param songTitle
	 * @param songArtist
	 * @return
	 */
	public String getSongSaveName(String songTitle, String songArtist){
		// The title is filtered, keeping letters, digits and whitespace; in the artist only "/"
		// becomes a space, so the name stays inside the save folder. Example: title
		// "Hello, World!" by "AC/DC" gives "AC DC - Hello World.mp3".
		String songName = songTitle.replaceAll("[^a-zA-Z0-9\\s]", "");		
		String downloadName = songArtist.replace("/", " ") + " - " + songName + ".mp3";
		return downloadName;
	}
	
	public void saveTheme(int theme){
		SharedPreferences prefs = this.getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		prefs.edit().putInt("theme", theme).commit();
	}
	
	public static boolean isNetworkAvailable(Context mContext) {
		boolean isAvailable = false;
    	try {
			ConnectivityManager connectivityManager = 
		           (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		    // A missing or disconnected network gives false, and so does any exception while
		    // querying.
		    if((activeNetworkInfo != null) && activeNetworkInfo.isConnected()) {
		    	isAvailable = true;
		    }
    	}catch(Exception e) {
			
		}
		return isAvailable;
	}
	
	/**
	 * Download a file and save it in application cache directory
	 * @param context
	 * @param urlString
	 * @return
	 */
	public static File downloadFile(Context context, String urlString){
		File file = new File(cache.createFilePath(urlString));
		
		// The cache key is the URL with every slash removed. When that key is already present, the
		// file path is returned without downloading anything.
		if(!cache.containsKey(urlString.replace("/",""))){
			Utils.disableConnectionReuseIfNecessary();
			HttpURLConnection urlConnection = null;
			BufferedOutputStream out = null;

			try {
				final URL url = new URL(urlString);
				urlConnection = (HttpURLConnection) url.openConnection();
				// Both streams use 10240-byte buffers, so the byte-at-a-time loop below does not
				// touch the network or disk for every byte.
				final InputStream in = new BufferedInputStream(urlConnection.getInputStream(), 10240);
				out = new BufferedOutputStream(new FileOutputStream(file), 10240);

				int b;
				while ((b = in.read()) != -1) {
					out.write(b);
				}
				// The finally block runs before this return, so the output is flushed and closed
				// by the time the caller gets the file.
				return file;
			} catch (final IOException e) {
				e.printStackTrace();
			} finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
				if (out != null) {
					try {
						out.close();
					} catch (final IOException e) {
						
					}
				}
			}
			// Reached only after an IOException, so a failed download returns null. Its partial file
			// is deleted, or the next call would find it and return it as cached.
			file.delete();
			file = null;
		}
		return file;
	}
	
	
	 /**
	  * Function to convert milliseconds time to Timer Format
	  * Hours:Minutes:Seconds
	  */
	 public static String milliSecondsToTimer(long milliseconds){
		 String finalTimerString = "";
		 String secondsString = "";
		 
		 // Convert total duration into time
		 int hours = (int)( milliseconds / (1000*60*60));
		 // Example: 3,725,000 ms gives 1 h, 2 min and 5 s, formatted "1:2:05". Minutes are not
		 // zero-padded, and under an hour the hour part is left out, so 65,000 ms gives "1:05".
		 int minutes = (int)(milliseconds % (1000*60*60)) / (1000*60);
		 int seconds = (int) ((milliseconds % (1000*60*60)) % (1000*60) / 1000);
		 // Add hours if there
		 if(hours > 0){
			 finalTimerString = hours + ":";
		 }
		 
		 // Prepending 0 to seconds if it is one digit
		 if(seconds < 10){ 
			 secondsString = "0" + seconds;
		 }else{
			 secondsString = "" + seconds;}
		 
		 finalTimerString = finalTimerString + minutes + ":" + secondsString;
		 
		 // return timer string
		 return finalTimerString;
	 }
	 
	 /**
	 * Function to get Progress percentage
	 * @param currentDuration
	 * @param totalDuration
	 * */
	 public static int getProgressPercentage(long currentDuration, long totalDuration){
		 Double percentage = (double) 0;
		 
		 // Both values are cut to whole seconds first, so 30,500 of 200,000 ms gives 30/200, which
		 // is 15. A total under one second makes the divisor zero. That yields 0 when the current
		 // value is also under a second, and Integer.MAX_VALUE otherwise.
		 long currentSeconds = (int) (currentDuration / 1000);
		 long totalSeconds = (int) (totalDuration / 1000);
		 
		 // calculating percentage
		 percentage =(((double)currentSeconds)/totalSeconds)*100;
		 
		 // return percentage
		 return percentage.intValue();
	 }
	 
	 /**
	  * Function to change progress to timer
	  * @param progress - progress in percent
	  * @param totalDuration
	  * returns current duration in milliseconds
	  * */
	 public static int progressToTimer(int progress, int totalDuration) {
		 int currentDuration = 0;
		 // The total is cut to whole seconds before scaling, so the result is always a multiple of
		 // 1000. For example, 50 percent of 200,500 ms gives 100 s, returned as 100,000.
		 totalDuration = totalDuration / 1000;
		 currentDuration = (int) ((((double)progress) / 100) * totalDuration);
		 
		 // return current duration in milliseconds
		 return currentDuration * 1000;
	}
	
	public String getSaveSongDirectory(){
		SharedPreferences prefs = this.getApplicationContext().getSharedPreferences(
				this.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
		String default_directory = Environment.getExternalStoragePublicDirectory
		  	(Environment.DIRECTORY_MUSIC).getAbsolutePath() + "/" +
		  	this.getApplicationContext().getString(R.string.app_name);
		// A value stored through setSaveSongDirectory takes precedence. The default is a folder
		// named after the app under the public Music directory.
		String save_directory = prefs.getString("saved_directory", default_directory);
		File folder = new File(save_directory);
			
		if (!folder.isDirectory()) {
			// The path is returned whether or not mkdirs succeeds.
			folder.mkdirs();
		}
		return save_directory;
	}
	
	public void setSaveSongDirectory(String location){
		SharedPreferences prefs = this.getApplicationContext().getSharedPreferences(
				this.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
		prefs.edit().putString("saved_directory", location).commit();
	}
	
	/**
	 * Save a search results in a file in application storage
	 */
	public void saveSearchSongs(List<Song> searchContent,
			String filename) {
		
		String path = getApplicationContext().getFilesDir().getPath();
		File playlists_file = new File(path, filename);
		// Any earlier file with this name is removed first. The list is written as one serialized
		// object, so a non-serializable element ends in a logged IOException.
		boolean deleted = playlists_file.delete();
		Log.i("delete playlist", "" + deleted);
		FileOutputStream fos = null;
		ObjectOutputStream out = null;
		try {
			fos = getApplicationContext().openFileOutput(filename, Context.MODE_PRIVATE);
			out = new ObjectOutputStream(fos);
			out.writeObject(searchContent);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			if(fos != null){
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Read a saved playlist from a file in applicaton storage
	 * @param filename get file in application storage to read
	 * @return List<Song>
	 */
	@SuppressWarnings("unchecked")
	public List<Song> readSearchSongs(String filename){
		// Stays null when the file is missing or unreadable or holds an unknown class, so callers
		// must handle a null list.
		List<Song> lists = null;
		String path = getApplicationContext().getFilesDir().getPath();
		File playlists_file = new File(path, filename);
		
		FileInputStream fIn = null;
		try {
			fIn = new FileInputStream(playlists_file);

			ObjectInputStream stream;
			stream = new ObjectInputStream(fIn);
			lists = (List<Song>) stream.readObject();
			
			stream.close();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}finally{
			if(fIn != null){
				try {
					fIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return lists;
	}
}
