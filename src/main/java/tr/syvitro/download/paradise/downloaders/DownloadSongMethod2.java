/*
 * Downloads one song to the save directory in the background, then records the outcome in the
 * playlist database and writes ID3 tags into the saved file. The constructor first inserts the
 * song row or marks an existing row as downloading. It then posts a notification, broadcasts a
 * list refresh and starts ParseXiamiSongLocation with this task as its
 * FinishedParsingSongDirectory callback. parsedDirectory is what finally starts this task.
 * doInBackground streams the URL to a free file name, checking DownloadSong.cancelDownloadSongId
 * before each chunk, and onPostExecute clears the notification, stores the result, broadcasts
 * again and tags the file through changeSong.
 */
package tr.syvitro.download.paradise.downloaders;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import org.cmc.music.common.ID3WriteException;
import org.cmc.music.metadata.IMusicMetadata;
import org.cmc.music.metadata.ImageData;
import org.cmc.music.metadata.MusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;
import org.cmc.music.myid3.MyID3;

import tr.syvitro.download.paradise.DownloaderApplication;
import tr.syvitro.download.paradise.PlaylistDatabaseController;
import tr.syvitro.download.paradise.R;
import tr.syvitro.download.paradise.utils.FinishedParsingSongDirectory;
import tr.syvitro.download.paradise.utils.Song;
import tr.syvitro.download.paradise.visual.DownloadsActivity;
import tr.syvitro.download.paradise.visual.SearchExternalFragment;

public class DownloadSongMethod2 extends AsyncTask<Void, Integer, Void> implements FinishedParsingSongDirectory{

