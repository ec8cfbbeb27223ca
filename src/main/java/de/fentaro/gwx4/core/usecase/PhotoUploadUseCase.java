package de.fentaro.gwx4.core.usecase;

import de.fentaro.gwx4.core.entity.BinaryDocument;
import de.fentaro.gwx4.core.entity.Document;
import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.util.LinkItem;

/**
 * Drives photo upload: pick a source, get a picture, ask for a name, save it as a document, then
 * open it.
 */
public class PhotoUploadUseCase implements PhotoUploadUseCaseNotifier {

	private final PhotoUploadUseCaseListener solver;

	private String picturePath; // the picture path, emitted from the UI layer.
	private String title;
	private String defaultTitle; // default title, emitted from the UI layer.
	private LinkItem parentItem; // the link where the doc will be added

	@Override
	public void start(LinkItem parent) {
		// Kept for the save and open steps later in the flow.
		this.parentItem = parent;
		picturePath = null;
		defaultTitle = null;
		if (solver.deviceHasCamera()) {
			solver.doSelectSourceOfPhoto();
		}
		else {
			solver.doGetPhotoFromGallery();
		}
	}

	@Override
	public void doneSelectSourceOfPhoto(PhotoUploadUseCaseListener.PHOTO_SOURCE source) {
		if (source == PhotoUploadUseCaseListener.PHOTO_SOURCE.CAMERA) {
			// Save first the data, so the view prepared for a later result.
			defaultTitle = solver.getDefaultTitle();
			picturePath = solver.getPicturePath();
			// Take new picture and save it under the desired path.
			solver.doTakePhotoWithCamera(picturePath);
		}
		else {
			solver.doGetPhotoFromGallery();
		}
	}

	@Override
	public void doneTakePicture(String srcPicturePath, String srcPictureTitle) {
		// Save the picture data only if needed. If it comes from the camera at first and the user
		// cancels the operation or takes another picture, the data will remain the same and should
		// not be overwritten.
		if (picturePath == null) {
			picturePath = srcPicturePath;
			defaultTitle = srcPictureTitle;
		}
		solver.doGetNameOfPhoto(defaultTitle);
	}

	@Override
	public void doneEnterName(String name) {
		// The document type is always "picture".
		BinaryDocument document = new BinaryDocument(picturePath, "picture");
		Document entity = new Document(name, document);
		// Kept so the open step can show the name after the save returns.
		title = name;
		solver.doSaveDocument(entity, parentItem);
	}

	@Override
	public void doneSaveDocument(Gguid result) {
		// The result is the gguid of the saved document.
		solver.doOpenDocumentOnUI(result, title, parentItem);
	}

	public PhotoUploadUseCase(PhotoUploadUseCaseListener solver) {
		super();
		this.solver = solver;

		this.solver.pleaseNotify(this);
	}

}
