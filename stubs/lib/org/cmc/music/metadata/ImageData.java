// Stand-in for the org.cmc.music ID3 library (not served by any registry): a picture for the tag.
package org.cmc.music.metadata;

public class ImageData {

	public final byte[] imageData;
	public final String mimeType;
	public final String description;
	public final int pictureType;

	public ImageData(byte[] imageData, String mimeType, String description, int pictureType) {
		this.imageData = imageData;
		this.mimeType = mimeType;
		this.description = description;
		this.pictureType = pictureType;
	}
}
