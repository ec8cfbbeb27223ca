/*
 * Shows, edits and saves one opportunity record in a list-based details screen. onCreateView
 * builds the list and adapter and starts the loaders. processCursor hands the loaded record to the
 * adapter and restarts the linked-contact loader. The save command writes the adapter's values
 * through the content resolver on a background thread, then posts a message to the handler, which
 * on the UI thread reports errors or leaves edit mode and reloads. detailsCursor, linkedToCursor,
 * editMode, newMode and the button lock are shared between these steps, and setEditMode rebuilds
 * the adapter from the stored cursors each time the mode changes.
 */
package de.fentaro.gwx4.fragment.details;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.activity.XRMBrowser;
import de.fentaro.gwx4.adapter.DossierCursorAdapter;
import de.fentaro.gwx4.adapter.datas.ColleagueData;
import de.fentaro.gwx4.adapter.datas.Data;
import de.fentaro.gwx4.adapter.datas.DateEditData;
import de.fentaro.gwx4.adapter.datas.TwoRowsData;
import de.fentaro.gwx4.adapter.typed.details.OpportunityDetailsAdapter;
import de.fentaro.gwx4.command.Command;
import de.fentaro.gwx4.command.CommandClickListener;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.core.entity.ParticipantData;
import de.fentaro.gwx4.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx4.field.Field;
import de.fentaro.gwx4.field.FieldCategory;
import de.fentaro.gwx4.field.FormSchema;
import de.fentaro.gwx4.fragment.DossierFragment;
import de.fentaro.gwx4.fragment.FragmentBase;
import de.fentaro.gwx4.fragment.dialog.DateTimeSelectorDialogFragment;
import de.fentaro.gwx4.fragment.dialog.ParticipantDialogFragment;
import de.fentaro.gwx4.interfaces.AlertDialogFragmentListener;
import de.fentaro.gwx4.interfaces.ListDialogFragmentListener;
import de.fentaro.gwx4.interfaces.MultipleListDialogFragmentListener;
import de.fentaro.gwx4.interfaces.ParticipantDialogFragmentListener;
import de.fentaro.gwx4.interfaces.TypedAdapterListener;
import de.fentaro.gwx4.layer.Layer;
import de.fentaro.gwx4.provider.ProviderEntity;
import de.fentaro.gwx4.provider.entity.PositionEntity;
import de.fentaro.gwx4.provider.entity.details.Opportunity;
import de.fentaro.gwx4.util.ContactPrefillData;
import de.fentaro.gwx4.util.CursorUtility;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.LinkedContactHelper;
import de.fentaro.gwx4.util.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * The fragment is itself the listener for its dialogs, list clicks and the linked-contact helper,
 * so all those callbacks land in this class.
 */
