/*
 * Binds a list of songs to list rows, showing each song's title and artist name in a song_item
 * row. getView inflates a row only when no recycled view is passed in, and caches the row's two
 * text views in a ViewHolder stored as the view's tag, so recycled rows skip the lookups. A null
 * list counts as empty with zero rows.
 */
package tr.syvitro.download.paradise.visual;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import tr.syvitro.download.paradise.R;
import tr.syvitro.download.paradise.utils.Song;

public class SearchSongAdapter extends BaseAdapter {

    Context mContext;

    List<Song> songList;

    public SearchSongAdapter(Context context, List<Song> songList) {
        this.mContext = context;
        this.songList = songList;
    }

    @Override
    public int getCount() {
        // A null list yields a count of zero, so the list view asks for no rows.
        return songList != null ? songList.size() : 0;
    }

    @Override
    public boolean isEmpty() {
        return songList == null || songList.size() == 0 ? true : false;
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
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            // The cast requires the adapter's context to be an Activity; any other context throws
            // ClassCastException on the first inflate.
            LayoutInflater mInflater = ((Activity) mContext).getLayoutInflater();
            view = mInflater.inflate(R.layout.song_item, parent, false);
            holder = new ViewHolder();
            holder.songTitle = (TextView) view.findViewById(R.id.tv_song_item_title);
            holder.songSubtitle = (TextView) view.findViewById(R.id.tv_song_item_subtitle);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        if (holder != null) {
            holder.songTitle.setText(this.songList.get(position).getTitle());
            holder.songSubtitle.setText(this.songList.get(position).getArtistName());
        }
        return view;
    }


    class ViewHolder {
        TextView songTitle;
        TextView songSubtitle;
    }

}
