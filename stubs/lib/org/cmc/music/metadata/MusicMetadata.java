// Stand-in for the org.cmc.music ID3 library (not served by any registry): the tag values to write
// (title, artist, album, pictures); MyID3 writes them with mp3agic.
package org.cmc.music.metadata;

import java.util.Vector;

public class MusicMetadata implements IMusicMetadata {

	private final String name;
	private String songTitle;
	private String artist;
	private String album;
	private Vector<ImageData> pictureList = new Vector<ImageData>();

	public MusicMetadata(String name) {
		this.name = name;
	}

	public String getSongTitle() {
		return songTitle;
	}

	public void setSongTitle(String songTitle) {
		this.songTitle = songTitle;
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public String getAlbum() {
		return album;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public Vector<ImageData> getPictureList() {
		return pictureList;
	}

	public void setPictureList(Vector<ImageData> pictureList) {
		this.pictureList = pictureList;
	}

	@Override
	public String toString() {
		return name + ": " + artist + " - " + songTitle + " [" + album + "]";
	}
}
