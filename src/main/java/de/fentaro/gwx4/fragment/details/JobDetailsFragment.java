/*
 * Shows and edits one job record as a list of form fields inside a layer, with a phone layout
 * (dossier footer, navigation bar) and a tablet layout (edit, save and cancel buttons). Loader 19
 * queries the job by gguid, and processCursor hands the cursor to the adapter and the header. The
 * save command checks the start and end dates, then inserts or updates the job on a background
 * thread. That thread posts messages 13 and 7 to handler, which on the UI thread leaves edit mode,
 * reloads the job or layer, or shows error dialogs. The commands take the shared button lock, and
 * each outcome path hands it on or frees it.
 */
package de.fentaro.gwx4.fragment.details;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.activity.XRMBrowser;
import de.fentaro.gwx4.adapter.datas.DateEditData;
import de.fentaro.gwx4.adapter.typed.details.BaseDetailsAdapter;
import de.fentaro.gwx4.command.Command;
import de.fentaro.gwx4.command.CommandClickListener;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx4.field.Field;
import de.fentaro.gwx4.field.FieldCategory;
import de.fentaro.gwx4.field.FormSchema;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.fragment.dialog.AlertDialogFragment;
import de.fentaro.gwx4.fragment.dialog.DateTimeSelectorDialogFragment;
import de.fentaro.gwx4.interfaces.AlertDialogFragmentListener;
import de.fentaro.gwx4.layer.Layer;
import de.fentaro.gwx4.provider.ProviderEntity;
import de.fentaro.gwx4.provider.entity.details.Job;
import de.fentaro.gwx4.util.CursorUtility;
import de.fentaro.gwx4.util.DateConverter;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class JobDetailsFragment extends BaseDetailsFragment implements AlertDialogFragmentListener, AdapterView.OnItemClickListener, DateTimeSelectorDialogFragment.OnDateSetListener {

    private static final FileLogger.Logger logger = FileLogger.getLogger(JobDetailsFragment.class.getSimpleName());

    /**
     * Receives the results posted by the save thread and applies them on the UI thread. Messages
     * that arrive while the controller reports the browser as not running are dropped whole,
     * including any lock release done in the cases below.
     */
    private BaseDetailsHandler handler = new BaseDetailsHandler() {

        @Override
        public void handleMessage(Message msg) {
            if (controller.isBrowserRunning()) {
                switch (msg.what) {
                    // The save thread posts 13 after a successful insert, with KEY_OPEN holding
                    // the new gguid. The top layer then reloads the details, categories and
                    // dossier fragments for that record in that order.
                    case 13:
                    case 41:
                        boolean fragmentChanged = false;
                        try {
                            Bundle b = msg.getData();
                            if (b != null) {
                                if (b.containsKey("KEY_OPEN")) {
                                    Gguid gguid = new Gguid(b.getString("KEY_OPEN"));
                                    TabController tabController = getParentTabController();
                                    FragmentBase.theTopLayerOf(tabController).reload(FragmentFactory.details(gguid))
                                            .reload(FragmentFactory.categories(gguid, hintText, searchExp, -1))
                                            .reload(FragmentFactory.dossier(gguid));
                                }
                            }
                        } finally {
                            // fragmentChanged is only assigned false in this block, so the lock
                            // taken by the save command is released on every pass through this
                            // case.
                            if (!fragmentChanged) {
                                freeButtonLock();
                            }
                        }
                        break;
                    // Message 7 is the save thread's completion report for both insert and update.
                    // A null bundle means the update succeeded.
                    case 7:
                        setSendToServerText(false);
                        boolean has_error = false;
                        try {
                            Bundle b = msg.getData();
                            int error_code = 0;
                            // Cleared before the bundle is read so that a 101 from an earlier save
                            // doesn't survive a later success.
                            setParallelEditingError(false);
                            if (b != null) {
                                if (b.containsKey("KEY_CREATING_ERROR") && b.getBoolean("KEY_CREATING_ERROR")) {
                                    has_error = true;

                                    // After a failed insert, KEY_ERROR_CODE is present only when
                                    // the insert error was "timeout" or "connect", which the
                                    // thread maps to 200. Otherwise error_code stays 0 and the
                                    // generic not-created text is shown.
                                    if (b.containsKey("KEY_ERROR_CODE"))
                                        error_code = b.getInt("KEY_ERROR_CODE");

                                    showAlertDialog(
                                            JobDetailsFragment.this.getString(R.string.new_job),
                                            error_code == 200
                                            ? getString(R.string.error_cant_save_no_connection_to_server)
                                            : getString(R.string.data_object_not_created));
                                } else
                                    if (b.containsKey("KEY_SAVING_ERROR") && b.getBoolean("KEY_SAVING_ERROR")) {
                                        has_error = true;
                                        // For an update, KEY_ERROR_CODE is the value returned by
                                        // ContentResolver.update, sent whenever it isn't 1. 200
                                        // and 101 pick their own texts, and any other value, e.g.
                                        // 0, picks the not-saved text.
                                        error_code = b.getInt("KEY_ERROR_CODE");

                                        showAlertDialog(
                                                JobDetailsFragment.this.getString(R.string.jobs),
                                                error_code == 200
                                                ? getString(R.string.error_cant_save_no_connection_to_server)
                                                : error_code == 101
                                                ? getString(R.string.server_error_parallel_editing)
                                                : getString(R.string.data_object_not_saved));

                                        // While this flag is set, processCursor skips
                                        // checkDetailsIsWriteable for the reloaded job.
                                        if (error_code == 101)
                                            setParallelEditingError(true);
                                    }
                            }

                            // On success the form leaves edit mode and the buttons are rebuilt on
                            // the base view. On error edit mode stays on so the user can retry,
                            // and only the loading overlay is removed.
                            if (!has_error) {
                                setEditMode(false);
                                initButtons(view);
                            }
                            else
                                setLoaderWithDarkenerOn(false);

                            // Reloads the job after a success, and also after a failed update of
                            // an existing record, so the form shows the stored state. A failed
                            // insert skips this because no record was created.
                            if (!has_error || !newMode) {
                                try {
                                    // Restarts loader 19 if it exists, otherwise creates it. The
                                    // IllegalStateException, which the support Fragment throws
                                    // when it isn't attached to an activity, is only logged, and
                                    // the cockpit refresh still runs.
                                    Loader<Cursor> loader = getLoaderManager().getLoader(19);
                                    if (loader != null) {
                                        loader.forceLoad();
                                    } else {
                                        getLoaderManager().initLoader(19, null, JobDetailsFragment.this);
                                    }
                                } catch (IllegalStateException e) {
                                    logger.e("ERROR", e);
                                }
                                refreshCockpit();
                            }
                        } finally {
                            // After a successful insert the thread has already set newMode to
                            // false, so this case releases the lock again after case 13 did. A
                            // failed insert keeps newMode true but has has_error set.
                            if (!newMode || has_error)
                                freeButtonLock();
                        }
                        break;
                    default:
                        super.handleMessage(msg);
                        break;
                }
            }
        }

    };

    /**
     * Builds the fragment for an existing record. initFragment stores the gguid that the loader
     * query and the update use.
     */
    public static JobDetailsFragment newInstance(String gguid) {
        JobDetailsFragment newFragment = new JobDetailsFragment();
        newFragment.initFragment(gguid);
        return newFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // super returns the outer frame. The job layout v is inflated separately and placed into
        // its fragmentContent container at the end.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        logger.d("onCreateView");
        final View v = inflater.inflate(R.layout.fragment_details, container, false);

        // Runs before the three button fields below are assigned from the same view.
        initButtons(v);
        editButton = (ImageButton) v.findViewById(R.id.btnEdit);
        saveButton = (ImageButton) v.findViewById(R.id.btnEditSave);
        cancelButton = (ImageButton) v.findViewById(R.id.btnEditCancel);

        ListView list = (ListView) v.findViewById(R.id.listDetails);
        list.setOnItemClickListener(this);

        // add place holder for listview
        View placeHolder = View.inflate(context, R.layout.placeholder_for_listview, null);
        // Footers appear in the order added, so the placeholder sits above the phone's dossier
        // button.
        list.addFooterView(placeHolder);
        crashFixOnKitKatInit(inflater, container, list);

        // On phones the header is hidden and a footer button opens the drawer. On tablets the
        // buttons are wired to the commands, and the edit button shows only with edit permission.
        if (isPhone) {
            v.findViewById(R.id.details_header).setVisibility(View.GONE);
            // generate footer for listview
            footer = inflater.inflate(R.layout.include_dossier_button, null);
            final TabController tabCtrlr = getParentTabController();
            Button btnOpenDossier = (Button) footer.findViewById(R.id.dossierOpen);
            btnOpenDossier.setTextColor(resources.getColor(R.color.white));
            btnOpenDossier.setText(R.string.dossier);
            btnOpenDossier.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tabCtrlr.requestDrawerOpen();
                }
            });
            list.addFooterView(footer);
        } else {
            editButton.setVisibility(hasEditPermission() ? View.VISIBLE : View.GONE);
            editButton.setOnClickListener(new CommandClickListener(createEditCommand()));
            saveButton.setOnClickListener(new CommandClickListener(createSaveCommand()));
            cancelButton.setOnClickListener(new CommandClickListener(createCancelCommand()));
        }

        // set up the details adapter
        mAdapter = new BaseDetailsAdapter(getActivity(), getFormSchema(), null);
        mAdapter.setTypedAdapterListener(this);
        mAdapter.setCurrentUser(controller.getUserProfile().getDisplayName());
        if (newMode)
            mAdapter.setNewMode(true);
        list.setAdapter(mAdapter);

        // init cursorLoader
        if (!initialized && !newMode) {
            if (isFormSchemaLoaded()) {
                getLoaderManager().initLoader(19, null, this);
            } else {
                getLoaderManager().initLoader(16, null, this);
            }
            initialized = true;
            setLoaderWithDarkenerOn(true);
        }

        // A new record has no row to query. With the schema ready, message 8 goes to handler,
        // whose default branch passes it to the base handler.
        if (newMode) {
            if (isFormSchemaLoaded())
                messageToUIThread(handler, 8, null);
            else {
                getLoaderManager().initLoader(16, null, this);
                setLoaderWithDarkenerOn(true);
            }
        }

        // Phones always open in view mode and set up the navigation bar for it.
        if (isPhone) {
            setEditMode(false);
            setupPhoneNavigationBar();
        }

        // add specific layout to BaseDetailsFragment
        ((ViewGroup) view.findViewById(R.id.fragmentContent)).addView(v);
        return view;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        logger.d("onCreateLoader");
        Loader<Cursor> loader = null;
        switch (id) {
            case 19:
                // The gguid is both appended to the URI and bound as the selection argument.
                Uri URI = Uri.withAppendedPath(entities.job.getContentUri(), gguid);
                CursorLoader cursorLoader = new CursorLoader(getActivity(), URI, null, Job.GGUID.name + " = ?", new String[]{
                        gguid
                }, null);
                loader = cursorLoader;
                break;
            default:
                // Every id other than 19, such as 16, is built by the base class.
                loader = super.onCreateLoader(id, args);
                break;
        }

        return loader;
    }

    @Override
    protected void processCursor(int loaderID, Cursor cursor) {
        // beforeProcessCursor decides whether the cursor is handled at all, and only then is it
        // dispatched by id.
        if (beforeProcessCursor(loaderID, cursor)) {
            switch (loaderID) {
                case 19:
                    // Kept so that setEditMode can rebind the same cursor to the adapter when the
                    // mode changes.
                    detailsCursor = cursor;
                    is_loaded = true;
                    logCursorData(cursor);
                    getHeaderInfo(cursor);
                    // A notes format of 0 sets the adapter flag and additionally makes the adapter
                    // record the result of the server version check.
                    int format = CursorUtility.getInt(cursor, Job.GWNOTESFORMAT.name, 0);
                    mAdapter.setGWNOTESFORMATIsZero(format == 0);
                    if (format == 0) {
                        mAdapter.setIsServerVersionAppropriate(Utility.checkServerVersion(getActivity(), 13, 0, 8));
                    }
                    mAdapter.setData(cursor);
                    checkHideLoader();
                    // Writeability is checked only in view mode and only when the last save didn't
                    // end in a 101 parallel-editing error.
                    if (!isParallelEditingError()) {
                        if (!editMode)
                            checkDetailsIsWriteable(cursor);
                    }
                    break;
                default:
                    super.processCursor(loaderID, cursor);
                    break;
            }
        }
    }

    /**
     * Removes the overlay only after the job cursor has been processed at least once, since
     * is_loaded is set only there.
     */
    private void checkHideLoader() {
        if (is_loaded)
            setLoaderWithDarkenerOn(false);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        logger.d("onLoaderReset");
        // Drops the adapter's cursor because the loader is about to release it.
        mAdapter.setData(null);
    }

    @Override
    protected void setEditMode(boolean editMode) {
        this.editMode = editMode;
        crashFixOnKitKatOnSetEditMode(editMode);
        setButtons(editMode);
        logger.w("setEditMode:" + editMode);

        TabController tc = getParentTabController();
        if (!isPhone) {
            // Without a tab controller a tablet returns here, so the button visibility and the
            // adapter refresh below don't run.
            if (tc == null)
                return;

            // Any failure while reaching the layer's panels or the activity is logged, and the
            // button and adapter updates below still run.
            try {
                Layer layer = tc.getTopLayer();
                layer.getLeftPanel().setForcedDarkener(editMode);
                layer.getRightPanel().setForcedDarkener(editMode);
                ((XRMBrowser) getActivity()).hideActionBar(editMode);
            } catch (Exception e) {
                e.printStackTrace();
                logger.e("No underlaying layer found!");
            }

            if (editMode) {
                saveButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
                editButton.setVisibility(View.GONE);
            } else {
                editButton.setVisibility(View.VISIBLE);
                saveButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
            }
        } else {
            // On phones, entering edit mode hides all three buttons. Leaving it only brings back
            // the footer and the drawer and doesn't touch those buttons here.
            if (editMode) {
                saveButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                editButton.setVisibility(View.GONE);
                footer.setVisibility(View.GONE);
                getLayer().setDrawerVisibility(View.GONE);
            } else {
                footer.setVisibility(View.VISIBLE);
                getLayer().setDrawerVisibility(View.VISIBLE);
            }
            setupPhoneNavigationBar();
        }
        mAdapter.setEditMode(editMode);
        mAdapter.setNewMode(newMode);
        // detailsCursor is null until loader 19 has delivered, for example for a new record, so
        // the adapter then shows empty fields.
        mAdapter.setData(detailsCursor);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Deliberately does nothing. It is only registered so that list clicks have a listener.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    /**
     * Uses KEYWORD from the first row as the title. Tablets fall back to the unknown-job text when
     * it is empty. Phones name the layer with getFragmentTitle (job or new job) instead. Nothing
     * changes if the cursor has no rows.
     */
    private void getHeaderInfo(Cursor cursor) {
        TextView mainText = (TextView) view.findViewById(R.id.textFragmentName);

        if (cursor.moveToFirst()) {
            fragmentTitle = CursorUtility.getString(cursor, Job.KEYWORD.name);
            if (!isPhone) {
                if (Utility.isEmpty(fragmentTitle))
                    fragmentTitle = getString(R.string.unknown_job);
                if (getLayer() != null)
                    getLayer().setLayerName(fragmentTitle);
            } else {
                if (getLayer() != null)
                    getLayer().setLayerName(getFragmentTitle());
            }
            mainText.setText(R.string.details);
        }
    }

    /**
     * Read by the cancel command. A new record opened from the left panel does not step back a
     * layer on cancel.
     */
    public void setOpenedFromLeft(boolean fromLeft) {
        newModeFromLeftPanel = fromLeft;
    }

    @Override
    public void openDatePickerDialogFor(DateEditData date) {
        if (selected_date == null) {
            selected_date = date;
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            DateTimeSelectorDialogFragment newFragment = DateTimeSelectorDialogFragment.newInstance(
                    date.getTimeStamp() == 0 ? c.getTimeInMillis() : date.getTimeStamp(),
                    new GregorianCalendar(1900, Calendar.JANUARY, 1).getTimeInMillis(),
                    new GregorianCalendar(2040, Calendar.DECEMBER, 31).getTimeInMillis(),
                    false,
                    false, false, DateTimeSelectorDialogFragment.Show.DATE_AND_TIME);
            newFragment.setOnDateSetListener(this);

            newFragment.showDialog(controller, fragmentManager);
        }
    }

    @Override
    public void onDateSet(long timeMillis) {
        // Start and end are passed to the adapter together with both field names so it can adjust
        // the pair. Any other date field just takes the new timestamp and redraws.
        String fn = selected_date.getField().getFieldName();

        if (fn.equals(Job.START_DT.name) || fn.equals(Job.END_DT.name)) {
            mAdapter.autoSetDateFieldFrom(fn, Job.START_DT.name, Job.END_DT.name, timeMillis, true, false);
        } else {
            selected_date.setTimeStamp(timeMillis);
            selected_date.refresh();
        }
        selected_date = null;
    }

    @Override
    public void onClearDate() {
        // Clearing is the same as picking timestamp 0.
        onDateSet(0);
    }

    @Override
    public void onCancelDate() {
        selected_date = null;
    }

    @Override
    public Command createCancelCommand() {
        // Takes the lock, hides the keyboard and leaves edit mode. A new record not opened from
        // the left panel then returns to the previous layer if one exists.
        return new Command() {
            @Override
            public void execute() {
                if (getButtonLock()) {
                    try {
                        controller.hideKeyboard();
                        setEditMode(false);
                        // a cancelled new record goes back to the previous layer
                        if (newMode && !newModeFromLeftPanel) {
                            TabController tc = getParentTabController();
                            if (tc != null) {
                                if (tc.getCurrentLayerPosition() > 0) {
                                    tc.showPreviousLayer();
                                }
                            } else
                                return;
                        }
                    } finally {
                        // In new mode the lock is kept, even though the layer is left or the
                        // method returns early.
                        if (!newMode)
                            freeButtonLock();
                    }
                }
            }
        };
    }

    @Override
    public Command createSaveCommand() {
        // Runs only with the lock, in edit mode and online. The adapter's values are sent with its
        // ETag. Every path that doesn't start the thread frees the lock in the outer finally.
        return new Command() {
            @Override
            public void execute() {
                if (getButtonLock()) {
                    boolean threadStarted = false;
                    try {
                        if (editMode) {
                            if (isOnline()) {
                                controller.hideKeyboard();
                                final ContentValues values = mAdapter.getContentValues();
                                values.put(ProviderEntity.ETAG.name, mAdapter.getETag());
                                boolean wrongDate = false;

                                // The date check applies only when both fields are in the values.
                                // A missing or empty date counts as 0 and fails. For example,
                                // start 10:00 and end 09:00, or equal times, give startDate >=
                                // endDate and block the save.
                                if (values.containsKey(Job.START_DT.name) && values.containsKey(Job.END_DT.name)) {
                                    Calendar startCal = null, endCal = null;
                                    if (values.containsKey(Job.START_DT.name)) {
                                        String date = values.getAsString(Job.START_DT.name);
                                        if (date != null && !date.equals("")) {
                                            startCal = DateConverter.getCalendarFromString(date, false);
                                        }
                                    }

                                    if (values.containsKey(Job.END_DT.name)) {
                                        String date = values.getAsString(Job.END_DT.name);
                                        if (date != null && !date.equals("")) {
                                            endCal = DateConverter.getCalendarFromString(date, false);
                                        }
                                    }

                                    long startDate = 0, endDate = 0;

                                    if (startCal != null) {
                                        startDate = startCal.getTimeInMillis();
                                    }

                                    if (endCal != null) {
                                        endDate = endCal.getTimeInMillis();
                                    }
                                    // The duration is written into the values before validity is
                                    // known. A rejected save simply discards them.
                                    putDuration(values, startDate, endDate);
                                    if (startDate <= 0 || endDate <= 0 || startDate >= endDate) {
                                        wrongDate = true;
                                    }
                                }
                                if (!wrongDate) {
                                    setLoaderWithDarkenerOn(true);

                                    // Network work runs off the UI thread. Its result reaches the
                                    // UI only through messages 13 and 7 to handler.
                                    Thread taskThread = new Thread() {
                                        @Override
                                        public void run() {
                                            boolean handlerCalled = false;
                                            Bundle msg = null;
                                            try {
                                                if (newMode) {
                                                    Uri newTaskUri = contentResolver.insert(entities.job.getContentUri(),
                                                            values);
                                                    // A null result, or a returned URI whose path starts
                                                    // with the error log's content path, counts as a
                                                    // failed insert. On success the gguid is the text
                                                    // after the last '/'.
                                                    if (newTaskUri != null && !newTaskUri.getPath().startsWith(
                                                            entities.errorLog.getContentUri().getPath())) {
                                                        // newMode is switched off before the messages are
                                                        // posted, so the handler already sees an existing
                                                        // record.
                                                        newMode = false;
                                                        String uri = newTaskUri.toString();
                                                        gguid = uri.substring(uri.lastIndexOf('/') + 1);

                                                        // Runs after gguid holds the new record's id.
                                                        doImplicitLinking();

                                                        msg = new Bundle();
                                                        msg.putString("KEY_OPEN", gguid);

                                                        messageToUIThread(handler, 13, msg);
                                                        handlerCalled = true;
                                                    } else {
                                                        msg = new Bundle();
                                                        msg.putBoolean("KEY_CREATING_ERROR", true);
                                                        // Only "timeout" and "connect" become code 200,
                                                        // which the handler shows as the no-connection text.
                                                        if (newTaskUri != null) {
                                                            String error_code = getInsertErrorCode(newTaskUri);
                                                            logger.e("INSERT ERROR CODE: " + error_code);
                                                            if (error_code.equals("timeout") || error_code.equals("connect"))
                                                                msg.putInt("KEY_ERROR_CODE", 200);
                                                        }
                                                    }
                                                } else {
                                                    // The update sends its own gguid inside the values.
                                                    // Any return value other than 1 is reported as a
                                                    // saving error carrying that number.
                                                    values.put(Job.GGUID.name, gguid);
                                                    int error_code = contentResolver.update(Uri.withAppendedPath(
                                                            entities.job.getContentUri(), gguid), values, null, null);
                                                    if (error_code != 1) { // update
                                                        // not
                                                        // success
                                                        msg = new Bundle();
                                                        msg.putBoolean("KEY_SAVING_ERROR", true);
                                                        msg.putInt("KEY_ERROR_CODE", error_code);
                                                    }
                                                }
                                                // Sent in every case that reaches this line. msg is
                                                // null after a successful update and carries
                                                // KEY_OPEN after a successful insert.
                                                messageToUIThread(handler, 7, msg);
                                                handlerCalled = true;
                                            } finally {
                                                // If an exception escapes before a message is
                                                // posted, the lock is released here, and the
                                                // exception still ends the thread.
                                                if (!handlerCalled)
                                                    freeButtonLock();
                                            }
                                        }
                                    };
                                    taskThread.start();
                                    // Switches the overlay text to the send-to-server string,
                                    // through getLoaderText. Case 7 switches it back.
                                    setSendToServerText(true);
                                    // From here on the thread and the handler own the lock, so the
                                    // outer finally must not free it.
                                    threadStarted = true;
                                } else {
                                    // On invalid dates, any fragment tagged "dialog" is removed
                                    // and an alert explains that the end date conflicts with the
                                    // start date. The title is the not-created or not-saved text
                                    // depending on mode.
                                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                    Fragment prev = fragmentManager.findFragmentByTag("dialog");
                                    if (prev != null) {
                                        fragmentTransaction.remove(prev);
                                    }
                                    fragmentTransaction.addToBackStack(null);
                                    String message;
                                    if (newMode) {
                                        message = getString(R.string.data_object_not_created);
                                    } else {
                                        message = getString(R.string.data_object_not_saved);
                                    }
                                    AlertDialogFragment.newInstance(message, getString(
                                            R.string.end_date_prevents_start_date), JobDetailsFragment.this)
                                            .show(fragmentTransaction, "alertDialog");
                                }
                            } else {
                                // When offline, only a dialog is shown, and the outer finally
                                // frees the lock.
                                showNoConnectionAlertDialog();
                            }
                        }
                    } finally {
                        if (!threadStarted)
                            freeButtonLock();
                    }
                }
            }
        };
    }

    @Override
    public String getFragmentTitle() {
        // getString throws IllegalStateException when the fragment isn't attached, and the method
        // then returns null.
        String s = null;
        try {
            s = getString(newMode ? R.string.new_job : R.string.job);
        } catch (IllegalStateException e) {/* no string available */}
        return s;
    }

    @Override
    protected ProviderEntity getProviderEntity() {
        return entities.job;
    }

    @Override
    protected FormSchema instantiateFormSchema() {
        // Declares four categories: the keyword, the start and end dates, and the two notes
        // fields. The save command's date check and onDateSet rely on the START_DT and END_DT
        // fields.
        return new FormSchema(getFormSchemaKey(), new ArrayList<FieldCategory>(Arrays.asList(new FieldCategory[]{
                new FieldCategory(R.string.job_details, Arrays.asList(new Field[]{
                        new Field(Job.KEYWORD, 16, true, true)
                }), null),
                new FieldCategory(R.string.date_and_time, Arrays.asList(new Field[]{
                        new Field(Job.START_DT, 5, true, true),
                        new Field(Job.END_DT, 5, true, true)
                }), null),
                new FieldCategory(R.string.keywords, Arrays.asList(new Field[]{
                        new Field(Job.NOTES, 1, true, true)
                }), null),
                new FieldCategory(R.string.notes, Arrays.asList(new Field[]{
                        new Field(Job.NOTES2, 1, true, true)
                }), null)
        })));
    }

    @Override
    protected int getNewRecordTitleResId() {
        return R.string.new_job;
    }

    @Override
    protected String getLoaderText() {
        // Shows the send-to-server text while a save is in flight and the base text otherwise.
        return send_data_to_server ? getString(R.string.send_data_to_server) : super.getLoaderText();
    }

    @Override
    public int getTabIconResourceId() {
        return R.drawable.app_jobs;
    }
}
