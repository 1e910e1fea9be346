/*
 * Creates the SQLite database holding the shows, tracks and downloads tables, building each CREATE
 * TABLE from the column registries. Any upgrade drops all three tables, resets the last_update
 * preference to 0 and rebuilds the tables empty.
 */
package hu.zalnedex.android.m2oreloader.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class M2oSQLiteOpenHelper extends SQLiteOpenHelper {

	/**
	 * Raising this number makes the framework call onUpgrade on existing databases, which discards
	 * all stored rows.
	 */
	private final static int DATABASE_VERSION = 3;
	private final static String DATABASE_NAME = "m2oreloader.db";

	private SharedPreferences settings;

	public M2oSQLiteOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		settings = context.getSharedPreferences("m2oReloaderPref", Context.MODE_PRIVATE);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// E.g. the third statement gives CREATE TABLE downloads(_id integer primary key
		// autoincrement, download_id long);
		db.execSQL("CREATE TABLE " + ShowColumns._TABLE_NAME + ShowColumns.getCreateString() + ";");
		db.execSQL("CREATE TABLE " + TrackColumns._TABLE_NAME + TrackColumns.getCreateString() + ";");
		db.execSQL("CREATE TABLE " + DownloadColumns._TABLE_NAME + DownloadColumns.getCreateString() + ";");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// drop tables
		try {
			db.execSQL("DROP TABLE " + ShowColumns._TABLE_NAME + ";");
		} catch (SQLException se) {
			Log.w("m2oReloader", se);
		}
		try {
			db.execSQL("DROP TABLE " + TrackColumns._TABLE_NAME + ";");
		} catch (SQLException se) {
			Log.w("m2oReloader", se);
		}
		try {
			db.execSQL("DROP TABLE " + DownloadColumns._TABLE_NAME + ";");
		} catch (SQLException se) {
			Log.w("m2oReloader", se);
		}
		// reset shared preferences
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("last_update", 0L);
		editor.commit();
		// create tables again
		onCreate(db);
	}

}
