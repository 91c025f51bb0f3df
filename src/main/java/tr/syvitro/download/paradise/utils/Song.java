/*
 * Holds one song's metadata, its download url and its downloads-database state, and also supplies
 * the random user agents the search tasks send. Search tasks create it empty and fill in title,
 * artist and url, while the eight-argument constructor restores a saved row. Because saved result
 * lists are serialized, every instance field is part of the stored form.
 */
package tr.syvitro.download.paradise.utils;

import android.content.Context;

import java.io.Serializable;
import java.util.Random;

/**
 * One song as the search engines, the dialogs, the downloaders and the downloads list pass it
 * around. Serializable, since saved search results are written as a list of songs.
 *
 */
public class Song implements Serializable {

  /**
   * Serialization compares this value when reading, so changing it makes lists saved before the
   * change fail to load.
   */
  private static final long serialVersionUID = 1L;

  /**
   * getRandomUserAgent picks one of these uniformly: nextInt(4) yields an index from 0 to 3.
   */
  private static final String[] USER_AGENTS = {
      "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/35.0.1916.153 Safari/537.36",
      "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:30.0) Gecko/20100101 Firefox/30.0",
      "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_3) AppleWebKit/537.75.14 (KHTML, like Gecko) Version/7.0.3 Safari/537.75.14",
      "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/35.0.1916.114 Safari/537.36" };

  private static final String[] MOBILE_USER_AGENTS = {
      "Mozilla/5.0 (Linux; Android 4.4.2; Nexus 5 Build/KOT49H) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/35.0.1916.141 Mobile Safari/537.36",
      "Mozilla/5.0 (iPhone; CPU iPhone OS 7_1_1 like Mac OS X) AppleWebKit/537.51.2 (KHTML, like Gecko) Version/7.0 Mobile/11D201 Safari/9537.53",
      "Mozilla/5.0 (Linux; U; Android 4.1.2; en-us; GT-I9300 Build/JZO54K) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30" };

  /**
   * One instance serves every call; java.util.Random's methods may be called from several threads
   * at once.
   */
  private static final Random random = new Random();

  /**
   * -1 until the song has a row in the downloads database.
   */
  private long id = -1;
  private String title;
  private String artistName;
  private String album;
  private String downloadUrl;
  private String imageUrl;
  private String soundcloudUrl;
  private String type;
  private String directory;
  private int length;
  private int size;
  private int bitrate;
  /**
   * Stays 0 for a song created by a search, since only the database constructor and the setter
   * assign it.
   */
  private int downloadStatus;

  public Song() {
  }

  /**
   * Only the id is set; every other field keeps its default, null or 0.
   */
  public Song(long id) {
    this.id = id;
  }

  /**
   * A row of the downloads database.
   */
  public Song(long id, String title, String artistName, String downloadUrl, int downloadStatus,
      String imageUrl, String directory, String album) {
    // soundcloudUrl, type, length, size and bitrate are not part of the row and keep their
    // defaults.
    this.id = id;
    this.title = title;
    this.artistName = artistName;
    this.downloadUrl = downloadUrl;
    this.downloadStatus = downloadStatus;
    this.imageUrl = imageUrl;
    this.directory = directory;
    this.album = album;
  }

  public static String getRandomUserAgent() {
    return USER_AGENTS[random.nextInt(USER_AGENTS.length)];
  }

  /**
   * Picks among the three mobile strings the same way, with nextInt(3).
   */
  public static String getRandomMobileUserAgent() {
    return MOBILE_USER_AGENTS[random.nextInt(MOBILE_USER_AGENTS.length)];
  }

  /**
   * The file stored for a finished download.
   */
  public String getDirectory(Context context) {
    return directory;
  }

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getArtistName() {
    return artistName;
  }

  public void setArtistName(String artistName) {
    this.artistName = artistName;
  }

  public String getAlbum() {
    return album;
  }

  /**
   * Writes the field that getAlbum reads; the setter and getter names differ.
   */
  public void setAlbumName(String album) {
    this.album = album;
  }

  public String getDownloadUrl() {
    return downloadUrl;
  }

  public void setDownloadUrl(String downloadUrl) {
    this.downloadUrl = downloadUrl;
  }

  public String getImageUrl() {
    return imageUrl;
  }

  public void setImageUrl(String imageUrl) {
    this.imageUrl = imageUrl;
  }

  public String getSoundcloudUrl() {
    return soundcloudUrl;
  }

  public void setSoundcloudUrl(String soundcloudUrl) {
    this.soundcloudUrl = soundcloudUrl;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public void setLength(int length) {
    this.length = length;
  }

  public void setSize(int size) {
    this.size = size;
  }

  public void setBitrate(int bitrate) {
    this.bitrate = bitrate;
  }

  public int getDownloadStatus() {
    return downloadStatus;
  }

  public void setDownloadStatus(int downloadStatus) {
    this.downloadStatus = downloadStatus;
  }

}
