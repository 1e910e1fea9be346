package hu.zalnedex.android.m2oreloader.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import hu.zalnedex.android.m2oreloader.Backend;
import hu.zalnedex.android.m2oreloader.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class M2oFileDownloadAsyncTest {

	private static final String URL = "http://app-backend.example/m2or/files/ep1.mp3";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Backend backend;
	private Application app;
	private File downloads;
	private byte[] track = new byte[5000];

	@Before
	public void startBackend() throws Exception {
		app = RuntimeEnvironment.getApplication();
		downloads = new File(Environment.getExternalStorageDirectory(), "m2oreloaded");
		backend = new Backend(folder.getRoot());
		Arrays.fill(track, (byte) 7);
		Files.write(new File(folder.getRoot(), "ep1.mp3").toPath(), track);
		// Free space on the device: 100 blocks of 4 KB.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 100, 100);
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	private void download(String name) throws InterruptedException {
		new M2oFileDownloadAsync(app).execute(URL, name);
		Backend.finishTasks();
	}

	private String lastNotificationText() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(nm).getAllNotifications().get(0);
		return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void fetchesIntoDownloadFolderAndReportsFinished() throws Exception {
		download("ep1.mp3");

		assertArrayEquals(track, Files.readAllBytes(new File(downloads, "ep1.mp3").toPath()));
		Intent complete = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("hu.zalnedex.android.m2oreloader.DOWNLOAD_COMPLETE", complete.getAction());
		assertEquals(app.getString(R.string.finished), lastNotificationText());
	}

	@Test
	public void refusesNameOutsideFolderAndFileLargerThanFreeSpace() throws Exception {
		download("../ep1.mp3");
		assertFalse(new File(Environment.getExternalStorageDirectory(), "ep1.mp3").exists());
		assertEquals(app.getString(R.string.download_failed), lastNotificationText());

		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 1, 1);
		download("ep1.mp3");
		assertFalse(new File(downloads, "ep1.mp3").exists());
		assertEquals(app.getString(R.string.nospace), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void reportsFailedFetch() throws Exception {
		new File(folder.getRoot(), "ep1.mp3").delete();
		download("ep1.mp3");

		assertEquals(app.getString(R.string.download_failed), lastNotificationText());
	}
}
