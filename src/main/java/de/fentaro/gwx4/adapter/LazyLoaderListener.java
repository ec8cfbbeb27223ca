/*
 * Callback an adapter uses to ask for a given page of rows.
 */
package de.fentaro.gwx4.adapter;

public interface LazyLoaderListener {
	public boolean requestPageLoad(LazyLoaderCursorAdapter adapter, int page);
}
