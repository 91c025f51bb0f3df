/*
 * Draws each Artist of a list shared with its creator as a row with an image and a name, reusing
 * row views through a ViewHolder stored in the view's tag. getCount reads the list live, so
 * changes the caller makes appear after notifyDataSetChanged. getItem and getItemId return
 * placeholders, so click handling must index the caller's list by position.
 */
package tr.syvitro.download.paradise.visual;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import tr.syvitro.download.paradise.DownloaderApplication;
import tr.syvitro.download.paradise.R;
import tr.syvitro.download.paradise.utils.Artist;

public class SearchArtistAdapter extends BaseAdapter{

	Context mContext;
	List<Artist> artistList;
	
	/**
	 * The context must be an Activity, because getView casts it to obtain its layout inflater.
	 */
	public SearchArtistAdapter(Context mContext, List<Artist> artistList){
		this.mContext = mContext;
		this.artistList = artistList;
	}
	
	@Override
	public int getCount() {
		// A null list counts as zero rows.
		return artistList != null ? artistList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder viewHolder;
		
		// A new row is inflated only when no recycled view is offered; otherwise the holder saved
		// in its tag supplies the child views without another findViewById.
		if (convertView == null) {
			convertView = ((Activity) mContext).getLayoutInflater().inflate(R.layout.artist_item, parent ,false);
			viewHolder = new ViewHolder();
			viewHolder.artistImage = (ImageView) convertView.findViewById(R.id.iv_artist_image);
			viewHolder.artistName = (TextView) convertView.findViewById(R.id.tv_artist_item_name);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// The artist image loads only when the shared image worker exists; otherwise only the name
		// is set.
		if(DownloaderApplication.image_worker != null){
			DownloaderApplication.image_worker.loadImage( artistList.get(position).getImageUrl(), viewHolder.artistImage );
			DownloaderApplication.image_worker.setImageFadeIn( false );
		}
		
		viewHolder.artistName.setText( artistList.get(position).getName() );
		
		return convertView;
	}
	
	class ViewHolder {
		ImageView artistImage;
		TextView artistName;
	}

}
