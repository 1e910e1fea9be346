/*
 * Holds a show's numeric ID, group and name, which the constructor sets once and the getters only
 * read back.
 */
package hu.zalnedex.android.m2oreloader.data;

public class M2oShow {

	private int showID;
	private String showGroup;
	private String showName;

	public M2oShow(int showID, String showGroup, String showName) {
		this.showID = showID;
		this.showGroup = showGroup;
		this.showName = showName;
	}

	public int getShowID() {
		return showID;
	}

	public String getShowGroup() {
		return showGroup;
	}

	public String getShowName() {
		return showName;
	}

}
