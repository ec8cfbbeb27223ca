/*
 * Keeps one shared map from gguid to image download task. getInstance creates the map on its first
 * call while holding the class lock. cancelAll stops every stored task and then clears file
 * caches.
 */
package de.fentaro.gwx4.util;

import android.util.Log;

import de.fentaro.gwx4.cache.FileCache;
import de.fentaro.gwx4.provider.ServerCalls;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A global map of image download tasks, keyed by gguid.
 */
public class SimpleDownloadQueue extends HashMap<String, ServerCalls.DownloadImagesTask> {
	
	private static SimpleDownloadQueue instance;
	
	private SimpleDownloadQueue() {
		instance = this;
	}

	synchronized public static SimpleDownloadQueue getInstance() {
		if (instance == null)
			instance = new SimpleDownloadQueue();
		return instance;
	}

	/**
	 * Throws NullPointerException if no task is stored under gguid.
	 */
	public void cancel(String gguid, boolean mayInterruptIfRunning) {
		get(gguid).cancel(mayInterruptIfRunning);
	}

	public void cancelAll() {
		Log.d("SimpleDownloadQueue","cancelAll()");
		try {
			// Cancelled tasks stay in the map.
			Collection<ServerCalls.DownloadImagesTask> tasks = values();
			for (Iterator<ServerCalls.DownloadImagesTask> iterator = tasks.iterator(); iterator
					.hasNext();) {
				ServerCalls.DownloadImagesTask downloadImagesTask = iterator
						.next();
				downloadImagesTask.cancel(true);
			}
		} finally {
			// Clear the file caches after cancelling the downloads
			FileCache.clear(1);
			// These clear calls sit in finally, so they run even if a cancel call throws.
			FileCache.clear(0);
			FileCache.clear(5);
			FileCache.clearOld(2, 7);
		}
	}

}
