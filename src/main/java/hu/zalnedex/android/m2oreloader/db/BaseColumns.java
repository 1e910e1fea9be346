/*
 * Keeps a static registry of column names and SQL types for each table class. Subclasses fill it
 * from their static blocks and later turn it into CREATE TABLE column lists and default
 * projections. Columns registered under this base class's name (only _id here) are added to every
 * table. A superclass is initialised before its subclass, so the map exists before any subclass
 * registers into it.
 */
package hu.zalnedex.android.m2oreloader.db;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public abstract class BaseColumns implements
		android.provider.BaseColumns {
	/**
	 * The outer key is a class name; the TreeMaps keep column names sorted, which fixes the column
	 * order of the generated SQL.
	 */
	private final static Map<String, Map<String, String>> columnTypes;

	static {
		columnTypes = new TreeMap<String, Map<String, String>>();
		registerColumnType(BaseColumns.class.getName(), _ID,
			"integer primary key autoincrement");
	}

	protected final static void registerColumnType(final String className,
		final String name, final String type) {
		Map<String, String> tableColumnTypes = columnTypes.get(className);
		if (tableColumnTypes == null) {
			tableColumnTypes = new TreeMap<String, String>();
			columnTypes.put(className, tableColumnTypes);
		}
		// Registering the same name again for a class replaces its type.
		tableColumnTypes.put(name, type);
	}

	protected final static String getCreateString(final String className) {
		final StringBuffer sb = new StringBuffer();
		for (final Map.Entry<String, String> entry : columnTypes.get(BaseColumns.class.getName()).entrySet()) {
			if (BaseColumns._COUNT != entry.getKey()) { // do not create _COUNT column
				if (sb.length() != 0) {
					sb.append(", ");
				}
				sb.append(entry.getKey());
				sb.append(' ');
				sb.append(entry.getValue());
			}
		}
		// Base columns come first, then the class's own in name order, e.g. for downloads: (_id
		// integer primary key autoincrement, download_id long).
		for (final Map.Entry<String, String> entry : columnTypes.get(className).entrySet()) {
			sb.append(", ");
			sb.append(entry.getKey());
			sb.append(' ');
			sb.append(entry.getValue());
		}
		sb.insert(0, "(");
		sb.append(")");
		return sb.toString();
	}

	public final static String getColumnType(final String className,
		final String name) {
		String columnType;
		// The base map is used only when the class has registered nothing; a registered class
		// lacking this name yields null.
		final Map<String, String> tableColumnTypes = columnTypes.get(className);
		if (tableColumnTypes != null) {
			columnType = tableColumnTypes.get(name);
		} else {
			final Map<String, String> defaultColumnTypes = columnTypes.get(BaseColumns.class.getName());
			columnType = (defaultColumnTypes != null ? defaultColumnTypes.get(name) : null);
		}
		return columnType;
	}

	public final static String[] getColumnNames(final String className) {
		// The TreeSet merges base and class names, dropping duplicates and sorting them, so _id
		// comes before the lowercase names.
		final Set<String> names = new TreeSet<String>();
		names.addAll(columnTypes.get(BaseColumns.class.getName()).keySet());
		final Map<String, String> tableColumnTypes = columnTypes.get(className);
		if (tableColumnTypes != null) {
			names.addAll(tableColumnTypes.keySet());
		}
		return names.toArray(new String[names.size()]);
	}

}
