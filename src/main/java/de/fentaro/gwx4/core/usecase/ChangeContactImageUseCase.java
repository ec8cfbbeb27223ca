/*
 * Drives picking a new contact image. The constructor registers itself with the listener. start()
 * asks for a source when a camera exists and otherwise opens the gallery. Choosing the camera
 * leads to taking a photo, and doneTakePicture hands the bitmap to be saved.
 */
package de.fentaro.gwx4.core.usecase;

import android.graphics.Bitmap;

public class ChangeContactImageUseCase implements
		ChangeContactImageUseCaseNotifier {

	private final ChangeContactImageUseCaseListener solver;

	@Override
	public void start() {
		if (solver.deviceHasCamera()) {
			solver.doSelectSourceOfPhoto();
		}
		else {
			solver.doGetPhotoFromGallery();
		}
	}

	@Override
	public void doneSelectSourceOfPhoto(ChangeContactImageUseCaseListener.PHOTO_SOURCE source) {
		if (source == ChangeContactImageUseCaseListener.PHOTO_SOURCE.CAMERA) {
			solver.doTakePhotoWithCamera();
		}
		else {
			solver.doGetPhotoFromGallery();
		}
	}

	@Override
	public void doneTakePicture(Bitmap bmp) {
		solver.doSavePhoto(bmp);
	}

	public ChangeContactImageUseCase(ChangeContactImageUseCaseListener solver) {
		super();
		this.solver = solver;

		this.solver.setNotifier(this);
	}

}
