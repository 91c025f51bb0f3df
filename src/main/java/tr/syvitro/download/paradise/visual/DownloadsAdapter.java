/*
 * Binds the download screen's songs to rows, and every row gets the song's title. Songs with ids
 * 30000 to 30002 become bold header rows with the title alone. Other songs add the artist, and a
 * song whose status is CURRENT_DOWNLOADING also shows a bar and a "KB / KB" text taken from the
 * DownloadingItem with its id. Rows are recycled through a ViewHolder kept in each view's tag.
 */
package tr.syvitro.download.paradise.visual;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import tr.syvitro.download.paradise.PlaylistDatabaseController;
import tr.syvitro.download.paradise.R;
import tr.syvitro.download.paradise.utils.Song;

/**
 * Rows of the downloads screen. Both lists are the activity's own, kept by reference, so
 * notifyDataSetChanged shows their current content.
 */
public class DownloadsAdapter extends BaseAdapter {

	Context mContext;
	List<Song> songList;
	List<DownloadingItem> progressList;

	public DownloadsAdapter(Context context, List<Song> songList, List<DownloadingItem> progressList) {
		this.mContext = context;
		this.songList = songList;
		this.progressList = progressList;
	}

	@Override
	public int getCount() {
		return songList.size();
	}

	@Override
	public Object getItem(int position) {
		return songList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id names a row slot, not a song.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(R.layout.download_item, parent, false);
			holder = new ViewHolder();
			holder.title = (TextView) view.findViewById(R.id.tv_download_item_title);
			holder.artist = (TextView) view.findViewById(R.id.tv_download_item_artist);
			holder.progressBar = (ProgressBar) view.findViewById(R.id.pb_download_item);
			holder.progressText = (TextView) view.findViewById(R.id.tv_download_item_progress);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// A recycled view may come from a header or a downloading row, so every branch below sets
		// the typeface and each visibility again.
		Song song = songList.get(position);
		holder.title.setText(song.getTitle());

		// Ids 30000, 30001 and 30002 are the section headers: the title alone, in bold.
		long id = song.getId();
		if (id == 30000L || id == 30001L || id == 30002L) {
			holder.title.setTypeface(null, Typeface.BOLD);
			holder.artist.setVisibility(View.GONE);
			holder.progressBar.setVisibility(View.GONE);
			holder.progressText.setVisibility(View.GONE);
			return view;
		}

		holder.title.setTypeface(null, Typeface.NORMAL);
		holder.artist.setVisibility(View.VISIBLE);
		holder.artist.setText(song.getArtistName());

		// Status 2 is downloading; its progress comes from the entry with the same id, if one
		// has arrived yet.
		if (song.getDownloadStatus() == PlaylistDatabaseController.CURRENT_DOWNLOADING) {
			int downloaded = 0;
			int total = 0;
			// The first entry with this id wins; downloaded and total stay 0 when none has
			// arrived, which gives the text "0 KB / 0 KB".
			for (DownloadingItem item : progressList) {
				if (item.getId() == id) {
					downloaded = item.getDownloadedSize();
					total = item.getDownloadSize();
					break;
				}
			}
			holder.progressBar.setVisibility(View.VISIBLE);
			holder.progressBar.setMax(total);
			holder.progressBar.setProgress(downloaded);
			holder.progressText.setVisibility(View.VISIBLE);
			// Integer division truncates: 1536000 of 3072000 bytes reads "1500 KB / 3000 KB", and
			// a total of -1 reads as 0 KB.
			holder.progressText.setText(downloaded / 1024 + " KB / " + total / 1024 + " KB");
		} else {
			holder.progressBar.setVisibility(View.GONE);
			holder.progressText.setVisibility(View.GONE);
		}
		return view;
	}

	class ViewHolder {
		TextView title;
		TextView artist;
		ProgressBar progressBar;
		TextView progressText;
	}
}
