package tr.syvitro.download.paradise.utils;

/**
 * One artist of the artist search: the name, the picture and the artist's page.
 *
 */
public class Artist {

  private String name;
  private String imageUrl;
  private String pageUrl;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getImageUrl() {
    return imageUrl;
  }

  public void setImageUrl(String imageUrl) {
    this.imageUrl = imageUrl;
  }

  public void setPageUrl(String pageUrl) {
    this.pageUrl = pageUrl;
  }

}
