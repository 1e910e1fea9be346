/*
 * Declares the shows table: its name, its MIME types and five typed columns registered when the
 * class initialises. Its helpers pass this class's name to BaseColumns to get the CREATE column
 * list and the full array of column names.
 */
package hu.zalnedex.android.m2oreloader.db;

public class ShowColumns extends BaseColumns {

	public static final String _TABLE_NAME = "shows";
	public final static String SHOW_ID = "show_id";
	public final static String SHOW_NAME = "show_name";
	public final static String SHOW_GROUP = "show_group";
	public final static String SHOW_ORDER = "show_order";
	public final static String LAST_UPDATE = "last_update";
	public final static String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.zalnedex.android.m2oreloader.shows";
	public final static String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.zalnedex.android.m2oreloader.show";

	static {
		ShowColumns.registerColumnType(ShowColumns.class.getName(), SHOW_ID,
			"integer");
		ShowColumns.registerColumnType(ShowColumns.class.getName(), SHOW_NAME,
			"string");
		ShowColumns.registerColumnType(ShowColumns.class.getName(), SHOW_GROUP,
			"string");
		ShowColumns.registerColumnType(ShowColumns.class.getName(), SHOW_ORDER,
			"integer");
		ShowColumns.registerColumnType(ShowColumns.class.getName(), LAST_UPDATE,
			"long");
	}

	/**
	 * Gives (_id integer primary key autoincrement, last_update long, show_group string, show_id
	 * integer, show_name string, show_order integer), in name order rather than declaration order.
	 */
	public final static String getCreateString() {
		return getCreateString(ShowColumns.class.getName());
	}

	public static String[] getColumnNames() {
		return getColumnNames(ShowColumns.class.getName());
	}

}
