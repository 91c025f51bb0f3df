/*
 * Runs a song search across a chosen set of external search engines and shows the merged results
 * in a list that pages as it is scrolled. The host picks engines with setSearchSite,
 * setSearchEngines or addSearchSite and sets internal with setLocation. A search from the text
 * box, the editor action, setString text or onAttach passes through preSearchChecks to
 * startSearch, which starts one task per selected engine or, in onlyUrl mode, a SearchSongs task.
 * Each task calls back onFinishParsing, which appends results; once checkIfSearchFinished reports
 * that all engines are done, the spinner footer can give way to the other-tab button. The static
 * SearchSongActivity.searchSongOnTabChangeName carries the search text between tabs.
 */
package tr.syvitro.download.paradise.visual;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mopub.mobileads.MoPubView;

import java.util.ArrayList;
import java.util.List;

import tr.syvitro.download.paradise.BaseActivity;
import tr.syvitro.download.paradise.DownloaderApplication;
import tr.syvitro.download.paradise.R;
import tr.syvitro.download.paradise.downloaders.SearchAndDownloadBlank;
import tr.syvitro.download.paradise.downloaders.SearchAndDownloadMp3Skull;
import tr.syvitro.download.paradise.downloaders.SearchAndDownloadMp3World;
import tr.syvitro.download.paradise.downloaders.SearchAndDownloadSogou;
import tr.syvitro.download.paradise.downloaders.SearchAndDownloadSoundCloud;
import tr.syvitro.download.paradise.downloaders.SearchAndDownloadVmusice;
import tr.syvitro.download.paradise.downloaders.SearchAndDownloadZaycev;
import tr.syvitro.download.paradise.downloaders.SearchBlnk;
import tr.syvitro.download.paradise.downloaders.SearchDlnd;
import tr.syvitro.download.paradise.downloaders.SearchHlkShr;
import tr.syvitro.download.paradise.downloaders.SearchPlr;
import tr.syvitro.download.paradise.downloaders.SearchPsk;
import tr.syvitro.download.paradise.downloaders.SearchSongs;
import tr.syvitro.download.paradise.utils.FinishedParsingSongs;
import tr.syvitro.download.paradise.utils.Song;

public class SearchExternalFragment extends Fragment implements FinishedParsingSongs{

	/**
	 * Engine ids held in siteList and tested by startSearchInIncludedSites and
	 * checkIfSearchFinished; getSearchEngineId maps site names onto them.
	 */
	public static final int XIAMI = 0;
	public static final int PLEER = 1;
	public static final int POISK = 2;
	public static final int BAIDU = 3;
	public static final int DILANDAU = 4;
	public static final int HULKSHARE = 5;
	public static final int MP3BEAR = 6;
	public static final int MP3SKULL = 7;
	public static final int ZING = 8;
	public static final int MP3WORLD = 9;
	public static final int SOUNDCLOUD = 10;
	public static final int BLANK = 11;
	public static final int VMUSICE = 12;
	public static final int SOGOU = 13;
	public static final int ZAYCEV = 14;
	public static boolean isImageCharged = false;

	SearchSongActivity tabHostActivity;
	private boolean isSet = false;
	boolean pendingSearch;
	static String searchByArtist = "";
	String songName;
	boolean onlyUrl;
	View mContent;
	TextView failResults;
	Context mContext;
	EditText searchText;
	boolean finishedList;
	SearchSongs searchSong;
	SearchDlnd downloadDilandau;
	SearchPsk downloadPoisk;
	SearchPlr downloadPleer;
	SearchHlkShr downloadHulkshare;
	SearchAndDownloadBlank downloadBlank;
	SearchBlnk donwloadBlank;
	SearchAndDownloadMp3Skull downloadSkull;
	SearchAndDownloadSoundCloud donwloadSoundCloud;
	SearchAndDownloadVmusice downloadVmusice;
	SearchAndDownloadSogou downloadSogou;
	SearchAndDownloadMp3World downloadWorld;
	SearchAndDownloadZaycev downloadZaycev;
	static boolean isOk = false;
	/**
	 * Created once, then only cleared with removeAll and appended to, never reassigned; the
	 * adapter built on it in onCreateView is notified after each change.
	 */
	List<Song> songList;
	ListView searchList;
	RelativeLayout loadMore;
	ProgressBar progressBar;
	RelativeLayout externalResultsButtonLayout;
	RelativeLayout noResultsLayout;
	boolean internal;
	SearchSongAdapter adapter;
	/**
	 * Scroll position handed to setSelectionFromTop each time the view is built.
	 */
	int top;
	int index;
	private String ceSaScrie;
	/**
	 * 1 means a fresh search that clears the results; each load-more request increments it. Most
	 * engines start only on page 1, while XIAMI and ZAYCEV are requested again for every page.
	 */
	int pageNumber;
	/**
	 * Engine ids to search. When null, checkIfSearchFinished returns true, but
	 * startSearchInIncludedSites needs it to be non-null.
	 */
	List<Integer> siteList;
	/**
	 * True while the load-more spinner is the list footer; set false when a finished search
	 * replaces the spinner with the other-tab button.
	 */
	boolean hasFooter;


