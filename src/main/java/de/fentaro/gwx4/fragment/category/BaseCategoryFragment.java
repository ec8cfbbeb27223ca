/*
 * Shows a paged list of one object type's entities for a view, with a search field that swaps in a
 * second list of search results. newInstance and initFragment put the setup values into the
 * argument bundle. onCreate reads them back into fields. onCreateView builds both adapters and
 * starts either the network loaders (18, 20) or the cached loaders (108, 110). processCursor
 * routes each finished cursor to the matching adapter and scrolls to the remembered position. A
 * click either reloads the details and dossier fragments in the current layer or opens a new
 * layer. The search expression, selected id and position are kept in instance state, in the
 * arguments and in layer rebuild data.
 */
package de.fentaro.gwx4.fragment.category;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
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

import de.fentaro.gwx4.Defect;
import de.fentaro.gwx4.R;
import de.fentaro.gwx4.UserProfile;
import de.fentaro.gwx4.adapter.BaseListViewHolder;
import de.fentaro.gwx4.adapter.LazyLoaderCursorAdapter;
import de.fentaro.gwx4.adapter.LazyLoaderListener;
import de.fentaro.gwx4.adapter.category.CategoryCursorAdapter;
import de.fentaro.gwx4.command.Command;
import de.fentaro.gwx4.command.CommandClickListener;
import de.fentaro.gwx4.command.SaveToLayerCommand;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.core.entity.GguidOrAll;
import de.fentaro.gwx4.core.entity.ObjectType;
import de.fentaro.gwx4.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx4.dsl.layer.builder.LayerBuilder;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.layer.DetailsLayerParameter;
import de.fentaro.gwx4.layer.Layer;
import de.fentaro.gwx4.notifier.Notifiable;
import de.fentaro.gwx4.provider.entity.category.BaseCategoryEntity;
import de.fentaro.gwx4.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx4.provider.entity.search.BaseSearchEntity;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.Utility;

