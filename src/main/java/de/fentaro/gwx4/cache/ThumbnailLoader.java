package de.fentaro.gwx4.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import de.fentaro.gwx4.provider.entity.HackEntity;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.Graphics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads the round thumbnails of contact images. A thumbnail is looked up in the
 * {@link ThumbnailMemoryCache}, then in the thumbnail folder of the {@link FileCache},
 * and only then downloaded from the server (in the background).
 */
public class ThumbnailLoader {

	private static FileLogger.Logger logger = FileLogger.getLogger(ThumbnailLoader.class.getSimpleName());

	/** file name ending of a stored thumbnail */
	private static final String THUMBNAIL_FILE_ENDING = ".png";

	/** participant type of a user; groups and resources have no pictures */
	private static final int PARTICIPANT_TYPE_USER = 0;

	/** flag of a person row; only persons have pictures */
	private static final int FLAG_PERSON = 0;

	/** Downloads run one after another on a few background threads shared by all loaders. */
	private static final ExecutorService executor = Executors.newFixedThreadPool(3);

	/**
	 * Handler for the download messages of the server calls. They belong to the full contact
	 * image of a details screen, not to a thumbnail, so they are dropped here.
	 */
	private static Handler downloadMessageHandler;

	private final Context mContext;

	/** The GGUID each image view waits for; a reused view only shows the last one asked for. */
	private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

	/** GGUIDs already looked up by this loader, so a missing image is not downloaded again and again. */
	private final Set<String> requested = Collections.synchronizedSet(new HashSet<String>());

	public ThumbnailLoader(Context context) {
		mContext = context;
	}

