package de.fentaro.gwx4.fragment.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.XRMApplication;
import de.fentaro.gwx4.adapter.datas.Data;
import de.fentaro.gwx4.adapter.dialog.ListDialogItem;
import de.fentaro.gwx4.adapter.dialog.ListDialogListAdapter;
import de.fentaro.gwx4.interfaces.ListDialogFragmentListener;
import de.fentaro.gwx4.util.FileLogger;

import java.util.ArrayList;

/**
 * This Class is used to implement a simple list dialog. It has to be
 * instantiated with a list of entries to be shown to the user. If an entry is
 * selected by the user this fragment closes and notifies its listener.
 * 
 */
public class ListDialogFragment extends DialogFragmentBase implements AdapterView.OnItemClickListener {
  private static String FRAGMENT_TAG = ListDialogFragment.class.getSimpleName();
  private static FileLogger.Logger logger = FileLogger.getLogger(ListDialogFragment.class.getSimpleName());

  /**
   * Adapter, data and listener are set only by the parameterised constructors and are not saved in
   * arguments. An instance recreated through the default constructor has them all null.
   */
  private ListDialogListAdapter adapter;
  /**
   * Null when the title-based constructor was used; the title then comes only from the given
   * String.
   */
  private Data data;
  /**
   * Flag if a custom Data value can be entered
   */
  private boolean customValueAllowed;

  private ListView list;
  private EditText addCustomValue;
  /**
   * With this flag we decide if the dialog shall contain a clear button.
   */
  private boolean clearable;
  private ListDialogFragmentListener listener;

  /**
   * This String shadows the base class's TextView of the same name, so inside this class
   * dialogTitle means the title text, not the view.
   */
  private String dialogTitle;

  /**
   * Default constructor; use the static newInstance methods instead.
   */
  public ListDialogFragment() {
  }

  /**
   * This constructor is used by our static newInstance, which is supposed to
   * be called instead
   * 
   * @param data
   *          The data to be displayed.
   * @param listener
   *          The listener to be notified.
   * @param clearable
   *          True, if the dialog should contain a clear button.
   */
  public ListDialogFragment(Data data, ListDialogFragmentListener listener, boolean clearable,
      boolean customValueAllowed) {
    super();
    this.data = data;
    this.listener = listener;
    this.clearable = clearable;
    this.customValueAllowed = customValueAllowed;
    this.adapter = new ListDialogListAdapter(XRMApplication.getAppContext(), data, this);
  }

  /**
   * This constructor is used by our static newInstance, which is supposed to
   * be called instead. The set listener will be notified and will find out the
   * selected entry by comparing. This way you can sort the elements
   * differently.
   * 
   * @param datas
   *          The data to be displayed.
   * @param listData
   *          The data of the actual list.
   * @param listener
   *          The listener to be notified.
   * @param clearable
   *          True, if the dialog should contain a clear button.
   */
  public ListDialogFragment(ArrayList<ListDialogItem> datas, Data listData, ListDialogFragmentListener listener,
      boolean clearable, boolean customValueAllowed) {
    super();

    this.data = listData;
    this.listener = listener;
    this.clearable = clearable;
    this.customValueAllowed = customValueAllowed;
    // Sorting is off here so the caller's order is kept; the listener finds the chosen entry by
    // comparing values.
    this.adapter = new ListDialogListAdapter(XRMApplication.getAppContext(), datas, this, false);
  }

  /**
   * This construct creates a list with data to select from, using an
   * alternative dialog title.
   * 
   * @param datas
   *          The data to be displayed.
   * @param title
   *          The title to be used in this dialog.
   * @param listener
   *          The listener to be notified.
   * @param clearable
   *          True, if the dialog should contain a clear button.
   * @param sort
   *          True to sort the datas.
   */
  public ListDialogFragment(ArrayList<ListDialogItem> datas, String title, ListDialogFragmentListener listener,
      boolean clearable, boolean sort, boolean customValueAllowed) {
    super();

    this.dialogTitle = title;
    this.listener = listener;
    this.clearable = clearable;
    this.customValueAllowed = customValueAllowed;
    this.adapter = new ListDialogListAdapter(XRMApplication.getAppContext(), datas, this, sort);
  }

  /**
   * Create a new instance of ListDialogFragment.
   * 
   * @param data
   *          The data to be displayed.
   * @param listener
   *          The listener to be notified.
   * @param clearable
   *          true, to show an 'Clear' entry in the dialog.
   * @param customValueAllowed
   *          true, when the user can use a text field to specify its own
   *          value.
   * @return
   */
  public static ListDialogFragment newInstance(Data data, ListDialogFragmentListener listener, boolean clearable,
      boolean customValueAllowed) {
    ListDialogFragment df = new ListDialogFragment(data, listener, clearable, customValueAllowed);
    df.setFragmentTag(FRAGMENT_TAG);
    return df;
  }