public class BaseCategoryFragment extends FragmentBase implements AdapterView.OnItemClickListener,
        LoaderManager.LoaderCallbacks<Cursor>, LazyLoaderListener, Notifiable {

    /**
     * Keys for the layer rebuild bundle, separate from the argument keys such as
     * "search_expression" used by onCreate and onSaveInstanceState.
     */
    private static final String ONSAVE_SEARCHEXP = "searchExp_Category";
    private static final String ONSAVE_SELECTEDPOSITION = "selectedPosition_Category";
    private static FileLogger.Logger logger = FileLogger.getLogger(BaseCategoryFragment.class
            .getSimpleName());

    /**
     * catAdapter feeds the category ListView `list`, and searchAdapter feeds the results ListView
     * `list2`. Only one of the two lists is visible at a time.
     */
    private CategoryCursorAdapter catAdapter;
    private CategoryCursorAdapter searchAdapter;

    private GguidOrAll viewID;
    private String viewName;
    private String selectedGGUID;
    /**
     * Page numbers requested by loader 18 (visiblePage) and loader 20 (visiblePage2). Both start
     * at 1, and a new search resets visiblePage2 to 1.
     */
    private int visiblePage = 1;
    private int visiblePage2 = 1;
    private ListView list;
    private ListView list2;
    private EditText search;
    ImageButton searchBtn;
    private ImageButton clearBtn;
    /**
     * Remembers whichever list was visible when a cursor arrived, so the posted scroll runnable
     * acts on that list.
     */
    private ListView listTemp;
    /**
     * When true, onCreateView creates no adapters, starts no loaders and attaches no search
     * listeners.
     */
    private boolean newMode = false;
    private ImageButton btnNew;
    /**
     * -1 means nothing to scroll to, and processCursor then skips the scroll.
     */
    public int selectedPosition = -1;
    /**
     * Set by requestPageLoad and cleared when loader 18 or 20 delivers while its adapter is not
     * fully loaded. One flag is shared by both adapters.
     */
    private boolean newPageRequested;
    /**
     * Reset in onCreate and set after the first loader start, so a later onCreateView on the same
     * instance does not start the loaders again.
     */
    private boolean initialized;
    protected ObjectType gwObjectType;
    public InputMethodManager inputMethodManager;
    /**
     * Selects the narrow layout and the cached loaders on first view creation. It also makes item
     * clicks replace the details in place instead of opening a new layer.
     */
    private boolean leftFragment;

    @Inject
    private UserProfile userProfile;

    /**
     * The object type is assigned before initFragment, because initFragment reads it back through
     * getGwObjectType() and stores it in the arguments.
     */
    public static BaseCategoryFragment newInstance(boolean leftFragment, GguidOrAll viewId,
                                                   String viewName, String hintText, String searchExp, String selectedGGUID,
                                                   int visiblePage, int visiblePage2, int selectedPosition, ObjectType gwObjectType) {
        BaseCategoryFragment newFragment = new BaseCategoryFragment();
        newFragment.gwObjectType = gwObjectType;
        newFragment.initFragment(leftFragment, viewId, viewName, hintText, searchExp, selectedGGUID,
                visiblePage, visiblePage2, selectedPosition);
        return newFragment;
    }

    @Override
    protected boolean canCreateNewEntity() {
        return gwObjectType.canCreateNewEntity(controller);
    }

    /**
     * The category adapter is given the selected id. The search adapter below always gets
     * Gguid.nullGguid, and onCreateView sets the selected id on both adapters afterwards.
     */
    protected CategoryCursorAdapter instantiateCategoryAdapter(String selectedGGUID) {
        return gwObjectType.createCategoryAdapter(context, Gguid.optionalGguid(selectedGGUID));
    }

    protected CategoryCursorAdapter instantiateSearchAdapter() {
        return gwObjectType.createCategoryAdapter(context, Gguid.nullGguid);
    }

    /**
     * Decision type is 2 when the clicked row's holder has decisionFlag set, otherwise 1. holiday
     * is always false and the two trailing arguments are null.
     */
    protected FragmentBase instantiateDetailsFragment(GguidOrAll selectedViewID, BaseListViewHolder holder) {
        boolean holiday = false;
        int decisionType = holder.decisionFlag ? 2 : 1;
        return gwObjectType
                .createDetailFragmentBuilder(selectedViewID.gguid, holiday, decisionType, null, null)
                .build();
    }

    protected String getListOrder() {
        return gwObjectType.getListOrder();
    }

    protected BaseDetailsEntity getDetailsEntity() {
        return gwObjectType.getDetailsEntity();
    }

    protected String getDossierObjectType() {
        return gwObjectType.getDossierObjectType();
    }

    private BaseCategoryEntity getCategoryEntity() {
        return getDetailsEntity().getCategoryForDetails();
    }

    private BaseSearchEntity getSearchEntity() {
        return getDetailsEntity().getSearchForDetails();
    }

    public String getSelectedGGUID() {
        return selectedGGUID;
    }

    protected void setNewMode(boolean newMode) {
        this.newMode = newMode;
    }

    /**
     * Resets only the search paging (page 1, not loaded, no loaded pages) and then restarts the
     * network loaders. The category adapter's loaded state is left as it is.
     */
    @Override
    public void refresh() {
        visiblePage2 = 1;
        searchAdapter.setLoaded(false);
        searchAdapter.unsetLoadedPages();
        startNotCachedLoaders();
    }

    /**
     * Everything goes into the argument bundle, which onCreate reads back. A null searchExp is
     * stored as "", so the searchExp.equals("") checks later in this class receive a string. Null
     * viewId, viewName, hintText and selectedGGUID are simply left out, and onCreate then reads
     * null for them.
     */
    protected void initFragment(boolean leftFragment, GguidOrAll viewId, String viewName,
                                String hintText, String searchExp, String selectedGGUID, int visiblePage,
                                int visiblePage2, int selectedPosition) {

        logger.d("newInstance - viewId:" + (viewId == null ? viewId : viewId.toDebugString()) +
                " viewName:" + viewName + " searchExp:" + searchExp + " selectedGGUID:" + selectedGGUID
                + " visiblePage:" + visiblePage + " selectedPosition:" + selectedPosition);

        // getGwObjectType() returns this same field, so the value set by newInstance is what gets
        // stored under ENTRY_GW_OBJECTTYPE.
        gwObjectType = getGwObjectType();
        Bundle args = new Bundle();
        if (viewId != null)
            args.putSerializable("viewid", viewId);
        if (viewName != null)
            args.putString("viewname", viewName);
        if (hintText != null)
            args.putString("hint_text", hintText);
        if (searchExp != null) {
            args.putString("search_expression", searchExp);
        } else {
            args.putString("search_expression", "");
        }
        if (selectedGGUID != null)
            args.putString("selected_gguid", selectedGGUID);

        args.putBoolean("left_fragment", leftFragment);
        args.putInt("visible_page", visiblePage);
        args.putInt("visible_page2", visiblePage2);
        args.putInt("selected_position", selectedPosition);
        args.putSerializable("ENTRY_GW_OBJECTTYPE", gwObjectType);
        setArguments(args);

        setActive(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialized = false;
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);

        // Arguments win over savedInstanceState. The saved bundle is read only when the fragment
        // has no arguments. For that reason onRestoreAtRebuild also writes its values back into
        // the arguments.
        Bundle bundle = getArguments();
        if (bundle == null)
            bundle = savedInstanceState;

        if (bundle != null) {
            logger.d("Recovering saved instance state");
            leftFragment = bundle.getBoolean("left_fragment", false);
            selectedGGUID = bundle.getString("selected_gguid");
            viewID = (GguidOrAll) bundle.getSerializable("viewid");
            viewName = bundle.getString("viewname");
            hintText = bundle.getString("hint_text");
            searchExp = bundle.getString("search_expression");
            // getInt yields 0 for a missing key. So a bundle without these keys gives page 0 and
            // selected position 0, not -1.
            visiblePage = bundle.getInt("visible_page");
            visiblePage2 = bundle.getInt("visible_page2");
            selectedPosition = bundle.getInt("selected_position");
            gwObjectType = (ObjectType) bundle.getSerializable("ENTRY_GW_OBJECTTYPE");
        }

        logger.d("onCreate left:" + leftFragment + " sGGUID:" + selectedGGUID + " vID:"
                + (viewID == null ? viewID : viewID.toDebugString()) + " vName:" + viewName
                + " sExp:" + searchExp + " page:" + visiblePage + " selectedPosition:" + selectedPosition);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Uses the same keys as initFragment, so onCreate can read this bundle through its
        // fallback branch.
        outState.putBoolean("left_fragment", leftFragment);
        outState.putString("selected_gguid", selectedGGUID);
        outState.putSerializable("viewid", viewID);
        outState.putString("viewname", viewName);
        outState.putString("hint_text", hintText);
        outState.putString("search_expression", searchExp);
        outState.putInt("visible_page", visiblePage);
        outState.putInt("visible_page2", visiblePage2);
        outState.putInt("selected_position", selectedPosition);

        logger.d("Saving instance state - selected GGUID:" + selectedGGUID + " viewID:"
                + (viewID == null ? viewID : viewID.toDebugString()) + " vName:" + viewName
                + " page:" + visiblePage + " page2:" + visiblePage2);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        logger.d("onActivityCreated");

        if (savedInstanceState != null) {
            logger.d("Saved instance state is not null");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The base view must contain R.id.fragmentContent, because the inflated list layout is
        // added into it at the end of this method.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        if (savedInstanceState != null) {
            logger.d("Saved instance state is not null");
        }

        View v = inflater.inflate(leftFragment ? R.layout.layout_list_narrow_search
                        : R.layout.layout_list_wide_search,
                container, false);

        // On phones the search widgets come from the header, the layout's own search row is hidden
        // and btnNew is never looked up. On tablets the layout's search row is used, and the new
        // button is shown only when the object type allows creation.
        if (isPhone) {
            View header = v.findViewById(R.id.header);
            search = (EditText) header.findViewById(R.id.header_search);

            searchBtn = (ImageButton) header.findViewById(R.id.header_search_btn);
            clearBtn = (ImageButton) header.findViewById(R.id.header_clear_btn);
            search.setVisibility(View.VISIBLE);
            searchBtn.setVisibility(View.VISIBLE);
            clearBtn.setVisibility(View.VISIBLE);

            v.findViewById(R.id.search_rl).setVisibility(View.GONE);
            v.findViewById(R.id.search_placeholder).setVisibility(View.GONE);

            setupPhoneNavigationBar();

        } else {
            search = (EditText) v.findViewById(R.id.search);
            searchBtn = (ImageButton) v.findViewById(R.id.search_btn);
            clearBtn = (ImageButton) v.findViewById(R.id.clear_btn);
            btnNew = (ImageButton) v.findViewById(R.id.btnNew);

            TextView tv = (TextView) v.findViewById(R.id.textFragmentName);

            if (canCreateNewEntity()) {
                btnNew.setVisibility(View.VISIBLE);
                btnNew.setOnClickListener(new CommandClickListener(createNewButtonCommand()));
            } else {
                btnNew.setVisibility(View.GONE);
            }
            tv.setText(viewName);
        }

        if (Utility.isNotEmpty(hintText)) {
            search.setHint(hintText);
        }

        list = (ListView) v.findViewById(R.id.list);
        list.setOnItemClickListener(this);

        list2 = (ListView) v.findViewById(R.id.listSearch);
        list2.setOnItemClickListener(this);

        search.setText(searchExp);

        // Adapters are created on every view creation, since the previous ones were bound to the
        // destroyed lists. The category list starts visible, and the loader start below may switch
        // to the results list.
        if (!newMode) {
            catAdapter = instantiateCategoryAdapter(selectedGGUID);
            catAdapter.setLazyLoaderListener(this);
            catAdapter.setSelectedGGUID(selectedGGUID);

            searchAdapter = instantiateSearchAdapter();
            searchAdapter.setLazyLoaderListener(this);
            searchAdapter.setSelectedGGUID(selectedGGUID);

            list.setAdapter(catAdapter);
            list2.setAdapter(searchAdapter);
            list.setVisibility(View.VISIBLE);
            list2.setVisibility(View.GONE);

            // The first creation of a non-left fragment that was not rebuilt from a layer uses the
            // network loaders with the darkener. A left fragment or a rebuilt one uses the cached
            // loaders 108/110.
            if (!initialized) {
                if (!leftFragment && !recreatedFromLayer) {
                    startNotCachedLoaders();
                } else {
                    startCachedLoaders();
                }
                initialized = true;
            }

            search.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_ENTER:
                            case KeyEvent.KEYCODE_SEARCH:
                                // The search runs only if the controller grants the event lock,
                                // and the lock is released right after. Returning false lets the
                                // key event continue to the EditText.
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

            searchBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (controller.getEventLock(2)) {
                        doSearch();
                        controller.freeEventLock();
                    }
                }
            });

            clearBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (controller.getEventLock(2)) {
                        clearSearch();
                        controller.freeEventLock();
                    }
                }
            });
            setNoDataFound(false);
        }
        // Registers deliver() as the receiver of hint text updates. This is paired with the
        // unsubscribe at the start of onDestroyView.
        userProfile.hintTextSubscribtions.subscribe(this);

        ((ViewGroup) view.findViewById(R.id.fragmentContent)).addView(v);

        return view;
    }

    /**
     * Always reloads the cached category list. The cached search results load only for a non-empty
     * expression, and the results list is then shown. No darkener is used here.
     */
    private void startCachedLoaders() {
        getLoaderManager().restartLoader(108, null, this);
        if (!searchExp.equals("")) {
            list.setVisibility(View.GONE);
            list2.setVisibility(View.VISIBLE);
            getLoaderManager().restartLoader(110, null, this);
        }
    }

    /**
     * Network counterpart of startCachedLoaders. It uses the pages in visiblePage and visiblePage2
     * and turns the darkener on for each loader it starts.
     */
    private void startNotCachedLoaders() {
        getLoaderManager().restartLoader(18, null, this);
        setLoaderWithDarkenerOn(true);
        if (!searchExp.equals("")) {
            list.setVisibility(View.GONE);
            list2.setVisibility(View.VISIBLE);
            getLoaderManager().restartLoader(20, null, this);
            setLoaderWithDarkenerOn(true);
        }
    }

    /**
     * Paging is reset before any loader starts, so loader 20 asks for page 1. For a left fragment
     * without a parent tab controller, the method returns after reading the text: selectedPosition
     * and list visibility stay unchanged, and the expression is not saved to the layers.
     */
    public void doSearch() {
        setNoDataFound(false);
        visiblePage2 = 1;
        searchAdapter.setLoaded(false);
        searchAdapter.unsetLoadedPages();
        controller.hideKeyboard();
        searchExp = search.getText().toString();

        if (leftFragment) {
            TabController tabController = getParentTabController();
            if (tabController == null)
                return;
            // Saves the new expression into every layer's rebuild data, so a rebuilt layer reopens
            // with this search.
            tabController.saveToAllLayers(new SaveSearchexpToLayerCommand(searchExp));
        }

        // Position 0 makes processCursor scroll to the first row once results arrive.
        selectedPosition = 0;

        if (searchExp.equals("")) {
            list.setVisibility(View.VISIBLE);
            list2.setVisibility(View.GONE);
            getLayer().setLayerName(viewName);
        } else {
            list.setVisibility(View.GONE);
            list2.setVisibility(View.VISIBLE);
            // The cached search loader is dropped and network loader 20 is restarted, reading
            // searchExp and visiblePage2 = 1 in onCreateLoader.
            getLoaderManager().destroyLoader(110);
            getLoaderManager().restartLoader(20, null, this);
            setLoaderWithDarkenerOn(true);
        }
    }

    /**
     * Unlike doSearch, it does not save to the layers, does not turn on the darkener and does not
     * change selectedPosition.
     */
    public void updateSearchExp(String exp) {
        setNoDataFound(false);
        logger.d("updateSearchExp " + exp);
        // null and "" both show the category list. A non-empty expression restarts the search paging.
        if (exp != null && !exp.equals("")) {
            searchExp = exp;
            visiblePage2 = 1;
            searchAdapter.setLoaded(false);
            searchAdapter.unsetLoadedPages();
            search.setText(searchExp);

            getLoaderManager().destroyLoader(110);
            getLoaderManager().restartLoader(20, null, this);
            list.setVisibility(View.GONE);
            list2.setVisibility(View.VISIBLE);
        } else {
            searchExp = "";
            search.setText(searchExp);

            list.setVisibility(View.VISIBLE);
            list2.setVisibility(View.GONE);
        }
    }

    /**
     * The text is always cleared, but the list switch happens only when a parent tab controller
     * exists. No loader is restarted, so the category list shows whatever cursor it already holds.
     */
    public void clearSearch() {
        setNoDataFound(false);
        controller.hideKeyboard();
        searchExp = "";
        search.setText(searchExp);

        TabController tabController = getParentTabController();
        if (tabController != null) {
            tabController.saveToAllLayers(new SaveSearchexpToLayerCommand(searchExp));

            list.setVisibility(View.VISIBLE);
            list2.setVisibility(View.GONE);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        CursorLoader cursorLoader = null;

        switch (id) {

            case 18:
                logger.d("LOADER_ID_CATEGORY visible page: " + visiblePage);
                // The selection is null, yet selection arguments are still passed. The content
                // provider behind the category URI has to interpret them.
                cursorLoader = new CursorLoader(getActivity(), Uri.withAppendedPath(
                        getCategoryEntity().getContentUri(), viewID.idAsText()),
                        getDetailsEntity()
                                .getFieldNamesShortWithId(),
                        null, new String[]{viewID.idAsText(), "" + visiblePage}, getListOrder());
                break;

            case 20:
                Uri catURI = Uri.withAppendedPath(getSearchEntity().getContentUri(), viewID.idAsText());
                // The raw expression goes into the selection arguments, while the URI segment
                // holds the searchSafeString form of it.
                Uri searchURI = Uri.withAppendedPath(catURI, searchSafeString(searchExp));
                logger.d("searchURI" + searchURI.toString());
                cursorLoader = new CursorLoader(getActivity(),
                        searchURI,
                        null,
                        BaseSearchEntity.SEARCHEXPRESSION.name + " = ?",
                        new String[]{searchExp, viewID.idAsText(), "" + visiblePage2}, getListOrder());
                break;

            case 108:
                cursorLoader = new CursorLoader(getActivity(), Uri.withAppendedPath(
                        getCategoryEntity().getContentUriCache(), viewID.idAsText()),
                        getDetailsEntity().getFieldNamesShortWithId(),
                        null, new String[]{viewID.idAsText()}, getListOrder());
                break;

            case 110:
                catURI = Uri.withAppendedPath(getSearchEntity().getContentUriCache(), viewID.idAsText());
                searchURI = Uri.withAppendedPath(catURI, searchSafeString(searchExp));
                logger.d("searchURI" + searchURI.toString());
                cursorLoader = new CursorLoader(getActivity(),
                        searchURI,
                        null,
                        BaseSearchEntity.SEARCHEXPRESSION.name + " = ?",
                        new String[]{searchExp, viewID.idAsText()}, getListOrder());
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
        boolean scrollTo = true;

        if (cursor != null && !checkError(cursor)) {
            setConnectionError(false);
            setLoaderWithDarkenerOn(false);

            int count = cursor.getCount();
            logger.d("onLoadFinished Id:" + loaderID + " cursor row count:" + count);

            if (loaderID == 18) {
                if (!catAdapter.isLoaded()) {
                    if (newPageRequested) {
                        scrollTo = false;
                        catAdapter.checkAndSetIfLoaded(count);
                        newPageRequested = false;
                    }

                    setNoDataFound(count == 0);
                }
            } else if (loaderID == 20) {
                if (!searchAdapter.isLoaded()) {
                    if (newPageRequested) {
                        scrollTo = false;
                        searchAdapter.checkAndSetIfLoaded(count);
                        newPageRequested = false;
                    }

                    // For search results the no-data view shows only when the expression is
                    // non-empty and no rows came back.
                    setNoDataFound(Utility.isNotEmpty(searchExp) && count == 0);
                }
            }

            // Cached results always update the adapter's loaded state, whether or not a page was
            // requested.
            if (loaderID == 108) {
                if (!catAdapter.isLoaded()) {
                    catAdapter.checkAndSetIfLoaded(count);
                }
            }

            if (loaderID == 110) {
                if (!searchAdapter.isLoaded()) {
                    searchAdapter.checkAndSetIfLoaded(count);
                }
            }

            logCursorData(cursor);

            // Both search loaders feed searchAdapter, and every other loader ID feeds catAdapter.
            if (loaderID == 20 || loaderID == 110) {
                searchAdapter.swapCursor(cursor);
            } else {
                catAdapter.swapCursor(cursor);
            }

            if (selectedPosition != -1 && scrollTo) {

                if (list.getVisibility() == View.VISIBLE) {
                    listTemp = list;
                } else if (list2.getVisibility() == View.VISIBLE) {
                    listTemp = list2;
                }
                // Posted so it runs after the list has handled the new cursor. setSelectionFromTop
                // puts the selected row's top at half the list height: on an 800 px list the row
                // starts 400 px down.
                listTemp.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listTemp != null) {
                            listTemp.setSelectionFromTop(selectedPosition,
                                    listTemp.getHeight() / 2);
                        }
                    }
                });
            }

        } else {
            logger.e("onLoadFinished() - cursor is null or error occured!");
            setConnectionError(true);
            setLoaderWithDarkenerOn(false);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Clears both adapters no matter which loader was reset.
        logger.d("onLoaderReset");
        searchAdapter.swapCursor(null);
        catAdapter.swapCursor(null);
    }

    /**
     * Writes the expression into the rebuild bundle held by SaveToLayerCommand. It uses the same
     * key as onSaveForRebuild, so onRestoreAtRebuild restores it.
     */
    private final class SaveSearchexpToLayerCommand extends SaveToLayerCommand {

        private String searchExp;

        public SaveSearchexpToLayerCommand(String searchExp) {
            this.searchExp = searchExp;
        }

        @Override
        public void execute() {
            saveDataForRebuild.putString(ONSAVE_SEARCHEXP, searchExp);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (hasDarkener())
            return;

        if (!controller.getEventLock(2))
            return;

        if (active) {
            logger.d("onItemClick");


            TabController tabController = getParentTabController();
            if (tabController == null) {
                controller.freeEventLock();
                return;
            }

            controller.hideKeyboard();

            BaseListViewHolder holder = (BaseListViewHolder) view.getTag();

            selectedPosition = position;

            if (leftFragment) {
                // The selection is pushed to both adapters so that either list marks it. The layer
                // is then renamed after the clicked row.
                selectedGGUID = holder.gguid.idAsText();
                catAdapter.setSelectedGGUID(selectedGGUID);
                searchAdapter.setSelectedGGUID(selectedGGUID);
                getLayer().setLayerName(holder.name);
                Gguid gguid = new Gguid(selectedGGUID);

                replaceDetailsFragment(tabController, holder, gguid);
            } else {
                openDetailsOnNewLayer(tabController, holder.name, holder.gguid.gguid);
            }
        } else {
            logger.e("onItemClick - event not handled because the fragment is not active");
        }
        controller.freeEventLock();
    }

    private void replaceDetailsFragment(TabController tabController, BaseListViewHolder holder, Gguid gguid) {
        int decisionType = holder.decisionFlag ? 2 : 1;

        // Reloads the details and dossier fragments of this fragment's layer for the clicked id.
        // The decision type follows the same 2/1 rule as instantiateDetailsFragment.
        layerOf(this)
                .reload(FragmentFactory
                        .details(gguid, decisionType))
                .reload(FragmentFactory
                        .dossier(gguid));
    }

    private void openDetailsOnNewLayer(TabController tabController, String name, Gguid gguid) {
        // Passes the current view, search, pages and position, so the category fragment in the new
        // layer reopens in the same list state.
        getDetailsLayer(
                tabController,
                new DetailsLayerParameter(
                        viewID, viewName, hintText, searchExp, gguid, visiblePage, visiblePage2, name, selectedPosition, null))
                .create().open();
    }

    /**
     * The adapter that asks for a page is recognised by identity: searchAdapter drives loader 20
     * and any other adapter drives loader 18. Setting newPageRequested makes processCursor skip
     * scrolling and update the adapter's loaded state. The small loader is used instead of the
     * darkener, and the method always returns true.
     */
    @Override
    public boolean requestPageLoad(LazyLoaderCursorAdapter src, int page) {
        logger.d("Loading page " + page + " ...");
        newPageRequested = true;
        if (src == searchAdapter) {
            visiblePage2 = page;
            getLoaderManager().restartLoader(20, null, this);
        } else {
            visiblePage = page;
            getLoaderManager().restartLoader(18, null, this);
        }
        setLoaderOn(true);
        return true;
    }

    @Override
    public Command createNavigationBarRightCommand() {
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
        // Unsubscribes before the views are released, so deliver() is not called once search is
        // null. The view references are cleared, and the adapters are replaced on the next
        // onCreateView.
        userProfile.hintTextSubscribtions.unsubscribe(this);
        super.onDestroyView();
        logger.d("onDestroyView() - " + getFragmentTag());
        search = null;
        list = null;
        list2 = null;
        listTemp = null;
        btnNew = null;
        searchBtn = null;
        clearBtn = null;
    }

    @Override
    public void onSaveForRebuild(Bundle saveDataForRebuild) {
        super.onSaveForRebuild(saveDataForRebuild);

        saveDataForRebuild.putString(ONSAVE_SEARCHEXP, searchExp);

        // The key "selectedGguid" here differs from the argument key "selected_gguid", and
        // onRestoreAtRebuild maps one to the other.
        saveDataForRebuild.putString("selectedGguid", selectedGGUID);
        saveDataForRebuild.putInt(ONSAVE_SELECTEDPOSITION, selectedPosition);

    }

    @Override
    public void onRestoreAtRebuild(Bundle saveDataForRebuild) {
        // Each restored value also goes into the arguments, because onCreate reads the arguments
        // first when the fragment is created again. Arguments must already exist, as they do after
        // initFragment. Keys missing from the rebuild bundle leave fields and arguments as they
        // were.
        super.onRestoreAtRebuild(saveDataForRebuild);

        if (saveDataForRebuild.containsKey(ONSAVE_SEARCHEXP)) {
            searchExp = saveDataForRebuild.getString(ONSAVE_SEARCHEXP);

            Bundle args = getArguments();
            args.putString("search_expression", searchExp);
            setArguments(args);
        }

        if (saveDataForRebuild.containsKey("selectedGguid")) {
            selectedGGUID = saveDataForRebuild.getString("selectedGguid");
            Bundle args = getArguments();
            args.putString("selected_gguid", selectedGGUID);
            setArguments(args);
        }

        if (saveDataForRebuild.containsKey(ONSAVE_SELECTEDPOSITION)) {
            selectedPosition = saveDataForRebuild.getInt(ONSAVE_SELECTEDPOSITION);
            Bundle args = getArguments();
            args.putInt("selected_position", selectedPosition);
            setArguments(args);
        }

    }

    protected Layer getDetailsLayer(TabController tabController, DetailsLayerParameter param) {

        // Throws Defect when no object type is set. The new layer holds details, category and
        // dossier fragments for param.gguid, and the category fragment takes this fragment's
        // current hintText, not one from param.
        final ObjectType gwObjectType = getGwObjectType();
        if (gwObjectType == null) {
            throw new Defect();
        }
        return LayerBuilder.aNewLayer(tabController, context)
                .with(gwObjectType)
                .with(FragmentFactory.details(param.gguid))
                .with(FragmentFactory.category(param.gguid, hintText, param.searchExp, param.selectedPosition, param.viewID, param.viewName, param.visiblePage, param.visiblePage2))
                .with(FragmentFactory.dossier(param.gguid))
                .build();
    }

    @Override
    protected ObjectType getGwObjectType() {
        return gwObjectType;
    }

    @Override
    public int getTabIconResourceId() {
        return gwObjectType.getTabIconResourceId();
    }


    @Override
    public void deliver() {
        // The hint comes from the profile's search field titles, keyed by the details entity's
        // data object type and cast to String. An empty or missing title leaves the current hint
        // in place.
        hintText = (String) userProfile.getSearchFieldsTitles().get(gwObjectType.getDetailsEntity().getDataObjectType());
        if (Utility.isNotEmpty(hintText)) {
            search.setHint(hintText);
        }
    }
}
