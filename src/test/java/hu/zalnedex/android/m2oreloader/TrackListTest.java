package hu.zalnedex.android.m2oreloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import hu.zalnedex.android.m2oreloader.db.M2oContentProvider;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TrackListTest {

	private static final String FILES = "http://app-backend.example/m2or/files/";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Backend backend;
	private Application app;
	private File downloads;

	@Before
	public void startBackend() throws Exception {
		app = RuntimeEnvironment.getApplication();
		downloads = new File(Environment.getExternalStorageDirectory(), "m2oreloaded");
		backend = new Backend(folder.getRoot());
		backend.write("tracks.tsv", "4\t1\tEp 1\t" + FILES + "ep1.mp3", "4\t2\tEp 2\t" + FILES + "ep2.mp3",
				"4\t3\tEp 3\t" + FILES + "ep3.mp3", "5\t1\tOther show\t" + FILES + "other.mp3");
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	private TrackListActivity open() throws InterruptedException {
		Intent intent = new Intent(app, TrackListActivity.class).putExtra("showID", 4)
				.putExtra("showName", "Rock Block");
		TrackListActivity activity = Robolectric.buildActivity(TrackListActivity.class, intent).setup().get();
		Backend.finishTasks();
		return activity;
	}

	private static String rows(TrackListActivity activity) {
		ListView list = activity.getListView();
		ListAdapter adapter = list.getAdapter();
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			rows.append(i == 0 ? "" : ", ").append(((TextView) row.findViewById(android.R.id.text1)).getText());
			ImageView icon = (ImageView) row.findViewById(R.id.imageview1);
			if (shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.ic_list_playfromphone) {
				rows.append(" (on the phone)");
			}
		}
		return rows.toString();
	}

	private AlertDialog tap(TrackListActivity activity, int position) {
		shadowOf(activity.getListView()).performItemClick(position);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void assertViewsAudio(TrackListActivity activity, String data) {
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(data, view.getDataString());
		assertEquals("audio/*", view.getType());
	}

	private void downloaded(String name) throws Exception {
		downloads.mkdirs();
		assertTrue(new File(downloads, name).createNewFile());
	}

	@Test
	public void listsTracksNewestFirstAndLaterFetchesOnlyAfterHighestOrder() throws Exception {
		TrackListActivity activity = open();
		assertEquals("Reloader - Rock Block", activity.getSupportActionBar().getTitle());
		assertEquals("Ep 3, Ep 2, Ep 1", rows(activity));

		backend.write("tracks.tsv", "4\t2\tEp 2 again\t" + FILES + "ep2b.mp3", "4\t4\tEp 4\t" + FILES + "ep4.mp3");
		ContentValues stale = new ContentValues();
		stale.put("last_update", System.currentTimeMillis() - 2 * 3600 * 1000L);
		app.getContentResolver().update(M2oContentProvider.CONTENT_SHOWS_URI, stale, "show_id = ?",
				new String[] { "4" });

		assertEquals("Ep 4, Ep 3, Ep 2, Ep 1", rows(open()));
	}

	@Test
	public void refreshForcesFetchWithinTheHour() throws Exception {
		open();
		backend.write("tracks.tsv", "4\t4\tEp 4\t" + FILES + "ep4.mp3");
		TrackListActivity activity = open();
		assertEquals("Ep 3, Ep 2, Ep 1", rows(activity));

		shadowOf(activity).clickMenuItem(R.id.refresh);
		Backend.finishTasks();

		assertEquals("Ep 4, Ep 3, Ep 2, Ep 1", rows(activity));
	}

	@Test
	public void rowIconTellsWhetherTheFileIsOnThePhone() throws Exception {
		downloaded("ep2.mp3");

		assertEquals("Ep 3, Ep 2 (on the phone), Ep 1", rows(open()));
	}

	@Test
	public void trackNotDownloadedStreamsOrDownloads() throws Exception {
		TrackListActivity activity = open();
		AlertDialog dialog = tap(activity, 0);
		assertArrayEquals(app.getResources().getStringArray(R.array.not_downloaded), shadowOf(dialog).getItems());

		shadowOf(dialog).clickOnItem(0);
		assertViewsAudio(activity, FILES + "ep3.mp3");

		shadowOf(tap(activity, 0)).clickOnItem(1);
		DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(1, shadowOf(dm).getRequestCount());
		assertEquals("file://" + new File(downloads, "ep3.mp3"),
				shadowOf(shadowOf(dm).getRequest(activity.enqueue)).getDestination().toString());
		Cursor stored = app.getContentResolver().query(M2oContentProvider.CONTENT_DOWNLOADS_URI, null, null, null, null);
		assertEquals(1, stored.getCount());
		stored.moveToFirst();
		assertEquals(activity.enqueue, stored.getLong(stored.getColumnIndex("download_id")));
		stored.close();
	}

	@Test
	public void trackDownloadedPlaysOrDeletes() throws Exception {
		downloaded("ep3.mp3");
		TrackListActivity activity = open();
		AlertDialog dialog = tap(activity, 0);
		assertArrayEquals(app.getResources().getStringArray(R.array.downloaded), shadowOf(dialog).getItems());

		shadowOf(dialog).clickOnItem(0);
		assertViewsAudio(activity, "file://" + new File(downloads, "ep3.mp3"));

		shadowOf(tap(activity, 0)).clickOnItem(1);
		assertFalse(new File(downloads, "ep3.mp3").exists());
		assertEquals(activity.getString(R.string.track_deleted), ShadowToast.getTextOfLatestToast());
		Intent rescan = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals(Intent.ACTION_MEDIA_MOUNTED, rescan.getAction());
	}

	@Test
	public void failedDeleteSaysSo() throws Exception {
		downloaded("ep3.mp3");
		TrackListActivity activity = open();
		AlertDialog dialog = tap(activity, 0);
		assertTrue(new File(downloads, "ep3.mp3").delete());

		shadowOf(dialog).clickOnItem(1);

		assertEquals(activity.getString(R.string.track_not_deleted), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void homeButtonOpensAboutDialog() throws Exception {
		TrackListActivity activity = open();

		shadowOf(activity).clickMenuItem(android.R.id.home);

		assertEquals(activity.getString(R.string.title_about),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}
}
