package tr.syvitro.download.paradise.utils;

/**
 * Interface used to inform the object that implemented this interface that the "Music" directory was
 * succesfully parsed.
 *
 */
public interface FinishedParsingSongDirectory {
  /**
   * Takes no data; only signals that directory parsing has finished.
   */
  public void parsedDirectory();
}
