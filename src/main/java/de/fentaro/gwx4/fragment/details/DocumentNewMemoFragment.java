/*
 * Shows a form for creating a new memo document with a keyword, a permission choice and up to two
 * note fields, then saves it through the content resolver. On creation the view loads the form
 * schema through loader 8 or reuses a loaded one, and setLengths turns the schema's field lengths
 * into input limits. The save command copies the form into the shared values, inserts it on a
 * worker thread and posts message 41 (created) or 11 (failed) to the handler on the UI thread. The
 * button lock taken by the save command passes to the worker and then the handler, and is freed on
 * the paths shown. The timestamp button puts a dated header in front of the second notes field.
 */
package de.fentaro.gwx4.fragment.details;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.Loader;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import de.fentaro.gwx4.Product;
import de.fentaro.gwx4.R;
import de.fentaro.gwx4.XRMApplication;
import de.fentaro.gwx4.activity.XRMBrowser;
import de.fentaro.gwx4.command.Command;
import de.fentaro.gwx4.command.CommandClickListener;
import de.fentaro.gwx4.command.CommandWithEventLock;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx4.field.Field;
import de.fentaro.gwx4.field.FieldCategory;
import de.fentaro.gwx4.field.FormSchema;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.fragment.dialog.AlertDialogFragment;
import de.fentaro.gwx4.interfaces.AlertDialogFragmentListener;
import de.fentaro.gwx4.provider.ProviderEntity;
import de.fentaro.gwx4.provider.entity.details.Document;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.widget.ExtendedEditText;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Implements the alert listener so error dialogs can report back to this fragment; setSpacerHeight
 * is the override that resizes the layout's spacer.
 */
public class DocumentNewMemoFragment extends BaseDetailsFragment implements AlertDialogFragmentListener, ExtendedEditText.LayoutListener {
    private static final FileLogger.Logger logger = FileLogger.getLogger(DocumentNewMemoFragment.class.getSimpleName());

    /**
     * Bundle key for the new memo's GGUID string, sent with message 41 and read by the handler to
     * open the record.
     */
    public static final String KEY_OPEN = "openingMemo";
    /**
     * Bundle key for a boolean in message 11: false shows the creation hint, true shows a save
     * error, and if it is absent the generic error text stays.
     */
    public static final String KEY_ERROR = "errorSavingMemo";

    private ImageButton timestampBtn;

    private ExtendedEditText keywordEt;
    private RadioGroup permissionRadioGroup;
    private ExtendedEditText notesEt;
    private ExtendedEditText notes2Et;
    /**
     * Filled by the save command on the UI thread and read by the worker thread's insert. put
     * overwrites existing keys, so a retry replaces the earlier entries.
     */
    public ContentValues values = new ContentValues();

    /**
     * The spacer TextView from the inflated layout; crashFixOnKitKat adds a separate spacer to the
     * ScrollView and does not set this field.
     */
    private TextView spacer;

