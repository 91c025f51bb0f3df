/*
 * Lets the user type an artist name, searches for matching artists in the background and lists
 * them, and opens the song search screen for the artist that is tapped. startSearch checks the
 * input and conditions, then starts a SearchByArtist task, which hands its results back through
 * onFinishedParsingArtists. This activity and its SearchArtistAdapter share one artistsList
 * object. Results are therefore shown by emptying and refilling that list in place and then
 * calling notifyDataSetChanged. The SplashScreen blacklist flag decides whether the disclaimer,
 * the recommendation box and the cross-promo box are visible, and it also blocks searching.
 */
package tr.syvitro.download.paradise.visual;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import tr.syvitro.download.paradise.BaseActivity;
import tr.syvitro.download.paradise.DownloaderApplication;
import tr.syvitro.download.paradise.R;
import tr.syvitro.download.paradise.downloaders.SearchByArtist;
import tr.syvitro.download.paradise.utils.Artist;
import tr.syvitro.download.paradise.utils.FinishedParsingArtists;

public class SearchArtistActivity extends BaseActivity implements FinishedParsingArtists{

	/**
	 * The adapter holds this same list object, so it must only be changed in place; assigning a
	 * new list here would leave the adapter drawing the old one.
	 */
	List<Artist> artistsList;
	SearchArtistAdapter adapter;
	/**
	 * Looked up again inside showErrorMessage and hideErrorMessage, so it stays null until one of
	 * them has run.
	 */
	TextView failResults;
	ProgressBar loadingWheel;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_search);
		getSupportActionBar().setTitle(getString(R.string.search));

		this.artistsList = new ArrayList<Artist>();
		
		final EditText searchText = (EditText) findViewById(R.id.et_search_text);
		ImageView searchButton = (ImageView) findViewById(R.id.iv_start_search);
		ImageView clearSearch = (ImageView) findViewById(R.id.iv_clear_search);
		loadingWheel = (ProgressBar) findViewById(R.id.pb_integrated_download);
		
		// The key-event test is grouped by && and runs only when event is non-null, because IME
		// actions such as search or done can arrive with no KeyEvent; returning true consumes the
		// action.
		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            boolean handled = false;
	            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || event != null &&
	                    event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
	            	startSearch(searchText.getText().toString());
	                handled = true;
	            }
	            return handled;
	        }
	    });
		
		clearSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				searchText.setText("");
			}
		});
		
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startSearch(searchText.getText().toString());
			}
		});
		
		ListView searchList = (ListView) findViewById(R.id.lv_search_results);
		
		// Created after artistsList exists because the adapter keeps this exact reference for
		// counting and drawing rows.
		adapter = new SearchArtistAdapter(this, artistsList);
		try{
			searchList.setAdapter(adapter);
		}catch(Exception e){}
		LinearLayout editTextDisclaimer = (LinearLayout) findViewById( R.id.editTextDisclaimer );
		if( editTextDisclaimer != null )
		{
			// Blacklisted devices see the disclaimer under the search box; on all other devices it
			// is removed from the layout.
			if( SplashScreen.getIsBlacklisted( getActivity() ) )
				editTextDisclaimer.setVisibility( View.VISIBLE );
			else
				editTextDisclaimer.setVisibility( View.GONE );
		}
		
		searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The artist name goes out under the extra "CeSaCaute", with the flag
				// "SearchByArtist". SearchSongActivity reads both in its onCreate and passes the
				// name to its internal search fragment.
				Intent intent = new Intent(SearchArtistActivity.this, SearchSongActivity.class);
				Log.e("ce este?", artistsList.get(position).getName() + "<-");
				intent.putExtra("SearchByArtist", true);
				intent.putExtra("CeSaCaute", artistsList.get(position).getName());
				try
				{
					startActivity(intent);
				}catch(Exception e){}
			}
			
		});
		
		// A blacklisted device has both the recommendation box and the cross-promo box hidden, and
		// any other device has both shown; exceptions are swallowed so that a layout problem
		// cannot abort onCreate.
		try {
			RelativeLayout fragmentSearchLayout = (RelativeLayout) findViewById(R.id.fragment_search_layout);
			if( fragmentSearchLayout != null )
			{
			     if( SplashScreen.getIsBlacklisted( getActivity() ) )
			     {
			    	 hideArtistSearchRecommendation( this, fragmentSearchLayout );
			    	 hideCrossPromoBox( this, fragmentSearchLayout );
			     }
			     else
			     {
			    	 showArtistSearchRecommendation( this, fragmentSearchLayout );
			    	 showCrossPromoBox( this, fragmentSearchLayout );
			     }
			}
		} catch (Exception e) {
		}
		
		Ads.searchStart(this);
	}
	
	@Override
	public Activity getActivity()
	{
		return this;
	}
	
	/**
	 * Super is not called, so the default back handling does not run here; only Ads.searchExit is
	 * invoked.
	 */
	@Override
	public void onBackPressed()
	{
		Ads.searchExit(this);
	}
	
	@Override
	public void onWindowFocusChanged( boolean hasFocus )
	{
		super.onWindowFocusChanged( hasFocus );
		
	}

	/**
	 * The message goes through Html.fromHtml, so string resources passed in may contain simple
	 * markup.
	 */
	public void showErrorMessage(String message){
		try{
			failResults = (TextView) findViewById(R.id.tv_no_results);
			if( failResults != null )
			{
				failResults.setVisibility(View.VISIBLE);
				failResults.setText(Html.fromHtml( message ));
			}
		}catch(Exception e){}
	}
	
	/**
	 * INVISIBLE keeps the view's space in the layout, unlike the GONE used in
	 * onFinishedParsingArtists.
	 */
	public void hideErrorMessage(){
		try{
			failResults = (TextView) findViewById(R.id.tv_no_results);
			if( failResults != null )
			{
				failResults.setVisibility( View.INVISIBLE );
				failResults.setText("");
			}
		}catch(Exception e){}
	}
	
	/**
	 * Only the first failing check shows a message, in this order: no network, blacklisted, empty
	 * input. For example, empty input while offline shows the no-connection message. The text is
	 * not trimmed, so "  " counts as input.
	 */
	@SuppressLint("NewApi")
	public void startSearch( String artistName )
	{
		if (!DownloaderApplication.isNetworkAvailable(this)) {
			showErrorMessage(getString(R.string.no_connection));
		}else if ( SplashScreen.getIsBlacklisted( getActivity() ) ) {
			showErrorMessage( getString( R.string.blacklisted_error ) );
		}else if (artistName.equals("")) {
			showErrorMessage(getString(R.string.no_input));
		} else {
			tryToHideKeyboard();
			// From API 11 on, plain execute runs tasks one after another; executeOnExecutor with
			// THREAD_POOL_EXECUTOR lets this search run alongside other AsyncTasks.
			if(Build.VERSION.SDK_INT < 11){
				new SearchByArtist(this, this, artistName).execute(new Void[0]);
			}else{
				new SearchByArtist(this, this, artistName).executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			}
			hideErrorMessage();
			loadingWheel.setVisibility(View.VISIBLE);
			// removeAll with the list itself empties it, so old results disappear while the
			// loading wheel shows.
			artistsList.removeAll(artistsList);
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onFinishedParsingArtists(List<Artist> artists) {
		artistsList.removeAll(artistsList);
		artistsList.addAll(artists);
		// failResults is null until showErrorMessage or hideErrorMessage has run at least once.
		if (failResults != null) {
			failResults.setVisibility(View.GONE);
		}
		
		loadingWheel.setVisibility(View.GONE);
		
		adapter.notifyDataSetChanged();
		if (artistsList.isEmpty()) {
			Toast.makeText(this, getString(R.string.no_artist), Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
                
        // The Up button runs the same ad exit hook as back, then falls through to the default
        // handling.
        case android.R.id.home:
        	Ads.searchExit(this);
        return super.onOptionsItemSelected(item);
        
        default:
        return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * This screen does nothing with search requests routed through this hook.
	 */
	@Override
	public void executeSearchInSearchActivity(String string) {
		
	}
	
}
