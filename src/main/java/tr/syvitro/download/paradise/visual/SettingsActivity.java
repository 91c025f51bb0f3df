/*
 * Settings screen with three buttons: one opens a directory picker and stores the returned path as
 * the song save directory, one offers a Light/Dark theme dialog, and one shows an ad interstitial.
 * The folder button's label shows the current save directory. onCreate fills that label from the
 * application, and onActivityResult refreshes it after a new pick, both through updateFolder. The
 * directory choice comes back through startActivityForResult and is matched by REQUEST_CODE.
 */
package tr.syvitro.download.paradise.visual;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import tr.syvitro.download.paradise.BaseActivity;
import tr.syvitro.download.paradise.DownloaderApplication;
import tr.syvitro.download.paradise.R;

public class SettingsActivity extends BaseActivity {
    /**
     * Tags the directory-picker request so onActivityResult can tell its result apart from any
     * other.
     */
    private static final int REQUEST_CODE = 234;

    Button folderSelector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);
        getSupportActionBar().setTitle(getString(R.string.action_settings));

        folderSelector = (Button) findViewById(R.id.bt_select_folder);
        Button themeSelector = (Button) findViewById(R.id.bt_select_theme);

        Button freeMusicTools = (Button) findViewById(R.id.bt_free_music_tools);

        // The free music tools button may be absent from the layout, so its listener is attached
        // only when the view exists.
        if (freeMusicTools != null) {
            freeMusicTools.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Ads.showMoreAppsInterstitial(getActivity());
                }
            });
        }

        folderSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Explicit intent to FileBrowserActivity carrying a directory-selection action;
                // the chosen path returns in onActivityResult under REQUEST_CODE.
                Intent fileExploreIntent = new Intent(
                        "ua.com.vassiliev.androidfilebrowser.SELECT_DIRECTORY_ACTION", null, SettingsActivity.this, FileBrowserActivity.class
                );
                startActivityForResult(fileExploreIntent, REQUEST_CODE);
            }
        });

        this.updateFolder(DownloaderApplication.getInstance().getSaveSongDirectory());

        themeSelector.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("InlinedApi")
            @Override
            public void onClick(View v) {
                // The two lists are parallel: the label at index i maps to the theme style at
                // index i. For example, tapping Dark (index 1) applies R.style.DarkTheme.
                List<String> options = new ArrayList<String>();
                List<Integer> themes = new ArrayList<Integer>();
                options.add("Light");
                options.add("Dark");
                themes.add(R.style.LightTheme);
                themes.add(R.style.DarkTheme);

                themeChooser(options, themes);
            }
        });
        themeSelector.setText(Html.fromHtml("<strong><em>" + getString(R.string.select_theme) + "</em></strong>"));

    }


    /**
     * Shows the bold italic folder label with the directory path on a small second line. It does
     * nothing if called before onCreate has found the button.
     */
    public void updateFolder(String directory) {
        if (this.folderSelector != null)
            this.folderSelector.setText(Html.fromHtml("<strong><em>" +
                    this.getString(R.string.select_folder) + "</em></strong><br>" +
                    "<small>" + directory + "</small>"));
    }

    /**
     * The tapped row's position indexes themes, so both lists must have the same length and order.
     */
    public void themeChooser(List<String> options, final List<Integer> themes) {

        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
        builder.setCancelable(true)
                .setTitle(Html.fromHtml("<strong><em>" + getString(R.string.select_theme) + "</em></strong>"))
                .setAdapter(
                        new ArrayAdapter<String>(this, R.layout.list_dialog_text, R.id.tv_list_dialog_text, options),
                        new DialogInterface.OnClickListener() {

                            @Override
                            @SuppressLint("NewApi")
                            public void onClick(DialogInterface dialog, int pos) {
                                DownloaderApplication.getInstance().changeTheme(themes.get(pos));
                                dialog.dismiss();
                            }
                        });

        builder.create();
        builder.show();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_CODE) {
            // Only a successful pick is applied: the path is saved in the application, announced
            // in a toast and written into the folder button. A cancelled pick changes nothing.
            if (resultCode == RESULT_OK) {
                String currentSaveDirectory = data.getStringExtra(
                        "ua.com.vassiliev.androidfilebrowser.directoryPathRet"
                );
                DownloaderApplication.getInstance().setSaveSongDirectory(currentSaveDirectory);
                Toast.makeText(this, getString(R.string.save_directory_changed) + currentSaveDirectory, Toast.LENGTH_LONG).show();

                updateFolder(currentSaveDirectory);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void executeSearchInSearchActivity(String songName) {

    }
}
