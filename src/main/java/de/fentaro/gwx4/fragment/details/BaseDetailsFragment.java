/*
 * Shared base for Android detail screens that show one record, looked up by its gguid, and switch
 * between viewing and editing it. Cursor loaders run in a chain: the additional-fields loader (16)
 * parses XML field categories and then starts the schema loader (8). Once the schema is loaded,
 * new mode posts message 8 to start editing, and otherwise the details loader (19) is started.
 * Edit permission comes from a writable column, a cached type permission, the type description
 * (56) or the per-object rights (15), and each route ends by posting message 15 to
 * BaseDetailsHandler. That handler applies the outcome to the edit button or the phone navigation
 * bar on the UI thread.
 */
package de.fentaro.gwx4.fragment.details;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import de.fentaro.gwx4.Defect;
import de.fentaro.gwx4.R;
import de.fentaro.gwx4.XRMApplication;
import de.fentaro.gwx4.activity.XRMBrowser;
import de.fentaro.gwx4.adapter.datas.CheckboxData;
import de.fentaro.gwx4.adapter.datas.CountryEditData;
import de.fentaro.gwx4.adapter.datas.DateEditData;
import de.fentaro.gwx4.adapter.datas.Holder;
import de.fentaro.gwx4.adapter.datas.ListData;
import de.fentaro.gwx4.adapter.datas.MultipleListData;
import de.fentaro.gwx4.adapter.datas.TitleValueData;
import de.fentaro.gwx4.adapter.typed.details.BaseDetailsAdapter;
import de.fentaro.gwx4.command.Command;
import de.fentaro.gwx4.command.CommandWithEventLock;
import de.fentaro.gwx4.command.ParametrizedCommand;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.core.entity.ObjectType;
import de.fentaro.gwx4.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx4.dsl.layer.builder.LayerBuilder;
import de.fentaro.gwx4.field.AdditionalFieldsXMLParser;
import de.fentaro.gwx4.field.FieldCategory;
import de.fentaro.gwx4.field.FormSchema;
import de.fentaro.gwx4.fragment.CalendarListFragment;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.fragment.SaveBooleanToLayerCommand;
import de.fentaro.gwx4.fragment.dialog.ListDialogFragment;
import de.fentaro.gwx4.fragment.dialog.MultipleListDialogFragment;
import de.fentaro.gwx4.fragment.dialog.SelectWhatToDoItem;
import de.fentaro.gwx4.interfaces.AlertDialogFragmentListener;
import de.fentaro.gwx4.interfaces.ListDialogFragmentListener;
import de.fentaro.gwx4.interfaces.MultipleListDialogFragmentListener;
import de.fentaro.gwx4.interfaces.QuestionnaireTemplateSelectListener;
import de.fentaro.gwx4.interfaces.TypedAdapterListener;
import de.fentaro.gwx4.layer.NewEntityLayer;
import de.fentaro.gwx4.provider.ProviderEntity;
import de.fentaro.gwx4.provider.entity.AdditionalFields;
import de.fentaro.gwx4.provider.entity.Description;
import de.fentaro.gwx4.provider.entity.Permission;
import de.fentaro.gwx4.provider.entity.PositionEntity;
import de.fentaro.gwx4.provider.entity.Schema;
import de.fentaro.gwx4.provider.entity.details.Contact;
import de.fentaro.gwx4.provider.exceptions.ServerException;
import de.fentaro.gwx4.util.CursorUtility;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.LinkItem;
import de.fentaro.gwx4.util.Utility;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public abstract class BaseDetailsFragment extends FragmentBase implements LoaderManager.LoaderCallbacks<Cursor>, QuestionnaireTemplateSelectListener, TypedAdapterListener, ListDialogFragmentListener, MultipleListDialogFragmentListener {
	/**
	 * Rightowner id whose access right becomes the fallback in the permission loop of
	 * processCursor when the user's own gguid has no row.
	 */
	protected static final String group_all_gguid = "00000000000000000000000000000000";
	protected static final String ENTRY_GGUID = "ENTRY_GGUID";
	public static final String KEY_NEW = "KEY_NEW";
	public static final String KEY_OPEN = "KEY_OPEN";
	public static final String KEY_CREATING_ERROR = "KEY_CREATING_ERROR";
	public static final String KEY_SAVING_ERROR = "KEY_SAVING_ERROR";
	public static final String KEY_ERROR_CODE = "KEY_ERROR_CODE";
	/**
	 * Passed to FragmentFactory.categories in jumpToContact in place of a fixed section title.
	 */
	public static final int SECTION_TITLE_FROM_FIRST_FIELD_TITLE = -1;
	private static FileLogger.Logger logger = FileLogger.getLogger(BaseDetailsFragment.class.getSimpleName());

	protected String gguid;
	protected String fragmentTitle;

	protected ListView list;
	protected ImageButton editButton;
	protected ImageButton saveButton;
	protected ImageButton cancelButton;
	protected View header;
	protected View footer;

	protected Cursor detailsCursor;
	protected Cursor positionsCursor;
	protected BaseDetailsAdapter mAdapter;

	/**
	 * Categories parsed from the additional-fields XML are kept here until the schema loads.
	 * addPreparedFieldCategoriesToProviderEntity then hands them to the provider entity and sets
	 * this to null, so each parsed list is applied once.
	 */
	private List<FieldCategory> additionalFieldCategories;

	// VARIABLES FOR MANAGING THE STATE OF APP
	protected boolean initialized = false;
	protected boolean is_loaded = false;
	protected boolean newMode = false; // a new entry is being created
	protected boolean newModeFromLeftPanel = false;// reached this fragment
													// through the side panel
	protected boolean editMode = false;
	protected LinkItem linkTo = null;
	private boolean hasEditPermission = false; // is true if the user have one
												// specific right at this object
												// (or group=all)
	protected boolean send_data_to_server = false; // true if we have to display
													// message
													// "data sending to server"
	protected boolean selection_in_progress;
	protected DateEditData selected_date = null;

	private boolean isQuestionnaireLoaderText = false;
	/**
	 * Loader callbacks post messages here with messageToUIThread so that view changes run on the
	 * thread that owns this handler.
	 */
	protected BaseDetailsHandler handler = new BaseDetailsHandler();

	/**
	 * Holds the footer spacer that only addSpacerToListFooter fills, which happens on KitKat and
	 * later; crashFixOnKitKatOnSetEditMode resizes it through the holder.
	 */
	private Holder<TextView> spacerForKitKatCrashFix = new Holder<TextView>();

	
	protected class BaseDetailsHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive while the browser is not running are dropped, so a finished
			// loader cannot touch views of a closed browser.
			if (controller.isBrowserRunning()) {
				switch (msg.what) {
				case 8: // schema loaded for a new entry
					defaultStartNewMode();
					break;
				case 15: // permission loaded
					enableEditButtonIfHasPermission();
					break;
				case 34: { // data record no longer exists
					displayCloseDialog();
					break;
				}
				case 46: // open the contact on a new layer
					jumpToContact(msg);
					break;
				default:
					break;
				}
			}
		}

		private void displayCloseDialog() {
			showAlertDialog(getString(R.string.cant_access_data_object), getString(R.string.data_object_no_longer_exists), 0, new AlertDialogFragmentListener() {
				@Override
				public void onCloseAlertDialog() {
					// When the left panel is a CalendarListFragment, the details fragment is left
					// open after the dialog closes; in every other case it is closed.
					FragmentBase leftFragment = getLayer().getLeftPanel();
					if ((leftFragment != null) && (leftFragment instanceof CalendarListFragment)) {
						return;
					}
					closeFragment();
				}
			});
		}

		private void enableEditButtonIfHasPermission() {
			// Reads the value that processCursor or checkDetailsIsWriteable has just stored; the
			// local name hides the field.
			boolean hasEditPermission = hasEditPermission();
			// If permission turns out to be missing while the user is already editing, an alert is
			// shown and edit mode is left. Delete mode skips this check.
			if (!isDeleteMode()) {
				if (editMode && !hasEditPermission) {
					showAlertDialog(getString(R.string.data_object_not_saved), getString(R.string.server_error_permission_denied_no_writing_permission));
					setEditMode(false);
				}
			}
			// A phone rebuilds its navigation bar only when this fragment is the active one on the
			// top layer, so a background layer does not redraw the visible bar. A tablet shows and
			// enables the edit button instead.
			if (isPhone) {
				if (getParentTabController().getTopLayer().getActiveFragment() == BaseDetailsFragment.this) {
					setupPhoneNavigationBar();
				}
			} else {
				if (editButton != null) {
					editButton.setEnabled(hasEditPermission);
					editButton.setVisibility(!hasEditPermission ? View.GONE : View.VISIBLE);
				}
			}
		}

		private void defaultStartNewMode() {
			// Reached after the schema loads in new mode: the loading overlay is removed and
			// editing starts at once, with no details loader.
			setLoaderWithDarkenerOn(false);
			setEditMode(true);
			if (newMode) {
				TextView mainText = (TextView) view.findViewById(R.id.textFragmentName);
				// Subclasses return a positive string resource for the title of a new record; the
				// default of -1 leaves the title unchanged.
				int resid = getNewRecordTitleResId();
				if (resid > 0) {
					mainText.setText(getString(resid));
				}
			}
		}

		private void jumpToContact(Message message) {
			// The contact gguid travels in the message bundle under "openingContact"; a message
			// without that key does nothing.
			Bundle b = message.getData();
			if (b != null) {
				if (b.containsKey("openingContact")) {
					Gguid gguid = new Gguid(b.getString("openingContact"));
					TabController tabController = getParentTabController();
					// Opens a new layer for an address object with details, categories and dossier
					// fragments, all built for the same gguid.
					LayerBuilder.aNewLayer(tabController, context) //
							.with(ObjectType.objectTypeAddress) //
							.with(FragmentFactory.details(gguid)) //
							.with(FragmentFactory.categories(gguid, "", "", SECTION_TITLE_FROM_FIRST_FIELD_TITLE)) //
					.with(FragmentFactory.dossier(gguid)) //
					.build().create().open();
				}
			}
		}
	}

	/**
	 * for single tab clicks. For opening a details fragment in a first time
	 */
	protected void initFragment(String gguid) {
		// Stores the gguid as the ENTRY_GGUID argument, which onCreate reads back, and marks the
		// fragment active.
		Bundle _args = new Bundle();
		_args.putString(ENTRY_GGUID, gguid);
		setArguments(_args);
		setActive(true);
	}

	/**
	 * Main initialization method. You can override this method, but you must
	 * call the super class at first
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.d("onCreate " + this);

		// all fragments extending this fragment must save state ENTRY_GGUID
		if (savedInstanceState != null) {
			this.gguid = savedInstanceState.getString(ENTRY_GGUID);
		}
		// or initialize the gguid as argument
		this.gguid = getArguments() != null ? getArguments().getString(ENTRY_GGUID) : null;

		// check if we have to generate a new entry
		if (gguid != null && gguid.equalsIgnoreCase(KEY_NEW)) {
			newMode = true;
			hasEditPermission = true;
		}
	}

	/**
	 * @param link_to
	 *            - if not null, the contained item gets linked to this object
	 */
	@Override
	public void setLinkTo(LinkItem link_to) {
		this.linkTo = link_to;
	}

	public void setEditPermission(boolean hasEditPermission) {
		this.hasEditPermission = hasEditPermission;
	}

	public boolean hasEditPermission() {
		return this.hasEditPermission;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Persists the gguid under the key that onCreate reads from the saved state.
		outState.putString(ENTRY_GGUID, gguid);
		logger.d("Saving instance state - GGUID:" + gguid);
	}

	// Multipurpose Actions

	protected boolean isDeleteMode() {
		// Subclasses override this to return true in delete mode, which makes the permission
		// handler skip leaving edit mode.
		return false;
	}

	public Command createEditCommand() {
		// CommandWithEventLock runs executePreventBrowserEvent with browser events held back. Edit
		// mode is entered only while online; offline, a no-connection alert is shown.
		return new CommandWithEventLock(controller) {
			@Override
			public void executePreventBrowserEvent() {
				if (isOnline())
					setEditMode(true);
				else
					showNoConnectionAlertDialog();
			}
		};
	}

	public Command createCancelCommand() {
		return new CommandWithEventLock(controller) {
			@Override
			public void executePreventBrowserEvent() {
				// The command only acts when getButtonLock allows it. The lock is freed in the
				// finally block only outside new mode.
				if (getButtonLock()) {
					try {
						// explicitly hide the keyboard
						controller.hideKeyboard();
						setEditMode(false);
						// Cancelling a new record that was not opened from the side panel goes
						// back to the previous layer. This happens only when one exists, that is
						// when the current layer position is above 0.
						if (newMode && !newModeFromLeftPanel) {
							// if the new mode was active and now the user
							// cancels then we close the current layer and go to
							// previous
							TabController tc = getParentTabController();
							if (tc != null) {
								if (tc.getCurrentLayerPosition() > 0) {
									tc.showPreviousLayer();
								}
							}
						}
					} finally {
						if (!newMode) {
							freeButtonLock();
						}
					}
				}
			}
		};
	}

	public int getPositionTitleResId() {
		// Default of -1 for subclasses without positions; it is passed unchanged to
		// addPositionList.
		return -1;
	}

	public PositionEntity getPositionEntity() {
		// Subclasses with positions return their entity here; onCreateLoader dereferences it for
		// loader 54 without a null check.
		return null;
	}

	protected void crashFixOnKitKatInit(LayoutInflater inflater, ViewGroup container, ListView listView) {
		// Only on KitKat and later does the list get the hide-keyboard scroll listener and the
		// zero-height footer spacer.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// switch on keyboard hiding on list scroll
			hideKeyboardOnScroll(listView);

			// add the list with views, but initially with 0 height
			addSpacerToListFooter(inflater, container, listView);
		}
	}

	private void hideKeyboardOnScroll(ListView listView) {
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, final int scrollState) {

				// Any change of scroll state hides the soft keyboard, but only when the activity
				// window has a focused view whose token can be passed.
				InputMethodManager inputManager = (InputMethodManager) XRMApplication.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				if (getActivity().getWindow().getCurrentFocus() != null) {
					inputManager.hideSoftInputFromWindow(getActivity().getWindow().getCurrentFocus().getWindowToken(), 0);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}

	private void addSpacerToListFooter(LayoutInflater inflater, ViewGroup container, ListView listView) {
		// The spacer starts with a height of 0 so it takes no room in view mode;
		// crashFixOnKitKatOnSetEditMode grows it while editing.
		TextView spacer = (TextView) inflater.inflate(R.layout.list_item_spacer, container, false);
		spacer.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
		spacerForKitKatCrashFix.set(spacer);
		listView.addFooterView(spacer);
	}

	protected void crashFixOnKitKatOnSetEditMode(final boolean editMode) {
		spacerForKitKatCrashFix.execute(new ParametrizedCommand<TextView>() {
			@Override
			protected void execute(TextView spacer) {
				// Leaving edit mode collapses the spacer to 0; entering it sets half a screen. A
				// phone uses the longer side and a tablet the shorter one, e.g. 1080x1920 gives
				// 960 on a phone and 540 on a tablet.
				if (!editMode) {
					spacer.setHeight(0);
				} else {
					int halfScreenHeight;
					if (isPhone) {
						halfScreenHeight = Math.max(XRMApplication.screenWidth, XRMApplication.screenHeight) / 2;
					} else {
						halfScreenHeight = Math.min(XRMApplication.screenWidth, XRMApplication.screenHeight) / 2;
					}
					spacer.setHeight(halfScreenHeight);
				}
			}
		});
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Uri baseUri;
		String[] selection;
		String where;
		String[] selectionArgs;
		String sortOrder;
		switch (id) {
		// SCHEMA
		case 8:
			// The schema and additional-fields queries both append the object type to the content
			// URI and filter the DATA_OBJECT column by that same type.
			baseUri = Uri.withAppendedPath(entities.schema.getContentUri(), getProviderEntity().getDataObjectType());
			selection = null;
			where = Schema.DATA_OBJECT.name + "=?";
			selectionArgs = new String[] { getProviderEntity().getDataObjectType() };
			sortOrder = null;
			break;
		// ADDITIONAL FIELDS
		case 16:
			baseUri = Uri.withAppendedPath(entities.additionalFields.getContentUri(), getProviderEntity().getDataObjectType());
			selection = null;
			where = Schema.DATA_OBJECT.name + "=?";
			selectionArgs = new String[] { getProviderEntity().getDataObjectType() };
			sortOrder = null;
			break;
		// PERMISSION
		case 15:
			// Per-object rights URI: entity URI, then the record gguid, then the permission object
			// type. Only the owner and right columns are read, as the permission loop needs.
			baseUri = Uri.withAppendedPath(Uri.withAppendedPath(getProviderEntity().getContentUri(), gguid), entities.permission.getDataObjectType());
			selection = new String[] { Permission.RIGHTOWNERGGUID.name, Permission.ACCESSRIGHT.name };
			where = Permission.OBJECT_TYPE.name + " = ? AND " + Permission.OBJECT_GGUID.name + " = ?";
			selectionArgs = new String[] { getProviderEntity().getDataObjectType(), gguid };
			sortOrder = null;
			break;
		// LOAD POSITIONS
		case 54:
			PositionEntity pe = getPositionEntity();
			// Positions are the rows whose parent id field equals this record's gguid. They are
			// sorted ascending by the position field when the entity has one, otherwise in
			// provider order.
			baseUri = pe.getListUriFor(gguid);
			selection = pe.getFieldNamesShortWithId();
			where = pe.getParentIdField().name + " = ?";
			selectionArgs = new String[] { gguid };
			if (pe.getPositionField() != null) {
				sortOrder = pe.getPositionField().name + " ASC";
			} else {
				sortOrder = null;
			}
			break;
		// TYPE PERMISSION (description of the data object)
		case 56:
			baseUri = Uri.withAppendedPath(entities.description.getContentUri(), getProviderEntity().getDataObjectType());
			selection = null;
			where = Description.DATA_OBJECT.name + "=?";
			selectionArgs = new String[] { getProviderEntity().getDataObjectType() };
			sortOrder = null;
			break;
		default:
			// An unknown id still yields a CursorLoader, with every query argument null.
			baseUri = null;
			selection = null;
			where = null;
			selectionArgs = null;
			sortOrder = null;
			break;
		}
		return new CursorLoader(getActivity(), baseUri, selection, where, selectionArgs, sortOrder);
	}

	/**
	 * Returns true when the cursor is non-null and checkError finds no error; otherwise it logs,
	 * reacts by loader id and returns false.
	 */
	protected boolean beforeProcessCursor(int loaderID, Cursor cursor) {
		if (cursor != null && !checkError(cursor)) {
			logger.d("onLoadFinished Id:" + loaderID + " cursor row count:" + cursor.getCount() + " thread:" + Thread.currentThread().getName());
		} else {
			logger.e("onLoadFinished() - cursor is null or error occured!");
			if (loaderID == 15) {
				// A failed permission load removes edit permission and returns before the loading
				// overlay is switched off.
				hasEditPermission = false;
				return false;
			} else if (loaderID == 16) {
				// if we have a error in load of additional fields, we continue
				// to load the schema
				getLoaderManager().initLoader(8, null, this);
				// and we do no further actions with additional fields
				return false;
			} else if (loaderID == 19) {
				// DETAILS
				if (getErrorCode(cursor).equals("not-found") || getErrorCode(cursor).equals("access-denied")) {
					// here we have the case when the object is missing on the
					// server or the user lost the rights on the object
					hasEditPermission = false;
					// "not-found" or "access-denied" means the record is gone or no longer
					// readable. The screen is marked as missing and message 34 opens the close
					// dialog; any other error code counts as a connection error.
					setDataRecordNotExistsError(true);
					messageToUIThread(handler, 34, null);
				} else {
					setConnectionError(true);
				}
			}
			// Reached for every failed loader except 15 and 16, so the loading overlay does not
			// stay up after an error.
			setLoaderWithDarkenerOn(false);
			return false;
		}
		return true;
	}

	// *****************************************************************
	// ************ Processing loaded Data *****************************
	// *****************************************************************

	// identifies the form schema
	protected String getFormSchemaKey() {
		// By default the schema key is the provider entity's object type; subclasses can override
		// it to keep separate schemas for one type.
		return getProviderEntity().getDataObjectType();
	}

	// identifies the additional fields info to be selected from server
	protected abstract ProviderEntity getProviderEntity();

	// creates a new form schema for this fragment
	protected abstract FormSchema instantiateFormSchema();

	// final method
	public final FormSchema getFormSchema() {
		// Schemas are stored per key through FormSchema's static methods. The first call
		// instantiates and stores one, and later calls with the same key get the stored instance.
		FormSchema formSchema = FormSchema.getStoredSchema(getFormSchemaKey());
		if (formSchema == null) {
			// we instantiate the format schema by factory method and store it
			formSchema = instantiateFormSchema();
			FormSchema.storeSchema(formSchema);
		}
		return formSchema;
	}

	public final boolean isFormSchemaLoaded() {
		return getFormSchema().isLoaded();
	}

	/**
	 * Null by default; the value is passed to AdditionalFieldsXMLParser.parse as its condition.
	 */
	protected String getFormSchemaXMLParseCondition() {
		return null;
	}

	/**
	 * Load and process the schema data, read from <code>cursor</code>.
	 *
	 * @param cursor
	 */
	protected void loadSchemaFromCursor(Cursor cursor) {
		// An empty cursor loads the schema with null. A row whose JSON is empty leaves the schema
		// unchanged, and malformed JSON is only logged.
		if (cursor.moveToFirst()) {
			String json = CursorUtility.getString(cursor, Schema.SCHEMA.name);
			if (Utility.isNotEmpty(json)) {
				try {
					FormSchema schema = getFormSchema();
					schema.load(new JSONObject(json));
				} catch (JSONException e) {
					logger.e("SCHEMA_LOADER", e);
				}
			}
		} else {
			getFormSchema().load((JSONObject) null);
		}
	}

	@Override
	protected void processCursor(int loaderID, Cursor cursor) {
		switch (loaderID) {
		// LOAD SCHEMA
		case 8:
			// The additional categories are handed to the provider entity after the schema loads
			// and before any details loader starts.
			loadSchemaFromCursor(cursor);
			addPreparedFieldCategoriesToProviderEntity();
			if (newMode) {
				messageToUIThread(handler, 8, null);
			} else {
				// load the details
				getLoaderManager().initLoader(19, null, this);
			}
			break;

		// ADDITIONAL FIELDS
		case 16:
			// The schema loader is started from here whether or not an additional-fields row exists.
			if (cursor != null && cursor.moveToFirst()) {
				// The XML is turned into bytes with the platform default charset before parsing;
				// parse errors are logged and the schema loader still starts.
				String xml = CursorUtility.getString(cursor, AdditionalFields.ADDITIONAL_FIELDS.name);
				try {
					List<FieldCategory> fieldCategories = new AdditionalFieldsXMLParser().parse(context, new ByteArrayInputStream(xml.getBytes()), getFormSchemaXMLParseCondition());
					addFieldCategoriesToFormSchema(fieldCategories);
				} catch (XmlPullParserException e) {
					logger.e("", e);
				} catch (IOException e) {
					logger.e("", e);
				}
			}
			getLoaderManager().initLoader(8, null, this);
			break;
		// PERMISSION
		case 15:
			// Walks the rights rows until the user's own gguid is found, and that row alone
			// decides. While walking it remembers the last group-all right as a fallback. Edit
			// needs a right of at least 2048: rows (group-all 4096, self 1024) give no edit, while
			// rows (other 4096, group-all 2048) give edit from the fallback.
			boolean hasEditPermission = false;
			String self_gguid = controller.getUserProfile().getGGUID();
			if (cursor != null && cursor.getCount() > 0) {
				int dataCount = cursor.getCount();
				if (cursor.moveToFirst() && dataCount > 0) {
					int defaultAccessRight = 0;
					boolean foundSelf = false;
					rights_loop: while (true) {
						String rightowner = CursorUtility.getString(cursor, Permission.RIGHTOWNERGGUID.name);
						int accessright = CursorUtility.getInt(cursor, Permission.ACCESSRIGHT.name, 0);
						if (rightowner.equals(self_gguid)) {
							foundSelf = true;
							hasEditPermission = accessright >= 2048;
							break rights_loop;
						} else if (rightowner.equals(group_all_gguid)) {
							defaultAccessRight = accessright;
						}
						if (!cursor.moveToNext()) {
							// here we have no Permission specified with own gguid
							if (!foundSelf) {
								hasEditPermission = defaultAccessRight >= 2048;
							}
							break rights_loop;
						}
					}
				}// end - if owner count > 0
			}
			// An empty or null cursor leaves this false, so a record with no rights rows cannot be
			// edited.
			this.hasEditPermission = hasEditPermission;
			// end of permission

			messageToUIThread(handler, 15, null);
			break;
		case 54:
			// Keeps the positions cursor and adds the position rows to the adapter's list.
			this.positionsCursor = cursor;
			mAdapter.addPositionList(cursor, getPositionEntity(), getPositionTitleResId());
			break;
		// TYPE PERMISSION
		case 56:
			Integer tp = null;
			// The type permission is used only when USER_SENSITIVE is "false" (ignoring case);
			// otherwise 0 is stored. The value goes into the user profile so that
			// checkDetailsIsWriteable can skip this loader next time.
			if (cursor.moveToFirst()) {
				String us = CursorUtility.getString(cursor, Description.USER_SENSITIVE.name);
				if (us != null && us.equalsIgnoreCase("false")) {
					tp = CursorUtility.getInt(cursor, Description.OBJECT_TYPE_PERMISSION.name);
				} else {
					tp = 0;
				}
				controller.getUserProfile().setTypePermission(getProviderEntity().getDataObjectType(), tp);
			}
			// A null (no row, or no stored number) or 0 falls back to the per-object loader 15.
			// Any other value decides directly, e.g. 4096 allows editing and 1024 does not.
			if (tp == null || tp == 0) {
				// do permissions load
				getLoaderManager().initLoader(15, null, this);
			} else {
				this.hasEditPermission = tp >= 2048;
				messageToUIThread(handler, 15, null);
			}
			break;
		default:
			break;
		}
	}

	protected void addFieldCategoriesToFormSchema(List<FieldCategory> fieldCategories) {
		// Categories go into the schema only while it is unmodified. Otherwise they are just
		// remembered, and only if nothing is stored yet, so an earlier list is never replaced.
		if (fieldCategories != null && !getFormSchema().isModified()) {
			// if an additional fields list is parsed and the schema is not
			// modified
			additionalFieldCategories = fieldCategories;
			getFormSchema().addFieldCategories(fieldCategories);
		} else if (additionalFieldCategories == null) {
			// otherwise remember the list if none is stored yet
			additionalFieldCategories = fieldCategories;
		}
	}

	protected List<FieldCategory> getCurrentAdditionalFieldCategories() {
		return additionalFieldCategories;
	}

	protected void setCurrentAdditionalFieldCategories(List<FieldCategory> additionalFieldCategories) {
		this.additionalFieldCategories = additionalFieldCategories;
	}

	protected void addPreparedFieldCategoriesToProviderEntity() {
		// Hands the pending categories to the provider entity once and clears them, so a second
		// schema load does not add them again.
		if (additionalFieldCategories != null) {
			getProviderEntity().addFieldCategoriesToEntity(getActivity().getApplicationContext(), additionalFieldCategories);
			additionalFieldCategories = null;
		}
	}

	public void checkDetailsIsWriteable(Cursor cursor) {
		// A WRITABLE value on the first row decides at once: 1 allows editing and any other value
		// does not. Only a missing row or a null value falls through to the type-permission check.
		if (cursor.moveToFirst()) {
			Integer writable = CursorUtility.getInt(cursor, Contact.WRITABLE.name);
			if (writable != null) {
				setEditPermission(writable == 1 ? true : false);
				messageToUIThread(handler, 15, null);
				return;
			}
		}

		// check by object type Type permissions
		Integer type = controller.getUserProfile().getTypePermission(getProviderEntity().getDataObjectType());

		// A null type permission has not been loaded yet, so loader 56 is started. A value of 0
		// needs the per-object rights from loader 15, and any other value is compared with 2048
		// directly.
		if (type == null) {
			// we have to get the type permission first
			getLoaderManager().initLoader(56, null, this);
		} else if (type == 0) {
			// do permissions load
			getLoaderManager().initLoader(15, null, this);
		} else {
			hasEditPermission = type >= 2048;
			messageToUIThread(handler, 15, null);
		}
	}

	// *****************************************************************
	// **************** Worker (Saving, Linking) ***********************
	// *****************************************************************

	public Command createSaveCommand() {
		// Null by default; subclasses that can save return their command, which
		// populateEditModeMoreOverflow places in the overflow menu.
		return null;
	}

	class MoreOverFlowItemFactory {
		public static final int MEMO_CREATE_AND_LINK = 0;
		public static final int TASK_CREATE_AND_LINK = 1;
		public static final int APPOINTMENT_CREATE_AND_LINK = 2;
		public static final int OPPORTUNITY_CREATE_AND_LINK = 3;
		public static final int PHOTO_UPLOAD_AND_LINK = 4;

		/**
		 * The tab controller is read once, when the factory is constructed, and used by every
		 * command it builds.
		 */
		TabController tabController = getParentTabController();

		public SelectWhatToDoItem getCommonItem(int itemId) {
			SelectWhatToDoItem item = null;

			switch (itemId) {
			// Each "create and link" command opens a new layer with an empty record of the given
			// type, linked to this record through getContainedObjectAsLinkItem.
			case MEMO_CREATE_AND_LINK:
				Command newMemoCommand = new CommandWithEventLock(controller) {
					@Override
					public void executePreventBrowserEvent() {
						LayerBuilder.aNewLayer(tabController, context) //
								.with(ObjectType.objectTypeDocument) //
								.with(FragmentFactory.newEntityDetails()) //
								.linktTo(getContainedObjectAsLinkItem()) //
								.name(FragmentFactory.newEntity()) //
								.build().create().open();
					}
				};
				item = new SelectWhatToDoItem(R.string.memo, R.drawable.toolbar_new_memo, newMemoCommand, 30);
				break;

			case TASK_CREATE_AND_LINK:
				// Task and appointment items are built only when the matching exchange-connect
				// license is absent; otherwise getCommonItem returns null for them.
				if (!controller.getUserProfile().isExchangeConnectTaskLicensed()) {
					Command newTaskCommand = new CommandWithEventLock(controller) {
						@Override
						public void executePreventBrowserEvent() {
							LayerBuilder.aNewLayer(tabController, context) //
									.with(ObjectType.objectTypeTask) //
									.with(FragmentFactory.newEntityDetails()) //
									.linktTo(getContainedObjectAsLinkItem()) //
									.name(FragmentFactory.newEntity()) //
									.build().create().open();
						}
					};
					item = new SelectWhatToDoItem(R.string.follow_up, R.drawable.toolbar_new_task, newTaskCommand, 20);
				}
				break;

			case APPOINTMENT_CREATE_AND_LINK:
				if (!controller.getUserProfile().isExchangeConnectAppointmentLicensed()) {
					Command newAppointmentCommand = new CommandWithEventLock(controller) {
						@Override
						public void executePreventBrowserEvent() {
							LayerBuilder.aNewLayer(tabController, context) //
									.with(ObjectType.objectTypeAppointment) //
									.with(FragmentFactory.newEntityDetails()) //
									.linktTo(getContainedObjectAsLinkItem()) //
									.name(FragmentFactory.newEntity()) //
									.build().create().open();
						}
					};
					item = new SelectWhatToDoItem(R.string.appointment, R.drawable.toolbar_new_appointment, newAppointmentCommand, 10);
				}
				break;

			case OPPORTUNITY_CREATE_AND_LINK:

				Command newOpportunityCommand = new CommandWithEventLock(controller) {
					@Override
					public void executePreventBrowserEvent() {
						LayerBuilder.aNewLayer(tabController, context) //
								.with(ObjectType.objectTypeOpportunity) //
								.with(FragmentFactory.newEntityDetails()) //
								.linktTo(getContainedObjectAsLinkItem()) //
								.name(FragmentFactory.newEntity()) //
								.build().create().open();
					}
				};
				item = new SelectWhatToDoItem(R.string.opportunity, R.drawable.toolbar_new_opportunity, newOpportunityCommand, 40);
				break;

			case PHOTO_UPLOAD_AND_LINK:
				item = new SelectWhatToDoItem(R.string.import_photo, R.drawable.toolbar_camera, createAddPhotoCommand(), 70);
				break;
			default:
				// Ids outside the five constants are rejected by throwing a Defect.
				throw new Defect("The following item ide not valid itemId: " + itemId);
			}
			return item;
		}
	}

	public void doImplicitLinking() {
		doImplicitLinking(null);
	}

	public void doImplicitLinking(String attribute) {
		// Without a linkTo target nothing is sent and only a debug line is logged.
		if (linkTo == null) {
			logger.d("Linking: dont have object to link.");
		} else {

			LinkItem containedLinkItem = getContainedObjectAsLinkItem();
			try {
				// Links this record to linkTo on the server, with an optional attribute. On any of
				// the caught exceptions the stack trace is printed and the dossier refresh is
				// skipped.
				serverCalls.linkObjectsOnService(Binder.getCallingPid(), containedLinkItem, linkTo, attribute);
				forceDossierRefreshOnAllLayers();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (ServerException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	protected void forceDossierRefreshOnAllLayers() {
		// Now on all layers the actual selected tab will be not reloaded with
		// cached data
		TabController tabController = getParentTabController();
		// Sets "forceReloadAtReopen" to true on every layer, so each one reloads its selected tab
		// on reopen instead of showing cached data.
		tabController.saveToAllLayers(new SaveBooleanToLayerCommand("forceReloadAtReopen", true));
	}

	public LinkItem getContainedObjectAsLinkItem() {
		// Builds the link item from the current gguid and the provider's object type; in new mode
		// the gguid is still the KEY_NEW marker.
		return new LinkItem(gguid, getProviderEntity().getDataObjectType());
	}

	public Command createReportCommand() {
		return new Command() {
			@Override
			public void execute() {
				showReportDialog(getProviderEntity().getDataObjectType(), gguid);
			}
		};
	}

	public Command createQuestionnaireCommand() {
		return new Command() {
			@Override
			public void execute() {
				LinkItem linkTargetItem = new LinkItem(gguid, getProviderEntity().getDataObjectType());
				showQuestionnaireDialog(linkTargetItem, BaseDetailsFragment.this);
			}
		};
	}

	public Command createAddPhotoCommand() {
		return new Command() {
			@Override
			public void execute() {
				LinkItem linkTargetItem = new LinkItem(gguid, getProviderEntity().getDataObjectType());
				startUploadPhoto(linkTargetItem);
			}
		};
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		handleLoadFinished(loader, cursor);
	}

	@Override
	public Command createNavigationBarLeftCommand() {
		// The cancel command takes over the left navigation button only while editing an existing
		// record; view mode and new mode keep the inherited command.
		if (!editMode || newMode)
			return super.createNavigationBarLeftCommand();
		return createCancelCommand();
	}

	@Override
	public View.OnLongClickListener getNavigationBarLeftOnLongClickListener() {
		if (editMode)
			return null;
		return super.getNavigationBarLeftOnLongClickListener();
	}

	@Override
	public final void populateMoreOverflow() {
		// This is final so that the inherited items come first and the edit-mode or view-mode
		// items are always appended after them.
		super.populateMoreOverflow();
		if (editMode || newMode) {
			populateEditModeMoreOverflow();
		} else {
			populateViewModeMoreOverflow();
		}
	}

	public void populateEditModeMoreOverflow() {
		// Save is the only edit-mode item; its command comes from createSaveCommand, which is null
		// unless a subclass overrides it.
		moreOverflowItems.add(new SelectWhatToDoItem(R.string.save, R.drawable.toolbar_save, createSaveCommand(), 0));
	}

	public void populateViewModeMoreOverflow() {
		// The edit entry appears only on phones and only with edit permission, so on phones this
		// entry is how view mode is left.
		if (hasEditPermission() && isPhone) {
			moreOverflowItems.add(new SelectWhatToDoItem(R.string.option_dialog_edit, R.drawable.toolbar_edit, createEditCommand(), 0));
		}
		if (hasReport()) {
			moreOverflowItems.add(new SelectWhatToDoItem(R.string.report_moreoverflow, R.drawable.toolbar_report, createReportCommand(), 50));
		}
		if (hasQuestionnaire()) {
			moreOverflowItems.add(new SelectWhatToDoItem(R.string.questionnaire, R.drawable.toolbar_questionnaire, createQuestionnaireCommand(), 60));
		}
	}

	protected boolean hasReport() {
		// Questionnaire detail screens never offer a report, whatever apps the user profile holds.
		if (this instanceof QuestionaireDetailsFragment)
			return false;
		// 9: report app
		return controller.getUserProfile().hasApp(9);
	}

	protected boolean hasQuestionnaire() {
		// 11: questionnaire app
		return controller.getUserProfile().hasApp(11);
	}

	protected void setButtons(boolean editMode) {
		// Only tablets have the overflow button here: it is hidden while editing, and in view mode
		// it is shown only when the overflow list has items.
		if (!isPhone) {
			if (editMode) {
				overflowButton.setVisibility(View.GONE);
			} else {
				overflowButton.setVisibility(moreOverflowItems.size() > 0 ? View.VISIBLE : View.GONE);
			}
		}
	}

	@Override
	public String getLeftButtonName() {
		// Edit mode removes the left button's name and shows the X drawable instead; a detached
		// fragment returns null for both.
		if (isDetached() || editMode)
			return null;
		return super.getLeftButtonName();
	}

	@Override
	public Drawable getLeftButtonDrawable() {
		if (isDetached())
			return null;

		if (editMode) {
			return resources.getDrawable(R.drawable.toolbar_x);
		} else {
			return super.getLeftButtonDrawable();
		}
	}

	@Override
	public void onDestroy() {
		logger.d("onDestroy " + this);
		super.onDestroy();
	}

	@Override
	public void onPause() {
		logger.d("onPause" + this);
		super.onPause();
	}

	@Override
	public String getFragmentTitle() {
		if (isDetached())
			return null;
		return getString(R.string.details);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		logger.d("onDestroyView() - " + getFragmentTag());
		((XRMBrowser) getActivity()).hideActionBar(false);

		// View references are cleared after the view is destroyed so that the fragment does not
		// keep views from the destroyed hierarchy.
		list = null;
		editButton = null;
		saveButton = null;
		cancelButton = null;
		header = null;
		footer = null;
	}

	protected int getNewRecordTitleResId() {
		return -1;
	}

	protected void onDownloadTaskError(Exception e, String gguid) {
		int errorMsgResId;
		// A server "not-found" gets its own message. A FileNotFoundException whose message
		// contains EBUSY is reported as busy storage, and any other one as a missing SD card;
		// every other exception gives a generic request-not-processed message.
		if (e instanceof ServerException && ((ServerException) e).getErrorCode().equalsIgnoreCase("not-found")) {
			errorMsgResId = R.string.server_error_document_not_found;
		} else if (e instanceof FileNotFoundException) {
			if (e.getMessage() != null && e.getMessage().contains("EBUSY")) {
				// the storage reported itself as busy
				errorMsgResId = R.string.error_ebusy;
			} else {
				errorMsgResId = R.string.no_sdcard;
			}
		} else {
			errorMsgResId = R.string.server_error_request_not_processed;
		}
		showAlertDialog(getString(R.string.error), getString(errorMsgResId));
	}

	// *******************************************************************************************
	// ********************************* Loader Functions ****************************************
	// *******************************************************************************************

	@Override
	protected String getLoaderText() {
		// The questionnaire text is shown between onCloseQuestionnaireDialog, which sets the flag,
		// and onSetDarkenerFalse, which clears it.
		if (isQuestionnaireLoaderText) {
			return getString(R.string.creating_questionnaire);
		} else {
			return getString(R.string.loading_with_param_singular, getFragmentTitle());
		}
	}

	protected void setSendToServerText(boolean isSendToServer) {
		// Sets the flag and refreshes the loader text at once so that the overlay picks up the
		// change.
		this.send_data_to_server = isSendToServer;
		refreshLoaderText();
	}

	@Override
	public void onCloseQuestionnaireDialog() {
		isQuestionnaireLoaderText = true;
		setLoaderWithDarkenerOn(true);
	}

	// We need it when after closing questionnaire dialog is canceled in other
	// place
	@Override
	public void onSetDarkenerFalse() {
		isQuestionnaireLoaderText = false;
		setLoaderWithDarkenerOn(false);
	}

	// ********************************************
	// ******* Additional View Logic**************
	// ********************************************

	@Override
	protected void setDataRecordNotExistsError(boolean on) {
		super.setDataRecordNotExistsError(on);
		// For a missing record, every action button that exists is hidden and the layer is renamed
		// to the deleted-data name; turning the error off restores neither.
		if (on) {
			// remove edit button from empty view
			if (editButton != null) {
				editButton.setVisibility(View.GONE);
			}
			if (saveButton != null) {
				saveButton.setVisibility(View.GONE);
			}
			if (cancelButton != null) {
				cancelButton.setVisibility(View.GONE);
			}
			if (overflowButton != null) {
				overflowButton.setVisibility(View.GONE);
			}
			// when error occurs on the object, change the object to his deleted
			// name
			getLayer().setLayerName(resources.getString(R.string.deleted_data_tab_name));
		}
	}

	@Override
	protected NewEntityLayer getNewEntityLayer(TabController tabController, LinkItem linkTo) {
		// Detail fragments do not create new-entity layers through this path, so any call throws a
		// Defect.
		throw new Defect();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Outside edit mode the forced darkener on the left panel is turned off before the view is
		// built.
		if (!editMode)
			getLayer().getLeftPanel().setForcedDarkener(false);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onRestoreAtRebuild(Bundle saveDataForRebuild) {
		super.onRestoreAtRebuild(saveDataForRebuild);
		// A "selectedGguid" in the rebuild data replaces ENTRY_GGUID in the current arguments, so
		// the rebuilt fragment opens that record.
		if (saveDataForRebuild.containsKey("selectedGguid")) {
			String selectedGGUID = saveDataForRebuild.getString("selectedGguid");
			Bundle args = getArguments();
			args.putString(ENTRY_GGUID, selectedGGUID);
			setArguments(args);
		}
	}

	// ***************************************************************************************************
	// **************************************** Dialogs **************************************************
	// ***************************************************************************************************

	protected void openSingleListDialog(ListData ld) {
		ListDialogFragment df = ListDialogFragment.newInstance(ld, this, true, ld.getField().isCustomValueAllowed());
		df.showDialog(controller, fragmentManager);
	}

	protected void openMultipleListDialog(TextView v, MultipleListData mld) {
		// The current value of the list data is passed as the preselection; the TextView argument
		// is not used.
		MultipleListDialogFragment dialog = MultipleListDialogFragment.newInstance(mld, mld.getValue(), true, this);
		dialog.showDialog(controller, fragmentManager);
	}

	@Override
	public void onCloseListDialog(ListDialogFragment dialog, String code, String label) {
		// Clearing the flag lets openListDialogFor open the next dialog. The chosen code is stored
		// as the field value and the adapter redraws.
		selection_in_progress = false;
		dialog.getData().setValue(code);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onCloseMultipleListDialog(MultipleListDialogFragment dialog, HashSet<String> selected) {
		StringBuilder str;
		selection_in_progress = false;
		TitleValueData tved;
		tved = dialog.getData();
		str = new StringBuilder();
		// Joins the selected values with ", " in the iteration order of the HashSet, which need
		// not match the order in which they were picked.
		for (String s : selected) {
			if (str.length() != 0) {
				str.append(", ");
			}
			str.append(s);
		}
		String tmp = str.toString();
		int maxLength = tved.getField().getMaxLength();
		// A max length of 0 or less means no limit.
		maxLength = maxLength > 0 ? maxLength : Integer.MAX_VALUE;
		if (tmp.length() > maxLength) {
			showAlertDialog(getString(R.string.error), getString(R.string.error_value_too_long, maxLength));
			// Truncation keeps only whole values. E.g. "aa, bb, cc" with max 8 becomes "aa, bb, c",
			// then "aa, bb". With no comma left, the value becomes empty.
			tmp = str.toString().substring(0, maxLength + 1);
			if (tmp.lastIndexOf(",") >= 0) {
				tmp = tmp.substring(0, tmp.lastIndexOf(","));
			} else {
				tmp = "";
			}
		}
		tved.setValue(tmp);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onCancelListDialog() {
		// Cancelling must also clear the flag, or no further list dialog could open.
		selection_in_progress = false;
	}

	/**
	 * Does nothing here; subclasses that have date fields override it.
	 */
	@Override
	public void openDatePickerDialogFor(final DateEditData data) {
	}

	@Override
	public void openListDialogFor(TextView v, int position) {

		// The flag blocks a second dialog while one is open, e.g. after a double tap; the close
		// and cancel callbacks clear it again.
		if (!selection_in_progress) {
			selection_in_progress = true;
			Object o = mAdapter.getItem(position);
			if (o != null) {
				// CountryEditData and MultipleListData are tested before the plain ListData
				// branch; an item of any other type opens no dialog.
				if (o instanceof CountryEditData) {
					CountryEditData ld = (CountryEditData) o;
					ListDialogFragment df = ListDialogFragment.newInstance(ld, this, true, ld.getField().isCustomValueAllowed());
					df.showDialog(controller, fragmentManager);
				} else if (o instanceof MultipleListData) {
					openMultipleListDialog(v, (MultipleListData) o);
				} else if (o instanceof ListData) {
					ListData ld = (ListData) o;
					ListDialogFragment df = ListDialogFragment.newInstance(ld, this, true, ld.getField().isCustomValueAllowed());
					df.showDialog(controller, fragmentManager);
				}
			}
		}
	}

	@Override
	public void onCheckboxChange(CheckboxData cdata, boolean checked) {
	}

	private boolean parallelEditingError = false;

	protected boolean isParallelEditingError() {
		return parallelEditingError;
	}

	protected void setParallelEditingError(boolean parallelEditingError) {
		this.parallelEditingError = parallelEditingError;
		// On tablets, setting the error refreshes the left panel so that the list shows the
		// record's current state.
		if (parallelEditingError && !isPhone) {
			// refresh leftpanel
			getLayer().getLeftPanel().refresh();
		}
	}

}
