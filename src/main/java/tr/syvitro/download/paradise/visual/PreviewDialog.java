package tr.syvitro.download.paradise.visual;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import tr.syvitro.download.paradise.R;
import tr.syvitro.download.paradise.downloaders.DownloadImageTask;

/**
 * A result's dialog with room for the cover above the options. The cover is fetched from
 * imageUrl when the dialog is shown, and saved under the dialog's title ("Title - Artist").
 */
public class PreviewDialog extends AlertDialog.Builder {

	/**
	 * The cover view of the latest dialog; hidden until DownloadImageTask has a picture.
	 */
	public static ImageView mIcon;

	private String imageUrl;
	private String songDetails;
	private boolean imageStarted = false;

	public PreviewDialog(Context context, String imageUrl) {
		super(context);
		this.imageUrl = imageUrl;
		View view = LayoutInflater.from(context).inflate(R.layout.preview_dialog, null);
		mIcon = (ImageView) view.findViewById(R.id.titleIcon);
		mIcon.setVisibility(View.GONE);
		setView(view);
	}

	@Override
	public AlertDialog.Builder setTitle(CharSequence title) {
		// The title names the saved cover, so it is kept for the image task.
		songDetails = title != null ? title.toString() : null;
		return super.setTitle(title);
	}

	@Override
	public AlertDialog show() {
		AlertDialog dialog = super.show();
		// Started once, and only when the song has an image page to read.
		if (!imageStarted && imageUrl != null) {
			imageStarted = true;
			new DownloadImageTask(mIcon, songDetails).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, imageUrl);
		}
		return dialog;
	}
}
