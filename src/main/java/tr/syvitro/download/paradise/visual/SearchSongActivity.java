/*
 * Song search screen with two action-bar tabs, "results" and "external results". Each tab is
 * backed by a SearchExternalFragment that is created on first selection and given a list of
 * search-engine ids. A player at the bottom streams the chosen song. startPlaying shows the player
 * and starts ParseSongLocation; its callback parsedDirectory loads the song's download URL into
 * the single MediaPlayer, and onPrepared starts playback at mediaPlayerPosition and starts a
 * one-second progress loop. The listeners and that loop share isValid, stop, inTouchMode and
 * mediaPlayerPosition, which decide what a tap on play does and whether the loop updates the
 * display.
 */
package tr.syvitro.download.paradise.visual;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

import tr.syvitro.download.paradise.BaseActivity;
import tr.syvitro.download.paradise.DownloaderApplication;
import tr.syvitro.download.paradise.R;
import tr.syvitro.download.paradise.downloaders.DownloadSongMethod2;
import tr.syvitro.download.paradise.downloaders.ParseSongLocation;
import tr.syvitro.download.paradise.utils.FinishedParsingSongDirectory;
import tr.syvitro.download.paradise.utils.Song;

public class SearchSongActivity extends BaseActivity implements FinishedParsingSongDirectory
{	
	public static String searchSongOnTabChangeName;
	/**
	 * Static, so the tabs outlive a single instance; goToExternalTab and
	 * executeSearchInSearchActivity select tabs through these fields.
	 */
	static ActionBar.Tab internalTab;
	static ActionBar.Tab externalTab;
	SearchExternalFragment internalSearch;
	SearchExternalFragment externalSearch;
	ActionBar supportActionBar;
	RelativeLayout playerLayout;
	ImageView play;
	ProgressBar spinner;
	TextView elapsedTime;
	TextView duration;
	SeekBar songProgressBar;
	TextView songTitle;
	TextView artistName;
	MediaPlayer mMediaPlayer;
	Song currentSong;
	/**
	 * isValid is true only from onPrepared until the next pause, completion or startPlaying call.
	 * The play button uses it to choose between pausing and starting.
	 */
	boolean isValid;
	/**
	 * Set only in onDestroy; every progress loop stops rescheduling itself once it is true.
	 */
	boolean stop;
	/**
	 * Millisecond position that onPrepared seeks to. It is saved on pause, set to 0 on completion,
	 * and overwritten by startPlaying's argument.
	 */
	int mediaPlayerPosition;
	/**
	 * True while the user drags the seek bar, so the progress loop does not move the thumb under
	 * their finger.
	 */
	boolean inTouchMode;
	int visibleFragment;
	/**
	 * Engine names from Ads, fetched the first time the matching tab is built and then reused.
	 */
	ArrayList<String> enabledSearchEngines;
	ArrayList<String> enabledExternalSearchEngines;
			
	public void goToExternalTab()
	{
		if( externalTab != null )
			externalTab.select();
	}
	
