/*
 * Exposes the shows, tracks and downloads tables through a content provider. Each operation
 * matches the URI to one table and forwards to the database opened by the helper created in
 * onCreate. Any URI other than the three bare table URIs makes query and getType return null, and
 * delete and update return 0. Only insert sends a change notification.
 */
package hu.zalnedex.android.m2oreloader.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class M2oContentProvider extends ContentProvider {

	public final static String AUTHORITY = "hu.zalnedex.android.m2oreloader.m2ocp";
	/**
	 * The paths equal the tables' _TABLE_NAME values, so these URIs match the patterns registered
	 * below.
	 */
	public final static Uri CONTENT_SHOWS_URI = Uri.parse("content://" + AUTHORITY + "/shows");
	public final static Uri CONTENT_TRACKS_URI = Uri.parse("content://" + AUTHORITY + "/tracks");
	public final static Uri CONTENT_DOWNLOADS_URI = Uri.parse("content://" + AUTHORITY + "/downloads");

	private final static int URI_SHOWS = 1;
	private final static int URI_TRACKS = 2;
	private final static int URI_DOWNLOADS = 3;

	private static final UriMatcher uriMatcher;

	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// No item pattern such as shows/# is added, so a URI with an appended row ID returns
		// NO_MATCH.
		uriMatcher.addURI(AUTHORITY, ShowColumns._TABLE_NAME, URI_SHOWS);
		uriMatcher.addURI(AUTHORITY, TrackColumns._TABLE_NAME, URI_TRACKS);
		uriMatcher.addURI(AUTHORITY, DownloadColumns._TABLE_NAME, URI_DOWNLOADS);
	}

	private M2oSQLiteOpenHelper dbHelper;

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int result = 0;
		final int uriType = uriMatcher.match(uri);
		if (uriType == URI_SHOWS) {
			result = dbHelper.getWritableDatabase().delete(ShowColumns._TABLE_NAME, selection, selectionArgs);
		} else if (uriType == URI_TRACKS) {
			result = dbHelper.getWritableDatabase().delete(TrackColumns._TABLE_NAME, selection, selectionArgs);
		} else if (uriType == URI_DOWNLOADS) {
			result = dbHelper.getWritableDatabase().delete(DownloadColumns._TABLE_NAME, selection, selectionArgs);
		}
		return result;
	}

	@Override
	public String getType(Uri uri) {
		String result = null;
		final int uriType = uriMatcher.match(uri);
		if (uriType == URI_SHOWS) {
			result = ShowColumns.CONTENT_TYPE;
		} else if (uriType == URI_TRACKS) {
			result = TrackColumns.CONTENT_TYPE;
		} else if (uriType == URI_DOWNLOADS) {
			result = DownloadColumns.CONTENT_TYPE;
		}
		return result;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri result = null;
		final int uriType = uriMatcher.match(uri);
		// NO_MATCH is -1, so an unknown URI skips this block and the method returns null without
		// throwing.
		if (uriType > 0) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			Long idx = null;
			if (uriType == URI_SHOWS) {
				// insert returns the new row ID, or -1 on failure; -1 still yields a URI, which
				// the check below rejects.
				idx = db.insert(ShowColumns._TABLE_NAME, null, values);
				result = ContentUris.withAppendedId(CONTENT_SHOWS_URI, idx);
			} else if (uriType == URI_TRACKS) {
				idx = db.insert(TrackColumns._TABLE_NAME, null, values);
				result = ContentUris.withAppendedId(CONTENT_TRACKS_URI, idx);
			} else if (uriType == URI_DOWNLOADS) {
				idx = db.insert(DownloadColumns._TABLE_NAME, null, values);
				result = ContentUris.withAppendedId(CONTENT_DOWNLOADS_URI, idx);
			}

			// Observers of the new row's URI are notified; a failed insert throws instead of
			// returning.
			if (idx != null && result != null && idx > 0) {
				getContext().getContentResolver().notifyChange(result, null);
			} else {
				throw new SQLException("Failed to insert row into " + uri);
			}
		}
		return result;
	}

	@Override
	public boolean onCreate() {
		// Building the helper does not open the database; the get...Database calls in each
		// operation open or create it.
		dbHelper = new M2oSQLiteOpenHelper(this.getContext());
		return (dbHelper != null);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
		String[] selectionArgs, String sortOrder) {
		Cursor result = null;
		final int uriType = uriMatcher.match(uri);

		if (uriType == URI_SHOWS) {
			// A null projection becomes every registered column, e.g. _id, last_update,
			// show_group, show_id, show_name, show_order.
			if (projection == null) {
				projection = ShowColumns.getColumnNames();
			}
			// Group-by and having are not used; selection, its arguments and the sort order pass
			// through unchanged.
			result = dbHelper.getReadableDatabase().query(ShowColumns._TABLE_NAME, projection,
				selection, selectionArgs, null, null, sortOrder);
		} else if (uriType == URI_TRACKS) {
			if (projection == null) {
				projection = TrackColumns.getColumnNames();
			}
			result = dbHelper.getReadableDatabase().query(TrackColumns._TABLE_NAME, projection,
				selection, selectionArgs, null, null, sortOrder);
		} else if (uriType == URI_DOWNLOADS) {
			if (projection == null) {
				projection = DownloadColumns.getColumnNames();
			}
			result = dbHelper.getReadableDatabase().query(DownloadColumns._TABLE_NAME, projection,
				selection, selectionArgs, null, null, sortOrder);
		}

		return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
		String[] selectionArgs) {
		int result = 0;
		final int uriType = uriMatcher.match(uri);
		if (uriType == URI_SHOWS) {
			// Rows are chosen only by selection; the URI carries no row ID to apply.
			result = dbHelper.getWritableDatabase().update(ShowColumns._TABLE_NAME, values, selection, selectionArgs);
		} else if (uriType == URI_TRACKS) {
			result = dbHelper.getWritableDatabase().update(TrackColumns._TABLE_NAME, values, selection, selectionArgs);
		} else if (uriType == URI_DOWNLOADS) {
			result = dbHelper.getWritableDatabase().update(DownloadColumns._TABLE_NAME, values, selection, selectionArgs);
		}
		return result;
	}

}