	/**
	 * Case-insensitive lookup, so "soundcloud" and "SoundCloud" both give 10; a null or unknown
	 * name gives -1.
	 */
	public static int getSearchEngineId(String siteName)
	{
		if (siteName != null)
		{
			String s = siteName.toUpperCase();
			// XIAMI is mapped to the BLANK engine
			if (s.equals("XIAMI")) return BLANK;
			if (s.equals("PLEER")) return PLEER;
			if (s.equals("POISK")) return POISK;
			if (s.equals("BAIDU")) return BAIDU;
			if (s.equals("DILANDAU")) return DILANDAU;
			if (s.equals("HULKSHARE")) return HULKSHARE;
			if (s.equals("MP3BEAR")) return MP3BEAR;
			if (s.equals("MP3SKULL")) return MP3SKULL;
			if (s.equals("ZING")) return ZING;
			if (s.equals("MP3WORLD")) return MP3WORLD;
			if (s.equals("SOUNDCLOUD")) return SOUNDCLOUD;
			if (s.equals("BLANK")) return BLANK;
			if (s.equals("VMUSICE")) return VMUSICE;
			if (s.equals("SOGOU")) return SOGOU;
			if (s.equals("ZAYCEV")) return ZAYCEV;
		}
		return -1;
	}


	public static boolean isImageCharged(){
		return isImageCharged;
	}


	/**
	 * Used by the system when it recreates the fragment.
	 */
	public SearchExternalFragment(){
	}

