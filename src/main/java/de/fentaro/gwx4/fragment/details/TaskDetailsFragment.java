/*
 * Shows and edits one task record as a list-based form. onCreateView builds the list, buttons and
 * TaskDetailsAdapter, then starts loader 16 when the form schema is not yet loaded, or loader 19
 * for the task row. processCursor binds the task cursor to the adapter. Saving runs on a
 * background thread that inserts or updates through the content resolver and posts messages 7 and
 * 13 to the UI-thread handler; the handler reports errors, leaves edit mode, reloads and releases
 * the button lock. List, date and participant dialogs write their choices back into the adapter's
 * data items, and selection_in_progress and selected_date stop a second dialog of the same kind
 * from opening.
 */
package de.fentaro.gwx4.fragment.details;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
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

import de.fentaro.gwx4.Product;
import de.fentaro.gwx4.R;
import de.fentaro.gwx4.activity.XRMBrowser;
import de.fentaro.gwx4.adapter.datas.CheckboxData;
import de.fentaro.gwx4.adapter.datas.ColleagueData;
import de.fentaro.gwx4.adapter.datas.Data;
import de.fentaro.gwx4.adapter.datas.DateEditData;
import de.fentaro.gwx4.adapter.datas.ListData;
import de.fentaro.gwx4.adapter.datas.MultipleListData;
import de.fentaro.gwx4.adapter.datas.PriorityEditData;
import de.fentaro.gwx4.adapter.datas.TaskStatusEditData;
import de.fentaro.gwx4.adapter.datas.TitleValueEditData;
import de.fentaro.gwx4.adapter.typed.details.TaskDetailsAdapter;
import de.fentaro.gwx4.command.Command;
import de.fentaro.gwx4.command.CommandClickListener;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.core.entity.ParticipantData;
import de.fentaro.gwx4.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx4.field.Field;
import de.fentaro.gwx4.field.FieldCategory;
import de.fentaro.gwx4.field.FormSchema;
import de.fentaro.gwx4.field.RadioGroupField;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.fragment.dialog.DateTimeSelectorDialogFragment;
import de.fentaro.gwx4.fragment.dialog.ListDialogFragment;
import de.fentaro.gwx4.fragment.dialog.ParticipantDialogFragment;
import de.fentaro.gwx4.interfaces.AlertDialogFragmentListener;
import de.fentaro.gwx4.interfaces.ListDialogFragmentListener;
import de.fentaro.gwx4.interfaces.ParticipantDialogFragmentListener;
import de.fentaro.gwx4.interfaces.TypedAdapterListener;
import de.fentaro.gwx4.layer.Layer;
import de.fentaro.gwx4.provider.ProviderEntity;
import de.fentaro.gwx4.provider.entity.details.Task;
import de.fentaro.gwx4.util.CursorUtility;
import de.fentaro.gwx4.util.DateConverter;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Implements the dialog and adapter listener interfaces itself, so every dialog it opens passes
 * `this` and calls back into this fragment.
 */
public class TaskDetailsFragment extends BaseDetailsFragment implements AlertDialogFragmentListener, AdapterView.OnItemClickListener, TypedAdapterListener, DateTimeSelectorDialogFragment.OnDateSetListener, ListDialogFragmentListener, ParticipantDialogFragmentListener {

  private static FileLogger.Logger logger = FileLogger.getLogger(TaskDetailsFragment.class.getSimpleName());
  
  /**
   * Start as empty strings rather than null; in this class they are only written and read through
   * the accessors at the end.
   */
  private String personInChargeGguid = "";
  private String personInChargeName = "";
  
