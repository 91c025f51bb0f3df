package tr.syvitro.download.paradise.utils;

import java.util.List;

/**
 * Interface used to return a list to the object that is implementing it.
 *
 */
public interface FinishedParsingSongs {
  /**
   * Shown callers invoke this from onPostExecute; the list may be empty.
   */
  public void onFinishParsing(List<Song> songs);
}
