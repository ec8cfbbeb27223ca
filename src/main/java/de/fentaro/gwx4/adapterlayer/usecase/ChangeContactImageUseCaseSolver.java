/*
 * Connects the contact-image use case to Android screens and activities. A two-item dialog reports
 * the chosen source (camera or gallery) back to the notifier. The matching system activity is
 * launched from the fragment with request code 3 or 4, so its result comes back to that fragment's
 * onActivityResult. A photo handed to doSavePhoto is shrunk, cached and posted to the Handler
 * supplied at construction. setNotifier must run before a dialog item is picked, because the
 * commands read the notifier only when they execute.
 */
package de.fentaro.gwx4.adapterlayer.usecase;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;

import com.google.inject.Inject;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.cache.FileCache;
import de.fentaro.gwx4.command.Command;
import de.fentaro.gwx4.controller.Controller;
import de.fentaro.gwx4.core.usecase.ChangeContactImageUseCaseListener;
import de.fentaro.gwx4.core.usecase.ChangeContactImageUseCaseNotifier;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.fragment.dialog.SelectWhatToDoDialogFragment;
import de.fentaro.gwx4.util.Graphics;
import de.fentaro.gwx4.util.Utility;

public class ChangeContactImageUseCaseSolver implements ChangeContactImageUseCaseListener {
	/**
	 * These codes differ from the 1 and 2 used by PhotoUploadUseCaseSolver, so a fragment that
	 * hosts both flows can tell their results apart.
	 */
	public static final int REQUEST_TAKE_PICTURE = 3;
	public static final int REQUEST_GET_PICTURE = 4;

	private final FragmentBase fragment;
	private ChangeContactImageUseCaseNotifier useCase;
	private final Handler handler;
	/**
	 * The injected fields are filled by Guice member injection, not by the constructor, and stay
	 * null until that injection has run.
	 */
	@Inject
	private Context context;
	@Inject
	private Controller controller;
	@Inject
	private FragmentManager fragmentManager;

	public ChangeContactImageUseCaseSolver(FragmentBase fragment,
			Handler handler) {
		this.fragment = fragment;
		this.handler = handler;
	}

	@Override
	public void doSelectSourceOfPhoto() {
		// Each anonymous command reads the useCase field when it executes, not when it is created,
		// so it uses whichever notifier is set at that moment.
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
	public void doTakePhotoWithCamera() {
		Intent takePictureIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		// When no installed app handles the intent, an error alert is shown instead of letting the
		// exception escape.
		try {
			fragment.startActivityForResult(takePictureIntent,
					REQUEST_TAKE_PICTURE);
		} catch (ActivityNotFoundException e) {
			fragment.showAlertDialog(fragment.getString(R.string.error),
					fragment.getString(R.string.no_camera));
		}
	}

	@Override
	public void doGetPhotoFromGallery() {
		Intent getPhotoIntent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		try {
			fragment.startActivityForResult(getPhotoIntent,
					REQUEST_GET_PICTURE);
		} catch (ActivityNotFoundException e) {
			fragment.showAlertDialog(fragment.getString(R.string.error),
					fragment.getString(R.string.no_gallery));
		}

	}

	@Override
	public void doSavePhoto(Bitmap bmp) {
		// The thumbnail is created before the original is handled, and only resized is used after
		// this point.
		Bitmap resized = Graphics.createThumbnailForUpload(bmp);
		Utility.recycleWithCheck(bmp, resized);

		FileCache.cacheCompressedThumbnail(resized);

		// The resized bitmap travels as the message obj, so the handler's receiver gets the same
		// bitmap that was cached.
		messageToHandler(18, resized);
	}

	private void messageToHandler(int msg, Object obj) {
		// Message.obtain takes a message from the shared pool. sendToTarget delivers it to the
		// handler set just before it, on that handler's thread.
		Message message = Message.obtain();
		message.setTarget(handler);
		message.what = msg;
		message.obj = obj;
		message.sendToTarget();
	}

	@Override
	public void setNotifier(ChangeContactImageUseCaseNotifier useCase) {
		this.useCase = useCase;
	}

	@Override
	public boolean deviceHasCamera() {
		return Utility.deviceHasCamera(context);
	}
}
