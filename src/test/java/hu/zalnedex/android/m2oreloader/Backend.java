package hu.zalnedex.android.m2oreloader;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import backend.M2oBackendStub;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs the backend stand-in from stubs/ on loopback and points the JVM's proxy settings at it, so the
 * app's own URLs reach it.
 */
public final class Backend {

	public final File dataDir;
	private final M2oBackendStub stub;

	public Backend(File dataDir) throws IOException {
		this.dataDir = dataDir;
		stub = new M2oBackendStub(dataDir);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(stub.start(0)));
	}

	/** Replaces one of the stand-in's data files, such as shows.tsv or tracks.tsv. */
	public void write(String name, String... lines) throws IOException {
		Files.write(new File(dataDir, name).toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
	}

	public void stop() {
		stub.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/**
	 * Waits until every AsyncTask started so far has ended, then delivers their progress and results
	 * on the main looper. AsyncTask.execute runs tasks one after another on SERIAL_EXECUTOR, so a
	 * marker queued there runs after them.
	 */
	public static void finishTasks() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		if (!done.await(60, TimeUnit.SECONDS)) {
			throw new AssertionError("background tasks did not end");
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