  /**
   * Create a new instance of ListDialogFragment.
   * 
   * @param datas
   *          The data to be used as a list.
   * @param listData
   *          The data to be updated.
   * @param listener
   *          The listener to be notified.
   * @param clearable
   *          true, to show an 'Clear' entry in the dialog.
   * @param customValueAllowed
   *          true, when the user can use a text field to specify its own
   *          value.
   * @return
   */
  public static ListDialogFragment newInstance(ArrayList<ListDialogItem> datas, Data listData,
      ListDialogFragmentListener listener, boolean clearable, boolean customValueAllowed) {
    ListDialogFragment df = new ListDialogFragment(datas, listData, listener, clearable, customValueAllowed);
    df.setFragmentTag(FRAGMENT_TAG);
    return df;
  }

  /**
   * Create a new instance of ListDialogFragment.
   * 
   * @param datas
   *          The data to be used as a list.
   * @param dialogTitle
   *          The dialog's title.
   * @param listener
   *          The listener to be notified.
   * @param clearable
   *          true, to show an 'Clear' entry in the dialog.
   * @param customValueAllowed
   *          true, when the user can use a text field to specify its own
   *          value.
   * @return
   */
  public static ListDialogFragment newInstance(ArrayList<ListDialogItem> datas, String dialogTitle,
      ListDialogFragmentListener listener, boolean clearable, boolean customValueAllowed) {
    // Defaults to sorting the entries.
    return newInstance(datas, dialogTitle, listener, clearable, customValueAllowed, true);
  }

  /**
   * Create a new instance of ListDialogFragment.
   * 
   * @param datas
   *          The data to be used as a list.
   * @param dialogTitle
   *          The dialog's title.
   * @param listener
   *          The listener to be notified.
   * @param clearable
   *          true, to show an 'Clear' entry in the dialog.
   * @param customValueAllowed
   *          true, when the user can use a text field to specify its own
   *          value.
   * @param sortData
   *          true to sort the datas.
   * @return
   */
  public static ListDialogFragment newInstance(ArrayList<ListDialogItem> datas, String dialogTitle,
      ListDialogFragmentListener listener, boolean clearable, boolean customValueAllowed, boolean sortData) {
    // The constructor takes sort before customValueAllowed, the reverse of this method's parameter
    // order, so the arguments are swapped on purpose.
    ListDialogFragment df = new ListDialogFragment(datas, dialogTitle, listener, clearable, sortData,
        customValueAllowed);
    df.setFragmentTag(FRAGMENT_TAG);
    return df;
  }

  public Data getData() {
    return data;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View sv = super.onCreateView(inflater, container, savedInstanceState);
    View v = inflater.inflate(R.layout.dialog_content_list, container, false);

    list = (ListView) v.findViewById(R.id.list);
    addCustomValue = (EditText) v.findViewById(R.id.customValueEditText);

    // Clear reports a null code and a null label to the listener, then closes the dialog.
    if (this.clearable) {
      setClearOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (listener != null) {
            listener.onCloseListDialog(ListDialogFragment.this, null, null);
          }
          // close the dialog
          ListDialogFragment.this.dismiss();
        }
      });
    }
    if (this.customValueAllowed) {
      addCustomValue.setVisibility(View.VISIBLE);
      TextView.OnEditorActionListener enterKeyListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
          // Only IME_ACTION_DONE closes the dialog, but true is returned for every action, so
          // other actions are consumed without effect. An empty field passes "" as both code and
          // label.
          if (i == EditorInfo.IME_ACTION_DONE) {
            String value = addCustomValue.getText().toString();
            // the value is passed both as code and as label
            if (listener != null) {
              listener.onCloseListDialog(ListDialogFragment.this, value, value);
            }
            // close the dialog
            ListDialogFragment.this.dismiss();
          }
          return true;
        }
      };

      addCustomValue.setOnEditorActionListener(enterKeyListener);
    }

    // dismiss() does not trigger onCancel, so the listener hears onCancelListDialog exactly once
    // here. Back and outside touches reach it through onCancel instead.
    setCancelOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null) {
          listener.onCancelListDialog();
        }
        ListDialogFragment.this.dismiss();
      }
    });

    // An explicit title wins over the data's title. If both are missing, the layout's default text
    // stays.
    if (dialogTitle != null) {
      setDialogTitle(dialogTitle);
    } else if (data != null) {
      setDialogTitle(data.getTitle());
    }

    list.setOnItemClickListener(this);
    list.setAdapter(adapter);
    ((ViewGroup) sv.findViewById(R.id.dialogContent_fl)).addView(v);

    return sv;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    // The lock makes a second quick tap get ignored instead of delivering a second result before
    // the dialog closes. If the lock is not obtained, the click does nothing.
    if (controller.getEventLock(2)) {
      try {
        // The position indexes the adapter, so when sorting is on, the sorted order applies.
        ListDialogItem data = (ListDialogItem) adapter.getItem(position);
        if (listener != null) {
          listener.onCloseListDialog(ListDialogFragment.this, data.getCode(), data.getLabel());
        }
        // close the dialog
        ListDialogFragment.this.dismiss();
      } finally {
        // Freed in finally so that a listener exception does not leave the lock held.
        controller.freeEventLock();
      }
    }
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    if (listener != null) {
      listener.onCancelListDialog();
    }
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    logger.d("onDestroyView() - " + getFragmentTag());
    // Unbind all controls
    list = null;
    addCustomValue = null;
  }

}
