package hu.zalnedex.android.m2oreloader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: the backend stand-in on the sample data in stubs/data, then the manifest's launcher
 * activity, created and resumed in Robolectric as Android starts it. Prints the screen once the
 * show-list download has ended. Not a test: its name keeps it out of the suite; README runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Backend backend = new Backend(new File("stubs/data"));
		try {
			Context context = RuntimeEnvironment.getApplication();
			Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
					.asSubclass(Activity.class);
			SherlockListActivity activity = (SherlockListActivity) Robolectric.buildActivity(launcher, launch)
					.setup().get();
			Backend.finishTasks();

			System.out.println(activity.getSupportActionBar().getTitle());
			ListView list = activity.getListView();
			ListAdapter adapter = list.getAdapter();
			for (int i = 0; i < adapter.getCount(); i++) {
				View row = adapter.getView(i, null, list);
				TextView separator = (TextView) row.findViewById(R.id.separator);
				if (separator.getVisibility() == View.VISIBLE) {
					System.out.println("[" + separator.getText() + "]");
				}
				System.out.println("  " + ((TextView) row.findViewById(R.id.title)).getText());
			}
		} finally {
			backend.stop();
		}
	}
}
