/*
 * Holds a track's name and location, and works out where its file should sit under external
 * storage. It checks at construction whether that file exists. delete removes the file and clears
 * the flag only when the removal succeeds.
 */
package hu.zalnedex.android.m2oreloader.data;

import android.os.Environment;

import java.io.File;

public class M2oTrack {

	private String trackName;
	private String trackLocation;
	private boolean isDownloaded;

	public M2oTrack(String trackName, String trackLocation) {
		this.trackName = trackName;
		this.trackLocation = trackLocation;
		// Checked once here; the flag changes later only through delete, so files added or removed
		// by other code show up only in a newly built object.
		isDownloaded = localFileExists();
	}

	public String getTrackName() {
		return trackName;
	}

	public String getTrackLocation() {
		return trackLocation;
	}

	public boolean isDownloaded() {
		return isDownloaded;
	}

	public String getFileName() {
		// Takes the text after the last slash, e.g. "a/b/c.mp3" gives "c.mp3"; with no slash
		// lastIndexOf is -1, so the whole location is returned.
		return trackLocation.substring(trackLocation.lastIndexOf('/') + 1);
	}

	private boolean localFileExists() {
		File file = new File(getLocalFileNameWithPath());
		return file.exists();
	}

	public String getLocalFileNameWithPath() {
		return Environment.getExternalStorageDirectory() + "/m2oreloaded/" + getFileName();
	}

	public boolean delete() {
		File file = new File(getLocalFileNameWithPath());
		boolean retVal = file.delete();
		if (retVal == true) {
			isDownloaded = false;
		}
		return retVal;
	}

}