    /**
     * The empty argument bundle and the edit and new flags are set before the fragment is
     * attached, so the base class treats it as a new, editable record from the start.
     */
    public static DocumentNewMemoFragment newInstance() {
        DocumentNewMemoFragment newFragment = new DocumentNewMemoFragment();

        Bundle args = new Bundle();
        newFragment.setArguments(args);
        newFragment.setActive(true);
        newFragment.editMode = true;
        newFragment.newMode = true;

        return newFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        logger.d("onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class builds the outer view, and the memo layout v is added into its
        // fragmentContent container just before returning.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        logger.d("onCreateView");

        View v = inflater.inflate(R.layout.fragment_document_new_memo, container, false);

        initButtons(v);

        keywordEt = (ExtendedEditText) v.findViewById(R.id.keyword_value);
        permissionRadioGroup = (RadioGroup) v.findViewById(R.id.permission_radio_group);
        notesEt = (ExtendedEditText) v.findViewById(R.id.notes_value);
        notes2Et = (ExtendedEditText) v.findViewById(R.id.notes2_value);
        spacer = (TextView) v.findViewById(R.id.spacer);

        crashFixOnKitKat(inflater, container, v);

        // On phones the header is hidden, text is 16dip, the drawer is hidden and the navigation
        // bar supplies cancel and save. On tablets the action bar is hidden and the layout's own
        // cancel and save buttons are shown instead.
        if (isPhone) {
            v.findViewById(R.id.document_details_header).setVisibility(View.GONE);
            keywordEt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            notesEt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            notes2Et.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            spacer.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            getLayer().setDrawerVisibility(View.GONE);
            setupPhoneNavigationBar();
        } else {
            ((XRMBrowser) getActivity()).hideActionBar(true);

            TextView mainText = (TextView) v.findViewById(R.id.textDocumentMainText);
            mainText.setText(getString(R.string.new_memo));

            // set save and cancel Buttons
            cancelButton = (ImageButton) v.findViewById(R.id.btnCancel);
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setOnClickListener(new CommandClickListener(createCancelCommand()));

            saveButton = (ImageButton) v.findViewById(R.id.btnSave);
            saveButton.setVisibility(View.VISIBLE);
            saveButton.setOnClickListener(new CommandClickListener(createSaveCommand()));
        }

        // The first notes field is only shown when the product flag is set; otherwise it stays
        // hidden, but its text, which is normally empty, is still put under NOTES on save.
        if (Product.HAS_NOTES_FIELD) {
            LinearLayout llNotesTitleHolder = (LinearLayout) v.findViewById(R.id.llNotesTitleHolder);
            LinearLayout llNotesValueHolder = (LinearLayout) v.findViewById(R.id.llNotesValueHolder);
            llNotesTitleHolder.setVisibility(View.VISIBLE);
            llNotesValueHolder.setVisibility(View.VISIBLE);
            notesEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            notesEt.setLayoutListener(this);
        }

        notes2Et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        timestampBtn = (ImageButton) v.findViewById(R.id.timestamp_button);
        timestampBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                insertTimestamp();
            }
        });

        keywordEt.setLayoutListener(this);
        notes2Et.setLayoutListener(this);

        // The schema is handled only on the first view creation: loader 8 ends in processCursor,
        // which calls SchemaLoaded. A recreated view has fresh EditTexts without filters, so it
        // only applies the lengths again, and only if the schema is loaded.
        if (!initialized) {
            if (!isFormSchemaLoaded()) {
                setLoaderWithDarkenerOn(true);
                getLoaderManager().initLoader(8, null, this);
            } else {
                SchemaLoaded();
            }
            initialized = true;
        } else if (isFormSchemaLoaded()) {
            setLengths();
        }

        ((ViewGroup) view.findViewById(R.id.fragmentContent)).addView(v);
        return view;
    }

    /**
     * The spacer is half the screen height for the orientation in use: a 1080x1920 phone uses the
     * longer side, giving 960 px, and a 1600x2560 tablet uses the shorter side, giving 800 px.
     */
    private TextView crashFixOnKitKat(LayoutInflater inflater, ViewGroup container, View v) {
        // workaround for crash on KitKat
        TextView spacer = (TextView) inflater.inflate(R.layout.list_item_spacer, container, false);
        int halfScreenHeight;
        if (isPhone) {
            halfScreenHeight = Math.max(XRMApplication.screenWidth, XRMApplication.screenHeight) / 2;
        } else {
            halfScreenHeight = Math.min(XRMApplication.screenWidth, XRMApplication.screenHeight) / 2;
        }
        spacer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, halfScreenHeight));
        ((ScrollView) v.findViewById(R.id.listDocument)).addView(spacer);
        return spacer;
    }

    /**
     * Each schema field whose name matches one of the three inputs gets a LengthFilter of its max
     * length. setFilters replaces the whole filter array, and fields with any other name are
     * ignored.
     */
    private void setLengths() {
        FormSchema fc = getFormSchema();
        for (FieldCategory group : fc.getFieldCategories()) {
            for (Field f : group.getFields()) {
                InputFilter filters[] = new InputFilter[1];
                filters[0] = new InputFilter.LengthFilter(f.getMaxLength());
                if (f.getFieldName().equals(Document.KEYWORD)) {
                    keywordEt.setFilters(filters);
                } else if (f.getFieldName().equals(Document.NOTES)) {
                    notesEt.setFilters(filters);
                } else if (f.getFieldName().equals(Document.NOTES2)) {
                    notes2Et.setFilters(filters);
                }
            }
        }
    }

    /**
     * Closing the error dialog does nothing more, so the form keeps its input and the user can
     * save again.
     */
    @Override
    public void onCloseAlertDialog() {

    }

    /**
     * Runs on the UI thread and receives the worker's results from messageToUIThread: 41 for a
     * created memo and 11 for a failed save.
     */
    private BaseDetailsHandler handler = new BaseDetailsHandler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages are dropped while the browser is not running, but a dropped save result
            // still frees the button lock.
            if (controller.isBrowserRunning()) {
                switch (msg.what) {
                    // A successful insert: the top layer is reloaded with the details, categories
                    // and dossier of the new GGUID, using the inherited hintText and searchExp.
                    case 41:
                        boolean fragmentChanged = false;
                        try {
                            Bundle data = msg.getData();

                            if (data != null && data.containsKey(KEY_OPEN)) {
                                // Resets the loader text set by the save command, so getLoaderText
                                // returns the base text again.
                                setSendToServerText(false);
                                Gguid gguid = new Gguid(data.getString(KEY_OPEN));

                                TabController tabController = getParentTabController();
                                FragmentBase.theTopLayerOf(tabController)
                                        .reload(FragmentFactory.details(gguid))
                                        .reload(FragmentFactory.categories(gguid, hintText, searchExp, -1))
                                        .reload(FragmentFactory.dossier(gguid));
                            }
                        } finally {
                            // fragmentChanged stays false, so the lock is freed here after the
                            // reload, including when the reload throws.
                            if (!fragmentChanged) {
                                freeButtonLock();
                            }
                        }
                        break;
                    // A failed save: any earlier dialog tagged alertDialog is removed in the same
                    // transaction before the new one is shown, so only one is open.
                    case 11:
                        try {
                            if (fragmentManager != null) {
                                setLoaderWithDarkenerOn(false);
                                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                Fragment prev = fragmentManager.findFragmentByTag("alertDialog");
                                if (prev != null) {
                                    fragmentTransaction.remove(prev);
                                }

                                fragmentTransaction.addToBackStack(null);

                                String error_msg = getString(R.string.error);
                                Bundle data = msg.getData();
                                if (data != null && data.containsKey(KEY_ERROR)) {
                                    if (!data.getBoolean(KEY_ERROR)) {
                                        error_msg = getString(R.string.doc_create_hint);
                                    } else {
                                        // The worker sets code 200 only when the insert error code
                                        // is timeout or connect; that shows the no-connection
                                        // text, and any other failure, including a null URI, shows
                                        // doc_create_error.
                                        int error_code=0;
                                        if (data.containsKey("KEY_ERROR_CODE")) {
                                            error_code = data.getInt("KEY_ERROR_CODE");
                                        }
                                        error_msg = getString((error_code==200)?
                                                R.string.error_cant_save_no_connection_to_server:R.string.doc_create_error);
                                    }
                                }
                                AlertDialogFragment alertDialog = AlertDialogFragment.newInstance(getString(R.string.error), error_msg, DocumentNewMemoFragment.this);
                                alertDialog.show(fragmentTransaction, "alertDialog");
                            }
                        } finally {
                            freeButtonLock();
                        }
                        break;
                    default:
                        super.handleMessage(msg);
                        break;
                }
            } else if (msg.what == 41 || msg.what == 11) {
                freeButtonLock();
            }
        }
    };

    /**
     * Builds a header in front of the old notes2 text, so the newest entry is at the top.
     */
    private void insertTimestamp() {
        // Get current User
        String currentUser = controller.getUserProfile().getDisplayName();

        // Get current date and time
        DateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
        // The default time zone is set explicitly so the header shows local device time.
        df.setTimeZone(TimeZone.getDefault());
        String currentTimeAndDate = df.format(new Date());

        // Get the old value of notes2Et
        String oldvalue = notes2Et.getText().toString();

        // New text for the EditText
        StringBuilder builder = new StringBuilder();
        builder.append("----- ");
        builder.append(currentTimeAndDate);
        // A null display name leaves out the parenthesised user part.
        if (currentUser != null) {
            builder.append(" (");
            builder.append(currentUser);
            builder.append(")");
        }
        builder.append(" -----");
        builder.append("\n\n");

        // The new cursor position will be in the first blank line
        int curPos = builder.length();

        // Only add the old value of notes2Et if is not empty
        if (oldvalue != null && (!oldvalue.equalsIgnoreCase(""))) {
            builder.append(oldvalue);
        }

        // Set the text to the EditText
        notes2Et.setText(builder.toString());


        // Set cursor where it must be (on the first blank line).
        // We subtract 1 because I want it to be on the blank line not at the beginnig of the next one
        notes2Et.setSelection(curPos - 1);
        notes2Et.requestFocus();

        // Show keyboard automatically
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flag 0 asks for the keyboard without forcing it, after focus has moved to notes2Et.
        imm.showSoftInput(notes2Et, 0);
    }

    @Override
    public Command createSaveCommand() {
        // getButtonLock stops a second save while one is running. threadStarted records whether
        // the worker took over the lock, and if not the finally block frees it.
        return new CommandWithEventLock(controller) {
            @Override
            public void executePreventBrowserEvent() {
                if (getButtonLock()) {
                    boolean threadStarted = false;
                    try {
                        controller.hideKeyboard();

                        String keywordEtText = keywordEt.getText().toString();
                        String notesEtText = notesEt.getText().toString();
                        String notes2EtText = notes2Et.getText().toString();

                        // Offline, nothing is written to values and a no-connection dialog is
                        // shown; the lock is freed in the finally block.
                        if (isOnline()) {
                            values.put(Document.KEYWORD.name, keywordEtText);

                            // The checked button is matched by its label: the full-access text
                            // gives 0x0000FFFF (65535), and any other label or no checked button
                            // (id -1 matches no child) keeps -1.
                            int permission = -1;
                            int selectedId = permissionRadioGroup.getCheckedRadioButtonId();
                            for (int i = 0; i < permissionRadioGroup.getChildCount(); i++) {
                                RadioButton btn = (RadioButton) permissionRadioGroup.getChildAt(i);
                                if (btn.getId() == selectedId) {
                                    if (btn.getText().equals(resources.getString(R.string.permission_full_access))) {
                                        permission = 0x0000FFFF;
                                    } else {
                                        permission = -1;
                                    }
                                }
                            }

                            values.put(Document.FOREIGNEDITPERMISSION.name, permission);
                            // The type is always MEMO, which distinguishes this insert from other
                            // document types.
                            values.put(Document.TYPE.name, "MEMO");

                            values.put(Document.NOTES.name, notesEtText);
                            values.put(Document.NOTES2.name, notes2EtText);

                            setLoaderWithDarkenerOn(true);
                            // We do all of this in a extra thread
                            new Thread() {
                                @Override
                                public void run() {
                                    boolean handlerCalled = false;
                                    try {
                                        // The provider reports insert failures by returning a URI
                                        // under the error log path, so success needs a non-null
                                        // URI outside that path.
                                        Uri newMemoUri = contentResolver.insert(entities.document.getContentUri(), values);
                                        if (newMemoUri != null && !newMemoUri.getPath().startsWith(entities.errorLog.getContentUri().getPath())) {
                                            String uri = newMemoUri.toString();
                                            // Get only the GGUID out of the URI
                                            gguid = uri.substring(uri.lastIndexOf('/') + 1);
                                            logger.d("GGUID of the new MEMO: " + gguid);
                                            doImplicitLinking();
                                            Bundle msg = new Bundle();
                                            msg.putString(KEY_OPEN, gguid);
                                            messageToUIThread(handler, 41, msg);
                                            handlerCalled = true;
                                        } else {
                                            logger.d("GGUID of the new MEMO: ERROR!!");
                                            Bundle msg = new Bundle();
                                            msg.putBoolean(KEY_ERROR, true);
                                            // A null URI carries no code, so the handler shows the
                                            // general creation error.
                                            if (newMemoUri != null) {
                                                String error_code = getInsertErrorCode(newMemoUri);
                                                logger.e("INSERT ERROR CODE: " + error_code);
                                                if (error_code.equals("timeout") || error_code.equals("connect")) {
                                                    msg.putInt("KEY_ERROR_CODE", 200);
                                                }
                                            }
                                            messageToUIThread(handler, 11, msg);
                                            handlerCalled = true;
                                        }
                                        Looper.prepare();
                                    } finally {
                                        // If the insert or linking throws before any message is
                                        // posted, the worker frees the lock itself because no
                                        // handler case will.
                                        if (!handlerCalled) {
                                            freeButtonLock();
                                        }
                                    }
                                }
                            }.start();
                            // While this flag is set, getLoaderText shows the sending-to-server
                            // text; message 41 clears it.
                            setSendToServerText(true);
                            threadStarted = true;
                        } else {
                            showNoConnectionAlertDialog();
                        }
                    } finally {
                        // The lock is freed here only when no worker owns it: offline, or an
                        // exception thrown before start().
                        if (!threadStarted) {
                            freeButtonLock();
                        }
                    }
                }
            }
        };
    }

    /**
     * Goes back without touching values, so nothing is saved.
     */
    @Override
    public Command createCancelCommand() {
        return new Command() {
            @Override
            public void execute() {
                navigationController.back();
            }
        };
    }

    /**
     * The phone navigation bar uses cancel on the left and save on the right, with no long-click
     * action.
     */
    @Override
    public Command createNavigationBarLeftCommand() {
        return createCancelCommand();
    }

    @Override
    public View.OnLongClickListener getNavigationBarLeftOnLongClickListener() {
        return null;
    }

    @Override
    public Command createNavigationBarRightCommand() {
        return createSaveCommand();
    }

    @Override
    @SuppressWarnings("deprecation")
    public Drawable getLeftButtonDrawable() {
        // getDrawable without a theme is deprecated, hence the suppression.
        return resources.getDrawable(R.drawable.toolbar_x);
    }

    @Override
    @SuppressWarnings("deprecation")
    public Drawable getRightButtonDrawable() {
        return resources.getDrawable(R.drawable.toolbar_save);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        logger.d("onLoaderReset");
    }

    @Override
    protected void processCursor(int loaderID, Cursor cursor) {
        // beforeProcessCursor decides whether the cursor is handled. Loader 8 is the schema loader
        // started in onCreateView, and other IDs go to the base class.
        if (beforeProcessCursor(loaderID, cursor)) {
            switch (loaderID) {
                case 8:
                    loadSchemaFromCursor(cursor);
                    SchemaLoaded();
                    break;
                default:
                    super.processCursor(loaderID, cursor);
                    break;
            }
        }
    }

    /**
     * Applies the field limits and removes the darkener shown while the schema loader ran.
     */
    private void SchemaLoaded() {
        setLengths();
        setLoaderWithDarkenerOn(false);
    }

    @Override
    public void setSpacerHeight(int height) {
        // Skips the call when the height is unchanged, which avoids an extra layout pass, and does
        // nothing once onDestroyView has cleared the spacer.
        if (spacer != null && spacer.getHeight() != height) {
            spacer.setHeight(height);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        logger.d("onDestroyView() - " + getFragmentTag());
        ((XRMBrowser) getActivity()).hideActionBar(false);
        // The view references are cleared so the destroyed views aren't kept by this fragment.
        keywordEt = null;
        notesEt = null;
        notes2Et = null;
        timestampBtn = null;
        spacer = null;
    }

    @Override
    protected ProviderEntity getProviderEntity() {
        return entities.document;
    }

    @Override
    protected FormSchema instantiateFormSchema() {
        // Uses the same schema as the document details screen, with this fragment's schema key.
        return DocumentDetailsFragment.instantiateDocumentFormSchema(getFormSchemaKey());
    }

    @Override
    protected String getLoaderText() {
        // send_data_to_server is set by setSendToServerText, true during a save and false after
        // success.
        return send_data_to_server ? getString(R.string.send_data_to_server) : super.getLoaderText();
    }

    @Override
    public int getTabIconResourceId() {
        return R.drawable.app_documents;
    }

    @Override
    public String getFragmentTitle(){
        // getString throws IllegalStateException when the fragment is not attached; the title is
        // then null.
        String s = null;
        try {
            s = getString(R.string.new_memo);
        } catch(IllegalStateException e){}
        return s;
    }
}
