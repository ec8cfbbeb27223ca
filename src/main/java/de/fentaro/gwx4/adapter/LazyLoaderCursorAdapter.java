/*
 * Cursor adapter base that asks a LazyLoaderListener for the next page when the list binds its
 * last row, until it is marked loaded. Page numbers come from the row count and a page size shared
 * by all instances, and a set of requested pages stops repeat requests for the same page.
 */
package de.fentaro.gwx4.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import de.fentaro.gwx4.util.FileLogger;

import java.util.HashSet;

public abstract class LazyLoaderCursorAdapter extends CursorAdapterBase {
	private static final FileLogger.Logger logger = FileLogger.getLogger(LazyLoaderCursorAdapter.class.getSimpleName());
	
	private LazyLoaderListener listener;
	private boolean loaded = false;
	private int lastCount = 0;
	/**
	 * Cleared when the page size changes, since the same page number then covers other rows.
	 */
	private HashSet<Integer> requested_pages = new HashSet<Integer>();
	private static int rows_per_page = 50;
	private int last_rows_per_page = rows_per_page;
		
	public void setLastCount(int lastCount) {
		this.lastCount = lastCount;
	}

	public static void setRowsPerPage(int rows_per_page) {
		LazyLoaderCursorAdapter.rows_per_page = rows_per_page;
	}
	
	public static int getRowsPerPage() {
		return rows_per_page;
	}
	
	public LazyLoaderCursorAdapter(Context context, Cursor c) {
		super(context, c);
	}
	
	public void setLazyLoaderListener(LazyLoaderListener l) {
		listener = l;
	}
	
	public boolean isLoaded() {
		return loaded;
	}
	
	/**
	 * Marks loaded when the count did not grow since the last call, or, unless the profile reports
	 * a changed page size, when the count is not a whole number of pages: at 50 per page, 120 rows
	 * stops loading while 100 keeps going.
	 */
	public void checkAndSetIfLoaded(int count) {
		if (count == lastCount ||
				(!userProfile.isRowsPerPageChanged() && count % getRowsPerPage() != 0)) {
			setLoaded(true);
		}
		lastCount = count;
	}
	
	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}	
	
	@Override
    public void bindView(View view, Context context, Cursor cursor) {
		if (cursor.getPosition() == cursor.getCount() - 1
				&& !loaded && listener != null) {
			int count = getCount();
			// The next page after the rows already held: 100 rows at 50 per page gives page 3.
			int page = (count / rows_per_page) + 1;			
			logger.i("Pager - cursor.getCount:" + cursor.getCount()
					+" current page:"+page);
			logger.d("Pager - count:" + count
					+" current page:"+page);
			if (last_rows_per_page != rows_per_page) {
				last_rows_per_page = rows_per_page;
				requested_pages.clear();
			}
			if (!requested_pages.contains(page)) {
				listener.requestPageLoad(this, page);
				requested_pages.add(page);
			}
		}
	}
	
	public void unsetLoadedPage(int page) {
		requested_pages.remove(page);
	}

	public void unsetLoadedPages() {
		requested_pages.clear();
	}
}
