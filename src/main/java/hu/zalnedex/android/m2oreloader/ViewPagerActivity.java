/*
 * Lists every show grouped under section headers and opens a show's tracks when it is tapped.
 * onCreate fills the shared cursor c through reQuery, binds it to the adapter and starts a
 * background show-list download. When the download reports success, the listener re-queries and
 * swaps the cursor in. A click reads the show from the tapped row and starts TrackListActivity
 * with its ID and name as extras.
 */
package hu.zalnedex.android.m2oreloader;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;

import hu.zalnedex.android.m2oreloader.data.M2oShow;
import hu.zalnedex.android.m2oreloader.db.M2oContentProvider;
import hu.zalnedex.android.m2oreloader.net.NotifyingAsyncShowListDownloader;

public class ViewPagerActivity extends SherlockListActivity implements
		NotifyingAsyncShowListDownloader.NotifyingAsyncShowListListener {

	private ContentResolver contentResolver;
	private Context context;
	/**
	 * Cursor last produced by reQuery; reQuery only assigns it, so it must be passed to the
	 * adapter afterwards.
	 */
	private Cursor c;
	private ShowListAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.show_list);

		context = this;
		contentResolver = context.getContentResolver();
		getSupportActionBar().setTitle("Reloader");
		getSupportActionBar().setHomeButtonEnabled(true);
		
		// Filled before the adapter is built, so stored shows appear before the download
		// completes.
		reQuery();

		mAdapter = new ShowListAdapter(this,
				R.layout.show_list_item, c, new String[] {
						"show_name"}, new int[] {
						R.id.title});
		
		setListAdapter(mAdapter);
		
		// Unlike the track list, this download takes no argument; results arrive through the
		// listener methods below.
		new NotifyingAsyncShowListDownloader(context, this).execute();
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
		case android.R.id.home:
			AlertDialog.Builder aboutAlertbox = new AlertDialog.Builder(this);
			aboutAlertbox.setIcon(R.drawable.ic_launcher_m2oreloader);
			aboutAlertbox.setTitle(R.string.title_about);
			aboutAlertbox.setMessage(R.string.message_about);
			aboutAlertbox.setNeutralButton(R.string.message_ok, null);
			aboutAlertbox.show();
			result = true;
			break;
		// Refresh reruns the same download, again without arguments.
		case R.id.refresh:
			new NotifyingAsyncShowListDownloader(context, this).execute();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	@Override
	protected void onListItemClick (ListView l, View v, int position,
			long id) {
		Cursor clickCursor = mAdapter.getCursor();
		clickCursor.moveToPosition(position);
		
		// Reads show_id, show_group and show_name from the clicked row, using the adapter's
		// current cursor.
		M2oShow show = new M2oShow(clickCursor.getInt(clickCursor
					.getColumnIndex("show_id")),
					clickCursor.getString(clickCursor
							.getColumnIndex("show_group")),
					clickCursor.getString(clickCursor
							.getColumnIndex("show_name")));
			
		// The extra keys must match those TrackListActivity.onCreate reads: "showID" and
		// "showName".
		Intent intent = new Intent(this, TrackListActivity.class);
	    Bundle b = new Bundle();
	    b.putInt("showID", show.getShowID());
	    b.putString("showName",  show.getShowName());
	    intent.putExtras(b);
	    startActivity(intent);
	}

	@Override
	public void onPreExecute() {
		setSupportProgressBarIndeterminateVisibility(Boolean.TRUE);
	}

	@Override
	public void onPostExecute(Boolean result) {
		setSupportProgressBarIndeterminateVisibility(Boolean.FALSE);
			
		// Re-queries only on success; after a failed download the existing cursor stays bound.
		if (result){
			reQuery();
			mAdapter.changeCursor(c);
		}
	}
	
	/**
	 * Left empty, so the list is refreshed only when the download finishes.
	 */
	@Override
	public void onProgressUpdate(Void... values) {
	}

	private void reQuery() {
		// All shows, ordered by show_order; that order must keep each show_group contiguous, or
		// bindView draws a group's header more than once.
		c = contentResolver.query(M2oContentProvider.CONTENT_SHOWS_URI,
				new String[] { "_id",
						"show_id", "show_name",
						"show_group" }, null, null,
						"show_order");
	}

	private class ShowListAdapter extends SimpleCursorAdapter {

		private int layoutID;
		private final LayoutInflater mInflater;

		public ShowListAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to) {
			super(context, layout, c, from, to);
			layoutID = layout;
			mInflater = LayoutInflater.from(context);

		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			M2oShow show = new M2oShow(cursor.getInt(cursor
					.getColumnIndex("show_id")),
					cursor.getString(cursor
							.getColumnIndex("show_group")),
					cursor.getString(cursor
							.getColumnIndex("show_name")));
			
			// A header is shown on the first row and wherever the group differs from the previous
			// row's; for groups A, A, B the headers fall on rows 0 and 2.
			boolean bSeparator=false;
			int position=cursor.getPosition();
			if (position==0) {
			  bSeparator=true;
			} else {
			  // Steps back to read the previous row's group and then restores the position,
			  // because the adapter is iterating this same cursor.
			  cursor.moveToPosition(position-1);
			  if (!cursor.getString(cursor.getColumnIndex("show_group"))
					  .equals(show.getShowGroup())) {
			    bSeparator=true;
			  }
			 cursor.moveToPosition(position);
			}
			
			TextView text = (TextView) view.findViewById(R.id.title);
			text.setText(show.getShowName());
			
			TextView separator = (TextView) view.findViewById(R.id.separator);
			if (bSeparator) {
			  separator.setText(show.getShowGroup());
			  separator.setVisibility(View.VISIBLE);
			} else {
			  // Hides the header explicitly, since a recycled row may have shown one before.
			  separator.setVisibility(View.GONE);
			}

		}

		@Override
		public View newView(Context context, Cursor cursor,
				ViewGroup parent) {
			return mInflater.inflate(layoutID, parent, false);
		}

	}
}
