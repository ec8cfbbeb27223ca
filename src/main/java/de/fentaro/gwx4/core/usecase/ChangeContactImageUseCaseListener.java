/*
 * Callbacks the UI side implements for the contact-image flow; its results return through the
 * notifier passed to setNotifier.
 */
package de.fentaro.gwx4.core.usecase;

import android.graphics.Bitmap;

public interface ChangeContactImageUseCaseListener {

	public enum PHOTO_SOURCE {
		CAMERA, GALLERY
	}

	public void doSelectSourceOfPhoto();

	public void doTakePhotoWithCamera();

	public void doGetPhotoFromGallery();

	public boolean deviceHasCamera();

	public void setNotifier(ChangeContactImageUseCaseNotifier notifier);

	void doSavePhoto(Bitmap bitmap);

}
