/*
 * Shows one contact record, either a person or a company, as a list of typed form fields, and lets
 * the user edit, save, cancel and change the contact image. Data arrives through cursor loaders,
 * and processCursor chains them. The form-schema and additional-field cursors are applied to both
 * the person and the company subschema. The contact cursor (loader 19) then sets the contact type
 * and header, and for companies starts the linked-persons query (loader 55), whose rows are merged
 * ahead of the contact row. Background work, including the save thread and image loading, posts
 * numbered messages to the handler field, which updates the UI on the main thread. A button lock
 * taken by save and cancel is released by whichever step ends the operation.
 */
package de.fentaro.gwx4.fragment.details;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MergeCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.fentaro.gwx4.Product;
import de.fentaro.gwx4.R;
import de.fentaro.gwx4.XRMApplication;
import de.fentaro.gwx4.activity.XRMBrowser;
import de.fentaro.gwx4.adapter.datas.CheckboxData;
import de.fentaro.gwx4.adapter.datas.Data;
import de.fentaro.gwx4.adapter.datas.DateEditData;
import de.fentaro.gwx4.adapter.datas.ListData;
import de.fentaro.gwx4.adapter.datas.MultipleListData;
import de.fentaro.gwx4.adapter.typed.details.ContactDetailsAdapter;
import de.fentaro.gwx4.adapterlayer.usecase.ChangeContactImageUseCaseSolver;
import de.fentaro.gwx4.cache.FileCache;
import de.fentaro.gwx4.command.Command;
import de.fentaro.gwx4.command.CommandClickListener;
import de.fentaro.gwx4.command.CommandWithEventLock;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.core.entity.ObjectType;
import de.fentaro.gwx4.core.usecase.ChangeContactImageUseCase;
import de.fentaro.gwx4.core.usecase.ChangeContactImageUseCaseListener;
import de.fentaro.gwx4.core.usecase.ChangeContactImageUseCaseNotifier;
import de.fentaro.gwx4.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx4.dsl.layer.builder.LayerBuilder;
import de.fentaro.gwx4.field.Field;
import de.fentaro.gwx4.field.FieldCategory;
import de.fentaro.gwx4.field.FormSchema;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.fragment.dialog.ContactImageDialogFragment;
import de.fentaro.gwx4.fragment.dialog.DateTimeSelectorDialogFragment;
import de.fentaro.gwx4.fragment.dialog.ListDialogFragment;
import de.fentaro.gwx4.fragment.dialog.MapDialogFragment;
import de.fentaro.gwx4.fragment.dialog.SelectWhatToDoItem;
import de.fentaro.gwx4.fragment.separate.NewGwObjectFragment;
import de.fentaro.gwx4.interfaces.AlertDialogFragmentListener;
import de.fentaro.gwx4.interfaces.ListDialogFragmentListener;
import de.fentaro.gwx4.interfaces.MultipleListDialogFragmentListener;
import de.fentaro.gwx4.interfaces.TypedAdapterListener;
import de.fentaro.gwx4.layer.Layer;
import de.fentaro.gwx4.provider.ProviderEntity;
import de.fentaro.gwx4.provider.ServerCalls;
import de.fentaro.gwx4.provider.entity.HackEntity;
import de.fentaro.gwx4.provider.entity.details.Contact;
import de.fentaro.gwx4.provider.entity.search.BaseSearchEntity;
import de.fentaro.gwx4.provider.exceptions.ServerException;
import de.fentaro.gwx4.util.ContactImageLoader;
import de.fentaro.gwx4.util.ContactPrefillData;
import de.fentaro.gwx4.util.CursorUtility;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.Graphics;
import de.fentaro.gwx4.util.SimpleDownloadQueue;
import de.fentaro.gwx4.util.Utility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.http.client.ClientProtocolException;

import roboguice.RoboGuice;

/**
 * Besides showing the record, the fragment is the listener for its own image view, the adapter's
 * list, date and checkbox callbacks, and the list dialogs it opens. Most state is shared between
 * the UI thread and the save thread through the fields below.
 */
public class ContactDetailsFragment extends BaseDetailsFragment implements View.OnClickListener, TypedAdapterListener, MultipleListDialogFragmentListener, ListDialogFragmentListener, AlertDialogFragmentListener, DateTimeSelectorDialogFragment.OnDateSetListener
{
    private static FileLogger.Logger logger = FileLogger.getLogger(ContactDetailsFragment.class.getSimpleName());

    /**
     * Bundle key for the bitmap chosen as the new contact image.
     */
    public final static String KEY_SELECTED_IMAGE = "selectedImage";
    /**
     * Bundle key read by handler case 9; the string stored under it is turned into a single-line
     * address for the map dialog.
     */
    public final static String KEY_ADDRESS = "address";

    /**
     * Key for the contact type, used both in the fragment arguments and in the saved instance
     * state.
     */
    private static final String ENTRY_CONTACT_TYPE = "contact_type";

    /**
     * Sentinel GUID values; when the fragment's gguid equals either one, ignoring case, the
     * fragment opens in new mode for that contact type.
     */
    public static final String NEW_CONTACT_PERSON = "NEW_CONTACT_PERSON";
    public static final String NEW_CONTACT_COMPANY = "NEW_CONTACT_COMPANY";

    /**
     * Contact type codes stored in contactType; 0 means the type is not yet known, for example
     * before the contact cursor has been read.
     */
    public static final int CONTACT_TYPE_PERSON = 1;
    public static final int CONTACT_TYPE_COMPANY = 2;

    /**
     * Cleared in onDestroyView, so handler branches that touch it check for null first.
     */
    private ImageView contactImageView;
    /**
     * Last image shown from the loader. Cancel restores it after an image change; the save thread
     * sets it to null after it tries an upload.
     */
    private Drawable contactImage;
    /**
     * True once the loader has delivered an image. It gates the full-image dialog in view mode and
     * keeps getHeaderInfo from overwriting the image with the default drawable.
     */
    private boolean imageLoaded;
    /**
     * Set only by onClearDate so that the following onDateSet(0) stores a real 0 instead of
     * bumping it to 1.
     */
    private boolean isDeleted = false;
    private int contactType = 0;
    /**
     * True after a new image was picked in this edit session. Edit resets it, cancel uses it to
     * restore the old image, and a successful save uploads the thumbnail when it is set.
     */
    private boolean imageChanged = false;

