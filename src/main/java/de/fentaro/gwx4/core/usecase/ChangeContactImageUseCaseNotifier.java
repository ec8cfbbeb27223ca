/*
 * Entry point and result callbacks the listener calls to advance the contact-image flow.
 */
package de.fentaro.gwx4.core.usecase;

import android.graphics.Bitmap;

public interface ChangeContactImageUseCaseNotifier {

	public void start();

	public void doneSelectSourceOfPhoto(ChangeContactImageUseCaseListener.PHOTO_SOURCE source);

	public void doneTakePicture(Bitmap bmp);

}
