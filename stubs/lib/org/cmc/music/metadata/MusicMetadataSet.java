// Stand-in for the org.cmc.music ID3 library (not served by any registry): what MyID3.read found in a file.
package org.cmc.music.metadata;

public class MusicMetadataSet {

	private final IMusicMetadata simplified;

	public MusicMetadataSet(IMusicMetadata simplified) {
		this.simplified = simplified;
	}

	public IMusicMetadata getSimplified() {
		return simplified;
	}
}
