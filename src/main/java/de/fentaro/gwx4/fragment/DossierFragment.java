/*
 * Shows the dossier entries linked to one parent record, named by a parent type and GGUID, as a
 * paged list, and lets the user open an entry, filter by object type and page through server
 * results. Setup data comes from newInstance arguments, saved state and the rebuild bundle.
 * onCreateView then starts one of six cursor loaders, whose URI and selection onCreateLoader
 * builds from the parent type, and processCursor hands each finished cursor to one of two
 * adapters. mAdapter shows plain, paged and cached-filter results, while mAdapter2 shows
 * server-filtered temp results, and each adapter pulls further pages through requestPageLoad.
 * applyFilter either re-queries the local cache at once or first pages in the data the filter
 * needs.
 */
package de.fentaro.gwx4.fragment;

import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import de.fentaro.gwx4.Defect;
import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.DossierCursorAdapter;
import de.fentaro.gwx4.adapter.LazyLoaderCursorAdapter;
import de.fentaro.gwx4.adapter.LazyLoaderListener;
import de.fentaro.gwx4.command.Command;
import de.fentaro.gwx4.command.CommandWithEventLock;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.core.entity.DossierFilterData;
import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.core.entity.ObjectType;
import de.fentaro.gwx4.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx4.dsl.layer.builder.LayerBuilder;
import de.fentaro.gwx4.fragment.dialog.DossierFilterSelectFragment;
import de.fentaro.gwx4.layer.Layer;
import de.fentaro.gwx4.layer.NewEntityLayer;
import de.fentaro.gwx4.provider.ProviderEntity;
import de.fentaro.gwx4.provider.ServerProvider;
import de.fentaro.gwx4.provider.entity.Dossier;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.LinkItem;
import de.fentaro.gwx4.util.Utility;

import java.util.HashMap;
import java.util.Locale;

/**
 * Fragment that acts as loader callback for its own cursors and as the lazy-loading listener for
 * both of its adapters, so paging, loading and list display all meet here.
 */
