/*
 * Defines the downloads table: its name, its MIME types and a download_id column of type long,
 * registered next to the shared _id. Its helpers pass this class's name to BaseColumns.
 */
package hu.zalnedex.android.m2oreloader.db;

public class DownloadColumns extends BaseColumns {

	public static final String _TABLE_NAME = "downloads";
	public static final String DOWNLOAD_ID = "download_id";
	public final static String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.zalnedex.android.m2oreloader.downloads";
	public final static String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.zalnedex.android.m2oreloader.download";

	static {
		DownloadColumns.registerColumnType(DownloadColumns.class.getName(),
			DOWNLOAD_ID, "long");
	}

	public final static String getCreateString() {
		return getCreateString(DownloadColumns.class.getName());
	}

	public static String[] getColumnNames() {
		return getColumnNames(DownloadColumns.class.getName());
	}

}