    /**
     * Runs every result of background work on the main thread. Messages arriving while the
     * controller is null or the browser is not running are dropped, and only the null-controller
     * case is logged.
     */
    private BaseDetailsFragment.BaseDetailsHandler handler = new BaseDetailsFragment.BaseDetailsHandler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (controller != null && controller.isBrowserRunning())
            {
                switch (msg.what)
                {
                    // Image loading has started; the flag makes getLoaderText show the
                    // image-loading text while the loader is on.
                    case 49:
                        imageLoading = true;
                        setLoaderOn(true);
                        break;

                    // Image loaded. The drawable is taken from the loader, and on tablets the left
                    // panel is refreshed as well. Once case 63 has set isOutOfMemory, the view and
                    // loader updates are skipped here.
                    case 1:
                        imageLoading = false;
                        imageLoaded = true;
                        if (!isOutOfMemory)
                        {
                            contactImage = contactImageLoader.getContactImage();
                            if (contactImageView != null) contactImageView.setImageDrawable(contactImage);

                            if (!isPhone) refreshLeftFragment();

                            setLoaderOn(false);
                        }
                        break;

                    // Image loading ended without an image; the loader is switched off only while
                    // no out-of-memory message has been seen.
                    case 50:
                        if (!isOutOfMemory)
                        {
                            imageLoading = false;
                            setLoaderOn(false);
                        }
                        break;

                    // Opens a new layer showing details, categories and dossier for the GUID under
                    // "openingContact"; without that key nothing happens.
                    case 12:
                        Bundle b = msg.getData();
                        if (b != null && b.containsKey("openingContact"))
                        {
                            Gguid gguid = new Gguid(b.getString("openingContact"));

                            TabController tabController = getParentTabController();
                            LayerBuilder.aNewLayer(tabController, context) //
                                    .with(ObjectType.objectTypeAddress) //
                                    .with(FragmentFactory.details(gguid)) //
                                    .with(FragmentFactory.categories(gguid, hintText, searchExp, -1)) //
                                    .with(FragmentFactory.dossier(gguid)) //
                                    .name(R.string.contacts).build()// 
                                    .create().open();
                        }
                        break;

                    // Receives the newly chosen bitmap in msg.obj. The image is marked changed and
                    // no longer loaded, in this fragment and in the loader, so a later save
                    // uploads it and a tap in view mode does not open the full-image dialog.
                    case 18:
                        Bitmap bmp = (Bitmap) msg.obj;
                        contactImageView.setImageBitmap(bmp);
                        imageChanged = true;
                        imageLoaded = false;
                        contactImageLoader.setImageLoaded(false);
                        break;

                    // Sent by the save thread after a new contact was created. The top layer
                    // reloads its three fragments with the new GUID, so the new-mode views are
                    // replaced by the stored record. The finally releases the button lock that the
                    // save command kept for this step, even if the reload throws.
                    case 13:
                    case 41:
                        boolean fragmentChanged = false;
                        try
                        {
                            Bundle b1 = msg.getData();
                            if (b1 != null && b1.containsKey("openingContact"))
                            {
                                Gguid gguid = new Gguid(b1.getString("openingContact"));

                                TabController tabController = getParentTabController();
                                FragmentBase.theTopLayerOf(tabController).reload(FragmentFactory.details(gguid)) //
                                        .reload(FragmentFactory.categories(gguid, hintText, searchExp, -1)) //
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
                        break;

                    // Posted in new mode once a schema is available. It removes the darkener,
                    // switches straight into edit mode and sets the header, which in new mode uses
                    // only contactType, so the null cursor is not read.
                    case 8:
                        setLoaderWithDarkenerOn(false);
                        setEditMode(true);
                        getHeaderInfo(contactType, null);
                        break;

                    // Newlines are replaced so a multi-line address reads as one line, for example
                    // "line A\nline B" becomes "line A, line B".
                    case 9:
                        b = msg.getData();

                        String address = "";
                        if (b != null)
                        {
                            address = b.getString(KEY_ADDRESS).replace("\n", ", ");
                        }

                        showGMapsDialog(address);
                        break;

                    // Result of the save thread, with a null or filled bundle. Creation errors map
                    // error code 200 to the no-connection text and anything else, including a
                    // missing code, to "not created". Saving errors map 200 to no connection, 101
                    // to parallel editing and the rest to "not saved".
                    case 7:
                        setSendToServerText(false);
                        boolean has_error = false;

                        // has_error decides three things below: whether edit mode ends, whether
                        // the contact loader runs again, and whether the button lock is freed
                        // here.
                        try
                        {
                            b = msg.getData();

                            setParallelEditingError(false);
                            if (b != null)
                            {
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

                                    showAlertDialog(getString(contactType == CONTACT_TYPE_PERSON ? R.string.new_contact_dialog_person : R.string.new_contact_dialog_company),//
                                            getString(error_code == 200 ? R.string.error_cant_save_no_connection_to_server : R.string.data_object_not_created));
                                }
                                else if (b.containsKey("KEY_SAVING_ERROR") && b.getBoolean("KEY_SAVING_ERROR"))
                                {
                                    has_error = true;
                                    int error_code = b.getInt("KEY_ERROR_CODE");
                                    showAlertDialog(getString(R.string.contact),//
                                            getString(error_code == 200 ? R.string.error_cant_save_no_connection_to_server : (error_code == 101 ? R.string.server_error_parallel_editing : R.string.data_object_not_saved)));
                                    // On a parallel edit the change flag is dropped so the next
                                    // save does not try to upload the image again on its own.
                                    if (error_code == 101)
                                    {
                                        // parallel editing
                                        setParallelEditingError(true);
                                        imageChanged = false;
                                    }
                                }
                            }

                            if (!has_error)
                            {
                                setEditMode(false);
                            }
                            else
                            {
                                setLoaderWithDarkenerOn(false);
                            }
                            // The contact is reloaded after every successful save and after failed
                            // edits of an existing contact. A failed creation has no record to
                            // load, so it is skipped there. The existing loader is forced,
                            // otherwise it is created.
                            if (!has_error || !newMode)
                            {
                                Loader loader = getLoaderManager().getLoader(19);
                                if (loader != null)
                                {
                                    loader.forceLoad();
                                }
                                else
                                {
                                    getLoaderManager().initLoader(19, null, ContactDetailsFragment.this);
                                }
                            }
                        }
                        finally
                        {
                            // In new mode a successful save posts case 13 instead of case 7, so
                            // the lock is freed here only for edits of existing contacts or after
                            // errors.
                            if (!newMode || has_error)
                            {
                                freeButtonLock();
                            }
                        }
                        break;

                    // From here on, cases 1 and 50 leave the image view and loader alone.
                    case 63:
                        isOutOfMemory = true;
                        break;

                    // Bitmap in msg.obj is wrapped with the application's resources. Unlike case
                    // 1, this path does not check the out-of-memory flag.
                    case 62:
                        Bitmap image = (Bitmap) msg.obj;
                        contactImage = new BitmapDrawable(XRMApplication.getAppContext().getResources(), image);
                        if (contactImageView != null)
                            contactImageView.setImageDrawable(contactImage);

                        if (!isPhone) refreshLeftFragment();

                        setLoaderOn(false);
                        break;

                    // Registers the running download task under this contact's GUID so that
                    // cancelDownload can stop it when the fragment is destroyed.
                    case 64:
                        downloadQueue.put(gguid, (ServerCalls.DownloadImagesTask) msg.obj);
                        break;

                    default:
                        super.handleMessage(msg);
                        break;
                }
            }
            else
            {
                if (controller == null)
                {
                    logger.e("controller IS NULL");
                }
            }
        }
    };
    /**
     * Read by getLoaderText to choose the image-loading text.
     */
    private boolean imageLoading = false;
    /**
     * Once true it stays set for the fragment's lifetime; no code here resets it.
     */
    private boolean isOutOfMemory = false;
    private ContactImageLoader contactImageLoader;
    /**
     * True while the linked-persons query (loader 55) runs, so getLoaderText shows the
     * linked-contacts search text.
     */
    private boolean loading_company_contact_persons = false;
    /**
     * Once set, checkHideLoader merges the linked-persons cursor with the contact cursor instead
     * of showing the contact alone.
     */
    private boolean company_contact_persons_loaded;
    private String selectedContactPersonGGUID;

    /**
     * First non-empty phone number of the loaded contact, or null; passed on when new phone calls,
     * appointments or opportunities are prefilled.
     */
    private String prefillPhoneNumber = null;

    private Cursor company_contact_person_cursor;
    /**
     * Merged persons-plus-contact cursor. While it is non-null, setEditMode hands it to the
     * adapter instead of detailsCursor.
     */
    private Cursor contact_merged_cursor;

    /**
     * Kept so that onActivityResult can give the camera or gallery bitmap back to the running
     * image-change use case.
     */
    private ChangeContactImageUseCaseNotifier changeContactImageUseCase;
    /**
     * Process-wide queue shared with other fragments; entries are keyed by contact GUID.
     */
    private final SimpleDownloadQueue downloadQueue = SimpleDownloadQueue.getInstance();

    /**
     * Additional field categories of the person subschema, kept apart so that both subschemas'
     * extra categories can be added to the provider entity.
     */
    private List<FieldCategory> personAdditionalFieldCategories;
    private int triesToRetrieveImage;

    /**
     * Defaults to a person contact.
     */
    public static ContactDetailsFragment newInstance(String contactGGUID)
    {
        return newInstance(contactGGUID, CONTACT_TYPE_PERSON);
    }

    /**
     * Puts the GUID and contact type into the arguments, which onCreate reads back, so the type
     * survives recreation of the fragment.
     */
    public static ContactDetailsFragment newInstance(String contactGGUID, int contactType)
    {
        ContactDetailsFragment newFragment = new ContactDetailsFragment();
        Bundle args = new Bundle();
        args.putString("ENTRY_GGUID", contactGGUID);
        args.putInt(ENTRY_CONTACT_TYPE, contactType);
        newFragment.setArguments(args);
        newFragment.setActive(true);
        return newFragment;
    }

    /**
     * Cancels any image download registered for this contact before the base class tears down.
     */
    @Override
    public void onDestroy()
    {
        logger.d("onDestroy");
        cancelDownload();
        super.onDestroy();
    }

    /**
     * The arguments are read after the saved state, so an argument value for the contact type
     * replaces the saved one. A GUID equal to one of the sentinel values switches to new mode with
     * edit permission granted.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        logger.d("onCreate");

        if (savedInstanceState != null)
        {
            contactType = savedInstanceState.getInt(ENTRY_CONTACT_TYPE);
            logger.d("Saved instance state recovered - contact GGUID:" + gguid);
        }

        if (getArguments() != null)
        {
            contactType = getArguments().getInt(ENTRY_CONTACT_TYPE);
        }

        if (gguid.equalsIgnoreCase(NEW_CONTACT_PERSON) || gguid.equalsIgnoreCase(NEW_CONTACT_COMPANY))
        {
            logger.d("New contact");
            newMode = true;
            setEditPermission(true);
        }

        // The image loader is created once and posts its results to this fragment's handler.
        if (contactImageLoader == null)
        {
            contactImageLoader = new ContactImageLoader(handler, getActivity());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt(ENTRY_CONTACT_TYPE, contactType);
        logger.d("Saving instance state - contact GGUID:" + gguid);
    }

    /**
     * Inflates the contact layout into the base view's content area, configures phone or tablet
     * controls and the adapter, and starts loading. An existing contact starts the contact loader
     * directly if the schema is already loaded, otherwise the additional-fields loader. A new
     * contact either posts message 8 at once or loads the schema first.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        logger.d("onCreateView");

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_contact_details, container, false);

        initButtons(v);

        editButton = (ImageButton) v.findViewById(R.id.btnContactEdit);
        saveButton = (ImageButton) v.findViewById(R.id.btnSave);
        cancelButton = (ImageButton) v.findViewById(R.id.btnCancel);
        contactImageView = (ImageView) v.findViewById(R.id.imgContactImage);

        ListView list = (ListView) v.findViewById(R.id.listContact);

        contactImageView.setOnClickListener(this);
        View placeHolder = View.inflate(context, R.layout.placeholder_for_listview, null);
        list.addFooterView(placeHolder);

        // The browser root is looked up only for the tablet dividers below.
        FrameLayout layerLayout = (FrameLayout) navigationController.getFragmentActivity().findViewById(R.id.browser_root);
          
        crashFixOnKitKatInit(inflater, container, list);
        
        // In new mode the sentinel GUID decides the type, overriding whatever type came with the
        // arguments.
        if (newMode)
        {
            if (gguid.equalsIgnoreCase(NEW_CONTACT_PERSON))
            {
                contactType = CONTACT_TYPE_PERSON;
            }
            else if (gguid.equalsIgnoreCase(NEW_CONTACT_COMPANY))
            {
                contactType = CONTACT_TYPE_COMPANY;
            }
        }

        // On phones the header buttons are hidden and a footer button opens the dossier drawer
        // instead; edit mode hides that footer again.
        if (isPhone)
        {
            editButton.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            
            footer = inflater.inflate(R.layout.include_dossier_button,null);
            
            final TabController tabCtrlr = getParentTabController();
            Button btnOpenDossier = (Button) footer.findViewById(R.id.dossierOpen);
            btnOpenDossier.setTextColor(resources.getColor(R.color.white));
            btnOpenDossier.setText(R.string.dossier);
            btnOpenDossier.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v)
                {
                    tabCtrlr.requestDrawerOpen();                    
                }});

            list.addFooterView(footer);
        }
        else
        {
            View divider1 = layerLayout.findViewById(R.id.divider1);
            View divider2 = layerLayout.findViewById(R.id.divider2);

            DisplayMetrics metrics = resources.getDisplayMetrics();
            // Width is 2 scaled by densityDpi/160, so 320 dpi gives (int)(2 * 2.0) = 4 pixels. The
            // height multiplies the header-height dimension by the same factor.
            int dividerWidth = (int) (2 * (metrics.densityDpi / 160f));
            int dividerHeight = (int) (resources.getDimension(R.dimen.fragment_include_header_height_2x) * (metrics.densityDpi / 160f));

            LinearLayout.LayoutParams divider_lp = new LinearLayout.LayoutParams(dividerWidth, dividerHeight);
            divider1.setLayoutParams(divider_lp);

            divider_lp = new LinearLayout.LayoutParams(dividerWidth, dividerHeight);
            divider2.setLayoutParams(divider_lp);

            // The edit button appears only with edit permission; each button runs its command
            // through a CommandClickListener.
            editButton.setVisibility(hasEditPermission() ? View.VISIBLE : View.GONE);
            editButton.setOnClickListener(new CommandClickListener(createEditCommand()));
            saveButton.setOnClickListener(new CommandClickListener(createSaveCommand()));
            cancelButton.setOnClickListener(new CommandClickListener(createCancelCommand()));
        }

        // Creates a new list adapter.
        mAdapter = new ContactDetailsAdapter(getActivity(), getFormSchema(), gguid, handler);
        mAdapter.setTypedAdapterListener(this);
        mAdapter.setCurrentUser(controller.getUserProfile().getDisplayName());

        // The adapter needs the type before any data arrives, because in new mode there is no
        // cursor from which to derive it.
        if (newMode)
        {
            mAdapter.setNewMode(true);
            ((ContactDetailsAdapter) mAdapter).setNewType(contactType);
        }

        list.setAdapter(mAdapter);

        // The initialized flag keeps a recreated view from starting the contact loaders a second
        // time.
        if (!initialized && !newMode)
        {
            int i = isFormSchemaLoaded() ? 19 : 16;
            getLoaderManager().initLoader(i, null, this);
            initialized = true;
            setLoaderWithDarkenerOn(true);
        }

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

        // Phones always start in view mode with the phone navigation bar, even for a new contact,
        // which is then put in edit mode by message 8.
        if (isPhone)
        {
            setEditMode(false);
            setupPhoneNavigationBar();
        }

        ((ViewGroup) view.findViewById(R.id.fragmentContent)).addView(v);

        return view;
    }

    /**
     * Loader 19 queries the single contact by GUID, both in the URI path and in the selection.
     * Loader 55 searches company contacts by the fragment title and the company's GUID, sorted by
     * name, company name and GUID. Other IDs go to the base class.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        logger.d("onCreateLoader");

        CursorLoader cursorLoader;
        switch (id)
        {
            case 19:
                Uri contactURI = Uri.withAppendedPath(entities.contact.getContentUri(), gguid);
                cursorLoader = new CursorLoader(getActivity(), contactURI, null, Contact.GGUID.name + " = ?", new String[]{gguid}, null);
                break;

            case 55:
                // Set before the query so the loader text changes right away; processCursor case
                // 55 clears it.
                loading_company_contact_persons = true;
                refreshLoaderText();

                cursorLoader = new CursorLoader(getActivity(), Uri.withAppendedPath(entities.companyContactSearch.getContentUri(), searchSafeString(fragmentTitle)), COMPANY_CONTACTS_LIST_SELECT_COLUMNS,//
                        BaseSearchEntity.SEARCHEXPRESSION.name + " = ? AND " + Contact.PRIMARYORGANISATION.name + " = '" + gguid + "'",//
                        new String[]{fragmentTitle, "_gs", "1", "0", getString(R.string.cform_cat_contact_persons)}, //
                        Contact.NAME.name + " ASC, " + Contact.COMPNAME.name + " ASC, " + Contact.GGUID.name + " ASC");
                break;

            default:
                return super.onCreateLoader(id, args);
        }

        return cursorLoader;
    }

    /**
     * The form-schema key depends on contactType, so the same cursor is parsed twice, once as
     * person ("_cp") and once as company ("_cc"), before the original type is put back.
     */
    private void loadBothFormSchemas(Cursor cursor)
    {
        int keepContactType = contactType;
        //cp subschema first
        contactType = CONTACT_TYPE_PERSON;
        loadSchemaFromCursor(cursor);
        //cc subschema next
        contactType = CONTACT_TYPE_COMPANY;
        loadSchemaFromCursor(cursor);
        //restore contet type which is also part of the form schema key
        contactType = keepContactType;
    }

    /**
     * The additional fields are processed first under the person type and saved to
     * personAdditionalFieldCategories, then the current categories are cleared so the company run
     * starts empty. After both runs the current categories are the company ones.
     */
    private void processAdditionalFieldsCursorForBothFormSchemas(Cursor cursor)
    {
        int keepContactType = contactType;
        //cp subschema first
        contactType = CONTACT_TYPE_PERSON;
        super.processCursor(16, cursor);
        personAdditionalFieldCategories = getCurrentAdditionalFieldCategories();
        setCurrentAdditionalFieldCategories(null);
        //cc subschema next
        contactType = CONTACT_TYPE_COMPANY;
        super.processCursor(16, cursor);
        //restore contet type which is also part of the form schema key
        contactType = keepContactType;
    }

    /**
     * Adds the current (company) additional categories, then the saved person categories, so both
     * subschemas receive their extra fields. It relies on
     * processAdditionalFieldsCursorForBothFormSchemas having run first.
     */
    @Override
    protected void addPreparedFieldCategoriesToProviderEntity()
    {
        super.addPreparedFieldCategoriesToProviderEntity();
        setCurrentAdditionalFieldCategories(personAdditionalFieldCategories);
        super.addPreparedFieldCategoriesToProviderEntity();
    }

    /**
     * Runs only when beforeProcessCursor accepts the cursor. The loaders chain from here: schema
     * (8) leads to the contact (19) or, in new mode, to message 8, and a company contact leads to
     * its linked persons (55).
     */
    @Override
    protected void processCursor (int loaderID, Cursor cursor) {
      if (beforeProcessCursor(loaderID, cursor)) {
          switch (loaderID) {
              //Note, that the loading of the schem and additional fields are handled by the ContactDetailsFragment !!!!
              case 8:
                  // load both the person and the company subschema
                  loadBothFormSchemas(cursor);
                  //now the fieldcategories are set to the persons subschema because cp is selected
                  addPreparedFieldCategoriesToProviderEntity();
                  // An existing contact now loads its data; a new contact goes straight to edit
                  // mode through message 8.
                  if (!newMode) {
                      getLoaderManager().initLoader(19, null, this);
                  } else {
                      messageToUIThread(handler, 8, null);
                  }
                  break;
              case 16:
                  processAdditionalFieldsCursorForBothFormSchemas(cursor);
                  break;
              // Contact cursor arrived. The type read from it picks the matching schema for the
              // adapter. The notes-format column defaults to 0, and only for format 0 is the
              // server version checked and passed to the adapter.
              case 19: {
                  is_loaded = true;
                  logCursorData(cursor);

                  contactType = getContactType(cursor);
                  mAdapter.setFormSchema(getFormSchema());

                  Integer format = CursorUtility.getInt(cursor, Contact.GWNOTESFORMAT.name, 0);
                  mAdapter.setGWNOTESFORMATIsZero (format != 0 ? false : true);

                  if (format == 0)
                  {
                      mAdapter.setIsServerVersionAppropriate((Utility.checkServerVersion(getActivity(), 13, 0, 8) ? true : false));
                  }

                  // A type of 0 means the cursor was empty; header, adapter type and detailsCursor
                  // are then left as they were.
                  if (contactType > 0)
                  {
                      getHeaderInfo(contactType, cursor);

                      ((ContactDetailsAdapter) mAdapter).setContactType(contactType);

                      detailsCursor = cursor;
                  }
                  else
                  {
                      logger.e("ERROR! - contact type is 0");
                  }

                  checkHideLoader();

                  if (contactType == CONTACT_TYPE_COMPANY)
                  {
                      getLoaderManager().initLoader(55, null, this);
                  }

                  // The writeable check is skipped during a parallel-editing error and while the
                  // user is editing, so an ongoing edit is not interrupted.
                  if (!isParallelEditingError() && !editMode)
                  {
                      checkDetailsIsWriteable(cursor);
                  }

                  storePhoneNumberForPrefill(cursor);
              }
                  break;
              // The adapter gets this contact's own GUID, which it can use to tell the company's
              // row apart from the linked-person rows in the merged cursor.
              case 55:
                  loading_company_contact_persons = false;
                  company_contact_persons_loaded = true;

                  company_contact_person_cursor = cursor;

                  ((ContactDetailsAdapter) mAdapter).setSelfGGUID(gguid);

                  checkHideLoader();
                  break;
              default:
                  super.processCursor(loaderID, cursor);
                  break;
          }
      }
    }


    /**
     * Walks Contact.phoneNumberPreferenceOrder and keeps the first non-empty value on the first
     * row. If the first field is empty and the second holds "123", the result is "123". If none is
     * set, the result is null.
     */
    private void storePhoneNumberForPrefill(Cursor cursor)
    {
        cursor.moveToFirst();
        for (String fieldName : Contact.phoneNumberPreferenceOrder)
        {
            String phoneCall = CursorUtility.getString(cursor, fieldName);
            if (Utility.isNotEmpty(phoneCall))
            {
                prefillPhoneNumber = phoneCall;
                return;
            }
        }
        prefillPhoneNumber = null;
    }


    /**
     * Called after the contact cursor and after the linked-persons cursor. Nothing happens until
     * the contact is loaded. After that the adapter shows either the contact alone or, once the
     * persons are loaded and neither cursor is closed, a MergeCursor with the person rows before
     * the contact row. The darkener is removed in both cases.
     */
    private void checkHideLoader()
    {
        if (is_loaded)
        {
            if (company_contact_persons_loaded)
            {
                if ((detailsCursor == null || !detailsCursor.isClosed())//
                        && (company_contact_person_cursor == null || !company_contact_person_cursor.isClosed()))
                {
                    contact_merged_cursor = new MergeCursor(new Cursor[]{company_contact_person_cursor, detailsCursor});
                    // Merged data is only shown for existing records, so new mode is switched off
                    // on the adapter.
                    mAdapter.setNewMode(false);
                    mAdapter.setData(contact_merged_cursor);
                }
            }
            else//schema and detail data has been loaded
            {
                mAdapter.setData(detailsCursor);
            }
            setLoaderWithDarkenerOn(false);
        }
    }

    /**
     * Drops the adapter's data when any loader is reset, so it no longer reads a cursor the loader
     * may close.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        logger.d("onLoaderReset");
        mAdapter.setData(null);
    }

    @Override
    protected int getNewRecordTitleResId()
    {
        return (contactType == CONTACT_TYPE_COMPANY) ? R.string.new_contact_dialog_company : R.string.new_contact_dialog_person;
    }


    private BaseSearchEntity getSearchEntity()
    {
        return entities.contact.getSearchForDetails();
    }

    /**
     * Reads ISORGANISATION from the first row as a string. Null or "false" in any case gives a
     * person, any other value gives a company: "true" gives 2, "FALSE" gives 1. An empty cursor
     * gives 0.
     */
    private int getContactType(Cursor cursor)
    {
        int returnValue = 0;

        logger.d("Contact details cursor size:" + cursor.getCount());
        if (cursor.moveToFirst())
        {
            String organization = CursorUtility.getString(cursor, Contact.ISORGANISATION.name);

            if (organization != null && !organization.equalsIgnoreCase("false"))
            {
                logger.d("Contact type: COMPANY");
                returnValue = CONTACT_TYPE_COMPANY;
            }
            else
            {
                logger.d("Contact type: PERSON");
                returnValue = CONTACT_TYPE_PERSON;
            }
        }
        else
        {
            logger.e("getContactType - cursor is empty");
        }

        return returnValue;
    }

    /**
     * Fills the header texts and default image and sets the layer name. In new mode only the type
     * is used and the cursor is not read. For an existing record, the image load is started after
     * the header is set, whenever the GUID is non-empty.
     */
    private void getHeaderInfo(int contactType, Cursor cursor)
    {
        TextView mainText = (TextView) view.findViewById(R.id.textContactMainText);
        TextView subText = (TextView) view.findViewById(R.id.textContactSubText);

        if (newMode)
        {
            switch (contactType)
            {
                case CONTACT_TYPE_PERSON:
                    mainText.setText(getString(R.string.new_contact_dialog_person));
                    contactImageView.setImageResource(R.drawable.contact_person_default);
                    break;

                case CONTACT_TYPE_COMPANY:
                    mainText.setText(getString(R.string.new_contact_dialog_company));
                    contactImageView.setImageResource(R.drawable.contact_company_default);
                    break;
            }
        }
        else
        {
            switch (contactType)
            {
                case CONTACT_TYPE_PERSON:
                    // The default drawable is shown only while no loaded image exists, so a reload
                    // does not replace a picture that is already shown.
                    if (!imageLoaded)
                    {
                        contactImageView.setImageResource(R.drawable.contact_person_default);
                    }

                    String compName = CursorUtility.getString(cursor, Contact.COMPNAME.name);
                    String compName2 = CursorUtility.getString(cursor, Contact.COMPNAME2.name);
                    
                    String addressTerm = CursorUtility.getString(cursor, Contact.ADDRESSTERM.name);
                    String title = CursorUtility.getString(cursor, Contact.TITLE.name);
                    String christianName = CursorUtility.getString(cursor, Contact.CHRISTIANNAME.name);
                    String name = CursorUtility.getString(cursor, Contact.NAME.name);

                    StringBuilder sb = new StringBuilder();
                    StringBuilder tab = new StringBuilder(); // for tablet

                    // Each present part is followed by a space. With address term "Mr", title
                    // null, first name "First" and name "Last", the main text becomes "Mr First
                    // Last " and the tablet layer name "First Last ".
                    if (addressTerm != null)
                    {
                        sb.append(addressTerm).append(" ");
                    }
                    if (title != null)
                    {
                        sb.append(title).append(" ");
                    }
                    if (christianName != null)
                    {
                        sb.append(christianName).append(" ");
                        tab.append(christianName).append(" ");
                    }
                    if (name != null)
                    {
                        sb.append(name).append(" ");
                        tab.append(name).append(" ");
                    }

                    String subTextStr = null;
                    if (Utility.isNotEmpty(compName))
                    {
                        subTextStr = compName;
                    }
                    else if (Utility.isNotEmpty(compName2))
                    {
                        subTextStr = compName2;
                    }

                    fragmentTitle = sb.toString();
                    // Without any name parts, the company name moves up to the main text and the
                    // subtext is cleared so it does not show twice. With no company name either,
                    // the unknown-contact text is used.
                    if (Utility.isEmpty(fragmentTitle))
                    {
                        if (Utility.isNotEmpty(subTextStr))
                        {
                            fragmentTitle = subTextStr;
                            subTextStr = null;
                        }
                        else
                        {
                            fragmentTitle = getString(R.string.unknown_contact);
                        }
                    }

                    mainText.setText(fragmentTitle);

                    // Tablets name the layer after first and last name, or the full title when
                    // both are missing; phones use the generic type title from getFragmentTitle.
                    if (!isPhone)
                    {
                        // first name and last name are used as the layer name
                        String shortName = tab.toString();
                        Layer layer = getLayer();

                        if (layer != null)
                        {
                            if (Utility.isNotEmpty(shortName))
                            {
                                layer.setLayerName(shortName);
                            }
                            else
                            {
                                layer.setLayerName(fragmentTitle);
                            }
                        }
                    }
                    else
                    {
                        if (getLayer() != null)
                        {
                            getLayer().setLayerName(getFragmentTitle());
                        }
                    }

                    if (subTextStr != null)
                    {
                        subText.setText(subTextStr);
                    }
                    break;

                case CONTACT_TYPE_COMPANY:
                    if (!imageLoaded)
                    {
                        contactImageView.setImageResource(R.drawable.contact_company_default);
                    }

                    compName = CursorUtility.getString(cursor, Contact.COMPNAME.name);
                    compName2 = CursorUtility.getString(cursor, Contact.COMPNAME2.name);

                    // COMPNAME wins over COMPNAME2. When both are empty, only fragmentTitle
                    // receives the unknown-company text and the main text view is not changed.
                    if (compName != null && !compName.equalsIgnoreCase(""))
                    {
                        fragmentTitle = compName;
                        mainText.setText(compName);
                    }
                    else if (compName2 != null && !compName2.equalsIgnoreCase(""))
                    {
                        fragmentTitle = compName2;
                        mainText.setText(compName2);
                    }
                    else
                    {
                        fragmentTitle = getString(R.string.unknown_company);
                    }

                    if (!isPhone)
                    {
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
                    break;
            }

            if (gguid != null && !gguid.equalsIgnoreCase(""))
            {
                contactImageLoader.loadImage(new Gguid(gguid));
            }
        }

        logger.d("DEFAULT CUSTOMER fragment title: " + fragmentTitle);
    }

    /**
     * Does nothing for a null address.
     */
    private void showGMapsDialog(String addr)
    {
        if (addr != null)
        {
            MapDialogFragment.newInstance(addr).showDialog(controller, fragmentManager);
        }
    }

    /**
     * Stores the mode, then updates buttons and the surrounding UI for phone or tablet. Finally it
     * hands the adapter the mode flags and the current data again, preferring the merged cursor,
     * so the list redraws its fields as editors or as read-only values.
     */
    @Override
    protected void setEditMode(boolean editMode)
    {
        crashFixOnKitKatOnSetEditMode(editMode);
        this.editMode = editMode;
        setButtons(editMode);
        TabController tc = getParentTabController();

        // On tablets without a tab controller the method returns early, so the button and adapter
        // updates below are skipped.
        if (!isPhone)
        {
            if (tc == null)
                return;
            
            // Darkens both side panels and hides the action bar while editing. If any of these
            // lookups fails, the error is only logged and the button toggling below still runs.
            try
            {
                Layer layer = tc.getTopLayer();
                layer.getLeftPanel().setForcedDarkener(editMode);
                layer.getRightPanel().setForcedDarkener(editMode);
                
                ((XRMBrowser) getActivity()).hideActionBar(editMode);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                logger.e("No underlaying layer found!");
            }

            if (editMode)
            {
                saveButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
                editButton.setVisibility(View.GONE);
            }
            else
            {
                saveButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                editButton.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            // Phones keep the header buttons hidden in both modes. Editing hides the dossier
            // footer and the drawer, and leaving edit mode shows them again.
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

        mAdapter.setEditMode(editMode);
        mAdapter.setNewMode(newMode);

        if (contact_merged_cursor == null)
        {
            mAdapter.setData(detailsCursor);
        }
        else
        {
            mAdapter.setData(contact_merged_cursor);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Only the edit button is disabled; save and cancel are not affected.
     */
    @Override
    protected void disableEditing(boolean disable)
    {
        editButton.setEnabled(!disable);
    }

    // OnClickListener Implementation:
    @Override
    public void onClick(View v)
    {
        // Taps are ignored while another event holds the controller's event lock. The lock is
        // freed after handling, whichever branch ran.
        if (controller.getEventLock(2))
        {
            if (v == contactImageView)
            {
                // In edit or new mode a tap starts the image-change flow. In view mode it opens
                // the full image, but only once one has been loaded.
                if (editMode || newMode)
                {
                    changeContactImage();
                }
                else
                {
                    if (imageLoaded)
                    {
                        ContactImageDialogFragment.newInstance(getFragmentTitle(), gguid).showDialog(controller, fragmentManager);
                    }
                   
                }
            }
            controller.freeEventLock();
        }
    }
    
    /**
     * Reads the ETAG column for the contact with the given GUID and closes the cursor in every
     * case. It returns "" when the query gives no cursor or no rows.
     */
    private String getEtag (ContentResolver contentResolver, Uri contactUri, String gguid)
    {
        
        String eTag = "";
        Cursor cursor = contentResolver.query(contactUri, new String[]
                { Contact.ETAG.name }, Contact.GGUID.name+" = ?", new String[]{gguid}, null);
        if (cursor != null)
        {
            try
            {
                int dataCount = cursor.getCount();
                if (cursor.moveToFirst() && dataCount > 0)
                {
                    eTag = CursorUtility.getString(cursor, Contact.ETAG.name);
                }
            }
            finally
            {
                cursor.close();
            }
        }
        return eTag;
    }         
    

    /**
     * Marks the new-record fragment as opened from the left panel; cancel then stays on this layer
     * instead of going back.
     */
    public void setOpenedFromLeft(boolean fromLeft)
    {
        newModeFromLeftPanel = fromLeft;
    }

    public Handler getHandler()
    {
        return handler;
    }

    /**
     * selection_in_progress allows one list dialog at a time; onCloseListDialog clears it.
     * Multiple-choice items are checked first and go to the multiple-list dialog, single lists to
     * ListDialogFragment with custom values allowed as the field permits.
     */
    @Override
    public void openListDialogFor(TextView v, int position)
    {
        if (!selection_in_progress)
        {
            selection_in_progress = true;

            Object o = mAdapter.getItem(position);
            if (o != null)
            {
                if (o instanceof MultipleListData)
                {
                    openMultipleListDialog(v, (MultipleListData) o);
                }
                else if (o instanceof ListData)
                {
                    ListDialogFragment.newInstance((ListData) o, this, true, ((Data) o).getField().isCustomValueAllowed()).showDialog(controller, fragmentManager);
                }
            }
        }
    }

    /**
     * Writes the selected code, not the label, into the item's data and redraws the list.
     */
    @Override
    public void onCloseListDialog(ListDialogFragment dialog, String code, String label)
    {
        selection_in_progress = false;
        dialog.getData().setValue(code);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * selected_date blocks a second picker until the date is set, cleared or cancelled. The upper
     * bound is now for the birthday field and a fixed late date for the others. Normal fields pick
     * a date only, the others date and time.
     */
    @Override
    public void openDatePickerDialogFor(DateEditData date)
    {
        if (selected_date == null)
        {
            selected_date = date;

            DateTimeSelectorDialogFragment newFragment = DateTimeSelectorDialogFragment.newInstance(date.getTimeStamp(),//
                    new GregorianCalendar(1900, Calendar.JANUARY, 1).getTimeInMillis(), //
                    date.getField().getFieldName().equals(Contact.BIRTHDAY.name) ? new GregorianCalendar().getTimeInMillis() : new GregorianCalendar(2040, Calendar.DECEMBER, 31).getTimeInMillis(), //
                    true, date.getField().isNormalField(), false, false, date.getField().isNormalField() ? DateTimeSelectorDialogFragment.Show.DATE_ONLY : DateTimeSelectorDialogFragment.Show.DATE_AND_TIME);
            newFragment.setOnDateSetListener(this);
            newFragment.showDialog(controller, fragmentManager);
        }
    }

    @Override
    public void onDateSet(long timeMillis)
    {
        // 0 is stored only after onClearDate. A date picked exactly at epoch zero becomes 1, so it
        // still differs from a cleared value. The else branch also resets the clear flag for the
        // next call.
        if (timeMillis == 0 && !isDeleted)
        {
            //means we want to set 1.1.1970
            timeMillis++;
        }
        else
        {
            isDeleted = false;
        }
        selected_date.setTimeStamp(timeMillis);
        selected_date.refresh();
        selected_date = null;
    }

    /**
     * Routes a clear through onDateSet with isDeleted set, so the timestamp becomes exactly 0.
     */
    @Override
    public void onClearDate()
    {
        isDeleted = true;
        onDateSet(0);
    }

    @Override
    public void onCancelDate()
    {
        selected_date = null;
    }

    @Override
    public void onCheckboxChange(CheckboxData cdata, boolean checked)
    {
    }

    /**
     * Enters edit mode only when online. The image-change flag is reset so a later cancel or save
     * only reacts to images picked in this session.
     */
    @Override
    public Command createEditCommand()
    {
        return new Command()
        {
            @Override
            public void execute()
            {
                if (isOnline())
                {
                    imageChanged = false;
                    setEditMode(true);
                }
                else
                {
                    showNoConnectionAlertDialog();
                }
            }
        };
    }

    /**
     * Runs only if the button lock can be taken. It restores the image shown before editing, or
     * the type's default drawable when none had loaded, then leaves edit mode. For a new record
     * not opened from the left panel it also steps back to the previous layer when one exists.
     */
    @Override
    public Command createCancelCommand()
    {
        return new Command()
        {

            @Override
            public void execute()
            {
                if (getButtonLock())
                {
                    boolean leftToPreviousLayer = false;
                    try
                    {
                        controller.hideKeyboard();

                        if (imageChanged)
                        {
                            if (contactImage != null)
                            {
                                contactImageView.setImageDrawable(contactImage);
                                imageLoaded = true;
                            }
                            else
                            {
                                contactImageView.setImageResource((contactType == CONTACT_TYPE_COMPANY) ? R.drawable.contact_company_default : R.drawable.contact_person_default);
                            }
                        }

                        setEditMode(false);

                        if (newMode && !newModeFromLeftPanel)
                        {
                            TabController tc = getParentTabController();
                            if (tc != null)
                            {
                                if (tc.getCurrentLayerPosition() > 0)
                                {
                                    tc.showPreviousLayer();
                                    leftToPreviousLayer = true;
                                }
                            }
                        }
                    }
                    finally
                    {
                        // When cancel returns to the previous layer in new mode, the button lock
                        // is not freed here.
                        if (!newMode || !leftToPreviousLayer)
                        {
                            freeButtonLock();
                        }
                    }

                }
            }
        };
    }

    /**
     * Saves only in edit mode and while online. The adapter's content values are read on the UI
     * thread, then a background thread inserts or updates through the content resolver and reports
     * back to the handler. Lock ownership passes along: this finally frees it if no thread
     * started, the thread's finally frees it if no message was posted, and otherwise handler case
     * 7 or 13 frees it.
     */
    @Override
    public Command createSaveCommand()
    {
        return new Command()
        {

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

                                final ContentValues values = mAdapter.getContentValues();
                                setLoaderWithDarkenerOn(true);

                                new Thread()
                                {
                                    @Override
                                    public void run()
                                    {
                                        boolean handlerCalled = false;

                                        try
                                        {
                                            // The adapter's ETag goes out with the values so the
                                            // provider can compare versions; a mismatch comes back
                                            // as update result 101.
                                            values.put(ProviderEntity.ETAG.name, mAdapter.getETag());
                                            Bundle msg = null;
                                            boolean has_error = false;
                                            Uri return_uri = null;
                                            if (newMode)
                                            {
                                                if (contactType == CONTACT_TYPE_COMPANY)
                                                {
                                                    values.put(Contact.ISORGANISATION.name, true);
                                                }

                                                Uri newContactUri = contentResolver.insert(entities.contact.getContentUri(), values);

                                                // Insert succeeded only if a URI came back and it
                                                // does not point into the error-log table. The new
                                                // GUID is the last path segment, so ".../X/ABC"
                                                // gives "ABC". newMode is cleared before case 13 is
                                                // posted, so the reload shows the stored record.
                                                if (newContactUri != null && !newContactUri.getPath().startsWith(entities.errorLog.getContentUri().getPath()))
                                                {
                                                    String uri = newContactUri.toString();
                                                    gguid = uri.substring(uri.lastIndexOf('/') + 1);
                                                    if (Product.NEEDS_ETAG_FOR_IMAGE_UPLOAD)
                                                    {
                                                        return_uri = newContactUri;
                                                    }
                                                    doImplicitLinking();
                                                    newMode = false;

                                                    Bundle msg1 = new Bundle();
                                                    msg1.putString("openingContact", gguid);
                                                    messageToUIThread(handler, 13, msg1);
                                                    handlerCalled = true;
                                                }
                                                else
                                                {
                                                    Bundle msg1 = new Bundle();
                                                    msg1.putBoolean("KEY_CREATING_ERROR", true);

                                                    has_error = true;

                                                    // An error-log URI carries an error code; "timeout"
                                                    // and "connect" are sent as 200 so the handler shows
                                                    // the no-connection text, and other codes are only
                                                    // logged.
                                                    if (newContactUri != null)
                                                    {
                                                        String error_code = getInsertErrorCode(newContactUri);
                                                        logger.e("INSERT ERROR CODE: " + error_code);
                                                        if (error_code.equals("timeout") || error_code.equals("connect"))
                                                        {
                                                            msg1.putInt("KEY_ERROR_CODE", 200);
                                                        }
                                                    }

                                                    messageToUIThread(handler, 7, msg1);
                                                    handlerCalled = true;
                                                }
                                            }
                                            else
                                            {
                                                values.put(Contact.GGUID.name, gguid);

                                                Uri uri = Uri.withAppendedPath(entities.contact.getContentUri(), gguid);

                                                // The update result is treated as the status: 1
                                                // means success, and any other value is sent to the
                                                // handler as KEY_ERROR_CODE. On success the URI is
                                                // kept so the ETag can be read back for the image
                                                // upload.
                                                int error_code = contentResolver.update(uri, values, null, null);

                                                logger.e("UPDATE ERROR CODE: " + error_code);
                                                if (error_code != 1)
                                                {
                                                    msg = new Bundle();
                                                    msg.putBoolean("KEY_SAVING_ERROR", true);
                                                    msg.putInt("KEY_ERROR_CODE", error_code);

                                                    has_error = true;
                                                }
                                                else
                                                {
                                                    return_uri = uri;
                                                }

                                                messageToUIThread(handler, 7, msg);
                                                handlerCalled = true;
                                            }

                                            // The image is uploaded only after a successful save
                                            // and only if it changed. The handler message is
                                            // posted before this, so the UI can reload while the
                                            // upload is still running.
                                            if (!has_error)
                                            {
                                                if (imageChanged)
                                                {
                                                    try
                                                    {
                                                        ServerCalls.ContactImageResponse resp;

                                                        // The ETag is read back from the just-saved record
                                                        // only when the product needs it; otherwise null is
                                                        // sent.
                                                        String etag = Product.NEEDS_ETAG_FOR_IMAGE_UPLOAD ? getEtag(contentResolver, return_uri, gguid) : null;

                                                        File thumbnailFile = FileCache.getFile(0, "CompressedContactThumbnail");
                                                        {
                                                            resp = HackEntity.getInstance().updateContactImage(thumbnailFile, new Gguid(gguid), etag);
                                                            // A new ETag returned by the image upload is written
                                                            // into the cached contact row, so the next save
                                                            // sends the current version.
                                                            if (resp.etag != null)
                                                            {
                                                                ContentValues values = new ContentValues();
                                                                values.put(Contact.ETAG.name, resp.etag);

                                                                contentResolver.update(Uri.withAppendedPath(entities.contact.getContentUriCache(), gguid), values, Contact.GGUID + "=?", new String[]{gguid});
                                                            }
                                                        }
                                                    }
                                                    catch (ClientProtocolException e)
                                                    {
                                                        // Upload failures are only printed; the save itself
                                                        // has already been reported as successful.
                                                        e.printStackTrace();
                                                    }
                                                    catch (ServerException e)
                                                    {
                                                        e.printStackTrace();
                                                    }
                                                    catch (IOException e)
                                                    {
                                                        e.printStackTrace();
                                                    }

                                                    contactImage = null;
                                                }
                                            }
                                        }
                                        finally
                                        {
                                            if (!handlerCalled)
                                            {
                                                freeButtonLock();
                                            }
                                        }
                                    }
                                }.start(); // run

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

    /**
     * Returns a generic title, not the contact's name: the new or plain company or contact text by
     * type and mode, or null once the fragment is detached.
     */
    @Override
    public String getFragmentTitle()
    {
        return isDetached() ? null : ((contactType == CONTACT_TYPE_COMPANY) ? getString(newMode ? R.string.new_contact_dialog_company : R.string.company) : getString(newMode ? R.string.new_contact_dialog_person : R.string.contact));
    }


    @Override
    protected ProviderEntity getProviderEntity()
    {
        return entities.contact;
    }

    /**
     * Appends "_cc" for companies and "_cp" otherwise, so a base key "K" becomes "K_cc" or "K_cp".
     * Because of this, switching contactType switches which cached schema is used.
     */
    @Override
    protected String getFormSchemaKey()
    {
        return (contactType == CONTACT_TYPE_COMPANY) ? super.getFormSchemaKey() + "_cc" : super.getFormSchemaKey() + "_cp";
    }

    /**
     * Selects which part of the schema XML is parsed, "Company" or "Contact", by the current
     * contact type.
     */
    @Override
    protected String getFormSchemaXMLParseCondition()
    {
        return (contactType == CONTACT_TYPE_COMPANY) ? "Company" : "Contact";
    }

    /**
     * Builds the default schema for the current type as an ordered list of field categories. A
     * category's trailing String array names its street, zip, town, country and state columns, and
     * is null where a category gives none. The company schema keeps an empty contact-persons
     * category, and the person schema links to the company through PRIMARYORGANISATION.
     */
    @Override
    protected FormSchema instantiateFormSchema()
    {
        return (contactType == CONTACT_TYPE_COMPANY) ? //
                new FormSchema(getFormSchemaKey(), //
                        new ArrayList<FieldCategory>(Arrays.asList(//
                                new FieldCategory(R.string.cform_cat_company_details, //
                                        Arrays.asList(new Field[]{//
                                                new Field(Contact.COMPNAME, 16, true, false), //
                                                new Field(Contact.COMPNAME2, 16, true, false),//
                                                new Field(Contact.GWBRANCH, 0, false, false), //
                                                new Field(Contact.GWPERSONINCHARGE, 0, false, false),//
                                                new Field(Contact.CATEGORY, 0, false, false), //
                                                new Field(Contact.ITDANZAHLMA, 0, false, false) //
                                        }), //
                                        null), //
                                new FieldCategory(R.string.cform_cat_company_address, //
                                        Arrays.asList(new Field[]{//
                                                new Field(Contact.STREET1, 16, true, true), //
                                                new Field(Contact.ZIP1, 0, true, true), //
                                                new Field(Contact.TOWN1, 16, true, true), //
                                                new Field(Contact.COUNTRY1, 7, true, true), //
                                                new Field(Contact.SUBURB1, 16, false, false), //
                                                new Field(Contact.POBOX1, 0, false, false), //
                                                new Field(Contact.POBOXZIP1, 0, false, false), //
                                                new Field(Contact.POTOWN1, 16, false, false), //
                                                new Field(Contact.GWSTATE1, 16, false, false), //
                                        }), //
                                        new String[]{Contact.STREET1.name, Contact.ZIP1.name, //
                                                Contact.TOWN1.name, Contact.COUNTRY1.name, Contact.GWSTATE1.name}), //
                                new FieldCategory(R.string.cform_cat_contact_persons, //
                                        Arrays.asList(new Field[]{
                                                // NOTE: CALCULATED ON THE FLY TypeSegment
                                        }), //
                                        new String[]{}), //
                                new FieldCategory(R.string.cform_cat_ci_work, //
                                        Arrays.asList(new Field[]{//
                                                new Field(Contact.PHONEFIELDSTR10, 2, true, true), //
                                                new Field(Contact.FAXFIELDSTR5, 2, true, true), //
                                                new Field(Contact.MAILFIELDSTR5, 3, true, true), //
                                                new Field(Contact.WWWFIELDSTR1, 4, true, true), //
                                                new Field(Contact.PHONEFIELDSTR4, 2, false, true), //
                                                new Field(Contact.PHONEFIELDSTR2, 2, false, true), //
                                                new Field(Contact.PHONEFIELDSTR7, 2, false, true), //
                                                new Field(Contact.FAXFIELDSTR1, 2, false, true), //
                                                new Field(Contact.MAILFIELDSTR1, 3, false, true), //
                                                new Field(Contact.PHONEFIELDSTR5, 2, false, false), //
                                                new Field(Contact.PHONEFIELDSTR3, 2, false, false), //
                                                new Field(Contact.PHONEFIELDSTR8, 2, false, false), //
                                                new Field(Contact.PHONEFIELDSTR9, 2, false, true), //
                                                new Field(Contact.FAXFIELDSTR4, 2, false, false), //
                                                new Field(Contact.MAILFIELDSTR2, 3, false, false), //
                                                new Field(Contact.MAILFIELDSTR3, 3, false, true), //
                                                new Field(Contact.MAILFIELDSTR4, 3, false, false), //
                                                new Field(Contact.WWWFIELDSTR5, 4, false, true),
                                        }), //
                                        null), //
                                new FieldCategory(R.string.cform_cat_visit_address, //
                                        Arrays.asList(new Field[]{//
                                                new Field(Contact.STREET2, 16, true, true), //
                                                new Field(Contact.ZIP2, 0, true, true), //
                                                new Field(Contact.TOWN2, 16, true, true),//
                                                new Field(Contact.COUNTRY2, 7, true, true), //
                                                new Field(Contact.SUBURB2, 16, false, false), //
                                                new Field(Contact.POBOX2, 0, false, false), //
                                                new Field(Contact.POBOXZIP2, 0, false, false), //
                                                new Field(Contact.POTOWN2, 16, false, false), //
                                                new Field(Contact.GWSTATE2, 16, false, false), //
                                                new Field(Contact.GWADDITIONALINFO2, 0, false, false), //
                                        }), //
                                        new String[]{Contact.STREET2.name, Contact.//
                                                ZIP2.name, //
                                                Contact.TOWN2.name, Contact.COUNTRY2.name, //
                                                Contact.GWSTATE2.name}), //
                                new FieldCategory(R.string.cform_cat_bankaccount, //
                                        Arrays.asList(new Field[]{//
                                                new Field(Contact.BANKACCOUNTHOLDER, 0, false, false), //
                                                new Field(Contact.BANKACCOUNTNR, 0, false, false), //
                                                new Field(Contact.BANKZIPNR, 0, false, false), //
                                                new Field(Contact.FINANCIALINSTITUTE, 0, false, false),//
                                        }), //
                                        null), //
                                new FieldCategory(R.string.keywords, //
                                        Arrays.asList(new Field[]{//
                                                new Field(Contact.NOTES, 1, true, true, false, true), //
                                        }), //
                                        null), //
                                new FieldCategory(R.string.cform_cat_notizen, //
                                        Arrays.asList(new Field[]{//
                                                new Field(Contact.NOTES2, 1, true, true, false, true), //
                                        }), //
                                        null))))
                :
                new FormSchema(getFormSchemaKey(), //
                        new ArrayList<FieldCategory>(Arrays.asList(//
                                new FieldCategory(R.string.cform_cat_personal_details, //
                                        Arrays.asList(new Field[]{//
                                                new Field(Contact.ADDRESSTERM, 16, true, false), //
                                                new Field(Contact.TITLE, 16, true, false), //
                                                new Field(Contact.CHRISTIANNAME, 16, true, false),//
                                                new Field(Contact.NAME, 16, true, false),//
                                                new Field(Contact.COMPNAME, 16, false, false, true, true), //
                                                new Field(Contact.DEPARTMENT, 16, true, false), //
                                                new Field(Contact.FUNCTION, 16, true, false), //
                                                new Field(Contact.BIRTHDAY, 6, true, false), //
                                                new Field(Contact.ADDRESSLETTER, 0, false, false) //
                                        }), //
                                        null), //
                                new FieldCategory(R.string.cform_cat_ci_work, //
                                        Arrays.asList(new Field[]{//
                                                new Field(Contact.PHONEFIELDSTR4, 2, true, true), //
                                                new Field(Contact.FAXFIELDSTR1, 2, true, true), //
                                                new Field(Contact.PHONEFIELDSTR9, 2, true, true), //
                                                new Field(Contact.MAILFIELDSTR1, 3, true, true), //
                                                new Field(Contact.PHONEFIELDSTR5, 2, true, true), //
                                                new Field(Contact.PHONEFIELDSTR2, 2, true, true), //
                                                new Field(Contact.FAXFIELDSTR2, 2, true, true), //
                                                new Field(Contact.FAXFIELDSTR3, 2, true, true), //
                                                new Field(Contact.PHONEFIELDSTR1, 2, true, true), //
                                                new Field(Contact.PHONEFIELDSTR6, 2, true, true), //
                                                new Field(Contact.MAILFIELDSTR2, 3, true, true), //
                                                new Field(Contact.WWWFIELDSTR2, 4, true, true), //
                                                new Field(Contact.WWWFIELDSTR3, 4, true, true), //
                                                new Field(Contact.WWWFIELDSTR4, 4, true, true), //
                                        }), //
                                        null), //
                                new FieldCategory(R.string.cform_cat_ci_personal, //
                                        Arrays.asList(new Field[]{//
                                                new Field(Contact.PHONEFIELDSTR7, 2, true, true), //
                                                new Field(Contact.MAILFIELDSTR3, 3, true, true), //
                                                new Field(Contact.WWWFIELDSTR5, 4, true, true), //
                                                new Field(Contact.PHONEFIELDSTR3, 2, true, true), //
                                                new Field(Contact.FAXFIELDSTR4, 2, true, true), //
                                                new Field(Contact.MAILFIELDSTR4, 3, true, true), //
                                        }), //
                                        null), //
                                new FieldCategory(R.string.cform_cat_company_address, //
                                        Arrays.asList(new Field[]{//
                                                new Field(Contact.STREET1, 16, false, true, true, true), //
                                                new Field(Contact.ZIP1, 0, false, true, true, true), //
                                                new Field(Contact.TOWN1, 16, false, true, true, true), //
                                                new Field(Contact.COUNTRY1, 7, false, true, true, true), //
                                                new Field(Contact.PRIMARYORGANISATION, 11, false, true), //
                                        }), //
                                        new String[]{Contact.STREET1.name, Contact.ZIP1.name, //
                                                Contact.TOWN1.name, Contact.COUNTRY1.name, Contact.GWSTATE1.name}), //
                                new FieldCategory(R.string.cform_cat_imessaging, //
                                        Arrays.asList(new Field[]{//
                                                new Field(Contact.IMFIELDSTR1, 0, true, true), //
                                                new Field(Contact.IMFIELDSTR2, 0, true, true), //
                                                new Field(Contact.IMFIELDSTR3, 0, true, true), //
                                                new Field(Contact.IMFIELDSTR4, 0, true, true), //
                                                new Field(Contact.IMFIELDSTR5, 0, true, true), //
                                        }), //
                                        null), //
                                new FieldCategory(R.string.cform_cat_personal_address, //
                                        Arrays.asList(new Field[]{//
                                                new Field(Contact.STREET3, 16, true, true), //
                                                new Field(Contact.ZIP3, 0, true, true), //
                                                new Field(Contact.TOWN3, 16, true, true), //
                                                new Field(Contact.COUNTRY3, 7, true, true), //
                                                new Field(Contact.SUBURB3, 16, false, false), //
                                                new Field(Contact.GWSTATE3, 16, false, false), //
                                                new Field(Contact.GWADDITIONALINFO3, 0, false, false), //
                                        }), //
                                        new String[]{Contact.STREET3.name, Contact.ZIP3.name, //
                                                Contact.TOWN3.name, Contact.COUNTRY3.name, Contact.GWSTATE3.name}), //
                                new FieldCategory(R.string.cform_cat_visit_address, //
                                        Arrays.asList(new Field[]{//
                                                new Field(Contact.STREET2, 16, false, true), //
                                                new Field(Contact.ZIP2, 0, false, true), //
                                                new Field(Contact.TOWN2, 16, false, true), //
                                                new Field(Contact.COUNTRY2, 7, false, true), //
                                                new Field(Contact.SUBURB2, 16, false, false), //
                                                new Field(Contact.POBOX2, 0, false, false), //
                                                new Field(Contact.POBOXZIP2, 0, false, false), //
                                                new Field(Contact.POTOWN2, 16, false, false), //
                                                new Field(Contact.GWSTATE2, 16, false, false), //
                                                new Field(Contact.GWADDITIONALINFO2, 0, false, false), //
                                        }), //
                                        new String[]{Contact.STREET2.name, Contact.ZIP2.name, Contact.TOWN2.name, Contact.COUNTRY2.name, Contact.GWSTATE2.name}), //
                                new FieldCategory(R.string.cform_cat_company_details, //
                                        Arrays.asList(new Field[]{//
                                                new Field(Contact.GWBRANCH, 0, false, false), //
                                                new Field(Contact.GWPERSONINCHARGE, 0, false, false), //
                                                new Field(Contact.CATEGORY, 0, false, false), //
                                        }), //
                                        null), //
                                new FieldCategory(R.string.cform_cat_bankaccount, //
                                        Arrays.asList(new Field[]{//
                                                new Field(Contact.BANKACCOUNTHOLDER, 0, false, false), //
                                                new Field(Contact.BANKACCOUNTNR, 0, false, false), //
                                                new Field(Contact.BANKZIPNR, 0, false, false), //
                                                new Field(Contact.FINANCIALINSTITUTE, 0, false, false), //
                                        }), //
                                        null), //
                                new FieldCategory(R.string.keywords, //
                                        Arrays.asList(new Field[]{//
                                                new Field(Contact.NOTES, 1, true, true, false, true), //
                                        }), //
                                        null), //
                                new FieldCategory(R.string.cform_cat_notizen, //
                                        Arrays.asList(new Field[]{//
                                                new Field(Contact.NOTES2, 1, true, true, false, true), //
                                        }), //
                                        null))));
    }

    /**
     * Adds the view-mode overflow actions after the base items. The new opportunity, appointment
     * and phone call each open a new layer and prefill it with this contact's GUID, title and
     * phone number. The appointment is left out when the user is licensed for the
     * Exchange-connected appointment feature.
     */
    @Override
    public void populateViewModeMoreOverflow()
    {
        super.populateViewModeMoreOverflow();
        MoreOverFlowItemFactory itemFactory = new MoreOverFlowItemFactory();
        Command opportunityCommand = new CommandWithEventLock(controller)
        {            
            @Override
            public void executePreventBrowserEvent()
            {
                TabController tabController = getParentTabController();
                Layer newLayer = LayerBuilder.aNewLayer(tabController, context) //
                        .with(ObjectType.objectTypeOpportunity) //
                        .with(FragmentFactory.newEntityDetails()) //
                        .name(FragmentFactory.newEntity()) //
                        .build() //
                        .create() //
                        .open();
                
                ((OpportunityDetailsFragment)newLayer.getMainFragment()).setPrefillableCustomer(getContainedContactAsContactPrefillData());                
                
                // Refreshes the dossiers of all layers after the new object layer is opened.
                forceDossierRefreshOnAllLayers();
            }       
        };        

        moreOverflowItems.add(new SelectWhatToDoItem(R.string.opportunity, R.drawable.toolbar_new_opportunity, opportunityCommand, 40));

        moreOverflowItems.add(itemFactory.getCommonItem(1));

        if (!controller.getUserProfile().isExchangeConnectAppointmentLicensed())
        {
            Command appointmentCommand = new CommandWithEventLock(controller)
            {
                @Override
                public void executePreventBrowserEvent()
                {
                    TabController tabController = getParentTabController();
                    Layer newLayer = LayerBuilder.aNewLayer(tabController, context) //
                            .with(ObjectType.objectTypeAppointment) //
                            .with(FragmentFactory.newEntityDetails()) //
                            .linktTo(getContainedObjectAsLinkItem()).name(FragmentFactory.newEntity()) //
                            .build() //
                            .create() //
                            .open();

                    ((AppointmentDetailsFragment) newLayer.getMainFragment()).setPrefillableContact(getContainedContactAsContactPrefillData());
                }
            };
            moreOverflowItems.add(new SelectWhatToDoItem(R.string.appointment, R.drawable.toolbar_new_appointment, appointmentCommand, 10));
        }
        moreOverflowItems.add(itemFactory.getCommonItem(0));

        Command phoneCallCommand = new CommandWithEventLock(controller)
        {
            @Override
            public void executePreventBrowserEvent()
            {
                TabController tabController = getParentTabController();
                Layer newLayer = LayerBuilder.aNewLayer(tabController, context) //
                        .with(ObjectType.objectTypePhonecall) //
                        .with(FragmentFactory.newEntityDetails()) //
                        .name(FragmentFactory.newEntity()) //
                        .build() //
                        .create() //
                        .open();
                
                ((NewGwObjectFragment)newLayer.getMainFragment()).setPrefillableContact(getContainedContactAsContactPrefillData());                
                
                forceDossierRefreshOnAllLayers();
            }       
        };        
        
        moreOverflowItems.add(new SelectWhatToDoItem(R.string.phonecall, R.drawable.toolbar_phonecall, phoneCallCommand, 65));
        moreOverflowItems.add(itemFactory.getCommonItem(4));
    }

    /**
     * A new use case is built on every call. Its solver gets this fragment and the handler, so the
     * chosen bitmap comes back as handler message 18. RoboGuice injects the solver's members
     * before the use case starts.
     */
    private void changeContactImage()
    {
        ChangeContactImageUseCaseListener solver = new ChangeContactImageUseCaseSolver(this, handler);
        RoboGuice.getInjector(context).injectMembers(solver);
        changeContactImageUseCase = new ChangeContactImageUseCase(solver);
        changeContactImageUseCase.start();
    }


    /**
     * Stops a registered download for this contact and removes the entry as the queue's cancel
     * defines. Any exception is printed and swallowed, so teardown continues.
     */
    public void cancelDownload()
    {
        try
        {
            if (downloadQueue.containsKey(gguid))
            {
                downloadQueue.cancel(gguid, true);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Results are handled only when they are OK and an image-change use case has been started; in
     * both branches the bitmap goes back to that use case.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == Activity.RESULT_OK && changeContactImageUseCase != null)
        {
            // photo taken with the camera
            if (requestCode == 3)
            {
                Bitmap bmp = (Bitmap) intent.getExtras().get("data");
                changeContactImageUseCase.doneTakePicture(bmp);
            }
            // image picked from the gallery
            if (requestCode == 4)
            {
                Uri selectedImage = intent.getData();
                // The gallery file is decoded with sampling for a 150 by 150 target; a null result
                // shows an error dialog instead.
                Bitmap bmp = Graphics.decodeSampledBitmapFromFile(getPathFor(selectedImage), 150, 150);
                if (bmp != null)
                {
                    changeContactImageUseCase.doneTakePicture(bmp);
                }
                else
                {
                    showAlertDialog(getString(R.string.error), getString(R.string.error_image_cannot_be_opened));
                }
            }
        }
    }

    /**
     * Bundles GUID, header title and stored phone number; the title and phone stay null until the
     * contact cursor has been processed.
     */
    public ContactPrefillData getContainedContactAsContactPrefillData()
    {
        return new ContactPrefillData(gguid, fragmentTitle, prefillPhoneNumber);
    }

    /**
     * Returns a text only when this fragment is the visible panel, the left one on phones and the
     * middle one on tablets, and null otherwise. The linked-contacts search wins over image
     * loading, which wins over sending data; without any of these the base text is used.
     */
    @Override
    protected String getLoaderText()
    {
        FragmentBase actualFragment;
        if (isPhone)
        {
            actualFragment = getParentTabController().getTopLayer().getLeftPanel();
        }
        else
        {
            actualFragment = getParentTabController().getTopLayer().getMiddlePanel();
        }

        if (actualFragment == this)
        {
            if (loading_company_contact_persons)
            {
                return getString(R.string.searching_for_linked_contacts);
            }
            else if (imageLoading)
            {
                return getString(R.string.loading_image);
            }
            else if (send_data_to_server)
            {
                return getString(R.string.send_data_to_server);
            }
            return super.getLoaderText();
        }
        else
        {
            return null;
        }
    }

    @Override
    public void onDestroyView()
    {
        // Clearing the image view lets handler messages that arrive after the view is gone skip
        // their view updates.
        super.onDestroyView();
        logger.d("onDestroyView() - " + getFragmentTag());
        contactImageView = null;
    }

    @Override
    public int getTabIconResourceId()
    {
        return R.drawable.app_contacts;
    }

    /**
     * Projection for the linked-persons query of loader 55.
     */
    private static final String[] COMPANY_CONTACTS_LIST_SELECT_COLUMNS =
        {Contact.COMPNAME.name, Contact.NAME.name, Contact.CHRISTIANNAME.name, Contact.TOWN1.name, //
          Contact.GGUID.name, Contact.PRIMARYORGANISATION.name, Contact.DEPARTMENT.name};
}
