package tr.syvitro.download.paradise;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PlaylistDatabaseController extends SQLiteOpenHelper {

	public static final String KEY_TITLE = "title";
	public static final String KEY_ARTIST = "artist";
	public static final String KEY_ALBUM = "album";
	public static final String KEY_IMAGE_URL = "image";
	public static final String KEY_URL = "url";
	public static final String KEY_DOWNLOAD_STATUS = "downloaded";
	public static final String KEY_DATE = "date";
	public static final String KEY_ROWID = "_id";
	public static final String KEY_FILE_DIRECTORY = "directory";
	
	/**
	 * Sorting by this column in descending order lists current downloads (2), then pending (1),
	 * finished (0) and failed (-1).
	 */
	public static final int FAILED_DOWNLOAD = -1;
	public static final int FINISHED_DOWNLOAD = 0;
	public static final int PENDING_DOWNLOAD = 1;
	public static final int CURRENT_DOWNLOADING = 2;
	
	private static final String DATABASE_NAME = "downloads";
	private static final String DATABASE_TABLE = "downloadqueue";
	/**
	 * Raising this needs a matching branch in onUpgrade; from version 3, onUpgrade changes
	 * nothing.
	 */
	private static final int DATABASE_VERSION = 3;

	private static final String DATABASE_CREATE = "create table "
			+ DATABASE_TABLE + " (" + KEY_ROWID
			+ " integer primary key autoincrement, " + KEY_TITLE
			+ " text not null, " + KEY_URL + " text not null, "
			+ KEY_DOWNLOAD_STATUS + " integer, " + KEY_ARTIST + " text, " 
			+ KEY_FILE_DIRECTORY + " text, " + KEY_IMAGE_URL + " text, "
			+ KEY_ALBUM + " text, "
			+ KEY_DATE + " DATETIME DEFAULT CURRENT_TIMESTAMP" + ");";

	private SQLiteDatabase mDb;

	public PlaylistDatabaseController(final Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		// Opening the writable database here runs onCreate or onUpgrade during construction.
		mDb = this.getWritableDatabase();
	}
	
	public PlaylistDatabaseController(final Context context, String name,
		SQLiteDatabase.CursorFactory factory, int version) {
	// The name, factory and version arguments are not used, so this constructor behaves like the
	// one above.
	super(context, DATABASE_NAME, null, DATABASE_VERSION);
	mDb = this.getWritableDatabase();
}

	@Override
	public void onCreate(final SQLiteDatabase db) {
		// Fresh installs get the artist and album columns here, so onUpgrade only adds them for
		// versions 1 and 2.
		db.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, int oldVersion,
			final int newVersion) {
		if(oldVersion == 2 || oldVersion == 1){ //older databases lack the artist and album columns
			db.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN " + KEY_ARTIST + " TEXT");
			db.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN " + KEY_ALBUM + " TEXT");
		}
	}

	/**
	 * Insert a new song into downloadqueue table in the database
	 * @param title
	 * @param link
	 * @return long - song _id
	 */
	public long addItem(String title, String artist,
			String album, String link, String imageUrl) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_TITLE, title);
		initialValues.put(KEY_URL, link);
		initialValues.put(KEY_ARTIST, artist);
		initialValues.put(KEY_ALBUM, album);
		initialValues.put(KEY_IMAGE_URL, imageUrl);
		// New rows start as currently downloading, not pending. The date comes from the column
		// default, and the directory stays null until addFinishedDownload. Title and link are
		// not-null columns, so a null for either makes insert return -1.
		initialValues.put(KEY_DOWNLOAD_STATUS, CURRENT_DOWNLOADING);
		return mDb.insert(DATABASE_TABLE, null, initialValues);
	}

	/**
	 * Update a song row in downloadqueue table in the database
	 * @param rowId
	 * @param key
	 * @param status
	 * @return boolean
	 */
	public boolean updateSongColumn(long rowId, String key, int status) {
		ContentValues args = new ContentValues();
		// The key is a column name used as given. The result is true only when a row with rowId
		// exists.
		args.put(key, status);
		return (mDb.update(DATABASE_TABLE, args, 
				KEY_ROWID + "=" + rowId, null) > 0);
	}
	
	/**
	 * Update a song row in downloadqueue table in the database
	 * @param rowId
	 * @param key
	 * @param status
	 * @return boolean
	 */
	public boolean updateSongColumn(long rowId, String key, String status) {
		ContentValues args = new ContentValues();
		args.put(key, status);
		return (mDb.update(DATABASE_TABLE, args, 
				KEY_ROWID + "=" + rowId, null) > 0);
	}
	
	/**
	 * Add a song directory for finished downloads
	 * @param rowId
	 * @param path
	 * @return
	 */
	public boolean addFinishedDownload(long rowId, String path) {
		ContentValues args = new ContentValues();
		args.put(KEY_FILE_DIRECTORY, path);
		// The path and the finished status are written in one update, so both change together.
		args.put(KEY_DOWNLOAD_STATUS, FINISHED_DOWNLOAD);
		return (mDb.update(DATABASE_TABLE, args, 
				KEY_ROWID + "=" + rowId, null) > 0);
		
	}
	

	/**
	 * Get all song records with a given download status
	 * The records are sorted by the most recent downloads
	 * @param downloadStatus see FAILED_DOWNLOAD, PENDING_DOWNLOAD
	 * @return Cursor
	 */
	public Cursor getAllSongsWithStatus(int downloadStatus) {
		return mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID, 
				KEY_TITLE, KEY_ALBUM, KEY_URL, KEY_DOWNLOAD_STATUS, 
				KEY_DATE, KEY_ARTIST, KEY_FILE_DIRECTORY, KEY_IMAGE_URL },
				KEY_DOWNLOAD_STATUS + " = " + downloadStatus, null, null,
				null, KEY_DOWNLOAD_STATUS + " DESC, " + KEY_DATE + " DESC");
	}

	/**
	 * Get all saved song records in database
	 * @return Cursor
	 */
	public Cursor getAllSongRecords() {
		// There is no date ordering here, so rows with the same status come back in unspecified
		// order.
		return mDb.rawQuery("select * from " + DATABASE_TABLE + " ORDER BY "
				+ KEY_DOWNLOAD_STATUS + " DESC", null);
	}
	
	/**
	 * Delete a song entry from database
	 * @param rowId
	 * @return boolean successfully deleted
	 */
	public boolean deleteSong(long rowId) {
		// Returns false when no row has this id.
		return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
	}

}
