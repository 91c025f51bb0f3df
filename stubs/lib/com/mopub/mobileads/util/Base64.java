// Stand-in for the MoPub ad SDK's Base64 helper. It does NOT decode: decode returns the given
// text's bytes unchanged, so the site addresses the code hides with it stay hidden.
package com.mopub.mobileads.util;

public class Base64 {

	public static byte[] decode(String str, int flags) {
		return str.getBytes();
	}
}
