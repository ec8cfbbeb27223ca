/*
 * Shows report categories in a list fed by a cursor loader, and opens or downloads a report when
 * its row is tapped. Tapping a row opens the stored file with a view intent; if there is no file,
 * or a refresh button is pressed, a download task is queued instead. The task reports back through
 * the DownloadEventListener callbacks. These callbacks update the adapter's set of downloads in
 * progress, post codes to the handler (which restarts the cache loader or shows an error dialog),
 * and open the finished file. The selected view, item, position and search expression survive
 * recreation through the instance-state bundle. blockStartIntents limits viewer launches to one
 * per resume.
 */
package de.fentaro.gwx4.fragment;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import de.fentaro.gwx4.Defect;
import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.ReportsCursorAdapter;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.fragment.dialog.MarketDialogFragment;
import de.fentaro.gwx4.interfaces.DownloadEventListener;
import de.fentaro.gwx4.layer.NewEntityLayer;
import de.fentaro.gwx4.provider.ProviderEntity;
import de.fentaro.gwx4.provider.ServerCalls;
import de.fentaro.gwx4.provider.entity.category.ReportCategory;
import de.fentaro.gwx4.provider.exceptions.ServerException;
import de.fentaro.gwx4.util.DownloadQueue;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.LinkItem;
import de.fentaro.gwx4.util.Utility;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The handler below is an anonymous inner Handler that refers to the fragment's fields, and this
 * annotation silences the lint warning about that.
 */
