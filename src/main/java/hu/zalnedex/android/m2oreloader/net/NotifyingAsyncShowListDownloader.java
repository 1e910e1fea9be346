/*
 * Refreshes the local list of shows from a remote endpoint at most once every two days and stores
 * each show through the content provider. doInBackground checks the timestamp kept in shared
 * preferences and records the new time. It then downloads a gzip-compressed response, parses every
 * line as a JSON array of show objects, and inserts or updates one row per show. The main-thread
 * callbacks forward to a listener that is held only weakly, so a listener that has been dropped is
 * skipped rather than kept alive.
 */
package hu.zalnedex.android.m2oreloader.net;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;

import hu.zalnedex.android.m2oreloader.data.M2oShow;
import hu.zalnedex.android.m2oreloader.db.M2oContentProvider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotifyingAsyncShowListDownloader extends AsyncTask<Void, Void, Boolean> {

    private ContentResolver contentResolver;
    private SharedPreferences settings;

	public NotifyingAsyncShowListDownloader(Context context, NotifyingAsyncShowListListener listener) {
        super();
        setAsyncTaskListener(listener);
		contentResolver = context.getContentResolver();
        // A private preferences file that holds last_update, the time in ms of the last refresh
        // attempt.
        settings = context.getSharedPreferences("m2oReloaderPref", Context.MODE_PRIVATE);
    }

    /* Hold a weak reference to the listener */
    private WeakReference<NotifyingAsyncShowListListener> mListener;

    /* Passes an AsyncTaskListener in to this object */
    public void setAsyncTaskListener(NotifyingAsyncShowListListener listener) {
        // A null listener leaves no reference, and the callbacks then do nothing.
        mListener = (listener != null) ? new WeakReference<NotifyingAsyncShowListListener>(listener) : null;
    }

    public void clearAsyncTaskListener() {
        mListener = null;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
		boolean ifRecordAdded = false;
		if(needToRefresh()) {
	        // The time is saved before the request, so a failed download still waits the full two
	        // days before the next attempt.
	        setLastUpdate();
			BufferedReader in = null;
			try {
				URL showURL = new URL("http://app-backend.example/m2or/m2oreloader.php?show_list=1&version=1");
				URLConnection showConnection = showURL.openConnection();
				// The reader always unwraps gzip, so the response body must be gzip data;
				// otherwise GZIPInputStream throws an IOException, which is caught below, and
				// nothing is stored.
				showConnection.setRequestProperty("Accept-Encoding","gzip");
				in = new BufferedReader(new InputStreamReader(new GZIPInputStream(showConnection.getInputStream())));
				String inputLine;
				while ((inputLine = in.readLine()) != null) {
					// Each line must be a whole JSON array. An element that lacks id, group, name
					// or order throws JSONException, which ends the loop and keeps the rows
					// already written.
					JSONArray ja = new JSONArray(inputLine);
					for(int i = 0; i < ja.length(); i++) {
						JSONObject jo = (JSONObject) ja.get(i);
						M2oShow item = new M2oShow(jo.getInt("id"), jo.getString("group"), jo.getString("name"));
						boolean justInserted = insertShowToDB(item, jo.getInt("order"));
						if(justInserted) {
							// insertShowToDB returns true for both insert and update, so this flag
							// becomes true as soon as any show is processed.
							ifRecordAdded = true;
						}
					}
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				// Closing the reader also closes the connection's stream.
				if(in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return ifRecordAdded;
	}

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        /* Notify the listener, if it is still reachable. */
        NotifyingAsyncShowListListener listener = (mListener == null) ? null : mListener.get();
        if (listener != null) {
            listener.onPreExecute();
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        /* Notify the listener, if it is still reachable. */
        NotifyingAsyncShowListListener listener = (mListener == null) ? null : mListener.get();
        if (listener != null) {
            listener.onPostExecute(result);
        }
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);

        /* Notify the listener, if it is still reachable. */
        NotifyingAsyncShowListListener listener = (mListener == null) ? null : mListener.get();
        if (listener != null) {
            listener.onProgressUpdate(values);
        }
    }
	
	/**
	 * Upserts by show_id: it looks the id up, inserts a new row when none matches, and otherwise
	 * overwrites name, group and order. The single selection argument binds to the named parameter
	 * :purl, and i is the order value from the response.
	 */
	private boolean insertShowToDB(M2oShow show, int i) {
		boolean ret = false;
		ContentValues cv = new ContentValues();
		cv.put("show_id", show.getShowID());
		cv.put("show_name", show.getShowName());
		cv.put("show_group", show.getShowGroup());
		cv.put("show_order", i);
		Cursor c = contentResolver.query(
				M2oContentProvider.CONTENT_SHOWS_URI, 
				null,
				"show_id= :purl", 
				new String[]{new Integer(show.getShowID()).toString()}, 
				null
		);
		if(c.getCount() == 0) {
			contentResolver.insert(M2oContentProvider.CONTENT_SHOWS_URI, cv);
			ret = true;
		} else {
			contentResolver.update(
					M2oContentProvider.CONTENT_SHOWS_URI, 
					cv,
					"show_id= :purl", 
					new String[]{new Integer(show.getShowID()).toString()}
			);
			ret = true;
		}
		c.close();
		return ret;
	}
	
	private boolean needToRefresh() {
		long now = new Date(System.currentTimeMillis()).getTime();
		long last_update = settings.getLong("last_update", 0);
		// 48 * 3600 * 1000 = 172,800,000 ms, which still fits in an int. With no stored value,
		// last_update is 0, so the first run always refreshes.
		if(now - last_update > 48*3600*1000 /* in ms = 2 days */) {
			return true;
		} else {
			return false;
		}
	}
	

	private void setLastUpdate() {
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putLong("last_update", new Date(System.currentTimeMillis()).getTime());
	    editor.commit();
	}
	
	
	/**
	 * Simple interface to separate off UI callback methods.
	 */
	public static interface NotifyingAsyncShowListListener {
        void onPreExecute();
        void onProgressUpdate(Void... values);
        /**
         * Receives the value from doInBackground: whether any show was written.
         */
        void onPostExecute(Boolean result);
	}
	

}
