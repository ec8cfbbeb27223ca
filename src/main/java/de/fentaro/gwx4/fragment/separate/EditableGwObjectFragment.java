/*
 * Abstract base for a fragment tab that edits a gw object. The save command is reached through the
 * save button (on non-phone layouts), the overflow menu item or a direct call. It checks that the
 * device is online and takes the button lock. It then reads ContentValues from the adapter, shows
 * the darkening loader and runs the subclass's doSave on a new thread. The outcome arrives as
 * handler message 58 or 59, which reloads the tab or shows an alert and frees the lock. The
 * fragment also receives the adapter's requests to open date, list and multi-select dialogs, and
 * writes the chosen values back into the adapter's data items.
 */
package de.fentaro.gwx4.fragment.separate;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.XRMApplication;
import de.fentaro.gwx4.adapter.datas.CheckboxData;
import de.fentaro.gwx4.adapter.datas.Data;
import de.fentaro.gwx4.adapter.datas.DateEditData;
import de.fentaro.gwx4.adapter.datas.DurationEditData;
import de.fentaro.gwx4.adapter.datas.ListData;
import de.fentaro.gwx4.adapter.datas.MultipleListData;
import de.fentaro.gwx4.adapter.datas.PriorityEditData;
import de.fentaro.gwx4.adapter.datas.TaskStatusEditData;
import de.fentaro.gwx4.adapter.datas.TitleValueData;
import de.fentaro.gwx4.command.Command;
import de.fentaro.gwx4.command.CommandClickListener;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx4.fragment.dialog.DateTimeSelectorDialogFragment;
import de.fentaro.gwx4.fragment.dialog.ListDialogFragment;
import de.fentaro.gwx4.fragment.dialog.MultipleListDialogFragment;
import de.fentaro.gwx4.fragment.dialog.SelectWhatToDoItem;
import de.fentaro.gwx4.interfaces.ListDialogFragmentListener;
import de.fentaro.gwx4.interfaces.MultipleListDialogFragmentListener;
import de.fentaro.gwx4.interfaces.TypedAdapterListener;
import de.fentaro.gwx4.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx4.util.DateConverter;
import de.fentaro.gwx4.util.LinkedContactHelper;
import de.fentaro.gwx4.util.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;

/**
 * Base fragment for a gw object tab to edit items.
 */