	/**
	 * Becomes true only after every chunk is written and the stream is flushed; the finally block
	 * and onPostExecute both use it to choose between keeping and deleting the file.
	 */
	boolean downloadSuccess = false;
	Context mContext;
	Song song;
	/**
	 * Database row of the song, compared with DownloadSong.cancelDownloadSongId to tell whether
	 * this download was cancelled.
	 */
	long rowId;
	/**
	 * Last byte count broadcast, so onProgressUpdate can skip a value equal to the previous one.
	 */
	int currentProgress;
	/**
	 * Chosen in doInBackground and read by onPostExecute for the database path, the media scan and
	 * tagging.
	 */
	File file;
	MediaScannerConnection mediaScanner;
	public static final String EVENT_NAME = "download_update";
	String Tag = DownloadSongMethod2.class.getSimpleName();
	/**
	 * Serves as both the notification id and the PendingIntent request code; every instance uses
	 * the same value, so tasks running together post to and cancel the same notification.
	 */
	int notificationNumber = 23;
	NotificationManager mNotifyManager; 
	NotificationCompat.Builder mBuilder;
	String imageTitle;
	/**
	 * Relative to the external storage root; changeSong reads cover images from and writes the
	 * fallback image into this folder.
	 */
	private static final String imageLocation ="/Music/Music Download Paradise Pro/images/";
	//constructor
	@SuppressLint("NewApi")
	public DownloadSongMethod2(Context mContext, Song song, String imageTitle) {
		this.mContext = mContext;
		this.song = song;
		this.imageTitle=imageTitle;
		// An id of -1 means the song has no row yet, so one is inserted and the new id is stored
		// back into the song.
		if (song.getId() == -1)
		{
			rowId = DownloaderApplication.getInstance().getDatabase().addItem(song.getTitle(), song.getArtistName(), song.getAlbum(), song.getDownloadUrl(), song.getImageUrl());
			song.setId(rowId);
		}
		else	
		{
			rowId = song.getId();
			DownloaderApplication.getInstance().getDatabase().updateSongColumn(song.getId(), "downloaded", PlaylistDatabaseController.CURRENT_DOWNLOADING);			
		}
		// A cancel left from an earlier download of this row does not stop this one.
		if (DownloadSong.cancelDownloadSongId == rowId)
			DownloadSong.cancelDownloadSongId = -1;

		Intent intent = new Intent(mContext, DownloadsActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// FLAG_UPDATE_CURRENT reuses a pending intent with the same request code and replaces its
		// extras with those of this intent.
		PendingIntent pIntent = PendingIntent.getActivity(mContext, notificationNumber, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		mNotifyManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		mBuilder = new NotificationCompat.Builder(mContext.getApplicationContext());
		mBuilder.setContentTitle(mContext.getString(R.string.downloading))
		.setContentText(mContext.getString(R.string.touch_to_see))
		.setSmallIcon(R.drawable.ic_launcher)
		.setContentIntent(pIntent);
		mNotifyManager.notify(notificationNumber, mBuilder.build());

		Intent refresh = new Intent(EVENT_NAME);
		refresh.putExtra("refresh_lists", "refresh_lists");
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(refresh);

		Log.i(Tag, "song url = "+song.getDownloadUrl());
		// From API 11 plain execute runs tasks one at a time on a shared serial executor, so the
		// thread pool is used to let the parser run alongside other tasks.
		if(Build.VERSION.SDK_INT < 11)
			new ParseXiamiSongLocation(mContext, song, DownloadSongMethod2.this).execute();
		else
			new ParseXiamiSongLocation(mContext, song, DownloadSongMethod2.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Unused: the downloads screen stops a download through DownloadSong.cancelDownloadSongId,
	 * which this task reads at each chunk and resets to -1.
	 */
	public static volatile long cancelDownloadSongId = -1;
	
	
	@Override
	protected Void doInBackground(Void... params) {
		
		String downloadUrl = song.getDownloadUrl();
		String artistName = song.getArtistName();
		// Any URL containing "http" names the file with the artist "SoundCloud"; only the file
		// name changes, not the song's artist.
		if (downloadUrl!=null && downloadUrl.contains("http"))
			artistName = "SoundCloud";
		Log.i(Tag, "song url = "+song.getDownloadUrl());

		String saveDirectory = DownloaderApplication.getInstance().getSaveSongDirectory();

		// Slashes become spaces so the save name stays one path component instead of pointing into
		// a subfolder.
		file = new File(saveDirectory, DownloaderApplication.getInstance().getSongSaveName(song.getTitle(), artistName).replace("/"," "));
		int copyNumber = 1;

		String originalTitle = song.getTitle();
		String title = originalTitle;

		// Adds a counter to the title until the name is free, e.g. if "Song" and "Song(1)" exist
		// the loop tries "Song(1)", then "Song(2)" and stops there.
		while (file.exists())
		{
			title = originalTitle+"("+copyNumber+")";
			file = new File(saveDirectory, DownloaderApplication.getInstance().getSongSaveName(title, artistName).replace("/"," "));
			copyNumber++;
		}
		// The song keeps the suffixed title, so the tags written in onPostExecute match the file
		// name.
		song.setTitle(title);
		HttpURLConnection conn = null;
		InputStream input = null;
		FileOutputStream fOut = null;
		try
		{

			//start downloading the song
			URL url = new URL(Uri.encode(downloadUrl, "=?/:%&"));
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; .NET CLR 1.0.3705; .NET CLR 1.1.4322; .NET CLR 1.2.30703)");
			// Only the connect step has a time limit; reads use the connection's default.
			conn.setConnectTimeout(10000);
			conn.connect();
			int count;
			// getContentLength returns -1 when the server sends no length, and that value is
			// passed on as the total.
			float totalSize = conn.getContentLength();

			input = conn.getInputStream();
				
			fOut = new FileOutputStream(file);

			int currentSize = 0;
			byte data[] = new byte[4096];

			// The cancel check runs before each chunk is written; a match resets the shared id so
			// a later download of another row is not stopped, and returns with downloadSuccess
			// still false.
			while ((count = input.read(data)) != -1) {
				if (DownloadSong.cancelDownloadSongId == rowId)
				{
					DownloadSong.cancelDownloadSongId = -1;
					return null;
				}
				fOut.write(data, 0, count);
				currentSize += count;	
				publishProgress(currentSize, (int)totalSize);
			}

			fOut.flush();
			fOut.close();
			downloadSuccess = true;

		}
		catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fOut != null) fOut.close();
				if (input != null) input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (conn != null) conn.disconnect();
			// A cancelled or failed download leaves no partial file behind.
			if (!downloadSuccess) file.delete();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// The notification is removed whether the download worked or not.
		mNotifyManager.cancel(notificationNumber);
		if (downloadSuccess)
		{
			DownloaderApplication.getInstance().getDatabase().addFinishedDownload(song.getId(), file.getAbsolutePath());
			// The scan broadcast asks the media scanner to add the new file to the device's media
			// library.
			mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file.getAbsoluteFile())));
			
		}
		else
		{
			DownloaderApplication.getInstance().getDatabase().updateSongColumn(song.getId(), "downloaded", PlaylistDatabaseController.FAILED_DOWNLOAD);
		}
		Intent refresh = new Intent(EVENT_NAME);
		refresh.putExtra("refresh_lists", "refresh_lists");
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(refresh);
		super.onPostExecute(result);
		Log.i("artistName", song.getArtistName()+".");
		Log.i("albumName", song.getAlbum()+".");
		Log.i("songName", song.getTitle()+".");
		// Only a finished download is tagged.
		if (downloadSuccess)
			changeSong(file.getAbsolutePath(), song.getArtistName(), song.getAlbum(), song.getTitle());
	}

	/**
	 * Broadcasts the song id, bytes so far and total size under EVENT_NAME, once per changed byte
	 * count.
	 */
	@Override
	protected void onProgressUpdate(Integer... values) {
		if (currentProgress != values[0])
		{
			Intent progressIntent = new Intent(EVENT_NAME);
			progressIntent.putExtra("chuppa_app", "yes");
			progressIntent.putExtra("id", (int)song.getId());
			progressIntent.putExtra("progress", values[0]);
			progressIntent.putExtra("total_size", values[1]);
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(progressIntent);
			currentProgress = values[0];
		}

		super.onProgressUpdate(values);
	}

	/**
	 * Called back once the parser is done; an AsyncTask can be executed only once, so a second
	 * call would throw IllegalStateException.
	 */
	@SuppressLint("NewApi")
	@Override
	public void parsedDirectory() {
		if(Build.VERSION.SDK_INT < 11)
			execute();
		else
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	
	 /**
	  * Reads the file's existing tags and writes a new title, album, artist and picture over them.
	  * If no tags can be read, nothing is written. Every failure is printed and swallowed, so a
	  * tagging error leaves the downloaded file as it was.
	  */
	 public void changeSong(String pathdata,String artist,String album,String songname)
	 {
		  	
		        File   src = new File(pathdata);
		        
		        
		        MusicMetadataSet src_set = null;
				try {
					// src_set stays null when the read throws IOException, which skips all tagging
					// below.
					src_set = new MyID3().read(src); 
				} catch (IOException e) {
					e.printStackTrace();
				} 
		       
				 Log.e("inainte de verificare null este ",src.getAbsolutePath());
				 
		         if (src_set == null)
		         {
		        	 Log.i("NULL","NULL");
		        	 
		            
		         }
		         else
		         {
		        	 
		        	 IMusicMetadata metadata;
		        	 try
		        	 {
		        		 
		        	 
					try {
						metadata = src_set.getSimplified();
						metadata.getArtist();
						metadata.getAlbum();
						
					
		            
					        MusicMetadata meta = new MusicMetadata( "name" );
					         meta.setSongTitle(songname );
					         // Drops the brackets of an album written in them, e.g. "[Hits]" becomes
					         // "Hits". Any other album, null or "" included, is kept as given.
					         String trimmedString = album != null && album.startsWith("[") && album.endsWith("]") ? album.substring(1,album.length()-1) : null;
					         
					         if (trimmedString!=null)
					         {
					        	 Log.i("split",trimmedString);
					        	 meta.setAlbum(trimmedString);
					        	
					         }
					         else
					         {
					        	 Log.i("split",album);
					        	 meta.setAlbum( album );
					        	
					         }
					         
					        
					         
					         meta.setArtist( artist );
					    
					         // With an image loaded, the cover is imageTitle plus ".jpg" in the
					         // image folder, and it is used only if that file exists; otherwise no
					         // picture is set.
					         if (SearchExternalFragment.isImageCharged())
					         {
					        	 File sourceImage = new File(Environment.getExternalStorageDirectory()+imageLocation+imageTitle+".jpg");
					        	 if (sourceImage.exists())
					        	 {
					        		 Vector<ImageData> fileList = new Vector<ImageData>();
					        		 final ImageData id = new ImageData( readFile( sourceImage ) , "" , "" , 3 );
					        
					        		 fileList.add( id );
					        		 if (meta.getPictureList().isEmpty())
									        meta.setPictureList( fileList);
					        	 }
					        	
					         }
					         else
					         {
					        	 // Without a loaded image, the launcher icon resource is copied to
					        	 // blankImage.png, overwriting any earlier copy, and embedded as
					        	 // the picture.
					        	 try
					        	 {

					        	     File imagesDirectory=new File(Environment.getExternalStorageDirectory()+imageLocation);
					        	     imagesDirectory.mkdirs();
					        	     
					        	     
					            	File f = new File(Environment.getExternalStorageDirectory()+imageLocation+"blankImage.png");
					              InputStream in = mContext.getResources().openRawResource(R.drawable.ic_launcher);
					             
					                OutputStream out = new FileOutputStream(f);
					                byte buf[]=new byte[1024];
					                int len;
					                try {
					                	while((len=in.read(buf))>0)
					                		out.write(buf,0,len);
					                } finally {
					                	in.close();
					                	out.close();
					                }
					              
							        
					        		 Vector<ImageData> fileList = new Vector<ImageData>();
					        		 final ImageData id = new ImageData( readFile( f) , "" , "" , 3 );
					        
					      
					        		 fileList.add( id );
					        		 if (meta.getPictureList().isEmpty())
							        meta.setPictureList( fileList);
					            
					        	 }catch(IOException e){}
					        	 
					        		 
					         }
					     
					         
					        
					         try {
					        	 MyID3 id3 = new MyID3();
								id3.update(   src , src_set , meta );
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							} catch (ID3WriteException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
					         Log.i("este","NULL");
					        
		        	
					} catch (Exception e) {
						e.printStackTrace();
					}
		             
		        	 }catch(Exception e)
		        	 {
		        		 e.printStackTrace();
		        	 }
		         }
		         
		     
		    }    
	 /**
	  * Loads a whole file into memory; a file whose length does not fit in an int is rejected.
	  */
	 public static byte[] readFile( final File file ) throws IOException
	    {
	        final RandomAccessFile f = new RandomAccessFile( file , "r" );
	        try
	        {
	            final long longlength = f.length();
	            final int length = (int) longlength;
	            // The cast keeps only the low 32 bits, so for a 3 GB file the int differs from the
	            // long and the IOException is thrown.
	            if ( length != longlength )
	                throw new IOException( "File size >= 2 GB" );
	            final byte[] data = new byte[length];
	            f.readFully( data );
	            return data;
	        }
	        finally
	        {
	            f.close();
	        }
	    }
}
