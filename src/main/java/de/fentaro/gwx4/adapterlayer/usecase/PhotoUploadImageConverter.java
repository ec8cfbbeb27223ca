/*
 * Converts an image file into a smaller JPEG file. convertPicture runs three steps in order, and
 * they share the bitmap field: decode at half resolution, shrink so neither side exceeds
 * maxSizeInPixel while the aspect ratio is kept, then compress at jPegQuality. If decoding yields
 * null, nothing is written.
 */
package de.fentaro.gwx4.adapterlayer.usecase;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class PhotoUploadImageConverter {
	private int maxSizeInPixel;
	private int jPegQuality;
	private Bitmap bitmap;

	public PhotoUploadImageConverter(int maxSizeInPixel, int jPegQuality) {
		this.maxSizeInPixel = maxSizeInPixel;
		this.jPegQuality = jPegQuality;
	}

	public void convertPicture(String path, String newFilePath) {
		loadFromFile(path);
		if (bitmap == null) {
			return;
		}
		downScale();
		writeToFile(newFilePath);
	}

	private void downScale() {
		int origWidth = bitmap.getWidth();
		int origHeight = bitmap.getHeight();

		int newWidth = origWidth;
		int newHeight = origHeight;

		// The larger of the two ratios decides the scale. For example, a 3000x1500 bitmap with a
		// max of 2000 gives ratios 1.5 and 0.75. Both sides are divided by 1.5, giving 2000x1000,
		// and the int casts truncate.
		if (origWidth > maxSizeInPixel || origHeight > maxSizeInPixel) {
			double aspectRatioWidth = origWidth / (double) maxSizeInPixel;
			double aspectRatioHeight = origHeight / (double) maxSizeInPixel;
			double aspectRatio = Math.max(aspectRatioWidth, aspectRatioHeight);

			newWidth = (int) (newWidth / aspectRatio);
			newHeight = (int) (newHeight / aspectRatio);
		}
		// A new scaled bitmap is created only when a dimension actually changed. A bitmap already
		// within bounds is written as decoded.
		if (newWidth != origWidth || newHeight != origHeight) {
			bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight,
					true);
		}
	}

	private void loadFromFile(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A sample size of 2 halves each side on decode. A 4000x3000 file therefore arrives as
		// 2000x1500, before downScale even runs.
		options.inSampleSize = 2;
		bitmap = BitmapFactory.decodeFile(path, options);
	}

	private void writeToFile(String newFilePath) {
		FileOutputStream fos;

		try {
			fos = new FileOutputStream(newFilePath);
			// Quality is the JPEG 0 to 100 value passed to the constructor.
			bitmap.compress(Bitmap.CompressFormat.JPEG, jPegQuality, fos);
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
