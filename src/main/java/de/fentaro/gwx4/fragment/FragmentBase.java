/*
 * Provides the shared base for the browser's screen fragments: lifecycle logging, a darkener
 * overlay and loader panel, a message area, error and alert dialogs, phone navigation-bar buttons,
 * an overflow menu, and helpers that open new-entity, contact, document and appointment layers.
 * Each fragment is tied to a Layer through setLayer, and getLayer and getParentTabController
 * finish the current activity when that link or its tab controller is missing. Loader results go
 * through handleLoadFinished, which parks cursors from loaders with ids below 100 while the static
 * animating flag is set. When a transition built in onCreateAnimation ends, setAnimating(false)
 * notifies every subscribed fragment so it can process the parked cursors. Subclasses fill in
 * hooks such as processCursor, populateMoreOverflow, getGwObjectType and canCreateNewEntity.
 */
package de.fentaro.gwx4.fragment;

import static de.fentaro.gwx4.dsl.layer.builder.FragmentFactory.addressNewCompanyDetails;
import static de.fentaro.gwx4.dsl.layer.builder.FragmentFactory.addressNewPersonDetails;
import static de.fentaro.gwx4.dsl.layer.builder.FragmentFactory.appointmentNewDetails;
import static de.fentaro.gwx4.dsl.layer.builder.FragmentFactory.newEntity;
import static de.fentaro.gwx4.dsl.layer.builder.FragmentFactory.newEntityDetails;
import static de.fentaro.gwx4.dsl.layer.builder.LayerBuilder.aNewLayer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.inject.Inject;

import de.fentaro.gwx4.Defect;
import de.fentaro.gwx4.R;
import de.fentaro.gwx4.UserProfile;
import de.fentaro.gwx4.XRMApplication;
import de.fentaro.gwx4.activity.XRMBrowser;
import de.fentaro.gwx4.adapter.DossierCursorAdapter;
import de.fentaro.gwx4.adapterlayer.usecase.PhotoUploadUseCaseSolver;
import de.fentaro.gwx4.cache.MemoryCache;
import de.fentaro.gwx4.command.Command;
import de.fentaro.gwx4.command.CommandClickListener;
import de.fentaro.gwx4.command.CommandWithEventLock;
import de.fentaro.gwx4.command.SaveToLayerCommand;
import de.fentaro.gwx4.controller.Controller;
import de.fentaro.gwx4.controller.NavigationController;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.core.entity.DossierFilterData;
import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.core.entity.ObjectType;
import de.fentaro.gwx4.core.entity.ParticipantData;
import de.fentaro.gwx4.core.usecase.PhotoUploadUseCase;
import de.fentaro.gwx4.core.usecase.PhotoUploadUseCaseListener;
import de.fentaro.gwx4.core.usecase.PhotoUploadUseCaseNotifier;
import de.fentaro.gwx4.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx4.field.Field;
import de.fentaro.gwx4.fragment.details.AppointmentDetailsFragment;
import de.fentaro.gwx4.fragment.details.ContactDetailsFragment;
import de.fentaro.gwx4.fragment.details.DocumentDetailsFragment;
import de.fentaro.gwx4.fragment.details.DossierDetailsFragment;
import de.fentaro.gwx4.fragment.details.EmailDetailsFragment;
import de.fentaro.gwx4.fragment.details.HVProductDetailsFragment;
import de.fentaro.gwx4.fragment.details.HVReceiptDetailsFragment;
import de.fentaro.gwx4.fragment.details.HVReportTextDetailsFragment;
import de.fentaro.gwx4.fragment.details.HVShortHandTextDetailsFragment;
import de.fentaro.gwx4.fragment.details.HVTransactionVolumeDetailsFragment;
import de.fentaro.gwx4.fragment.details.JobDetailsFragment;
import de.fentaro.gwx4.fragment.details.OpportunityDetailsFragment;
import de.fentaro.gwx4.fragment.details.ProjectDetailsFragment;
import de.fentaro.gwx4.fragment.details.QuestionaireDetailsFragment;
import de.fentaro.gwx4.fragment.details.TaskDetailsFragment;
import de.fentaro.gwx4.fragment.details.VoucherDetailsFragment;
import de.fentaro.gwx4.fragment.dialog.AlertDialogFragment;
import de.fentaro.gwx4.fragment.dialog.DashboardDialogFragment;
import de.fentaro.gwx4.fragment.dialog.QuestionnaireTemplateSelectFragment;
import de.fentaro.gwx4.fragment.dialog.ReportTemplateSelectFragment;
import de.fentaro.gwx4.fragment.dialog.SelectWhatToDoDialogFragment;
import de.fentaro.gwx4.fragment.dialog.SelectWhatToDoItem;
import de.fentaro.gwx4.fragment.separate.ViewGwObjectFragment;
import de.fentaro.gwx4.interfaces.AlertDialogFragmentListener;
import de.fentaro.gwx4.interfaces.ErrorDialogFragmentListener;
import de.fentaro.gwx4.interfaces.QuestionnaireTemplateSelectListener;
import de.fentaro.gwx4.layer.Layer;
import de.fentaro.gwx4.notifier.Notifiable;
import de.fentaro.gwx4.notifier.Notifier;
import de.fentaro.gwx4.provider.DatabaseHelper;
import de.fentaro.gwx4.provider.Entities;
import de.fentaro.gwx4.provider.ProviderEntity;
import de.fentaro.gwx4.provider.ServerCalls;
import de.fentaro.gwx4.provider.ServerProvider;
import de.fentaro.gwx4.provider.entity.ErrorLog;
import de.fentaro.gwx4.util.Compatibility;
import de.fentaro.gwx4.util.CursorUtility;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.LinkItem;
import de.fentaro.gwx4.util.Utility;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import roboguice.RoboGuice;
import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectExtra;

/**
 * Fragment base implementation.
 */