public class DossierFragment extends FragmentBase implements AdapterView.OnItemClickListener,
        LoaderManager.LoaderCallbacks<Cursor>, LazyLoaderListener {

    /*-
     ********
     * Data *
     ********
     */
    private static FileLogger.Logger logger = FileLogger.getLogger(DossierFragment.class.getSimpleName());

    /**
     * Rebuild-bundle key; when the stored flag is true, a left or rebuilt fragment takes the
     * server-load branch in onCreateView instead of reading the cache.
     */
    public static final String ONSAVE_FORCERELOAD_AT_REOPEN = "forceReloadAtReopen";

    private static String ENTRY_PARENT_TYPE = "parent_type";
    private static String ENTRY_PARENT_GGUID = "parent_gguid";
    /**
     * The filter is stored under a side-specific key chosen by getEntryDossierFilter, so left and
     * right panels keep separate filters even when their values meet in one bundle.
     */
    private static final String ENTRY_DOSSIERFILTER_LEFT = "dossier_filter_left";
    private static final String ENTRY_DOSSIERFILTER_RIGHT = "dossier_filter_right";

    private static final String ARG_LEFT_FRAGMENT = "left_fragment";
    private static final String ARG_SELECTED_GGUID = "selected_gguid";
    private static final String ARG_VISIBLE_PAGE = "visible_page";
    private static final String ARG_SELECTED_POSITION = "selected_position";

    /**
     * Each ID picks a URI and selection in onCreateLoader and a branch in processCursor; the two
     * TEMP IDs feed mAdapter2 and every other ID feeds mAdapter.
     */
    private static final int LOADER_ID_DOSSIER = 4;
    private static final int LOADER_ID_DOSSIER_CACHE = 102;
    private static final int LOADER_ID_DOSSIER_FILTERED = 112;
    private static final int LOADER_ID_DOSSIER_FILTERED_CACHE = 113;
    private static final int LOADER_ID_DOSSIER_TEMP = 114;
    private static final int LOADER_ID_DOSSIER_TEMP_CACHE = 115;

    /**
     * Shared projection for all six loaders; "_id" is the row id column that Android's
     * CursorAdapter needs.
     */
    private static final String[] DOSSIER_LIST_SELECT_COLUMNS = { "_id", Dossier.GGUID1.name,
            Dossier.GGUID2.name, Dossier.OBJECTTYPE1.name, Dossier.OBJECTTYPE2.name, Dossier.GGUID.name,
            Dossier.KEYWORD.name, Dossier.NOTES.name, Dossier.NOTES2.name, Dossier.PLUSINFO.name, Dossier.DOCEXT.name,
            Dossier.SORTDATE.name, Dossier.SERVER_SORT_ORDER.name };

    /**
     * Each non-null value goes into both the arguments bundle and the matching field, so the
     * fields are usable before onCreate, which reads them back from the arguments. A null position
     * leaves its key out, so selectedPosition stays -1, meaning no scroll restore.
     */
    public static DossierFragment newInstance(boolean left, String selectedGguid, String parentType,
            String parentGguid, int visiblePage, Integer position, HashMap<String, DossierFilterData> filter) {
        DossierFragment frag = new DossierFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_LEFT_FRAGMENT, left);
        frag.leftFragment = left;
        if (selectedGguid != null) {
            args.putString(ARG_SELECTED_GGUID, selectedGguid);
            frag.selectedGGUID = selectedGguid;
        }
        if (parentType != null) {
            args.putString(ENTRY_PARENT_TYPE, parentType);
            frag.parentType = parentType;
        }
        if (parentGguid != null) {
            args.putString(ENTRY_PARENT_GGUID, parentGguid);
            frag.parentGGUID = parentGguid;
        }
        args.putInt(ARG_VISIBLE_PAGE, visiblePage);
        frag.visiblePage = visiblePage;
        if (position != null) {
            args.putInt(ARG_SELECTED_POSITION, position);
            frag.selectedPosition = position;
        }
        // A null filter becomes an empty map, so the arguments always carry a filter map and later
        // isEmpty checks need no null test.
        if (filter == null) {
            filter = new HashMap<String, DossierFilterData>();
        }
        args.putSerializable(getEntryDossierFilter(frag.leftFragment), filter);
        frag.filter = filter;
        frag.setArguments(args);
        frag.setActive(true);
        return frag;
    }

    /**
     * Shorter overloads forward to the full factory with null for the position, the filter or
     * both.
     */
    public static DossierFragment newInstance(boolean left, String selectedGguid, String parentType,
            String parentGguid, int visiblePage, HashMap<String, DossierFilterData> filter) {
        return newInstance(left, selectedGguid, parentType, parentGguid, visiblePage, null, filter);
    }

    public static DossierFragment newInstance(boolean left, String selectedGguid, String parentType,
            String parentGguid, int visiblePage) {
        return newInstance(left, selectedGguid, parentType, parentGguid, visiblePage, null, null);
    }

    public static DossierFragment newInstance(boolean left, String selectedGguid, String parentType,
            String parentGguid, int visiblePage, Integer position) {
        return newInstance(left, selectedGguid, parentType, parentGguid, visiblePage, position, null);
    }

    /**
     * Holds cursors from the plain, filtered and cache loaders; mAdapter2 holds only the temp
     * cursors used for server-side filtering.
     */
    private DossierCursorAdapter mAdapter;
    private DossierCursorAdapter mAdapter2;
    private ListView list;
    private boolean leftFragment;
    private String selectedGGUID;
    private String parentType;
    private String parentGGUID;
    private boolean newMode;
    /**
     * One-based number of the last page requested for mAdapter; visiblePage2 plays the same role
     * for mAdapter2.
     */
    private int visiblePage = 1;
    private int selectedPosition = -1;
    /**
     * Set by requestPageLoad and cleared by processCursor when the answering cursor arrives, so
     * the row count goes to checkAndSetIfLoaded once per page request; newPageRequested2 does the
     * same for mAdapter2.
     */
    private boolean newPageRequested;
    private boolean newPageRequested2;
    private int visiblePage2 = 1;
    private HashMap<String, DossierFilterData> filter = new HashMap<String, DossierFilterData>();
    private ImageButton filterBtn;
    private TabController tabController;
    /**
     * Set by the stop button during paged filtering; while true, processCursor drops cursors from
     * LOADER_ID_DOSSIER_FILTERED.
     */
    private boolean filteringCancelled = false;
    private boolean forceReloadAtReopen;
    /**
     * Keeps a recreated view from starting its first load a second time.
     */
    private boolean initialized;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.d("onCreate");

        // Saved state is read first and arguments afterwards, so any value present in the
        // arguments wins; the filter taken from either may be null until the fallback below.
        if (savedInstanceState != null) {
            logger.d("Recovering saved instance state");
            leftFragment = savedInstanceState.getBoolean(ARG_LEFT_FRAGMENT, false);
            selectedGGUID = savedInstanceState.getString(ARG_SELECTED_GGUID);
            parentType = savedInstanceState.getString(ENTRY_PARENT_TYPE);
            parentGGUID = savedInstanceState.getString(ENTRY_PARENT_GGUID);
            visiblePage = savedInstanceState.getInt(ARG_VISIBLE_PAGE);
            if (savedInstanceState.containsKey(ARG_SELECTED_POSITION)) {
                selectedPosition = savedInstanceState.getInt(ARG_SELECTED_POSITION);
            }
            filter = (HashMap<String, DossierFilterData>) savedInstanceState
                    .getSerializable(getEntryDossierFilter(leftFragment));
        }

        if (getArguments() != null) {
            logger.d("Processing arguments");
            leftFragment = getArguments().getBoolean(ARG_LEFT_FRAGMENT, false);
            selectedGGUID = getArguments().getString(ARG_SELECTED_GGUID);
            parentType = getArguments().getString(ENTRY_PARENT_TYPE);
            parentGGUID = getArguments().getString(ENTRY_PARENT_GGUID);
            visiblePage = getArguments().getInt(ARG_VISIBLE_PAGE);
            if (getArguments().containsKey(ARG_SELECTED_POSITION)) {
                selectedPosition = getArguments().getInt(ARG_SELECTED_POSITION);
            }
            filter = (HashMap<String, DossierFilterData>) getArguments().getSerializable(
                    getEntryDossierFilter(leftFragment));
        }

        // From here on filter is never null.
        if (filter == null) {
            filter = new HashMap<String, DossierFilterData>();
        }

        logger.d("Initial parameters - left:" + leftFragment + " selected GGUID:" + selectedGGUID + " parent type:"
                + parentType + " parent GGUID:" + parentGGUID + " page:" + visiblePage + " selectedPosition:"
                + selectedPosition);

        // Both parentGGUID and parentType are dereferenced here, so one of the two sources must
        // supply them. A placeholder parent for an unsaved contact or appointment sets newMode,
        // and then onCreateView builds no adapters and starts no loader.
        if ((parentGGUID.equalsIgnoreCase("NEW_CONTACT_PERSON") || parentGGUID
                .equalsIgnoreCase("NEW_CONTACT_COMPANY"))
                && parentType.equalsIgnoreCase(DossierCursorAdapter.OBJECT_TYPE_ADDRESS)) {
            logger.d("New contact");
            newMode = true;
        }

        if (parentGGUID.equalsIgnoreCase("NEW_APPOINTMENT")
                && parentType.equalsIgnoreCase(DossierCursorAdapter.OBJECT_TYPE_APPOINTMENT)) {
            logger.d("New appointment");
            newMode = true;
        }

        // May be null; onItemClick checks it before opening anything.
        tabController = getParentTabController();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The filter is not written here; it travels in the arguments and the rebuild bundle.
        outState.putString(ARG_SELECTED_GGUID, selectedGGUID);
        outState.putString(ENTRY_PARENT_TYPE, parentType);
        outState.putString(ENTRY_PARENT_GGUID, parentGGUID);
        outState.putBoolean(ARG_LEFT_FRAGMENT, leftFragment);
        outState.putInt(ARG_VISIBLE_PAGE, visiblePage);
        outState.putInt(ARG_SELECTED_POSITION, selectedPosition);

        logger.d("Saving instance state - left:" + leftFragment + " selected GGUID:" + selectedGGUID + " parent type:"
                + parentType + " parent GGUID:" + parentGGUID + " page:" + visiblePage + " selectedPosition:"
                + selectedPosition);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base view is the outer frame; the inflated list layout is added into its
        // fragmentContent container at the end.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        long time = System.currentTimeMillis();

        logger.d("onCreateView");

        View v = inflater.inflate(R.layout.layout_list_narrow, container, false);

        removeDarkenerFrom(v);

        if (isPhone) {
            setupPhoneNavigationBar();
        }

        filterBtn = (ImageButton) v.findViewById(R.id.btnFilter);

        if (isPhone) {
            v.findViewById(R.id.header).setVisibility(View.GONE);
        } else {
            ((TextView) v.findViewById(R.id.textFragmentName)).setText(R.string.dossier);
            ImageButton filterBtn = (ImageButton) v.findViewById(R.id.btnFilter);
            filterBtn.setVisibility(View.VISIBLE);
            // The dialog is bound to whatever DossierFragment the layer currently holds on this
            // fragment's side, not to this object directly.
            filterBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DossierFilterSelectFragment dialog = null;
                    if (leftFragment) {
                        dialog = DossierFilterSelectFragment.newInstance((DossierFragment) getLayer().getLeftPanel());
                    } else {
                        dialog = DossierFilterSelectFragment.newInstance((DossierFragment) getLayer().getRightPanel());
                    }
                    dialog.showDialog(controller, fragmentManager);
                }
            });
        }

        list = (ListView) v.findViewById(R.id.list);
        list.setOnItemClickListener(this);

        // In newMode the list keeps no adapter and nothing is loaded.
        if (!newMode) {
            mAdapter = new DossierCursorAdapter(selectedGGUID, getActivity(), null, parentType, parentGGUID);
            mAdapter.setLazyLoaderListener(this);

            // Built now but attached to the list only when a temp cursor arrives in processCursor.
            mAdapter2 = new DossierCursorAdapter(selectedGGUID, getActivity(), null, parentType, parentGGUID);
            mAdapter2.setLazyLoaderListener(this);

            list.setAdapter(mAdapter);

            // A left or rebuilt fragment without a forced reload reads the local cache, or
            // re-applies a stored filter. Any other fragment loads from the server with the
            // darkener shown, but only when it has a parent GGUID. For example, a new right panel
            // with an empty filter starts LOADER_ID_DOSSIER.
            if (!initialized) {
                if ((leftFragment || recreatedFromLayer) && !forceReloadAtReopen) {
                    if (!filter.isEmpty()) {
                        applyFilter(filter);
                    } else {
                        getLoaderManager().initLoader(LOADER_ID_DOSSIER_CACHE, null, this);
                    }
                } else {
                    if (Utility.isNotEmpty(parentGGUID)) {
                        if (filter.isEmpty()) {
                            getLoaderManager().initLoader(LOADER_ID_DOSSIER, null, this);
                        } else {
                            applyFilter(filter);
                        }
                    }
                    setLoaderWithDarkenerOn(true);
                }
                initialized = true;
            }

            // Keeps the no-data message hidden until the first cursor reports its count.
            setNoDataFound(false);
        }

        // Timing is logged only when this runs on the main thread.
        if (Thread.currentThread().getName().equalsIgnoreCase("main")) {
            logger.d("onCreateView() UI: " + (System.currentTimeMillis() - time) + " ms");
        }

        ((ViewGroup) view.findViewById(R.id.fragmentContent)).addView(v);

        return view;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        long time = System.currentTimeMillis();
        logger.d("onCreateLoader");

        // Maps the parent type to the provider entity that owns its dossier URI. Unmatched types
        // fall back to CONTENT_URI/<dossier type>/<lower-cased parent type>, and both forms end
        // with the parent GGUID.
        ProviderEntity base = null;
        if (parentType.equalsIgnoreCase(DossierCursorAdapter.OBJECT_TYPE_APPOINTMENT)) {
            base = entities.appointment;
        } else if (parentType.equalsIgnoreCase(DossierCursorAdapter.OBJECT_TYPE_ADDRESS)) {
            base = entities.contact;
        } else if (parentType.equalsIgnoreCase(DossierCursorAdapter.OBJECT_TYPE_DOCUMENT)) {
            base = entities.document;
        } else if (parentType.equalsIgnoreCase(DossierCursorAdapter.OBJECT_TYPE_TODO)) {
            base = entities.task;
        } else if (parentType.equalsIgnoreCase(DossierCursorAdapter.OBJECT_TYPE_TASK)) {
            base = entities.job;
        } else if (parentType.equalsIgnoreCase(DossierCursorAdapter.OBJECT_TYPE_PROJECT)) {
            base = entities.project;
        } else if (parentType.equalsIgnoreCase(DossierCursorAdapter.OBJECT_TYPE_GWQUESTIONAIRE)) {
            base = entities.questionaire;
        } else if (parentType.equalsIgnoreCase(DossierCursorAdapter.OBJECT_TYPE_GWOPPORTUNITY)) {
            base = entities.opportunity;
        } else if (parentType.equalsIgnoreCase(DossierCursorAdapter.OBJECT_TYPE_BSVOUCHER)) {
            base = entities.voucher;
        } else if (parentType.equalsIgnoreCase(DossierCursorAdapter.OBJECT_TYPE_GWPHONECALL)) {
            base = entities.phonecall;
        } else if (parentType.equalsIgnoreCase(DossierCursorAdapter.OBJECT_TYPE_EMAILSTORE)) {
            base = entities.email;
        } else if (parentType.equalsIgnoreCase(DossierCursorAdapter.OBJECT_TYPE_HOLIDAY)) {
            base = entities.holiday;
        } else if (parentType.equalsIgnoreCase(DossierCursorAdapter.OBJECT_TYPE_HV_PRODUCT)) {
            base = entities.hvProduct;
        } else if (parentType.equalsIgnoreCase(DossierCursorAdapter.OBJECT_TYPE_HV_REPORT_TEXT)) {
            base = entities.hvReportText;
        } else if (parentType.equalsIgnoreCase(DossierCursorAdapter.OBJECT_TYPE_HV_TRANSACTION_VOLUME)) {
            base = entities.hvTransactionVolume;
        } else if (parentType.equalsIgnoreCase(DossierCursorAdapter.OBJECT_TYPE_HV_SHORTHAND_TEXT)) {
            base = entities.hvShorthandText;
        }

        Uri baseURI;
        if (base != null) {
            baseURI = Uri.withAppendedPath(base.getContentUriForDossier(), parentGGUID);
        } else {
            // Locale.ENGLISH keeps lower-casing independent of the device language, where the
            // default locale could change letters such as I.
            baseURI = Uri.withAppendedPath(
                    Uri.withAppendedPath(Uri.withAppendedPath(ServerProvider.CONTENT_URI, entities.dossier.getDataObjectType()),
                            parentType.toLowerCase(Locale.ENGLISH)), parentGGUID);
        }

        CursorLoader cursorLoader = null;

        // Cache variants append "_cache" to the data object type. Server variants pass the page
        // number as an extra selection argument after the parent GGUID. All sort by
        // SERVER_SORT_ORDER, and an unknown id leaves the loader null.
        switch (id) {
        case LOADER_ID_DOSSIER_CACHE: {
            Uri dossierURI = Uri.withAppendedPath(baseURI, entities.dossier.getDataObjectType() + "_cache");
            cursorLoader = new CursorLoader(getActivity(), dossierURI, DOSSIER_LIST_SELECT_COLUMNS, Dossier.PARENT_GGUID.name
                    + " = ?", new String[] { parentGGUID }, Dossier.SERVER_SORT_ORDER.name + " ASC");
        }
            break;

        case LOADER_ID_DOSSIER: {
            Uri dossierURI = Uri.withAppendedPath(baseURI, entities.dossier.getDataObjectType());
            cursorLoader = new CursorLoader(getActivity(), dossierURI, DOSSIER_LIST_SELECT_COLUMNS, Dossier.PARENT_GGUID.name
                    + " = ?", new String[] { parentGGUID, visiblePage + "" }, Dossier.SERVER_SORT_ORDER.name + " ASC");
        }
            break;

        // Same query as LOADER_ID_DOSSIER; the separate ID only lets processCursor treat these
        // results as steps of paged filtering.
        case LOADER_ID_DOSSIER_FILTERED: {
            Uri dossierURI = Uri.withAppendedPath(baseURI, entities.dossier.getDataObjectType());
            cursorLoader = new CursorLoader(getActivity(), dossierURI, DOSSIER_LIST_SELECT_COLUMNS, Dossier.PARENT_GGUID.name
                    + " = ?", new String[] { parentGGUID, visiblePage + "" }, Dossier.SERVER_SORT_ORDER.name + " ASC");
        }
            break;

        // Filters the cached rows with the object-type clause from createWhereArgs; callers start
        // this loader only with a non-empty filter.
        case LOADER_ID_DOSSIER_FILTERED_CACHE: {
            Uri dossierURI = Uri.withAppendedPath(baseURI, entities.dossier.getDataObjectType() + "_cache");
            cursorLoader = new CursorLoader(getActivity(), dossierURI, DOSSIER_LIST_SELECT_COLUMNS, Dossier.PARENT_GGUID.name
                    + " = ? AND (" + createWhereArgs(filter, parentGGUID) + ")", new String[] { parentGGUID },
                    Dossier.SERVER_SORT_ORDER.name + " ASC");
        }
            break;

        // Temp queries carry the page of mAdapter2 and the comma-joined object types as extra
        // arguments besides the where clause.
        case LOADER_ID_DOSSIER_TEMP: {
            Uri dossierTempURI = Uri.withAppendedPath(baseURI, entities.dossierTemp.getDataObjectType());
            cursorLoader = new CursorLoader(getActivity(), dossierTempURI, DOSSIER_LIST_SELECT_COLUMNS, Dossier.PARENT_GGUID.name
                    + " = ? AND (" + createWhereArgs(filter, parentGGUID) + ")", new String[] { parentGGUID,
                    visiblePage2 + "", // bsdossiertemp page
                    createObjectTypesArg(filter) }, // bsdossier object types
                    Dossier.SERVER_SORT_ORDER.name + " ASC");
        }
            break;

        case LOADER_ID_DOSSIER_TEMP_CACHE: {
            Uri dossierTempURI = Uri.withAppendedPath(baseURI, entities.dossierTemp.getDataObjectType() + "_cache");
            cursorLoader = new CursorLoader(getActivity(), dossierTempURI, DOSSIER_LIST_SELECT_COLUMNS, Dossier.PARENT_GGUID.name
                    + " = ? AND (" + createWhereArgs(filter, parentGGUID) + ")", new String[] { parentGGUID },
                    Dossier.SERVER_SORT_ORDER.name + " ASC");
        }
            break;
        }

        if (Thread.currentThread().getName().equalsIgnoreCase("main")) {
            logger.d("onCreateLoader() UI: " + (System.currentTimeMillis() - time) + " ms");
        }

        return cursorLoader;
    }

    /**
     * ORs one clause per filter entry; a row matches when either linked side has that object type
     * and that side is not the parent itself. For types A and B with parent P the result is
     * ((OBJECTTYPE1 = 'A' AND GGUID1 <> 'P') OR (OBJECTTYPE2 = 'A' AND GGUID2 <> 'P')) OR the same
     * for B. HashMap order varies, but OR makes the order irrelevant.
     */
    private String createWhereArgs(HashMap<String, DossierFilterData> filter, String parentGGUID) {
        String where = "";
        int i = 0;
        for (DossierFilterData fd : filter.values()) {
            where += "((" + Dossier.OBJECTTYPE1.name + " = '" + escapeSql(fd.getObjtype()) + "' AND " + Dossier.GGUID1.name + " <> '"
                    + escapeSql(parentGGUID) + "')" + " OR (" + Dossier.OBJECTTYPE2.name + " = '" + escapeSql(fd.getObjtype()) + "' AND "
                    + Dossier.GGUID2.name + " <> '" + escapeSql(parentGGUID) + "'))";
            // The counter puts " OR " between clauses but not after the last one.
            i++;
            if (i < filter.size()) {
                where += " OR ";
            }
        }
        return where;
    }

    // doubles single quotes so the value stays inside its SQL string literal
    private static String escapeSql(Object value) {
        // String.valueOf turns a null object type into the text "null" before quoting.
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Joins the object types with commas, for example "A,B", in HashMap iteration order; the value
     * is passed as a selection argument rather than pasted into SQL.
     */
    private String createObjectTypesArg(HashMap<String, DossierFilterData> filter) {
        String objtypes = "";
        int i = 0;
        for (DossierFilterData fd : filter.values()) {
            objtypes += fd.getObjtype();
            i++;
            if (i < filter.size()) {
                objtypes += ",";
            }
        }
        return objtypes;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        logger.d("onLoadFinished");

        // A null cursor is only logged here and still passed on to handleLoadFinished.
        if (cursor == null) {
            logger.e("Cursor is null before handleLoadFinished!");
        }

        handleLoadFinished(loader, cursor);
    }

    @Override
    protected void processCursor(int loaderID, Cursor cursor) {
        /*-
         ********************************************************
         * check if cursor is null or error occured (error tag) *
         ********************************************************
         */
        if (cursor == null || (checkError(cursor))) {
            logger.e("onLoadFinished() - cursor is null or error occured!");
            // A null cursor or the "not-found" error code shows the record-missing state, any
            // other error shows the connection error; either way the adapters keep their old
            // cursors.
            if (cursor == null || getErrorCode(cursor).equals("not-found")) {
                setDataRecordNotExistsError(true);
            } else {
                setConnectionError(true);
            }
            setLoaderWithDarkenerOn(false);
            return;
        }

        setConnectionError(false);

        // Cancelled filtered results are dropped after the connection error is cleared, leaving
        // the loader display as the stop button set it.
        if ((loaderID == LOADER_ID_DOSSIER_FILTERED) && filteringCancelled) {
            return;
        }

        setLoaderWithDarkenerOn(false);

        int count = cursor.getCount();

        logger.d("onLoadFinished Id:" + loaderID + " cursor row count:" + count);

        // Only the response to a page request clears the flag and hands the row count to
        // checkAndSetIfLoaded, and only while the adapter is not yet marked loaded.
        if (((loaderID == LOADER_ID_DOSSIER) || (loaderID == LOADER_ID_DOSSIER_FILTERED))
                && (!mAdapter.isLoaded() && newPageRequested)) { // response to newPageRequested
            newPageRequested = false;
            mAdapter.checkAndSetIfLoaded(count);
        }

        if ((loaderID == LOADER_ID_DOSSIER_TEMP) && (!mAdapter2.isLoaded() && newPageRequested2)) { // response to
                                                                                                    // newPageRequested
            newPageRequested2 = false;
            mAdapter2.checkAndSetIfLoaded(count);
        }

        // Drives paged filtering: each filtered page calls applyFilter again, which requests
        // visiblePage + 1 until mAdapter is marked loaded and then switches to the cache query.
        // Starting at page 1, this requests page 2, then page 3, and so on.
        if ((loaderID == LOADER_ID_DOSSIER_FILTERED) && !filteringCancelled) { // response to receiving new page in filtered mode
            applyFilter(filter);
        }

        // Cache results also report their counts, but only until the adapter is marked loaded.
        if (((loaderID == LOADER_ID_DOSSIER_CACHE) || (loaderID == LOADER_ID_DOSSIER_FILTERED_CACHE))
                && !mAdapter.isLoaded()) {
            mAdapter.checkAndSetIfLoaded(count);
        }

        if ((loaderID == LOADER_ID_DOSSIER_TEMP_CACHE) && !mAdapter2.isLoaded()) {
            mAdapter2.checkAndSetIfLoaded(count);
        }

        // An empty cursor shows the no-data message, a non-empty one hides it.
        setNoDataFound(count == 0);

        // Temp cursors switch the list to mAdapter2. Other cursors go to mAdapter, and the list
        // adapter is swapped back only when it differs, because setAdapter resets the list's
        // scroll position.
        if ((loaderID == LOADER_ID_DOSSIER_TEMP_CACHE) || (loaderID == LOADER_ID_DOSSIER_TEMP)) {
            mAdapter2.swapCursor(cursor);
            list.setAdapter(mAdapter2);
        } else {
            mAdapter.swapCursor(cursor);
            if (!list.getAdapter().equals(mAdapter)) {
                list.setAdapter(mAdapter);
            }
        }

        // Posted so the scroll runs after the list has taken the new data; list may be nulled by
        // onDestroyView before the runnable runs.
        if (selectedPosition != -1) {
            list.post(new Runnable() {
                @Override
                public void run() {
                    if (list != null) {
                        list.setSelectionFromTop(selectedPosition, 0);
                    }
                }
            });
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        logger.d("onLoaderReset");

        // Releases the cursor from the same adapter that processCursor gave it to.
        if (loader.getId() == LOADER_ID_DOSSIER_TEMP_CACHE || loader.getId() == LOADER_ID_DOSSIER_TEMP) {
            mAdapter2.swapCursor(null);
        } else {
            mAdapter.swapCursor(null);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicks are ignored while the darkener is shown or the event lock is not granted; every
        // return after the lock is taken frees it again.
        if (hasDarkener() || !controller.getEventLock(2)) {
            return;
        }

        logger.d("onItemClick");

        if (tabController == null) {
            controller.freeEventLock();
            return;
        }

        // The adapter stores a ViewHolder on each row view, and its gguid, type and name drive the
        // navigation below.
        DossierCursorAdapter.ViewHolder holder = (DossierCursorAdapter.ViewHolder) view.getTag();
        selectedGGUID = holder.gguid;
        mAdapter.setSelectedGGUID(selectedGGUID); // selected item
        selectedPosition = position;

        String objectType = holder.dossierType;
        String layerName = holder.name;
        // Passed to the details factory so holiday entries get their own details handling.
        boolean is_holiday = objectType != null && objectType.equalsIgnoreCase(DossierCursorAdapter.OBJECT_TYPE_HOLIDAY) ? true : false;

        if (objectType != null) {
            // In the left panel the top layer is rebuilt in place: the details of the clicked
            // entry go in the middle and a new dossier, with that entry as parent, page 1 and no
            // filter, goes on the right. In the right panel a new layer opens, and this fragment's
            // parent, page, position and right-panel filter are passed along so it can be rebuilt.
            if (leftFragment) {
                // Identifies the tab controller and its current layer position for
                // getDetailsFragment.
                String hash_layer = "_tcHash" + tabController.hashCode() + "_layer" + tabController.getCurrentLayerPosition();
                Layer layer = tabController.getTopLayer();
                FragmentBase dossierDetailsFragment = getDetailsFragment(selectedGGUID, objectType, hash_layer);
                FragmentBase dossierFragment = DossierFragment.newInstance(false, null,
                        objectType.toUpperCase(Locale.ENGLISH), selectedGGUID, 1, -1, null);
                layer.setMiddlePanel(dossierDetailsFragment);
                layer.setRightPanel(dossierFragment);
                layer.replace(false, true, true);

                getLayer().setLayerName(layerName);
            } else {
                Gguid gguid = new Gguid(selectedGGUID);
                Gguid parentGguid = new Gguid(parentGGUID);
                ObjectType gwObjectType = ObjectType.fromString(objectType);

                LayerBuilder.aNewLayer(tabController, context)//
                        .with(gwObjectType)//
                        .with(FragmentFactory.details(gguid, is_holiday))//
                        .with(FragmentFactory.dossier(gguid, parentType, parentGguid, visiblePage, selectedPosition,
                                getDossierFilterFromRightPanel()))//
                        .with(FragmentFactory.dossier(gguid))//
                        .nameOnTablet(layerName)//
                        .build()//
                        .create()//
                        .open();

                if (isPhone) {
                    tabController.requestDrawerClose();
                }
            }
        }
        controller.freeEventLock();
    }

    protected HashMap<String, DossierFilterData> getDossierFilterFromRightPanel() {
        return getLayer().getDossierFilterFromRightPanel();
    }

    @Override
    public void refresh() {
        // Always restarts the unfiltered server loader, whatever filter is set.
        getLoaderManager().restartLoader(LOADER_ID_DOSSIER, null, this);
        setLoaderWithDarkenerOn(true);
    }

    @Override
    public boolean requestPageLoad(LazyLoaderCursorAdapter src, int page) {
        logger.d("Loading page " + page + " ...");
        // For later pages the first visible row is kept so processCursor can scroll back to it;
        // page 1 clears the position.
        selectedPosition = (page > 1) ? list.getFirstVisiblePosition() : -1;
        if (src == mAdapter) {
            newPageRequested = true;
            visiblePage = page;
        }
        if (src == mAdapter2) {
            newPageRequested2 = true;
            visiblePage2 = page;
        }
        LoaderManager loaderManager;
        // getLoaderManager throws IllegalStateException when the fragment is not attached to an
        // activity; returning false tells the adapter no load was started.
        try {
            loaderManager = getLoaderManager();
        } catch (IllegalStateException e) {
            return false;
        }
        // With no filter the plain server loader fetches the page. With a filter, mAdapter2 pages
        // through the temp loader and mAdapter pages through the filtered loader, which also shows
        // a stop button.
        if (filter.isEmpty()) {
            loaderManager.restartLoader(LOADER_ID_DOSSIER, null, this);
            setDarkenerOn(false);
            setLoaderOn(true);
        } else {
            if (src == mAdapter2) {
                loaderManager.restartLoader(LOADER_ID_DOSSIER_TEMP, null, this);
                // On page 1 the darkener set by applyFilter stays on.
                if (page > 1)
                    setDarkenerOn(false);
                setLoaderOn(true);
            } else {
                loaderManager.restartLoader(LOADER_ID_DOSSIER_FILTERED, null, this);
                setLoaderOn(true);
                view.findViewById(R.id.stopProgress).setVisibility(View.VISIBLE);
                // Stopping marks filtering as cancelled, hides the progress and shows the filter
                // result over the pages cached so far.
                view.findViewById(R.id.stopProgress).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.getVisibility() == View.VISIBLE) {
                            setLoaderOn(false);
                            setDarkenerOn(false);
                            v.setVisibility(View.GONE);
                            filteringCancelled = true;
                            getLoaderManager().restartLoader(LOADER_ID_DOSSIER_FILTERED_CACHE, null, DossierFragment.this);
                        }
                    }
                });
            }
        }
        return true;
    }

    @Override
    public Command createNavigationBarLeftCommand() {
        // On phones the left navigation button closes the drawer.
        return new CommandWithEventLock(controller) {
            @Override
            public void executePreventBrowserEvent() {
                tabController.requestDrawerClose();
            }
        };
    }

    @Override
    public String getFragmentTitle() {
        return getString(R.string.dossier);
    }

    @Override
    public String getLeftButtonName() {
        return resources.getString(R.string.close);
    }

    @Override
    public Command createNavigationBarRightCommand() {
        // The right navigation button opens the filter dialog for this fragment.
        return new CommandWithEventLock(controller) {
            @Override
            public void executePreventBrowserEvent() {
                DossierFilterSelectFragment dialog = DossierFilterSelectFragment.newInstance(DossierFragment.this);
                dialog.showDialog(controller, fragmentManager);
            }
        };
    }

    @Override
    public Drawable getRightButtonDrawable() {
        // The toolbar icon shows whether a filter is active.
        return resources.getDrawable(filter.isEmpty() ? R.drawable.toolbar_filter_off : R.drawable.toolbar_filter_on);
    }

    /**
     * Resets the paging state of mAdapter2 so a changed filter reloads the temp results from page
     * 1, and shows the darkener before applying.
     */
    public void applyFilter(HashMap<String, DossierFilterData> filter, boolean first) {
        mAdapter2.unsetLoadedPages();
        mAdapter2.setLastCount(0);
        mAdapter2.setLoaded(false);
        setDarkenerOn(true);
        applyFilter(filter);
    }

    /**
     * Keeps the given map itself as the active filter. With a non-empty filter it either queries
     * the cache at once or first loads the missing pages; with an empty one it shows all cached
     * rows.
     */
    public void applyFilter(HashMap<String, DossierFilterData> filter) {
        this.filter = filter;
        if (isPhone)
            setupPhoneNavigationBar();
        if (!filter.isEmpty()) {
            if (!isPhone) {
                filterBtn.setImageResource(R.drawable.toolbar_filter_on);
            }
            // When every page is already loaded, the filter runs on the cache with no server
            // request.
            if (mAdapter.isLoaded()) { // go to filtered persist cursor without loading database
                getLoaderManager().restartLoader(LOADER_ID_DOSSIER_FILTERED_CACHE, null, this);
            } else { // load every page in it
                // If the server version check passes, filtering uses the temp loader; otherwise
                // pages are fetched one after another.
                if (Utility.checkServerVersion(getActivity(), 14, 0, 4)) { // it has a BSDossier->BSDossierTemp workaround
                    if (mAdapter2.isLoaded()) { // all entity type already loaded
                        setDarkenerOn(false);
                    } else {
                        requestPageLoad(mAdapter2, 1);
                    }
                } else { // old fashion filtering with caching
                    // Clearing the flag lets the filtered-page results in processCursor continue
                    // the paging loop.
                    filteringCancelled = false;
                    requestPageLoad(mAdapter, (visiblePage + 1)); // load the next page; its callback applies the filter again
                }
            }
        } else { // clear filter
            if (!isPhone) {
                filterBtn.setImageResource(R.drawable.toolbar_filter_off);
            }
            // Clearing the filter hides the darkener and shows all cached rows.
            setDarkenerOn(false);
            getLoaderManager().restartLoader(LOADER_ID_DOSSIER_CACHE, null, this);
        }
    }

    /**
     * getActiveFilter and getFilter return the same map that applyFilter and setFilter store.
     */
    public HashMap<String, DossierFilterData> getActiveFilter() {
        return this.filter;
    }

    /**
     * Only stores the map; nothing is reloaded until applyFilter or updateFilter runs.
     */
    public void setFilter(HashMap<String, DossierFilterData> filter) {
        this.filter = filter;
    }

    @Override
    public HashMap<String,DossierFilterData> getFilter() {
        return filter;
    }

    /**
     * Tablet only: re-queries the cache for the current filter and updates the button icon,
     * without loading further pages as applyFilter may.
     */
    public void updateFilter() { // apply filter change on fragment
        if (isPhone)
            return;
        if (!filter.isEmpty()) {
            filterBtn.setImageResource(R.drawable.toolbar_filter_on);
            getLoaderManager().restartLoader(LOADER_ID_DOSSIER_FILTERED_CACHE, null, this);
        } else {
            filterBtn.setImageResource(R.drawable.toolbar_filter_off);
            getLoaderManager().restartLoader(LOADER_ID_DOSSIER_CACHE, null, this);
        }
    }

    @Override
    protected String getLoaderText() {
        return getString(R.string.loading_with_param_singular, getFragmentTitle());
    }

    public String getParentType() {
        return parentType;
    }

    public String getParentGguid() {
        return parentGGUID;
    }

    public int getVisiblePage() {
        return visiblePage;
    }

    @Override
    protected NewEntityLayer getNewEntityLayer(TabController tabController, LinkItem linkTo) {
        // This fragment provides no new-entity layer; any call throws Defect.
        throw new Defect();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        logger.d("onDestroyView() - " + getFragmentTag());
        // Views are dropped with the view; the posted scroll runnable checks list for null for
        // this reason.
        list = null;
        filterBtn = null;
    }

    @Override
    public void onSaveForRebuild(Bundle saveDataForRebuild) {
        super.onSaveForRebuild(saveDataForRebuild);
        // Stored under the side-specific key so onRestoreAtRebuild can find it again.
        saveDataForRebuild.putSerializable(getEntryDossierFilter(leftFragment), filter);
        // selectedGGUID, visible page and position - saved into newInstance arguments
    }

    @Override
    public void onRestoreAtRebuild(Bundle saveDataForRebuild) {
        super.onRestoreAtRebuild(saveDataForRebuild);
        // Restored values are also written into the arguments, because onCreate takes its values
        // from there. The filter and selection keys are read only when present.
        if (saveDataForRebuild.containsKey(getEntryDossierFilter(leftFragment))) {
            filter = (HashMap<String, DossierFilterData>) saveDataForRebuild.getSerializable(getEntryDossierFilter(leftFragment));
            Bundle args = getArguments();
            args.putSerializable(getEntryDossierFilter(leftFragment), filter);
            setArguments(args);
        }
        if (saveDataForRebuild.containsKey("selectedGguid")) {
            selectedGGUID = saveDataForRebuild.getString("selectedGguid");
            Bundle args = getArguments();
            args.putString(ARG_SELECTED_GGUID, selectedGGUID);
            setArguments(args);
        }
        // Decides in onCreateView whether a reopened fragment reloads from the server instead of
        // the cache.
        if (saveDataForRebuild.containsKey(ONSAVE_FORCERELOAD_AT_REOPEN)) {
            forceReloadAtReopen = saveDataForRebuild.getBoolean(ONSAVE_FORCERELOAD_AT_REOPEN);
        }
    }

    /**
     * Left panels use the left key, right panels the right key.
     */
    private static String getEntryDossierFilter(boolean left) {
        return left ? ENTRY_DOSSIERFILTER_LEFT : ENTRY_DOSSIERFILTER_RIGHT;
    }

    @Override
    protected void setNoDataFound(boolean on) {
        checkMessageViews();
        if (on) {
            // Compares the device language's display name, lower-cased, against two names to
            // choose between two no-data strings.
            String lang = Locale.getDefault().getDisplayLanguage().toLowerCase();
            if (lang.equals("magyar") || lang.equals("english"))
                messageTextView.setText(R.string.no_data_found_language_specific); // display text on requested language
            else
                messageTextView.setText(R.string.no_data_found);
            messageView.setVisibility(View.VISIBLE);
        } else {
            messageView.setVisibility(View.GONE);
        }
    }
}
