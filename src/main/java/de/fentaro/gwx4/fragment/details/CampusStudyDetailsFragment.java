/*
 * Shows the user's studies in one list. Once the activity is created, it sets up the header,
 * builds the list and adapter, and starts loader 65 on the studies content URI. The resulting
 * cursor goes to the adapter, or marks a connection error when it is null or reports an error. A
 * darkener covers the list until that cursor is processed. The left-panel flag, kept across
 * recreation, decides whether tapping a button row opens a new studies layer or refreshes the
 * right panel of the current layer.
 */
package de.fentaro.gwx4.fragment.details;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import de.fentaro.gwx4.Defect;
import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.datas.Data;
import de.fentaro.gwx4.adapter.typed.CampusCockpitAdapter;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.layer.CampusStudyLayer;
import de.fentaro.gwx4.layer.NewEntityLayer;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.LinkItem;

public class CampusStudyDetailsFragment extends FragmentBase implements AdapterView.OnItemClickListener {

    private static FileLogger.Logger logger = FileLogger.getLogger(CampusStudyDetailsFragment.class.getSimpleName());

    /**
     * Created anew in initList every time the activity is created, so it never outlives the list
     * it is attached to.
     */
    private CampusCockpitAdapter mAdapter;

    private boolean initialized = false;
    private boolean is_loaded = false;
    private boolean leftFragment = false;


    public static CampusStudyDetailsFragment newInstance() {
        return newInstance(false);
    }

    public static CampusStudyDetailsFragment newInstance(boolean isLeft) {
        CampusStudyDetailsFragment fragment = new CampusStudyDetailsFragment();
        fragment.setActive(true);
        // leftFragment is also kept in saved state, so an instance rebuilt by the system
        // keeps its value.
        fragment.leftFragment = isLeft;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        logger.d("onCreateView");
        // Restores the flag after recreation, keeping the current value if the key is missing.
        if (savedInstanceState != null) {
            leftFragment = savedInstanceState.getBoolean("leftFragment", leftFragment);
        }
        // Reset for each new view, so that onActivityCreated attaches the loader again to this
        // view's adapter.
        initialized = false;

        // Details-View
        View v = inflater.inflate(R.layout.fragment_details, container, false);
        initButtons(v);

        // add tab content to view
        ViewGroup group = (ViewGroup) view.findViewById(R.id.fragmentContent);
        group.addView(v);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("leftFragment", leftFragment);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must run after onCreateView, since these steps read the inflated view. The adapter is
        // created before the loader starts, so any cursor has a target.
        setHeaders();
        initList();
        initLoaderIfNeeded();
        setLoaderWithDarkenerOn(true);
    }

    private void setHeaders() {

        if (isPhone) {
            view.findViewById(R.id.details_header).setVisibility(View.GONE);
            setupPhoneNavigationBar();
        } else {
            TextView tv = (TextView) view.findViewById(R.id.textFragmentName);
            tv.setText(getFragmentTitle());
        }
    }

    private void initList() {
        ListView list = (ListView) view.findViewById(R.id.listDetails);
        list.setOnItemClickListener(this);
        createAdapter();
        list.setAdapter(mAdapter);

        View placeHolder = View.inflate(context, R.layout.placeholder_for_listview, null);
        list.addFooterView(placeHolder);
    }


    private void initLoaderIfNeeded() {
        if (!initialized) {
            // The loader is attached once per created view, even if the activity is created again.
            getLoaderManager().initLoader(65, null, this);
            initialized = true;
        }
    }

    private void createAdapter() {
        mAdapter = new CampusCockpitAdapter(getActivity(), null);
        mAdapter.setHasTitle(false);
        mAdapter.setShowInOneBlock(false);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        logger.d("onCreateLoader");

        Loader<Cursor> loader = null;
        Uri URI;

        switch (id) {
            case 65:
                URI = entities.campusStudies.getContentUri();
                // No selection and empty selection arguments, so the provider returns all studies
                // in its default order.
                loader = new CursorLoader(getActivity(), URI, null, null, new String[]{}, null);
                break;
            default:
                return super.onCreateLoader(id, args);
        }
        return loader;
    }

    @Override
    protected void processCursor(int loaderID, Cursor cursor) {

        switch (loaderID) {
            case 65:
                is_loaded = true;
                // Old rows are cleared first, so a failed load leaves an empty list rather than
                // stale data.
                mAdapter.setData(null);
                if (cursor == null || checkError(cursor)) {
                    logger.e("onLoadFinished() - cursor is null or error occured!");
                    // On failure the darkener is turned off directly, because checkHideLoader is
                    // skipped by the break.
                    setConnectionError(true);
                    setLoaderWithDarkenerOn(false);
                    break;
                }
                mAdapter.addStudiesData(cursor);
                // is_loaded was set just above, so this always removes the darkener.
                checkHideLoader();
                break;
            default:
                super.processCursor(loaderID, cursor);
                break;
        }
    }

    private void checkHideLoader() {
        if (is_loaded) setLoaderWithDarkenerOn(false);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        handleLoadFinished(loader, cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        logger.d("onLoaderReset");
        mAdapter.setData(null);
    }

    @Override
    public String getFragmentTitle() {
        if (isDetached()) return null;
        else return resources.getString(R.string.studies);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (!hasDarkener()) {
            // The clicked entry is read from the row view's tag, not from the adapter by position.
            Data data = (Data) view.getTag();
            if (mAdapter.isButton(data)) {
                // Phones and right-hand panels open a new studies layer. A left panel on a tablet
                // refreshes the current layer's right panel.
                if (isPhone || !leftFragment) {
                    new CampusStudyLayer(getParentTabController(), context).create().open();
                } else {
                    getLayer().getRightPanel().refresh();
                }
            }
        }
    }

    @Override
    protected NewEntityLayer getNewEntityLayer(TabController tabController, LinkItem linkTo) {
        // Studies cannot be created from here, so any request for a new-entity layer throws a
        // Defect.
        throw new Defect("Cant create new CampusStudy");
    }

    @Override
    public int getTabIconResourceId() {
        return R.drawable.app_studies;
    }

}
