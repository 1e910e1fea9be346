package hu.zalnedex.android.m2oreloader.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class M2oContentProviderTest {

	private Application app;
	private ContentResolver resolver;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		resolver = app.getContentResolver();
	}

	private static ContentValues values(String column, Object value) {
		ContentValues cv = new ContentValues();
		cv.put(column, String.valueOf(value));
		return cv;
	}

	private int count(Uri uri, String column, String value) {
		Cursor c = resolver.query(uri, null, column + " = ?", new String[] { value }, null);
		int count = c.getCount();
		c.close();
		return count;
	}

	@Test
	public void servesShowsTracksAndDownloadsOnTheManifestAuthority() {
		Object[][] tables = {
				{ M2oContentProvider.CONTENT_SHOWS_URI, "show_name", ShowColumns.CONTENT_TYPE },
				{ M2oContentProvider.CONTENT_TRACKS_URI, "track_url", TrackColumns.CONTENT_TYPE },
				{ M2oContentProvider.CONTENT_DOWNLOADS_URI, "download_id", DownloadColumns.CONTENT_TYPE } };
		for (Object[] table : tables) {
			Uri uri = (Uri) table[0];
			String column = (String) table[1];
			assertEquals(table[2], resolver.getType(uri));

			resolver.insert(uri, values(column, 1));
			resolver.insert(uri, values(column, 2));
			assertEquals(1, count(uri, column, "1"));

			assertEquals(1, resolver.update(uri, values(column, 3), column + " = ?", new String[] { "1" }));
			assertEquals(0, count(uri, column, "1"));
			assertEquals(1, count(uri, column, "3"));

			assertEquals(1, resolver.delete(uri, column + " = ?", new String[] { "3" }));
			assertEquals(0, count(uri, column, "3"));
			assertEquals(1, count(uri, column, "2"));
		}
	}

	@Test
	public void unmatchedUriIsLeftAlone() {
		Uri other = Uri.parse("content://" + M2oContentProvider.AUTHORITY + "/other");

		assertNull(resolver.getType(other));
		assertNull(resolver.query(other, null, null, null, null));
		assertNull(resolver.insert(other, values("show_name", 1)));
		assertEquals(0, resolver.update(other, values("show_name", 1), null, null));
		assertEquals(0, resolver.delete(other, null, null));
	}

	@Test
	public void failedInsertThrowsSQLException() {
		ContentValues row = values("_id", 5);
		resolver.insert(M2oContentProvider.CONTENT_SHOWS_URI, row);
		try {
			resolver.insert(M2oContentProvider.CONTENT_SHOWS_URI, row);
			fail("a second row with _id 5 was inserted");
		} catch (SQLException expected) {
		}
	}

	@Test
	public void upgradeRecreatesTablesAndResetsLastUpdate() {
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("m2oreloader.db"), null);
		old.execSQL("CREATE TABLE shows (_id integer primary key autoincrement, show_name string)");
		old.execSQL("INSERT INTO shows (show_name) VALUES ('Old show')");
		old.setVersion(2);
		old.close();
		app.getSharedPreferences("m2oReloaderPref", Context.MODE_PRIVATE).edit().putLong("last_update", 1234L).commit();

		Cursor shows = resolver.query(M2oContentProvider.CONTENT_SHOWS_URI, null, null, null, null);
		assertEquals(0, shows.getCount());
		shows.close();
		resolver.insert(M2oContentProvider.CONTENT_TRACKS_URI, values("track_url", "x"));
		assertEquals(0L, app.getSharedPreferences("m2oReloaderPref", Context.MODE_PRIVATE).getLong("last_update", -1));
	}
}
