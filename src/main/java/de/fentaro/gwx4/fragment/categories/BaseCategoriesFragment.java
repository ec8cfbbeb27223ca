/*
 * Shows one object type as a list that starts with a "last opened" section followed by its saved
 * categories, and switches to a paged list of search results whenever a search expression is set.
 * Display state travels through the arguments bundle built by initFragment, is read back in
 * onCreate, and is saved again through onSaveInstanceState and onSaveForRebuild. onCreateView
 * wires the views and two adapters and starts loaders. processCursor then sends each loaded cursor
 * by loader id into either the merged categories cursor or the search adapter. Clicks either
 * reload fragments in the current layer or open a new layer through the TabController, depending
 * on the panel count of the top layer.
 */
package de.fentaro.gwx4.fragment.categories;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.UserProfile;
import de.fentaro.gwx4.adapter.BaseListViewHolder;
import de.fentaro.gwx4.adapter.CursorAdapterBase;
import de.fentaro.gwx4.adapter.LazyLoaderCursorAdapter;
import de.fentaro.gwx4.adapter.LazyLoaderListener;
import de.fentaro.gwx4.adapter.categories.CategoriesCursorAdapter;
import de.fentaro.gwx4.adapter.category.CategoryCursorAdapter;
import de.fentaro.gwx4.command.Command;
import de.fentaro.gwx4.command.CommandClickListener;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.core.entity.GguidOrAll;
import de.fentaro.gwx4.core.entity.ObjectType;
import de.fentaro.gwx4.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx4.dsl.layer.builder.LayerBuilder;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.layer.CategoryLayerParameter;
import de.fentaro.gwx4.layer.Layer;
import de.fentaro.gwx4.layer.SearchLayerParameter;
import de.fentaro.gwx4.notifier.Notifiable;
import de.fentaro.gwx4.provider.entity.Dossier;
import de.fentaro.gwx4.provider.entity.category.BaseCategoryEntity;
import de.fentaro.gwx4.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx4.provider.entity.lastfive.BaseLastFiveEntity;
import de.fentaro.gwx4.provider.entity.search.BaseSearchEntity;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.SpecialOnClickListener;
import de.fentaro.gwx4.util.Utility;

import java.util.Locale;

import roboguice.inject.InjectView;

/**
 * Serves as the item-click listener for the list, the lazy-loader listener that receives page
 * requests from the search adapter, and a Notifiable subscriber whose deliver() receives hint-text
 * updates from the user profile.
 */
public class BaseCategoriesFragment extends FragmentBase implements AdapterView.OnItemClickListener, LazyLoaderListener, Notifiable {

    /**
     * These keys belong to the rebuild bundle of onSaveForRebuild and onRestoreAtRebuild and are
     * distinct from the argument keys such as "search_expression". ONSAVE_SEARCHEXP is also handed
     * to SaveSearchexpToLayerCommand so that every layer of the tab stores the expression.
     */
    private static final String ONSAVE_SEARCHEXP = "searchExp_Categories";
    private static final String ONSAVE_SELECTEDVIEWID = "selectedViewId_Categories";
    private static final String ONSAVE_SELECTEDPOSITION = "selectedPosition_Categories";

    /**
     * Must be non-null before onCreateView, because the entity, adapter, title, icon and
     * permission lookups all delegate to it. newInstance sets it directly, and onCreate restores
     * it from the "ENTRY_GW_OBJECTTYPE" argument.
     */
    protected ObjectType gwObjectType;

    private static FileLogger.Logger logger = FileLogger.getLogger(BaseCategoriesFragment.class.getSimpleName());

    /**
     * An empty value selects the categories adapter and loaders 21, 107 and 17, while a non-empty
     * value selects the search adapter and loaders 20 and 110. With the hasToEmpty form of
     * initFragment the "search_expression" key is absent, so onCreate sets this to null.
     */
    public String searchExp = "";

    protected ListView list;

    public String hintText = "";

    public String viewID = null;

    public InputMethodManager inputMethodManager;

    protected EditText search;
    /**
     * onCreateView overwrites the injected buttons. It looks them up in either the phone header or
     * the wide tablet layout.
     */
    @InjectView(R.id.header_search_btn)
    protected ImageButton searchBtn;
    protected ImageButton clearBtn;
    @InjectView(R.id.btnNew)
    protected ImageButton newBtn;

    /**
     * Supplies the search-field titles used as hint text. Its hintTextSubscribtions list holds
     * this fragment from onCreateView until onDestroyView.
     */
    @Inject
    private UserProfile userProfile;

    /**
     * Identifies the highlighted view or record. If it is still null in onCreateView, it is parsed
     * from selectedItem. The click handlers replace it whenever they reload the current layer
     * instead of opening a new one.
     */
    private GguidOrAll selectedViewID;
    private String selectedItem;
    private CategoriesCursorAdapter adapter;
    private CategoryCursorAdapter searchAdapter;
    /**
     * Only a left fragment saves its search expression to all layers, and only a left fragment may
     * reload its own layer on a click rather than opening a new layer.
     */
    private boolean leftFragment;

    /**
     * onCreate resets this flag and the first onCreateView sets it. Recreating the view without a
     * new onCreate therefore builds no new separator cursors and starts no loaders.
     */
    private boolean initialized;