	/**
	 * The activity kept here is the only target of the other-tab buttons; a fragment made with the
	 * no-argument constructor leaves it null, and those clicks then do nothing.
	 */
	public SearchExternalFragment(SearchSongActivity tabHostActivity){
		this.tabHostActivity = tabHostActivity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e("SA CREATTTTTTTTTT DAAAAAAAAAA", "SEARCHEXTERNALFRAGMENT");
		mContent =  getActivity().getLayoutInflater().inflate(R.layout.fragment_search, container, false);
		mContext = getActivity();
		// Results survive a rebuilt view because the list is created only when it is still null,
		// so returning to the tab shows the earlier songs.
		if(songList == null){
			songList = new ArrayList<Song>();
		}

		searchText = (EditText)mContent.findViewById(R.id.et_search_text);
		if(searchText != null){
			try{
				searchText.setHint(R.string.edittext_search_hint);
			} catch (Exception e){

			}

		}
		LinearLayout editTextDisclaimer = (LinearLayout) mContent.findViewById(R.id.editTextDisclaimer);
		if (editTextDisclaimer != null){
			// The disclaimer under the text box shows only when SplashScreen reports the
			// blacklisted state.
			if (SplashScreen.getIsBlacklisted(getActivity())){
				editTextDisclaimer.setVisibility(View.VISIBLE);
			} else {
				editTextDisclaimer.setVisibility(View.GONE);
			}
		}

		final LinearLayout ll_search_holder =
				(LinearLayout) mContent.findViewById(R.id.ll_search_holder);
		final MoPubView MoPub = (MoPubView) mContent.findViewById(R.id.banner_view);

		// An external fragment always takes the text shared from the other tab; an internal one
		// takes it only in onlyUrl mode.
		if(!internal){
			searchText.setText(SearchSongActivity.searchSongOnTabChangeName);
		} else {

			if(onlyUrl){
				searchText.setText(SearchSongActivity.searchSongOnTabChangeName);
			}
		}




		 progressBar = (ProgressBar) mContent.findViewById(R.id.pb_integrated_download);
		// pendingSearch is set by startSearchFromActivity before the view exists, so the spinner
		// is shown here for the search onAttach began, and the flag is then cleared.
		if (pendingSearch){
			progressBar.setVisibility(View.VISIBLE);
		}
		pendingSearch = false;
		 ImageView searchButton = (ImageView) mContent.findViewById(R.id.iv_start_search);
		ImageView clearSearch = (ImageView) mContent.findViewById(R.id.iv_clear_search);
		try{
			clearSearch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try{
						searchText.setText("");
					}catch(Exception e){
						
					}
					
				}
			});	
		}catch(Exception e){
			
		}
		
		
		failResults = (TextView)mContent.findViewById(R.id.tv_no_results);
		noResultsLayout = (RelativeLayout) mContent.findViewById(R.id.no_results_layout);
		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        // The Enter key check reads event, which is tested only when neither IME action
		        // matched; other IME actions come without an event.
		        if (actionId == EditorInfo.IME_ACTION_SEARCH ||
		        		actionId == EditorInfo.IME_ACTION_DONE ||
		                event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
		                event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
		            trySearch();
		            return true;
		        }
		        return false;
		    }
		});


		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				trySearch();

			}
		});
		searchList = (ListView)mContent.findViewById(R.id.lv_search_results);

		// The list stays hidden until onFinishParsing has songs to show.
		if(songList.isEmpty()){

			try{
				searchList.setVisibility(View.INVISIBLE);
			}catch(Exception e){

			}

		}


		// Both footer views are inflated without a parent because they are only ever added to the
		// list as footers.
		loadMore = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.progress_spinner, null);
		externalResultsButtonLayout = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.external_results_button_layout, null);

		// One listener serves both the footer button and the no-results button, and both lead to
		// the other tab.
		View.OnClickListener goToOtherTabClickListener = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(tabHostActivity!= null) {
					tabHostActivity.goToExternalTab();
				}
			}
		};
		if(externalResultsButtonLayout != null) {
			Button externalResultsButton = (Button) externalResultsButtonLayout.findViewById(R.id.external_results_button);
			if (externalResultsButton != null){
				externalResultsButton.setOnClickListener(goToOtherTabClickListener);
			}
		}
		if(noResultsLayout != null) {
			Button noResultsLayoutButton = (Button) noResultsLayout.findViewById(R.id.no_results_layout_button);
			if (noResultsLayoutButton != null){
				noResultsLayoutButton.setOnClickListener(goToOtherTabClickListener);
			}
		}
	
		
		
			try{
				if(loadMore != null){
					loadMore.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Asks for the next page with the current text; with pageNumber above
							// 1, preSearchChecks shows no spinner and startSearch keeps the
							// existing songs.
							pageNumber++;
							preSearchChecks(searchText.getText().toString());

						}
					});
				}
			}catch(Exception e){
				
			}
			
		
		
		// Removing the other-tab button before adding the spinner leaves only the spinner as
		// footer on each new view, which hasFooter then records.
		try{
			if(externalResultsButtonLayout != null) {
				searchList.removeFooterView(externalResultsButtonLayout);
			}
			if(loadMore != null){
				searchList.addFooterView(loadMore);
			}
		} catch (Exception e){

		}
		hasFooter = true;
		adapter  = new SearchSongAdapter(getActivity(), songList);
		


		if(searchList != null){
			searchList.setAdapter(adapter);
			
			searchList.setSelectionFromTop (index, top);
			searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					// Footers sit after the song rows, so the footer row's position equals
					// songList.size(). With 20 songs, position 20 is the load-more spinner and
					// asks for the next page; the other-tab button row is left to its button.
					if (hasFooter && position == songList.size()) {

						pageNumber++;
						preSearchChecks(searchText.getText().toString());
					} else if (position < songList.size()) {
						// Songs whose type is "Zaycev" are checked by their own task; every other
						// song goes to VerifySongAsyncMethod2. Both tasks get the whole list and
						// the tapped position.
						String songType = songList.get(position).getType();
						if (songType != null && songType.equals("Zaycev")){
							Log.e("Verificare Zaycev", "!");
							new VerifySongAsyncMethodZaycev(songList.get(position).getDownloadUrl(), songList.get(position), getActivity(), songList, position).execute();
						} else {
							new VerifySongAsyncMethod2(songList.get(position).getDownloadUrl(), songList.get(position), getActivity(), songList, position).execute();
						}
					}
				}
			});
			
			
			

	
	
			// On scroll the listener moves the ad banner and fetches more pages when the last row
			// comes into view.
			searchList.setOnScrollListener(new AbsListView.OnScrollListener() {
				
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {}
				
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					
					if(!songList.isEmpty()){
						
						// With the first row at the top, the banner is pinned to the bottom of the
						// parent. With the last row visible, it is placed below the search holder
						// instead; passing 0 to addRule clears that rule.
						if(view.getFirstVisiblePosition() == 0){
							RelativeLayout.LayoutParams position =(RelativeLayout.LayoutParams) MoPub.getLayoutParams();
							position.addRule(RelativeLayout.BELOW, 0);
							position.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
							MoPub.setLayoutParams(position);
						} else if(view.getLastVisiblePosition() == totalItemCount -1){
							RelativeLayout.LayoutParams position =(RelativeLayout.LayoutParams) MoPub.getLayoutParams();
							position.addRule(RelativeLayout.BELOW, ll_search_holder.getId());
							position.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
							position.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
							MoPub.setLayoutParams(position);
						}
					}

					// totalItemCount includes footers, so the spinner row being on screen means
					// the end was reached. A next page is requested only when every engine has
					// reported, the list is not marked finished and the text box is not empty.
					if (!songList.isEmpty()) {
						if (view.getLastVisiblePosition() == totalItemCount - 1) {
							if (checkIfSearchFinished() && (!finishedList)) {
								if (!"".equals(searchText.getText().toString())){
									pageNumber++;
									preSearchChecks(searchText.getText().toString());
								}
								

							} 
							// After the last page, the spinner footer is removed and, for the
							// internal fragment only, the other-tab button is added in its place.
							if (finishedList && hasFooter) {

								if (loadMore != null) {
									searchList.removeFooterView(loadMore);
								}
								if(externalResultsButtonLayout != null) {
									if (internal){
										searchList.addFooterView(externalResultsButtonLayout);
									}
								}

							}
						}
					}
				}
			});

			// Text handed over through setString is applied once the view exists, and a fresh
			// search starts at page 1. The flag is then cleared so the search is not repeated on
			// the next view creation.
			if(isSet){
				try{
					searchText.setText(ceSaScrie);
				}catch(Exception e){
					
				}
				
				pageNumber = 1;
				
				try{
					preSearchChecks(searchText.getText().toString());
				}catch(Exception e){
					
				}
				
				isSet = false;
				ceSaScrie = null;
			}

		}

		// The cross-promotion box is hidden in the blacklisted state and shown otherwise; any
		// failure is ignored.
		try{
			if (SplashScreen.getIsBlacklisted(getActivity())) {
				BaseActivity.hideCrossPromoBox(getActivity(), mContent);
			} else {
				BaseActivity.showCrossPromoBox(getActivity(), mContent);
			}
		} catch(Exception e){

		}



		return mContent;
	}

	/**
	 * Always a fresh search: page 1 makes startSearch clear the earlier songs.
	 */
	public void trySearch() {
		pageNumber = 1;
		try{
			preSearchChecks(searchText.getText().toString());
			
		}catch(Exception e){
			
		}

	}
	
	/**
	 * Replaces any earlier selection with a new list holding this one engine.
	 */
	public void setSearchSite(int site){
		siteList = new ArrayList<Integer>();
		siteList.add(site);
		
	}
	
	/**
	 * Keeps the caller's list itself, so later changes the caller makes to it change which engines
	 * are searched.
	 */
	public void setSearchEngines(ArrayList<Integer> newSiteList){
		siteList = newSiteList;
	}
	
	/**
	 * Appends to the current selection and creates the list if needed; a duplicate id only means
	 * the same contains check passes twice.
	 */
	public void addSearchSite(int site){
		if(siteList == null){
			siteList = new ArrayList<Integer>();
		}
		siteList.add(site);
	}

	@SuppressLint("NewApi")
	public void preSearchChecks(String songN) {
		if (noResultsLayout != null){
			noResultsLayout.setVisibility(View.GONE);
		}
		if (!DownloaderApplication.isNetworkAvailable(getActivity())) {
			failResults.setVisibility(View.VISIBLE);
			failResults.setText(getString(R.string.no_connection));
		} else {
			if (songN.equals("")) {
				Toast.makeText(getActivity(), getString(R.string.no_input), Toast.LENGTH_SHORT).show();
			} else {
				try {
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(pageNumber == 1){
					progressBar.setVisibility(View.VISIBLE);
				}
				startSearch(songN);
			}
		}

	}

	/**
	 * Only records the request; onAttach starts the actual SearchSongs task because pendingSearch
	 * is set.
	 */
	public void startSearchFromActivity(String songName, int page, boolean onlyUrl){
		pageNumber = 1;
		pendingSearch = true;
		this.songName = songName;
		this.onlyUrl = onlyUrl;
	}

	/**
	 * true marks the internal fragment. It then publishes its text for the other tab and shows the
	 * no-results panel and the other-tab footer button.
	 */
	public void setLocation(boolean location){
		internal = location;
	}

	
	@SuppressLint("NewApi")
	public void startSearch(String songN) {
		finishedList = false;
			// The text box's content replaces the argument, and the internal fragment also
			// publishes it for the other tab.
			if(searchText.getText() != null){
				songN = searchText.getText().toString();
				if(internal){
					SearchSongActivity.searchSongOnTabChangeName = songN;
				}
			}
			// onlyUrl stays set only for later pages of a search begun in onlyUrl mode. For
			// example, after onAttach fetched page 1 that way, scrolling to page 2 calls
			// SearchSongs again with the stored songName, while any new page-1 search goes to the
			// selected engines.
			if (onlyUrl && pageNumber == 1) {
				onlyUrl = false;

			}
		
			if (!onlyUrl) {
				Log.i("onlyUrl", "noOnlyUrl");
				songName = songN;
				startSearchInIncludedSites();
			} else if (onlyUrl) {
				Log.i("onlyUrl", "OnlyUrl");
				searchSong = new SearchSongs(getActivity(), this, pageNumber, songName);
				searchSong.execute();
			}
			Log.i("strtSearchMethod", "ajunge");
			
			// After a finished search the spinner footer takes the other-tab button's place again,
			// and setting the adapter again makes the list rebuild its rows with it.
			if(!hasFooter){
				try{
					hasFooter = true;
					searchList.removeFooterView(externalResultsButtonLayout);
					searchList.addFooterView(loadMore);
					searchList.setAdapter(null);
					searchList.setAdapter(adapter);
				}catch(Exception e){
					
				}
			}

			// A page-1 search empties the results and hides the list until onFinishParsing fills
			// it again.
			if (pageNumber == 1 && songList != null) {
				if(searchList != null){
					if(searchList.getVisibility() == View.VISIBLE){
						searchList.setVisibility(View.INVISIBLE);
					}
				}
				songList.removeAll(songList);
				onlyUrl = false;
			}
	}



	@Override
	public void onFinishParsing(List<Song> songListReceived) {
		ArrayList<Song> songsToAdd = new ArrayList<Song>();
		if (songListReceived != null){
			for (Song s : songListReceived) {
				String downloadUrl = s.getDownloadUrl();
				if (downloadUrl != null && !downloadUrl.contains("javascript()")) {
					songsToAdd.add(s);
				}
			}
		}

		List<Song> updatedSongList = songsToAdd;
		songList.addAll(updatedSongList);
		if (progressBar.getVisibility() == View.VISIBLE){
			progressBar.setVisibility(View.GONE);
		}
		if (failResults != null){
			failResults.setVisibility(View.GONE);
		}
		boolean isFinished = checkIfSearchFinished();
		// Empty-result handling waits until every listed engine has reported. For example, with
		// three engines and 15 songs listed, the last engine returning nothing marks the list
		// finished, and the spinner footer is replaced by the other-tab button for the internal
		// fragment.
		if (isFinished) {

			if (songList.isEmpty()) {
				if (noResultsLayout != null && internal){
					noResultsLayout.setVisibility(View.VISIBLE);
				}
				Toast.makeText(mContext, mContext.getString(R.string.no_search_results) + " " + "\"" + songName + "\"", Toast.LENGTH_SHORT).show();
				// The external fragment drops the shared text after finding nothing, so switching
				// tabs does not search it again.
				if (!internal) {
					SearchSongActivity.searchSongOnTabChangeName = "";
				}
			}
			if (updatedSongList.isEmpty() || updatedSongList == null) {
				finishedList = true;

				try {
					if (loadMore != null) {
						searchList.removeFooterView(loadMore);
					}
					if(externalResultsButtonLayout != null) {
						if (internal) {
							searchList.addFooterView(externalResultsButtonLayout);
						}
					}
				} catch (Exception e) {

				}
				hasFooter = false;
			}
		}

		if(!songList.isEmpty()){
			
			try{

				if(searchList != null){
					if(searchList.getVisibility() == View.INVISIBLE){
						searchList.setVisibility(View.VISIBLE);
					}
				}
				// In onlyUrl mode only the newly added songs get the shared tab text as their
				// artist name.
				if(onlyUrl){
					String artistName = SearchSongActivity.searchSongOnTabChangeName;
					for(Song currentSong : updatedSongList){
						currentSong.setArtistName(artistName);
					}
				}

				
			}catch(Exception e){
				
			}
		}else{
			if(searchList != null){
				if(searchList.getVisibility() == View.VISIBLE){
					try{
						searchList.setVisibility(View.INVISIBLE);
					}catch(Exception e){
						
					}
				}
			}
		}
		// Always runs, so the adapter sees appends even when the list stays hidden.
		adapter.notifyDataSetChanged();
	}

	@SuppressLint("NewApi")
	@Override
	public void onAttach(Activity activity) {
		if (pendingSearch){
			if (searchSong != null) {
				searchSong.stop = true;
				searchSong = null;
			}
			pageNumber = 1;
			if (!onlyUrl) {
				searchSong = new SearchSongs(getActivity(), this, songName, pageNumber);
			} else {
				searchSong = new SearchSongs(getActivity(), this, pageNumber, songName);
			}
			searchSong.execute();
			if (songList != null) {
				songList.removeAll(songList);
			}
		} else if ("".equals(SearchSongActivity.searchSongOnTabChangeName) || internal || siteList == null){
			if (songList != null) {
				adapter.notifyDataSetChanged();
			}
		} else {
			// Otherwise the other tab's text is searched again across the included sites. A
			// fragment that the system recreated has no siteList and searches nothing here.
			if (SearchSongActivity.searchSongOnTabChangeName != null) {
				pageNumber = 1;
				pendingSearch = true;
				songName = SearchSongActivity.searchSongOnTabChangeName;
				startSearchInIncludedSites();
				if (songList != null) {
					songList.removeAll(songList);
				}
			}
		}
		super.onAttach(activity);
	}


	/**
	 * Each listed engine's task field must already have been started by startSearchInIncludedSites
	 * before this is called. For example, with SOUNDCLOUD and ZAYCEV listed and only SoundCloud
	 * finished, it returns false.
	 */
	public	boolean checkIfSearchFinished(){

		// A null site list counts as finished. Otherwise every engine in the list must report
		// isFinished before more pages are requested or the empty-result handling runs. XIAMI,
		// BAIDU, MP3BEAR and ZING (0, 3, 6, 8) are never waited on.
		if (siteList == null){
			return true;
		} else if((!siteList.contains(SOUNDCLOUD) || donwloadSoundCloud.isFinished) &&
				(!siteList.contains(POISK) || downloadPoisk.isFinished) &&
				(!siteList.contains(PLEER) || downloadPleer.isFinished) &&
				(!siteList.contains(DILANDAU) || downloadDilandau.isFinished) &&
				(!siteList.contains(HULKSHARE) || downloadHulkshare.isFinished) &&
				(!siteList.contains(MP3WORLD) || downloadWorld.isFinished) &&
				(!siteList.contains(BLANK) || donwloadBlank.isFinished) &&
				(!siteList.contains(MP3SKULL) || downloadSkull.isFinished) &&
				(!siteList.contains(VMUSICE) || downloadVmusice.isFinished) &&
				(!siteList.contains(SOGOU) || downloadSogou.isFinished) &&
				(!siteList.contains(ZAYCEV) || downloadZaycev.isFinished)){

				return true;

		}
	return false;

	}
	
	/**
	 * Gives the fragment as the callback that search tasks report back to.
	 */
	public FinishedParsingSongs getThis() {
		return this;
	}
	
	@SuppressLint("NewApi")
	private void startSearchInIncludedSites(){
		if(siteList.contains(SOUNDCLOUD)){
			if(pageNumber==1){
				if (donwloadSoundCloud != null) {
					donwloadSoundCloud.cancel(true);
				}
				donwloadSoundCloud = new SearchAndDownloadSoundCloud(getActivity(), this, songName);
				donwloadSoundCloud.execute();
			}
			
		}
		if(siteList.contains(BLANK)){
			if(pageNumber==1){
				if(donwloadBlank != null){
					donwloadBlank.cancel(true);
				}
				donwloadBlank = new SearchBlnk(getActivity(), this, songName);
				donwloadBlank.execute();
			}
			
		}
		// SearchSongs is halted through its stop flag rather than cancel before it is replaced.
		if(siteList.contains(XIAMI)){
			if (searchSong != null) {
				searchSong.stop = true;
				searchSong = null;
			}
			Log.i("site", "XIAMI");
			searchSong = new SearchSongs(getActivity(), this, songName, pageNumber);
			searchSong.execute();
		}
		if(siteList.contains(MP3SKULL)){
			if(pageNumber==1){
				if(downloadSkull != null){
					downloadSkull.cancel(true);
				}
				
				downloadSkull = new SearchAndDownloadMp3Skull(getActivity(), this, songName);
				downloadSkull.execute();
			}
			
		}
		if(siteList.contains(MP3WORLD)){
			if(pageNumber==1){
				if(downloadWorld != null){
					downloadWorld.cancel(true);
				}
				downloadWorld = new SearchAndDownloadMp3World(getActivity(), this, songName);
				downloadWorld.execute();
			}
		}
		
		if(siteList.contains(VMUSICE)){
			if(pageNumber==1){
				if(downloadVmusice != null){
					downloadVmusice.cancel(true);
				}
				downloadVmusice = new SearchAndDownloadVmusice(getActivity(), this, songName);
				downloadVmusice.execute();
				
			}
			
		}
		
		if(siteList.contains(SOGOU)){
			if(pageNumber==1){
				if(downloadSogou != null){
					downloadSogou.cancel(true);
				}
				downloadSogou = new SearchAndDownloadSogou(getActivity(), this, songName);
				downloadSogou.execute();
			}
			
		}
		
		// Requested on every page. For example, on page 3 the page-2 task is cancelled and a task
		// for page 3 is started.
		if(siteList.contains(ZAYCEV)){
			if(downloadZaycev != null){
				downloadZaycev.cancel(true);
			}
			
			downloadZaycev = new SearchAndDownloadZaycev(getActivity(), this, songName, pageNumber);
			downloadZaycev.execute();
		}
		
		if (siteList.contains(PLEER)) {
				if (pageNumber == 1) {
					if (downloadPleer != null) {
						downloadPleer.cancel(true);
					}
					downloadPleer = new SearchPlr(getActivity(), this, songName, pageNumber);
					downloadPleer.execute();
				}
		}
		
		if(siteList.contains(HULKSHARE)){
			if(pageNumber == 1){
				if (downloadHulkshare != null) {
					downloadHulkshare.cancel(true);
				}
				downloadHulkshare = new SearchHlkShr(getActivity(), this, songName);
				downloadHulkshare.execute();
			}
		}
		if (siteList.contains(POISK)){
			if(pageNumber == 1){
				if (downloadPoisk != null) {
					downloadPoisk.cancel(true);
				}
				downloadPoisk = new SearchPsk(getActivity(), this, songName);
				downloadPoisk.execute();
			}
		}
		if (siteList.contains(DILANDAU)){
			if(pageNumber == 1){
				if (downloadDilandau != null) {
					downloadDilandau.cancel(true);
				}
				downloadDilandau = new SearchDlnd(getActivity(), this, songName);
				downloadDilandau.execute();
			}
		}
	}

	/**
	 * Stores text and flag for the next onCreateView, which runs a page-1 search with the text and
	 * then clears both.
	 */
	public void setString(boolean set, String text){
		isSet = set;
		ceSaScrie = text;
	}

	/**
	 * Multiplies by the screen density and adds 0.5 before truncating, so 3 dp at density 1.5
	 * gives 4.5 + 0.5 = 5 px.
	 */
	public int convertToPx(int dp) {
		// Get the screen's density scale
		final float scale = getResources().getDisplayMetrics().density;
		// Convert the dps to pixels, based on density scale
		return (int) (dp * scale + 0.5f);
	}


}
