// Stand-in for the org.cmc.music ID3 library (not served by any registry): the error of a failed tag write.
package org.cmc.music.common;

public class ID3WriteException extends Exception {

	public ID3WriteException(String message, Throwable cause) {
		super(message, cause);
	}
}