@SuppressLint("HandlerLeak")
public class ReportsFragment extends FragmentBase implements DownloadEventListener, View.OnClickListener,
        AdapterView.OnItemClickListener {

    // --------------------------------------------------------------------------
    // Fields
    private static FileLogger.Logger logger = FileLogger.getLogger(ReportsFragment.class
            .getSimpleName());
    /**
     * List projection
     */
    private static final String[] SELECT_COLUMNS = { "_id",
            ReportCategory.VIEWID.name, ReportCategory.VIEWNAME.name,
            ReportCategory.VIEWTYPE.name, ReportCategory.VIEWURI.name,
            ReportCategory.PUBLICVIEW.name, ReportCategory.DELETABLE.name,
            ReportCategory.SYSTEMDEFAULT.name, ReportCategory.SERVER_SORT_ORDER.name };

    /**
     * Built in onCreateView with no cursor; it also tracks which report GGUIDs have a download
     * running, which download() checks so a report is not queued twice.
     */
    private ReportsCursorAdapter adapter;

    /**
     * Holds the last non-empty cursor delivered by either loader, the same one handed to the
     * adapter.
     */
    Cursor catResults;
    /**
     * Cleared in onCreate and set after the first loader start in onCreateView, so a view rebuilt
     * within the same fragment instance does not call initLoader again.
     */
    private boolean initialized;
    public InputMethodManager inputMethodManager;
    private boolean leftFragment;
    protected ListView list;
    /**
     * Both are passed to adapter.setSelectedGGUID in onCreateView, and either being non-null makes
     * onCreateView start loader 53 instead of 51.
     */
    private String selectedItem, selectedViewID;

    public String viewID = null;
    /**
     * Set after a viewer activity is started and cleared in onResume, so a second click before
     * returning launches nothing; while set, onError also shows no dialog.
     */
    private boolean blockStartIntents = false;

    /**
     * Shared queue keyed by report GGUID; download() registers each task here and onFinished reads
     * the MIME type back from it.
     */
    private DownloadQueue downloadQueue = DownloadQueue.getInstance();
    /**
     * Minus one means no row was clicked; updated on each item click and kept across recreation.
     */
    public int selectedPosition = -1;
    /**
     * Message codes for handler.handleMessage; each has its own case there.
     */
    private final int TASK_ID_DOCUMENT_NOT_FOUND = 0;
    private final int TASK_ID_SERVER_ERROR = 1;
    private final int TASK_ID_SDCARD_ERROR = 2;
    private final int TASK_ID_NOTIFY_ADAPTER = 3;
    private final int TASK_ID_EBUSY_ERROR = 4;

    // --------------------------------------------------------------------------
    // Constructors

    public ReportsFragment() {
    }

    // --------------------------------------------------------------------------
    // Static methods

    /**
     * Factory method used to build class instances.
     * 
     * @param searchExp
     *            Search expression
     * @return Build ReportFragment
     */
    public static ReportsFragment newInstance(boolean leftFragment, String selectedViewId,
            String searchExp, String selectedGGUID, int selectedPosition) {
        ReportsFragment newFragment = new ReportsFragment();
        logger.d("newInstance - selectedViewId:" + selectedViewId);

        Bundle args = new Bundle();
        // A null view ID or GGUID is left out of the bundle, so onCreate reads null for it, while
        // a null search expression is stored as an empty string.
        if (selectedViewId != null)
            args.putString("selected_viewid", selectedViewId);
        if (selectedGGUID != null)
            args.putString("selected_gguid", selectedGGUID);
        args.putString("search_expression", (searchExp == null ? "" : searchExp));
        args.putBoolean("left_fragment", leftFragment);
        args.putInt("selected_position", selectedPosition);
        newFragment.setArguments(args);
        newFragment.setActive(true);
        return newFragment;
    }

    // --------------------------------------------------------------------------
    // Life cycle methods

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        logger.d("onCreate");
        // Reset here so onCreateView decides afresh which loader to start for this instance.
        initialized = false;
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);

        // Try to recover from saved state
        if (savedInstanceState != null) {
            logger.d("Recovering saved instance state");
            leftFragment = savedInstanceState.getBoolean("left_fragment", false);

            selectedViewID = savedInstanceState.getString("selected_viewid");
            searchExp = savedInstanceState.getString("search_expression");
            selectedItem = savedInstanceState.getString("selected_gguid");
            selectedPosition = savedInstanceState.getInt("selected_position");
        }

        // Check if arguments are correct and parse them
        if (savedInstanceState == null && getArguments() != null) {
            logger.d("Processing arguments");
            leftFragment = getArguments().getBoolean("left_fragment", false);

            selectedViewID = getArguments().getString("selected_viewid");
            searchExp = getArguments().getString("search_expression");
            selectedItem = getArguments().getString("selected_gguid");
            selectedPosition = getArguments().getInt("selected_position");
        }

        logger.d("Initial parameters - left:" + leftFragment + " selected viewID:" + selectedViewID
                + " search expression:" + searchExp);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Uses the same keys as newInstance so onCreate reads either source with identical code.
        outState.putBoolean("left_fragment", leftFragment);
        outState.putString("selected_viewid", selectedViewID);
        outState.putString("search_expression", searchExp);
        outState.putString("selected_gguid", selectedItem);
        outState.putInt("selected_position", selectedPosition);
        logger.d("Saving instance state - left:" + leftFragment + " selected viewID:"
                + selectedViewID + " search expression:" + searchExp);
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base view supplies the fragmentContent container that the inflated list layout is
        // added to before returning.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        logger.d("onCreateView");

        if (savedInstanceState != null)
            logger.d("Saved instance state is not null");
        View v = inflater.inflate(R.layout.layout_list_wide, container, false);
        removeDarkenerFrom(v);
        // Phone hides the header and uses the navigation bar instead
        if (isPhone) {
            v.findViewById(R.id.header).setVisibility(View.GONE);
            setupPhoneNavigationBar();
        } else {
            ((TextView) v.findViewById(R.id.textFragmentName)).setText(R.string.reports);
        }

        list = (ListView) v.findViewById(R.id.list);

        // Setup listeners
        list.setOnItemClickListener(this);

        // Rows appear only once processCursor swaps in a loaded cursor.
        adapter = new ReportsCursorAdapter("", getActivity(), null);
        adapter.setActive(active);
        adapter.setRefreshClickListener(this);
        // When both values are set, selectedItem wins because it is applied second.
        if (selectedViewID != null)
            adapter.setSelectedGGUID(selectedViewID);
        if (selectedItem != null)
            adapter.setSelectedGGUID(selectedItem);

        list.setVisibility(View.VISIBLE);
        list.setAdapter(adapter);

        // With nothing selected, loader 51 queries the report category content URI with the
        // darkener on; with a selection, loader 53 reads the cache URI and leaves the darkener
        // off.
        if (!initialized) {
            if (selectedViewID == null && selectedItem == null) {
                getLoaderManager().initLoader(51, null, this);
                setLoaderWithDarkenerOn(true);
            } else {
                getLoaderManager().initLoader(53, null, this);
            }
            initialized = true;
        }
        setNoDataFound(false);
        ((ViewGroup) view.findViewById(R.id.fragmentContent)).addView(v);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing the block here lets the next click open a viewer again after the user returns
        // from the previous one.
        blockStartIntents = false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.support.v4.app.LoaderManager.LoaderCallbacks#onCreateLoader(int,
     * android.os.Bundle)
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Both loaders use SELECT_COLUMNS with no selection and sort by SERVER_SORT_ORDER; any
        // other id yields null.
        logger.d("onCreateLoader");
        CursorLoader cursorLoader = null;
        switch (id) {
        case 51:
            // Select all data
            cursorLoader = new CursorLoader(getActivity(), entities.reportCategory.getContentUri(),
                    SELECT_COLUMNS, null, null, ProviderEntity.SERVER_SORT_ORDER.name);
            break;
        case 53:
            cursorLoader = new CursorLoader(getActivity(),
                    entities.reportCategory.getContentUriCache(), SELECT_COLUMNS, null, null,
                    ProviderEntity.SERVER_SORT_ORDER.name);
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
        // Every branch turns the darkener off; on an error or an empty result the adapter keeps
        // whatever cursor it already had.
        if (cursor == null || checkError(cursor)) {
            logger.e("onLoadFinished() - cursor is null or error occured!");
            setConnectionError(true);
            setLoaderWithDarkenerOn(false);
        } else {
            setConnectionError(false);
            // Cursor data is ok
            if (cursor.getCount() == 0) {
                logger.e("onLoadFinished() - cursor count is 0!");
                setNoDataFound(true);
                setLoaderWithDarkenerOn(false);
            } else {
                setNoDataFound(false);
                setLoaderWithDarkenerOn(false);
                logger.d("onLoadFinished Id:" + loaderID + " cursor row count:" + cursor.getCount()
                        + " thread:" + Thread.currentThread().getName());
                logCursorData(cursor);
                // Only results from loaders 51 and 53 reach the adapter.
                if (loaderID == 51
                        || loaderID == 53) {
                    catResults = cursor;
                    adapter.swapCursor(catResults);
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        logger.d("onLoaderReset");
        // The loader is about to close its cursor, so the adapter must stop referring to it.
        adapter.swapCursor(null);
    }

    /**
     * When a report is clicked, the locally stored file is opened with an intent
     * if it exists, otherwise the report is downloaded.
     * 
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView,
     *      android.view.View, int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Every path after this point, including the early return when there is no tab controller,
        // ends by calling freeEventLock.
        if (controller.getEventLock(2)) {
            if (active) {
                logger.d("onItemClick");
                TabController tc = getParentTabController();
                if (tc == null) {
                    controller.freeEventLock();
                    return;
                }
                selectedPosition = position;
                // The ViewHolder is stored as the row view's tag and carries the report's gguid,
                // name and local file path.
                ReportsCursorAdapter.ViewHolder holder = (ReportsCursorAdapter.ViewHolder) view
                        .getTag();
                // A null or empty path means the report has never been stored, so it is
                // downloaded.
                if (holder.filepath == null || holder.filepath.equals("")) {
                    logger.v(" ReportCategories - No file path, start download");
                    this.download(holder);
                } else {
                    // A path whose file has since disappeared is treated like a missing path and
                    // downloaded again.
                    if (new File(holder.filepath).exists() == true) {
                        Uri path = Uri.fromFile(new File(holder.filepath));
                        // use lastPathSegment, it returns full file name
                        String mimeType = Utility.getMimeTypeFromExtension(path.getLastPathSegment()
                                .substring(path.getLastPathSegment().lastIndexOf(".") + 1));
                        viewReportWithIntent(path, mimeType);
                    } else {
                        logger.w(" ReportCategories - File NOT found!");
                        this.download(holder);
                    }
                }
            }
        } else {
            logger.e(" ReportCategories onItemClick - event not handled because the fragment is not active");
        }
        controller.freeEventLock();
    }

    /**
     * The begin, cancel and progress callbacks are empty, so no progress is shown beyond the
     * adapter's download set.
     */
    @Override
    public void onBegin(String gguid) {
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onUpdate(int progress) {
    }

    /**
     * The adapter change is posted to the handler as TASK_ID_NOTIFY_ADAPTER rather than applied to
     * the list here.
     */
    @Override
    public void onFinished(File file, String gguid) {
        // remove action
        if (gguid != null) {
            adapter.removeFromDownloadsSet(gguid);
            messageToUIThread(handler, TASK_ID_NOTIFY_ADAPTER, null);
        }
        if (file != null && file.exists()) {
            logger.d("File exists, try to open it...");
            // Records the file's absolute path against the gguid in the report history cache
            // before opening it.
            entities.reportHistory.insertCacheWithSpecialRules(context, gguid, null, null, false,
                    file.getAbsolutePath());
            Uri path = Uri.fromFile(file);
            logger.d("path: " + path);
            DownloadQueue downloadQueue = DownloadQueue.getInstance();
            // Unlike onItemClick, the MIME type comes from the queue entry for this gguid, not
            // from the file extension.
            String mimeType = downloadQueue.getMimeType(gguid);
            viewReportWithIntent(path, mimeType);
        }
    }

    /**
     * HTML is sent explicitly to the platform HTML viewer activity; other types go to whatever app
     * resolves ACTION_VIEW. FLAG_ACTIVITY_NEW_TASK is set on every intent.
     */
    private void viewReportWithIntent(Uri path, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(path, mimeType);
        // HTML reports are opened with the built-in HTML viewer
        if ("text/html".equals(mimeType)) {
            intent.setClassName("com.android.htmlviewer",
                    "com.android.htmlviewer.HTMLViewerActivity");
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startIntent(intent);
    }

    /**
     * Start an intent if currently not blocked
     * 
     * @param intent
     */
    private void startIntent(Intent intent) {
        // The intent is dropped silently when blocked or when the fragment is not visible. When no
        // app can handle it, a MarketDialogFragment is shown with the intent's MIME type passed to
        // setSearchFor.
        try {
          if (!blockStartIntents & this.isVisible()) {
              startActivity(intent);
              blockStartIntents = true;
          }
        } catch (ActivityNotFoundException e) {
            MarketDialogFragment dialog = MarketDialogFragment.newInstance();
            dialog.setSearchFor(intent.getType());
            dialog.showDialog(controller, this.fragmentManager);
        } catch (IllegalStateException e) { //All we can do is not start the intent
          e.printStackTrace();
        }
    }

    /**
     * A null gguid clears the whole download set; otherwise only that report is removed. Either
     * way the list is refreshed.
     */
    @Override
    public void onError(Exception e, String gguid) {
        // remove action
        if (gguid != null) {
            adapter.removeFromDownloadsSet(gguid);
            messageToUIThread(handler, TASK_ID_NOTIFY_ADAPTER, null);
        } else {
            adapter.removeAllFromDownloadsSet();
            messageToUIThread(handler, TASK_ID_NOTIFY_ADAPTER, null);
        }
        if (!blockStartIntents) {
            // Chooses one dialog. A ServerException with code "not-found" (any case) gives
            // document-not-found. A FileNotFoundException whose message contains "EBUSY" gives the
            // busy error, and any other FileNotFoundException gives the SD card error. Everything
            // else gives the generic server error.
            if (((e instanceof ServerException) && ((ServerException) e).getErrorCode()
                    .equalsIgnoreCase("not-found"))) {
                messageToUIThread(handler, TASK_ID_DOCUMENT_NOT_FOUND, null);

            } else if (e instanceof FileNotFoundException) {
                // FileNotFound can occur when sdcard is unmounted, in that case
                // informUser about that
                if (e.getMessage() != null && e.getMessage().contains("EBUSY")) {
                    messageToUIThread(handler, TASK_ID_EBUSY_ERROR, null);
                } else {
                    messageToUIThread(handler, TASK_ID_SDCARD_ERROR, null);
                }
            } else {
                messageToUIThread(handler, TASK_ID_SERVER_ERROR, null);
            }
        }
    }

    /**
     * Messages are ignored unless controller.isBrowserRunning(), and any exception raised while
     * showing a dialog is printed and discarded.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (controller.isBrowserRunning()) {
                try {
                    switch (msg.what) {
                    case TASK_ID_DOCUMENT_NOT_FOUND:
                        logger.e("TASK_ID_DOCUMENT_NOT_FOUND");
                        showAlertDialog(getString(R.string.error),
                                getString(R.string.server_error_document_not_found));
                        break;
                    case TASK_ID_SERVER_ERROR:
                        logger.e("TASK_ID_SERVER_ERROR");
                        showAlertDialog(getString(R.string.error),
                                getString(R.string.server_error_request_not_processed));
                        break;
                    case TASK_ID_SDCARD_ERROR:
                        logger.e("TASK_ID_SDCARD_ERROR");
                        showAlertDialog(getString(R.string.error),
                                getString(R.string.no_sdcard));
                        break;
                    // Always restarts loader 53, so after a download starts, ends or fails the
                    // list is reread from the cache URI, even if loader 51 filled it first.
                    case TASK_ID_NOTIFY_ADAPTER:
                        logger.e("TASK_ID_NOTIFY_ADAPTER");
                        // loader will be restarted to refresh the list
                        getLoaderManager().restartLoader(53, null,
                                ReportsFragment.this);
                        break;
                    case TASK_ID_EBUSY_ERROR:
                        logger.e("TASK_ID_SDCARD_ERROR");
                        showAlertDialog(getString(R.string.error),
                                getString(R.string.error_ebusy));
                        break;

                    case 11:
                        showAlertDialog(getString(R.string.connection_error_short),
                                getString(R.string.operation_couldnt_be_completed),
                                1);
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Used for the refresh button registered through adapter.setRefreshClickListener; the
        // ViewHolder is read from the button's parent, so the button must sit directly inside the
        // tagged row view. It downloads even when a local file exists.
        ReportsCursorAdapter.ViewHolder holder = (ReportsCursorAdapter.ViewHolder) ((View) v.getParent()).getTag();
        this.download(holder);
    }

    /**
     * Skipped while this gguid is already downloading. The task is put into the queue and the
     * listener is set before execute, so onFinished and getMimeType can find it; the task receives
     * the gguid, "html" and the report name.
     */
    private void download(ReportsCursorAdapter.ViewHolder holder) {
        if (!adapter.isDownloadInProgress(holder.gguid)) {
            ServerCalls.DownloadTask dt = new ServerCalls.DownloadTask(getActivity(),
                    2);
            downloadQueue.put(holder.gguid, dt);
            dt.setDownloadEventListener(this);
            adapter.addToDownloadsSet(holder.gguid);
            messageToUIThread(handler, TASK_ID_NOTIFY_ADAPTER, null);
            dt.execute(new String[] { holder.gguid, "html", holder.name });
        }
    }

    @Override
    public String getFragmentTitle() {
        // Returns null once the fragment is detached, when getString has no context to use.
        return !isDetached() ? getString(R.string.reports) : null;
    }

    @Override
    protected NewEntityLayer getNewEntityLayer(TabController tabController,
            LinkItem linkTo) {
        // This fragment does not create new entities, so any call ends in a Defect.
        throw new Defect();
    }

    @Override
    public int getTabIconResourceId() {
        return R.drawable.app_reports;
    }
}
