/*
 * Creates a new data object of a given type. newInstance sets the fragment up without a gguid, and
 * new mode starts once the schema loader finishes, or right away when the schema is already
 * cached. doSave inserts through the content resolver; on failure it posts message 59 and throws
 * SaveException. On success it takes the new gguid from the returned URI, links the object to
 * linkTo if set, processes linked contacts, and posts message 58 carrying the gguid.
 */
package de.fentaro.gwx4.fragment.separate;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Message;
import android.widget.TextView;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.typed.details.BaseDetailsAdapter;
import de.fentaro.gwx4.command.Command;
import de.fentaro.gwx4.command.CommandWithEventLock;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.core.entity.ObjectType;
import de.fentaro.gwx4.fragment.SaveBooleanToLayerCommand;
import de.fentaro.gwx4.provider.exceptions.ServerException;
import de.fentaro.gwx4.util.ContactPrefillData;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.LinkItem;

import java.io.IOException;
import java.net.URISyntaxException;

import org.json.JSONException;

public class NewGwObjectFragment extends EditableGwObjectFragment {
	private static FileLogger.Logger logger = FileLogger.getLogger(NewGwObjectFragment.class.getSimpleName());
	/**
	 * Key under which the saved object's gguid travels in message 58; getGguid reads it back.
	 */
	private static final String KEY_GGUID = "KEY_GGUID";
	private ContactPrefillData prefillableContact;
	
    private LinkItem linkTo = null;
    
	@Override
	protected Gguid getGguid(Message msg) {
		Bundle b = msg.getData();
		// Null when the message has no data or no gguid entry.
		return b==null || b.containsKey(KEY_GGUID)==false?null:(Gguid)b.getSerializable(KEY_GGUID);
	}
		
	@Override
	protected String getDefaultSaveErrorMessage() {
		return getString(R.string.data_object_not_created);
	}

	@Override
	protected String getSaveErrorDialogTitle() {
		return getString(gwObjectType.getNewDetailsResourceId());
	}

	public static NewGwObjectFragment newInstance(ObjectType objectType) {
		NewGwObjectFragment newFragment = new NewGwObjectFragment();
		// No gguid exists yet; handleSaveSuccess assigns it after the insert.
		newFragment.initFragment(null, objectType);
		return newFragment;
	}

	
	@Override
	public Command createCancelCommand() {
		return new CommandWithEventLock(controller) {
			@Override
			public void executePreventBrowserEvent() {
				// Acts only when getButtonLock() is true, and goes back only when the current
				// layer is not the first one.
				if (NewGwObjectFragment.this.getButtonLock()) {
					NewGwObjectFragment.this.controller.hideKeyboard();
					
					TabController tabController = NewGwObjectFragment.this.getParentTabController();
					if (tabController != null
							&& tabController.getCurrentLayerPosition() > 0) {
						tabController.showPreviousLayer();
					}
				}
			}
		};
	}
	
	@Override
	protected void doSave(ContentValues values) {
		calcAndPutDuration(values);

		Uri newUri = contentResolver.insert(gwObjectType.getContentUri(), values);
		// A failed insert comes back as null or as a URI under the error log entity's path, so a
		// path prefix check tells failure from success.
		if (newUri==null || newUri.getPath().startsWith(entities.errorLog.getContentUri().getPath())) {
			handleSaveError(newUri);
			// Unchecked, so it propagates to doSave's caller after the failure message has been
			// posted.
			throw new SaveException();
		} else {
			handleSaveSuccess(newUri);
		}
		
	}

	private void handleSaveError(Uri uri) {
		Bundle msg = new Bundle();
		msg.putBoolean("KEY_SAVE_ERROR", true);
		if (uri != null) {
			String error_code = getInsertErrorCode(uri);
			logger.e("INSERT ERROR CODE: " + error_code);
			// For example, "timeout" adds KEY_ERROR_CODE 200; any other code only sets
			// KEY_SAVE_ERROR.
			if (error_code.equals("timeout") || error_code.equals("connect")) {
				msg.putInt("KEY_ERROR_CODE", 200);
			}

		}

		// save failed message
		messageToUIThread(handler, 59, msg);
	}

	private void handleSaveSuccess(Uri uri) {
		String uriAsString = uri.toString();
		// The gguid is the text after the last '/', so ".../abc" gives "abc".
		gguid = new Gguid(uriAsString.substring(uriAsString.lastIndexOf('/')+1));
		doImplicitLinking(gguid);
		linkedContactHelper.processLinks();
		Bundle msg = new Bundle();
		msg.putSerializable(KEY_GGUID, gguid);
		// saved successfully message
		messageToUIThread(handler, 58, msg);
	}

	public void doImplicitLinking(Gguid gguid) {
		doImplicitLinking(gguid, null);
	}

	public void doImplicitLinking(Gguid gguid, String attribute) {
		// Does nothing without linkTo. It marks all layers to reload on reopen, then links; link
		// exceptions are printed and swallowed, so the save still reports success.
		if (linkTo != null) {
			LinkItem containedLinkItem = new LinkItem(gguid, gwObjectType.getDataObjectType());
			TabController tabController = getParentTabController();
			tabController.saveToAllLayers(new SaveBooleanToLayerCommand("forceReloadAtReopen", true));
			try {
				serverCalls.linkObjectsOnService(Binder
						.getCallingPid(), containedLinkItem, linkTo, attribute);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (ServerException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setLinkTo(LinkItem linkTo) {
		this.linkTo = linkTo;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setPrefillableContactToAdapter();
		// After super, the flag is still false only when the schema was cached and no loader
		// started; otherwise the schema loader's afterLoaderProcessed starts new mode.
		if (initialLoaderStarted == false && isFormSchemaLoaded() == true) {
			onStartNewMode();
		}
		getLayer().setEditMode();
	}
	@Override
	protected BaseDetailsAdapter createAdapter() {
		return gwObjectType.createNewGwObjectAdapter(context,getFormSchema());
	}
	private void setPrefillableContactToAdapter() {
		mAdapter.setPrefillableContact(prefillableContact);
		// The prefill data is handed to the adapter once, then dropped.
		prefillableContact=null;
	}
	/**
	 * Hides the loading overlay, titles the header for a new object, and gives the adapter null
	 * data instead of a cursor.
	 */
	private void onStartNewMode() {
		setLoaderWithDarkenerOn(false);
		TextView mainText = (TextView) getView().findViewById(R.id.textFragmentName);
		mainText.setText(getString(gwObjectType.getNewDetailsResourceId()));		
		mAdapter.setData(null);
	}
	@Override
	protected void afterLoaderProcessed(int loaderID, Cursor cursor) {
		// The schema result (8) starts new mode. Other ids use the base behaviour, which chains 16
		// to 8.
		switch (loaderID) {
		case 8: { // schema loader
			onStartNewMode();
			break;
		}

		default:
			super.afterLoaderProcessed(loaderID,cursor);
			break;
		}
	}
	@Override
	public String getFragmentTitle() {
		return !isDetached() ? getString(gwObjectType.getNewDetailsResourceId())
				: null;
	}	
	public void setPrefillableContact(ContactPrefillData prefillableContact) {
		this.prefillableContact=prefillableContact;		
	}	
}
