/*
 * Serves as the common base for the app's screens: it applies the saved theme, enables the up
 * arrow and forces the overflow menu before any subclass builds its views. Its options menu holds
 * a SearchView whose submitted text either goes through preSearchChecks to open SearchSongActivity
 * or, when the subclass has set inSearch, goes to the subclass's executeSearchInSearchActivity. On
 * each window focus change it requests a MoPub banner for the banner_view layout item, unless
 * SplashScreen.getIsBlacklisted reports true, and onDestroy releases that banner. Static helpers
 * show or hide promotional views, and the music player package read by
 * getMusicPlayerCrossPromotion decides whether the library and playlist actions open that player,
 * ask to install it or show a maintenance toast.
 */
package tr.syvitro.download.paradise;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.vungle.sdk.VunglePub;

import java.lang.reflect.Field;

import org.json.JSONObject;

import tr.syvitro.download.paradise.visual.Ads;
import tr.syvitro.download.paradise.visual.DownloadsActivity;
import tr.syvitro.download.paradise.visual.SearchSongActivity;
import tr.syvitro.download.paradise.visual.SettingsActivity;
import tr.syvitro.download.paradise.visual.SplashScreen;

public abstract class BaseActivity extends ActionBarActivity implements MoPubView.BannerAdListener {
	
	/**
	 * Reassigned on every focus change and destroyed in onDestroy, so it refers to the banner most
	 * recently looked up in the layout.
	 */
	public MoPubView mBannerView;
	
    TextView failResults;
    
    /**
     * Set by subclasses; when true, a submitted query is handed to executeSearchInSearchActivity
     * instead of starting a new SearchSongActivity.
     */
    public boolean inSearch;
    
    /**
     * Targeting keywords passed to every banner load made from onWindowFocusChanged.
     */
    private String keywords = "games";
    
    MoPubView mBannerViewPlayer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// The theme has to be set before super.onCreate so that views inflated from then on use it
		// rather than the manifest theme.
		int theme = DownloaderApplication.getInstance().getSavedTheme();
		setTheme(theme);
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Force the overflow menu even on devices with a hardware menu key
		try{ 
			ViewConfiguration config = ViewConfiguration.get(this);
			// If the private field does not exist, getDeclaredField throws instead of returning
			// null, and the empty catch leaves the default menu behaviour.
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if(menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
        }catch (Exception ex) { }
		
	}
	
