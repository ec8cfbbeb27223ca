/*
 * Connects the photo-upload use case to Android. It offers a camera-or-gallery dialog and launches
 * the camera with an output file (request 1) or the gallery picker (request 2). It asks for a name
 * through NameDialogFragment, whose answer returns through handler message 51. It saves the
 * document in an AsyncTask that converts, uploads and links the picture. Every done callback goes
 * to the notifier stored by pleaseNotify, which must be set before any dialog, handler message or
 * task reports back. While a save runs, the top layer's loader overlay is on; onPostExecute turns
 * it off whether the save succeeded or failed.
 */
package de.fentaro.gwx4.adapterlayer.usecase;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.google.inject.Inject;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.command.Command;
import de.fentaro.gwx4.controller.Controller;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.core.entity.Document;
import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.core.entity.ObjectType;
import de.fentaro.gwx4.core.usecase.PhotoUploadUseCaseListener;
import de.fentaro.gwx4.core.usecase.PhotoUploadUseCaseNotifier;
import de.fentaro.gwx4.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx4.dsl.layer.builder.LayerBuilder;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.fragment.SaveBooleanToLayerCommand;
import de.fentaro.gwx4.fragment.dialog.NameDialogFragment;
import de.fentaro.gwx4.fragment.dialog.SelectWhatToDoDialogFragment;
import de.fentaro.gwx4.provider.DatabaseHelper;
import de.fentaro.gwx4.provider.Entities;
import de.fentaro.gwx4.util.LinkItem;
import de.fentaro.gwx4.util.Utility;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import roboguice.RoboGuice;

public class PhotoUploadUseCaseSolver implements PhotoUploadUseCaseListener {
	public static final int REQUEST_TAKE_PICTURE = 1;
	public static final int REQUEST_GET_PICTURE = 2;

	private final FragmentBase fragment;
	private PhotoUploadUseCaseNotifier useCase;
	@Inject
	private Context context;
	@Inject
	private Controller controller;
	@Inject
	private FragmentManager fragmentManager;
	@Inject
	private DatabaseHelper databaseHelper;
	@Inject
	private Entities entities;

	public PhotoUploadUseCaseSolver(FragmentBase fragment) {
		this.fragment = fragment;
	}

	@Override
	public void doSelectSourceOfPhoto() {
		// The commands read useCase at execution time, so a notifier set after the dialog opens is
		// still used.
		Command cameraCommand = new Command() {
			public void execute() {
				useCase.doneSelectSourceOfPhoto(PHOTO_SOURCE.CAMERA);
			}
		};

		Command galleryCommand = new Command() {
			public void execute() {
				useCase.doneSelectSourceOfPhoto(PHOTO_SOURCE.GALLERY);
			}
		};

		SelectWhatToDoDialogFragment dialog = SelectWhatToDoDialogFragment
				.newInstance(R.string.dialog_select_image_source, null);
		dialog.addItem(R.string.dialog_select_camera,
				R.drawable.toolbar_camera, cameraCommand);
		dialog.addItem(R.string.dialog_select_gallery,
				R.drawable.toolbar_gallery, galleryCommand);

		dialog.showDialog(controller, fragmentManager);
	}

