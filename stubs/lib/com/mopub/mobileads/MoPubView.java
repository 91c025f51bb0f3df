// Stand-in for the MoPub ad SDK's banner view: no ad service exists here, so no ad is ever loaded or shown.
package com.mopub.mobileads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MoPubView extends View {

	public interface BannerAdListener {
		void onBannerLoaded(MoPubView banner);
		void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);
		void onBannerClicked(MoPubView banner);
		void onBannerExpanded(MoPubView banner);
		void onBannerCollapsed(MoPubView banner);
	}

	private BannerAdListener mListener;
	private String mAdUnitId;
	private String mKeywords;

	public MoPubView(Context context) {
		super(context);
	}

	public MoPubView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBannerAdListener(BannerAdListener listener) {
		mListener = listener;
	}

	public void setAdUnitId(String adUnitId) {
		mAdUnitId = adUnitId;
	}

	public void setKeywords(String keywords) {
		mKeywords = keywords;
	}

	// No ad service: nothing is loaded and the listener is never called.
	public void loadAd() {
	}

	public void destroy() {
		mListener = null;
	}
}
