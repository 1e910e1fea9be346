package hu.zalnedex.android.m2oreloader.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;

import hu.zalnedex.android.m2oreloader.db.M2oContentProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DownloadCompletedReceiverTest {

	private Application app;
	private int sdk;

	@Before
	public void keepSdk() {
		app = RuntimeEnvironment.getApplication();
		sdk = Build.VERSION.SDK_INT;
	}

	@After
	public void restoreSdk() {
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
	}

	/** Sends the broadcast to the manifest's receiver and counts the rescans it asks for. */
	private int rescansAfter(String action) {
		int before = rescans();
		app.sendBroadcast(new Intent(action));
		shadowOf(Looper.getMainLooper()).idle();
		return rescans() - before;
	}

	private int rescans() {
		int count = 0;
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			if (Intent.ACTION_MEDIA_MOUNTED.equals(sent.getAction())) {
				count++;
			}
		}
		return count;
	}

	@Test
	public void systemCompletionRescansForEachSuccessfulStoredDownloadBelowApi19() {
		DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		long id = dm.enqueue(new DownloadManager.Request(Uri.parse("http://app-backend.example/m2or/files/ep1.mp3")));
		ContentValues cv = new ContentValues();
		cv.put("download_id", id);
		app.getContentResolver().insert(M2oContentProvider.CONTENT_DOWNLOADS_URI, cv);
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18);

		assertEquals(0, rescansAfter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		shadowOf(shadowOf(dm).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		assertEquals(1, rescansAfter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}

	@Test
	public void appsOwnCompletionRescansOnlyBelowApi19() {
		assertEquals(0, rescansAfter(Constants.M2ORELOADER_DOWNLOAD_COMPLETE));
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18);
		assertEquals(1, rescansAfter(Constants.M2ORELOADER_DOWNLOAD_COMPLETE));
	}
}
