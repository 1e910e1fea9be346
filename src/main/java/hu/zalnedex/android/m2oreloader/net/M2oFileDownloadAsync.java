/*
 * Fetches one remote file into a fixed folder on external storage while keeping a status-bar
 * notification current. onPreExecute posts an ongoing notification under a fresh id.
 * doInBackground checks the folder and the target path, checks free space, then streams the body
 * in 1 KB chunks and publishes a percent string that onProgressUpdate writes into the same
 * notification. onPostExecute toasts any error message, sends the completion broadcast, asks the
 * media scanner to index the path, and makes the notification dismissible. The inner Client holds
 * the scanner connection so it can start the scan once connected and disconnect when the scan
 * ends.
 */
package hu.zalnedex.android.m2oreloader.net;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.widget.Toast;

import hu.zalnedex.android.m2oreloader.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads the URL in params[0] into FOLDER_NAME on external storage under the name params[1]. It
 * shows progress in its own notification and broadcasts DOWNLOAD_COMPLETE when done. The result is
 * null, or the message to show when the file could not be fetched.
 */
public class M2oFileDownloadAsync extends AsyncTask<String, String, String> {

	/**
	 * Shared by all instances and incremented once per task in onPreExecute, which runs on the
	 * main thread, so tasks started one after another get ids 1, 2, 3 and their notifications do
	 * not replace each other.
	 */
	private static int NOTIFICATION_ID = 0;
	public static final String FOLDER_NAME = "m2oreloaded";
	
	private NotificationManager notificationManager;
	private Notification noti;
	private PendingIntent pendingIntent;
	private Context context;
	private String outputDir; 
	private String outputFilename;
	/**
	 * This task's own copy of the id, taken at start so that later tasks incrementing the shared
	 * counter do not redirect this task's updates.
	 */
	private int my_notification_id;
	
	
	public M2oFileDownloadAsync(Context context) {
		super();
		this.context = context;
		this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		this.pendingIntent = PendingIntent.getActivity(context, 0, new Intent(), 0);
		this.noti = new Notification(
				android.R.drawable.stat_sys_download, 
				context.getString(R.string.downloading)+"...", 0);
		// Ends in a slash so params[1] can be appended directly to form the target path.
		outputDir = Environment.getExternalStorageDirectory()+"/"+FOLDER_NAME+"/";
		// Stays empty until doInBackground builds the real path; onPostExecute passes whatever is
		// stored here to the media scanner.
		outputFilename = "";
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		// set up notification bar
		NOTIFICATION_ID ++;
		my_notification_id = NOTIFICATION_ID;
		// Ongoing and no-clear stop the user from dismissing the notification while the transfer
		// runs; onPostExecute removes both flags.
		noti.flags |= Notification.FLAG_ONGOING_EVENT;
		noti.flags |= Notification.FLAG_NO_CLEAR;
		noti.setLatestEventInfo(context, 
				context.getString(R.string.downloading)+"...", null, pendingIntent);
		notificationManager.notify(my_notification_id, noti);
	}

	@Override
	protected String doInBackground(String... params) {

		outputFilename = outputDir + params[1];
		boolean createDirIfNotExists = createDirIfNotExists(outputDir);
		String result = null;
		InputStream input = null;
		OutputStream output = null;
        try {
        	// If either check fails nothing is fetched, and onPostExecute shows the failure.
        	if(createDirIfNotExists && isInOutputDir(outputFilename)) {
	            URL url = new URL(params[0]);
	            URLConnection conexion = url.openConnection();
	            conexion.connect();
	            // will be -1 if not available
	            int lenghtOfFile = conexion.getContentLength();
	            
	            Log.d("m2oReloader", "Lenght of file: " + lenghtOfFile);
	            StatFs stat = new StatFs(outputDir);
	            // The cast makes the product a long; 4096-byte blocks times 1,000,000 free blocks
	            // is about 4.1 billion, which is beyond the int range.
	            long bytesAvailable = (long) stat.getBlockSize() * stat.getAvailableBlocks(); 
	            // When the server reports a length of -1, this comparison is true whenever any
	            // space is free, so the download goes ahead without a known size.
	            if(bytesAvailable > lenghtOfFile) {
	            	input = new BufferedInputStream(url.openStream());
	            	output = new FileOutputStream(outputFilename);	            
	            	byte data[] = new byte[1024];
	            	long total = 0;
	            	int percent_old = -1;
	            	int len;
	            	while ((len = input.read(data)) != -1) {
	            		total += len;
	            		// Example: 51,200 bytes read of 204,800 gives 5,120,000 / 204,800 = 25
	            		// percent.
	            		int percent = (int) ((total * 100) / lenghtOfFile);
	            		// Publish only when the whole percent changes, at most about 101 updates,
	            		// instead of one per 1 KB read. Without a length there is no percent to show.
	            		if(lenghtOfFile > 0 && percent != percent_old) {
	            			publishProgress(params[1]+": "+percent+"%");
	            			percent_old = percent;
	            		}
	            		output.write(data, 0, len);
	            	}
	            	output.flush();
	            	output.close();
	            	input.close();	           
	            } else {
	            	result = context.getString(R.string.nospace);
	            }
       	} else {
       		result = context.getString(R.string.download_failed);
       	}
        } catch (Exception e) {
        	// onPostExecute shows the failure, and a partly written file is removed.
        	Log.d("m2oReloader", "Download failed", e);
        	result = context.getString(R.string.download_failed);
        	// A non-null output means the file was already opened, so partial content may be on
        	// disk.
        	if(output != null) {
        		new File(outputFilename).delete();
        	}
        } finally {
        	try {
        		if(output != null) output.close();
        		if(input != null) input.close();
        	} catch (IOException e) {
        		Log.d("m2oReloader", "Close failed", e);
        	}
        }
        return result;
	}