public class OpportunityDetailsFragment extends BaseDetailsFragment implements
		AlertDialogFragmentListener,
		AdapterView.OnItemClickListener, TypedAdapterListener, ListDialogFragmentListener,
		MultipleListDialogFragmentListener, DateTimeSelectorDialogFragment.OnDateSetListener,
		ParticipantDialogFragmentListener, LinkedContactHelper.LinkedContactListHelperFragment {

	private static FileLogger.Logger logger = FileLogger.getLogger(OpportunityDetailsFragment.class.getSimpleName());
	/**
	 * Latest cursor from loader 57, holding the linked contacts. It is cleared when loader 19
	 * delivers the main record, and setEditMode passes it back to the helper so the contact block
	 * survives a mode switch.
	 */
	protected Cursor linkedToCursor;
	private LinkedContactHelper linkedContactHelper;
	/**
	 * Plain field names used by the vendor category of the form schema in place of Opportunity
	 * columns.
	 */
	public final static String VENDORINFORMATION = "VENDORINFORMATION";
	public final static String VENDORINFORMATION2 = "VENDORINFORMATION2";
	public final static String VENDORINFORMATION3 = "VENDORINFORMATION3";

	/**
	 * Factory method of this fragment basically.
	 * 
	 * @param gguid gguid of the called object
	 * @return instance of this fragment
	 */
	public static OpportunityDetailsFragment newInstance(String gguid) {
		OpportunityDetailsFragment newFragment = new OpportunityDetailsFragment();
		newFragment.initFragment(gguid);
		return newFragment;
	}

	/**
	 * Builds a details fragment for another gguid. Its tag combines the tab controller's hash and
	 * the current layer position, e.g. "_tcHash12345_layer2", so fragments in different tabs or
	 * layers get different tags.
	 */
	private OpportunityDetailsFragment newDetailsFragmentInstance(String gguid) {
		final TabController tabController = getParentTabController();
		final OpportunityDetailsFragment detailsFragment = newInstance(gguid);
		detailsFragment.setFragmentTagFromId("_tcHash" + tabController.hashCode() + "_layer"
			+ tabController.getCurrentLayerPosition());
		return detailsFragment;
	}

	/**
	 * Uses the same tag scheme as newDetailsFragmentInstance, but for a dossier fragment of the
	 * opportunity object type.
	 */
	private DossierFragment newDossierFragmentInstance(String gguid) {
		final TabController tabController = getParentTabController();
		DossierFragment dossierFragment = DossierFragment.newInstance(false, null,
			DossierCursorAdapter.OBJECT_TYPE_GWOPPORTUNITY, gguid, 1, -1, null);
		dossierFragment.setFragmentTagFromId("_tcHash" + tabController.hashCode() + "_layer"
			+ tabController.getCurrentLayerPosition());
		return dossierFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The base view is the outer frame; the details layout inflated below is added to its
		// fragmentContent container at the end of this method.
		View view = super.onCreateView(inflater, container, savedInstanceState);
		logger.d("onCreateView");
		// Inflate the layout
		View v = inflater.inflate(R.layout.fragment_details, container, false);
		initButtons(v);
		editButton = (ImageButton) v.findViewById(R.id.btnEdit);
		saveButton = (ImageButton) v.findViewById(R.id.btnEditSave);
		cancelButton = (ImageButton) v.findViewById(R.id.btnEditCancel);
		ListView list = (ListView) v.findViewById(R.id.listDetails);
		list.setOnItemClickListener(this);

		View placeHolder = View.inflate(context, R.layout.placeholder_for_listview, null);
		list.addFooterView(placeHolder);
		crashFixOnKitKatInit(inflater, container, list);

		// On phones the header is hidden and the dossier opens from the drawer through a footer
		// button; other devices wire the edit, save and cancel buttons to commands instead. On
		// phones setEditMode later hides and shows this footer, so it must exist before that call.
		if (isPhone) {
			v.findViewById(R.id.details_header).setVisibility(View.GONE);
			footer = inflater.inflate(R.layout.include_dossier_button, null);

			final TabController tabCtrlr = getParentTabController();

			Button btnOpenDossier = (Button) footer.findViewById(R.id.dossierOpen);

			btnOpenDossier.setTextColor(resources.getColor(R.color.white));
			btnOpenDossier.setText(R.string.dossier);
			btnOpenDossier.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					tabCtrlr.requestDrawerOpen();
				}
			});
			list.addFooterView(footer);
		} else {
			// The edit button shows only when the user has edit permission.
			editButton.setVisibility(hasEditPermission() ? View.VISIBLE : View.GONE);
			editButton.setOnClickListener(new CommandClickListener(createEditCommand()));
			saveButton.setOnClickListener(new CommandClickListener(createSaveCommand()));
			cancelButton.setOnClickListener(new CommandClickListener(createCancelCommand()));
		}
		// The adapter starts with no cursor and receives its data through processCursor. It shares
		// this fragment's handler, so the adapter's messages reach handleMessage below.
		mAdapter = new OpportunityDetailsAdapter(getActivity(), getFormSchema(), null, handler);
		mAdapter.setTypedAdapterListener(this);
		mAdapter.setCurrentUser(controller.getUserProfile().getDisplayName());

		if (newMode)
			mAdapter.setNewMode(true);
		logger.e("Adapter is created.");
		list.setAdapter(mAdapter);

		// The helper must exist before loader 57 is created, because onCreateLoader hands that id
		// to it.
		setLinkedContactHelper();

		// An existing record is loaded only once: loader 19 is started when the form schema is
		// ready, otherwise loader 16. The initialized flag stops a recreated view from starting
		// the loaders again.
		if (!initialized && !newMode) {
			if (isFormSchemaLoaded())
				getLoaderManager().initLoader(19, null, this);
			else {
				// No form schema loaded.
				getLoaderManager().initLoader(16, null, this);
			}
			setLoaderWithDarkenerOn(true);
			initialized = true;
		}

		// A new record has no row to fetch, so with a ready schema message 8 goes straight to the
		// handler.
		if (newMode) {
			if (isFormSchemaLoaded()) {
				messageToUIThread(handler, 8, null);
			} else {
				// No form schema loaded.
				getLoaderManager().initLoader(16, null, this);
				setLoaderWithDarkenerOn(true);
			}
		}

		// Phones always start in view mode.
		if (isPhone) {
			setEditMode(false);
			setupPhoneNavigationBar();
		}
		((ViewGroup) view.findViewById(R.id.fragmentContent)).addView(v);
		return view;
	}

	/**
	 * Sets up the helper that builds the linked-contact block. It lists rows linked through the
	 * CONTACT attribute under the opportunity-contacts title, with the participant icon and an add
	 * button.
	 */
	private void setLinkedContactHelper() {
		linkedContactHelper = new LinkedContactHelper(this, entities);
		linkedContactHelper.setContactIcon(getResources().getDrawable(R.drawable.participant_user));
		linkedContactHelper.setListContactType(getString(getLinkedToTitleResId()));
		linkedContactHelper.setListLinkAttribute("CONTACT");
		linkedContactHelper.setListAddButtonText(getString(R.string.general_add_button_text));
	}

	@Override
	public int getPositionTitleResId() {
		return R.string.opportunity_positions;
	}

	public int getLinkedToTitleResId() {
		return R.string.opportunity_contacts;
	}

	/**
	 * In view mode, setEditMode passes this entity to addPositionList, so the positions listed are
	 * opportunity positions.
	 */
	@Override
	public PositionEntity getPositionEntity() {
		return entities.opportunityPosition;
	}

	/**
	 * Loader 19 fetches the single opportunity: the gguid is appended to the content URI and also
	 * used as the GGUID selection argument. Loader 57 is built by the linked-contact helper. Every
	 * other id goes to the base class.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		logger.d("onCreateLoader");
		CursorLoader cursorLoader = null;

		switch (id) {
			case 19:
				Uri URI = Uri.withAppendedPath(entities.opportunity.getContentUri(), gguid);

				cursorLoader = new CursorLoader(getActivity(),
					URI,
					null,
					Opportunity.GGUID.name + " = ?",
					new String[] { gguid },
					null);
				break;
			case 57:
				cursorLoader = linkedContactHelper.createCursorLoaderToList();
				break;
			default:
				return super.onCreateLoader(id, args);
		}
		return cursorLoader;
	}

	@Override
	protected void processCursor(int loaderID, Cursor cursor) {
		// When beforeProcessCursor returns false, nothing in the switch runs.
		if (beforeProcessCursor(loaderID, cursor))
			switch (loaderID) {
				case 8:
					super.processCursor(loaderID, cursor);
					break;
				// The main record has arrived. It is stored, the old linked contacts are dropped,
				// and the header and adapter are filled before the loader is hidden. Loader 57 is
				// then restarted rather than initialized, so the contact block is queried fresh
				// for each new record.
				case 19:
					detailsCursor = cursor;
					linkedToCursor = null;
					is_loaded = true;
					logCursorData(cursor);
					getHeaderInfo(cursor);
					mAdapter.setData(cursor);
					checkHideLoader();
					getLoaderManager().restartLoader(57, null, this);
					// Loader 54 and the writeability check run only in view mode. The check is
					// also skipped after a parallel-editing error (save code 101).
					if (!editMode)
						getLoaderManager().initLoader(54, null, this);
					if (!isParallelEditingError()) {
						if (!editMode)
							checkDetailsIsWriteable(cursor);
					}
					break;
				// The linked contacts are appended as a block under the opportunity-contacts
				// title, then the list is redrawn.
				case 57:
					linkedToCursor = cursor;
					linkedContactHelper.createAndAddLinkedContactBlock(cursor, getString(getLinkedToTitleResId()));
					mAdapter.notifyDataSetChanged();
					break;
				default:
					super.processCursor(loaderID, cursor);
					break;
			}
	}

	/**
	 * Removes the darkened loader only once the main record has been processed.
	 */
	private void checkHideLoader() {
		if (is_loaded)
			setLoaderWithDarkenerOn(false);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		logger.d("onLoaderReset");
		mAdapter.setData(null);
	}

	@Override
	protected void setEditMode(boolean editMode) {
		this.editMode = editMode;
		crashFixOnKitKatOnSetEditMode(editMode);
		setButtons(editMode);
		TabController tc = getParentTabController();
		if (!isPhone) {
			// Without a tab controller the tablet path returns here, before the adapter is
			// updated.
			if (tc == null)
				return;
			// If reaching the top layer or the activity fails, the error is logged and the buttons
			// are still switched below.
			try {
				Layer layer = tc.getTopLayer();
				layer.getLeftPanel().setForcedDarkener(editMode);
				layer.getRightPanel().setForcedDarkener(editMode);

				((XRMBrowser) getActivity()).hideActionBar(editMode);
			} catch (Exception e) {
				e.printStackTrace();
				logger.e("No underlaying layer found!");
			}
			if (editMode) {
				saveButton.setVisibility(View.VISIBLE);
				cancelButton.setVisibility(View.VISIBLE);
				editButton.setVisibility(View.GONE);
			} else {
				editButton.setVisibility(View.VISIBLE);
				saveButton.setVisibility(View.GONE);
				cancelButton.setVisibility(View.GONE);
			}
		} else {
			if (editMode) {
				saveButton.setVisibility(View.GONE);
				cancelButton.setVisibility(View.GONE);
				editButton.setVisibility(View.GONE);

				footer.setVisibility(View.GONE);

				getLayer().setDrawerVisibility(View.GONE);
			} else {
				footer.setVisibility(View.VISIBLE);
				getLayer().setDrawerVisibility(View.VISIBLE);
			}
			setupPhoneNavigationBar();
		}

		// The adapter is rebuilt in a fixed order: record rows, then the contact block, then
		// positions in view mode, then one redraw.
		mAdapter.setEditMode(editMode);
		mAdapter.setNewMode(newMode);
		mAdapter.setData(detailsCursor);
		linkedContactHelper.createAndAddLinkedContactBlock(linkedToCursor, getString(getLinkedToTitleResId()));
		// Leaving edit mode after a parallel-editing error reloads loader 54 and the whole details
		// layer for this gguid, so the server's current version is shown.
		if (!editMode) {
			if (isParallelEditingError()) {
				reloadLoader(54);
				layerOf(this).reload(FragmentFactory.details(new Gguid(gguid)));
			}
			mAdapter.addPositionList(positionsCursor, getPositionEntity(), getPositionTitleResId());
		}

		mAdapter.notifyDataSetChanged();
		// A customer set through setPrefillableCustomer is written into the customer row only when
		// entering edit mode, after the rows above have been rebuilt.
		if (prefillableCustomer != null && editMode) {
			linkedContactHelper.replaceExistingContactData(getCustomerFieldPosition(),
				prefillableCustomer.gguid, prefillableCustomer.visibleName);
		}
	}

	/**
	 * A fixed list position handed to the helper rather than one looked up by field, so it depends
	 * on the row layout the adapter builds.
	 */
	private int getCustomerFieldPosition() {
		return 7;
	}

	@Override
	public Command createCancelCommand() {
		return new Command() {

			@Override
			public void execute() {
				if (getButtonLock()) {
					try {
						controller.hideKeyboard();
						setEditMode(false);
						if (newMode && !newModeFromLeftPanel) {
							TabController tc = getParentTabController();
							if (tc == null)
								return;
							if (tc.getCurrentLayerPosition() > 0)
								tc.showPreviousLayer();
						}
					} finally {
						if (!newMode)
							freeButtonLock();
					}
				}
			}
		};
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (view.getTag() != null) {
			Message message = Message.obtain();
			Bundle bundle = new Bundle();
			// Need check if datas have 'Choose from your contacts' or 'Add new
			// contact'
			if (linkedContactHelper.isAddNewContactButton((Data) view.getTag())
				|| linkedContactHelper.isContactEditData((Data) view.getTag())) {
				linkedContactHelper.handleAddContactToListClick(view, position);
			} else {
				if (view.getTag() instanceof TwoRowsData
					&& linkedContactHelper.isNotEditableContactData((Data) view.getTag())) {
					final TwoRowsData trd = (TwoRowsData) view.getTag();
					final String gguid = trd.getGguid();
					message.setTarget(handler);
					message.what = 46;

					bundle.putString("openingContact", gguid);
					bundle.putString("openingContact", gguid);
				} else {
					if (view.getTag() instanceof ColleagueData) {
						message.setTarget(handler);
						message.what = 10;
						bundle.putInt("position", position);
					}
				}
			}
			message.setData(bundle);
			if (message.getTarget() != null)
				message.sendToTarget();
		}
	}

	/**
	 * Handles messages on the UI thread and ignores them once the browser is no longer running.
	 * Codes not handled here go to the base handler.
	 */
	private BaseDetailsHandler handler = new BaseDetailsHandler() {
		@Override
		public void handleMessage(Message msg) {
			if (controller.isBrowserRunning()) {
				switch (msg.what) {
					// Opens a participant picker over the user's group list. The row position is
					// passed along, so onOkParticipantDialog can update that row.
					case 10:
						Bundle b = msg.getData();
						if (b != null) {
							if (b.containsKey("position")) {
								int position = b.getInt("position");
								ArrayList<ParticipantData> participants = controller.getUserProfile()
									.getUgrList();
								if (participants != null) {
									ParticipantDialogFragment dialog = ParticipantDialogFragment.newInstance(3,
										participants, null, 0, false, OpportunityDetailsFragment.this, position);
									dialog.showDialog(controller, fragmentManager);
								}
							}
						}
						break;
					// Message 13 is posted after a new record is created. It reloads details,
					// categories and dossier for the given gguid in the top layer, chained in that
					// order. The button lock is released in the finally block.
					case 13:
					case 41:
						boolean fragmentChanged = false;
						try {
							b = msg.getData();
							if (b != null && b.containsKey("KEY_OPEN")) {
								Gguid gguid = new Gguid(b.getString("KEY_OPEN"));
								final TabController tabController = getParentTabController();
								FragmentBase.theTopLayerOf(tabController)
									.reload(FragmentFactory.details(gguid))
									.reload(FragmentFactory.categories(gguid, hintText, searchExp, -1))
									.reload(FragmentFactory.dossier(gguid));
							}
						} finally {
							if (!fragmentChanged)
								freeButtonLock();
						}
						break;
					// Result of a save or of a failed create. A create failure shows the
					// not-created text, or the no-connection text for code 200. A save failure
					// also maps code 101 to the parallel-editing text and sets that flag. On
					// success the fragment leaves edit mode; on failure only the darkener is
					// removed, so the user keeps editing.
					case 7:
						setSendToServerText(false);
						fragmentChanged = false;
						try {
							boolean has_error = false;
							b = msg.getData();
							setParallelEditingError(false);
							if (b != null) {
								if (b.containsKey("KEY_CREATING_ERROR") && b.getBoolean("KEY_CREATING_ERROR")) {
									has_error = true;
									int error_code;
									if (b.containsKey("KEY_ERROR_CODE"))
										error_code = b.getInt("KEY_ERROR_CODE");
									else
										error_code = 0;
									showAlertDialog(getString(R.string.new_opportunity),
										error_code == 200 ? getString(R.string.error_cant_save_no_connection_to_server)
											: getString(R.string.data_object_not_created));
								} else if (b.containsKey("KEY_SAVING_ERROR") && b.getBoolean("KEY_SAVING_ERROR")) {
									has_error = true;
									final int error_code = b.getInt("KEY_ERROR_CODE");
									showAlertDialog(getString(R.string.opportunity),
										error_code == 200 ? getString(R.string.error_cant_save_no_connection_to_server)
											: error_code == 101 ? getString(R.string.server_error_parallel_editing)
												: getString(R.string.data_object_not_saved));
									if (error_code == 101)
										setParallelEditingError(true);
								}
								if (!has_error) {
									setEditMode(false);
								} else {
									setLoaderWithDarkenerOn(false);
								}

								// Reloads when the save succeeded, when the fragment is already in
								// view mode, or after a parallel-editing error. Links are cleared
								// and loader 19 refetches the record, which in turn restarts
								// loader 57. The dossier is refreshed unless the error was
								// parallel editing. An IllegalStateException is logged rather than
								// thrown.
								if (!editMode || !has_error || isParallelEditingError()) {
									try {
										linkedContactHelper.clearLinks();
										reloadLoader(19);
										if (!editMode)
											reloadLoader(54);
										if (!isParallelEditingError())
											theTopLayerOf(getParentTabController()).reload(FragmentFactory.dossier(new Gguid(gguid)));
									} catch (IllegalStateException e) {
										logger.e("ERROR", e);
									}
									refreshCockpit();
								}
							}
						} finally {
							if (!fragmentChanged)
								freeButtonLock();
						}
						break;
					default:
						super.handleMessage(msg);
						break;
				}

			}
		}
	};

	/**
	 * Takes the title from the KEYWORD column of the first row. Tablets fall back to the
	 * unknown-opportunity text and name the layer with it, while phones name the layer with the
	 * generic fragment title. An empty cursor leaves the header unchanged.
	 */
	private void getHeaderInfo(Cursor cursor) {
		TextView mainText = (TextView) view.findViewById(R.id.textFragmentName);
		if (cursor.moveToFirst()) {
			fragmentTitle = CursorUtility.getString(cursor, Opportunity.KEYWORD.name);
			if (!isPhone) {
				if (Utility.isEmpty(fragmentTitle))
					fragmentTitle = getString(R.string.unknown_opportunity);

				if (getLayer() != null)
					getLayer().setLayerName(fragmentTitle);
			} else {
				if (getLayer() != null)
					getLayer().setLayerName(getFragmentTitle());
			}
			mainText.setText(R.string.details);
		}
	}

	@Override
	protected ProviderEntity getProviderEntity() {
		return entities.opportunity;
	}

	/**
	 * Only one picker can be open at a time: selected_date stays set until onDateSet or
	 * onCancelDate clears it. The dialog starts at the field's stored time, or at now when that is
	 * 0, and allows 1 Jan 1900 to 31 Dec 2040. Normal fields show the date only; other fields show
	 * date and time.
	 */
	@Override
	public void openDatePickerDialogFor(DateEditData date) {

		if (selected_date == null) {
			selected_date = date;
			DateTimeSelectorDialogFragment newFragment = DateTimeSelectorDialogFragment.newInstance(date.getTimeStamp() == 0 ? (new GregorianCalendar()).getTimeInMillis() : date.getTimeStamp(),
				new GregorianCalendar(1900, Calendar.JANUARY, 1).getTimeInMillis(),
				new GregorianCalendar(2040, Calendar.DECEMBER, 31).getTimeInMillis(),
				date.getField().isNormalField(),
				date.getField().isNormalField() ? true : false,
				false,
				date.getField().isNormalField() ? DateTimeSelectorDialogFragment.Show.DATE_ONLY
					: DateTimeSelectorDialogFragment.Show.DATE_AND_TIME);

			newFragment.setOnDateSetListener(this);
			newFragment.showDialog(controller, fragmentManager);
		}
	}

	@Override
	public void onDateSet(long timeMillis) {
		String fn = selected_date.getField().getFieldName();

		if (fn.equals(Opportunity.START_DT.name) || fn.equals(Opportunity.END_DT.name)) {
			if (timeMillis != 0 && selected_date.getTimeStamp() != -1) {
				mAdapter.autoSetDateFieldFrom(fn,
					Opportunity.START_DT.name, Opportunity.END_DT.name, timeMillis, true, false);
			} else {
				selected_date.setTimeStamp(timeMillis);
				selected_date.refresh();
			}
		} else {
			selected_date.setTimeStamp(timeMillis);
			selected_date.refresh();
		}
		selected_date = null;
	}

	@Override
	public void onClearDate() {
		onDateSet(0L);
	}

	@Override
	public void onCancelDate() {
		selected_date = null;
	}

	@Override
	protected FormSchema instantiateFormSchema() {
		return new FormSchema(getFormSchemaKey(), new ArrayList<FieldCategory>(Arrays.asList(
			new FieldCategory(R.string.opportunity_details,
				Arrays.asList(new Field(Opportunity.KEYWORD,
					16, true, true),
					new Field(Opportunity.OPPORTUNITYNUMBER, 0,
						true, true),
					new Field(Opportunity.STATUS, 0, true,
						true),
					new Field(Opportunity.DISTRIBUTIONPHASE, 0, true, true),
					new Field(Opportunity.SOURCE, 0, true, true)),
				null),
			new FieldCategory(R.string.opportunity_customer,
				Arrays.asList(new Field(Opportunity.ACCOUNTINFORMATION, 0, true, true)),
				null),
			new FieldCategory(R.string.volume,
				Arrays.asList(
					new Field(Opportunity.PROBABILITY, 18, true, true),
					new Field(Opportunity.OPPTOTALAMOUNT, 15, false,
						true),
					new Field(Opportunity.RELATIVEAMOUNT, 15,
						false, true)),
				null),
			new FieldCategory(R.string.date_and_time,
				Arrays.asList(
					new Field(Opportunity.START_DT, 6, true, true),
					new Field(Opportunity.END_DT, 6, true, true)),
				null),
			new FieldCategory(R.string.opportunity_personincharge,
				Arrays.asList(
					new Field(Opportunity.PERSONINCHARGE, 0,
						true, true),
					new Field(Opportunity.ATTORNEYINFACT, 0,
						true, true)),
				null),
			new FieldCategory(R.string.opportunity_vendor,
				Arrays.asList(
					new Field(VENDORINFORMATION, 0,
						true, true),
					new Field(VENDORINFORMATION2,
						0, true, true),
					new Field(VENDORINFORMATION3,
						0, true, true)),
				null),
			new FieldCategory(R.string.notes,
				Arrays.asList(new Field(Opportunity.NOTES2, 1, true,
					true)),
				null)))
		);
	}

	@Override
	public Command createSaveCommand() {
		return new Command() {

			@Override
			public void execute() {
				if (getButtonLock()) {
					boolean threadStarted = false;
					try {
						if (editMode) {
							if (isOnline()) {

								controller.hideKeyboard();
								final ContentValues values = mAdapter.getContentValues();

								// The adapter's ETag is stored under the ETAG column together with
								// the edited values.
								values.put(ProviderEntity.ETAG.name, mAdapter.getETag());
								setLoaderWithDarkenerOn(true);
								new Thread() {
									@Override
									public void run() {
										boolean handlerCalled = false;
										try {
											Bundle msg = null;
											// An insert whose URI lies under the error-log path
											// counts as a failed create. On success the new gguid
											// is the last URI segment, e.g.
											// ".../opportunity/abc123" gives "abc123". Links are
											// then written, and after a one-second pause message
											// 13 opens the new record.
											if (newMode) {
												Uri newOpportunityUri = contentResolver.insert(entities.opportunity.getContentUri(), values);

												if (newOpportunityUri != null && !newOpportunityUri.getPath().startsWith(entities.errorLog.getContentUri().getPath())) {
													newMode = false;
													String uri = newOpportunityUri.toString();
													gguid = uri.substring(uri.lastIndexOf('/') + 1);
													linkedContactHelper.processLinks();

													try {
														sleep(1000);
													} catch (InterruptedException e) {
														e.printStackTrace();
													}

													doImplicitLinking();

													msg = new Bundle();
													msg.putString("KEY_OPEN", gguid);
													messageToUIThread(handler, 13, msg);
													handlerCalled = true;
												} else {
													msg = new Bundle();
													msg.putBoolean("KEY_CREATING_ERROR", true);
													// Timeout and connect codes become 200, which the
													// handler shows as no connection. Other codes leave
													// KEY_ERROR_CODE unset, so the handler reads 0.
													if (newOpportunityUri != null) {
														String error_code = getInsertErrorCode(newOpportunityUri);
														logger.e("INSERT ERROR CODE: " + error_code);
														if (error_code.equals("timeout") || error_code.equals("connect"))
															msg.putInt("KEY_ERROR_CODE", 200);
													}
													messageToUIThread(handler, 7, msg);
													handlerCalled = true;
												}
											} else {
												// The update returns a row count. Any count other
												// than 1 is passed on as KEY_ERROR_CODE, which the
												// handler compares with 200 and 101. Links are
												// processed only after a successful update, and
												// message 7 is sent either way.
												values.put(Opportunity.GGUID.name, gguid);
												int error_code = contentResolver.update(Uri.withAppendedPath(entities.opportunity.getContentUri(), gguid),
													values, null, null);
												if (error_code != 1) {
													msg = new Bundle();
													msg.putBoolean("KEY_SAVING_ERROR", true);
													msg.putInt("KEY_ERROR_CODE", error_code);
												} else {
													linkedContactHelper.processLinks();
													try {
														sleep(1000);
													} catch (InterruptedException e) {
														e.printStackTrace();
													}
												}

												if (msg == null)
													msg = new Bundle();
												msg.putString("KEY_OPEN", gguid);
												messageToUIThread(handler, 7, msg);
												handlerCalled = true;
											}
										} finally {
											// If the thread ends without posting a message, the
											// lock is freed here.
											if (!handlerCalled)
												freeButtonLock();
										}
									}
								}.start();
								// Switches the loader text to the sending message; message 7
								// switches it back.
								setSendToServerText(true);
								threadStarted = true;
							} else {
								showNoConnectionAlertDialog();
							}
						}
					} finally {
						if (!threadStarted)
							freeButtonLock();
					}
				}
			}
		};
	}

	@Override
	public void onOkParticipantDialog(ArrayList<ParticipantData> selected, int position) {
		if (selected == null || selected.isEmpty())
			return;

		ParticipantData sp = selected.iterator().next();
		String fullname = sp.getHeading();
		ColleagueData old = (ColleagueData) mAdapter.getItem(position);

		old.setValue(fullname);

		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onDismissParticipantDialog() {
	}

	@Override
	public String getFragmentTitle() {
		return !isDetached() ? getString(newMode ? R.string.new_opportunity : R.string.opportunity) : null;
	}

	@Override
	protected int getNewRecordTitleResId() {
		return R.string.new_opportunity;
	}

	@Override
	public void populateViewModeMoreOverflow() {
		super.populateViewModeMoreOverflow();
		BaseDetailsFragment.MoreOverFlowItemFactory itemFactory = new BaseDetailsFragment.MoreOverFlowItemFactory();
		moreOverflowItems.add(itemFactory.getCommonItem(0));
		moreOverflowItems.add(itemFactory.getCommonItem(1));
		moreOverflowItems.add(itemFactory.getCommonItem(4));
	}

	/**
	 * The customer to place in the customer row when edit mode starts; see setEditMode.
	 */
	private ContactPrefillData prefillableCustomer;

	public void setPrefillableCustomer(ContactPrefillData customerData) {
		this.prefillableCustomer = customerData;
	}

	@Override
	public LinkedContactHelper.LinkedContactListHelperAdapter getAdapter() {
		return (OpportunityDetailsAdapter) mAdapter;
	}

	@Override
	protected String getLoaderText() {
		return send_data_to_server ? getString(R.string.send_data_to_server) : super.getLoaderText();
	}

	@Override
	public int getTabIconResourceId() {
		return R.drawable.app_opportunities;
	}
}
