package tr.syvitro.download.paradise.visual;

/**
 * Progress of one running download, as the "download_update" broadcast reports it. Sizes are in
 * bytes; the total is -1 when the server sends no length.
 */
public class DownloadingItem {

	private int id;
	private int downloadedSize;
	private int downloadSize;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getDownloadedSize() {
		return downloadedSize;
	}

	public void setDownloadedSize(int downloadedSize) {
		this.downloadedSize = downloadedSize;
	}

	public int getDownloadSize() {
		return downloadSize;
	}

	public void setDownloadSize(int downloadSize) {
		this.downloadSize = downloadSize;
	}
}
