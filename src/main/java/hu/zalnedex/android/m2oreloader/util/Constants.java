/*
 * Shared values: log tag, preferences name, custom download-complete broadcast action, and an
 * integer refresh flag.
 */
package hu.zalnedex.android.m2oreloader.util;

public class Constants {
    public static final String LOG_TAG = "m2oReloader";
    public static final String PREFS_NAME = "m2oReloaderPref";
    public final static String M2ORELOADER_DOWNLOAD_COMPLETE = "hu.zalnedex.android.m2oreloader.DOWNLOAD_COMPLETE";
    public final static int FORCE_REFRESH = 1;
}