	@Override
	public void doTakePhotoWithCamera(String picturePath) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// With EXTRA_OUTPUT the camera app writes the full image to this file rather than
		// returning it in the result Intent. The path normally comes from getPicturePath.
		Uri outputFileUriForCameraCase = Uri.fromFile(new File(picturePath));
		intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUriForCameraCase);
		try {
			fragment.startActivityForResult(intent, REQUEST_TAKE_PICTURE);
		} catch (ActivityNotFoundException e) {
			fragment.showAlertDialog(fragment.getString(R.string.error),
					fragment.getString(R.string.no_camera));
		}
	}

	@Override
	public void doGetPhotoFromGallery() {
		Intent intent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		try {
			fragment.startActivityForResult(intent, REQUEST_GET_PICTURE);
		} catch (ActivityNotFoundException e) {
			fragment.showAlertDialog(fragment.getString(R.string.error),
					fragment.getString(R.string.no_gallery));
		}
	}

	@Override
	public void doGetNameOfPhoto(String defaultName) {
		NameDialogFragment dialogFragment = NameDialogFragment.newInstance();
		// The dialog is given this solver's handler, whose case 51 treats obj as the entered
		// String and forwards it to doneEnterName.
		dialogFragment.sethandler(handler);
		dialogFragment.setName(defaultName);
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		dialogFragment.show(fragmentTransaction, "dialog");
	}

	@Override
	public void doSaveDocument(Document document, LinkItem parentItem) {
		// The overlay is turned on here on the calling thread. It is switched off only in
		// SaveDocumentTask.onPostExecute.
		fragment.getParentTabController().getTopLayer()
				.setLoaderWithDarkenerOn(true);
		new SaveDocumentTask(parentItem).execute(document);
	}

	protected @SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 51:
				useCase.doneEnterName((String) msg.obj);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Creates an empty temp*.jpg file in the app cache directory and returns its path, or null if
	 * the creation throws IOException.
	 */
	private String createTempFilename() {
		String resultFilename = null;

		File outputDir = context.getCacheDir();
		File outputFile;
		try {
			outputFile = File.createTempFile("temp", ".jpg", outputDir);
			resultFilename = outputFile.getPath();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return resultFilename;
	}

	@Override
	public void doOpenDocumentOnUI(Gguid gguid, String title, LinkItem linkItem) {
		TabController tabController = this.fragment.getParentTabController();
		// Every layer of the tab is told to reload when reopened before the new document layer is
		// opened on top.
		tabController.saveToAllLayers(new SaveBooleanToLayerCommand(
				"forceReloadAtReopen", true));

		// The builder chain sets the type, the details, categories and dossier fragments for the
		// gguid, and the title, then calls build, create and open in that order.
		LayerBuilder.aNewLayer(tabController, context)
				.with(ObjectType.objectTypeDocument)
				.with(FragmentFactory.details(gguid))
				.with(FragmentFactory.categories(gguid, "", "", 1))
				.with(FragmentFactory.dossier(gguid)).name(title)
				.build().create().open();
	}

	/**
	 * doInBackground runs on a worker thread, and onPostExecute runs afterwards on the UI thread
	 * with its result.
	 */
	private class SaveDocumentTask extends
			AsyncTask<Document, Void, Gguid> {
		LinkItem parentItem;

		public SaveDocumentTask(LinkItem parentItem) {
			this.parentItem = parentItem;
		}

		@Override
		protected Gguid doInBackground(Document... documents) {
			// Only the first document passed to execute is saved.
			Document document = documents[0];
			Gguid resultGgtuid;
			PhotoUploadServerCalls uploadHelper = new PhotoUploadServerCalls();
			// Images are limited to 2000 pixels on their longer side and written at JPEG quality
			// 60.
			PhotoUploadImageConverter imageConverter = new PhotoUploadImageConverter(
					2000, 60);

			// RoboGuice injects the helper's members before its first use.
			RoboGuice.getInjector(context).injectMembers(uploadHelper);
			String tempFilename = createTempFilename();
			// The original picture is read from the document's binary path, and the shrunken copy
			// goes to the temp file that is uploaded next.
			imageConverter.convertPicture(document.binaryDocument.path,
					tempFilename);
			resultGgtuid = uploadHelper.createAndUploadImage(
					Binder.getCallingPid(), document.title, tempFilename);
			// the temp file lives in the cache dir, so delete it by its path
			new File(tempFilename).delete();
			// Linking happens only when the upload returned an id and a parent was given. The link
			// outcome does not affect the returned id.
			if (resultGgtuid != null && this.parentItem != null) {
				LinkItem resultItem = new LinkItem(resultGgtuid,
						entities.document.getDataObjectType());
				uploadHelper.linkObjectsOnService(Binder.getCallingPid(),
						resultItem, this.parentItem);
			}
			return resultGgtuid;
		}

		@Override
		protected void onPostExecute(Gguid gguid) {
			fragment.getParentTabController().getTopLayer()
					.setLoaderWithDarkenerOn(false);
			// A null id, whatever its cause, is shown as a no-connection alert.
			if (gguid != null) {
				useCase.doneSaveDocument(gguid);
			} else {
				fragment.showNoConnectionAlertDialog();
			}
		}
	}

	@SuppressLint("SimpleDateFormat")
	public static String getCurrentTimeStamp() {
		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMdd_HHmmss");
		Date now = new Date();
		String strDate = sdfDate.format(now);
		return strDate;
	}

	@Override
	public void pleaseNotify(PhotoUploadUseCaseNotifier useCase) {
		this.useCase = useCase;
	}

	@Override
	public String getDefaultTitle() {
		return fragment.getString(R.string.name_of_photo);
	}

	@Override
	public String getPicturePath() {
		// The name embeds the current second, so calls in different seconds give different files
		// under the external storage DCIM/Camera directory.
		return Environment.getExternalStorageDirectory().getPath()
				+ "/DCIM/Camera/IMG_" + getCurrentTimeStamp() + ".jpg";
	}

	@Override
	public boolean deviceHasCamera() {
		return Utility.deviceHasCamera(context);
	}
}
