// Stand-in for the org.cmc.music ID3 library (not served by any registry): the tag values read from a file.
package org.cmc.music.metadata;

public interface IMusicMetadata {

	String getArtist();

	String getAlbum();
}
