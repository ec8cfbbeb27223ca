package de.fentaro.gwx4.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Keeps the contact thumbnails in memory, keyed by the contact's GGUID. The least
 * recently used thumbnails are dropped when the cache is full. The bitmaps are
 * shared, so nobody may recycle a bitmap taken from here.
 */
public class ThumbnailMemoryCache {

	private static ThumbnailMemoryCache instance;

	private final LruCache<String, Bitmap> cache;

	private ThumbnailMemoryCache() {
		// One eighth of the memory the VM may use, counted in kilobytes.
		int maxKilobytes = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
		cache = new LruCache<String, Bitmap>(maxKilobytes) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getRowBytes() * bitmap.getHeight() / 1024 + 1;
			}
		};
	}

	public static synchronized ThumbnailMemoryCache getInstance() {
		if (instance == null) {
			instance = new ThumbnailMemoryCache();
		}
		return instance;
	}

	/**
	 * @return the thumbnail, or null if it is not in memory
	 */
	public Bitmap get(String gguid) {
		Bitmap bitmap = cache.get(gguid);
		if (bitmap != null && bitmap.isRecycled()) {
			cache.remove(gguid);
			return null;
		}
		return bitmap;
	}

	public void put(String gguid, Bitmap thumbnail) {
		cache.put(gguid, thumbnail);
	}

	/**
	 * Removes all thumbnails.
	 */
	public void clear() {
		cache.evictAll();
	}
}
