/*
 * Shows the tracks of one show, read from the content provider and newest first, and lets the user
 * play, delete or download each one. onCreate reads the show from the intent extras, fills the
 * shared cursor field c through reQuery, binds it to the adapter and starts a background
 * track-list download. The downloader calls back through the listener methods, which re-query and
 * swap the cursor into the adapter. Tapping a row opens a dialog whose options depend on whether
 * the track's file already exists locally. Downloads go through DownloadManager on Gingerbread and
 * later, with the app's own async downloader otherwise or when enqueueing fails.
 */
package hu.zalnedex.android.m2oreloader;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;

import hu.zalnedex.android.m2oreloader.data.M2oTrack;
import hu.zalnedex.android.m2oreloader.db.M2oContentProvider;
import hu.zalnedex.android.m2oreloader.net.M2oFileDownloadAsync;
import hu.zalnedex.android.m2oreloader.net.NotifyingAsyncTrackListDownloader;
import hu.zalnedex.android.m2oreloader.util.Constants;

import java.io.File;

public class TrackListActivity extends SherlockListActivity implements
		NotifyingAsyncTrackListDownloader.NotifyingAsyncTaskListener {

	/**
	 * Show identifier from the "showID" extra; it filters reQuery and is the argument passed to
	 * the track-list downloader.
	 */
	private int showID;
	private ContentResolver contentResolver;
	private Context context;
	/**
	 * Cursor last produced by reQuery; reQuery only assigns it, so callers must hand it to the
	 * adapter afterwards, either through the constructor or through changeCursor.
	 */
	private Cursor c;
	private TrackListAdapter mAdapter;
	/**
	 * ID returned by DownloadManager.enqueue for the most recent download started from the dialog;
	 * it is also recorded in the downloads table.
	 */
	public long enqueue;
	public DownloadManager dm;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.track_list);

		context = this;
		contentResolver = context.getContentResolver();
		getSupportActionBar().setTitle("Reloader");
		getSupportActionBar().setHomeButtonEnabled(true);
		
		// Extras are read without checks; ViewPagerActivity supplies both "showID" and "showName".
		Bundle b = getIntent().getExtras();
		showID = b.getInt("showID");
		String showName = b.getString("showName");

		getSupportActionBar().setTitle("Reloader - " + showName);

		// Fills c before the adapter is built, so rows already stored appear at once, before the
		// download finishes.
		reQuery();

		// Only "description" is mapped to text1, but bindView replaces that text with the track
		// name and also sets the status icon.
		mAdapter = new TrackListAdapter(
				this, // Context.
				R.layout.track_list_item, // Specify the row layout to use
													// here.
				c, // Pass in the cursor to bind to.
				new String[] { "description" },
				new int[] { android.R.id.text1 });
		
		setListAdapter(mAdapter);
		
		// Completion and progress come back through onPreExecute, onProgressUpdate and
		// onPostExecute below.
		new NotifyingAsyncTrackListDownloader(context, this).execute(showID);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getSupportMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		// The home button opens the About dialog instead of navigating up.
		case android.R.id.home:
			AlertDialog.Builder aboutAlertbox = new AlertDialog.Builder(this);
			aboutAlertbox.setIcon(R.drawable.ic_launcher_m2oreloader);
			aboutAlertbox.setTitle(R.string.title_about);
			aboutAlertbox.setMessage(R.string.message_about);
			aboutAlertbox.setNeutralButton(R.string.message_ok, null);
			aboutAlertbox.show();
			result = true;
			break;
		case R.id.refresh:
			// Refresh passes a second argument, FORCE_REFRESH, which the initial load in onCreate
			// omits.
			new NotifyingAsyncTrackListDownloader(context, this).execute(showID, Constants.FORCE_REFRESH);
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position,
			long id) {
		// Uses the adapter's current cursor, because changeCursor may have replaced the cursor the
		// adapter started with.
		Cursor clickCursor = mAdapter.getCursor();
		clickCursor.moveToPosition(position);
		
		// Rebuilds the track from the clicked row; isDownloaded picks which option array is shown.
		final M2oTrack track = new M2oTrack(clickCursor.getString(clickCursor
					.getColumnIndex("description")),
					clickCursor.getString(clickCursor
							.getColumnIndex("track_url")));
			
		if (track.isDownloaded()){
			final String[] items = getResources().getStringArray(R.array.downloaded);
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(getString(R.string.options));
			builder.setItems(items, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			        // Indexes follow the order of R.array.downloaded: 0 plays the local file, 1
			        // deletes it, and any further entry only toasts its label.
			        switch(item){
			        case (0):
						Intent i = new Intent(android.content.Intent.ACTION_VIEW);
						i.setDataAndType(
								Uri.parse("file://"+track.getLocalFileNameWithPath()),
								"audio/*");
						context.startActivity(i);
						break;
			        case (1):
			        	if (track.delete()){
			        		Toast.makeText(context, 
			        			getString(R.string.track_deleted), 
			        			Toast.LENGTH_SHORT).show();
			        		//update media collection
			        		context.sendBroadcast(
			        				new Intent(Intent.ACTION_MEDIA_MOUNTED, 
	        						Uri.parse("file://" +  Environment.getExternalStorageDirectory())));
			        	}
			        	else{
		        			Toast.makeText(context, 
				        			getString(R.string.track_not_deleted), 
				        			Toast.LENGTH_SHORT).show();
			        	}
			        	break;
			        default:
						Toast.makeText(context, items[item], Toast.LENGTH_SHORT).show();
						break;
			        }
			    }
			});
			
			builder.show();
		}
		else{
			final String[] items = getResources().getStringArray(R.array.not_downloaded);
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(getString(R.string.options));
			builder.setItems(items, new DialogInterface.OnClickListener() {
			    @SuppressLint("NewApi")
				public void onClick(DialogInterface dialog, int item) {
			        switch(item){
			        case (0):
						// Index 0 of R.array.not_downloaded streams the remote URL; surrounding
						// whitespace is trimmed before parsing.
						Intent i = new Intent(android.content.Intent.ACTION_VIEW);
						i.setDataAndType(
								Uri.parse(track.getTrackLocation().trim()),
								"audio/*");
						context.startActivity(i);
						break;
			        case (1):
			        	int currentapiVersion = Build.VERSION.SDK_INT;

			        	// DownloadManager exists only from API 9, so older devices download with
			        	// M2oFileDownloadAsync, given the URL and the file name.
			        	if (currentapiVersion < Build.VERSION_CODES.GINGERBREAD){
			        		//egyszerű fájl letöltés 
			        		M2oFileDownloadAsync m2oadtask = new M2oFileDownloadAsync(context);
			        		m2oadtask.execute(track.getTrackLocation().trim(), 
			        				track.getFileName());
			        	}
			        	else{
			        		//letöltési mappa létrehozása
							File dir = new File(Environment.getExternalStorageDirectory()
									+"/m2oreloaded");
							if (!dir.exists()) dir.mkdirs();
			        		
			        		//modern downloader alkalmazása
			        		dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
			        		DownloadManager.Request request = 
			        				new DownloadManager.Request(Uri.parse(track.getTrackLocation().trim()));
			        		request.setDestinationUri(Uri.parse("file://"+track.getLocalFileNameWithPath()));
			        		
			        		// allowScanningByMediaScanner only exists from API 11, hence this
			        		// second check; the NewApi suppression on onClick covers these
			        		// version-guarded calls.
			        		if (currentapiVersion >= Build.VERSION_CODES.HONEYCOMB) {
			        			request.allowScanningByMediaScanner();
			        		}
			        		try{
			        			enqueue = dm.enqueue(request);
			        			ContentValues cv = new ContentValues();
			        			cv.put("download_id", enqueue);
			        			// Looks the new ID up first and inserts it only when no row has
			        			// it, so the same download_id is never stored twice; the named
			        			// placeholder is bound to the single argument.
			        			Cursor c = contentResolver.query(
			        					M2oContentProvider.CONTENT_DOWNLOADS_URI, 
			        					null, 
			        					"download_id = :turl", 
			        					new String[] {Long.valueOf(enqueue).toString()}, null);
			        			if(c.getCount() == 0){
			        				contentResolver.insert(M2oContentProvider.CONTENT_DOWNLOADS_URI, cv);
			        			}
			        			c.close();
			        		}
			        		catch (IllegalArgumentException e){
			        			Log.wtf(getPackageName(), "Van egy kis gond:"
			        					+track.getTrackLocation()+" "+track.getLocalFileNameWithPath());
				        		M2oFileDownloadAsync m2oadtask = new M2oFileDownloadAsync(context);
				        		m2oadtask.execute(track.getTrackLocation().trim(), 
				        				track.getFileName());
			        		}
			        	}
			        	break;
			        default:
						Toast.makeText(context, items[item], Toast.LENGTH_SHORT).show();
						break;
			        }
			    }
			});
			
			builder.show();
		}
	}

	@Override
	public void onPreExecute() {
		// Shows the action bar spinner while the track list downloads.
		setSupportProgressBarIndeterminateVisibility(Boolean.TRUE);
	}

	@Override
	public void onPostExecute(boolean result) {
		setSupportProgressBarIndeterminateVisibility(Boolean.FALSE);

		// The result is ignored, so the list is re-read whether or not the download succeeded;
		// changeCursor also closes the previous cursor.
		reQuery();
		mAdapter.changeCursor(c);
	}

	@Override
	public void onProgressUpdate(Void... values) {
		// Re-queries on every progress update, so tracks appear as they are stored rather than
		// only at the end.
		reQuery();
		mAdapter.changeCursor(c);
	}

	private void reQuery() {
		// Only rows of the current show, with the highest show_order first; the named placeholder
		// is bound to the single argument.
		c = contentResolver.query(M2oContentProvider.CONTENT_TRACKS_URI,
				new String[] { "_id",
						"description",
						"track_url" },
				"show_id= :purl",
				new String[] { Integer.valueOf(showID).toString() },
				"show_order DESC");
	}

	/**
	 * Inflates the row layout itself and fills each row's text and status icon from an M2oTrack.
	 */
	private class TrackListAdapter extends SimpleCursorAdapter {

		private int layoutID;
		private final LayoutInflater mInflater;

		public TrackListAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to) {
			super(context, layout, c, from, to);
			layoutID = layout;
			mInflater = LayoutInflater.from(context);

		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// Builds a track per bound row so the text shows getTrackName and the icon reflects
			// isDownloaded: play-from-phone if the file exists, download otherwise.
			M2oTrack track = new M2oTrack(cursor.getString(cursor
					.getColumnIndex("description")),
					cursor.getString(cursor
							.getColumnIndex("track_url")));

			TextView tv1 = (TextView) view.findViewById(android.R.id.text1);
			tv1.setText(track.getTrackName());
			ImageView iv1 =  (ImageView) view.findViewById(R.id.imageview1);
			if (track.isDownloaded()){
				iv1.setImageResource(R.drawable.ic_list_playfromphone);
			}
			else{
				iv1.setImageResource(R.drawable.ic_list_download);
			}

		}

		@Override
		public View newView(Context context, Cursor cursor,
				ViewGroup parent) {
			// attachToRoot is false because the ListView attaches the returned row itself.
			return mInflater.inflate(layoutID, parent, false);
		}

	}
}
