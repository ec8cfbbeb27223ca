/*
 * Dialog that lets the user choose which object types a dossier list shows. newInstance keeps a
 * reference to the calling DossierFragment. onCreate builds a fixed list of type entries into an
 * adapter seeded with that fragment's active filter, and onCreateView places the list inside the
 * base dialog frame. Closing the dialog runs onDismiss, which pushes the adapter's selection back
 * to the DossierFragment when the adapter reports a change.
 */
package de.fentaro.gwx4.fragment.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.XRMApplication;
import de.fentaro.gwx4.adapter.DossierCursorAdapter;
import de.fentaro.gwx4.adapter.dialog.DossierFilterDialogListAdapter;
import de.fentaro.gwx4.core.entity.DossierFilterData;
import de.fentaro.gwx4.fragment.DossierFragment;
import de.fentaro.gwx4.util.FileLogger;

import java.util.ArrayList;

public class DossierFilterSelectFragment extends DialogFragmentBase implements AdapterView.OnItemClickListener
{

  /**
   * Passed to setFragmentTag, so DialogFragmentBase.showDialog won't show a second copy while one
   * is registered.
   */
  private static String FRAGMENT_TAG = DossierFilterSelectFragment.class.getSimpleName();
  private static FileLogger.Logger logger = FileLogger.getLogger(DossierFilterSelectFragment.class.getSimpleName());

  private static String ENTRY_SELECTED_ITEMS = "selected_items";

  /**
   * Set directly by newInstance rather than through the arguments bundle. It is read in onCreate
   * and onDismiss and cleared in onDestroyView.
   */
  private DossierFragment dossierFragment;
  Handler refresh = new Handler(Looper.getMainLooper());
  private TextView tv;
  private ListView lv;

  private DossierFilterDialogListAdapter adapter;

  public DossierFilterSelectFragment()
  {
    super();
  }

  /**
   * Creates a new instance of DossierFilterSelectFragment
   *
   * @param dossierFragment
   * @return DossierFilterSelectFragment
   */
  static public DossierFilterSelectFragment newInstance(DossierFragment dossierFragment)
  {

    DossierFilterSelectFragment f = new DossierFilterSelectFragment();

    f.dossierFragment = dossierFragment;

    // The bundle stays empty; the only input, the DossierFragment, travels through the field set
    // above.
    Bundle args = new Bundle();

    f.setArguments(args);
    f.setFragmentTag(FRAGMENT_TAG);
    return f;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    if (savedInstanceState != null)
    {
      logger.d("Saved instance state recovered");
    }
    if (getArguments() != null)
    {

    }

    // The adapter starts from the DossierFragment's current filter, so dossierFragment must be set
    // before onCreate runs, which newInstance ensures.
    adapter = new DossierFilterDialogListAdapter(XRMApplication.getAppContext(), dossierFragment.getActiveFilter(), true, this);
    ArrayList<DossierFilterData> data = new ArrayList<DossierFilterData>();
    // Thirteen fixed entries, each pairing a label, a DossierCursorAdapter object type code and an
    // icon. The first entry stands for showing all types.
    data.add(new DossierFilterData(getString(R.string.show_all), DossierCursorAdapter.OBJECT_TYPE_SHOW_ALL, R.drawable.toolbar_filter_off));
    data.add(new DossierFilterData(getString(R.string.appointments), DossierCursorAdapter.OBJECT_TYPE_APPOINTMENT, R.drawable.objtype_appointment));
    data.add(new DossierFilterData(getString(R.string.contacts), DossierCursorAdapter.OBJECT_TYPE_ADDRESS, R.drawable.objtype_address));
    data.add(new DossierFilterData(getString(R.string.documents), DossierCursorAdapter.OBJECT_TYPE_DOCUMENT, R.drawable.objtype_document));
    data.add(new DossierFilterData(getString(R.string.opportunities), DossierCursorAdapter.OBJECT_TYPE_GWOPPORTUNITY, R.drawable.objtype_opportunity));
    data.add(new DossierFilterData(getString(R.string.tasks), DossierCursorAdapter.OBJECT_TYPE_TODO, R.drawable.objtype_task));
    data.add(new DossierFilterData(getString(R.string.jobs), DossierCursorAdapter.OBJECT_TYPE_TASK, R.drawable.objtype_job));
    data.add(new DossierFilterData(getString(R.string.phonecalls), DossierCursorAdapter.OBJECT_TYPE_GWPHONECALL, R.drawable.objtype_phonecall));
    data.add(new DossierFilterData(getString(R.string.berichte), DossierCursorAdapter.OBJECT_TYPE_GWREPORT, R.drawable.objtype_report));
    data.add(new DossierFilterData(getString(R.string.questionnaires), DossierCursorAdapter.OBJECT_TYPE_GWQUESTIONAIRE, R.drawable.objtype_questionnaire));
    data.add(new DossierFilterData(getString(R.string.projects), DossierCursorAdapter.OBJECT_TYPE_PROJECT, R.drawable.objtype_project));
    data.add(new DossierFilterData(getString(R.string.vouchers), DossierCursorAdapter.OBJECT_TYPE_BSVOUCHER, R.drawable.objtype_voucher));
    data.add(new DossierFilterData(getString(R.string.emails), DossierCursorAdapter.OBJECT_TYPE_EMAILSTORE, R.drawable.objtype_email));
    adapter.setData(data);

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {

    View sv = super.onCreateView(inflater, container, savedInstanceState);
    // Shared content layout that also brings a message view and a progress bar. The progress bar
    // is hidden below because the list is already filled in onCreate.
    View v = inflater.inflate(R.layout.dialog_content_templates, container, false);

    setDialogTitle(this.resources.getString(R.string.select_filter));
    // Accept only dismisses; the filter is applied in onDismiss, so accepting and other ways of
    // closing share one path.
    setAcceptOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        DossierFilterSelectFragment.this.dismiss();
      }
    });

    tv = (TextView) v.findViewById(R.id.textMessage);
    lv = (ListView) v.findViewById(R.id.list);
    v.findViewById(R.id.pbProgress).setVisibility(View.GONE);

    lv.setAdapter(adapter);
    lv.setOnItemClickListener(this);

    ((ViewGroup) sv.findViewById(R.id.dialogContent_fl)).addView(v);

    return sv;
  }

  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {

  }

  @Override
  public void onDismiss(DialogInterface dialog)
  {
    // Filter changes are applied, and the dismissal is passed to the superclass, only while the
    // controller reports the browser running.
    if (this.controller.isBrowserRunning())
    {
      // With getDataChanged, an unchanged selection closes without filtering the dossier again.
      if (adapter.getDataChanged())
      {
        dossierFragment.applyFilter(adapter.getSelectedData(), true);
      }
      super.onDismiss(dialog);
    }
  }

  @Override
  public void onDestroyView()
  {
    super.onDestroyView();
    logger.d("onDestroyView() - " + getFragmentTag());
    // Unbind all controls
    lv = null;
    tv = null;
    // Drops the reference to the calling fragment along with the views.
    dossierFragment = null;
  }

}