  /**
   * Receives messages posted through messageToUIThread from the save thread and from onItemClick.
   * Nothing is handled, not even the lock release in the finally blocks, unless
   * controller.isBrowserRunning() is true.
   */
  private BaseDetailsHandler handler = new BaseDetailsHandler() {

    @Override
    public void handleMessage(Message msg) {
      
      if (controller.isBrowserRunning())
      {
        boolean has_error = false;  
        boolean fragmentChanged = false;

        switch (msg.what)
        {
          // Result of a save. The bundle is null after a successful update, carries KEY_OPEN after
          // a successful insert, and carries one of the error flags otherwise.
          case 7: {
            setSendToServerText(false);
  
            try
            {
              Bundle b = msg.getData();
  
              setParallelEditingError(false);
              
              if (b != null)
              {
                // Set by the save thread when an insert fails. It puts KEY_ERROR_CODE 200 only for
                // "timeout" or "connect", so any other failure falls back to 0 and shows the
                // generic "not created" text.
                if (b.containsKey("KEY_CREATING_ERROR") && b.getBoolean("KEY_CREATING_ERROR"))
                {
                  has_error = true;
                  
                  int error_code;
                  
                  if (b.containsKey("KEY_ERROR_CODE"))
                  {
                    error_code = b.getInt("KEY_ERROR_CODE");
                  }
                  else
                  {
                    error_code = 0;
                  }
                  
                  showAlertDialog(getString(R.string.new_task) , 
                      error_code == 200 ? getString(R.string.error_cant_save_no_connection_to_server) : getString(R.string.data_object_not_created));                                        
                }
                else if (b.containsKey("KEY_SAVING_ERROR") && b.getBoolean("KEY_SAVING_ERROR"))
                {
                  // Set when the update did not return 1; the update's return value arrives here
                  // as the code. 200 means no connection, 101 parallel editing, and anything else
                  // shows the generic "not saved" text.
                  has_error = true;
                  
                  int error_code = b.getInt("KEY_ERROR_CODE");
                  
                  showAlertDialog(getString(R.string.task) , 
                      error_code == 200 ? getString(R.string.error_cant_save_no_connection_to_server) :
                      (error_code == 101 ? getString(R.string.server_error_parallel_editing) : getString(R.string.data_object_not_saved)));                                        
                 
                  // Flagging parallel editing makes processCursor skip checkDetailsIsWriteable on
                  // the reload that follows.
                  if (error_code == 101)
                  {
                    setParallelEditingError(true);
                  }
                }
              }
              
              // On success the form leaves edit mode. On error it stays in edit mode so the user's
              // entries remain, and only the overlay is removed.
              if (!has_error)
              {
                setEditMode(false);
                initButtons(view);
              }
              else
              {
                setLoaderWithDarkenerOn(false);
              }

              // Reloads unless a new record failed to be created, because then no stored row
              // exists yet. For example, an existing task that fails with 101 still reloads, so
              // the stored version is fetched again.
              if (!has_error || !newMode)
              {
                try
                {
                  // Reuses loader 19 when it exists and forces a fresh query; otherwise it creates
                  // it. An IllegalStateException from the loader manager is only logged, so
                  // refreshCockpit still runs.
                  Loader<Object> loader = getLoaderManager().getLoader(19);

                  if (loader != null)
                  {
                    loader.forceLoad();
                  }
                  else
                  {
                    getLoaderManager().initLoader(19, null, TaskDetailsFragment.this);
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
              // Releases the button lock that createSaveCommand left held once its thread posted a
              // message. The release is skipped only while still in new mode without an error;
              // case 13 also releases the lock.
              if ((!newMode || has_error) && !fragmentChanged)
              {
                freeButtonLock();
              }
            }
          }
          break;

          // Posted by onItemClick for colleague rows. It opens a participant dialog over the user
          // profile's UGR list and passes the list position, so onOkParticipantDialog can find the
          // row again. Nothing opens without a position or without a list.
          case 10: {

            Bundle b = msg.getData();

            if (b != null && b.containsKey("position"))
            {
              int position = b.getInt("position");

              ArrayList<ParticipantData> participants = controller.getUserProfile().getUgrList();

              if (participants != null)
              {
                ParticipantDialogFragment dialog = ParticipantDialogFragment.newInstance(3, participants, null, 0, false, TaskDetailsFragment.this, position);
                dialog.showDialog(controller, fragmentManager);
              }     
            }   

          }
          break;

          // KEY_OPEN holds the gguid of the record to show; the save thread posts 13 with the
          // gguid of a newly created task. The top layer's details, categories and dossier
          // fragments are reloaded for that gguid, so the new task reopens as a stored record.
          // Case 41 is handled the same way.
          case 13:
          case 41:
          {
            try
            {
              Bundle b = msg.getData();

              if (b != null && b.containsKey("KEY_OPEN"))
              {              
                Gguid gguid = new Gguid(b.getString("KEY_OPEN"));
                
                TabController tabController = getParentTabController();
                
                  FragmentBase.theTopLayerOf(tabController)
                      .reload(FragmentFactory.details(gguid))
                      .reload(FragmentFactory.categories(gguid, hintText, searchExp, -1))
                      .reload(FragmentFactory.dossier(gguid));
              }
            }  
            finally
            {
              if (!fragmentChanged)
              {
                freeButtonLock();
              }
            }
            
          }
          break;

          default: {
            super.handleMessage(msg);
            break;
          }
        }
      }
    }
  };

  /**
   * Only passes the gguid to initFragment; no arguments bundle is set here.
   */
  public static TaskDetailsFragment newInstance(String gguid) {

    TaskDetailsFragment newFragment = new TaskDetailsFragment();
    newFragment.initFragment(gguid);

    return newFragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // super builds the outer view; the details layout inflated below is added to its
    // fragmentContent container just before returning.
    View view = super.onCreateView(inflater, container, savedInstanceState);
    logger.d("onCreateView");
  
    View v = inflater.inflate(R.layout.fragment_details, container, false);
    initButtons(v);

    editButton = (ImageButton)v.findViewById(R.id.btnEdit);                                          
    saveButton = (ImageButton)v.findViewById(R.id.btnEditSave);
    cancelButton = (ImageButton)v.findViewById(R.id.btnEditCancel);
    
    ListView list = (ListView)v.findViewById(R.id.listDetails);
    list.setOnItemClickListener(this);

    // An extra footer row at the end of the list, added before any dossier footer.
    View placeHolder = View.inflate(context, R.layout.placeholder_for_listview, null);
    list.addFooterView(placeHolder);

    crashFixOnKitKatInit(inflater, container, list);
    
    // On phones the header and the edit, save and cancel buttons are hidden. A dossier button in a
    // list footer opens the drawer instead. The footer is kept in a field because setEditMode
    // shows and hides it.
    if (isPhone)
    {
      v.findViewById(R.id.details_header).setVisibility(View.GONE);
      editButton.setVisibility(View.GONE);
      saveButton.setVisibility(View.GONE);
      cancelButton.setVisibility(View.GONE);

      footer = inflater.inflate(R.layout.include_dossier_button, null);   

       TabController tabCtrlr = getParentTabController();

       Button btnOpenDossier = (Button)footer.findViewById(R.id.dossierOpen);      
       btnOpenDossier.setTextColor(resources.getColor(R.color.white));
       btnOpenDossier.setText(R.string.dossier); 
       
       btnOpenDossier.setOnClickListener(new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
          tabCtrlr.requestDrawerOpen();          
        }
      });

      list.addFooterView(footer);
    }
    else
    {
      // hasEditPermission also returns false under the Exchange-connect task licence, which hides
      // the edit button here.
      editButton.setOnClickListener(new CommandClickListener(createEditCommand()));
      editButton.setVisibility(hasEditPermission() ? View.VISIBLE : View.GONE);                                

      saveButton.setOnClickListener(new CommandClickListener(createSaveCommand()));
      cancelButton.setOnClickListener(new CommandClickListener(createCancelCommand()));
    }

    // Created without a cursor; rows appear once processCursor or setEditMode calls setData.
    mAdapter = new TaskDetailsAdapter(getActivity(), getFormSchema(), null);
    mAdapter.setTypedAdapterListener(this);
    ((TaskDetailsAdapter) mAdapter).setCurrentUser(controller.getUserProfile().getDisplayName());
    if (newMode)
    {
      ((TaskDetailsAdapter) mAdapter).setNewMode(true);
    }
    list.setAdapter(mAdapter);

    // Runs once per fragment for a stored record, because initialized stays true when the view is
    // recreated. Loader 19 reads the task directly when the schema is available. Otherwise loader
    // 16 starts, and its cursor goes to the base class through the default branch of
    // processCursor.
    if (!initialized && !newMode)
    {
      // Initialize the loader to load the data
      if (isFormSchemaLoaded())
      {
        getLoaderManager().initLoader(19, null, this);
      }
      else
      {
        getLoaderManager().initLoader(16, null, this);        
      }

      initialized = true;
      setLoaderWithDarkenerOn(true);
    }
    
    // A new record has no row to load. If the schema is ready, message 8 is posted, and the
    // handler passes it to super.handleMessage.
    if (newMode)
    {
      if (isFormSchemaLoaded())
      {
        messageToUIThread(handler, 8, null);
      }
      else
      {
        getLoaderManager().initLoader(16, null, this);        
        setLoaderWithDarkenerOn(true);
      }
    }

    if (isPhone)
    {
      setEditMode(false);
      setupPhoneNavigationBar();
    }

    ((ViewGroup)view.findViewById(R.id.fragmentContent)).addView(v);
    return view;
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {

    Loader<Cursor> loader = null;

    logger.d("onCreateLoader");

    switch (id)
    {
      // Queries the task URI with the gguid appended, and also restricts the selection to that
      // GGUID. Other ids, such as 16, are created by the base class.
      case 19: 
      {
        Uri taskURI = Uri.withAppendedPath(entities.task.getContentUri(), gguid);
        CursorLoader cursorLoader = new CursorLoader(getActivity(), taskURI, null, Task.GGUID.name + " = ?", new String[]{gguid}, null);
        loader = cursorLoader;
        break;
      }
      default:
      {
        loader = super.onCreateLoader(id, args);
        break;
      }
    }

    return loader;
  }

  @Override
  protected void processCursor(int loaderID, Cursor cursor)
  {
    // beforeProcessCursor decides whether the cursor is handled at all.
    if (beforeProcessCursor(loaderID, cursor))
    {
      switch (loaderID)
      {
        case 19:
        {
          // Kept in detailsCursor so setEditMode can bind the same cursor again when the mode
          // changes.
          detailsCursor = cursor;
          is_loaded = true; 

          logCursorData(cursor);
          getHeaderInfo(cursor);

          // A missing GWNOTESFORMAT column reads as 0. Only for format 0 does the adapter also get
          // the result of checking the server version against 13, 0, 8.
          int format = CursorUtility.getInt(cursor, Task.GWNOTESFORMAT.name, 0);

          ((TaskDetailsAdapter)mAdapter).setGWNOTESFORMATIsZero(format == 0 ? true : false);
          if (format == 0)
          {
            ((TaskDetailsAdapter)mAdapter).setIsServerVersionAppropriate(Utility.checkServerVersion(getActivity(), 13, 0, 8));
          }

          mAdapter.setData(cursor);  
          checkHideLoader();

          // Skipped after a parallel-editing error and while the user is editing.
          if (!isParallelEditingError())
          {
            if (!editMode)
            {
              checkDetailsIsWriteable(cursor);
            }
          }
          break;
        }
        default:
        {
          super.processCursor(loaderID,cursor);
          break;
        }
      }
    }
  }   

  /**
   * Removes the overlay only after loader 19 has delivered; processCursor sets is_loaded just
   * before calling this.
   */
  private void checkHideLoader() {

    if (is_loaded)
    {
      setLoaderWithDarkenerOn(false);
    }
  }

  /**
   * Clears the adapter so it holds no reference to the cursor the loader is releasing.
   */
  @Override public void onLoaderReset(Loader<Cursor> loader) { logger.d("onLoaderReset"); mAdapter.setData(null); }

  /**
   * The flag is stored first because setButtons and the adapter read the mode. On tablets without
   * a parent tab controller the method returns early, which also skips refreshing the adapter at
   * the end.
   */
  @Override
  protected void setEditMode(boolean editMode) {

    this.editMode = editMode;

    crashFixOnKitKatOnSetEditMode(editMode);
    setButtons(editMode);
    TabController tc = getParentTabController();

    if (!isPhone)
    {
      if (tc == null)
      {
        return;
      }

      // Under the Exchange-connect task licence the edit button is hidden, and panels and action
      // bar are left untouched.
      if (controller.getUserProfile().isExchangeConnectTaskLicensed())
      {
        editButton.setVisibility(View.GONE);
      }
      else
      {
        try
        {
          // Darkens both side panels of the top layer and hides the action bar while editing. If
          // the layer or activity is missing, the error is only logged and the buttons are still
          // switched.
          Layer layer = tc.getTopLayer();
          layer.getLeftPanel().setForcedDarkener(editMode);
          layer.getRightPanel().setForcedDarkener(editMode);
          ((XRMBrowser)getActivity()).hideActionBar(editMode);
        }
        catch (Exception e)
        {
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
      }
    }
    else
    {      
      // On phones the three buttons stay hidden in both modes; only the dossier footer and the
      // drawer follow the mode.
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

    // Binds detailsCursor again so the adapter rebuilds its rows for the new edit and new-mode
    // state.
    mAdapter.setEditMode(editMode);
    ((TaskDetailsAdapter)mAdapter).setNewMode(newMode);
    mAdapter.setData(detailsCursor);
    mAdapter.notifyDataSetChanged();                
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

    // Only rows whose view tag is ColleagueData react. The list position is routed through handler
    // case 10 rather than opening the dialog here.
    if (view.getTag() != null) {

      Message message = Message.obtain();
      Bundle bundle = new Bundle();

      if (view.getTag() instanceof ColleagueData)
      {
        message.setTarget(handler);
        message.what = 10;
        bundle.putInt("position", pos);

        message.setData(bundle);
  
        if (message.getTarget() != null)
        {
          message.sendToTarget();
        }
      }
    }
  }        

  /**
   * Takes the layer name from the KEYWORD column. On tablets an empty keyword becomes "unknown
   * task"; on phones the name is the generic title from getFragmentTitle. Nothing changes if the
   * cursor has no row.
   */
  private void getHeaderInfo(Cursor cursor)
  {
    // SET TOP TITLE
    TextView mainText = (TextView)view.findViewById(R.id.textFragmentName);
    if (cursor.moveToFirst())
    {
      fragmentTitle = CursorUtility.getString(cursor, Task.KEYWORD.name);

      if (!isPhone)
      {
        if (Utility.isEmpty(fragmentTitle)) {
          fragmentTitle = getString(R.string.unknown_task);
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
   * Only stores the flag; this class does not read it.
   */
  public void setOpenedFromLeft(boolean fromLeft)
  {
    newModeFromLeftPanel = fromLeft;
  }

  /**
   * selection_in_progress is set before a dialog opens and cleared by onCloseListDialog or
   * onCancelListDialog, so taps while a dialog is open do nothing. MultipleListData is tested
   * before ListData, so an item matching both gets the multiple dialog.
   */
  @Override
  public void openListDialogFor(TextView v, int position)
  {
    Object o = mAdapter.getItem(position);

    if (o != null && !selection_in_progress)
    {
      selection_in_progress = true;

      if (o instanceof TaskStatusEditData)
      {
        TaskStatusEditData sd = (TaskStatusEditData)o;
        ListDialogFragment.newInstance(sd, this , false, ((Data)o).getField().isCustomValueAllowed()).showDialog(controller, fragmentManager);
      }
      else if (o instanceof PriorityEditData)
      {
        PriorityEditData pd = (PriorityEditData)o;

        // Priority offers the fixed values A, B and C, each mapped to itself, so code and label
        // are equal.
        ArrayList<String> priorities = new ArrayList<String>();

        priorities.add("A");
        priorities.add("B");
        priorities.add("C");

        ListDialogFragment.newInstance(Utility.toIdenticalMap(priorities), pd, this, false, ((Data)o).getField().isCustomValueAllowed()).showDialog(controller, fragmentManager);                
      }
      else if (o instanceof MultipleListData)
      {
        openMultipleListDialog(v, (MultipleListData)o);
      }
      else if (o instanceof ListData)
      {
        ListDialogFragment.newInstance((ListData)o, this, true, ((Data)o).getField().isCustomValueAllowed()).showDialog(controller, fragmentManager);                
      }
      else if (o instanceof TitleValueEditData)
      {
        TitleValueEditData tved = (TitleValueEditData)o;
        Field field = tved.getField();

        // Only fields of type 9 open a dialog here. The third argument is false for WORKINGPERCENT
        // and true for every other field.
        if (field.getType() == 9)
        {
          ListDialogFragment.newInstance(tved, this, 
              field.getFieldName().equals(Task.WORKINGPERCENT.name) ? false : true,
                  tved.getField().isCustomValueAllowed()).showDialog(controller, fragmentManager);                
        }
      }
    }
  }

  /**
   * Checkbox changes need no handling in this form.
   */
  @Override
  public void onCheckboxChange(CheckboxData cdata, boolean checked)
  {

  }

  /**
   * selected_date guards against a second picker and is cleared on set, clear or cancel. An empty
   * date opens at today 00:00:00.000; selectable dates run from 1 January 1900 to 31 December
   * 2040.
   */
  @Override
  public void openDatePickerDialogFor(DateEditData date) {

    if (selected_date == null)
    {
      selected_date = date;

      Calendar c = Calendar.getInstance();
      c.set(Calendar.HOUR_OF_DAY, 0);
      c.set(Calendar.MINUTE, 0);
      c.set(Calendar.SECOND, 0);
      c.set(Calendar.MILLISECOND, 0);

      DateTimeSelectorDialogFragment newFragment =
          DateTimeSelectorDialogFragment.newInstance(date.getTimeStamp() == 0 ? c.getTimeInMillis() : date.getTimeStamp(),
              (new GregorianCalendar(1900, Calendar.JANUARY, 1).getTimeInMillis()),
              (new GregorianCalendar(2040, Calendar.DECEMBER, 31).getTimeInMillis()), false, false, false, DateTimeSelectorDialogFragment.Show.DATE_AND_TIME);
      newFragment.setOnDateSetListener(this);
      newFragment.showDialog(controller, fragmentManager);
    }
  }

  @Override
  public void onDateSet(long timeMillis) {

    String fn = selected_date.getField().getFieldName();

    // Start and end dates go through the adapter with both field names, so it can adjust the pair
    // together. Any other date field is set and redrawn directly.
    if (fn.equals(Task.START_DT.name) || fn.equals(Task.END_DT.name))
    {
      mAdapter.autoSetDateFieldFrom(fn, Task.START_DT.name, Task.END_DT.name, timeMillis, true, false);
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
    // A timestamp of 0 stands for a cleared date, the same value openDatePickerDialogFor treats as
    // empty.
    onDateSet(0);
  }

  @Override
  public void onCancelDate() {

    selected_date = null;  
  }

  @Override
  public void onCloseListDialog(ListDialogFragment dialog, String code, String label) {

    selection_in_progress = false;

    Data d = dialog.getData();

    // Status is changed by its label through the adapter. Priority stores its label, with null
    // turned into "". Every other list stores the selected code.
    if (d instanceof TaskStatusEditData)
    {
      ((TaskDetailsAdapter)mAdapter).changeStatus(label);
    }
    else if (d instanceof PriorityEditData)
    {
      PriorityEditData pd = (PriorityEditData)d;
      pd.setValue(label == null ? "" : label);
    }
    else
    {
      d.setValue(code);
    }

    mAdapter.notifyDataSetChanged();
  } 

  @Override
  public void onCancelListDialog() {

    selection_in_progress = false;  
  }

  @Override
  public Command createSaveCommand()
  {
    // getButtonLock blocks a second save while one is running. threadStarted makes the finally
    // release the lock on every path that does not start the thread: not in edit mode, offline, or
    // an exception before start.
    return new Command() {

      @Override
      public void execute()
      {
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

                // The adapter's values plus its ETag form the whole payload for both insert and
                // update.
                final ContentValues values = mAdapter.getContentValues();
                values.put(ProviderEntity.ETAG.name, mAdapter.getETag());
                
                // A duration is written only when both date keys are present, which makes the
                // inner containsKey checks always true. An empty date leaves its millis at 0.
                // Seconds and milliseconds are cut, so 09:00 to 10:30 gives 0 and 5,400,000 ms
                // apart.
                if (values.containsKey(Task.START_DT.name) && values.containsKey(Task.END_DT.name))
                {
                  long fromMillis = 0;
                  long toMillis = 0;

                  Calendar from = null;
                  Calendar to = null;

                  if (values.containsKey(Task.START_DT.name))
                  {
                    String date = values.getAsString(Task.START_DT.name);

                    if (date != null && !date.equals(""))
                    {
                      from = DateConverter.getCalendarFromString(date, false);
                      from.set(Calendar.SECOND, 0);
                      from.set(Calendar.MILLISECOND, 0);
                    }                
                  }

                  if (values.containsKey(Task.END_DT.name))
                  {
                    String date = values.getAsString(Task.END_DT.name);

                    if (date != null && !date.equals(""))
                    {
                      to = DateConverter.getCalendarFromString(date, false);
                      to.set(Calendar.SECOND, 0);
                      to.set(Calendar.MILLISECOND, 0);
                    }                
                  }

                  if (from != null)
                  {
                    fromMillis = from.getTimeInMillis();          
                  }

                  if (to != null)
                  {
                    toMillis = to.getTimeInMillis();          
                  }

                  putDuration(values, fromMillis, toMillis);
                }
                
                // The overlay is shown before the thread starts, so it is already up when a result
                // message arrives.
                setLoaderWithDarkenerOn(true);

                new Thread()
                {
                  public void run() {

                    // If the thread throws before posting a message, handlerCalled stays false and
                    // the finally releases the lock, since no handler case will.
                    boolean handlerCalled = false;
                    
                    try
                    {
                      Bundle msg = null;

                      if (newMode)
                      {
                        // A null URI, or one under the errorLog content path, counts as a failed
                        // insert.
                        Uri newTaskUri = contentResolver.insert(entities.task.getContentUri(), values);

                        if ((newTaskUri != null) && !newTaskUri.getPath().startsWith(entities.errorLog.getContentUri().getPath()))
                        {
                          // newMode and gguid are set here, off the UI thread, before messages 13
                          // and 7 reach the handler. The gguid is the last path segment, so
                          // ".../task/ABC" yields "ABC".
                          newMode = false;

                          // gguid of the created task is the last path segment
                          String uri = newTaskUri.toString();
                          gguid = uri.substring(uri.lastIndexOf('/') + 1);

                          doImplicitLinking();

                          msg = new Bundle();
                          msg.putString("KEY_OPEN", gguid);
                          messageToUIThread(handler, 13, msg);
                          handlerCalled = true;
                        }
                        else
                        {
                          msg = new Bundle();
                          msg.putBoolean("KEY_CREATING_ERROR", true);

                          if (newTaskUri != null)
                          {
                            // getInsertErrorCode reads the error from the returned URI. Only
                            // "timeout" and "connect" are mapped to 200; the handler shows that as
                            // no connection.
                            String error_code = getInsertErrorCode(newTaskUri);

                            logger.e("INSERT ERROR CODE: " + error_code);

                            if (error_code.equals("timeout") || error_code.equals("connect"))
                            {
                              msg.putInt("KEY_ERROR_CODE", 200);
                            }
                          }
                        }
                      }
                      else
                      {                     
                        // Adds the record's GGUID to the values. Any row count other than 1 is
                        // treated as failure and passed on as KEY_ERROR_CODE.
                        values.put(Task.GGUID.name, gguid);
                        int error_code = contentResolver.update(Uri.withAppendedPath(entities.task.getContentUri(), gguid), values, null, null);

                        if (error_code != 1)
                        {
                          msg = new Bundle();
                          msg.putBoolean("KEY_SAVING_ERROR", true);
                          msg.putInt("KEY_ERROR_CODE", error_code);
                        }
                      }

                      // After a successful update msg is still null, so case 7 sees no error keys.
                      // After a successful insert this posts message 7 as well, after message 13.
                      messageToUIThread(handler, 7, msg);                    
                      handlerCalled = true;
                    }
                    finally
                    {
                      if (!handlerCalled)
                      {
                        freeButtonLock();
                      }
                    }
                  };
                }.start();
                
                // Switches the overlay text that getLoaderText shows to "sending data to server";
                // case 7 resets it.
                setSendToServerText(true);                
                threadStarted = true;
              }
              else
              {
                showNoConnectionAlertDialog();
              }
            }
          }
          finally
          {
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
  public String getFragmentTitle ()
  {
    String s = null;

    try
    {
      // getString throws IllegalStateException when the fragment is not attached; null is returned
      // in that case.
      s = getString(newMode ? R.string.new_task : R.string.task);
    }
    catch (IllegalStateException e)
    {

    }
    return s;

  }
  
  @Override
  public boolean hasEditPermission()
  {
    // Editing is refused under the Exchange-connect task licence, even if the base class allows
    // it.
    return super.hasEditPermission() && !controller.getUserProfile().isExchangeConnectTaskLicensed() ;
  }
  
  @Override
  protected ProviderEntity getProviderEntity() {
    return entities.task;
  }

  @Override
  protected FormSchema instantiateFormSchema()
  {               
    // Category order here is the order of the form. With HAS_WORKINGSTATUS the status category
    // also holds working status and comment. Without HAS_NOTES_FIELD an empty category with title
    // id -1 takes the keywords slot. The edit permission is a radio group fed by two string
    // arrays.
    return new FormSchema(getFormSchemaKey(),           
        new ArrayList<FieldCategory>(Arrays.asList(

                new FieldCategory( R.string.task_details, 
                    Arrays.asList(new Field(ProviderEntity.KEYWORD, 16, true, true)), null),

                     Product.HAS_WORKINGSTATUS
                      ? new FieldCategory(R.string.status,
                          Arrays.asList(new Field(Task.WORKINGSTATUS, 0, true, true),
                                        new Field(Task.WORKINGCOMMENT, 0, true, true),
                                        new Field(Task.WORKINGPERCENT, 18, true, true),
                                        new Field(Task.PRIORITY, 0, true, true)
                                        ), null)                      
                      : new FieldCategory(R.string.status, 
                          Arrays.asList(new Field(Task.WORKINGPERCENT, 18, true, true),
                      new Field(Task.PRIORITY, 0, true, true)
                                        ), null),
                                        
                new FieldCategory(R.string.date_and_time, 
                    Arrays.asList(new Field(Task.START_DT, 5, true, true), 
                        new Field(Task.END_DT, 5, true, true)), null),
                        
               Product.HAS_NOTES_FIELD ?
                new FieldCategory(R.string.keywords, 
                    Arrays.asList(new Field(Task.NOTES, 1, true, true)), null) 
                    : new FieldCategory(-1, Arrays.asList(new Field[0]), null),
               
                new FieldCategory( R.string.permission, 
                    Arrays.asList(new Field[]{new RadioGroupField(Task.FOREIGNEDITPERMISSION.name, true, 
                        true, 
                        R.array.permissions_full_rights_and_private_array, 
                        R.array.permissions_full_rights_and_private_strings_array)}), null), 
                      
                new FieldCategory(R.string.notes, 
                    Arrays.asList(new Field(Task.NOTES2, 1, true, true)), null) 
              )
           )
        );
  }

  @Override
  protected int getNewRecordTitleResId()
  {
    return R.string.new_task;
  }

  @Override
  protected String getLoaderText() { return send_data_to_server ? getString(R.string.send_data_to_server) : super.getLoaderText(); }

  @Override
  public int getTabIconResourceId() {
    return R.drawable.app_tasks;
  }


  @Override
  public void onOkParticipantDialog(ArrayList<ParticipantData> selected, int position) {

    // Only the first selected participant's heading is written into the colleague row at the given
    // position. An empty or null selection leaves the value unchanged.
    if (selected != null && !selected.isEmpty())
    {
      ParticipantData sp = selected.iterator().next();

      String fullname = sp.getHeading();

      ColleagueData old = (ColleagueData)mAdapter.getItem(position);
      old.setValue(fullname);

      mAdapter.notifyDataSetChanged();
    }
  }

  @Override public void onDismissParticipantDialog() { }

  /**
   * Simple holders; set and read only through these accessors.
   */
  public void setPersonInCharge(String gguid, String name) { this.personInChargeGguid = gguid; this.personInChargeName = name; }
  public String getPersonInChargeGguid() { return personInChargeGguid; }
  public String getPersonInChargeName() { return personInChargeName; }
}