	public static void showCrossPromoBox(final Activity activity, View containerActivity) {
		if (containerActivity != null && activity != null) {
			try {
				LinearLayout crossPromoBox = (LinearLayout) containerActivity.findViewById(R.id.cross_promo_box);
				if (crossPromoBox != null) {
					// The promo is described by a JSON string; if it is absent, or any of the four
					// keys is missing, the constructor or getString throws and the catch falls
					// through to hiding the box.
					String crossPromoBoxSettings = Ads.getSharedPrefString(activity, "cross_promo_box", null);
					JSONObject jsonObj = new JSONObject(crossPromoBoxSettings);
					String title = jsonObj.getString("title");
					String description = jsonObj.getString("description");
					final String pkg = jsonObj.getString("package");
					String buttonText = jsonObj.getString("button_message");
					if (title != null && description != null && buttonText != null && pkg != null && !pkg.equals("") && !buttonText.equals("")) {
						// The promo is only shown for a package that is not already installed on
						// the device.
						boolean isPackageInstalled = Ads.isPackageInstalled(activity, pkg);
						if (!isPackageInstalled) {
							TextView crossPromoBoxTitle = (TextView) containerActivity.findViewById(R.id.cross_promo_box_title);
							TextView crossPromoBoxDescription = (TextView) containerActivity.findViewById(R.id.cross_promo_box_description);
							Button crossPromoBoxButton = (Button) containerActivity.findViewById(R.id.cross_promo_box_button);
							if (crossPromoBoxTitle != null && crossPromoBoxDescription != null && buttonText != null) {
								crossPromoBoxTitle.setText(title);
								crossPromoBoxDescription.setText(description);
								crossPromoBoxButton.setText(buttonText);
								crossPromoBoxButton.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										String pkgUrl = pkg;
										if (!pkg.startsWith("http:") && !pkg.startsWith("https:")) {
											pkgUrl = "market://details?id=" + pkg;
										}
										Intent localIntent = new Intent(android.content.Intent.ACTION_VIEW);
										localIntent.setData(Uri.parse(pkgUrl));
										try {
											activity.startActivity(localIntent);
										} catch (Exception e) {}
									}
								});
								crossPromoBox.setVisibility(View.VISIBLE);
								// Returning here is the only way to keep the box visible; every
								// other path, including null arguments and parse failures, reaches
								// the hide call below.
								return;
							}
						}
					}
				}
			} catch (Exception e) {}
		}
		hideCrossPromoBox(activity, containerActivity);
	}
	
	public static void hideCrossPromoBox(Activity activity, View containerActivity) {
		if (containerActivity != null) {
			try {
				LinearLayout crossPromoBox = (LinearLayout) containerActivity.findViewById(R.id.cross_promo_box);
				if (crossPromoBox != null) {
					crossPromoBox.setVisibility(View.GONE);
				}
			} catch (Exception e) {}
		}
	}
	
	public static void hideArtistSearchRecommendation(Activity activity, View containerActivity) {
		if (containerActivity != null && activity != null) {
			try {
				LinearLayout artistSearchRecommendation = (LinearLayout) containerActivity.findViewById(R.id.artist_search_recommendation);
				if (artistSearchRecommendation != null) {
					artistSearchRecommendation.setVisibility(View.GONE);
				}
			} catch (Exception e) {}
		}
	}
	
	public static void showArtistSearchRecommendation(final Activity activity, View containerActivity) {
		if (containerActivity != null && activity != null) {
			try {
				LinearLayout artistSearchRecommendation = (LinearLayout) containerActivity.findViewById(R.id.artist_search_recommendation);
				if (artistSearchRecommendation != null) {
					artistSearchRecommendation.setVisibility(View.VISIBLE);
					// The container is made visible before the button is looked up, so it stays
					// visible even when the button is missing.
					Button artistSearchRecommendationButton = (Button) containerActivity.findViewById(R.id.artist_search_recommendation_button);
					if (artistSearchRecommendationButton != null) {
						artistSearchRecommendationButton.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Intent intent = new Intent(activity, SearchSongActivity.class);
								try {
									activity.startActivity(intent);
								} catch (Exception e) {}
							}
						});
					}
				}
			} catch (Exception e) {}
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		
		// Runs on every focus change, gained or lost, so a new banner load is requested each time
		// the window regains or loses focus.
		if (!SplashScreen.getIsBlacklisted(getActivity())) {
			
			mBannerView = (MoPubView) findViewById(R.id.banner_view);
	            		
			loadMoPubView(mBannerView, Ads.MOPUB_ID_BANNER, keywords);
			
		}
		
		super.onWindowFocusChanged(hasFocus);
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		VunglePub.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		VunglePub.onPause();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.actionbar_options, menu);
		
        // Retrieve the SearchView from the search action item
        final MenuItem searchItem = menu.findItem(R.id.item_action_search);
        // The action view can be null, which is why the listener is only attached after the null
        // check below.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        
        String mp3PlayerPackage;
        
        try {
        	mp3PlayerPackage = getMusicPlayerCrossPromotion(this);
        	MenuItem libraryItem = menu.findItem(R.id.item_action_library);
     		MenuItem playlistsItem = menu.findItem(R.id.item_action_playlists);
     		// Library and playlists appear only when a non-empty player package is configured and
     		// the device is not blacklisted; if anything here throws, the items keep the
     		// visibility declared in the menu resource.
     		if (mp3PlayerPackage != null && !mp3PlayerPackage.equals("") && !SplashScreen.getIsBlacklisted(getActivity())) {
     			libraryItem.setVisible(true);
     			playlistsItem.setVisible(true);
     		} else {
     			libraryItem.setVisible(false);
     			playlistsItem.setVisible(false);
     		}
        } catch(Exception e) {}
        
        if (searchView != null) {
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				
				@Override
				public boolean onQueryTextSubmit(String songName) {
					
					// Outside a search screen a new search is started; inside one, the subclass
					// reruns the search in place.
					if (!inSearch) {
						preSearchChecks(songName);
					} else {
						executeSearchInSearchActivity(songName);
					}
					
					// Returning false tells the SearchView the query was not consumed, so it also
					// performs its default action.
					return false;
				}
				
				@Override
				public boolean onQueryTextChange(String newText) {
					return false;
				}
			});
		}
        
		return super.onCreateOptionsMenu(menu);
	}
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
	    // Each handled item returns true at the end; unknown ids are passed to the superclass.
	    switch(item.getItemId()) {
	        // Home (the up arrow) leaves the screen the way back does.
	        case android.R.id.home:
	        	onBackPressed();
	        	break;
	        case R.id.item_action_settings:
	        	Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
		    	
				try {
					
					startActivity(intent);
					
				} catch(Exception e) {}
	        	break;
	        case R.id.item_action_downloads:
			    	Intent intent2 = new Intent(getApplicationContext(), DownloadsActivity.class);
					try{
						startActivity(intent2);
					} catch(Exception e) {}
	        	break;
	        case R.id.item_action_library:
	        	openLibraryPopup();
	        	break;
	        case R.id.item_action_playlists:
	        	openPlaylistsPopup();
	        	break;
	        case R.id.item_action_more_apps:
	        	try{
					Ads.showMoreAppsInterstitial(this.getActivity());
				}catch(Exception e) {}
	        	break;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	 
	    return true;
	}
	
	public void preSearchChecks(String songName) {
		
		// The connection check comes first, so with no network an empty query gets the connection
		// message, not the input message.
		if (!DownloaderApplication.isNetworkAvailable(this)) {
			
			Toast.makeText(this, getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
			
		} else if ("".equals(songName)) {
			
			Toast.makeText(this, getString(R.string.no_input), Toast.LENGTH_SHORT).show();
			
		} else {
			
			tryToHideKeyboard();
	    	
	    	Intent intent = new Intent(this, SearchSongActivity.class);
	    	
	    	// The query travels to SearchSongActivity under the "search_song" extra.
	    	intent.putExtra("search_song", songName);
			
	    	try {
	    		
	    		startActivity(intent);
	    		
	    	} catch(Exception e) {}
			
		}
		
	}
	
	public abstract void executeSearchInSearchActivity(String songName);
	
	public void tryToHideKeyboard() {
		
		try {
			
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            // getCurrentFocus returns null when no view has focus; the resulting exception is
            // caught and only printed.
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			
		} catch(Exception e) {
			
			e.printStackTrace();
			
		}
			
	}
	
	public void replaceSearchFragment(Fragment newFragment) {
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		
        FragmentTransaction transaction = fragmentManager.beginTransaction();
 
        // Replace whatever is in the search fragments holder with this fragment
        
        transaction.replace(R.id.fl_search_fragments_holder, newFragment);
 
        // Commit the transaction
        transaction.commit();
    }
	
	protected void loadMoPubView(final MoPubView moPubView, final String adUnitId, final String keywords) {
		if (moPubView != null) {
			try {
				// An id rejected by UtilsAds.validateAdUnitId ends the method before a listener is
				// set or any load is requested.
				UtilsAds.validateAdUnitId(adUnitId);
			} catch (IllegalArgumentException e) {
				return;
			}
			/*
			 * Set the MoPubView's AdUnitId, set this activity to listen to ad
			 * lifecycle events, then load an ad.
			 */
			moPubView.setBannerAdListener(this);
			moPubView.setAdUnitId(adUnitId);
			moPubView.setKeywords(keywords);
			moPubView.loadAd();
		}
	}
	
	/**
	 * These BannerAdListener callbacks are required by the interface and do nothing, so load
	 * failures and clicks have no visible effect here.
	 */
	@Override
	public void onBannerLoaded(final MoPubView banner) {
		
	}
	
	@Override
	public void onBannerFailed(final MoPubView banner, final MoPubErrorCode errorCode) {
		
	}
	
	@Override
	public void onBannerClicked(final MoPubView banner) {
		
	}
	
	@Override
	public void onBannerExpanded(final MoPubView banner) {
		
	}

	@Override
	public void onBannerCollapsed(final MoPubView banner) {
		
	}
	
	@Override
    protected void onDestroy() {
        // Releases the banner found at the last focus change before the activity itself is torn
        // down.
        if (mBannerView != null) {
        	mBannerView.destroy();
        }
        super.onDestroy();
    }
	
	public void openPlaylistsPopup(){
		try {
			// An installed player is launched directly; otherwise the user is offered an install
			// dialog for it.
			if(isMp3PlayerInstalled(this)){
				String mp3PlayerPackage = getMusicPlayerCrossPromotion(this);
				if (mp3PlayerPackage != null && !mp3PlayerPackage.equals("")) {
					PackageManager manager = this.getPackageManager();
					Intent i = manager.getLaunchIntentForPackage(mp3PlayerPackage);
					// If the package has no launch intent, getLaunchIntentForPackage returns null
					// and the exception that follows is swallowed by the catch, so nothing opens.
					i.addCategory(Intent.CATEGORY_LAUNCHER);
					startActivity(i);
				} else {
					Ads.toast(this, "Playlists is temporarily under maintenance. Please try again tomorrow. You can still download mp3 files.");
				}
			}else{
				
				showInstallMp3PlayerPopup("Install Mp3 Player for Playlists","In order to create PLAYLISTS, please install this free MP3 Player.","INSTALL FREE","Cancel");
				
			}
		} catch (Exception e) {
			
		}
	}
	
	public void openLibraryPopup(){
		
		try {
			
			// Uses the same launch, maintenance and install flow as openPlaylistsPopup, differing
			// only in the message texts.
			if(isMp3PlayerInstalled(this)){
				String mp3PlayerPackage = getMusicPlayerCrossPromotion(this);
				if (mp3PlayerPackage != null && !mp3PlayerPackage.equals("")) {
					PackageManager manager = this.getPackageManager();
					Intent i = manager.getLaunchIntentForPackage(mp3PlayerPackage);
					i.addCategory(Intent.CATEGORY_LAUNCHER);
					startActivity(i);
				} else {
					Ads.toast(this, "Library is temporarily under maintenance. Please try again tomorrow.");
				}
			}else{
				
				showInstallMp3PlayerPopup("Install Mp3 Player","In order to view your LIBRARY, please install this FREE MP3 Player. It is completely free.","INSTALL FREE","Cancel");
				
			}
		} catch (Exception e) {
			
		}
		
	}
	
	public void openDownloadsPopup() {
    	
    	Intent intent = new Intent(getApplicationContext(), DownloadsActivity.class);
		try{
			startActivity(intent);
		} catch(Exception e) {}
		
    }
	
	/**
	 * Returns true only for a non-empty configured package that the PackageManager can resolve;
	 * getApplicationInfo throws NameNotFoundException when the package is not installed.
	 */
	public static boolean isMp3PlayerInstalled(Activity activity)
	{
		String mp3PlayerPackage = null;
		try {
			mp3PlayerPackage = getMusicPlayerCrossPromotion(activity);
			if (mp3PlayerPackage != null && !mp3PlayerPackage.equals("")) {
				activity.getPackageManager().getApplicationInfo(mp3PlayerPackage, 0);
				return true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			
		}
		return false;
	}
	
	/**
	 * Lets anonymous listeners and static helpers get this activity as an Activity.
	 */
	public Activity getActivity()
	{
		return this;
	}
	
	/**
	 * When no player package is configured, a maintenance toast is shown instead of a dialog.
	 */
	public void showInstallMp3PlayerPopup(String title, String message, String okButton, String cancelButton){
		final String mp3PlayerPackage = getMusicPlayerCrossPromotion(this);
		if (mp3PlayerPackage != null && !mp3PlayerPackage.equals("")) {
			 DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		            switch (which){
		            case DialogInterface.BUTTON_POSITIVE:
		            	
		    			// The positive button always opens the store page by package id, unlike
		    			// the cross-promo box, which also accepts http(s) URLs.
		    			Uri uri = Uri.parse("market://details?id=" + mp3PlayerPackage);
		    			Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
		    			try{
		    				startActivity(browserIntent);					
		    			}catch(Exception e){}
		            	
		            	break;
		            case DialogInterface.BUTTON_NEGATIVE:
		            	
		            	Toast.makeText(BaseActivity.this.getActivity(), "You must install the free MP3 Player to use this feature. ", Toast.LENGTH_LONG).show();
		            	
		            	break;
		            }
		        }							
		    };
		    
		    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    
		    builder.setTitle(title);
		    
		    builder.setMessage(message).setPositiveButton(okButton, dialogClickListener)
		    .setNegativeButton(cancelButton, dialogClickListener).setCancelable(false).show();
		} else {
			Ads.toast(this, "Mp3 Player is temporarily under maintenance. Please try again tomorrow. You can still download mp3 files.");
		}
	}
	
	/**
	 * Returns null both when the setting is absent and when reading it throws, so callers check
	 * for null as well as empty.
	 */
	public static String getMusicPlayerCrossPromotion(Context ctx) {
		String packageName = null;
		try {
			packageName = Ads.getSharedPrefString(ctx, "music_player", null);
		} catch(Exception e) {}
		return packageName;
	}
	
	public static boolean shouldShowMusicPlayerNewLabel(Context ctx) {
		boolean showNewLabel = false;
		try {
			// Only the exact string "true" enables the label; the default "false" and any other
			// value leave it off.
			showNewLabel = "true".equals(Ads.getSharedPrefString(ctx, "music_player_show_new_label", "false"));
		} catch(Exception e) {}
		return showNewLabel;
	}
	
}
