/*
 * Declares the tracks table: its name, its MIME types and four columns (show_id, show_order,
 * description, track_url) registered at class initialisation. BaseColumns builds its SQL and
 * default projection from them.
 */
package hu.zalnedex.android.m2oreloader.db;

public class TrackColumns extends BaseColumns {

	public static final String _TABLE_NAME = "tracks";
	public final static String SHOW_ID = "show_id";
	public final static String SHOW_ORDER = "show_order";
	public final static String DESCRIPTION = "description";
	/**
	 * The stored column name is track_url, so queries must use this constant's value, not the
	 * field name.
	 */
	public final static String URL = "track_url";
	public final static String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.zalnedex.android.m2oreloader.tracks";
	public final static String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.zalnedex.android.m2oreloader.track";

	static {
		TrackColumns.registerColumnType(TrackColumns.class.getName(), SHOW_ID,
			"integer");
		TrackColumns.registerColumnType(TrackColumns.class.getName(),
			SHOW_ORDER, "integer");
		TrackColumns.registerColumnType(TrackColumns.class.getName(),
			DESCRIPTION, "string");
		TrackColumns.registerColumnType(TrackColumns.class.getName(), URL,
			"string");
	}

	/**
	 * Gives (_id integer primary key autoincrement, description string, show_id integer,
	 * show_order integer, track_url string).
	 */
	public final static String getCreateString() {
		return getCreateString(TrackColumns.class.getName());
	}

	public static String[] getColumnNames() {
		return getColumnNames(TrackColumns.class.getName());
	}

}
