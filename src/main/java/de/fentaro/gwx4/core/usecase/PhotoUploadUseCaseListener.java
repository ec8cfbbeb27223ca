/*
 * UI-side operations for uploading a photo as a document: choosing a source, capturing or picking
 * the image, naming it, saving it under a parent link and opening it. Answers come back through
 * the notifier given to pleaseNotify.
 */
package de.fentaro.gwx4.core.usecase;

import de.fentaro.gwx4.core.entity.Document;
import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.util.LinkItem;

public interface PhotoUploadUseCaseListener {
	
	public enum PHOTO_SOURCE { CAMERA, GALLERY }

	public void doSelectSourceOfPhoto();

	public void doTakePhotoWithCamera(String path);

	public void doGetPhotoFromGallery();

	public void doGetNameOfPhoto(String defaultName);

	public void doSaveDocument(Document doc, LinkItem parent);

	public void doOpenDocumentOnUI(Gguid result, String title, LinkItem parent);

	public String getPicturePath();

	public String getDefaultTitle();
	
	public boolean deviceHasCamera();

	void pleaseNotify(PhotoUploadUseCaseNotifier notifier);

}
