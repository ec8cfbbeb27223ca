/*
 * Shows the details of one data object, identified by a gguid and an object type, in a list backed
 * by an adapter that subclasses create. On activity creation, if the shared form schema is not
 * loaded yet, it starts the additional-fields loader (id 16). Once that result is processed, or
 * has failed, it starts the schema loader (id 8). Each loader result goes through processCursor:
 * an error check first, then the object type gets the first chance to process the result, falling
 * back to this class's defaults. Parsed additional field categories are kept until the schema
 * arrives and are then handed to the type's details entity. The gguid and type persist through the
 * arguments and the saved state.
 */
package de.fentaro.gwx4.fragment.separate;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.typed.details.BaseDetailsAdapter;
import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.core.entity.ObjectType;
import de.fentaro.gwx4.field.AdditionalFieldsXMLParser;
import de.fentaro.gwx4.field.FieldCategory;
import de.fentaro.gwx4.field.FormSchema;
import de.fentaro.gwx4.fragment.CalendarListFragment;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.interfaces.AlertDialogFragmentListener;
import de.fentaro.gwx4.provider.entity.AdditionalFields;
import de.fentaro.gwx4.provider.entity.Schema;
import de.fentaro.gwx4.util.CursorUtility;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.LinkItem;
import de.fentaro.gwx4.util.Utility;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public abstract class GwObjectFragment extends FragmentBase implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {
	/**
	 * Bundle keys used by initFragment and onSaveInstanceState to write the values, and by
	 * onCreate to read them back.
	 */
	public static final String ENTRY_GGUID = "ENTRY_GGUID";
	public static final String ENTRY_OBJECT_TYPE =  "ENTRY_OBJECT_TYPE";
	protected ObjectType gwObjectType;
	protected BaseDetailsAdapter mAdapter;
	private static FileLogger.Logger logger = FileLogger.getLogger(GwObjectFragment.class.getSimpleName());
	protected Gguid gguid;
	protected String fragmentTitle;
	private List<FieldCategory> additionalFieldCategories;
	/**
	 * Set once the loader chain has been started, so a later onActivityCreated does not start it
	 * again; subclasses also read it.
	 */
	protected boolean initialLoaderStarted;
	

	/**
	 * Receives messages posted through messageToUIThread and drops them unless
	 * controller.isBrowserRunning() is true.
	 */
	protected Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (controller.isBrowserRunning())
				onHandleMessage(msg);
		}
	};

	/**
	 * Subclasses override this to handle more message codes; 34 is posted by displayCloseDialog.
	 */
	protected void onHandleMessage(Message msg) {
		switch (msg.what) {
		case 34: // show close dialog
			showCloseDialog();
			break;

		default:
			break;
		}
	}

	private void showCloseDialog() {
		showAlertDialog(
				getString(R.string.cant_access_data_object),
				getString(R.string.data_object_no_longer_exists),
				0,
				new AlertDialogFragmentListener() {
					@Override
					public void onCloseAlertDialog() {						
						// The fragment stays open when the left panel is a CalendarListFragment;
						// with no left panel, or any other panel, it closes.
						FragmentBase leftFragment=getLayer().getLeftPanel();
						if (leftFragment==null || leftFragment instanceof CalendarListFragment==false)
							closeFragment();
					}
				});
	}

	/**
	 * Writes the values both to the fields, for immediate use, and to the arguments, so onCreate
	 * can restore them after recreation; a null gguid is accepted.
	 */
	protected void initFragment(Gguid gguid, ObjectType dataObjectType) {
		Bundle args = new Bundle();
		args.putSerializable(ENTRY_GGUID, gguid);
		this.gguid = gguid;
		args.putSerializable(ENTRY_OBJECT_TYPE, dataObjectType);
		this.gwObjectType = dataObjectType;
		setArguments(args);
		setActive(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state wins over arguments; when both are null, the fields keep what initFragment
		// set.
		Bundle bundle = savedInstanceState;
		if (bundle == null)
			bundle = getArguments();
		if (bundle != null) {
			gguid = (Gguid) bundle.getSerializable(ENTRY_GGUID);
			gwObjectType = (ObjectType) bundle
					.getSerializable(ENTRY_OBJECT_TYPE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View superView = super
				.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_details, container,
				false);

		if (isPhone) {
			View headerLayout = view.findViewById(R.id.details_header);
			headerLayout.setVisibility(View.GONE);
			setupPhoneNavigationBar();
		}

		((ViewGroup) superView.findViewById(R.id.fragmentContent))
				.addView(view);

		return superView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ListView list = (ListView) getView().findViewById(R.id.listDetails);
		list.setOnItemClickListener(this);
		View placeHolder = View.inflate(context,
				de.fentaro.gwx4.R.layout.placeholder_for_listview, null);
		list.addFooterView(placeHolder);

		mAdapter = createAdapter();
		list.setAdapter(mAdapter);
		// Empty hook that subclasses may override.
		crashFixOnKitKat(list, list);

		// No loader starts when another fragment of the same type has already loaded the cached
		// schema; subclasses test the same condition to start without loaders.
		if (initialLoaderStarted == false && isFormSchemaLoaded() == false) {
			// additional fields loader; the schema loader follows once it is processed
			getLoaderManager().initLoader(16,
					null, this);
			setLoaderWithDarkenerOn(true);
			initialLoaderStarted = true;
		}
	}

	protected void crashFixOnKitKat(final ListView container, ListView list) {
	}
	
	public final boolean isFormSchemaLoaded() {
		return getFormSchema().isLoaded();
	}

	/**
	 * Schemas are cached by the type's form schema key, so fragments of one object type share one
	 * instance: the first call creates and stores it, and later calls reuse it.
	 */
	public final FormSchema getFormSchema() {
		FormSchema formSchema = FormSchema.getStoredSchema(gwObjectType
				.getFormSchemaKey());

		if (formSchema == null) {
			formSchema = gwObjectType.createFormSchema(context);
			FormSchema.storeSchema(formSchema);
		}

		return formSchema;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Stays null for any id other than 8 or 16.
		Loader<Cursor> loader = null;
		switch (id) {
		case 8: // schema loader
			loader = createSchemaLoader();
			break;
		case 16: // additional fields loader
			loader = createAdditionalFieldsLoader();
			break;
		default:
			break;
		}
		return loader;
	}

	private Loader<Cursor> createSchemaLoader() {
		// The data object type is used both as the last URI segment and as the DATA_OBJECT
		// selection argument.
		return new CursorLoader(
				getActivity(),
				Uri.withAppendedPath(entities.schema.getContentUri(),
						gwObjectType.getDataObjectType()), null,
				Schema.DATA_OBJECT.name + "=?",
				new String[] { gwObjectType.getDataObjectType() }, null);
	}

	private Loader<Cursor> createAdditionalFieldsLoader() {
		// Same query shape as the schema loader, but against the additional fields entity.
		return new CursorLoader(
				getActivity(),
				Uri.withAppendedPath(entities.additionalFields
						.getContentUri(), gwObjectType.getDataObjectType()),
				null, Schema.DATA_OBJECT.name + "=?",
				new String[] { gwObjectType.getDataObjectType() }, null);
	}

	@Override
	protected final void processCursor(int loaderID, Cursor cursor) {
		// When beforeProcessCursor returns false, neither processing nor post-processing runs;
		// otherwise the defaults run only where the type's hooks return false.
		if (beforeProcessCursor(loaderID, cursor)) {
			boolean cursorProcessed = gwObjectType.doProcessCursor(loaderID,cursor,mAdapter);
			if (cursorProcessed==false)
				doProcessCursor(loaderID, cursor);
			boolean afterLoaderProcessed = gwObjectType.afterLoaderProcessed(loaderID, this);
			if (afterLoaderProcessed==false)
				afterLoaderProcessed(loaderID, cursor);
		}
	}

	protected boolean beforeProcessCursor(int loaderID, Cursor cursor) {
		boolean isOK;
		if (hasError(cursor)) {
			// A failed additional-fields load still starts the schema loader, so the chain does
			// not stall; a failed schema load just stops.
			if (loaderID == 16) {
				getLoaderManager().initLoader(
						8, null, this);
			}
			isOK = false;
		} else {
			isOK = true;
		}
		return isOK;
	}

	protected void doProcessCursor(int loaderID, Cursor cursor) {
		switch (loaderID) {
		case 8:
			processSchema(cursor);
			break;
		case 16:
			processAdditionalFields(cursor);
			break;
		default:
			break;
		}
	}

	protected void afterLoaderProcessed(int loaderID, Cursor cursor) {
		switch (loaderID) {
		case 16: {
			// Chains 16 to 8, so parsed categories are already pending when processSchema attaches
			// them to the entity.
			getLoaderManager().initLoader(8,
					null, this);
			break;
		}
		default:
			break;
		}
	}

	private void processSchema(Cursor cursor) {
		loadSchemaFromCursor(cursor);
		addPreparedFieldCategoriesToProviderEntity();
	}

	private void processAdditionalFields(Cursor cursor) {
		// Only the first row is read. A parse error is logged and no categories are stored;
		// getBytes uses the platform default charset.
		if (cursor != null && cursor.moveToFirst()) {
			String xml = CursorUtility.getString(cursor,
					AdditionalFields.ADDITIONAL_FIELDS.name);
			try {
				addFieldCategoriesToFormSchema(new AdditionalFieldsXMLParser()
						.parse(context, new ByteArrayInputStream(xml
								.getBytes()), gwObjectType
								.getFormSchemaXMLParseCondition()));
			} catch (XmlPullParserException e) {
				logger.e("", e);
			} catch (IOException e) {
				logger.e("", e);
			}
		}
	}

	private void loadSchemaFromCursor(Cursor cursor) {
		// An empty cursor loads the schema with null. A row with empty JSON leaves the schema
		// untouched, and invalid JSON is only logged.
		if (cursor.moveToFirst()) {
			String json = CursorUtility.getString(cursor, Schema.SCHEMA.name);
			if (Utility.isNotEmpty(json)) {
				try {
					getFormSchema().load(new JSONObject(json));
				} catch (JSONException e) {
					logger.e("SCHEMA_LOADER", e);
				}
			}
		} else {
			getFormSchema().load(null);
		}
	}

	private void addPreparedFieldCategoriesToProviderEntity() {
		if (additionalFieldCategories != null) {
			gwObjectType.getDetailsEntity().addFieldCategoriesToEntity(
					getActivity().getApplicationContext(),
					additionalFieldCategories);
			// Cleared after one hand-over, so a later schema load does not add the same categories
			// again.
			additionalFieldCategories = null;
		}
	}

	private void addFieldCategoriesToFormSchema(
			List<FieldCategory> fieldCategories) {
		// Categories go into the schema only while it is unmodified. Otherwise they are just kept
		// as pending, and an already pending list is not replaced.
		if (fieldCategories != null && getFormSchema().isModified() == false) {
			additionalFieldCategories = fieldCategories;
			getFormSchema().addFieldCategories(fieldCategories);
		} else {
			if (additionalFieldCategories == null) {
				additionalFieldCategories = fieldCategories;
			}
		}
	}

	/**
	 * Subclasses call this with the details cursor: it fills the header and adapter, then hides
	 * the loading overlay.
	 */
	protected void processDetails(Cursor cursor) {
		getHeaderInfo(cursor);
		mAdapter.setData(cursor);
		setLoaderWithDarkenerOn(false);
	}

	private void getHeaderInfo(Cursor cursor) {
		TextView headerText = (TextView) view
				.findViewById(R.id.textFragmentName);

		// Nothing changes for an empty cursor. An empty title falls back to the type's
		// unknown-object string.
		if (cursor.moveToFirst()) {
			fragmentTitle = gwObjectType
					.getFragmentTitle(cursor);
			if (Utility.isEmpty(fragmentTitle))
				fragmentTitle = getString(gwObjectType.getUnknownResourceId());

			// Tablets name the layer after the object's title; phones use the type name from
			// getFragmentTitle.
			if (isPhone == false) {
				if(getLayer()!=null) getLayer().setLayerName(fragmentTitle);
			} else {
				if(getLayer()!=null) getLayer().setLayerName(getFragmentTitle());
			}
			headerText.setText(R.string.details);
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		handleLoadFinished(loader, cursor);
	}

	public LinkItem getContainedObjectAsLinkItem() {
		return new LinkItem(gguid, gwObjectType.getDataObjectType());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(ENTRY_GGUID, gguid);
		outState.putSerializable(ENTRY_OBJECT_TYPE, gwObjectType);
	}

	protected void displayCloseDialog() {
		// Posts code 34, which shows the close dialog on the UI thread via handleMessage.
		messageToUIThread(handler, 34,
				null);
	}

	protected boolean hasError(Cursor cursor) {
		// A null cursor counts as an error, so later processing can assume a non-null cursor.
		return cursor == null || checkError(cursor);
	}

	protected abstract BaseDetailsAdapter createAdapter();

	@Override
	public String getFragmentTitle() {
		// Returns null once detached instead of reading a string resource.
		return !isDetached() ? getString(gwObjectType.getNameResourceId())
				: null;
	}

	@Override
	public int getTabIconResourceId() {
		return gwObjectType.getTabIconResourceId();
	}

}
