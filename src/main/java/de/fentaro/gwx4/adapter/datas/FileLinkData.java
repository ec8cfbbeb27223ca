/*
 * A two-row list entry built with empty secondary strings that also carries a file path and MIME
 * type, exposed through getters.
 */
package de.fentaro.gwx4.adapter.datas;

import android.graphics.drawable.Drawable;

public class FileLinkData extends TwoRowsData {

	private String mimeType;
	private String path;
	
	public FileLinkData(Drawable dr, String title, String path, String mimeType, int itemType) {
		super(dr, title, "", "", -1, true, itemType);
		this.mimeType = mimeType;
		this.path = path;
	}
	
	public String getPath() {
		return path;
	}
	
	public String getMimeType() {
		return mimeType;
	}
}