    /**
     * The object type is assigned before initFragment runs, because initFragment reads it back
     * through getGwObjectType(), which returns this same field.
     */
    public static BaseCategoriesFragment newInstance(boolean leftFragment, GguidOrAll selectedViewId, String hintText,
                                                     String searchExp, String selectedGGUID, int selectedPosition,
                                                     ObjectType gwObjectType) {
        BaseCategoriesFragment newFragment = new BaseCategoriesFragment();
        newFragment.gwObjectType = gwObjectType;
        newFragment.initFragment(leftFragment, selectedViewId, hintText, searchExp, selectedGGUID, selectedPosition);

        return newFragment;
    }

    /**
     * Arguments are set only when hasToEmpty is true. Otherwise the fragment has no arguments, and
     * onCreate falls back to savedInstanceState, which is null on first creation, so every field
     * keeps its default.
     */
    public static BaseCategoriesFragment newInstance(boolean leftFragment, boolean hasToEmpty, ObjectType gwObjectType) {
        BaseCategoriesFragment newFragment = new BaseCategoriesFragment();
        newFragment.gwObjectType = gwObjectType;
        if (hasToEmpty) {
            newFragment.initFragment(leftFragment, hasToEmpty);
        }
        return newFragment;
    }

    /**
     * Null values are left out of the bundle, except the search expression, which is stored as "".
     * This way onCreate always reads a non-null expression for this form. A selectedPosition of -1
     * means there is no row to scroll to, because processCursor only scrolls when the value
     * differs from -1.
     */
    protected void initFragment(boolean leftFragment, GguidOrAll selectedViewId, String hintText, String searchExp,
                                String selectedGGUID, int selectedPosition) {
        logger.d("initFragment - selectedViewId:"
                + (selectedViewId == null ? selectedViewId : selectedViewId.toDebugString()));

        // getGwObjectType() returns the field itself, so this line keeps whatever newInstance
        // assigned.
        gwObjectType = getGwObjectType();
        // Supply index input as an argument.
        Bundle args = new Bundle();

        if (selectedViewId != null) {
            args.putSerializable("selected_viewid", selectedViewId);
        }

        if (hintText != null) {
            args.putString("hint_text", hintText);
        }

        if (searchExp != null) {
            args.putString("search_expression", searchExp);
        } else {
            args.putString("search_expression", "");
        }

        if (selectedGGUID != null) {
            args.putString("selected_gguid", selectedGGUID);
        }

        args.putBoolean("left_fragment", leftFragment);
        args.putInt("selected_position", selectedPosition);
        args.putSerializable("ENTRY_GW_OBJECTTYPE", gwObjectType);

        setArguments(args);
        setActive(true);
    }

    /**
     * Stores only the side flag, hasToEmpty and the object type. Without a search expression or
     * selection, onCreateView skips its initial loader start and the list stays empty until a
     * search runs.
     */
    protected void initFragment(boolean leftFragment, boolean hasToEmpty) {
        logger.d("initFragment - hasToEmpty:" + hasToEmpty);

        gwObjectType = getGwObjectType();
        // Supply index input as an argument.
        Bundle args = new Bundle();

        args.putBoolean("left_fragment", leftFragment);
        args.putBoolean("hasToEmpty", hasToEmpty);
        args.putSerializable("ENTRY_GW_OBJECTTYPE", gwObjectType);

        setArguments(args);
        setActive(true);
    }

    /**
     * Resets paging to page 1 and clears the pages the search adapter has marked as loaded. It
     * then reloads from the server rather than the cache: loader 20 when searchExp is non-empty,
     * otherwise loaders 21 and 17.
     */
    @Override
    public void refresh() {
        visiblePage = 1;
        searchAdapter.setLoaded(false);
        searchAdapter.unsetLoadedPages();
        startNotCachedLoaders();
    }

    public BaseCategoriesFragment() {
        // Empty constructor required for fragment re-instantiation.
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        logger.d("onCreate");
        initialized = false;
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        Bundle bundle = getArguments();

        // Arguments take priority, and saved state is read only when no arguments were set. Both
        // sources use the same keys, because onSaveInstanceState writes exactly what initFragment
        // stores.
        if (bundle == null) {
            bundle = savedInstanceState;
        }

        if (bundle != null) {
            leftFragment = bundle.getBoolean("left_fragment", false);
            selectedViewID = (GguidOrAll) bundle.getSerializable("selected_viewid");
            hintText = bundle.getString("hint_text");
            searchExp = bundle.getString("search_expression");
            selectedItem = bundle.getString("selected_gguid");
            // Bundle.getInt returns 0 for a missing key. Arguments from the hasToEmpty form
            // therefore give selectedPosition 0, not -1.
            selectedPosition = bundle.getInt("selected_position");
            hasToEmpty = bundle.getBoolean("hasToEmpty");
            gwObjectType = (ObjectType) bundle.getSerializable("ENTRY_GW_OBJECTTYPE");
        }

        logger.d("Initial parameters - left:" + leftFragment + " selected viewID:"
                + (selectedViewID == null ? selectedViewID : selectedViewID.toDebugString()) + " search expression:"
                + searchExp);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the same keys that initFragment puts into the arguments, so onCreate can restore
        // from either bundle with one code path.
        super.onSaveInstanceState(outState);
        outState.putBoolean("left_fragment", leftFragment);
        outState.putSerializable("selected_viewid", selectedViewID);
        outState.putString("hint_text", hintText);
        outState.putString("search_expression", searchExp);
        outState.putString("selected_gguid", selectedItem);
        outState.putInt("selected_position", selectedPosition);
        outState.putBoolean("hasToEmpty", hasToEmpty);
        outState.putSerializable("ENTRY_GW_OBJECTTYPE", gwObjectType);

        logger.d("Saving instance state - left:" + leftFragment + " selected viewID:"
                + (selectedViewID == null ? selectedViewID : selectedViewID.toDebugString()) + " search expression:"
                + searchExp);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // This is called when the Activity's onCreate() has finished.
        super.onActivityCreated(savedInstanceState);

        logger.d("onActivityCreated");

        if (savedInstanceState != null) {
            logger.d("Saved instance state is not null");
        }
    }

