/*
 * Fetches the tracks of one show from a remote endpoint and stores new ones through the content
 * provider. doInBackground decides whether to refresh from the last_update column of the show's
 * row and writes the new time. It then requests tracks starting from the highest stored order and
 * inserts each track whose URL is not yet in the table. After every fifteen stored tracks it
 * publishes a progress tick, and the main-thread callbacks forward to a listener that is held only
 * weakly. The refresh time lives in the same shows table that the show-list downloader writes to.
 */
package hu.zalnedex.android.m2oreloader.net;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import hu.zalnedex.android.m2oreloader.data.M2oTrack;
import hu.zalnedex.android.m2oreloader.db.M2oContentProvider;
import hu.zalnedex.android.m2oreloader.util.Constants;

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

/**
 * params[0] is the show id. An optional params[1] of FORCE_REFRESH bypasses the one-hour throttle.
 * Only tracks after the highest stored show_order are requested. Always returns true.
 */
public class NotifyingAsyncTrackListDownloader extends AsyncTask<Integer, Void, Boolean> {

    private ContentResolver contentResolver;

	public NotifyingAsyncTrackListDownloader(Context context, NotifyingAsyncTaskListener listener) {
        super();
        setAsyncTaskListener(listener);
        contentResolver = context.getContentResolver();
    }
	
    /* Hold a weak reference to the listener */
    private WeakReference<NotifyingAsyncTaskListener> mListener;

    /* Passes an AsyncTaskListener in to this object */
    public void setAsyncTaskListener(NotifyingAsyncTaskListener listener) {
        mListener = (listener != null) ? new WeakReference<NotifyingAsyncTaskListener>(listener) : null;
    }

    /* Removes reference to any AsyncTaskListener */
    public void clearAsyncTaskListener() {
        mListener = null;
    }	
    