	public SearchSongActivity getSearchSongActivity()
	{
		return this;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		getSupportActionBar().setTitle(getString(R.string.search));
		
		mMediaPlayer = new MediaPlayer();
		inSearch = true;
		playerLayout = (RelativeLayout) findViewById(R.id.rl_player_layout);
		
		supportActionBar = getSupportActionBar();
		// Adding the first tab selects it, which runs its onTabSelected and creates
		// internalSearch; the intent handling further down relies on that.
		supportActionBar.setNavigationMode( ActionBar.NAVIGATION_MODE_TABS );
		
		internalTab = supportActionBar.newTab().setText( R.string.results ).setTabListener( new ActionBar.TabListener() {
			
			public void onTabSelected( ActionBar.Tab tab, FragmentTransaction fragmentTransaction ) {
				// The fragment is built once per activity and reused on later selections, so it
				// keeps its state.
				if( internalSearch == null )
				{
					internalSearch = new SearchExternalFragment(getSearchSongActivity());
					internalSearch.setLocation(true);
					
					ArrayList<Integer> siteList = new ArrayList<Integer>();
					
					// Blacklisted devices search SoundCloud only. Otherwise each name from Ads is
					// mapped to an id, and names mapping to -1 are dropped; for example, two names
					// mapping to 3 and -1 give a list holding just 3. A null list from Ads leaves
					// siteList empty.
					if( SplashScreen.getIsBlacklisted( getActivity() ) )
					{
						siteList.add( SearchExternalFragment.SOUNDCLOUD );
					}
					else
					{
						if( enabledSearchEngines == null )
						{
							enabledSearchEngines = Ads.getSearchEngines( getApplicationContext() );
						}
							
						if( enabledSearchEngines != null )
						{
							for( String searchEngine : enabledSearchEngines )
							{
								int id = SearchExternalFragment.getSearchEngineId( searchEngine );
									
								if( id != -1 )
									siteList.add( Integer.valueOf(id) );
							}
						}
					}
					
					internalSearch.setSearchEngines( siteList );
				}
				
				replaceSearchFragment( internalSearch );
			}
				
			public void onTabReselected( ActionBar.Tab tab, FragmentTransaction transaction ) 
			{

			}
				
			public void onTabUnselected( ActionBar.Tab tab, FragmentTransaction transaction ) {

			}
		});
				
			
		externalTab = supportActionBar.newTab().setText( R.string.external_results ).setTabListener( new ActionBar.TabListener() {
			
			public void onTabSelected( ActionBar.Tab tab, FragmentTransaction fragmentTransaction ) {
				// Same construction as the internal tab, but with the external engine list from
				// Ads and setLocation(false).
				if( externalSearch == null )
				{
					externalSearch = new SearchExternalFragment(getSearchSongActivity());
					externalSearch.setLocation( false );
					
					ArrayList<Integer> siteList = new ArrayList<Integer>();
					
					if( SplashScreen.getIsBlacklisted( getActivity() ) )
					{
						siteList.add( SearchExternalFragment.SOUNDCLOUD );
					}
					else
					{
						if( enabledExternalSearchEngines == null )
						{
							enabledExternalSearchEngines = Ads.getExternalSearchEngines( getApplicationContext() );
						}
														
						if( enabledExternalSearchEngines != null )
						{
							for( String searchEngine : enabledExternalSearchEngines )
							{
								int id = SearchExternalFragment.getSearchEngineId( searchEngine );
								
								if( id != -1 )
									siteList.add( Integer.valueOf(id) );
							}
						}
					}
					
					externalSearch.setSearchEngines( siteList );
				}
				
				replaceSearchFragment( externalSearch );
			}
			
			public void onTabReselected( ActionBar.Tab tab, FragmentTransaction transaction ) 
			{

			}
			
			public void onTabUnselected( ActionBar.Tab tab, FragmentTransaction transaction ) {

			}
		});
		
		supportActionBar.addTab( internalTab );
		supportActionBar.addTab( externalTab );
		
		elapsedTime = (TextView) findViewById(R.id.tv_elipsed_time);
		duration = (TextView) findViewById(R.id.tv_song_duration);
		songTitle = (TextView) findViewById(R.id.tv_song_title);
		artistName = (TextView) findViewById(R.id.tv_player_artist);
		songProgressBar = (SeekBar) findViewById(R.id.sb_song_progress);
		ImageView downloadSong = (ImageView) findViewById(R.id.iv_player_download);
		play = (ImageView) findViewById(R.id.iv_player_play);
		
		// Does nothing until a song has been chosen. Otherwise it creates a DownloadSongMethod2
		// named "Title - Artist", shows a toast and opens the downloads screen.
		downloadSong.setOnClickListener(new View.OnClickListener() {
			
			@SuppressLint("NewApi")
			@Override
			public void onClick(View view) {
					try {
						if (currentSong != null) {
							new DownloadSongMethod2(SearchSongActivity.this, currentSong, currentSong.getTitle() + " - " + currentSong.getArtistName());
							Toast.makeText(SearchSongActivity.this, getString(R.string.started_downloadings_song) + " \"" + currentSong.getTitle() + "\"", Toast.LENGTH_SHORT).show();
							Intent intent = new Intent(SearchSongActivity.this, DownloadsActivity.class);
							startActivity(intent);
						}
					} catch (Exception e) {
					}
			}
		});
		
		play.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				try {
					// Pausing saves the position and resets the player instead of calling pause().
					// The next tap therefore goes through startPlaying, resolves the stream again
					// and resumes at the saved position. When isValid is true but nothing is
					// playing, the tap does nothing.
					if (isValid) {
						if (mMediaPlayer.isPlaying()) {
							isValid = false;
							mediaPlayerPosition = mMediaPlayer.getCurrentPosition();
							mMediaPlayer.reset();
							play.setImageResource(R.drawable.ic_action_playback_play);
						}
					} else {
						startPlaying(currentSong, mediaPlayerPosition);
						play.setImageResource(R.drawable.ic_action_playback_pause);
					}
				} catch (Exception e) {
				}
				
			}
		});
		
		mMediaPlayer.setOnCompletionListener( new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				try {
					// The next tap on play starts the song again from its beginning.
					isValid = false;
					mediaPlayerPosition = 0;
					play.setImageResource(R.drawable.ic_action_playback_play);
				} catch (Exception e) {
				}
				
			}
		});
		
		// The bar works in percent (its maximum is set to 100 in onPrepared); on release its value
		// is turned back into milliseconds against the total duration by progressToTimer before
		// seeking.
		songProgressBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				inTouchMode = true;
			}
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				try {
					if (mMediaPlayer != null && isValid) {
						int totalDuration = mMediaPlayer.getDuration();
						int currentPosition = DownloaderApplication.progressToTimer(seekBar.getProgress(), totalDuration);

						// forward or backward to certain seconds
						mMediaPlayer.seekTo(currentPosition);

						// update timer progress again
						updateProgressBar();
					}

					inTouchMode = false;
				} catch (Exception e) {
				}
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
			}
		});
		
		// internalSearch already exists here because adding the first tab selected it. The artist
		// screen sends the name under "CeSaCaute"; "search_song" carries a song text. If both
		// extras are present, the later setString call runs last.
		if(this.getIntent().hasExtra("SearchByArtist")){
			Log.e("A fost Detectat SearchByArtist", "A fost Detectat SearchByArtist");
			Log.e("CeSaCaute", this.getIntent().getStringExtra("CeSaCaute") + "<");
			internalSearch.setString(true, this.getIntent().getStringExtra("CeSaCaute"));
		}
		if(this.getIntent().hasExtra("search_song")){
			internalSearch.setString(true, this.getIntent().getStringExtra("search_song"));
		}
		
		spinner = (ProgressBar) findViewById(R.id.pb_streamming_song);
		
		Ads.searchStart(this);
		
		LinearLayout editTextDisclaimer = (LinearLayout) findViewById( R.id.editTextDisclaimer );
		if( editTextDisclaimer != null )
		{
			if( SplashScreen.getIsBlacklisted( getActivity() ) )
				editTextDisclaimer.setVisibility( View.VISIBLE );
			else
				editTextDisclaimer.setVisibility( View.GONE );
		}
	}
	
	/**
	 * As on the artist screen, only Ads.searchExit runs here, and the default back handling does
	 * not.
	 */
	@Override
	public void onBackPressed()
	{
		Ads.searchExit(this);
	}
	
	/**
	 * Shows the player, records the song and the start position, then resolves the song's stream
	 * location in the background; ParseSongLocation reports back through parsedDirectory. With no
	 * song given, the getTitle call throws inside the try block and nothing is streamed.
	 */
	@SuppressLint("NewApi")
	public void startPlaying(Song song, int position) {
		try {
			this.mediaPlayerPosition = position;
			 
			if (playerLayout.getVisibility() == View.GONE) {
				playerLayout.setVisibility(View.VISIBLE);
			}
			
			currentSong = song;
			
			Toast.makeText(SearchSongActivity.this, getString(R.string.started_stream_for) + " \"" + currentSong.getTitle() + "\"", Toast.LENGTH_SHORT).show();
			
			play.setImageResource(R.drawable.ic_action_playback_pause);
			songTitle.setText(currentSong.getTitle());
			artistName.setText(currentSong.getArtistName());
			// Until onPrepared sets it again, taps on play and the progress loop ignore the player
			// while the stream is being prepared.
			isValid = false;
			spinner.setVisibility(View.VISIBLE);
			
			// As in the artist search, the pool executor lets this task run alongside other
			// AsyncTasks from API 11 on.
			if (Build.VERSION.SDK_INT < 11) {
				new ParseSongLocation(this, currentSong, this).execute(new Void[0]);
			} else {
				new ParseSongLocation(this, currentSong, this).executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			}
			
		} catch (Exception e) {
		}
	}
	
	/**
	 * Posts a runnable to a Handler every 1000 ms. It updates the time labels and the percentage
	 * bar only when the user is not dragging, the player is prepared and stop is false. Each call
	 * starts another self-repeating loop, and only stop ends them.
	 */
	public void updateProgressBar() {
		final Handler mHandler = new Handler();
		Runnable mUpdateTimeTask = new Runnable() {
			public void run() {
				try {
					if (!inTouchMode && isValid && !stop) {
						long totalDuration = mMediaPlayer.getDuration();
						long currentDuration = mMediaPlayer
								.getCurrentPosition();

						// Displaying Total Duration time
						duration.setText("" + DownloaderApplication.milliSecondsToTimer(totalDuration));
						// Displaying time completed playing
						elapsedTime.setText("" + DownloaderApplication.milliSecondsToTimer(currentDuration));

						// Updating progress bar
						int progress = DownloaderApplication.getProgressPercentage(currentDuration, totalDuration);
						songProgressBar.setProgress(progress);

					}

					// The loop keeps rescheduling while paused or preparing; it just skips the
					// display update until isValid is true again.
					if (!stop) {
						// Running this task again after 1000 milliseconds
						mHandler.postDelayed(this, 1000);
					}
				} catch (Exception e) {
				}
			}
		};

		mHandler.postDelayed(mUpdateTimeTask, 1000);
	}
	

	@Override
	protected void onDestroy() {
		try {
			// After release the player cannot be used again, so it is released only when the screen
			// goes away. stop ends every progress loop.
			mMediaPlayer.release();
			stop = true;
		} catch (Exception e) {
		}
		super.onDestroy();
	}
	
	/**
	 * Called once ParseSongLocation has resolved the song. The reset is needed because
	 * setDataSource is valid only in the idle state, and the player may still hold a previous
	 * song.
	 */
	@Override
	public void parsedDirectory() {
		try {
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource(currentSong.getDownloadUrl());
			mMediaPlayer.prepareAsync();
			mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mediaPlayer) {
					try {
						spinner.setVisibility(View.GONE);
						isValid = true;
						mMediaPlayer.start();
						// Seeking right after start resumes from the saved position; songs started
						// fresh from startPlaying pass 0.
						mMediaPlayer.seekTo(mediaPlayerPosition);
						songProgressBar.setProgress(0);
						songProgressBar.setMax(100);
						updateProgressBar();
					} catch (Exception e) {
					}
				}
			});

			mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					try {
						if (spinner != null) {
							spinner.setVisibility(View.GONE);
						}
						Toast.makeText(SearchSongActivity.this, getString(R.string.failed_downloadings_song), Toast.LENGTH_LONG).show();
					} catch (Exception e) {
					}

					// Returning false makes MediaPlayer call the completion listener, which clears
					// isValid, sets the position to 0 and restores the play icon.
					return false;
				}
			});
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			streamFailed();
		} catch (SecurityException e) {
			e.printStackTrace();
			streamFailed();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			streamFailed();
		} catch (IOException e) {
			e.printStackTrace();
			streamFailed();
		}
		
	}

	/** Ends the spinner of a stream that could not be set up and says so; play tries again. */
	private void streamFailed() {
		spinner.setVisibility(View.GONE);
		play.setImageResource(R.drawable.ic_action_playback_play);
		Toast.makeText(SearchSongActivity.this, getString(R.string.failed_downloadings_song), Toast.LENGTH_LONG).show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
                
        case android.R.id.home:
        	Ads.searchExit( this );
        return super.onOptionsItemSelected(item);
        
        default:
        return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void executeSearchInSearchActivity(String string) 
	{
		// Selecting the internal tab creates its fragment if needed. The text is filled in and the
		// search restarts at page 1; if any of these steps throws, the search is handed to
		// startSearchFromActivity with page 1 instead.
		supportActionBar.selectTab( internalTab );
				
		try
		{
			internalSearch.searchText.setText( string );
			internalSearch.pageNumber = 1;
			internalSearch.preSearchChecks( string );
		}
		catch( Exception e )
		{
			internalSearch.startSearchFromActivity( string, 1, false );
		}
	}

}
