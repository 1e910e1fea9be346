package hu.zalnedex.android.m2oreloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import hu.zalnedex.android.m2oreloader.db.M2oContentProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ShowListTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Backend backend;

	@Before
	public void startBackend() throws Exception {
		backend = new Backend(folder.getRoot());
		backend.write("shows.tsv", "5\tMusic\tJazz Hour\t3", "7\tTalk\tMorning Show\t1", "3\tTalk\tEvening Talk\t2");
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	private ViewPagerActivity start() throws InterruptedException {
		ViewPagerActivity activity = Robolectric.buildActivity(ViewPagerActivity.class).setup().get();
		Backend.finishTasks();
		return activity;
	}

	/** Each row as "[group] name", or "name" where the row has no header. */
	private static String[] rows(ViewPagerActivity activity) {
		ListView list = activity.getListView();
		ListAdapter adapter = list.getAdapter();
		String[] rows = new String[adapter.getCount()];
		for (int i = 0; i < rows.length; i++) {
			View row = adapter.getView(i, null, list);
			TextView separator = (TextView) row.findViewById(R.id.separator);
			rows[i] = (separator.getVisibility() == View.VISIBLE ? "[" + separator.getText() + "] " : "")
					+ ((TextView) row.findViewById(R.id.title)).getText();
		}
		return rows;
	}

	private static int showRows(int showID) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
				M2oContentProvider.CONTENT_SHOWS_URI, null, "show_id = ?",
				new String[] { String.valueOf(showID) }, null);
		int count = c.getCount();
		c.close();
		return count;
	}

	private static void expireLastUpdate() {
		RuntimeEnvironment.getApplication().getSharedPreferences("m2oReloaderPref", Context.MODE_PRIVATE)
				.edit().putLong("last_update", System.currentTimeMillis() - 49 * 3600 * 1000L).commit();
	}

	@Test
	public void listsFetchedShowsInOrderUnderGroupHeaders() throws Exception {
		ViewPagerActivity activity = start();

		assertEquals("Reloader", activity.getSupportActionBar().getTitle());
		assertEquals("[Talk] Morning Show, Evening Talk, [Music] Jazz Hour", String.join(", ", rows(activity)));
	}

	@Test
	public void secondStartWithin48HoursFetchesNothing() throws Exception {
		start();
		backend.write("shows.tsv", "7\tTalk\tMorning Show\t1", "9\tNews\tNews Hour\t2");

		assertEquals("[Talk] Morning Show, Evening Talk, [Music] Jazz Hour", String.join(", ", rows(start())));
	}

	@Test
	public void refreshItemFetchesAgainUpdatingKnownShows() throws Exception {
		ViewPagerActivity activity = start();
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		assertNotNull(menu.findItem(R.id.refresh));

		backend.write("shows.tsv", "5\tMusic\tJazz Hour\t1", "7\tTalk\tMorning Show Live\t3", "9\tNews\tNews Hour\t4");
		expireLastUpdate();
		shadowOf(activity).clickMenuItem(R.id.refresh);
		Backend.finishTasks();

		assertEquals("[Music] Jazz Hour, [Talk] Evening Talk, Morning Show Live, [News] News Hour",
				String.join(", ", rows(activity)));
		assertEquals(1, showRows(7));
	}

	@Test
	public void homeButtonOpensAboutDialog() throws Exception {
		ViewPagerActivity activity = start();

		shadowOf(activity).clickMenuItem(android.R.id.home);

		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.title_about), shadowOf(about).getTitle());
		assertEquals(activity.getString(R.string.message_about), shadowOf(about).getMessage());
		assertEquals(activity.getString(R.string.message_ok),
				about.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
	}

	@Test
	public void tappingShowOpensItsTrackList() throws Exception {
		ViewPagerActivity activity = start();

		shadowOf(activity.getListView()).performItemClick(1);

		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(TrackListActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(3, intent.getIntExtra("showID", 0));
		assertEquals("Evening Talk", intent.getStringExtra("showName"));
	}
}
