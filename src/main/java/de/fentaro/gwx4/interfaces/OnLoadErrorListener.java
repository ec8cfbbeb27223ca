/*
 * Told by a fragment whether loading failed or succeeded, with the id of the view to show.
 */
package de.fentaro.gwx4.interfaces;

import de.fentaro.gwx4.fragment.FragmentBase;

public interface OnLoadErrorListener {
	void onLoadError(FragmentBase f, int emptyViewId);
	void onLoadSuccess(FragmentBase f, int dataViewId);
}
