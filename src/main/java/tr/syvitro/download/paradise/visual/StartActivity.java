/*
 * Builds the home screen. Each tile opens a search screen, settings, a downloads, library or
 * playlists popup, more apps, or the store page. Remote settings and the blacklist flag from
 * SplashScreen.getIsBlacklisted then decide which tiles, "new" labels and cross-promo box appear.
 * On a blacklisted device the flag hides the artist search, library and playlists tiles and the
 * cross-promo box, and shows a one-time disclaimer whose shown state is kept in the
 * "HasShownDisclaimer" SharedPreferences. Back press leaves through Ads when online and finishes
 * directly otherwise.
 */
package tr.syvitro.download.paradise.visual;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import tr.syvitro.download.paradise.BaseActivity;
import tr.syvitro.download.paradise.R;

public class StartActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);
		// The home screen is top-level, so the up arrow is hidden.
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);

		RelativeLayout rl_searchByTitle = (RelativeLayout) findViewById(R.id.rl_search_by_title);
		RelativeLayout rl_searchByArtist = (RelativeLayout) findViewById(R.id.rl_search_by_artist);
		RelativeLayout rl_openSettings = (RelativeLayout) findViewById(R.id.rl_settings);
		RelativeLayout rl_openDownloads = (RelativeLayout) findViewById(R.id.rl_downloads);
		RelativeLayout rl_library = (RelativeLayout) findViewById(R.id.rl_library);
		RelativeLayout rl_playlists = (RelativeLayout) findViewById(R.id.rl_playlists);
		RelativeLayout rl_moreApps = (RelativeLayout) findViewById(R.id.rl_more_apps);
		RelativeLayout rl_rateApp = (RelativeLayout) findViewById(R.id.rl_rate_app);
		
		// openDownloadsPopup, openLibraryPopup and openPlaylistsPopup are not declared in this
		// class, so they come from BaseActivity.
		rl_openDownloads.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openDownloadsPopup();
			}
		});
		
		rl_library.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openLibraryPopup();
			}
		});
		rl_playlists.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openPlaylistsPopup();
			}
		});

		// Launch failures are swallowed, so a failed tap does nothing instead of crashing the home
		// screen.
		rl_searchByTitle.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent i = new Intent(StartActivity.this, SearchSongActivity.class);
								try {
									startActivity(i);
								} catch (Exception e) {
								}
							}
						});

		rl_searchByArtist.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(StartActivity.this, SearchArtistActivity.class);
				try {
					startActivity(i);
				} catch (Exception e) {
				}
			}
		});
		
		rl_openSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(StartActivity.this, SettingsActivity.class);
				try {
					startActivity(i);
				} catch (Exception e) {
				}
			}
		});
		
		rl_moreApps.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Ads.moreAppsStart(getActivity());
				} catch (Exception e) {
				}
			}
		});
		
		
		rl_rateApp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    // The market scheme is handled by a store app. If none is installed, the
			    // ActivityNotFoundException is caught and the tap does nothing. Other exception
			    // types are not caught here.
			    Uri uri = Uri.parse("market://details?id=" + getPackageName());
			    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
			    try {
			         startActivity(goToMarket);
			    } catch (ActivityNotFoundException e) { }
			}
		});
		

		Ads.start(this);
		
		// The artist tile is VISIBLE only when the remote setting allows it and the device is not
		// blacklisted. For example, enabled but blacklisted gives GONE.
		boolean enableArtistSearch = shouldEnableArtistSearch();
		if (rl_searchByArtist != null && enableArtistSearch && !SplashScreen.getIsBlacklisted(this)) {
			rl_searchByArtist.setVisibility(View.VISIBLE);
		} else {
			rl_searchByArtist.setVisibility(View.GONE);
		}
		
		// Library and playlists are shown or hidden together. A null or empty package string, or a
		// blacklisted device, hides both. When they are shown, the two "new" label images are also
		// toggled together, and only if both views are found.
		String musicPlayerPackage = getMusicPlayerCrossPromotion(this);
		if (rl_library != null && rl_playlists != null) {
			if (musicPlayerPackage == null || musicPlayerPackage.equals("") || SplashScreen.getIsBlacklisted(getActivity())) {
				rl_library.setVisibility(View.GONE);
				rl_playlists.setVisibility(View.GONE);
			} else {
				rl_library.setVisibility(View.VISIBLE);
				rl_playlists.setVisibility(View.VISIBLE);
				
				try {
					boolean shouldShowNewLabel = shouldShowMusicPlayerNewLabel(this);
					ImageView imgViewNewLabel1 = (ImageView) findViewById(R.id.library_new_label);
					ImageView imgViewNewLabel2 = (ImageView) findViewById(R.id.playlists_new_label);
					if (imgViewNewLabel1 != null && imgViewNewLabel2 != null) {
						if (shouldShowNewLabel) {
							imgViewNewLabel1.setVisibility(View.VISIBLE);
							imgViewNewLabel2.setVisibility(View.VISIBLE);
						} else {
							imgViewNewLabel1.setVisibility(View.GONE);
							imgViewNewLabel2.setVisibility(View.GONE);
						}
					}
				} catch (Exception ig){}
			}
		}
		// The cross-promo box is hidden for blacklisted devices and shown otherwise. A missing
		// layout skips both, and any exception is ignored.
		try {
			LinearLayout layout1 = (LinearLayout) findViewById(R.id.start_activity_layout);
			if (layout1 != null) {
				if (SplashScreen.getIsBlacklisted(getActivity())) {
					hideCrossPromoBox(this, layout1);
				} else{
					showCrossPromoBox(this, layout1);
				}
			}
		} catch (Exception ig) {}
		// The disclaimer appears only on blacklisted devices and at most once, because
		// showDisclaimer stores the flag that hasShownDisclaimer reads.
		try {
			if (SplashScreen.getIsBlacklisted(this) && !hasShownDisclaimer()) {
				showDisclaimer();
			}
		} catch (Exception ig) {}
	}

	/**
	 * Defaults to false, so the first blacklisted launch shows the disclaimer.
	 */
	public boolean hasShownDisclaimer() {
		SharedPreferences prefs = getApplicationContext()
				.getSharedPreferences("HasShownDisclaimer", MODE_PRIVATE);
		return prefs.getBoolean("HasShownDisclaimer", false);
	}

	/**
	 * The flag is committed synchronously before the dialog is built, so a failure while showing
	 * it still counts as shown and is not retried. The dialog cannot be cancelled, and its Ok
	 * listener is empty, so Ok only closes it.
	 */
	public void showDisclaimer() {
		SharedPreferences prefs = getApplicationContext()
				.getSharedPreferences("HasShownDisclaimer", MODE_PRIVATE);
		prefs.edit().putBoolean("HasShownDisclaimer", true).commit();

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("PLEASE READ");
		builder.setMessage(
						getString(R.string.disclaimer))
				.setPositiveButton("Ok", dialogClickListener)
				.setCancelable(false).show();

	}

	/**
	 * A missing remote value (null) leaves the search enabled; only the exact string "false"
	 * disables it. For example, "FALSE" keeps it enabled, because equals is case-sensitive. The
	 * result also requires the second Ads check to be true.
	 */
	public boolean shouldEnableArtistSearch() {
		boolean artistSearchEnabled_Boolean = true;
		String isArtistSearchEnabled_String = Ads.getRemoteSetting(this,
				Ads.REMOTE_SETTING_IS_ARTIST_SEARCH_ENABLED, null);
		if (isArtistSearchEnabled_String != null
				&& isArtistSearchEnabled_String.equals("false")) {
			artistSearchEnabled_Boolean = false;
		}
		if (artistSearchEnabled_Boolean && Ads.isXiamiEnabled(this)) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public void executeSearchInSearchActivity(String query) {
		// Nothing to do here
	}

	/**
	 * Gives the inherited helpers and Ads calls this instance as their Activity.
	 */
	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public void onBackPressed() {
		// Online, Ads.exit handles leaving; offline, the activity just finishes.
		if (Ads.isOnline(this)) {
			Ads.exit(this);
		} else {
			finish();
		}
	}
}
