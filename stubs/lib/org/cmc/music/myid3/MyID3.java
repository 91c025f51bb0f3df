// Stand-in for the org.cmc.music ID3 library (not served by any registry): reads and writes the
// tags by handing on to mp3agic.
package org.cmc.music.myid3;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.NotSupportedException;
import com.mpatric.mp3agic.UnsupportedTagException;

import org.cmc.music.common.ID3WriteException;
import org.cmc.music.metadata.ImageData;
import org.cmc.music.metadata.MusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class MyID3 {

	/**
	 * Reads the title, artist and album of the file's tags (ID3v2 first, else ID3v1).
	 * Returns null when the file holds no readable MP3.
	 */
	public MusicMetadataSet read(File file) throws IOException {
		Mp3File mp3;
		try {
			mp3 = new Mp3File(file);
		} catch (UnsupportedTagException | InvalidDataException e) {
			return null;
		} catch (IllegalArgumentException e) {
			// mp3agic's answer to a file shorter than an ID3v1 tag
			return null;
		}
		ID3v1 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.getId3v1Tag();
		MusicMetadata values = new MusicMetadata(file.getName());
		if (tag != null) {
			values.setSongTitle(tag.getTitle());
			values.setArtist(tag.getArtist());
			values.setAlbum(tag.getAlbum());
		}
		return new MusicMetadataSet(values);
	}

	/**
	 * Writes the title, artist, album and first picture of values into the file's ID3v2 tag
	 * (the existing one, or a new ID3v2.4 tag). The file is saved to a temporary file beside
	 * it, which then replaces it.
	 */
	public void update(File file, MusicMetadataSet set, MusicMetadata values)
			throws UnsupportedEncodingException, ID3WriteException, IOException {
		Mp3File mp3;
		try {
			mp3 = new Mp3File(file);
		} catch (UnsupportedTagException | InvalidDataException e) {
			throw new ID3WriteException("cannot read " + file, e);
		}
		ID3v2 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : new ID3v24Tag();
		if (values.getSongTitle() != null)
			tag.setTitle(values.getSongTitle());
		if (values.getArtist() != null)
			tag.setArtist(values.getArtist());
		if (values.getAlbum() != null)
			tag.setAlbum(values.getAlbum());
		if (!values.getPictureList().isEmpty()) {
			ImageData picture = values.getPictureList().get(0);
			tag.setAlbumImage(picture.imageData, mimeType(picture),
					(byte) picture.pictureType, picture.description);
		}
		mp3.setId3v2Tag(tag);

		File temp = new File(file.getParentFile(), file.getName() + ".id3tmp");
		try {
			mp3.save(temp.getPath());
			Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (NotSupportedException e) {
			throw new ID3WriteException("cannot write " + file, e);
		} finally {
			temp.delete();
		}
	}

	// The picture's own type when given, else PNG or JPEG by the data's first bytes.
	private static String mimeType(ImageData picture) {
		if (picture.mimeType != null && picture.mimeType.length() > 0)
			return picture.mimeType;
		byte[] d = picture.imageData;
		if (d.length >= 4 && (d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G')
			return "image/png";
		return "image/jpeg";
	}
}
