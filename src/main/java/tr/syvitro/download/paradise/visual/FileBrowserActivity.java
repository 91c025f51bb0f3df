package tr.syvitro.download.paradise.visual;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tr.syvitro.download.paradise.DownloaderApplication;
import tr.syvitro.download.paradise.R;

/**
 * Folder chooser started by SettingsActivity. Select returns the shown folder under
 * "ua.com.vassiliev.androidfilebrowser.directoryPathRet"; Cancel and Back return nothing.
 */
public class FileBrowserActivity extends Activity {

	File currentFolder;
	TextView pathText;
	ListView folderList;
	List<String> entries = new ArrayList<String>();
	ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_browser);

		pathText = (TextView) findViewById(R.id.tv_browser_path);
		folderList = (ListView) findViewById(R.id.lv_browser_folders);
		Button select = (Button) findViewById(R.id.bt_browser_select);
		Button cancel = (Button) findViewById(R.id.bt_browser_cancel);

		// Starts at the current save folder, or the storage root when that is missing.
		currentFolder = new File(DownloaderApplication.getInstance().getSaveSongDirectory());
		if (!currentFolder.isDirectory()) {
			currentFolder = Environment.getExternalStorageDirectory();
		}

		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, entries);
		folderList.setAdapter(adapter);
		folderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String name = entries.get(position);
				if (name.equals("..")) {
					currentFolder = currentFolder.getParentFile();
				} else {
					currentFolder = new File(currentFolder, name);
				}
				showFolder();
			}
		});

		select.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent result = new Intent();
				result.putExtra("ua.com.vassiliev.androidfilebrowser.directoryPathRet",
						currentFolder.getAbsolutePath());
				setResult(RESULT_OK, result);
				finish();
			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		showFolder();
	}

	/**
	 * Lists the sub-folders of currentFolder by name, after a ".." entry when it has a parent.
	 */
	void showFolder() {
		pathText.setText(currentFolder.getAbsolutePath());
		entries.clear();

		List<String> names = new ArrayList<String>();
		File[] files = currentFolder.listFiles();
		// listFiles gives null for a folder that cannot be read; it is shown empty.
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					names.add(file.getName());
				}
			}
		}
		Collections.sort(names, String.CASE_INSENSITIVE_ORDER);

		if (currentFolder.getParentFile() != null) {
			entries.add("..");
		}
		entries.addAll(names);
		adapter.notifyDataSetChanged();
	}
}