    @Override
    protected Boolean doInBackground(Integer... params) {

    	int showID = params[0];
    	boolean force_refresh = false;
    	// With only a show id, the throttle applies. A second element equal to FORCE_REFRESH skips
    	// the throttle; any other value does not.
    	if(params.length == 1) {
    		force_refresh = false;
    	} else {
    		if(params[1] == Constants.FORCE_REFRESH) {
    			force_refresh = true;
    		} else {
    			force_refresh = false;
    		}
    	}
		if(force_refresh || needToRefresh(showID)) {
	        // The time is written before the request, so a failed download still counts as this
	        // hour's refresh.
	        setLastUpdate(showID);
			BufferedReader in = null;
			try {
				// whatWasTheLastOrder supplies show_from; a show with no stored tracks sends 0.
				URL trackURL = new URL("http://app-backend.example/m2or/m2oreloader.php?show_id="+showID+"&show_from="+whatWasTheLastOrder(showID)+"&version=1");
				URLConnection trackConnection = trackURL.openConnection();
				trackConnection.setRequestProperty("Accept-Encoding","gzip");
				in = new BufferedReader(new InputStreamReader(new GZIPInputStream(trackConnection.getInputStream())));
				String inputLine;
				int counter = 0;
				while ((inputLine = in.readLine()) != null) {
					JSONArray ja = new JSONArray(inputLine);
					for(int i = 0; i < ja.length(); i++) {
						JSONObject jo = (JSONObject) ja.get(i);
						M2oTrack item = new M2oTrack(jo.getString("name"), jo.getString("url"));
						// insertTrackToDB skips URLs that are already stored, so overlapping
						// responses do not duplicate rows.
						insertTrackToDB(showID, item, jo.getInt("order"));
						counter ++;
				        // Fires after every 15th track: when counter reaches 15 the tick is
				        // published and the count restarts, so 40 tracks give ticks at 15 and 30
				        // and none for the last 10.
				        if(counter > 14) {
				        	// The cast passes a null array rather than a one-element array that
				        	// holds null.
				        	publishProgress((Void[]) null);
				        	counter = 0;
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
		return true;
	}
    
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        /* Notify the listener, if it is still reachable. */
        NotifyingAsyncTaskListener listener = (mListener == null) ? null : mListener.get();
        if (listener != null) {
            listener.onPreExecute();
        }
    }
    
    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        /* Notify the listener, if it is still reachable. */
        NotifyingAsyncTaskListener listener = (mListener == null) ? null : mListener.get();
        if (listener != null) {
            listener.onPostExecute(result);
        }
    }
    
    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);

        /* Notify the listener, if it is still reachable. */
        NotifyingAsyncTaskListener listener = (mListener == null) ? null : mListener.get();
        if (listener != null) {
            listener.onProgressUpdate(values);
        }
    }

	/**
	 * Deduplicates by track_url alone, not by show or order: a URL already stored under any show
	 * is left as it is and is not updated.
	 */
	private void insertTrackToDB(int showID, M2oTrack track, int i) {
		ContentValues cv = new ContentValues();
		cv.put("show_id", showID);
		cv.put("show_order", i);
		cv.put("description", track.getTrackName());
		cv.put("track_url", track.getTrackLocation());
		Cursor c = contentResolver.query(
				M2oContentProvider.CONTENT_TRACKS_URI, 
				null,
				"track_url = :turl",
				new String[]{(String) cv.get("track_url")}, 
				null
		);
		if(c.getCount() == 0) {
			contentResolver.insert(M2oContentProvider.CONTENT_TRACKS_URI, cv);	
		}
		c.close();
	}
	
	/**
	 * Reads last_update from the show's row. With no row, last_update stays 0, the difference
	 * exceeds one hour, and a refresh runs.
	 */
	private boolean needToRefresh(int showID) {
		long now = new Date(System.currentTimeMillis()).getTime();
		long last_update = 0;
		Cursor c = contentResolver.query(
				M2oContentProvider.CONTENT_SHOWS_URI, 
				new String[]{"last_update"},
				"show_id = :purl",
				new String[]{new Integer(showID).toString()}, 
				null
		);
		if(c.getCount() > 0) {
			c.moveToFirst();
			last_update = c.getLong(0);
		}
		c.close();
		// 3600 * 1000 = 3,600,000 ms, which is one hour.
		if(now - last_update > 3600*1000 /* in ms */) {
			return true;
		} else {
			return false;
		}
	}	
	
	/**
	 * Updates the time on an existing show row. When the show is not yet stored, it creates a row
	 * holding only show_id and last_update, so the throttle also works for shows the show list has
	 * not delivered.
	 */
	private void setLastUpdate(int showID) {
		Cursor c = contentResolver.query(
				M2oContentProvider.CONTENT_SHOWS_URI, 
				null,
				"show_id= :purl", 
				new String[]{new Integer(showID).toString()}, 
				null
		);
		if(c.getCount() > 0) {
			ContentValues args = new ContentValues();
	        args.put("last_update", new Date(System.currentTimeMillis()).getTime());
	        contentResolver.update(
	        		M2oContentProvider.CONTENT_SHOWS_URI, 
	        		args,
	        		"show_id= :purl", 
	        		new String[]{new Integer(showID).toString()}
	        );
		} else {
			ContentValues args = new ContentValues();
			args.put("show_id", showID);
	        args.put("last_update", new Date(System.currentTimeMillis()).getTime());
	        contentResolver.insert(M2oContentProvider.CONTENT_SHOWS_URI, args);
		}
		c.close();
	}	
	
	/**
	 * Sorts this show's tracks by show_order in descending order and reads the first, which gives
	 * the maximum; with orders 3, 7 and 5 stored it returns 7, and it returns 0 when the show has
	 * no tracks.
	 */
	private int whatWasTheLastOrder(int showID) {
		int last_order = 0;
		Cursor c = contentResolver.query(
				M2oContentProvider.CONTENT_TRACKS_URI, 
				new String[]{"show_order"},
				"show_id = :purl",
				new String[]{new Integer(showID).toString()}, 
				"show_order DESC"
		);
		if(c.getCount() > 0) {
			c.moveToFirst();
			last_order = c.getInt(0);
		}
		c.close();
		return last_order;		
	}
	
	/**
	 * Simple interface to separate off UI callback methods.
	 */
	public static interface NotifyingAsyncTaskListener {
        void onPreExecute();
        void onProgressUpdate(Void... values);
        /**
         * Takes a primitive boolean, unlike the show listener, so the task's Boolean result is
         * unboxed when passed.
         */
        void onPostExecute(boolean result);
	}
	
}