    /**
     * The three entity helpers all come from the details entity of gwObjectType. They provide the
     * content URIs for the category loaders (17 and 107), the search loaders (20 and 110) and the
     * last-five loader (21).
     */
    private BaseCategoryEntity getCategoryEntity() {
        return getDetailsEntity().getCategoryForDetails();
    }

    private BaseSearchEntity getSearchEntity() {
        return getDetailsEntity().getSearchForDetails();
    }

    private BaseLastFiveEntity getLastFiveEntity() {
        return getDetailsEntity().getLastFiveForDetails();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class returns a wrapper view. The inflated list layout is added to the
        // wrapper's fragmentContent container at the end, and the wrapper is what gets returned.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        logger.d("onCreateView");

        View v;

        if (savedInstanceState != null) {
            logger.d("Saved instance state is not null");
        }

        v = inflater.inflate(R.layout.layout_list_wide_search, container, false);
        // reference elements and set item properties for the phone version
        if (isPhone) {
            View header = v.findViewById(R.id.header);
            search = (EditText) header.findViewById(R.id.header_search);
            searchBtn = (ImageButton) header.findViewById(R.id.header_search_btn);
            clearBtn = (ImageButton) header.findViewById(R.id.header_clear_btn);

            search.setVisibility(View.VISIBLE);
            searchBtn.setVisibility(View.VISIBLE);
            clearBtn.setVisibility(View.VISIBLE);

            // hide the items not required on the toolbar for phones
            v.findViewById(R.id.search_rl).setVisibility(View.GONE);
            // The separate search row and its placeholder are hidden because the phone header
            // already carries the search field.
            v.findViewById(R.id.search_placeholder).setVisibility(View.GONE);

            if (isPhone) {
                setupPhoneNavigationBar();
            }
        } else {
            search = (EditText) v.findViewById(R.id.search);
            searchBtn = (ImageButton) v.findViewById(R.id.search_btn);
            clearBtn = (ImageButton) v.findViewById(R.id.clear_btn);
            newBtn = (ImageButton) v.findViewById(R.id.btnNew);
            TextView tv = (TextView) v.findViewById(R.id.textFragmentName);
            // Whether the new button appears is decided by the object type, which is given the
            // controller.
            if (canCreateNewEntity()) {
                newBtn.setVisibility(View.VISIBLE);
                newBtn.setOnClickListener(new CommandClickListener(createNewButtonCommand()));
            } else {
                newBtn.setVisibility(View.GONE);
            }

            tv.setText(getFragmentTitle());
        }

        // This is the hint from the arguments. deliver() may later replace it with the user
        // profile's title.
        if (Utility.isNotEmpty(hintText)) {
            search.setHint(hintText);
        }

        list = (ListView) v.findViewById(R.id.list);
        list.setOnItemClickListener(this);
        // Both adapters are created again for every view. The categories adapter shows the
        // last-five and category rows, while the search adapter shows paged results and asks this
        // fragment for more pages.
        adapter = instantiateCategoriesAdapter();
        adapter.setActive(active);
        searchAdapter = instantiateSearchAdapter();
        searchAdapter.setActive(active);

        // register this fragment as listener for lazy loading requests inside
        // search result adapter
        searchAdapter.setLazyLoaderListener(this);

        // If no view id was passed, the gguid string from the arguments is tried instead. When
        // both are null, no row is highlighted.
        if (selectedViewID == null)
            selectedViewID = GguidOrAll.fromString(selectedItem);

        if (selectedViewID != null) {
            // The highlight is set on both adapters because either one may end up attached to the
            // list.
            adapter.setSelectedGGUID(selectedViewID.idAsText());
            searchAdapter.setSelectedGGUID(selectedViewID.idAsText());
        }

        // The categories adapter is attached first even when searchExp is set. processCursor
        // switches to the search adapter once search results arrive.
        list.setAdapter(adapter);
        list.setVisibility(View.VISIBLE);

        search.setText(searchExp);

        // Loaders start only on the first view of this instance and never in empty mode.
        if (!initialized && !hasToEmpty) {

            // Each separator cursor holds one row. Its SEPARATOR value is the same
            // "adapter_separator" string that onItemClick treats as a separator and ignores.
            String[] columns1 = { "_id", "SEPARATOR", "LABEL" };
            String[] values1 = { "1", "adapter_separator", getString(R.string.last_opened) };
            String[] values2 = { "1", "adapter_separator", getString(R.string.categories) };

            // separator rows placed above the last opened entries and the categories
            label1 = new MatrixCursor(columns1);
            label1.addRow(values1);
            label2 = new MatrixCursor(columns1);
            label2.addRow(values2);

            // if nothing is selected, the list is loaded from the server,
            // otherwise it is loaded from cache
            if (selectedViewID == null && selectedItem == null && !recreatedFromLayer) {
                startNotCachedLoaders();
            } else {
                startCachedLoaders();
            }

            initialized = true;
        }

        search.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acting only on ACTION_DOWN stops one key press from searching twice. The search
                // runs only when the controller grants the event lock, which is freed right
                // afterwards. Returning false lets the EditText keep handling the key.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_SEARCH:
                            if (controller.getEventLock(2)) {
                                doSearch();
                                controller.freeEventLock();
                            }
                            break;
                    }
                }
                return false;
            }
        });

        // Unlike the Enter key, the search button calls doSearch without taking the event lock.
        searchBtn.setOnClickListener(new SpecialOnClickListener() {

            @Override
            public void onClickPreventBrowserEventAnd(View v) {
                doSearch();
            }
        });

        clearBtn.setOnClickListener(new SpecialOnClickListener() {

            @Override
            public void onClickPreventBrowserEventAnd(View v) {
                clearSearch();
            }
        });

        // Clears any earlier "no data" state. The subscription makes deliver() update the hint
        // while this view exists.
        setNoDataFound(false);
        userProfile.hintTextSubscribtions.subscribe(this);

        ((ViewGroup) view.findViewById(R.id.fragmentContent)).addView(v);

        return view;
    }

    // loader ids: 17 categories, 20 search, 21 last five, 107 cached categories, 110 cached search
    private void startCachedLoaders() {
        // Reads from the cache: cached search results when an expression is set, otherwise the
        // last-five entries plus the cached categories. Each finished flag is cleared before its
        // loader restarts, so the scroll in processCursor waits for the new data.
        if (!Utility.isEmpty(searchExp)) {
            searchLoadingFinished = false;
            getLoaderManager().restartLoader(110, null, this);
        } else {
            lastFiveLoadingFinished = false;
            categoriesLoadingFinished = false;
            getLoaderManager().restartLoader(21, null, this);
            getLoaderManager().restartLoader(107, null, this);
        }
    }

    private void startNotCachedLoaders() {
        // show shade view over screen while loading all the data
        setLoaderOn(true);

        if (!Utility.isEmpty(searchExp)) {
            searchLoadingFinished = false;
            getLoaderManager().restartLoader(20, null, this);
            setLoaderOn(true);
        } else {
            lastFiveLoadingFinished = false;
            categoriesLoadingFinished = false;
            getLoaderManager().restartLoader(21, null, this);
            getLoaderManager().restartLoader(17, null, this);
        }
    }

    /**
     * Resets paging, reads the field and, for a left fragment, saves the expression to all layers.
     * If there is no tab controller, it returns early without loading anything. For example, with
     * the text "abc", searchExp becomes "abc", visiblePage becomes 1, and loader 20 restarts with
     * the selection arguments {"abc", "_gs", "1"}.
     */
    public void doSearch() {
        setNoDataFound(false);
        // if search is made, everything is set to the beginning and we start
        // from the page 1
        visiblePage = 1;
        searchAdapter.setLoaded(false);
        searchAdapter.unsetLoadedPages();

        controller.hideKeyboard();
        searchExp = search.getText().toString();

        if (leftFragment) {
            final TabController tc = getParentTabController();
            if (tc == null)
                return;

            tc.saveToAllLayers(new SaveSearchexpToLayerCommand(ONSAVE_SEARCHEXP, searchExp));
        }

        selectedPosition = 0;

        // Only the exact empty string returns to the categories list, which is shown again without
        // being reloaded. A lone space counts as a search.
        if (searchExp.equals("")) {
            list.setAdapter(adapter);
        } else {

            // The cached-search loader is destroyed first so that an older cached cursor cannot be
            // delivered over the new server results.
            getLoaderManager().destroyLoader(110);
            searchLoadingFinished = false;
            getLoaderManager().restartLoader(20, null, this);
            setLoaderWithDarkenerOn(true);
        }
    }

    /**
     * Lets other code set the expression. Unlike doSearch, it does not hide the keyboard, save to
     * the layers or show the loader overlay. Null or "" clears the search.
     */
    public void updateSearchExp(String exp) {
        setNoDataFound(false);
        logger.d("updateSearchExp " + exp);
        if ((exp == null) || exp.equals("")) {
            searchExp = "";
            search.setText(searchExp);
            list.setAdapter(adapter);

            if (!hasToEmpty) {
                lastFiveLoadingFinished = false;
                categoriesLoadingFinished = false;

                // initLoader reuses loaders 21 and 107 if they already exist, and delivers their
                // current data again instead of querying anew.
                getLoaderManager().initLoader(21, null, this);
                getLoaderManager().initLoader(107, null, this);
            }
        } else {

            searchExp = exp;
            search.setText(searchExp);

            visiblePage = 1;
            searchAdapter.setLoaded(false);
            searchAdapter.unsetLoadedPages();

            getLoaderManager().destroyLoader(110);
            searchLoadingFinished = false;
            getLoaderManager().restartLoader(20, null, this);
        }
    }

    /**
     * Clears through updateSearchExp and then saves the empty expression to all layers, but only
     * for a left fragment that is not in empty mode.
     */
    public void clearSearch() {
        setNoDataFound(false);
        controller.hideKeyboard();

        updateSearchExp("");

        if (leftFragment && !hasToEmpty) {
            final TabController tc = getParentTabController();
            if (tc != null) {
                tc.saveToAllLayers(new SaveSearchexpToLayerCommand(ONSAVE_SEARCHEXP, searchExp));
            }
        }
    }
    /**
     * These hold the latest cursors from the category loaders (17 or 107) and the last-five loader
     * (21). Whichever arrives second is merged with the other one, provided that one is still
     * open.
     */
    Cursor catResults;
    Cursor lastResults;
    private boolean lastFiveLoadingFinished;
    private boolean categoriesLoadingFinished;
    private boolean searchLoadingFinished;

    /**
     * Single-row separator cursors placed above the last-five rows (label1) and above the
     * categories (label2). They are created once per instance in onCreateView.
     */
    MatrixCursor label1;
    MatrixCursor label2;

    /**
     * requestPageLoad sets this flag. The next search result clears it after skipping the scroll
     * and passing its row count to the adapter.
     */
    private boolean newPageRequested;

    /**
     * The page number sent as the third selection argument of loader 20. Every new search resets
     * it to 1.
     */
    private int visiblePage = 1;
    public int selectedPosition = -1;
    public boolean hasToEmpty = false;
    /**
     * The projection for both category loaders. The cache query and the server query use the same
     * columns, so the adapter sees one layout.
     */
    private static final String[] SELECT_COLUMNS = { "_id",
                                                     BaseCategoryEntity.VIEWID.name,
                                                     BaseCategoryEntity.VIEWNAME.name,
                                                     BaseCategoryEntity.VIEWTYPE.name,
                                                     BaseCategoryEntity.VIEWURI.name,
                                                     BaseCategoryEntity.PUBLICVIEW.name,
                                                     BaseCategoryEntity.DELETABLE.name,
                                                     BaseCategoryEntity.SYSTEMDEFAULT.name,
                                                     BaseCategoryEntity.SERVER_SORT_ORDER.name };

    /**
     * Returns null for any id other than the five listed below.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        logger.d("onCreateLoader");

        CursorLoader cursorLoader = null;
        switch (id) {
            case 21:
                // The last-five entries are limited to the current session's host and gguid, which
                // serverCalls looks up for Binder.getCallingPid(). Outside a binder call that pid
                // is this process. The newest entries come first.
                cursorLoader = new CursorLoader(getActivity(), getLastFiveEntity().getContentUri(), null,
                        	 BaseLastFiveEntity.SESSION_HOST.name + " = ? AND " + BaseLastFiveEntity.SESSION_GGUID.name + " = ?",
                        	 new String[] { serverCalls.getSessionHostWithoutProtocol(Binder.getCallingPid()), serverCalls.getSessionGGUIDAsText(Binder.getCallingPid())},
                        	 BaseLastFiveEntity.SESSION_TIMESTAMP.name + " DESC");
                break;
            case 107:
                // This is the same query as loader 17, but it reads the cache URI instead of the
                // server URI. Both sort ascending by server sort order.
                cursorLoader = new CursorLoader(getActivity(), getCategoryEntity().getContentUriCache(), SELECT_COLUMNS,
                        null, null, Dossier.SERVER_SORT_ORDER.name + " ASC");
                break;
            case 17:
                cursorLoader = new CursorLoader(getActivity(), getCategoryEntity().getContentUri(), SELECT_COLUMNS,
                        null, null, Dossier.SERVER_SORT_ORDER.name + " ASC");
                break;

            case 110:
                // The cached search appends the processed expression to the cache URI and keeps
                // only rows whose stored SEARCHEXPRESSION equals the raw expression.
                cursorLoader = new CursorLoader(getActivity(), 
                								Uri.withAppendedPath(getSearchEntity().getContentUriCache(), searchSafeString(searchExp)), null,
                								BaseSearchEntity.SEARCHEXPRESSION.name + " = ?", new String[] { searchExp },
                								getListOrder());
                break;
            case 20:
                // The server search sends three selection arguments: the expression, the fixed
                // string "_gs" and the page as text. Page 2 of "abc", for example, gives {"abc",
                // "_gs", "2"}.
                cursorLoader = new CursorLoader(getActivity(),
                								Uri.withAppendedPath(getSearchEntity().getContentUri(), searchSafeString(searchExp)), null,
                								BaseSearchEntity.SEARCHEXPRESSION.name + " = ?",
                								new String[] { searchExp, "_gs", visiblePage + "" }, getListOrder());
                								break;
            default:
                break;
        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        handleLoadFinished(loader, cursor);
    }

    @Override
    protected void processCursor(int loaderID, Cursor cursor) {
        // Only a non-null cursor that checkError does not flag is displayed. Any other cursor goes
        // to the else branch.
        if (cursor != null && !checkError(cursor)) {
            setConnectionError(false);
            // while the last five loader is finishing, the categories loading
            // may still be running, so the darkener stays on.
            if (loaderID != 21) {
                // Loader 21 leaves the overlay on because a category loader may still be running.
                setLoaderWithDarkenerOn(false);
            }

            // Starts true and becomes false only when the result is an appended page, so the list
            // stays where the user scrolled.
            boolean scrollTo = true;

            logger.d("vvvv - onLoadFinished Id:" + loaderID + " cursor row count:" + cursor.getCount() + " thread:"
                    + Thread.currentThread().getName());

            logCursorData(cursor);

            switch (loaderID) {
                case 107:
                case 17:
                    // An empty category result is replaced by one synthetic "_all" row labelled
                    // with the all-records text. Locale.ENGLISH keeps the upper-cased view type
                    // the same on every device locale.
                    if (cursor.getCount() == 0) {
                        String[] columns1 = { "_id", BaseCategoryEntity.VIEWTYPE.name, BaseCategoryEntity.VIEWID.name, BaseCategoryEntity.VIEWNAME.name };
                        String[] values1 = { "1", getDetailsEntity().getDataObjectType().toUpperCase(Locale.ENGLISH), "_all",
                                             getString(R.string.all_records) };

                        MatrixCursor allItemsCat = new MatrixCursor(columns1);
                        allItemsCat.addRow(values1);
                        cursor = allItemsCat;
                    }
                    setNoDataFound(false);
                    catResults = cursor;

                    MergeCursor mergeCursor = null;
                    // With last-five rows present, the merge is separator, last five, separator,
                    // categories, and the divide position is the last-five count. For example, 3
                    // recent rows give addDividePos(3), with the categories starting after the
                    // second separator. With none present, only the categories separator and the
                    // categories are shown, and -1 is passed.
                    if (lastResults != null && !lastResults.isClosed() && lastResults.getCount() > 0) {
                        mergeCursor = new MergeCursor(new Cursor[] { label1, lastResults, label2, catResults });
                        adapter.addDividePos(lastResults.getCount());
                    } else {
                        mergeCursor = new MergeCursor(new Cursor[] { label2, catResults });
                        adapter.addDividePos(-1);
                    }
                    adapter.swapCursor(mergeCursor);

                    categoriesLoadingFinished = true;
                    break;

                case 21:
                    // If the categories are not loaded yet and the last-five cursor is empty,
                    // merge stays null, and the adapter is given a null cursor.
                    lastResults = cursor;
                    MergeCursor merge = null;

                    // hasResultEntries is false if the last five cursor is empty.
                    final boolean hasResultEntries = lastResults.getCount() > 0 ? true : false;
                    // if categories cursor is loaded and not closed, then
                    // display the list with merging.
                    if (catResults != null && !catResults.isClosed()) {
                        // if we have data, set adapter with all data (last five
                        // and categories)
                        if (hasResultEntries) {
                            merge = new MergeCursor(new Cursor[] { label1, lastResults, label2, catResults });
                            adapter.addDividePos(lastResults.getCount());
                        } else {
                            // if no data, set the adapter with only categories
                            // data.
                            merge = new MergeCursor(new Cursor[] { label2, catResults });
                            adapter.addDividePos(-1);
                        }
                    }
                    // if the categories cursor is not loaded, display only last
                    // five data
                    else if (hasResultEntries) {
                        merge = new MergeCursor(new Cursor[] { label1, lastResults });
                        adapter.addDividePos(-1);
                    }

                    adapter.swapCursor(merge);
                    // if the last five data are loaded and displayed, turn off
                    // the darkener
                    if (hasResultEntries) {
                        // The darkener is switched off only when recent rows are shown. Otherwise
                        // it waits for a category loader, whose result turns off the overlay in
                        // the branch above.
                        setDarkenerOn(false);
                    }
                    lastFiveLoadingFinished = true;
                    break;

                case 110:
                case 20:
                    final int count = cursor.getCount();

                    // if a search expression is set and there is no result for
                    // it, mark that no data were found.
                    setNoDataFound(Utility.isNotEmpty(searchExp) && count == 0);

                    if (newPageRequested) {
                        // if a new page is requested the visible view
                        // should not be scrolled, but stay where it is
                        scrollTo = false;
                        // check if there are no more entries for further
                        // pages...
                        searchAdapter.checkAndSetIfLoaded(count);
                        newPageRequested = false;
                    }

                    searchAdapter.swapCursor(cursor);
                    logger.d("vvv - equals: " + (list.getAdapter() != searchAdapter));
                    // display search adapter - if set
                    if ((searchExp != null) && !searchExp.equals("")
                            && list.getAdapter() != searchAdapter) {
                        list.setAdapter(searchAdapter);
                    }
                    searchLoadingFinished = true;

                    break;
            }

            // scroll only list to the item which is selected
            if ((searchLoadingFinished || (categoriesLoadingFinished && lastFiveLoadingFinished))
                    && (selectedPosition != -1)) {
                if (scrollTo) {
                    list.post(new Runnable() {

                        @Override
                        public void run() {
                            // onDestroyView sets list to null, so a scroll posted just before the
                            // view is destroyed does nothing.
                            if (list != null) {
                                list.setSelectionFromTop(selectedPosition, (list.getHeight() / 2));
                            }
                        }
                    });
                }
            }
        } else {
            logger.e("onLoadFinished() - cursor is null or error occured!");
            // a closed cursor is not treated as connection error
            if (cursor == null || !cursor.isClosed()) {
                setConnectionError(true);
            }

            // The overlay is removed on every failure, whether or not a connection error is
            // flagged.
            setLoaderWithDarkenerOn(false);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        logger.d("onLoaderReset");
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed. We need to make sure we are no
        // longer using it.
        adapter.swapCursor(null);
        searchAdapter.swapCursor(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicks are ignored while the darkener is shown or when the event lock is not granted.
        // Every path that takes the lock frees it again, including the inactive case and the
        // missing tab controller.
        if (!hasDarkener() && controller.getEventLock(2)) {
            if (active) {
                logger.d("onItemClick");
                final TabController tc = getParentTabController();
                // TODO check is this case is possible
                if (tc == null) {
                    controller.freeEventLock();
                    return;
                }

                BaseListViewHolder tag;
                controller.hideKeyboard();
                final GguidOrAll newSelectedViewID;

                // search result clicked
                if (parent.getAdapter() instanceof CategoryCursorAdapter) {
                    tag = (BaseListViewHolder) view.getTag();
                    newSelectedViewID = tag.gguid;

                    handleDetailClick(tc, tag, newSelectedViewID, searchAdapter, position);
                }
                // last five or category view selected
                else {
                    tag = (BaseListViewHolder) view.getTag();
                    newSelectedViewID = tag.gguid;
                    // lastfive entry clicked
                    if ("lastfive_item".equals(tag.itemType)) {
                        handleDetailClick(tc, tag, newSelectedViewID, adapter, position);
                    }
                    // category clicked
                    else if ("adapter_separator".equals(tag.itemType)) {
                        // do nothing for separator
                    } else if ("adapter_category".equals(tag.itemType)) {
                        logger.d("vvv - KEY_ADAPTER_CATEGORY");
                        final String selectedViewName = tag.name;
                        handleCategoryClick(tc, newSelectedViewID, selectedViewName, adapter, position);
                    }
                }
            } else {
                // the fragment is not active
                logger.e("onItemClick - event not handled because the fragment is not active");
            }
            controller.freeEventLock();
        }
    }

    private void handleCategoryClick(TabController tc, GguidOrAll newSelectedViewID, String selectedViewName,
                                     CursorAdapterBase adapter, int newSelectedPosition) {

        // A left fragment reloads its own layer only when the top layer has exactly 2 panels. In
        // every other case the category opens on a new layer.
        if (leftFragment && (tc.getTopLayer().getNumberOfPanels() == 2)) {
            adapter.setSelectedGGUID(newSelectedViewID.idAsText());
            selectedPosition = newSelectedPosition;

            replaceCategoryFragment(tc, selectedViewName, newSelectedViewID, newSelectedPosition);
            getLayer().setLayerName(selectedViewName);

        } else {
            // open the category on a new layer
            openCategoryOnNewLayer(tc, selectedViewName, newSelectedViewID, newSelectedPosition);
        }
    }

    private void handleDetailClick(TabController tc, BaseListViewHolder tag, GguidOrAll newSelectedViewID,
                                   CursorAdapterBase adapter, int newSelectedPosition) {
        // Details replace the fragments in place only for a left fragment whose top layer has
        // exactly 3 panels. Otherwise the details open on a new layer.
        if (leftFragment && (tc.getTopLayer().getNumberOfPanels() == 3)) {
            adapter.setSelectedGGUID(newSelectedViewID.idAsText());
            selectedPosition = newSelectedPosition;
            replaceDetailsFragment(tc, tag.name, newSelectedViewID, newSelectedPosition);
        } else {
            openDetailsOnNewLayer(tc, tag.name, newSelectedViewID, newSelectedPosition);
        }
    }

    private void openCategoryOnNewLayer(final TabController tc, final String name, final GguidOrAll newSelectedViewID,
                                        final int newSelectedPosition) {
        // Builds the layer from the parameters, then creates and opens it in one chain.
        getCategoryLayer(tc, new CategoryLayerParameter(newSelectedViewID, name, newSelectedPosition, hintText)).create().open();
    }

    /**
     * Updates the stored selection and then reloads the category fragment of this fragment's own
     * layer with the new view and the hint text.
     */
    private void replaceCategoryFragment(TabController tabController, String name, final GguidOrAll newSelectedViewID,
                                         final int newSelectedPosition) {
        selectedViewID = newSelectedViewID;
        layerOf(this).reload(FragmentFactory.category(newSelectedViewID, name, hintText));
    }

    /**
     * The new layer holds the chosen category and a categories list that keeps the same selection
     * and hint, has no dossier panel and is named after the view. Subclasses may override it to
     * build a different layer.
     */
    protected Layer getCategoryLayer(TabController tabController, CategoryLayerParameter param) {
        return LayerBuilder
                .aNewLayer(tabController, context)
                .with(gwObjectType)
                .with(FragmentFactory.category(param.viewId, param.layerName, param.hintText))
                .with(FragmentFactory.categories(param.viewId, param.selectedPosition, param.hintText))
                .without(FragmentFactory.dossier())
                .name(param.layerName)
                .build();
    }

    private void openDetailsOnNewLayer(TabController tc, String name, GguidOrAll newSelectedViewID,
            int newSelectedPosition) {
        // open the clicked detail on a new layer
        getSearchLayer(tc, new SearchLayerParameter(newSelectedViewID.gguid, name, searchExp, newSelectedPosition)).create()
                .open();
    }

    private void replaceDetailsFragment(TabController tabController, String name, GguidOrAll newSelectedViewID,
            int newSelectedPosition) {
        selectedViewID = newSelectedViewID;
        final Gguid gguid = newSelectedViewID.gguid;
        // Reloads the details and then the dossier of this layer for the clicked record, as one
        // chained call.
        layerOf(this).reload(FragmentFactory.details(gguid)).reload(FragmentFactory.dossier(gguid));
    }

    /**
     * The layer shows the record's details, a categories list carrying the search expression and
     * position, and the record's dossier.
     */
    protected Layer getSearchLayer(TabController tabController, SearchLayerParameter param) {
        return LayerBuilder.aNewLayer(tabController, context)
                .with(gwObjectType)
                .with(FragmentFactory.details(param.gguid))
                .with(FragmentFactory.categories(param.gguid, hintText, param.searchExp, param.selectedPosition))
                .with(FragmentFactory.dossier(param.gguid)).build();
    }

    @Override
    public boolean requestPageLoad(LazyLoaderCursorAdapter src, int page) {
        logger.d("Loading page " + page + " ...");
        newPageRequested = true;
        visiblePage = page;

        searchLoadingFinished = false;
        getLoaderManager().restartLoader(20, null, this);

        setLoaderOn(true);
        return true;
    }

    @Override
    public View.OnLongClickListener getNavigationBarLeftOnLongClickListener() {
        // The left navigation button has no long-click action here.
        return null;
    }

    @Override
    public Command createNavigationBarRightCommand() {
        // Uses the new-entity command when creation is allowed for this object type, and otherwise
        // falls back to the base command.
        return canCreateNewEntity() ? createNewButtonCommand() : super.createNavigationBarRightCommand();
    }

    @Override
    public Drawable getRightButtonDrawable() {
        return canCreateNewEntity() ? resources.getDrawable(R.drawable.toolbar_add) : null;
    }

    @Override
    protected String getLoaderText() {
        return getString(R.string.loading_with_param_plural, getFragmentTitle());
    }

    @Override
    public void onDestroyView() {
        // Unsubscribes before the base teardown so deliver() stops touching the search field. The
        // view references are then nulled, and the posted scroll checks for that.
        userProfile.hintTextSubscribtions.unsubscribe(this);
        super.onDestroyView();
        logger.d("onDestroyView() - " + getFragmentTag());

        newBtn = null;
        searchBtn = null;
        clearBtn = null;
        search = null;
        list = null;
    }

    /**
     * Stores the search expression, selection and scroll position so that a rebuilt layer can
     * restore them.
     */
    @Override
    public void onSaveForRebuild(Bundle saveDataForRebuild) {
        super.onSaveForRebuild(saveDataForRebuild);

        saveDataForRebuild.putString(ONSAVE_SEARCHEXP, searchExp);
        saveDataForRebuild.putSerializable(ONSAVE_SELECTEDVIEWID, selectedViewID);
        saveDataForRebuild.putInt(ONSAVE_SELECTEDPOSITION, selectedPosition);
    }

    @Override
    public void onRestoreAtRebuild(Bundle saveDataForRebuild) {
        super.onRestoreAtRebuild(saveDataForRebuild);

        // Each restored value is also written into the arguments. onCreate prefers the arguments,
        // so this is where a later onCreate reads the restored state.
        if (saveDataForRebuild.containsKey(ONSAVE_SEARCHEXP)) {
            searchExp = saveDataForRebuild.getString(ONSAVE_SEARCHEXP);
            Bundle args = getArguments();
            args.putString("search_expression", searchExp);
            setArguments(args);
        }

        if (saveDataForRebuild.containsKey(ONSAVE_SELECTEDVIEWID)) {
            selectedViewID = (GguidOrAll) saveDataForRebuild.getSerializable(ONSAVE_SELECTEDVIEWID);
            Bundle args = getArguments();
            args.putSerializable("selected_viewid", selectedViewID);
            setArguments(args);
        }

        if (saveDataForRebuild.containsKey(ONSAVE_SELECTEDPOSITION)) {
            selectedPosition = saveDataForRebuild.getInt(ONSAVE_SELECTEDPOSITION);
            Bundle args = getArguments();
            args.putInt("selected_position", selectedPosition);
            setArguments(args);
        }

    }

    @Override
    protected ObjectType getGwObjectType() {
        return gwObjectType;
    }

    @Override
    protected boolean canCreateNewEntity() {
        return gwObjectType.canCreateNewEntity(controller);
    }

    @Override
    public String getFragmentTitle() {
        // Returns null when detached, because getString needs the fragment attached to an
        // activity.
        return isDetached() ? null : getString(gwObjectType.getNamePluralResourceId());
    }

    protected String getDossierObjectType() {
        return gwObjectType.getDossierObjectType();
    }

    protected String getListOrder() {
        return gwObjectType.getListOrder();
    }

    protected BaseDetailsEntity getDetailsEntity() {
        return gwObjectType.getDetailsEntity();
    }

    protected CategoriesCursorAdapter instantiateCategoriesAdapter() {
        return gwObjectType.createCategoriesAdapter(context);
    }

    protected CategoryCursorAdapter instantiateSearchAdapter() {
        // The search adapter is created with the null gguid instead of a specific record.
        return gwObjectType.createCategoryAdapter(context, Gguid.nullGguid);
    }

    protected FragmentBase instantiateDetailsFragment(GguidOrAll selectedViewID, BaseListViewHolder holder) {
        final boolean holiday = false;
        // holiday is always false, and decisionType is 2 when the holder's decisionFlag is set and
        // 1 otherwise.
        final int decisionType = holder.decisionFlag ? 2 : 1;
        return gwObjectType.createDetailFragmentBuilder(selectedViewID.gguid, holiday,
                decisionType, null, null).build();
    }

    protected FragmentBase instantiateCategoryFragment(boolean leftFragment, GguidOrAll viewId, String viewName,
            String hintText, String searchExp, String selectedGGUID, int visiblePage,
            int perPage, int selectedPosition) {
        // The selected gguid string is wrapped in a Gguid and passed with paging and selection
        // state to the object type's builder.
        final Gguid gguid = new Gguid(selectedGGUID);
        return gwObjectType.createCategoryFragmentBuilder(gguid, hintText,
                                                                       searchExp, selectedPosition, viewId, viewName,
                                                                       visiblePage, perPage).build();
    }

    @Override
    public int getTabIconResourceId() {
        return gwObjectType.getTabIconResourceId();
    }

    @Override
    public void deliver() {
        // get hintText from userProfile
        hintText = (String) userProfile.getSearchFieldsTitles().get(gwObjectType.getDetailsEntity().getDataObjectType());
        if (Utility.isNotEmpty(hintText)) {
            search.setHint(hintText);
        }
    }
}