public abstract class EditableGwObjectFragment extends GwObjectFragment implements
	TypedAdapterListener, ListDialogFragmentListener, MultipleListDialogFragmentListener,
	DateTimeSelectorDialogFragment.OnDateSetListener,
	LinkedContactHelper.LinkedContactListHelperFragment {
    /**
     * Bundle keys read from a save-error message: a boolean that marks a real save error, and an
     * int error code.
     */
    protected static final String KEY_SAVE_ERROR = "KEY_SAVE_ERROR";
    protected static final String KEY_ERROR_CODE = "KEY_ERROR_CODE";
    /**
     * Selects the loader overlay text in getLoaderText; change it only through setSendToServerText
     * so that the overlay is refreshed.
     */
    protected boolean sendDataToServer = false;
    /**
     * Date field whose picker is open; openDatePickerDialogFor ignores further requests while this
     * is non-null, and each picker callback resets it to null.
     */
    protected DateEditData dateFieldToUpdate = null;
    /**
     * Created in onActivityCreated, so it is null before then; onItemClick depends on it.
     */
    protected LinkedContactHelper linkedContactHelper;

    @Override
    public void onHandleMessage(Message msg) {
	// 58 means save success and 59 means save error; any other code falls through to the
	// superclass only.
	switch (msg.what) {
	case 58: // save success
	    handleSaveSuccess(msg);
	    break;
	case 59: // save error
	    handleSaveError(msg);
	    break;
	default:
	    break;
	}
	// The superclass also sees messages 58 and 59 after they are handled here.
	super.onHandleMessage(msg);
    }

    private void handleSaveSuccess(Message msg) {
	try {
	    Gguid gguid = getGguid(msg);

	    TabController tabController = getParentTabController();
	    // Reloads the details, categories and dossier fragments of the top layer for the saved
	    // object's gguid, so they show the stored state.
	    theTopLayerOf(tabController)
		    .set(gwObjectType)
		    .reload(FragmentFactory.details(gguid))
		    .reload(FragmentFactory.categories(gguid, hintText, searchExp, -1))
		    .reload(FragmentFactory.dossier(gguid));
	} finally {
	    // The lock is freed in finally, so it is released even if a reload throws.
	    freeButtonLock();
	}
    }

    private void handleSaveError(Message msg) {
	// The loader text goes back to the default before the bundle is checked.
	setSendToServerText(false);
	Bundle b = msg.getData();
	if (b == null) {
	    return;
	}
	try {
	    if (b.containsKey(KEY_SAVE_ERROR)
		    && b.getBoolean(KEY_SAVE_ERROR)) {

		// A missing code reads as 0 and keeps the subclass's default message. 200 selects the
		// no-connection text; 101 selects the parallel-editing text and restarts loader 19 with
		// this fragment as callbacks.
		int errorCode = b.getInt(KEY_ERROR_CODE, 0);
		String alertMessage = getDefaultSaveErrorMessage();
		if (errorCode == 200) {
		    alertMessage = getString(R.string.error_cant_save_no_connection_to_server);
		} else if (errorCode == 101) {
		    // Concurrent record editing
		    alertMessage = getString(R.string.server_error_parallel_editing);
		    getLoaderManager().restartLoader(19, null, this);
		}
		showAlertDialog(getSaveErrorDialogTitle(), alertMessage);
	    }
	    // Runs whether or not KEY_SAVE_ERROR was set, so the darkener is switched off for every
	    // message that carries a bundle.
	    setLoaderWithDarkenerOn(false);
	} finally {
	    freeButtonLock();
	}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	View view = super.onCreateView(inflater, container, savedInstanceState);

	ImageButton saveButton = (ImageButton) view.findViewById(R.id.btnEditSave);
	ImageButton cancelButton = (ImageButton) view.findViewById(R.id.btnEditCancel);

	// On phones these buttons stay unwired; saving there goes through the overflow item, and
	// cancelling through the navigation-bar left command.
	if (!isPhone) {
	    saveButton.setOnClickListener(new CommandClickListener(createSaveCommand()));
	    saveButton.setVisibility(View.VISIBLE);
	    cancelButton.setOnClickListener(new CommandClickListener(createCancelCommand()));
	    cancelButton.setVisibility(View.VISIBLE);
	}
	return view;
    }

    /**
     * Creates the save command.
     * 
     * @return the command.
     */
    public Command createSaveCommand() {
	// Each call builds a new command that delegates to save().
	return new Command() {

	    @Override
	    public void execute() {
		EditableGwObjectFragment.this.save();
	    }
	};
    }

    /**
     * The save action for gw object.
     */
    private void save() {
	// When offline, only an alert is shown and the button lock is never taken.
	if (!isOnline()) {
	    showNoConnectionAlertDialog();
	} else {
	    // getButtonLock returning false means a save is already in progress, so the click is
	    // dropped.
	    if (getButtonLock()) {
		try {
		    saveInButtonLock();
		} catch (SaveException e) {
		    freeButtonLock();
		} catch (RuntimeException e) {
		    freeButtonLock();
		    throw e;
		}
	    }
	}

    }

    private void saveInButtonLock() throws SaveException {
	controller.hideKeyboard();
	// Values are read on the UI thread before the worker starts; the worker only sees this
	// snapshot.
	final ContentValues values = mAdapter.getContentValues();
	setLoaderWithDarkenerOn(true);
	startSaveThread(values);
    }

    private void startSaveThread(final ContentValues values) throws SaveException {
	// On the worker thread, any exception from doSave frees the lock. After a normal return, the
	// lock is freed by the success or error message handler.
	new Thread() {
	    @Override
	    public void run() {
		try {
		    doSave(values);
		} catch (Exception e) {
		    freeButtonLock();
		}
	    }
	}.start();
	// Switches the overlay text to the sending message once the worker has been started.
	setSendToServerText(true);
    }

    /**
     * @param values
     *            the values.
     */
    protected abstract void doSave(ContentValues values);

    /**
     * Get gguid from message.
     * 
     * @param msg
     *            the message object.
     * @return the gguid.
     */
    protected abstract Gguid getGguid(Message msg);

    /**
     * Get default save error message.
     * 
     * @return the save error message.
     */
    protected abstract String getDefaultSaveErrorMessage();

    /**
     * Get save error dialog title.
     * 
     * @return the save error dialog title.
     */
    protected abstract String getSaveErrorDialogTitle();

    /**
     * Acts only when both START_DT and END_DT keys are present. A null or empty date string leaves
     * its millis at 0, and putDuration receives both values. Example: a start date is set and
     * END_DT is "", so putDuration gets the start millis and 0.
     */
    protected void calcAndPutDuration(ContentValues values) {
	if (values.containsKey(BaseDetailsEntity.START_DT.name)
		&& values.containsKey(BaseDetailsEntity.END_DT.name)) {
	    Calendar startCal = null;
	    Calendar endCal = null;
	    if (values.containsKey(BaseDetailsEntity.START_DT.name)) {
		String date = values.getAsString(BaseDetailsEntity.START_DT.name);
		if (date != null && !date.equals("")) {
		    startCal = DateConverter.getCalendarFromString(date, false);
		}
	    }
	    if (values.containsKey(BaseDetailsEntity.END_DT.name)) {
		String date = values.getAsString(BaseDetailsEntity.END_DT.name);
		if (date != null && !date.equals("")) {
		    endCal = DateConverter.getCalendarFromString(date, false);
		}
	    }
	    long l = 0;
	    long e = 0;
	    if (startCal != null) {
		l = startCal.getTimeInMillis();
	    }
	    if (endCal != null) {
		e = endCal.getTimeInMillis();
	    }
	    putDuration(values, l, e);
	}
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
	super.onActivityCreated(savedInstanceState);
	// mAdapter is expected to exist after super.onActivityCreated, so the listener and the current
	// user's display name are set only after that call.
	mAdapter.setTypedAdapterListener(this);
	mAdapter.setCurrentUser(controller.getUserProfile().getDisplayName());
	setLinkedContactHelper();
    }

    private void setLinkedContactHelper() {
	// The helper works on the fragment's entities, and the list attribute comes from the current
	// gwObjectType.
	linkedContactHelper = new LinkedContactHelper(this, entities);
	linkedContactHelper.setListLinkAttribute(gwObjectType.getLinkedContactListAttribute());
    }

    @Override
    protected String getLoaderText() {
	return sendDataToServer ? getString(R.string.send_data_to_server)
		: super.getLoaderText();
    }

    @Override
    protected void populateMoreOverflow() {
	super.populateMoreOverflow();
	// Adds a save entry to the overflow menu that uses a fresh save command.
	moreOverflowItems.add(new SelectWhatToDoItem(R.string.save, R.drawable.toolbar_save,
	  createSaveCommand(), 0));
    }

    @Override
    public Drawable getLeftButtonDrawable() {
	return resources.getDrawable(R.drawable.toolbar_x);
    }

    @Override
    public Command createNavigationBarLeftCommand() {
	return createCancelCommand();
    }

    /**
     * @return cancel command.
     */
    protected abstract Command createCancelCommand();

    /**
     * Set the "Send to server text" on loader overlay.
     * 
     * @param isSendToServer
     *            <code>true</code> if it's for sending to server,
     *            <code>false</code> otherwise.
     */
    protected void setSendToServerText(boolean isSendToServer) {
	sendDataToServer = isSendToServer;
	refreshLoaderText();
    }

    /*
     * handle callback from TypedAdapter
     */
    @Override
    public void openDatePickerDialogFor(DateEditData date) {
	// Duration fields get a time-only picker with seconds; all other date fields get date and time
	// without seconds.
	DateTimeSelectorDialogFragment.Show show;
	boolean showSeconds;

	if (date instanceof DurationEditData) {
	    show = DateTimeSelectorDialogFragment.Show.TIME_ONLY;
	    showSeconds = true;
	} else {
	    show = DateTimeSelectorDialogFragment.Show.DATE_AND_TIME;
	    showSeconds = false;
	}

	if (dateFieldToUpdate == null) {
	    dateFieldToUpdate = date;
	    // An unset field (timestamp 0) opens at midnight today. Example: opened at 15:42, the
	    // picker starts at 00:00 of the current day.
	    Calendar c = Calendar.getInstance();
	    c.set(Calendar.HOUR_OF_DAY, 0);
	    c.set(Calendar.MINUTE, 0);
	    c.set(Calendar.SECOND, 0);
	    c.set(Calendar.MILLISECOND, 0);
	    // The picker is limited to the range from 1 January 1900 to 31 December 2040.
	    DateTimeSelectorDialogFragment newFragment = DateTimeSelectorDialogFragment.newInstance(
	      date.getTimeStamp() == 0 ? c.getTimeInMillis() : date.getTimeStamp(),
	      new GregorianCalendar(1900, Calendar.JANUARY, 1).getTimeInMillis(),
	      new GregorianCalendar(2040, Calendar.DECEMBER, 31).getTimeInMillis(), false, false, false,
	      showSeconds, show);
	    newFragment.setOnDateSetListener(this);
	    newFragment.showDialog(controller, fragmentManager);
	}

    }

    /*
     * Handle callback from TypedAdapter
     */
    @Override
    public void openListDialogFor(TextView v, int itemPosition) {
	// Only ListData and MultipleListData items open a dialog; any other item, or a null one, is
	// ignored.
	Object data = mAdapter.getItem(itemPosition);
	if (data != null) {
	    if (data instanceof ListData) {
		openList((ListData) data);
	    } else if (data instanceof MultipleListData) {
		openMultipleList((MultipleListData) data, v);
	    }
	}
    }

    /**
     * @param data
     *            the data.
     */
    private void openPriorityList(PriorityEditData data) {
	ArrayList<String> priorities = new ArrayList<String>();
	priorities.add("A");
	priorities.add("B");
	priorities.add("C");
	ListDialogFragment.newInstance(Utility.toIdenticalMap(priorities), data,
	  this, false, data.getField().isCustomValueAllowed())
	  .showDialog(controller, fragmentManager);
    }

    /**
     * @param data
     *            the data.
     */
    private void openTaskStatusList(TaskStatusEditData data) {
	ListDialogFragment
		.newInstance(data, this, false, data.getField().isCustomValueAllowed())
		.showDialog(controller, fragmentManager);
    }

    /**
     * @param listData
     *            the listData.
     */
    private void openList(ListData listData) {
	// The third argument is true only for fields that are not mandatory.
	ListDialogFragment
		.newInstance(listData, this, !listData.getField().isMandatory(),
		  listData.getField().isCustomValueAllowed())
		.showDialog(controller, fragmentManager);
    }

    /**
     * @param multipleListData
     *            the listData.
     * @param v
     *            the view.
     */
    private void openMultipleList(MultipleListData multipleListData, TextView v) {
	// The data's current value is passed along with the data item, and the dialog reports back to
	// this fragment.
	MultipleListDialogFragment dialog = MultipleListDialogFragment.newInstance(multipleListData,
	  multipleListData.getValue(), true, this);
	dialog.showDialog(controller, fragmentManager);
    }

    /*
     * Handle callback from TypedAdapter
     */
    @Override
    public void onCheckboxChange(CheckboxData cdata, boolean checked) {
	// nop
    }

    /*
     * Handles click on the add_contact button or a contact entry in an adapter view
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	// Views without a tag are ignored; a tagged view is handled only if it is the add-contact
	// button or a contact entry.
	if (view.getTag() != null) {
	    if (linkedContactHelper.isAddNewContactButton((Data) view.getTag())
		    || linkedContactHelper.isContactEditData((Data) view.getTag())) {

		linkedContactHelper.handleAddContactToListClick(view, position);
	    }
	}

    }

    /*
     * Handle list callback from ListDialogFragment
     */
    @Override
    public void onCloseListDialog(ListDialogFragment dialog, String code, String label) {
	// Only the code is stored in the data item; the label is discarded.
	dialog.getData().setValue(code);
	mAdapter.notifyDataSetChanged();
    }

    /*
     * Handle cancel on ListDialogFragment
     */
    @Override
    public void onCancelListDialog() {
	// nop
    }

    /*
     * Handle multiple list dialog callback
     */
    @Override
    public void onCloseMultipleListDialog(MultipleListDialogFragment dialog,
      HashSet<String> selected) {
	TitleValueData tved = dialog.getData();
	StringBuilder str = new StringBuilder();
	// Selected entries are joined with ", "; a HashSet has no defined order, so the joined order
	// may vary.
	for (String s : selected) {
	    if (str.length() != 0) {
		str.append(", ");
	    }
	    str.append(s);
	}
	String tmp = str.toString();
	int maxLength = tved.getField().getMaxLength();
	// A max length of zero or less means there is no limit.
	if (maxLength <= 0) {
	    // MaxLength not used
	    maxLength = Integer.MAX_VALUE;
	}
	if (tmp.length() > maxLength) {
	    showAlertDialog(getString(R.string.error),
	      getString(R.string.error_value_too_long, Integer.valueOf(maxLength)));
	    // cut the value back to the last complete entry
	    tmp = str.toString().substring(0, maxLength + 1);
	    int indexOf = tmp.lastIndexOf(",");
	    if (indexOf >= 0) {
		tmp = tmp.substring(0, indexOf);
	    } else {
		tmp = "";
	    }
	}
	tved.setValue(tmp);
	mAdapter.notifyDataSetChanged();

    }

    /*
     * Handle date callback
     */
    @Override
    public void onDateSet(long newDateValue) {
	// Assumes a picker opened by openDatePickerDialogFor is still pending, so dateFieldToUpdate is
	// non-null.
	String fieldName = dateFieldToUpdate.getField().getFieldName();
	boolean hasEndDate = mAdapter.getDataByFieldname(BaseDetailsEntity.END_DT.name) != null ? true
		: false;
	// If an END_DT field exists and the edited field is the start or end date, the adapter sets
	// the date fields together; otherwise the timestamp is written straight to the edited field.
	if (hasEndDate
		&& (fieldName.equals(BaseDetailsEntity.START_DT.name)
			|| fieldName.equals(BaseDetailsEntity.END_DT.name))) {
	    mAdapter.autoSetDateFieldFrom(fieldName, BaseDetailsEntity.START_DT.name,
	      BaseDetailsEntity.END_DT.name, newDateValue, true, false);
	} else {
	    dateFieldToUpdate.setTimeStamp(newDateValue);
	    dateFieldToUpdate.refresh();
	}
	// Cleared so that the next date picker request can open.
	dateFieldToUpdate = null;
    }

    /*
     * Handle date callback cancel
     */
    @Override
    public void onCancelDate() {
	dateFieldToUpdate = null;
    }

    /*
     * Handle date callback clear
     */
    @Override
    public void onClearDate() {
	// Clearing stores timestamp 0; the next time the picker opens for this field, it starts at
	// midnight today.
	onDateSet(0);
    }

    @Override
    public LinkedContactHelper.LinkedContactListHelperAdapter getAdapter() {
	// Gives the linked-contact helper access to this fragment's adapter.
	return mAdapter;
    }

    @Override
    protected void crashFixOnKitKat(ListView container, ListView list) {
	// Applied only on API level 19 (KitKat) and above.
	if (Build.VERSION.SDK_INT >= 19) {
	    hideKeyboardOnScroll(list);
	    addSpacerToListFooter(container, list);
	}

    }

    /**
     * Hides the soft keyboard when the list is scrolled.
     * 
     * @param list
     *            the list.
     */
    private void hideKeyboardOnScroll(ListView list) {
	list.setOnScrollListener(new AbsListView.OnScrollListener() {

	    @Override
	    public void onScrollStateChanged(AbsListView view, int scrollState) {
		InputMethodManager inputManager = (InputMethodManager) XRMApplication
		  .getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden only when a view in the window has focus, which supplies the
		// token.
		if (getActivity().getWindow().getCurrentFocus() != null) {
		    inputManager.hideSoftInputFromWindow(getActivity().getWindow()
		      .getCurrentFocus().getWindowToken(), 0);
		}

	    }

	    @Override
	    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
	      int totalItemCount) {
		// do nothing.

	    }
	});
    }

    /**
     * add a spacer to a list view footer.
     * 
     * @param container
     *            the container.
     * @param list
     *            the list.
     */
    private void addSpacerToListFooter(ViewGroup container, ListView list) {
	TextView spacer = (TextView) LayoutInflater.from(context).inflate(
	  R.layout.list_item_spacer, container, false);
	int screenHeight;
	// Phones use half the longer screen side and other devices half the shorter side. Example: on
	// a 1080x1920 screen, a phone gets a 960 px spacer and other devices get 540 px.
	if (isPhone) {
	    screenHeight = Math.max(XRMApplication.screenWidth, XRMApplication.screenHeight) / 2;
	} else {
	    screenHeight = Math.min(XRMApplication.screenWidth, XRMApplication.screenHeight) / 2;
	}
	spacer.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
	  screenHeight));
	// The spacer is added as a list footer, so it follows the last item.
	list.addFooterView(spacer);
    }
}
