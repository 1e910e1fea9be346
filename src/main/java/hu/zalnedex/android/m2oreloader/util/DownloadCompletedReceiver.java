/*
 * Requests a media rescan of external storage when a download finishes. For the platform
 * download-complete action on Gingerbread or later, it checks each download id stored in the app's
 * content provider against the system DownloadManager and rescans for every successful one. The
 * app's own completion action rescans directly. The rescan is only sent below KitKat.
 */
package hu.zalnedex.android.m2oreloader.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import hu.zalnedex.android.m2oreloader.db.M2oContentProvider;

public class DownloadCompletedReceiver extends BroadcastReceiver {

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(Constants.LOG_TAG, "Received: " + action);
        // DownloadManager needs Gingerbread, so older devices, and any other action, fall through
        // to the custom-action branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD
            && DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            ContentResolver cr = context.getContentResolver();

            String colums[] = {"download_id"};
            Cursor dc = cr.query(M2oContentProvider.CONTENT_DOWNLOADS_URI, colums, null, null, null);
            // The intent's own download id is never read: every stored id is rechecked, so several
            // successful rows trigger several rescans.
            if (dc.getCount() > 0) {
                while (dc.moveToNext()) {
                    DownloadManager.Query q = new DownloadManager.Query();
                    q.setFilterById(dc.getLong(0));
                    DownloadManager m = (DownloadManager) context
                        .getSystemService(Context.DOWNLOAD_SERVICE);

                    Cursor dmc = m.query(q);
                    // An id DownloadManager no longer knows gives an empty cursor and is skipped;
                    // statuses other than successful are ignored.
                    if (dmc.moveToFirst()) {
                        final int statusCol = dmc
                            .getColumnIndex(DownloadManager.COLUMN_STATUS);
                        switch (dmc.getInt(statusCol)) {
                            case DownloadManager.STATUS_SUCCESSFUL:
                                doScanSDCard(context);
                                break;
                        }
                    }
                    dmc.close();

                }
            }
            dc.close();
        } else {
            if (Constants.M2ORELOADER_DOWNLOAD_COMPLETE.equals(action)) {
                doScanSDCard(context);
            }
        }
    }

    @SuppressLint("NewApi")
    private void doScanSDCard(Context context) {
        // On KitKat and later this method sends nothing, so no rescan happens there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // let the media scanner rescan the external storage
            context.sendBroadcast(new Intent(
                Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"
                + Environment.getExternalStorageDirectory())));
        }
    }

}
