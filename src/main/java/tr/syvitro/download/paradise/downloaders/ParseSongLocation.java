package tr.syvitro.download.paradise.downloaders;

import android.content.Context;

import tr.syvitro.download.paradise.utils.FinishedParsingSongDirectory;
import tr.syvitro.download.paradise.utils.Song;

/**
 * The location step of the search screen's player bar; the same work as ParseXiamiSongLocation.
 */
public class ParseSongLocation extends ParseXiamiSongLocation {

    public ParseSongLocation(Context context, Song song, FinishedParsingSongDirectory finishedInterface) {
        super(context, song, finishedInterface);
    }
}