	/**
	 * Builds the round thumbnail of a contact image and stores it in the memory and the file
	 * cache. The full image is left to the caller.
	 *
	 * @param gguid GGUID of the contact (address)
	 * @param image the full contact image
	 * @return the thumbnail
	 */
	public Bitmap createAndStoreThumbnail(String gguid, Bitmap image) {
		Bitmap thumbnail = Graphics.createThumbnail(image);
		ThumbnailMemoryCache.getInstance().put(gguid, thumbnail);

		File file = FileCache.getFile(FileCache.TYPE_THUMBNAIL, gguid + THUMBNAIL_FILE_ENDING);
		FileOutputStream outputStream = null;
		try {
			outputStream = new FileOutputStream(file);
			thumbnail.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
		} catch (IOException e) {
			logger.e("Could not store the thumbnail of " + gguid, e);
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					logger.e("", e);
				}
			}
		}
		return thumbnail;
	}

	/**
	 * @param gguid GGUID of the contact (address)
	 * @return the thumbnail from the memory or the file cache, or null if there is none. The
	 *         network is never used.
	 */
	public Bitmap getCachedImage(String gguid) {
		if (gguid == null) {
			return null;
		}
		Bitmap thumbnail = ThumbnailMemoryCache.getInstance().get(gguid);
		if (thumbnail == null && FileCache.isFileExist(FileCache.TYPE_THUMBNAIL, gguid + THUMBNAIL_FILE_ENDING)) {
			File file = FileCache.getFile(FileCache.TYPE_THUMBNAIL, gguid + THUMBNAIL_FILE_ENDING);
			thumbnail = BitmapFactory.decodeFile(file.getAbsolutePath());
			if (thumbnail != null) {
				ThumbnailMemoryCache.getInstance().put(gguid, thumbnail);
			}
		}
		return thumbnail;
	}

	/**
	 * Shows the thumbnail of a person row in the image view. A cached thumbnail is shown at
	 * once; otherwise it is downloaded in the background and shown when it arrives. Without a
	 * picture the view keeps its icon.
	 *
	 * @param gguid GGUID of the contact, or of the participant if needToConvertGguid
	 * @param imageView the view of the row icon
	 * @param needToConvertGguid true if gguid is a participant id that must be turned into the
	 *            id of the user's address first
	 * @param flag flag of the row; only persons (0) have pictures
	 * @param handler handler of the UI thread
	 */
	public void DisplayImage(String gguid, ImageView imageView, boolean needToConvertGguid, int flag, Handler handler) {
		if (flag != FLAG_PERSON) {
			imageViews.remove(imageView);
			return;
		}
		DisplayImage(gguid, imageView, needToConvertGguid, handler);
	}

	/**
	 * Shows the thumbnail of a contact in the image view. A cached thumbnail is shown at once;
	 * otherwise it is downloaded in the background and shown when it arrives. Without a picture
	 * the view keeps its icon.
	 *
	 * @param gguid GGUID of the contact, or of the participant if needToConvertGguid
	 * @param imageView the view of the row icon
	 * @param needToConvertGguid true if gguid is a participant id that must be turned into the
	 *            id of the user's address first
	 * @param handler handler of the UI thread
	 */
	public void DisplayImage(String gguid, ImageView imageView, boolean needToConvertGguid, Handler handler) {
		if (gguid == null || imageView == null) {
			return;
		}
		imageViews.put(imageView, gguid);

		String addressGguid = needToConvertGguid
				? HackEntity.getInstance().getAddressIdFromParticipantIdWithoutNetQuery(gguid)
				: gguid;
		Bitmap thumbnail = addressGguid != null ? getCachedImage(addressGguid) : null;
		if (thumbnail != null) {
			imageView.setImageBitmap(thumbnail);
			return;
		}

		if (requested.add(gguid)) {
			executor.submit(new ThumbnailDownload(gguid, imageView, needToConvertGguid,
					handler != null ? handler : new Handler(Looper.getMainLooper())));
		}
	}

	/**
	 * Shows the cached thumbnail of a participant in the image view; nothing is downloaded.
	 *
	 * @param gguid GGUID of the contact, or of the participant if needToConvertGguid
	 * @param imageView the view of the row icon
	 * @param needToConvertGguid true if gguid is a participant id whose address id is looked
	 *            up in the cache of already converted ids
	 * @param participantType 0 user, 1 group, 2 resource; only users have pictures
	 */
	public void DisplayImageFromCache(String gguid, ImageView imageView, boolean needToConvertGguid, int participantType) {
		if (participantType != PARTICIPANT_TYPE_USER || gguid == null) {
			return;
		}
		String addressGguid = needToConvertGguid
				? HackEntity.getInstance().getAddressIdFromParticipantIdWithoutNetQuery(gguid)
				: gguid;
		Bitmap thumbnail = addressGguid != null ? getCachedImage(addressGguid) : null;
		if (thumbnail != null) {
			imageView.setImageBitmap(thumbnail);
		}
	}

	private static synchronized Handler getDownloadMessageHandler() {
		if (downloadMessageHandler == null) {
			downloadMessageHandler = new Handler(Looper.getMainLooper());
		}
		return downloadMessageHandler;
	}

	/**
	 * Downloads one thumbnail and shows it, if the image view still waits for it.
	 */
	private class ThumbnailDownload implements Runnable {

		private final String gguid;
		private final ImageView imageView;
		private final boolean needToConvertGguid;
		private final Handler handler;

		ThumbnailDownload(String gguid, ImageView imageView, boolean needToConvertGguid, Handler handler) {
			this.gguid = gguid;
			this.imageView = imageView;
			this.needToConvertGguid = needToConvertGguid;
			this.handler = handler;
		}

		@Override
		public void run() {
			final Bitmap thumbnail;
			try {
				HackEntity hackEntity = HackEntity.getInstance();
				String addressGguid = needToConvertGguid
						? hackEntity.getAddressIdFromParticipantId(mContext, gguid)
						: gguid;
				if (addressGguid == null) {
					return;
				}
				Bitmap cached = getCachedImage(addressGguid);
				thumbnail = cached != null ? cached
						: hackEntity.getContactImageThumbnail(mContext, addressGguid, getDownloadMessageHandler());
			} catch (Exception e) {
				logger.e("Could not load the thumbnail of " + gguid, e);
				return;
			} catch (OutOfMemoryError e) {
				logger.e("Out of memory while loading the thumbnail of " + gguid);
				return;
			}
			if (thumbnail == null) {
				return;
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					synchronized (imageViews) {
						for (Map.Entry<ImageView, String> entry : imageViews.entrySet()) {
							if (gguid.equals(entry.getValue())) {
								entry.getKey().setImageBitmap(thumbnail);
							}
						}
					}
				}
			});
		}
	}
}
