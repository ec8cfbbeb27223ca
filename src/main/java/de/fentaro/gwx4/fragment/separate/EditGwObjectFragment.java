/*
 * Edits an existing object of a given type, identified by its gguid, and saves the changes through
 * a content provider. The details are read by loader 19, started in onActivityCreated when the
 * form schema is already loaded, or otherwise once loader 8 finishes. beforeProcessCursor screens
 * error cursors before doProcessCursor fills in the details. doSave updates the row, then
 * processes linked contacts, and posts message 58 on success or 59 with an error Bundle on
 * failure. A failed save also throws SaveException. Cancel goes back to the details view when
 * online.
 */
package de.fentaro.gwx4.fragment.separate;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.typed.details.BaseDetailsAdapter;
import de.fentaro.gwx4.command.Command;
import de.fentaro.gwx4.command.CommandWithEventLock;
import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.core.entity.ObjectType;
import de.fentaro.gwx4.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.provider.ProviderEntity;
import de.fentaro.gwx4.util.FileLogger;

public class EditGwObjectFragment extends EditableGwObjectFragment {

	/**
	 * The tag comes from GwObjectFragment, so entries from this class are logged under that name.
	 */
	private static FileLogger.Logger logger = FileLogger.getLogger(GwObjectFragment.class.getSimpleName());

	@Override
	protected Gguid getGguid(Message msg) {
		return gguid;
	}

	@Override
	protected String getDefaultSaveErrorMessage() {
		return getString(R.string.data_object_not_saved);
	}

	@Override
	protected String getSaveErrorDialogTitle() {
		return getString(gwObjectType.getNameResourceId());
	}

	public static EditGwObjectFragment newInstance(Gguid gguid, ObjectType objectType) {
		EditGwObjectFragment newFragment = new EditGwObjectFragment();
		newFragment.initFragment(gguid, objectType);
		return newFragment;
	}

	@Override
	public Command createCancelCommand() {
		return new CommandWithEventLock(controller) {

			@Override
			public void executePreventBrowserEvent() {
				// When offline, the alert is shown and the fragment stays in edit mode.
				controller.hideKeyboard();
				if (isOnline()) {
					FragmentBase.layerOf(EditGwObjectFragment.this)
							.set(gwObjectType)
							.reload(FragmentFactory.details(gguid));
				} else {
					showNoConnectionAlertDialog();
				}
			}
		};
	}

	@Override
	protected void doSave(ContentValues values) {
		// The values get the duration, the adapter's ETag and the gguid before the update.
		calcAndPutDuration(values);
		values.put(ProviderEntity.ETAG.name, mAdapter.getETag());
		values.put(ProviderEntity.GGUID.name, gguid.idAsText);

		int errorCode = contentResolver.update(
				Uri.withAppendedPath(gwObjectType.getContentUri(), gguid.idAsText), values, null, null);

		// Any result other than exactly one updated row counts as failure; with 0, for example, 0
		// is reported as KEY_ERROR_CODE. Pending links are cleared so they are not processed.
		if (errorCode != 1) {
			handleSaveError(errorCode);
			linkedContactHelper.clearLinks();
			throw new SaveException();
		}
		boolean linksSuccessful = linkedContactHelper.processLinks();
		if (!linksSuccessful) {
			// Here errorCode is always 1, because the update itself succeeded.
			handleSaveError(errorCode);
			throw new SaveException();
		}

		handleSaveSuccess();
	}

	private void handleSaveSuccess() {
		// 58 marks success with no Bundle; handleSaveError uses 59.
		messageToUIThread(handler, 58, null);
	}

	private void handleSaveError(int errorCode) {
		Bundle msg = new Bundle();
		msg.putBoolean("KEY_SAVE_ERROR", true);
		msg.putInt("KEY_ERROR_CODE", errorCode);

		messageToUIThread(handler, 59, msg);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The flag stops loader 19 from being started again here. If the schema is not loaded yet,
		// afterLoaderProcessed starts it when loader 8 completes.
		if (!initialLoaderStarted) {
			if (isFormSchemaLoaded()) {
				getLoaderManager().initLoader(19, null, this);
				setLoaderWithDarkenerOn(true);
				initialLoaderStarted = true;
			}
		}
	}

	@Override
	protected BaseDetailsAdapter createAdapter() {
		return gwObjectType.createEditGwObjectAdapter(context, getFormSchema(), gguid);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		// args is never null after this, and ENTRY_GGUID is added so that type-specific loaders
		// also receive the gguid.
		if (args == null)
			args = new Bundle();
		args.putSerializable("ENTRY_GGUID", gguid);

		Loader<Cursor> cursor = gwObjectType.onCreateLoader(id, context, args);

		// A null result from the object type means it has no loader of its own for this id, so the
		// local or parent loader is used.
		if (cursor == null) {
			switch (id) {
				case 19:
					cursor = createDetailsLoader();
					break;
				default:
					cursor = super.onCreateLoader(id, args);
					break;
			}
		}

		return cursor;
	}

	private Loader<Cursor> createDetailsLoader() {
		// The gguid is used both in the URI path and in the selection argument.
		return new CursorLoader(
				getActivity(),
				Uri.withAppendedPath(gwObjectType.getContentUri(), gguid.idAsText),
				null,
				ProviderEntity.GGUID.name + " = ?",
				new String[] { gguid.idAsText },
				null);
	}

	@Override
	protected boolean beforeProcessCursor(int loaderID, Cursor cursor) {

		boolean processCursor = false;
		super.beforeProcessCursor(loaderID, cursor);

		if (hasError(cursor)) {
			switch (loaderID) {

				case 19:
					// not-found and access-denied mean the record cannot be shown, so a close
					// dialog appears. Any other error is treated as a connection error. For both,
					// the darkener is switched off and false is returned, so the cursor is not
					// processed.
					if (getErrorCode(cursor).equals("not-found")
							|| getErrorCode(cursor).equals("access-denied")) {
						setDataRecordNotExistsError(true);
						displayCloseDialog();
					} else {
						setConnectionError(true);
					}
					setLoaderWithDarkenerOn(false);
					break;

				default:
					break;
			}
		} else {
			processCursor = true;
		}

		return processCursor;
	}

	@Override
	protected void doProcessCursor(int loaderID, Cursor cursor) {

		switch (loaderID) {
			case 19:
				processDetails(cursor);
				break;
			default:
				super.doProcessCursor(loaderID, cursor);
				break;
		}
	}

	@Override
	protected void afterLoaderProcessed(int loaderID, Cursor cursor) {

		switch (loaderID) {
			case 8:
				// Loader 8 finishing is the point where the details loader starts if
				// onActivityCreated could not start it.
				getLoaderManager().initLoader(19, null, this);
				break;
			default:
				super.afterLoaderProcessed(loaderID, cursor);
				break;
		}
	}
}