public abstract class FragmentBase extends RoboFragment
        implements ErrorDialogFragmentListener, LoaderManager.LoaderCallbacks<Cursor>,
        SelectWhatToDoDialogFragment.DialogDismissListener {
    /**
     * Bundle keys offered to subclasses for arguments and saved state; this class itself reads
     * none of the ENTRY_ keys.
     */
    protected static final String ENTRY_SEARCHEXPRESSION = "search_expression";
    protected static final String ENTRY_VIEWPAGER_PAGE = "page";
    protected static final String ENTRY_LEFT_FRAGMENT = "left_fragment";
    protected static final String ENTRY_HINTTEXT = "hint_text";
    protected static final String ENTRY_VIEWNAME = "viewname";
    protected static final String ENTRY_ALLDAY_VISIBLE = "allday_visible";
    protected static final String ENTRY_INITIALPAGEINDEX = "initialPageIndex";
    protected static final String ENTRY_ALL_PARTICIPANTS = "all_participants";
    protected static final String ENTRY_SELECTED_PARTICIPANTS = "selected_participants";
    protected static final String ENTRY_SELECTED_DATE = "selected_date";
    protected static final String ENTRY_SELECTED_VIEWID = "selected_viewid";
    protected static final String ENTRY_SELECTED_NAME = "selected_name";
    protected static final String ENTRY_SELECTED_GGUID = "selected_gguid";
    protected static final String ENTRY_SELECTED_POSITION = "selected_position";
    protected static final String ENTRY_HAS_TO_EMPTY = "hasToEmpty";
    protected static final String ENTRY_DISPLAYED_DAYS = "displayed_days";
    protected static final String ENTRY_SELECTED_USER_GGUID = "selected_user_gguid";
    protected static final String ENTRY_SELECTED_IS_HOLIDAY = "selected_is_holiday";
    protected static final String ENTRY_OBJECT_TYPE = "object_type";
    protected static final String ENTRY_GW_OBJECTTYPE = "ENTRY_GW_OBJECTTYPE";
    protected static final String ENTRY_VISIBLE_PAGE = "visible_page";
    protected static final String ENTRY_VISIBLE_PAGE2 = "visible_page2";
    protected static final String ENTRY_VIEWID = "viewid";

    private static FileLogger.Logger logger = FileLogger.getLogger(FragmentBase.class.getSimpleName());

    /**
     * Shared by all fragments. It is true while a fragment transition animation runs, and it is
     * switched through setAnimating from the listener attached in onCreateAnimation. While it is
     * set, the darkener and loader change state without playing their animations, and cursors from
     * loaders with ids below 100 are parked instead of processed.
     */
    protected static volatile boolean animating;

    /**
     * Bundle key that SaveGguidToLayerCommand writes the selected gguid under.
     */
    protected static final String ONSAVE_SELECTEDGGUID = "selectedGguid";
    /**
     * Static count of logout-error dialogs opened by checkError, decremented in
     * onCloseErrorDialog. A new dialog appears only while the count is zero or below, and because
     * the field is static, one open dialog blocks further ones from every fragment.
     */
    private static int openErrorDialogs = 0;
    @Inject
    protected FragmentManager fragmentManager;
    @Inject
    protected DatabaseHelper databaseHelper;
    @Inject
    protected Controller controller;
    @Inject
    protected ContentResolver contentResolver;
    @Inject
    protected Entities entities;
    @Inject
    protected Context context;

    /**
     * Read by RoboGuice from the activity's "IS_PHONE" intent extra; when true, initButtons hides
     * the overflow button whatever the menu holds.
     */
    @InjectExtra("IS_PHONE")
    protected boolean isPhone;
    @Inject
    protected Resources resources;
    @Inject
    protected NavigationController navigationController;

    /**
     * Root view stored by onCreateView and cleared in onDestroyView; most view helpers below log
     * and return when it is null.
     */
    protected View view;
    protected ServerCalls serverCalls = ServerCalls.getInstance();
    protected String hintText = "";
    protected String searchExp = "";
    /**
     * Weights given to overflow items, chained from one another: EDIT_SAVE 0, APPOINTMENT 10, TASK
     * 20, MEMO 30, OPPORTUNITY 40, REPORT 50, QUESTIONNAIRE 60, PHONE_CALL 65, PHOTO 70,
     * JUMP_TODAY 80.
     */
    protected final int MOREOVERFLOW_WEIGHT_EDIT_SAVE = 0;
    protected final int MOREOVERFLOW_WEIGHT_APPOINTMENT = 10;
    protected final int MOREOVERFLOW_WEIGHT_TASK = MOREOVERFLOW_WEIGHT_APPOINTMENT + 10;
    protected final int MOREOVERFLOW_WEIGHT_MEMO = MOREOVERFLOW_WEIGHT_TASK + 10;
    protected final int MOREOVERFLOW_WEIGHT_OPPORTUNITY = MOREOVERFLOW_WEIGHT_MEMO + 10;
    protected final int MOREOVERFLOW_WEIGHT_REPORT = MOREOVERFLOW_WEIGHT_OPPORTUNITY + 10;
    protected final int MOREOVERFLOW_WEIGHT_QUESTIONNAIRE = MOREOVERFLOW_WEIGHT_REPORT + 10;
    protected final int MOREOVERFLOW_WEIGHT_PHONE_CALL = MOREOVERFLOW_WEIGHT_QUESTIONNAIRE + 5;
    protected final int MOREOVERFLOW_WEIGHT_PHOTO = MOREOVERFLOW_WEIGHT_PHONE_CALL + 5;
    protected final int MOREOVERFLOW_WEIGHT_JUMP_TODAY = MOREOVERFLOW_WEIGHT_PHOTO + 10;
    protected View messageView;
    protected TextView messageTextView;
    protected View loaderView;
    protected View darkenerView;
    protected ImageButton overflowButton;
    /**
     * Set by handleLoadFinished when it parks a cursor and cleared by processPendingCursor, so a
     * fragment with nothing parked ignores the end-of-animation notification.
     */
    protected volatile boolean pendingCursorProcessing;
    /**
     * While true, setDarkenerOn refuses every change and only logs; setForcedDarkener is the
     * method that sets and clears it.
     */
    protected volatile boolean forcedDarkener = false;
    /**
     * Keyed by loader id, so a second result from the same loader during one animation replaces
     * the first before it is ever processed.
     */
    protected Map<Integer, Cursor> pendingCursors = new HashMap<>();
    protected Layer layer;
    protected volatile boolean active;
    protected boolean enableLongClick = true;
    /**
     * Filled by populateMoreOverflow overrides. Its size picks the behaviour in initButtons,
     * getRightButtonDrawable and createNavigationBarRightCommand: 0 gives no button, 1 runs that
     * item directly, and more opens a selection dialog.
     */
    protected ArrayList<SelectWhatToDoItem> moreOverflowItems = new ArrayList<>();
    protected boolean recreatedFromLayer = false;
    private String fragmentTag;
    /**
     * Id of the container view that onCreateAnimation makes visible before an enter animation; it
     * is looked up in the activity, not in this fragment's view.
     */
    public int frameId;
    /**
     * Set by removeDarkenerFromLayout and read once by removeDarkenerFrom during onCreateView.
     */
    private boolean removeDarkenerFromLayout;
    /**
     * Set by startUploadPhoto; onActivityResult ignores every result while it is null.
     */
    private PhotoUploadUseCaseNotifier photoUploadUseCase;
    /**
     * Shared between the left button's long-click listener, which sets it, and its touch listener,
     * which acts on ACTION_UP only while it is set; the back command resets it.
     */
    private boolean isLongClick = false;
    private DashboardDialogFragment dialog;
    /**
     * Single-press guard for the overflow dialog: taken by getButtonLock and released by
     * freeButtonLock through onDialogDismiss.
     */
    private boolean buttonPressed = false;
    /**
     * Static notifier shared by every fragment; setAnimating(false) delivers to all subscribers at
     * once.
     */
    private static Notifier animateLockSubscribtions = new Notifier();
    /**
     * Per-fragment subscriber, registered in onCreate and removed in onDestroyView, that processes
     * this fragment's parked cursors when an animation ends.
     */
    private Notifiable animateLockSubscriber = new Notifiable() {
        @Override
        public void deliver() {
            if (pendingCursorProcessing) {
                processPendingCursor();
            }
        }
    };
    private TextView navigationTitle;
    private ImageButton leftImageButton;
    private Button leftButton;
    private ImageButton rightImageButton;
    private Button rightButton;

    /**
     * Builds a layer for a new entity of getGwObjectType, linked to linkTo. It throws Defect
     * unless a subclass overrides canCreateNewEntity to return true, so it must only be reached
     * from screens that allow creation.
     */
    protected Layer getNewEntityLayer(TabController tabController, LinkItem linkTo) {
        if (!canCreateNewEntity()) {
            throw new Defect();
        }

        return aNewLayer(tabController, context).with(getGwObjectType()).with(newEntityDetails()).linktTo(linkTo)
                .name(newEntity()).build();
    }

    /**
     * @return Can this screen be open for new entity?
     */
    protected boolean canCreateNewEntity() {
        // Default is false, which makes getNewEntityLayer throw.
        return false;
    }

    /**
     * Subclasses that use createNewButtonCommand or getNewEntityLayer must override this; the base
     * version always throws Defect.
     */
    protected ObjectType getGwObjectType() {
        throw new Defect();
    }

    /**
     * Refresh the current fragment
     */
    public void refresh() {
        // empty
    }

    /**
     * Refreshes the left panel only when the layer has a left fragment; with no layer, getLayer
     * finishes the activity first.
     */
    protected void refreshLeftFragment() {
        if (getLayer().getLeftFragment() != null) {
            getLayer().getLeftPanel().refresh();
        }
    }

    public String getSimpleName() {
        return getClass().getSimpleName();
    }

    /**
     * Replace unwanted chars for saving them into bundle
     */
    public String searchSafeString(String search) {
        // Makes a search text storable by swapping every "/" for "#SE_PER#", for example "a/b"
        // becomes "a#SE_PER#b"; null stays null.
        return search != null ? search.replace("/", "#SE_PER#") : null;
    }

    /**
     * Reload the schema
     */
    public void reloadSchema() {
        // The instanceof test holds for every FragmentBase, since the class implements
        // LoaderManager.LoaderCallbacks. Loader id 8 is started with this fragment as callbacks
        // when it does not exist yet, and otherwise forced to reload.
        if (this instanceof LoaderManager.LoaderCallbacks) {
            LoaderManager loaderManager = getLoaderManager();
            if (loaderManager != null) {
                Loader loader = loaderManager.getLoader(8);

                if (loader == null) {
                    loaderManager.initLoader(8, null, this);
                } else {
                    loader.forceLoad();
                }
            }
        }
    }

    /**
     * @return The active tabcontroller
     */
    public TabController getParentTabController() {
        // Returns the layer's tab controller. When the layer is missing or has no tab controller,
        // it marks the browser as stopping, finishes the current activity if there is one, and
        // returns null, so callers must handle null.
        TabController tc;
        if (layer == null) {
            controller.setBrowserStopping();
            tc = null;
            FragmentActivity activity = controller.getCurrentActivity();
            if (activity != null) {
                activity.finish();
            }
        } else {
            tc = layer.getTabController();

            if (tc == null) {
                controller.setBrowserStopping();
                FragmentActivity activity = controller.getCurrentActivity();
                if (activity != null) {
                    activity.finish();
                }
                tc = null;
            }
        }

        return tc;
    }

    @Override
    public void onCloseErrorDialog() {
        // Pairs with the increment in checkError's handler so the next logout error can open a
        // dialog again.
        openErrorDialogs--;
    }

    protected String getErrorCode(Cursor c) {
        // Reads the "ERROR_CODE_COLUMN" value of the first row. A null, closed or empty cursor, or
        // a missing value, all give "unknown".
        if (c != null && !c.isClosed() && c.moveToFirst()) {
            return CursorUtility.getString(c, "ERROR_CODE_COLUMN", "unknown");
        }
        return "unknown";
    }

    /**
     * Check the given cursor if error code exist
     */
    protected boolean checkError(Cursor c) {
        // A closed cursor counts as an error, while a null or empty cursor does not. Otherwise the
        // first row's "ERROR_CODE_COLUMN" decides: any non-null value is logged and reported as an
        // error.
        boolean hasError = false;

        if (c != null) {
            if (c.isClosed()) {
                hasError = true;
            } else if (c.moveToFirst()) {
                String error = CursorUtility.getString(c, "ERROR_CODE_COLUMN");

                if (error != null) {
                    logger.e("checkError() - " + error);
                    Activity activity = getActivity();

                    // Only errors listed in ServerCalls.LOGOUT_ERRORS, raised while hosted by
                    // XRMBrowser, lead to a dialog; other errors are only logged and returned as
                    // true.
                    if (activity != null && activity instanceof XRMBrowser && ServerCalls.LOGOUT_ERRORS.contains(error)) {
                        // The Handler is created without a Looper argument, so it binds to the
                        // Looper of the thread running checkError, and the message is handled
                        // there.
                        messageToUIThread(new Handler() {
                            @Override
                            public void handleMessage(Message msg) {

                                // Dropped silently when the browser is no longer running by the
                                // time the message is handled.
                                if (controller.isBrowserRunning()) {
                                    switch (msg.what) {
                                        case 11:
                                            // Shows at most one such dialog across all fragments:
                                            // the first increments the static count, and later
                                            // errors are skipped until onCloseErrorDialog lowers
                                            // it again. Type 1 routes the dialog's callbacks back
                                            // to this fragment.
                                            if (openErrorDialogs <= 0) {
                                                openErrorDialogs++;

                                                showAlertDialog(getString(R.string.connection_error_short),
                                                        getString(R.string.operation_couldnt_be_completed),
                                                        1);
                                            }

                                            break;
                                    }
                                }
                            }
                        }, 11, error);
                    }

                    hasError = true;
                }
            }
        }

        return hasError;
    }

    public String getFragmentTag() {
        return fragmentTag;
    }

    public void setFragmentTagFromId(String id) {
        // Tag is the concrete class's simple name followed by id, for example
        // "ContactDetailsFragment" and "42" give "ContactDetailsFragment42".
        fragmentTag = getSimpleName() + id;
    }

    /**
     * Get the parent layer
     *
     * @return Parent layer or null.
     */
    protected Layer getLayer() {
        // Missing layer is treated as fatal for the screen: the browser is marked as stopping, the
        // current activity is finished, and null is returned to the caller.
        if (layer == null) {
            controller.setBrowserStopping();
            logger.e("getLayer - layer is NULL");
            controller.getCurrentActivity().finish();
            return null;
        }

        return layer;
    }


    public void setLayer(Layer layer) {
        this.layer = layer;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        logger.d("onAttach() " + fragmentTag);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.d("onCreate() " + fragmentTag);

        // Subscribes to the shared animation notifier here; onDestroyView removes the
        // subscription.
        subscribeToLicenseChecking(animateLockSubscriber);


    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Requires setLayer to have been called before the activity is created; otherwise getLayer
        // stops the browser and returns null.
        getLayer().notifyFragmentCreated(this);
        logger.d("onActivityCreated() " + fragmentTag);
    }


    @Override
    public void onStart() {
        super.onStart();
        logger.d("onStart() " + fragmentTag);
    }


    @Override
    public void onResume() {
        super.onResume();
        logger.d("onResume() " + fragmentTag);
    }


    @Override
    public void onPause() {
        super.onPause();
        logger.d("onPause() " + fragmentTag);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        logger.d("onSaveInstanceState() " + fragmentTag);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cached views are dropped so that helpers such as setDarkenerOn and setLoaderOn look them
        // up again in the next inflated view.
        view = null;
        logger.d("onDestroyView() " + fragmentTag);

        view = null;

        unsubscribeToLicenseChecking(animateLockSubscriber);

        messageView = null;
        messageTextView = null;
        darkenerView = null;
        loaderView = null;
        overflowButton = null;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        logger.d("onDestroy() " + fragmentTag);
    }


    @Override
    public void onDetach() {
        super.onDetach();
        logger.d("onDetach() " + fragmentTag);
    }

    /**
     * Logs only the column names, not row values. It also moves the cursor to its first row, which
     * changes the caller's cursor position.
     */
    protected void logCursorData(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            StringBuilder sb = new StringBuilder();
            sb.append("Cursor data:\n");

            for (int i = 0; i < cursor.getColumnCount(); i++) {
                sb.append(cursor.getColumnName(i)).append(" ");
            }

            sb.append("\n");
            cursor.moveToFirst();
            logger.d(sb.toString());
        } else {
            logger.e("logCursorData - cursor is null");
        }
    }

    /**
     * Looks up the message include and its text view once and caches them; view must be non-null
     * when called.
     */
    protected void checkMessageViews() {
        if (this.messageView == null) {
            this.messageView = view.findViewById(R.id.include_message);
        }

        if (this.messageTextView == null) {
            this.messageTextView = (TextView) this.messageView.findViewById(R.id.textMessage);
        }
    }

    /**
     * Shares one message area with setDataRecordNotExistsError and setConnectionError, so
     * whichever is switched on last sets the text, and switching any of them off hides it.
     */
    protected void setNoDataFound(boolean on) {
        checkMessageViews();

        if (on) {
            this.messageTextView.setText(R.string.no_data_found);
            messageView.setVisibility(View.VISIBLE);
        } else {
            messageView.setVisibility(View.GONE);
        }
    }


    /**
     * Queries the ErrorLog CODE column of the given row URI. A null URI, a null or empty cursor,
     * or a missing value all yield "unknown".
     */
    protected String getInsertErrorCode(Uri error_uri) {
        String errorCode;
        if (error_uri != null) {
            String[] projection = new String[] { ErrorLog.CODE.name };
            Cursor c = contentResolver.query(error_uri, projection, null, null, null);
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                errorCode = CursorUtility.getString(c, ErrorLog.CODE.name, "unknown");
            } else {
                errorCode = "unknown";
            }
        } else {
            errorCode = "unknown";
        }

        return errorCode;
    }

    protected void setDataRecordNotExistsError(boolean on) {
        checkMessageViews();

        if (on) {
            this.messageTextView.setText(R.string.error_data_record_no_longer_exists);
            messageView.setVisibility(View.VISIBLE);
        } else {
            messageView.setVisibility(View.GONE);
        }
    }


    /**
     * Editing is disabled only if the device is offline when the error is shown, and re-enabled
     * only if it is online when the error is cleared.
     */
    protected void setConnectionError(boolean on) {
        checkMessageViews();

        if (on) {
            this.messageTextView.setText(R.string.connection_error);
            messageView.setVisibility(View.VISIBLE);

            if (!isOnline()) {
                disableEditing(true);
            }
        } else {
            messageView.setVisibility(View.GONE);

            if (isOnline()) {
                disableEditing(false);
            }
        }
    }

    /**
     * Online means an active network exists and reports both available and connected.
     * getActivity() is used, so the fragment must be attached when this is called.
     */
    public boolean isOnline() {
        ConnectivityManager connMgr = (ConnectivityManager) getActivity().getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        return connMgr != null && connMgr.getActiveNetworkInfo() != null && connMgr.getActiveNetworkInfo().isAvailable()
                && connMgr.getActiveNetworkInfo().isConnected();
    }

    /**
     * Hook for subclasses; does nothing here.
     */
    protected void disableEditing(boolean disable) {
    }

    /**
     * Override to point the darkener helpers at another view id.
     */
    protected int getDarkenerResId() {
        return R.id.include_darkener;
    }

    /**
     * Passes !on to Utility.enableView for the root view. The order of steps lets the forced flag
     * through: when already forced, the flag is cleared before setDarkenerOn runs so it is not
     * refused; otherwise setDarkenerOn runs first and the flag is set afterwards. For example,
     * forced false and on true shows the darkener and then locks it; forced true and on false
     * unlocks it and hides it; forced true and on true leaves it locked and only logs.
     */
    public void setForcedDarkener(boolean on) {
        Utility.enableView((ViewGroup) view, !on);

        if (forcedDarkener) {
            forcedDarkener = on;
            setDarkenerOn(on);
        } else {
            setDarkenerOn(on);
            forcedDarkener = on;
        }
    }

    /**
     * Shows or hides the darkener overlay unless it is locked by setForcedDarkener. The view is
     * looked up on first use, and a layout without the darkener makes the call return quietly.
     */
    public void setDarkenerOn(boolean on) {
        if (forcedDarkener) {
            logger.e("Error, can't remove darkener, because it is locked!");
        } else {
            logger.d("setDarkenerOn - " + view + ", " + this);

            if (view == null) {
                logger.e("Error, couldn't find base view");
            } else {
                if (darkenerView == null) {
                    darkenerView = view.findViewById(getDarkenerResId());

                    if (darkenerView == null) {
                        return;
                    }

                    // While the overlay is visible, touches on it are consumed so views beneath
                    // cannot be clicked.
                    darkenerView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // Consume the event, so no other object can be clicked
                            return darkenerView != null && darkenerView.getVisibility() != View.GONE;
                        }
                    });

                    if (darkenerView == null) {
                        logger.e("Error, couldn't find view: include_darkener");
                        return;
                    }
                }

                if (on) {
                    if (darkenerView.getVisibility() == View.VISIBLE) {
                        logger.d("setDarkenerOn - it is already on");
                    } else {
                        darkenerView.setVisibility(View.VISIBLE);

                        // During a fragment transition, the overlay is shown at full alpha without
                        // its fade-in animation.
                        if (!animating) {
                            logger.d("setDarkenerOn - start open animation");

                            Compatibility.setAlpha(darkenerView, 1.0F);

                            darkenerView.startAnimation(MemoryCache.getAnimation(MemoryCache.ANIMATION_DARKENER_IN));
                        } else {
                            Compatibility.setAlpha(darkenerView, 1.0F);
                        }
                    }
                } else {
                    if (darkenerView.getVisibility() == View.GONE) {
                        logger.d("setDarkenerOn - it is already off");
                    } else {
                        // Visibility becomes GONE before the fade-out starts; while a transition
                        // runs, only alpha is reset to 1.
                        darkenerView.setVisibility(View.GONE);

                        if (!animating) {
                            logger.d("setDarkenerOn - start close animation");
                            darkenerView.startAnimation(MemoryCache.getAnimation(MemoryCache.ANIMATION_DARKENER_OUT));
                        } else {
                            Compatibility.setAlpha(darkenerView, 1.0F);
                        }
                    }
                }
            }
        }
    }


    protected boolean hasDarkener() {
        return darkenerView != null && darkenerView.getVisibility() == View.VISIBLE;
    }

    /**
     * Shows or hides the loader panel found by id include_loader, animating it unless a fragment
     * transition is running. The text always comes from getLoaderText, even when the panel is
     * already visible.
     */
    @TargetApi(11)
    protected void setLoaderOn(boolean on) {
        if (view == null) {
            logger.e("setLoaderOn view IS NULL");
        } else {
            logger.d("setLoaderOn():" + on);

            if (loaderView == null) {
                if ((loaderView = view.findViewById(R.id.include_loader)) == null) {
                    logger.e("Error, couldn't find view: include_loader");
                    return;
                }
            }

            if (on) {
                if (loaderView.getVisibility() == View.VISIBLE) {
                    TextView loaderTv = (TextView) loaderView.findViewById(R.id.textProgress);
                    loaderTv.setText(getLoaderText());
                    logger.d("setLoaderOn - it is already on");
                } else {
                    loaderView.setVisibility(View.VISIBLE);

                    TextView loaderTv = (TextView) loaderView.findViewById(R.id.textProgress);
                    loaderTv.setText(getLoaderText());

                    if (!animating) {
                        logger.d("setLoaderOn - start open animation");
                        loaderView.startAnimation(MemoryCache.getAnimation(MemoryCache.ANIMATION_LOADER_IN));
                    } else {
                        logger.d("setLoaderOn - animation skipped");

                        // With the animation skipped, on API 11 and above the panel is shifted by
                        // its own height, downward when shown and upward when hidden.
                        if (Build.VERSION.SDK_INT >= 11) {
                            loaderView.setTranslationY(loaderView.getHeight());
                        }
                    }
                }
            } else {
                if (loaderView.getVisibility() == View.GONE) {
                    logger.d("setLoaderOn - it is already off");
                } else {
                    loaderView.setVisibility(View.GONE);

                    if (!animating) {
                        logger.d("setLoaderOn - start close animation");
                        loaderView.startAnimation(MemoryCache.getAnimation(MemoryCache.ANIMATION_LOADER_OUT));
                    } else {
                        logger.d("setLoaderOn - animation skipped");

                        if (Build.VERSION.SDK_INT >= 11) {
                            loaderView.setTranslationY(-loaderView.getHeight());
                        }
                    }
                }
            }
        }
    }

    /**
     * Updates the loader text only while the panel is visible; the panel is looked up if it has
     * not been cached yet.
     */
    protected void refreshLoaderText() {
        if (loaderView == null) {
            if (view == null) {
                logger.e("Error, refreshLoaderText couldn't find view");
                return;
            }

            if ((loaderView = view.findViewById(R.id.include_loader)) == null) {
                logger.e("Error, refreshLoaderText couldn't find view: include_loader");
                return;
            }
        }

        if (loaderView.getVisibility() == View.VISIBLE) {
            TextView loaderTv = (TextView) loaderView.findViewById(R.id.textProgress);
            loaderTv.setText(getLoaderText());
            logger.d("refreshLoaderText - Text refreshed");
        } else {
            logger.d("refreshLoaderText - loaderView is not visible");
        }
    }

    /**
     * Override to show another loader text.
     */
    protected String getLoaderText() {
        return getString(R.string.loading_data);
    }

    /**
     * Switch darkener and loader on or off together
     */
    public void setLoaderWithDarkenerOn(boolean on) {
        // The darkener is set first, then the loader; a forced darkener blocks only the first
        // step.
        setDarkenerOn(on);
        setLoaderOn(on);
    }


    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Takes a pooled Message and sends it to handler with what set to messageID. A Bundle goes
     * into the message data, any other object into obj, and null leaves both empty.
     */
    public void messageToUIThread(Handler handler, int messageID, Object messageContent) {
        Message message = Message.obtain();

        message.setTarget(handler);
        message.what = messageID;

        if (messageContent != null) {
            if (messageContent instanceof Bundle) {
                message.setData((Bundle) messageContent);
            } else {
                message.obj = messageContent;
            }
        }

        message.sendToTarget();
    }


    /**
     * Sets the shared flag. On false, every subscribed fragment is notified, and each with parked
     * cursors processes them.
     */
    public static void setAnimating(boolean animating) {
        FragmentBase.animating = animating;

        if (!animating) {
            // rebuild cursors
            animateLockSubscribtions.deliver();
        }
    }

    /**
     * Loaders with ids of 100 or more are always processed at once. Lower ids are parked while a
     * transition runs and handled when it ends.
     */
    protected void handleLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        long time = System.currentTimeMillis();

        if (animating && loader.getId() < 100) {
            pendingCursors.put(loader.getId(), cursor);
            pendingCursorProcessing = true;
        } else {
            processCursor(loader.getId(), cursor);
        }

        // Timing is logged only on a thread named "main".
        if (Thread.currentThread().getName().equalsIgnoreCase("main")) {
            logger.d("handleLoadFinished() UI: " + (System.currentTimeMillis() - time) + " ms");
        }
    }

    /**
     * Runs processCursor for each parked loader id, in HashMap order, which is not defined, then
     * clears the map and the pending flag.
     */
    protected void processPendingCursor() {
        long time = System.currentTimeMillis();

        for (Map.Entry<Integer, Cursor> pendingCursor : pendingCursors.entrySet()) {
            processCursor(pendingCursor.getKey(), pendingCursor.getValue());
        }

        pendingCursors.clear();
        pendingCursorProcessing = false;

        if (Thread.currentThread().getName().equalsIgnoreCase("main")) {
            logger.d("processPendingCursor() UI: " + (System.currentTimeMillis() - time) + " ms");
        }
    }

    /**
     * Hook for subclasses that receives every loader result, either directly or after an animation
     * ends.
     */
    protected void processCursor(int loaderID, Cursor cursor) {
    }

    /**
     * Goes back one layer only when the tab controller exists and is above position 0, so the
     * first layer of a tab is never closed here.
     */
    public void closeFragment() {
        TabController tc = getParentTabController();

        if (tc != null && tc.getCurrentLayerPosition() > 0) {
            tc.showPreviousLayer();
        }
    }

    public void cleanUp() {
    }

    protected boolean isForcedDarkener() {
        return forcedDarkener;
    }

    public void showNoConnectionAlertDialog() {
        showAlertDialog(getString(R.string.no_network), getString(R.string.operation_couldnt_be_completed));
    }


    public void showAlertDialog(String title, String message) {
        showAlertDialog(title, message, 0);
    }

    /**
     * Uses this fragment as the dialog listener.
     */
    public void showAlertDialog(String title, String message, int type) {
        showAlertDialog(title, message, type, this);
    }

    public void showAlertDialog(String title, String message, int type, AlertDialogFragmentListener listener) {
        // DialogFragment.show() will take care of adding the fragment
        // in a transaction. We also want to remove any currently showing
        // dialog, so make our own transaction and take care of that here.
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment prev = fragmentManager.findFragmentByTag("alertDialog");

        if (prev != null) {
            fragmentTransaction.remove(prev);

            if (prev instanceof DialogFragment) {
                ((AlertDialogFragment) prev).setListener(null);
                ((AlertDialogFragment) prev).dismiss();
            }
        }

        // Create and show the dialog.
        DialogFragment newFragment = AlertDialogFragment.newInstance(title, message, listener, type);
        // show() adds the new dialog and commits the transaction, so the removal and the addition
        // happen together.
        newFragment.show(fragmentTransaction, "alertDialog");
    }

    public void showReportDialog(String type, String itemgguid) {
        // DialogFragment.show() will take care of adding the fragment
        // in a transaction. We also want to remove any currently showing
        // dialog, so make our own transaction and take care of that here.
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Same replace-then-show pattern under the tag "reportDialog", without clearing any
        // listener.
        Fragment prev = fragmentManager.findFragmentByTag("reportDialog");

        if (prev != null) {
            fragmentTransaction.remove(prev);
        }

        // Create and show the dialog.
        DialogFragment newFragment = ReportTemplateSelectFragment.newInstance(type, itemgguid);
        newFragment.show(fragmentTransaction, "reportDialog");
    }

    public void showQuestionnaireDialog(LinkItem linkTargetItem, QuestionnaireTemplateSelectListener listener) {
        // DialogFragment.show() will take care of adding the fragment
        // in a transaction. We also want to remove any currently showing
        // dialog, so make our own transaction and take care of that here.
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment prev = fragmentManager.findFragmentByTag("questionnaireDialog");

        if (prev != null) {
            fragmentTransaction.remove(prev);
        }

        // The hint text is the user profile's search field title for the questionnaire data object
        // type, and it may be null if there is no entry.
        UserProfile userProfile = XRMApplication.getAppInjector().getInstance(UserProfile.class);
        String hintText = userProfile.getSearchFieldsTitles().get(entities.questionaire.getDataObjectType());

        // Create and show the dialog.
        DialogFragment newFragment = QuestionnaireTemplateSelectFragment.newInstance(linkTargetItem, hintText, listener);
        newFragment.show(fragmentTransaction, "questionnaireDialog");
    }


    @Override
    public void onCloseAlertDialog() {
    }

    /**
     * Returns the "serverVersion" value of the first row of GET_SERVER_VERSION_URI. Any exception,
     * including a null cursor, gives the fixed text "Get server version error" instead.
     */
    public String getServerVersion() {
        String version;

        try {
            Cursor c = contentResolver.query(ServerProvider.GET_SERVER_VERSION_URI, null, null, null, null);
            c.moveToFirst();
            version = CursorUtility.getString(c, "serverVersion");
        } catch (Exception e) {
            e.printStackTrace();
            version = "Get server version error";
        }

        return version;
    }

    public void putDuration(ContentValues values, long startTimestamp, long endTimestamp) {
        logger.d("putDuration");

        // Duration is written only when Utility.checkServerVersion passes for 13, 0, 8; otherwise
        // values stays unchanged.
        if (Utility.checkServerVersion(getActivity(), 13, 0, 8)) {
            logger.d("start: " + startTimestamp + " , end: " + endTimestamp);

            // Milliseconds converted to days: 86,400,000 ms make one day, so a span of 3 hours
            // (10,800,000 ms) gives 0.125.
            double duration = (endTimestamp - startTimestamp) / 86400000.0;
            logger.d("duration: " + duration);
            values.put(ProviderEntity.DURATION.name, duration);
        } else {
            logger.d("Server version is too low to calculate duration");
        }
    }

    public void refreshCockpit() {
        navigationController.refreshCockpit();
    }

    /**
     * On back button click, close the current layer or do more depending what is underlaying
     *
     * @return Command to execute on back button click
     */
    public Command createNavigationBarLeftCommand() {
        // Back command run under the controller's event lock. It hides the keyboard, resets the
        // long-click flag, and steps back one layer through closeFragment.
        return new CommandWithEventLock(controller) {
            @Override
            public void executePreventBrowserEvent() {

                controller.hideKeyboard();
                isLongClick = false;
                closeFragment();
            }
        };
    }

    public OnLongClickListener getNavigationBarLeftOnLongClickListener() {
        // Returns null when long click is disabled, so setting it removes any earlier listener.
        return enableLongClick ? new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Only when event lock 2 is obtained does a long press open the dashboard dialog
                // and mark the long click. It always returns true, which consumes the long press.
                if (controller.getEventLock(2)) {
                    isLongClick = true;
                    dialog = new DashboardDialogFragment();
                    dialog.showDialog(controller, fragmentManager);
                    controller.freeEventLock();
                }
                return true;
            }
        } : null;
    }

    public OnTouchListener getNavigationBarLeftOnTouchListener() {
        // Completes the long-press gesture: on ACTION_UP after a long press, the dashboard dialog
        // is dismissed and the tab jumps to home. Returning false lets the normal click handling
        // still see the event.
        return enableLongClick
                ? new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        logger.e("islongclick:" + isLongClick);
                        if (event.getAction() == MotionEvent.ACTION_UP && isLongClick) {
                            dialog.dismiss();
                            TabController tc = getParentTabController();
                            tc.showHome();
                        }
                        return false;
                    }
                }
                : null;
    }

    /**
     * On new button click create a new entity
     *
     * @return Command to execute on new button click
     */
    public Command createNewButtonCommand() {
        // Offline, a no-connection dialog is shown instead. Online, the object type handles the
        // new button only while the fragment is marked active; an inactive fragment does nothing.
        return new CommandWithEventLock(controller) {
            @Override
            public void executePreventBrowserEvent() {
                if (!isOnline()) {
                    showNoConnectionAlertDialog();
                } else if (active) {
                    TabController tabController = getParentTabController();
                    getGwObjectType().doNewButtonCommand(tabController, context, null);
                }
            }
        };
    }

    /**
     * Opens the new-entity layer linked to linkTo when online and a tab controller exists.
     * Offline, it shows the no-connection dialog, and with no tab controller it does nothing.
     */
    private Command createNewObjectCommand(final LinkItem linkTo) {
        return new CommandWithEventLock(controller) {
            @Override
            public void executePreventBrowserEvent() {
                if (isOnline()) {
                    TabController tc = getParentTabController();
                    if (tc != null) {
                        getNewEntityLayer(tc, linkTo).create().open();
                    }
                } else {
                    showNoConnectionAlertDialog();
                }
            }
        };
    }

    protected void setEditMode(boolean editMode) {
    }

    /**
     * Asks the parent tab controller for the layer below the current one and returns its name.
     */
    private String getUnderlayingLayerName() {
        return getParentTabController().getUnderlayingLayer().getLayerName();
    }

    public String getLeftButtonName() {
        return getUnderlayingLayerName();
    }

    /**
     * @return The drawable to use for left navigation button, if null string is used.
     */
    public Drawable getLeftButtonDrawable() {
        // Home icon when the layer below is home; null makes setupPhoneNavigationBar fall back to
        // getLeftButtonName.
        return getParentTabController().isUnderlayingLayerTheHome() ? resources.getDrawable(R.drawable.toolbar_home)
                : null;
    }

    /**
     * @return The name to use for right navigation button, if null a drawable is used.
     */
    public String getRightButtonName() {
        // Default null, which hides the right text button when there is no right drawable.
        return null;
    }

    /**
     * Populate moreOverflowItems
     */
    protected void populateMoreOverflow() {
        // Overrides should call this first, or clear the list themselves, because both initButtons
        // and setupPhoneNavigationBar repopulate it.
        moreOverflowItems.clear();
    }

    public String getFragmentTitle() {
        // Null when no layer is set, after getLayer has already finished the activity.
        Layer layer = getLayer();
        return layer != null ? layer.getLayerName() : null;
    }

    /**
     * @return if this layer supports cockpit commands
     */
    public boolean isEnableLongClick() {
        return enableLongClick;
    }

    /**
     * Chooses the details fragment by object type, compared ignoring case, so objectType must not
     * be null. Appointment and holiday differ only in the fourth argument, true for holidays.
     * Phone calls use ViewGwObjectFragment, and any type not listed falls back to
     * DossierDetailsFragment with the type passed on.
     */
    public static FragmentBase getDetailsFragment(String selectedGGUID, String objectType, String hashLayer) {
        FragmentBase detailsFragment;

        if (objectType.equalsIgnoreCase(DossierCursorAdapter.OBJECT_TYPE_ADDRESS)) {
            detailsFragment = ContactDetailsFragment.newInstance(selectedGGUID);
        } else if (objectType.equalsIgnoreCase(DossierCursorAdapter.OBJECT_TYPE_APPOINTMENT)) {
            detailsFragment = AppointmentDetailsFragment.newInstance(false, selectedGGUID, null, false, null, null,
                    null, null);
        } else if (objectType.equalsIgnoreCase(DossierCursorAdapter.OBJECT_TYPE_HOLIDAY)) {
            detailsFragment = AppointmentDetailsFragment.newInstance(false, selectedGGUID, null, true, null, null, null,
                    null);
        } else if (objectType.equalsIgnoreCase(DossierCursorAdapter.OBJECT_TYPE_DOCUMENT)) {
            detailsFragment = DocumentDetailsFragment.newInstance(selectedGGUID);
        } else if (objectType.equalsIgnoreCase(DossierCursorAdapter.OBJECT_TYPE_TODO)) {
            detailsFragment = TaskDetailsFragment.newInstance(selectedGGUID);
        } else if (objectType.equalsIgnoreCase(DossierCursorAdapter.OBJECT_TYPE_TASK)) {
            detailsFragment = JobDetailsFragment.newInstance(selectedGGUID);
        } else if (objectType.equalsIgnoreCase(DossierCursorAdapter.OBJECT_TYPE_PROJECT)) {
            detailsFragment = ProjectDetailsFragment.newInstance(selectedGGUID);
        } else if (objectType.equalsIgnoreCase(DossierCursorAdapter.OBJECT_TYPE_GWQUESTIONAIRE)) {
            detailsFragment = QuestionaireDetailsFragment.newInstance(selectedGGUID);
        } else if (objectType.equalsIgnoreCase(DossierCursorAdapter.OBJECT_TYPE_GWOPPORTUNITY)) {
            detailsFragment = OpportunityDetailsFragment.newInstance(selectedGGUID);
        } else if (objectType.equalsIgnoreCase(DossierCursorAdapter.OBJECT_TYPE_BSVOUCHER)) {
            detailsFragment = VoucherDetailsFragment.newInstance(selectedGGUID);
        } else if (objectType.equalsIgnoreCase(DossierCursorAdapter.OBJECT_TYPE_GWPHONECALL)) {
            detailsFragment = ViewGwObjectFragment.newInstance(new Gguid(selectedGGUID), ObjectType.objectTypePhonecall);
        } else if (objectType.equalsIgnoreCase(DossierCursorAdapter.OBJECT_TYPE_EMAILSTORE)) {
            detailsFragment = EmailDetailsFragment.newInstance(selectedGGUID);
        } else if (objectType.equalsIgnoreCase(DossierCursorAdapter.OBJECT_TYPE_HV_PRODUCT)) {
            detailsFragment = HVProductDetailsFragment.newInstance(selectedGGUID);
        } else if (objectType.equalsIgnoreCase(DossierCursorAdapter.OBJECT_TYPE_HV_REPORT_TEXT)) {
            detailsFragment = HVReportTextDetailsFragment.newInstance(selectedGGUID);
        } else if (objectType.equalsIgnoreCase(DossierCursorAdapter.OBJECT_TYPE_HV_TRANSACTION_VOLUME)) {
            detailsFragment = HVTransactionVolumeDetailsFragment.newInstance(selectedGGUID);
        } else if (objectType.equalsIgnoreCase(DossierCursorAdapter.OBJECT_TYPE_HV_RECEIPT)) {
            detailsFragment = HVReceiptDetailsFragment.newInstance(selectedGGUID);
        } else if (objectType.equalsIgnoreCase(DossierCursorAdapter.OBJECT_TYPE_HV_SHORTHAND_TEXT)) {
            detailsFragment = HVShortHandTextDetailsFragment.newInstance(selectedGGUID);
        } else {
            detailsFragment = DossierDetailsFragment.newInstance(selectedGGUID, objectType);
        }

        // A tag already set by the chosen factory is kept; hashLayer supplies one only when none
        // exists.
        if (detailsFragment.getFragmentTag() == null && hashLayer != null) {
            detailsFragment.setFragmentTagFromId(hashLayer);
        }

        return detailsFragment;
    }

    /**
     * Offers two choices in a selection dialog: a memo, which opens a new document layer, and a
     * photo import, which starts the upload flow with no link target. The dialog is shown under
     * the tag "dialog" without removing an earlier one.
     */
    public void newDocument() {
        ArrayList<SelectWhatToDoItem> dialogItems = new ArrayList<>();

        Command newMemoCommand = new CommandWithEventLock(controller) {
            @Override
            public void executePreventBrowserEvent() {
                TabController tabController = getParentTabController();
                aNewLayer(tabController, context).with(ObjectType.objectTypeDocument).with(newEntityDetails())
                        .name(newEntity()).build().create().open();
            }
        };

        // Plain Command, so the photo choice runs without the controller's event lock.
        Command addPhotoCommand = new Command() {
            @Override
            public void execute() {
                startUploadPhoto();
            }
        };

        dialogItems.add(new SelectWhatToDoItem(R.string.memo, R.drawable.toolbar_new_memo, newMemoCommand,
                MOREOVERFLOW_WEIGHT_MEMO));
        dialogItems.add(new SelectWhatToDoItem(R.string.import_photo, R.drawable.toolbar_camera, addPhotoCommand,
                MOREOVERFLOW_WEIGHT_PHOTO));

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        DialogFragment dialog = SelectWhatToDoDialogFragment.newInstance(R.string.base_select_dialog_title, dialogItems);
        dialog.show(fragmentTransaction, "dialog");
    }

    /**
     * Removes any dialog under "dialog" and puts the transaction on the back stack, so Back pops
     * the new dialog. Each choice opens a new address layer for a company or for a person, but
     * only while the browser runs and a tab controller exists.
     */
    public void newContact() {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        Fragment prev = fragmentManager.findFragmentByTag("dialog");
        if (prev != null) {
            fragmentTransaction.remove(prev);
        }
        fragmentTransaction.addToBackStack(null);

        // Create and show the dialog.
        Command newContactCompanyCommand = new Command() {
            @Override
            public void execute() {
                if (controller.isBrowserRunning()) {
                    TabController tabController = getParentTabController();
                    if (tabController != null) {
                        aNewLayer(tabController, context).with(ObjectType.objectTypeAddress)
                                .with(addressNewCompanyDetails()).name(R.string.new_contact_dialog_company).build()
                                .create().open();
                    }
                }
            }
        };

        Command newContactPersonCommand = new Command() {
            @Override
            public void execute() {
                if (controller.isBrowserRunning()) {
                    TabController tabController = getParentTabController();
                    if (tabController != null) {
                        aNewLayer(tabController, context).with(ObjectType.objectTypeAddress)
                                .with(addressNewPersonDetails()).name(R.string.new_contact_dialog_person).build()
                                .create().open();
                    }
                }
            }
        };

        // Created with a null item list and filled with addItem before show.
        SelectWhatToDoDialogFragment dialog = SelectWhatToDoDialogFragment
                .newInstance(R.string.base_select_dialog_title, null);

        dialog.addItem(R.string.new_contact_dialog_company, R.drawable.toolbar_new_company, newContactCompanyCommand);
        dialog.addItem(R.string.new_contact_dialog_person, R.drawable.toolbar_new_contact, newContactPersonCommand);
        dialog.show(fragmentTransaction, "dialog");
    }

    protected void startUploadPhoto(LinkItem linkTargetItem) {
        // The solver gets this fragment and has its members injected by RoboGuice before use. The
        // use case is kept in a field so onActivityResult can hand it the result.
        PhotoUploadUseCaseListener solver = new PhotoUploadUseCaseSolver(this);
        RoboGuice.getInjector(context).injectMembers(solver);
        photoUploadUseCase = new PhotoUploadUseCase(solver);

        photoUploadUseCase.start(linkTargetItem);
    }

    protected void startUploadPhoto() {
        startUploadPhoto(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Results are used only when they are RESULT_OK and an upload was started from this
        // fragment. Request code 1 reports completion with no path or title, and request code 2
        // takes both from the returned intent's Uri.
        if (resultCode == Activity.RESULT_OK && photoUploadUseCase != null) {
            if (requestCode == 1) {
                photoUploadUseCase.doneTakePicture(null, null);
            }

            if (requestCode == 2) {
                Uri uri = intent.getData();
                photoUploadUseCase.doneTakePicture(getPathFor(uri), getTitleFor(uri));
            }
        }
    }

    /**
     * Returns the file path for the picked image. A "file" URI gives its path, and a "content" URI
     * gives the MediaStore DATA column of its first row. A null URI, another scheme, or an empty
     * query all give "".
     */
    protected String getPathFor(Uri uri) {
        String title = "";
        if (uri != null) {
            String scheme = uri.getScheme();
            if (scheme.equals("file")) {
                title = uri.getPath();
            }

            if (scheme.equals("content")) {
                String[] imageColumns = { MediaStore.Images.Media.DATA };

                Cursor cursor = getActivity().getContentResolver().query(uri, imageColumns, null, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    // The cursor is closed on both branches after reading.
                    title = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                }

                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return title;
    }

    /**
     * A "file" URI gives its last segment with every ".jpg" removed, so "IMG_1.jpg" becomes
     * "IMG_1". A "content" URI gives the MediaStore TITLE column, and any other case gives "".
     */
    private String getTitleFor(Uri uri) {
        String title = "";
        if (uri != null) {
            String scheme = uri.getScheme();
            if (scheme.equals("file")) {
                title = uri.getLastPathSegment().replace(".jpg", "");
            }

            if (scheme.equals("content")) {
                String[] imageColumns = { MediaStore.Images.Media.TITLE };

                Cursor cursor = getActivity().getContentResolver().query(uri, imageColumns, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    title = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.TITLE));
                }

                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return title;
    }

    public DatabaseHelper getDatabaseHelper() {
        return databaseHelper;
    }

    /**
     * Reload the loader with the given id
     *
     * @param listId Loaders id.
     */
    protected void reloadLoader(int listId) {
        // Starts the loader with this fragment as callbacks if it does not exist yet; otherwise it
        // forces a reload of the existing one.
        Loader loader = getLoaderManager().getLoader(listId);
        if (loader == null) {
            getLoaderManager().initLoader(listId, null, this);
        } else {
            loader.forceLoad();
        }
    }

    /**
     * Default loader create method, overwrite this method for custom loader creation.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // Returns a bare Loader that produces no cursor of its own; subclasses that use loaders
        // override this.
        return new Loader<Cursor>(context);
    }

    /**
     * Default loader finished method, overwrite this method for custom handling
     */
    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
    }

    /**
     * Default loader reset method, overwrite this method for custom handling
     */
    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
    }

    public void setLinkTo(LinkItem linkTo) {
    }

    /**
     * On right navigation button click
     *
     * @return Command to execute on navigation button click.
     */
    public Command createNavigationBarRightCommand() {
        // With no items there is no right command, and setupPhoneNavigationBar then makes both
        // right buttons invisible.
        if (moreOverflowItems.size() == 0) {
            return null;
        }

        // With one item, the command runs it directly. The list is read at execute time, so it
        // runs whatever item is first when tapped.
        if (moreOverflowItems.size() == 1) {
            return new Command() {
                @Override
                public void execute() {
                    moreOverflowItems.get(0).execute();
                }
            };
        }

        return createMoreOverflowCommand();
    }

    /**
     * Prevent more than one click.
     *
     * @return true - if it is unlocked, or false if its locked.
     */
    protected boolean getButtonLock() {
        // Returns true and takes the lock when free, and false while a dialog opened with it is
        // still showing. The lock is freed through onDialogDismiss.
        boolean locked = true;
        if (!buttonPressed) {
            buttonPressed = true;
        } else {
            locked = false;
        }

        return locked;
    }

    public void freeButtonLock() {
        buttonPressed = false;
    }

    /**
     * On moreoverflow button click
     *
     * @return Command to execute on navigation button click.
     */
    public Command createMoreOverflowCommand() {
        return new Command() {
            @Override
            public void execute() {
                // A second tap before the dialog is dismissed finds the lock taken and does
                // nothing, so only one overflow dialog opens at a time.
                if (getButtonLock()) {
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    Fragment prev = fragmentManager.findFragmentByTag("dialog");
                    if (prev != null)
                        fragmentTransaction.remove(prev);
                    fragmentTransaction.addToBackStack(null);

                    // Create and show the dialog. It gets a copy: the menu is built again when the
                    // record's rights arrive, and its taps must run the items it shows.
                    DialogFragment dialog = SelectWhatToDoDialogFragment.newInstance(R.string.base_select_dialog_title,
                            new ArrayList<SelectWhatToDoItem>(moreOverflowItems));

                    ((SelectWhatToDoDialogFragment) dialog).setDismissListener(FragmentBase.this);
                    dialog.show(fragmentTransaction, "dialog");
                }
            }
        };
    }

    /**
     * Initialize fragments buttons.
     */
    protected void initButtons(View layout) {
        // Rebuilds the overflow items before choosing how the overflow button looks and acts.
        populateMoreOverflow();
        logger.i(" initButtons - moreOverflowItems.size() " + moreOverflowItems.size());

        overflowButton = (ImageButton) layout.findViewById(R.id.btnOverflow);

        // On phones, the overflow button is always hidden; the phone navigation bar's right button
        // is used instead.
        if (isPhone) {
            overflowButton.setVisibility(View.GONE);
        } else if (moreOverflowItems.size() == 0) {
            overflowButton.setVisibility(View.GONE);
            overflowButton.setOnClickListener(null);
        } else if (moreOverflowItems.size() == 1) {
            // With a single item, the button shows that item's icon and runs it directly, without
            // a dialog or a button lock.
            overflowButton.setVisibility(View.VISIBLE);

            OnClickListener listener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    moreOverflowItems.get(0).execute();
                }
            };

            overflowButton.setOnClickListener(listener);
            overflowButton.setImageResource(moreOverflowItems.get(0).getResourceId());
        } else {
            overflowButton.setVisibility(View.VISIBLE);
            overflowButton.setOnClickListener(new CommandClickListener(createMoreOverflowCommand()));
            overflowButton.setImageResource(R.drawable.toolbar_moreoverflow);
        }
    }

    /**
     * @return Drawable for right navigation button
     */
    public Drawable getRightButtonDrawable() {
        Drawable drawable;

        try {
            // Chooses the icon by item count: none gives null, one gives that item's icon, and
            // more give the overflow icon. An IllegalStateException from the resources also gives
            // null.
            drawable = moreOverflowItems.size() == 0 ? null
                    : moreOverflowItems.size() == 1 ? resources.getDrawable(moreOverflowItems.get(0).getResourceId())
                    : resources.getDrawable(R.drawable.toolbar_moreoverflow);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            drawable = null;
        }

        return drawable;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger.d("vvv - onCreateView");

        // A null container is treated as a programming error and throws Defect.
        if (container == null) {
            throw new Defect();
        }

        // Inflated without attaching to the container, as onCreateView requires; the fragment
        // manager adds it later.
        View view = inflater.inflate(R.layout.fragment_base, container, false);
        this.view = view;
        // The darkener is removed here only if removeDarkenerFromLayout was called before this
        // point.
        removeDarkenerFrom(view);

        return view;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {

        logger.d("vvv - onCreateAnimation: transit: " + transit + " needToHide: " + enter + " nextAnim: " + nextAnim);
        Animation anim;

        // nextAnim 0 means no transition, so no animation is returned and the animating flag stays
        // unchanged.
        if (nextAnim == 0) {
            anim = null;
        } else {
            if (enter) {
                // An entering fragment makes its frame visible before the animation starts.
                getActivity().findViewById(frameId).setVisibility(View.VISIBLE);
            }

            // AnimationSet with false keeps the loaded animation's own interpolator.
            AnimationSet animSet = new AnimationSet(false);

            anim = AnimationUtils.loadAnimation(context, nextAnim);
            anim.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    // Start and end of the transition flip the shared flag; the end also releases
                    // cursors parked by every subscribed fragment.
                    setAnimating(true);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    setAnimating(false);
                }
            });
            animSet.addAnimation(anim);
            anim = animSet;
        }

        return anim;
    }

    /**
     * Builds the phone navigation bar. The left side shows a drawable or a name, the title comes
     * from the layer, and the right side shows a drawable or a name. Listeners are attached only
     * to visible buttons. Any NullPointerException from missing views or a missing layer is logged
     * instead of thrown.
     */
    public void setupPhoneNavigationBar() {
        if (view == null) {
            logger.e("setupPhoneNavigationBar() - view IS NULL!");
        } else {
            view.findViewById(R.id.include_navigation_bar).setVisibility(View.VISIBLE);

            this.leftImageButton = (ImageButton) view.findViewById(R.id.left_image_button);
            this.rightImageButton = (ImageButton) view.findViewById(R.id.right_image_button);
            this.leftButton = (Button) view.findViewById(R.id.left_button);
            this.rightButton = (Button) view.findViewById(R.id.right_button);

            this.navigationTitle = (TextView) view.findViewById(R.id.header_title);

            // Items are populated first because getRightButtonDrawable and
            // createNavigationBarRightCommand depend on the list.
            populateMoreOverflow();

            try {
                if (getLeftButtonDrawable() != null) {
                    leftImageButton.setImageDrawable(getLeftButtonDrawable());
                    leftImageButton.setVisibility(View.VISIBLE);
                    leftButton.setVisibility(View.GONE);
                } else {
                    if (leftImageButton != null) {
                        leftImageButton.setVisibility(View.GONE);
                    }

                    if (getLeftButtonName() != null) {
                        leftButton.setText(getLeftButtonName());
                        leftButton.setVisibility(View.VISIBLE);
                    } else if (leftButton != null) {
                        leftButton.setVisibility(View.GONE);
                    }
                }

                if (getFragmentTitle() != null) {
                    navigationTitle.setText(getFragmentTitle());
                }

                if (getRightButtonDrawable() != null) {
                    rightImageButton.setImageDrawable(getRightButtonDrawable());
                    rightImageButton.setVisibility(View.VISIBLE);
                    rightButton.setVisibility(View.GONE);
                } else {
                    if (rightImageButton != null) {
                        rightImageButton.setVisibility(View.GONE);
                    }

                    if (rightButton != null) {
                        if (getRightButtonName() != null) {
                            rightButton.setText(getRightButtonName());
                            rightButton.setVisibility(View.VISIBLE);
                        } else {
                            rightButton.setVisibility(View.GONE);
                        }
                    }
                }

                if (leftImageButton.getVisibility() == View.VISIBLE) {
                    leftImageButton.setOnClickListener(new CommandClickListener(createNavigationBarLeftCommand()));
                    leftImageButton.setOnLongClickListener(getNavigationBarLeftOnLongClickListener());
                    leftImageButton.setOnTouchListener(getNavigationBarLeftOnTouchListener());
                }

                if (leftButton.getVisibility() == View.VISIBLE) {
                    leftButton.setOnClickListener(new CommandClickListener(createNavigationBarLeftCommand()));
                    leftButton.setOnLongClickListener(getNavigationBarLeftOnLongClickListener());
                    leftButton.setOnTouchListener(getNavigationBarLeftOnTouchListener());
                }

                // With no right command, both right buttons become INVISIBLE rather than GONE, so
                // they keep their space and the title stays in place.
                if (createNavigationBarRightCommand() == null) {
                    rightImageButton.setVisibility(View.INVISIBLE);
                    rightButton.setVisibility(View.INVISIBLE);
                }

                if (rightImageButton.getVisibility() == View.VISIBLE) {
                    // A new right command is created for each visible button rather than reusing
                    // one instance.
                    rightImageButton.setOnClickListener(new CommandClickListener(createNavigationBarRightCommand()));
                }

                if (rightButton.getVisibility() == View.VISIBLE) {
                    rightButton.setOnClickListener(new CommandClickListener(createNavigationBarRightCommand()));
                }
            } catch (NullPointerException e) {
                logger.e("", e);
            }
        }
    }

    public void onSaveForRebuild(Bundle saveDataForRebuild) {
    }

    public void onRestoreAtRebuild(Bundle saveDataForRebuild) {
    }

    /**
     * Writes the given search expression, which may be null, under key into the saveDataForRebuild
     * bundle it inherits.
     */
    public final class SaveSearchexpToLayerCommand extends SaveToLayerCommand {
        private String searchExp;
        private String key;

        /**
         * @param key       use to save the searchexp into bundle
         * @param searchExp null equal string is possible
         */
        public SaveSearchexpToLayerCommand(String key, String searchExp) {
            this.searchExp = searchExp;
            this.key = key;
        }

        @Override
        public void execute() {
            saveDataForRebuild.putString(key, searchExp);
        }
    }

    /**
     * Writes the gguid, which may be null, under ONSAVE_SELECTEDGGUID into the inherited
     * saveDataForRebuild bundle.
     */
    protected final class SaveGguidToLayerCommand extends SaveToLayerCommand {
        private String gguid;

        /**
         * @param gguid may be null
         */
        public SaveGguidToLayerCommand(String gguid) {
            this.gguid = gguid;
        }

        @Override
        public void execute() {
            saveDataForRebuild.putString(ONSAVE_SELECTEDGGUID, gguid);
        }
    }

    public void tellRecreated(boolean recreated) {
        // Records whether this fragment was rebuilt from its layer; subclasses read
        // recreatedFromLayer.
        this.recreatedFromLayer = recreated;
    }

    /**
     * Generate a unique fragment id.
     */
    protected int generateId() {
        // Returns 0 when no tab controller is available.
        int id = 0;
        TabController tc = getParentTabController();

        if (tc != null) {
            int layerPosition = tc.getCurrentLayerPosition();
            // Packs the tab id, layer position and the controller's unique id into one int: tab 2,
            // position 3 and unique id 45 give 200000 + 3000 + 45 = 203045. The parts stay in
            // separate decimal places only while the unique id is below 1000 and the position
            // below 100.
            id = (100000 * tc.getId()) + (layerPosition * 1000) + controller.getUniqueId();
        }
        return id;
    }

    @Override
    public void onDialogDismiss() {
        // Called by the overflow dialog through setDismissListener, which frees the button lock
        // for the next tap.
        freeButtonLock();
    }

    /**
     * open a new appointment layer
     */
    protected void openNewAppointmentLayer(TabController tabController, Context context,
            ArrayList<ParticipantData> participants, final long time) {
        convertGguidsFromParticipants(participants);

        // Opens a new appointment layer dated from time in epoch milliseconds, with the given
        // participants.
        aNewLayer(tabController, context).with(ObjectType.objectTypeAppointment)
                .with(appointmentNewDetails(new Date(time), participants)).name(newEntity()).build().create().open();
    }

    protected void openNewAppointmentLayer(TabController tabController, Context context,
            ArrayList<ParticipantData> participants) {
        // Passes time 0, so the date handed to the new appointment is new Date(0).
        openNewAppointmentLayer(tabController, context, participants, 0);
    }

    /**
     * Null in, null out; otherwise it returns one Gguid per participant, in list order.
     */
    private static ArrayList<Gguid> convertGguidsFromParticipants(ArrayList<ParticipantData> participants) {
        ArrayList<Gguid> participantGguids;
        if (participants == null) {
            participantGguids = null;
        } else {
            participantGguids = new ArrayList<Gguid>();
            for (ParticipantData pd : participants) {
                participantGguids.add(new Gguid(pd.getGguid()));
            }
        }
        return participantGguids;
    }

    /**
     * @param tabController the tab controller
     * @return the layer at the top of layer stack of the given tab controller
     */
    public static Layer theTopLayerOf(TabController tabController) {
        return tabController.getTopLayer();
    }

    /**
     * @param fragment the fragment
     * @return the layer of the given fragment
     */
    public static Layer layerOf(FragmentBase fragment) {
        // As a side effect, stores the layer's object type in the static
        // FragmentFactory.gwObjectTypeForFragmentFactory before returning the layer; the fragment
        // must already have a layer.
        FragmentFactory.gwObjectTypeForFragmentFactory = fragment.getLayer().getObjectType();
        return fragment.getLayer();
    }

    protected boolean getPrecision(Field field) {
        // Any nonzero precision counts as true.
        return field.getPrecision() != 0;
    }

    /**
     * Marks the darkener to be removed from the layout; has to be called
     * before the layout has been inflated in onCreateView().
     */
    public void removeDarkenerFromLayout() {
        // Only affects views inflated after this call, because removeDarkenerFrom runs during
        // onCreateView.
        removeDarkenerFromLayout = true;
    }

    /**
     * Removes the darkener view from the given layout if removeDarkenerFromLayout() was called.
     */
    protected void removeDarkenerFrom(View view) {
        // The root must be a ViewGroup. The darkener is looked up by getDarkenerResId and detached
        // from it.
        if (removeDarkenerFromLayout) {
            View darkenerView = view.findViewById(getDarkenerResId());
            ((ViewGroup) view).removeView(darkenerView);
        }
    }

    protected Bundle getOnCreateBundle(Bundle bundle) {
        // The fragment's arguments take priority over the passed bundle, and a null bundle with no
        // arguments becomes a new empty Bundle, so the result is never null.
        if (getArguments() != null) {
            bundle = getArguments();
        } else if (bundle == null) {
            bundle = new Bundle();
        }

        return bundle;
    }

    /**
     * Adds subscriber to the static notifier that setAnimating(false) delivers to.
     */
    public static void subscribeToLicenseChecking(Notifiable subscriber) {
        animateLockSubscribtions.subscribe(subscriber);
    }

    public static void unsubscribeToLicenseChecking(Notifiable subscriber) {
        animateLockSubscribtions.unsubscribe(subscriber);
    }

    /**
     * -1 means no tab icon; subclasses override to supply one.
     */
    public int getTabIconResourceId() {
        return -1;
    }

    /**
     * @return The count of fragment screens.
     */
    public int getFragmentCount() {
        // Default of one screen; subclasses with several pages override it.
        return 1;
    }

    /**
     * Default null, meaning no dossier filters.
     */
    public HashMap<String, DossierFilterData> getFilter() {
        return null;
    }
}
