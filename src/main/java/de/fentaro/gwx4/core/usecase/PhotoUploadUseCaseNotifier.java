/*
 * Callbacks that advance the photo upload flow, from start(parent) through the source choice, the
 * picture result and the entered name to the saved document's gguid.
 */
package de.fentaro.gwx4.core.usecase;

import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.util.LinkItem;

public interface PhotoUploadUseCaseNotifier {

	public void start(LinkItem parent);

	public void doneSelectSourceOfPhoto(PhotoUploadUseCaseListener.PHOTO_SOURCE source);

	public void doneTakePicture(String picturePath, String title);

	public void doneEnterName(String name);

	public void doneSaveDocument(Gguid result);

}
