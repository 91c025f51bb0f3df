package tr.syvitro.download.paradise.visual;

import android.content.Context;

/**
 * The dialog of VerifySongAsyncMethod2 and VerifySongAsyncMethodZaycev; the same as PreviewDialog.
 */
public class PreviewDialogMethod2 extends PreviewDialog {

	public PreviewDialogMethod2(Context context, String imageUrl) {
		super(context, imageUrl);
	}
}