	@Override
	protected void onProgressUpdate(String... progress) {
		noti.setLatestEventInfo(
				context, 
				context.getString(R.string.downloading)+"...", 
				progress[0], 
				pendingIntent);
		notificationManager.notify(my_notification_id, noti);
	}
	
	@Override
	protected void onPostExecute(String result) {
		// Null means success; otherwise result holds the localized nospace or download_failed
		// text.
		if(result != null) {
			Toast.makeText(context, result, Toast.LENGTH_LONG).show();
		}
		Intent i = new Intent();
		i.setAction("hu.zalnedex.android.m2oreloader.DOWNLOAD_COMPLETE");
		Log.d("m2oReloader", "Sending: " + i.getAction());
		// The broadcast is sent on both success and failure, so receivers cannot tell the outcome
		// from it.
		context.sendBroadcast(i);
		scanFile(context, outputFilename, null);
		// Clearing ongoing and no-clear and setting auto-cancel lets the user swipe the
		// notification away, or have it removed on tap.
		noti.flags = noti.flags & ~Notification.FLAG_ONGOING_EVENT;
		noti.flags = noti.flags & ~Notification.FLAG_NO_CLEAR;
		noti.flags |= Notification.FLAG_AUTO_CANCEL;
		noti.setLatestEventInfo(
				context, 
				context.getString(R.string.file_download), 
				result != null ? result : context.getString(R.string.finished), 
				pendingIntent);
		notificationManager.notify(my_notification_id, noti);
	}
	
	/**
	 * Resolves both paths to canonical form so that a name like ../x.mp3, which would leave the
	 * folder, is rejected. With the base /sdcard/m2oreloaded/, the target becomes /sdcard/x.mp3
	 * and fails the prefix test. The trailing separator keeps a sibling folder such as
	 * m2oreloaded2 from passing.
	 */
	private boolean isInOutputDir(String path) throws IOException {
		String base = new File(outputDir).getCanonicalPath() + File.separator;
		return new File(path).getCanonicalPath().startsWith(base);
	}
	
	/**
	 * Returns true when something already exists at the path or when mkdirs created it; it returns
	 * false only if creation failed.
	 */
	private boolean createDirIfNotExists(String path) {
		boolean ret = true;
	    File file = new File(path);
	    if (!file.exists()) {
	        ret = file.mkdirs();
	    }
	    return ret;
	}
	
	private void scanFile(Context context, String path, String mimeType) {
		Client client = new Client(path, mimeType);
		MediaScannerConnection connection = new MediaScannerConnection(context, client);
		// Set before connect because onMediaScannerConnected uses this field to start the scan.
		client.connection = connection;
			
		connection.connect();
	}
	
	
	private final class Client implements MediaScannerConnection.MediaScannerConnectionClient {
		
		private final String path;
		private final String mimeType;
		MediaScannerConnection connection;
		
		public Client(String path, String mimeType) {
			super();
			this.path = path;
			this.mimeType = mimeType;
		}

		@Override
		public void onMediaScannerConnected() {
			// A null mimeType lets the scanner infer the type from the file extension.
			connection.scanFile(path, mimeType);
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {
			// Disconnects once the single scan ends, which releases the service binding.
			connection.disconnect();			
		}
		
	}

}
