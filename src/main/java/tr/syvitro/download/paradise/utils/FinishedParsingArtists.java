package tr.syvitro.download.paradise.utils;

import java.util.List;

/**
 * Interface used for returning a list of artists to the object that implemented this interface.
 *
 */
public interface FinishedParsingArtists {
  /**
   * Receives the parsed artists once, when parsing has completed.
   */
  public void onFinishedParsingArtists(List<Artist> artists);
}
