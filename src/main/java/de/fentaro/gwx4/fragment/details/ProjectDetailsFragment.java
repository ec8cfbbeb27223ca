/*
 * Shows and edits one project record as a list of form rows. Loader 19 queries the project row by
 * gguid and hands the cursor to ProjectDetailsAdapter through processCursor; other loader ids,
 * such as 16 when the form schema is missing, go to the base class. The edit, save and cancel
 * commands switch edit mode. Save checks the start and end dates, then inserts or updates the row
 * on a background thread and posts messages 13 and 7 to the UI handler, which shows errors,
 * reloads the cursor or reopens the layer for a new record. Clicks on colleague rows post message
 * 10 to open a participant picker, and date rows open a date picker.
 */
package de.fentaro.gwx4.fragment.details;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.DialogFragment;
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
import de.fentaro.gwx4.adapter.datas.ColleagueData;
import de.fentaro.gwx4.adapter.datas.Data;
import de.fentaro.gwx4.adapter.datas.DateEditData;
import de.fentaro.gwx4.adapter.typed.details.ProjectDetailsAdapter;
import de.fentaro.gwx4.command.Command;
import de.fentaro.gwx4.command.CommandClickListener;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.core.entity.ParticipantData;
import de.fentaro.gwx4.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx4.field.Field;
import de.fentaro.gwx4.field.FieldCategory;
import de.fentaro.gwx4.field.FormSchema;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.fragment.dialog.AlertDialogFragment;
import de.fentaro.gwx4.fragment.dialog.DateTimeSelectorDialogFragment;
import de.fentaro.gwx4.fragment.dialog.ParticipantDialogFragment;
import de.fentaro.gwx4.interfaces.AlertDialogFragmentListener;
import de.fentaro.gwx4.interfaces.ParticipantDialogFragmentListener;
import de.fentaro.gwx4.layer.Layer;
import de.fentaro.gwx4.provider.ProviderEntity;
import de.fentaro.gwx4.provider.entity.details.Project;
import de.fentaro.gwx4.util.CursorUtility;
import de.fentaro.gwx4.util.DateConverter;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class ProjectDetailsFragment extends BaseDetailsFragment implements AlertDialogFragmentListener,
    AdapterView.OnItemClickListener, DateTimeSelectorDialogFragment.OnDateSetListener, ParticipantDialogFragmentListener
{
  private static FileLogger.Logger logger = FileLogger.getLogger(ProjectDetailsFragment.class.getSimpleName());

  /**
   * Set one at a time in onItemClick, so that onOkParticipantDialog knows whether the chosen
   * colleague fills PROJECTOWNER or DEPUTY; if both are false, a picked colleague is dropped.
   */
  private boolean isProjectOwnerSelected = false;
  private boolean isDeputySelected = false;

  /**
   * Receives the messages posted through messageToUIThread and acts on them only while the browser
   * is running. Codes 7, 10, 13 and 41 are handled here, and every other code goes to the base
   * handler.
   */
  private BaseDetailsFragment.BaseDetailsHandler handler = new BaseDetailsFragment.BaseDetailsHandler()
  {
    @Override
    public void handleMessage(Message msg)
    {
      if (controller.isBrowserRunning())
      {
        switch (msg.what)
        {
        // Posted by the save thread after each insert or update that finishes without an
        // exception: with a null bundle after a good update, with the KEY_OPEN bundle after a good
        // insert, or with KEY_CREATING_ERROR or KEY_SAVING_ERROR set.
        case 7:
        {
          // result of creating or saving the project
          setSendToServerText(false);
          boolean has_error = false;

          try
          {
            Bundle b = msg.getData();
            setParallelEditingError(false);

            if (b != null)
            {
              if (b.containsKey("KEY_CREATING_ERROR") && b.getBoolean("KEY_CREATING_ERROR"))
              {
                has_error = true;
                int error_code;
                // The save thread puts code 200 here only when the insert error is "timeout" or
                // "connect"; with no code the value falls back to 0 and the generic "not created"
                // text is shown.
                if (b.containsKey("KEY_ERROR_CODE"))
                {
                  error_code = b.getInt("KEY_ERROR_CODE");
                }
                else
                {
                  error_code = 0;
                }
                showAlertDialog(getString(R.string.new_project),
                    error_code == 200
                    ? getString(R.string.error_cant_save_no_connection_to_server)
                    : getString(R.string.data_object_not_created));
              }
              else if (b.containsKey("KEY_SAVING_ERROR") && b.getBoolean("KEY_SAVING_ERROR"))
              {
                has_error = true;
                // The save thread always stores the update's row count here. So any count other
                // than 1 is an error code: 200 means no connection, 101 means parallel editing,
                // and anything else gives the generic "not saved" text.
                int error_code = b.getInt("KEY_ERROR_CODE");
                showAlertDialog(getString(R.string.project),
                    error_code == 200
                    ? getString(R.string.error_cant_save_no_connection_to_server)
                    : error_code == 101
                    ? getString(R.string.server_error_parallel_editing)
                    : getString(R.string.data_object_not_saved));
                if (error_code == 101)
                {
                  // While this flag is set, processCursor skips checkDetailsIsWriteable on the
                  // reloaded cursor.
                  setParallelEditingError(true);
                }
              }
            }

            // A successful save leaves edit mode and rebuilds the buttons. On error the form stays
            // editable with the user's input, and only the darkener is taken down.
            if (!has_error)
            {
              setEditMode(false);
              initButtons(view);
            }
            else
            {
              setLoaderWithDarkenerOn(false);
            }

            // The cursor is reloaded in every case except a failed creation of a new record.
            if (!has_error || !newMode)
            {
              try
              {
                // An existing loader 19 is forced to reload; if it was never created, initLoader
                // starts it. An IllegalStateException is only logged, so the finally block still
                // runs.
                Loader<Cursor> loader = getLoaderManager().getLoader(19);
                if (loader != null)
                {
                  loader.forceLoad();
                }
                else
                {
                  getLoaderManager().initLoader(19, null, ProjectDetailsFragment.this);
                }
              }
              catch (IllegalStateException e)
              {
                logger.e("ERROR", e);
              }
              refreshCockpit();
            }
          }
          finally
          {
            // The lock stays held only if the record is still in new mode and no error was
            // flagged.
            if (!newMode || has_error)
            {
              freeButtonLock();
            }
          }
          break;
        }

        case 10:
        {
          @SuppressWarnings("unchecked")
          ArrayList<ParticipantData> participants = (ArrayList<ParticipantData>) msg.obj;
          // The dialog gets the user group list that onItemClick passed in msg.obj. The result
          // comes back through onOkParticipantDialog.
          ParticipantDialogFragment dialog = ParticipantDialogFragment.newInstance(3, participants, null, 0, false,
              ProjectDetailsFragment.this);
          dialog.showDialog(controller, fragmentManager);
          break;
        }

        // KEY_OPEN carries the gguid of the record just created. The top layer reloads its
        // details, categories and dossier fragments for that gguid, which swaps this new-mode
        // fragment for one on the saved record.
        case 13:
        case 41:
        {
          boolean fragmentChanged = false;
          try
          {
            Bundle b = msg.getData();
            if (b != null && b.containsKey("KEY_OPEN"))
            {
              Gguid gguid = new Gguid(b.getString("KEY_OPEN"));
              TabController tabController = getParentTabController();
              FragmentBase.theTopLayerOf(tabController).reload(FragmentFactory.details(gguid))
                  .reload(FragmentFactory.categories(gguid, hintText, searchExp, -1))
                  .reload(FragmentFactory.dossier(gguid));
            }
          }
          finally
          {
            // fragmentChanged is never set in this block, so the button lock is released after the
            // reload is requested.
            if (!fragmentChanged)
            {
              freeButtonLock();
            }
          }
          break;
        }

        default:
          super.handleMessage(msg);
          break;
        }
      }
    }
  };

  public static ProjectDetailsFragment newInstance(String gguid)
  {
    ProjectDetailsFragment newFragment = new ProjectDetailsFragment();
    // initFragment receives the gguid before the fragment is attached; every loader and save path
    // reads it later.
    newFragment.initFragment(gguid);

    return newFragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // The base view is a wrapper. The details layout inflated below is added to its
    // fragmentContent container at the end of this method.
    View view = super.onCreateView(inflater, container, savedInstanceState);

    logger.d("onCreateView");

    View v = inflater.inflate(R.layout.fragment_details, container, false);

    initButtons(v);
    editButton = (ImageButton) v.findViewById(R.id.btnEdit);
    saveButton = (ImageButton) v.findViewById(R.id.btnEditSave);
    cancelButton = (ImageButton) v.findViewById(R.id.btnEditCancel);

    ListView list = (ListView) v.findViewById(R.id.listDetails);
    list.setOnItemClickListener(this);

    // This placeholder footer is added on every device; on phones the dossier button footer is
    // added after it.
    final View placeHolder = View.inflate(context, R.layout.placeholder_for_listview, null);
    list.addFooterView(placeHolder);

    crashFixOnKitKatInit(inflater, container, list);

    if (isPhone)
    {
      v.findViewById(R.id.details_header).setVisibility(View.GONE);

      footer = (View) inflater.inflate(R.layout.include_dossier_button, null);

      // Captured here so that the click listener can open the drawer later.
      final TabController tabCtrlr = getParentTabController();

      Button btnOpenDossier = (Button) footer.findViewById(R.id.dossierOpen);
      btnOpenDossier.setTextColor(resources.getColor(R.color.white));
      btnOpenDossier.setText(R.string.dossier);
      btnOpenDossier.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
          tabCtrlr.requestDrawerOpen();
        }
      });

      list.addFooterView(footer);
    }
    else
    {
      // On tablets the edit button is shown only with edit permission; save and cancel run the
      // same Command objects that the base class creates through these factories.
      editButton.setVisibility(hasEditPermission() ? View.VISIBLE : View.GONE);
      editButton.setOnClickListener(new CommandClickListener(createEditCommand()));

      saveButton.setOnClickListener(new CommandClickListener(createSaveCommand()));
      cancelButton.setOnClickListener(new CommandClickListener(createCancelCommand()));
    }

    mAdapter = new ProjectDetailsAdapter(getActivity(), getFormSchema(), null);
    mAdapter.setTypedAdapterListener(this);

    mAdapter.setCurrentUser(controller.getUserProfile().getDisplayName());

    if (newMode) {
      mAdapter.setNewMode(true);
    }

    list.setAdapter(mAdapter);

    // The initialized flag keeps a recreated view from starting the loader again. Loader 19 starts
    // straight away only when the schema is already loaded; otherwise loader 16 starts first.
    if (!initialized && !newMode)
    {
      getLoaderManager().initLoader(isFormSchemaLoaded() ? 19 : 16, null, this);
      initialized = true;
      setLoaderWithDarkenerOn(true);
    }

    if (newMode)
    {
      if (isFormSchemaLoaded())
      {
        // A new record needs no cursor, so once the schema exists, message 8 is passed to the base
        // handler through the default branch.
        messageToUIThread(handler, 8, null);
      }
      else
      {
        getLoaderManager().initLoader(16, null, this);
        setLoaderWithDarkenerOn(true);
      }
    }

    // Phones always start in view mode, which also sets the footer and drawer visibility.
    if (isPhone)
    {
      setEditMode(false);
      setupPhoneNavigationBar();
    }
    ((ViewGroup) view.findViewById(R.id.fragmentContent)).addView(v);

    return view;
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args)
  {
    Loader<Cursor> loader = null;

    logger.d("onCreateLoader");

    switch (id)
    {
    case 19:
      // The gguid is both appended to the content URI and bound as the GGUID selection argument.
      Uri URI = Uri.withAppendedPath(entities.project.getContentUri(), gguid);
      CursorLoader cursorLoader = new CursorLoader(getActivity(), URI, null, Project.GGUID.name + " = ?", new String[]{gguid}, null);
      loader = cursorLoader;
      break;

    default:
      loader = super.onCreateLoader(id, args);
      break;
    }

    return loader;
  }

  @Override
  protected void processCursor(int loaderID, Cursor cursor)
  {
    int format;

    // beforeProcessCursor decides whether the cursor is used at all.
    if (beforeProcessCursor(loaderID, cursor))
    {
      switch (loaderID)
      {
      case 19:
        // The cursor is kept so that setEditMode can give it back to the adapter after each mode
        // switch.
        detailsCursor = cursor;

        is_loaded = true;

        logCursorData(cursor);
        getHeaderInfo(cursor);
        // A missing GWNOTESFORMAT column reads as 0. Only in that case is the server version check
        // run and its result passed to the adapter.
        format = CursorUtility.getInt(cursor, Project.GWNOTESFORMAT.name, 0);
        mAdapter.setGWNOTESFORMATIsZero(format != 0 ? false : true);

        if (format == 0)
        {
          mAdapter.setIsServerVersionAppropriate(Utility.checkServerVersion(getActivity(), 13, 0, 8));
        }

        mAdapter.setData(cursor);

        checkHideLoader();

        // The writeability check runs only in view mode and only when the last save did not report
        // parallel editing.
        if (!isParallelEditingError()) {
          if (!editMode) {
            checkDetailsIsWriteable(cursor);
          }
        }

        break;

      default:
        super.processCursor(loaderID, cursor);
        break;

      }
    }
  }

  /**
   * Hides the darkener only after loader 19 has delivered a cursor at least once.
   */
  private void checkHideLoader()
  {
    if (is_loaded)
    {
      setLoaderWithDarkenerOn(false);
    }
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader)
  {
    logger.d("onLoaderReset");
    // Clears the adapter's reference to the cursor, because the loader is about to release it.
    mAdapter.setData(null);
  }

  /**
   * Updates the buttons, the surrounding UI and the adapter for the new mode. The adapter is
   * refilled from detailsCursor, which is still null if no project cursor has been loaded yet.
   */
  @Override
  protected void setEditMode(boolean editMode)
  {
    crashFixOnKitKatOnSetEditMode(editMode);

    this.editMode = editMode;

    logger.w("setEditMode:" + editMode);

    setButtons(editMode);

    TabController tc = getParentTabController();

    if (!isPhone)
    {
      // On tablets a missing tab controller ends the method here, before the button visibility and
      // the adapter are updated.
      if (tc == null) return;

      try
      {
        // On tablets the side panels are darkened and the action bar hidden while editing. Any
        // failure is only logged, and the method goes on to the button visibility.
        Layer layer = tc.getTopLayer();
        layer.getLeftPanel().setForcedDarkener(editMode);
        layer.getRightPanel().setForcedDarkener(editMode);

        ((XRMBrowser) getActivity()).hideActionBar(editMode);
      }
      catch (Exception e)
      {
        e.printStackTrace();
        logger.e("No underlaying layer found!");
      }

      if (editMode)
      {
        saveButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
        editButton.setVisibility(View.GONE);
      }
      else
      {
        editButton.setVisibility(View.VISIBLE);
        saveButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
      }
    }
    else
    {
      // On phones edit mode hides all three buttons, the dossier footer and the drawer. Leaving
      // edit mode restores only the footer and the drawer, and does not touch the buttons.
      if (editMode)
      {
        saveButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        editButton.setVisibility(View.GONE);
        footer.setVisibility(View.GONE);
        getLayer().setDrawerVisibility(View.GONE);
      }
      else
      {
        footer.setVisibility(View.VISIBLE);
        getLayer().setDrawerVisibility(View.VISIBLE);
      }

      setupPhoneNavigationBar();
    }

    mAdapter.setEditMode(editMode);
    mAdapter.setNewMode(newMode);
    mAdapter.setData(detailsCursor);
    mAdapter.notifyDataSetChanged();
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    ArrayList<ParticipantData> userList;

    // Event lock 2 stops a second tap from being handled while one is in progress; the lock is
    // freed at the end whatever was clicked.
    if (controller.getEventLock(2) == true)
    {
      userList = controller.getUserProfile().getUgrList();
      if (userList != null)
      {
        Data data = (Data) mAdapter.getItem(position);
        // Only colleague rows react. Message 10 opens the picker, and the field name decides which
        // flag is set; a field that is not a normal field sets neither flag.
        if (data instanceof ColleagueData)
        {
          messageToUIThread(handler, 10,
            controller.getUserProfile().getUgrList());
          if (data.getField().getFieldName().equals(Project.PROJECTOWNER.name)
            && data.getField().isNormalField())
          {
            isProjectOwnerSelected = true;
            isDeputySelected = false;
          }
          if (data.getField().getFieldName().equals(Project.DEPUTY.name)
            && data.getField().isNormalField())
          {
            isProjectOwnerSelected = false;
            isDeputySelected = true;
          }
        }
      }
      controller.freeEventLock();
    }
  }

  private void getHeaderInfo(Cursor cursor)
  {
    TextView mainText = (TextView) view.findViewById(R.id.textFragmentName);

    // An empty cursor leaves the title and header text unchanged.
    if (cursor.moveToFirst())
    {
      fragmentTitle = CursorUtility.getString(cursor, Project.KEYWORD.name);
      // Tablets name the layer after the project KEYWORD, or after the unknown-project text if it
      // is empty. Phones use the generic title from getFragmentTitle instead.
      if (!isPhone)
      {
        if (Utility.isEmpty(fragmentTitle))
        {
          fragmentTitle = getString(R.string.unknown_project);
        }
        if (getLayer() != null)
        {
          getLayer().setLayerName(fragmentTitle);
        }
      }
      else
      {
        if (getLayer() != null)
        {
          getLayer().setLayerName(getFragmentTitle());
        }
      }
      mainText.setText(R.string.details);
    }
  }

  /**
   * When true, cancelling a new record stays on the current layer instead of going back one layer.
   */
  public void setOpenedFromLeft(boolean fromLeft)
  {
    newModeFromLeftPanel = fromLeft;
  }

  @Override
  public void openDatePickerDialogFor(DateEditData date)
  {
    // A non-null selected_date means a picker is already open, so further requests are ignored
    // until onDateSet or onCancelDate clears it.
    if (selected_date == null)
    {
      selected_date = date;

      // Today at local midnight is the starting value when the field has no timestamp (0).
      Calendar c = Calendar.getInstance();
      c.set(Calendar.HOUR_OF_DAY, 0);
      c.set(Calendar.MINUTE, 0);
      c.set(Calendar.SECOND, 0);
      c.set(Calendar.MILLISECOND, 0);

      // The picker allows dates from 1 January 1900 to 31 December 2040. Normal fields show the
      // date only; other fields show date and time.
      DateTimeSelectorDialogFragment newFragment = DateTimeSelectorDialogFragment
        .newInstance(date.getTimeStamp() == 0 ? c.getTimeInMillis() : date.getTimeStamp(),
          new GregorianCalendar(1900, Calendar.JANUARY, 1).getTimeInMillis(), new GregorianCalendar(2040, Calendar.DECEMBER, 31).getTimeInMillis(),
          false, date.getField().isNormalField() ? true : false, false, 
          date.getField().isNormalField() ? DateTimeSelectorDialogFragment.Show.DATE_ONLY
            : DateTimeSelectorDialogFragment.Show.DATE_AND_TIME);
      
      newFragment.setOnDateSetListener(this);
      
      newFragment.showDialog(controller, fragmentManager);
    }
  }

  @Override
  public void onDateSet(long timeMillis)
  {
    String fn = selected_date.getField().getFieldName();

    // Start and end dates go through the adapter, which is passed both field names so that it can
    // set the pair together; any other date field is given the timestamp directly.
    if (fn.equals(Project.STARTDATE.name) || fn.equals(Project.ENDDATE.name))
    {
      mAdapter.autoSetDateFieldFrom(fn, Project.STARTDATE.name, Project.ENDDATE.name,
          timeMillis, true, false);
    }
    else
    {
      selected_date.setTimeStamp(timeMillis);
      selected_date.refresh();
    }

    selected_date = null;
  }

  @Override
  public void onClearDate()
  {
    // Clearing is a set with timestamp 0, the same value that openDatePickerDialogFor treats as
    // having no date.
    onDateSet(0);
  }

  @Override
  public void onCancelDate()
  {
    selected_date = null;
  }

  @Override
  public void onOkParticipantDialog(ArrayList<ParticipantData> selected, int position)
  {
    // Only the heading of the first selected participant is used. An empty or null selection
    // leaves the field unchanged.
    if (selected != null && !selected.isEmpty())
    {
      ParticipantData sp = selected.iterator().next();
      if (isProjectOwnerSelected)
      {
        mAdapter.refreshColleague(sp.getHeading(), Project.PROJECTOWNER.name);
      }
      else if (isDeputySelected)
      {
        mAdapter.refreshColleague(sp.getHeading(), Project.DEPUTY.name);
      }
    }
  }

  @Override
  public void onDismissParticipantDialog()
  {
  }

  @Override
  public Command createCancelCommand()
  {
    return new Command()
    {
      @Override
      public void execute()
      {
        // The command runs only if it gets the button lock. The lock is released in finally,
        // except in new mode, where it stays held.
        if (getButtonLock())
        {
          try
          {
            controller.hideKeyboard();
            setEditMode(false);
            // A new record that was not opened from the left panel goes back to the previous
            // layer, if one exists.
            if (newMode && !newModeFromLeftPanel)
            {
              TabController tc = getParentTabController();
              if (tc == null) return;

              if (tc.getCurrentLayerPosition() > 0)
              {
                tc.showPreviousLayer();
              }
            }
          }
          finally
          {
            if (!newMode)
            {
              freeButtonLock();
            }
          }
        }
      }

    };

  }

  @Override
  public Command createSaveCommand()
  {
    return new Command()
    {
      @Override
      public void execute()
      {
        // Nothing happens unless the command gets the lock, the fragment is in edit mode and the
        // device is online; when offline, a no-connection alert is shown.
        if (getButtonLock())
        {
          boolean threadStarted = false;
          
          try
          {
              if (editMode)
              {
                if (isOnline())
                {
                  controller.hideKeyboard();

                  final ContentValues values = mAdapter.getContentValues();
                  values.put(ProviderEntity.ETAG.name, mAdapter.getETag());

                  Calendar startCal = null, endCal = null;
                  String date;
                  // Dates that are missing or empty stay at 0 and so fail the check below.
                  if (values.containsKey(Project.STARTDATE.name))
                  {
                    date = values.getAsString(Project.STARTDATE.name);
                    if (date != null && !date.equals(""))
                    {
                      startCal = DateConverter.getCalendarFromString(date, false);
                    }
                  }
                  if (values.containsKey(Project.ENDDATE.name))
                  {
                    date = values.getAsString(Project.ENDDATE.name);
                    if (date != null && !date.equals(""))
                    {
                      endCal = DateConverter.getCalendarFromString(date, false);
                    }
                  }

                  long startDate = 0L;
                  long endDate = 0L;

                  if (startCal != null)
                  {
                    startDate = startCal.getTimeInMillis();
                  }
                  if (endCal != null)
                  {
                    endDate = endCal.getTimeInMillis();
                  }

                  // Both dates must be set and the start must be strictly earlier than the end. A
                  // project with only an end date, or with the start equal to the end, gets the
                  // "end date prevents start date" alert and is not sent.
                  if (startDate > 0L && endDate > 0L && startDate < endDate)
                  {
                    setLoaderWithDarkenerOn(true);
                    // The parsed dates are written back in the server's timestamp format,
                    // replacing the adapter's strings.
                    String startDateString = DateConverter.getTimestampInGenWorldFormat(true, startDate);
                    String endDateString = DateConverter.getTimestampInGenWorldFormat(true, endDate);
                    values.put(Project.STARTDATE.name, startDateString);
                    values.put(Project.ENDDATE.name, endDateString);

                    // Runs the provider call off the UI thread. Every outcome is reported to the
                    // handler, and if an exception stops the thread before that, the finally block
                    // frees the lock.
                    new Thread()
                    {
                      @Override
                      public void run()
                      {
                        boolean handlerCalled = false;
                        Bundle msg = null;
                        String error_code;

                        try
                        {
                          if (newMode)
                          {
                            Uri newProjectUri = contentResolver.insert(entities.project.getContentUri(), values);

                            // A null URI, or one under the error log's content path, means the
                            // insert failed. Otherwise the last path segment is the new gguid, and
                            // newMode is switched off before the handler sees the result.
                            if (newProjectUri != null &&
                              !newProjectUri.getPath().startsWith(entities.errorLog.getContentUri().getPath()))
                            {
                              newMode = false;
                              String uri = newProjectUri.toString();
                              gguid = uri.substring(uri.lastIndexOf('/') + 1);

                              // gguid prüfen
                              new Gguid(gguid);
                              doImplicitLinking();

                              msg = new Bundle();
                              msg.putString("KEY_OPEN", gguid);
                              // After a good insert, both 13 (reopen) and 7 (finish save) are
                              // posted with the same KEY_OPEN bundle.
                              messageToUIThread(handler, 13, msg);
                              handlerCalled = true;
                            }
                            else
                            {
                              msg = new Bundle();
                              msg.putBoolean("KEY_CREATING_ERROR", true);
                              if (newProjectUri != null)
                              {
                                error_code = getInsertErrorCode(newProjectUri);
                                logger.e("INSERT ERROR CODE: " + error_code);
                                // Only "timeout" and "connect" become code 200. Any other error
                                // string leaves the code unset, so the handler shows the generic
                                // "not created" text.
                                if (error_code.equals("timeout") || error_code.equals("connect"))
                                {
                                  msg.putInt("KEY_ERROR_CODE", 200);
                                }
                              }
                            }
                          }
                          else
                          {
                            int step;

                            values.put(Project.GGUID.name, gguid);

                            step = contentResolver.update(
                                Uri.withAppendedPath(entities.project.getContentUri(),
                                    ProjectDetailsFragment.this.gguid), values, null, null);
                            
                            // A count of exactly 1 is success and leaves msg null; any other count
                            // is sent as the error code.
                            if (step != 1)
                            {
                              msg = new Bundle();
                              msg.putBoolean("KEY_SAVING_ERROR", true);
                              msg.putInt("KEY_ERROR_CODE", step);
                            }
                          }

                          messageToUIThread(handler, 7, msg);
                          handlerCalled = true;
                        }
                        finally
                        {
                          // Dieser Block wird in allen Fällen ausgeführt, auch wenn
                          // man ansonsten etwas anderes zurück gibt.
                          if (!handlerCalled)
                          {
                            freeButtonLock();
                          }
                        }
                      }
                    }.start();

                    // Once the thread has started, the outer finally leaves the lock to be
                    // released by the handler.
                    setSendToServerText(true);
                    threadStarted = true;
                  }
                  else
                  {
                    // Shown instead of saving when the dates are invalid. The text depends on
                    // whether the record is being created or edited.
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    Fragment prev = fragmentManager.findFragmentByTag("dialog");
                    if (prev != null)
                    {
                      fragmentTransaction.remove(prev);
                    }

                    fragmentTransaction.addToBackStack(null);

                    String message;
                    if (newMode)
                    {
                      message = getString(R.string.data_object_not_created);
                    }
                    else
                    {
                      message = getString(R.string.data_object_not_saved);
                    }

                    DialogFragment newFragment = AlertDialogFragment.newInstance(
                        message, getString(R.string.end_date_prevents_start_date), ProjectDetailsFragment.this);

                    newFragment.show(fragmentTransaction, "alertDialog");
                  }
                }
                else
                {
                  showNoConnectionAlertDialog();
                }
              }
          }
          finally
          { 
            // Every path that did not start the save thread (not in edit mode, offline, or invalid
            // dates) releases the lock here.
            if (!threadStarted)
            {
              freeButtonLock();
            }
          }
        }
      }
    };
  }

  @Override
  public String getFragmentTitle()
  {
    String s = null;

    try
    {
      s = getString(newMode ? R.string.new_project : R.string.project);
    }
    catch (IllegalStateException e)
    {
      // Wenn getString() aufgerufen wird, obwohl das Fragment bereits von der Activity
      // getrennt wurde, kommt diese Exception. Dann wird null zurück geliefert.
    }
    return s;
  }

  @Override
  protected ProviderEntity getProviderEntity()
  {
    return entities.project;
  }

  @Override
  protected FormSchema instantiateFormSchema()
  {
    // Groups the project columns into six categories under getFormSchemaKey(). STARTDATE and
    // ENDDATE share the date category and are the fields that the save command checks and the date
    // picker pairs.
    return new FormSchema
    (
      getFormSchemaKey(),
      new ArrayList<FieldCategory>
        (Arrays.asList(new FieldCategory[]
        {
          new FieldCategory(R.string.project_details, Arrays.asList(new Field[]
          {
            new Field(Project.KEYWORD, 16, true, true)
          }), null)
        , new FieldCategory(R.string.general, Arrays.asList(new Field[]
          {
            new Field(Project.NUMBER, 0, true, true)
          , new Field(Project.PROJECTOWNER, 0, true, true)
          , new Field(Project.DEPUTY, 0, true, true)
          }), null)
        , new FieldCategory(R.string.project_status, Arrays.asList(new Field[]
          {
            new Field(Project.STATUS, 0, true, true)
          }), null)
        , new FieldCategory(R.string.date_and_time, Arrays.asList(new Field[]
          {
            new Field(Project.STARTDATE, 6, true, true)
          , new Field(Project.ENDDATE, 6, true, true)
          }), null)
        , new FieldCategory(R.string.project_access, Arrays.asList(new Field[]
          {
            new Field(Project.OWNERNAME, 1, false, true)
          }), null)
        , new FieldCategory(R.string.notes, Arrays.asList(new Field[]
          {
            new Field(Project.NOTES2, 1, true, true)
          }), null)
        }))
    );
  }

  @Override
  protected int getNewRecordTitleResId()
  {
    return R.string.new_project;
  }

  @Override
  public void populateViewModeMoreOverflow() {
    // Adds three common items after the base class's overflow items.
    super.populateViewModeMoreOverflow();

    BaseDetailsFragment.MoreOverFlowItemFactory itemFactory = new BaseDetailsFragment.MoreOverFlowItemFactory();
    moreOverflowItems.add(itemFactory.getCommonItem(0));
    moreOverflowItems.add(itemFactory.getCommonItem(1));
    moreOverflowItems.add(itemFactory.getCommonItem(4));
  }

  @Override
  protected String getLoaderText()
  {
    // Shows the send-to-server text while send_data_to_server is set; otherwise the base class's
    // loader text.
    return send_data_to_server ? getString(R.string.send_data_to_server) : super.getLoaderText();
  }

  @Override
  public int getTabIconResourceId()
  {
    return R.drawable.app_projects;
  }
}
