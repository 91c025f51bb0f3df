// Stand-in for the MoPub ad SDK's banner error codes: no ad service exists here, so none is ever reported.
package com.mopub.mobileads;

public enum MoPubErrorCode {
	NO_FILL,
	UNSPECIFIED
}
