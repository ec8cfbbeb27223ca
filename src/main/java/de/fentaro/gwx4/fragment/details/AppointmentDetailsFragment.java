/*
 * Shows one appointment or holiday as a detail list that can be edited, and creates, saves,
 * deletes or leaves appointments. newInstance puts the record GGUID, preselected participants,
 * holiday flag and start time into the argument bundle; onCreate reads them back, and onCreateView
 * builds the list, the adapter and the linked-contact helper, then calls init to start the first
 * loaders. processCursor chains the loader results: a schema result starts the appointment loader,
 * the appointment starts the participant loader, and participants start the linked-contact loader.
 * checkHideLoader hands the adapter a merged cursor only once both record and participants are in.
 * Provider writes run on background threads and report back as numbered messages to the handler at
 * the end, which switches edit mode, reloads data or replaces the layer.
 */
package de.fentaro.gwx4.fragment.details;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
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

import de.fentaro.gwx4.Product;
import de.fentaro.gwx4.R;
import de.fentaro.gwx4.activity.Login;
import de.fentaro.gwx4.activity.XRMBrowser;
import de.fentaro.gwx4.adapter.datas.AddMoreButtonData;
import de.fentaro.gwx4.adapter.datas.ButtonData;
import de.fentaro.gwx4.adapter.datas.CheckboxData;
import de.fentaro.gwx4.adapter.datas.Data;
import de.fentaro.gwx4.adapter.datas.DateEditData;
import de.fentaro.gwx4.adapter.datas.ListData;
import de.fentaro.gwx4.adapter.datas.MultipleListData;
import de.fentaro.gwx4.adapter.datas.TaskStatusEditData;
import de.fentaro.gwx4.adapter.datas.TitleValueData;
import de.fentaro.gwx4.adapter.datas.TwoRowsData;
import de.fentaro.gwx4.adapter.datas.TwoRowsEditData;
import de.fentaro.gwx4.adapter.typed.AppointmentDetailsAdapter;
import de.fentaro.gwx4.command.Command;
import de.fentaro.gwx4.command.CommandClickListener;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.core.entity.ObjectType;
import de.fentaro.gwx4.core.entity.ParticipantData;
import de.fentaro.gwx4.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx4.dsl.layer.builder.LayerBuilder;
import de.fentaro.gwx4.field.Field;
import de.fentaro.gwx4.field.FieldCategory;
import de.fentaro.gwx4.field.FormSchema;
import de.fentaro.gwx4.field.RadioGroupField;
import de.fentaro.gwx4.fragment.CalendarListFragment;
import de.fentaro.gwx4.fragment.CockpitFragment;
import de.fentaro.gwx4.fragment.dialog.AlertDialogFragment;
import de.fentaro.gwx4.fragment.dialog.AppointmentLeaveDialogFragment;
import de.fentaro.gwx4.fragment.dialog.DateTimeSelectorDialogFragment;
import de.fentaro.gwx4.fragment.dialog.ListDialogFragment;
import de.fentaro.gwx4.fragment.dialog.MultipleListDialogFragment;
import de.fentaro.gwx4.fragment.dialog.ParticipantDialogFragment;
import de.fentaro.gwx4.interfaces.AlertDialogFragmentListener;
import de.fentaro.gwx4.interfaces.ListDialogFragmentListener;
import de.fentaro.gwx4.interfaces.MultipleListDialogFragmentListener;
import de.fentaro.gwx4.interfaces.OnLoadErrorListener;
import de.fentaro.gwx4.interfaces.ParticipantDialogFragmentListener;
import de.fentaro.gwx4.interfaces.TypedAdapterListener;
import de.fentaro.gwx4.layer.Layer;
import de.fentaro.gwx4.provider.ProviderEntity;
import de.fentaro.gwx4.provider.ServerProvider;
import de.fentaro.gwx4.provider.entity.HackEntity;
import de.fentaro.gwx4.provider.entity.Holiday;
import de.fentaro.gwx4.provider.entity.Participant;
import de.fentaro.gwx4.provider.entity.Schema;
import de.fentaro.gwx4.provider.entity.Ugr;
import de.fentaro.gwx4.provider.entity.details.Appointment;
import de.fentaro.gwx4.provider.entity.details.Contact;
import de.fentaro.gwx4.util.ContactPrefillData;
import de.fentaro.gwx4.util.CursorUtility;
import de.fentaro.gwx4.util.DateConverter;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.LinkedContactHelper;
import de.fentaro.gwx4.util.Utility;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;

/**
 * Implements the callbacks of the typed adapter, list item clicks, the participant, list,
 * multiple-list, alert and date-time dialogs, and the linked-contact helper, so all user input on
 * the form comes back to this one fragment.
 */
public class AppointmentDetailsFragment extends BaseDetailsFragment implements TypedAdapterListener,
		AdapterView.OnItemClickListener, ParticipantDialogFragmentListener, MultipleListDialogFragmentListener,
		AlertDialogFragmentListener, ListDialogFragmentListener, DateTimeSelectorDialogFragment.OnDateSetListener,
		LinkedContactHelper.LinkedContactListHelperFragment {

	protected static final String ENTRY_IS_HOLIDAY = "is_holiday";

	/**
	 * Bundle key for the start time of a new appointment; newInstance stores it as a long after
	 * parsing the string argument.
	 */
	protected static final String ENTRY_START_DATE = "start_date";

	/**
	 * Bundle key for the preselected participant list, used both in the arguments and in the saved
	 * instance state.
	 */
	private static final String ENTRY_SELECTED_PARTICIPANT_GGUID = "selected_participant_gguid";

	/**
	 * Sentinel GGUID; onCreate compares it case-insensitively with gguid and, on a match, switches
	 * into new mode with edit permission.
	 */
	public static final String NEW_APPOINTMENT = "NEW_APPOINTMENT";

	private static final FileLogger.Logger logger = FileLogger.getLogger(AppointmentDetailsFragment.class.getSimpleName());

	/**
	 * Participants to add when a new record opens (handler message 8); openContactDetails sets it
	 * to null.
	 */
	private ArrayList<ParticipantData> initialParticipantGguids;

	/**
	 * GGUID of the participant tapped last; the background thread in onItemClick reads it, so it
	 * must be set before that thread starts.
	 */
	private String selectedParticipantGGUID;

	private AppointmentDetailsAdapter mAdapter;

	/**
	 * Details cursor followed by the participant cursor; built by checkHideLoader and handed to
	 * the adapter again by setEditMode when the fragment leaves new mode.
	 */
	private Cursor merged_cursor;

	private Cursor participant_cursor;

	/**
	 * GGUID of the logged-in user, filled lazily in onCreateView. It decides self versus other
	 * participants, is left out of user lists and names the participant row that leaveAppointment
	 * deletes.
	 */
	private String self_gguid;

	/**
	 * Start time of a freshly inserted appointment, set on the save thread; message 13 uses it to
	 * pick the calendar week of the new layer.
	 */
	private long start_dt;

	/**
	 * Start time for a new record; 0 means none was given, and onCreateView then leaves the
	 * adapter's start untouched.
	 */
	private long newAppointmentStart;

	private boolean leftFragment;

	/**
	 * True once participants no longer block the display, either because they arrived or because
	 * none are loaded (holiday or new mode).
	 */
	private boolean participant_loaded;

	/**
	 * Switches content URIs and the provider entity to holidays, and skips every participant
	 * loader.
	 */
	private boolean is_holiday;

	private static final String[] HOLIDAY_SELECT_COLUMNS = { BaseColumns._ID, Holiday.GGUID.name, Holiday.KEYWORD.name,
			Holiday.START_DT.name, Holiday.END_DT.name, Holiday.CASTWPERMISSIONSTATUS.name };

	private static final String[] CAMPUS_APPOINTMENT_SELECT_COLUMNS = { BaseColumns._ID, Appointment.GGUID.name,
			Appointment.KEYWORD.name, Appointment.START_DT.name, Appointment.END_DT.name,
			Appointment.FOREIGNEDITPERMISSION.name, Appointment.ETAG.name, Appointment.WHOLEDAY.name,
			Appointment.RWTH_ROOM.name };

	private static final String[] APPOINTMENT_SELECT_COLUMNS = { BaseColumns._ID, Appointment.GGUID.name,
			Appointment.KEYWORD.name, Appointment.CATEGORY.name, Appointment.START_DT.name, Appointment.END_DT.name,
			Appointment.ETAG.name, Appointment.GISDESCRIPTION.name, Appointment.CASAWAY.name,
			Appointment.WHOLEDAY.name, Appointment.NOTES.name, Appointment.NOTES2.name,
			Appointment.FOREIGNEDITPERMISSION.name, Appointment.GWNOTESFORMAT.name };

	/**
	 * Projection shared by both participant loaders (3 and 103), so cached and live rows have the
	 * same columns.
	 */
	private static final String[] PARTICIPANT_LIST_SELECT_COLUMNS = { BaseColumns._ID, Participant.GGUID.name,
			Participant.TYPE.name, Participant.DISPLAYNAME.name, Participant.DESCRIPTION.name };

	/**
	 * Set to true while a delete or leave thread runs and kept true after success; reset to false
	 * when the provider reports anything other than one affected row.
	 */
	private boolean deleteMode = false;

	/**
	 * Bundle key for the error text of a failed save; its presence in message 7 is what marks the
	 * save as failed.
	 */
	public static final String KEY_ERROR_MSG = "errorSavingApp";

	/**
	 * Builds the fragment for an existing GGUID or for NEW_APPOINTMENT. startDate must be a
	 * decimal string or null, because Long.parseLong throws on anything else. Null original times
	 * leave originalStartTime and originalEndTime at 0. The load error listener lives in a field,
	 * not in the bundle, so a fragment recreated by the framework has none.
	 */
	public static AppointmentDetailsFragment newInstance(boolean leftFragment, String appointmentGGUID,
														 ArrayList<ParticipantData> selectedParticipantGGUID,
														 boolean is_holiday, String startDate,
														 OnLoadErrorListener loadErrorListener,
														 Long originalStartTime, Long originalEndTime) {
		AppointmentDetailsFragment newFragment = new AppointmentDetailsFragment();

		Bundle args = new Bundle();
		if (appointmentGGUID != null) {
			args.putString("ENTRY_GGUID", appointmentGGUID);
		}
		if (selectedParticipantGGUID != null) {
			args.putSerializable(ENTRY_SELECTED_PARTICIPANT_GGUID, selectedParticipantGGUID);
		}
		args.putBoolean("left_fragment", leftFragment);
		args.putBoolean(ENTRY_IS_HOLIDAY, is_holiday);
		if (startDate != null) {
			args.putLong(ENTRY_START_DATE, Long.parseLong(startDate));
		}
		newFragment.setArguments(args);
		newFragment.loadErrorListener = loadErrorListener;

		if (originalStartTime != null) {
			newFragment.originalStartTime = originalStartTime;
		}
		if (originalEndTime != null) {
			newFragment.originalEndTime = originalEndTime;
		}

		newFragment.setActive(true);
		return newFragment;
	}

	protected TextView titleTextView;

	/**
	 * Last cursor of linked contacts; setEditMode rebuilds the contact block from it and replaces
	 * it with a one-row cursor when a contact is to be prefilled.
	 */
	private Cursor linkedToCursor;

	/**
	 * Start time the appointment had when it was opened; refreshLeftCalendarList skips rebuilding
	 * the calendar while the adapter's start and end still equal these two values.
	 */
	private long originalStartTime;

	private long originalEndTime;

	/**
	 * Told once about the first appointment load: case 19 in processCursor clears the field before
	 * calling it, so later reloads never reach it.
	 */
	private OnLoadErrorListener loadErrorListener;

	/**
	 * Reads saved state first and arguments second, so when both exist the argument values win;
	 * for example a saved is_holiday of false is overwritten by an argument of true. The inherited
	 * gguid must be non-null by the time it is compared with NEW_APPOINTMENT.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.d("onCreate");

		if (savedInstanceState != null) {
			logger.d("Recovering saved instance state");

			initialParticipantGguids = (ArrayList<ParticipantData>) savedInstanceState
					.getSerializable(ENTRY_SELECTED_PARTICIPANT_GGUID);
			leftFragment = savedInstanceState.getBoolean("left_fragment", false);
			is_holiday = savedInstanceState.getBoolean(ENTRY_IS_HOLIDAY, false);
			newAppointmentStart = savedInstanceState.getLong(ENTRY_START_DATE, 0);
		}

		if (getArguments() != null) {
			logger.d("Processing arguments");

			initialParticipantGguids = (ArrayList<ParticipantData>) getArguments().getSerializable(
					ENTRY_SELECTED_PARTICIPANT_GGUID);
			leftFragment = getArguments().getBoolean("left_fragment", false);
			is_holiday = getArguments().getBoolean(ENTRY_IS_HOLIDAY, false);
			newAppointmentStart = getArguments().getLong(ENTRY_START_DATE, 0);
		}

		if (gguid.equalsIgnoreCase(NEW_APPOINTMENT)) {
			logger.d("New appointment");
			newMode = true;
			setEditPermission(true);
		}

		logger.d("Initial parameters - left:" + leftFragment + " appointmentGGUID:" + gguid
				+ " selectedParticipantGGUID:" + initialParticipantGguids + " newAppointmentStart"
				+ newAppointmentStart);
	}

	/**
	 * Stores the preselected participants and the left and holiday flags; onCreate reads the same
	 * keys back.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(ENTRY_SELECTED_PARTICIPANT_GGUID, initialParticipantGguids);
		outState.putBoolean("left_fragment", leftFragment);
		outState.putBoolean(ENTRY_IS_HOLIDAY, is_holiday);
		logger.d("Saving instance state - left:" + leftFragment + " appointmentGGUID:" + gguid
				+ " selectedParticipantGGUID:" + initialParticipantGguids);
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		logger.d("onActivityCreated");
	}

	/**
	 * Inflates the details layout, wires the buttons for phone or tablet and adds the layout into
	 * the fragmentContent container of the view returned by super. The adapter is created before
	 * setLinkedContactHelper and init because the helper reaches it through getAdapter, and loader
	 * results are written into it.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		long time = System.currentTimeMillis();
		logger.d("onCreateView");
		View v = inflater.inflate(R.layout.fragment_details, container, false);

		initButtons(v);
		editButton = (ImageButton) v.findViewById(R.id.btnEdit);
		saveButton = (ImageButton) v.findViewById(R.id.btnEditSave);
		cancelButton = (ImageButton) v.findViewById(R.id.btnEditCancel);
		list = (ListView) v.findViewById(R.id.listDetails);
		list.setOnItemClickListener(this);

		// An empty footer placeholder is added to the list on every device.
		View placeHolder = View.inflate(context, R.layout.placeholder_for_listview, null);
		list.addFooterView(placeHolder);

		crashFixOnKitKatInit(inflater, container, list);

		// On a phone the header and the edit, save and cancel buttons stay hidden, and a footer
		// button opens the dossier drawer of the parent tab controller instead.
		if (isPhone) {
			v.findViewById(R.id.details_header).setVisibility(View.GONE);
			editButton.setVisibility(View.GONE);
			saveButton.setVisibility(View.GONE);
			cancelButton.setVisibility(View.GONE);
			footer = inflater.inflate(R.layout.include_dossier_button, null);

			final TabController tabCtrlr = getParentTabController();
			final Button btnOpenDossier = (Button) footer.findViewById(R.id.dossierOpen);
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
			// On a tablet the edit button starts hidden; setEditMode shows it later. A left-panel
			// instance hides save and cancel, and a right-panel one keeps edit disabled.
			editButton.setOnClickListener(new CommandClickListener(createEditCommand()));
			saveButton.setOnClickListener(new CommandClickListener(createSaveCommand()));
			cancelButton.setOnClickListener(new CommandClickListener(createCancelCommand()));

			titleTextView = (TextView) v.findViewById(R.id.textFragmentName);
			titleTextView.setText(R.string.details);
			editButton.setVisibility(View.GONE);
			if (leftFragment) {
				cancelButton.setVisibility(View.GONE);
				saveButton.setVisibility(View.GONE);
			} else {
				editButton.setEnabled(false);
			}
		}

		mAdapter = new AppointmentDetailsAdapter(getActivity(), getFormSchema(), gguid, handler);
		mAdapter.setCurrentUser(controller.getUserProfile().getDisplayName());
		// Only a positive start overrides the adapter's default start time.
		if (newAppointmentStart > 0) {
			mAdapter.setStartDt(newAppointmentStart);
		}
		mAdapter.setTypedAdapterListener(this);

		// A new record starts with no cursor, so the adapter shows an empty form.
		if (newMode) {
			mAdapter.setNewMode(true);
			mAdapter.setData(null);
		}

		if (self_gguid == null) {
			self_gguid = controller.getUserProfile().getGGUID();
		}
		mAdapter.setSelfGguid(self_gguid);
		list.setAdapter(mAdapter);

		setLinkedContactHelper();

		init();

		// When the schema is already loaded, init starts no loader, and nothing else would post
		// message 8, so the switch into new edit mode is posted here; otherwise case 8 of
		// processCursor posts it after the schema arrives.
		if (newMode && isFormSchemaLoaded()) {
			// switch to new mode
			messageToUIThread(handler, 8, null);
		}

		setNoDataFound(false);

		// The timing is logged only when this runs on the thread named main.
		if (Thread.currentThread().getName().equalsIgnoreCase("main")) {
			logger.d("onCreateView() UI: " + (System.currentTimeMillis() - time) + " ms");
		}

		// A phone enters view mode straight away, which shows its footer and drawer and sets up
		// its navigation bar.
		if (isPhone) {
			setEditMode(false);
			setupPhoneNavigationBar();
		}
		((ViewGroup) view.findViewById(R.id.fragmentContent)).addView(v);
		return view;
	}

	/**
	 * Creates the helper that loads and shows linked contacts; list contact type and link
	 * attribute are set to empty strings.
	 */
	private void setLinkedContactHelper() {
		linkedContactHelper = new LinkedContactHelper(this, entities);
		linkedContactHelper.setContactIcon(getResources().getDrawable(R.drawable.participant_user));
		linkedContactHelper.setListContactType("");
		linkedContactHelper.setListLinkAttribute("");
		linkedContactHelper.setListAddButtonText(getString(R.string.general_add_button_text));
	}

	/**
	 * Builds the second line of a linked contact: an organisation shows its town, a person shows
	 * the company name. ISORGANISATION counts as true only for the string "true" in any case; null
	 * counts as a person.
	 */
	private LinkedContactHelper.TextCreator getExternalParticipantsSubtextCreator() {
		return new LinkedContactHelper.TextCreator() {

			@Override
			public String getText(Cursor cursor) {
				String isOrg = CursorUtility.getString(cursor, Contact.ISORGANISATION.name);
				if (isOrg != null && isOrg.equalsIgnoreCase("true")) {
					return CursorUtility.getString(cursor, Contact.TOWN1.name);
				} else {
					return CursorUtility.getString(cursor, Contact.COMPNAME.name);
				}
			}
		};
	}

	/**
	 * Builds the first line of a linked contact: an organisation shows its company name, a person
	 * shows first name and surname joined by a space, for example CHRISTIANNAME "A" and NAME "B"
	 * give "A B". An empty first name leaves the surname alone.
	 */
	private LinkedContactHelper.TextCreator getExternalParticipantsMaintextCreator() {
		return new LinkedContactHelper.TextCreator() {
			@Override
			public String getText(Cursor cursor) {
				String name;
				String isOrg = CursorUtility.getString(cursor, Contact.ISORGANISATION.name);
				if (isOrg != null && isOrg.equalsIgnoreCase("true")) {
					name = CursorUtility.getString(cursor, Contact.COMPNAME.name);
				} else {
					name = CursorUtility.getString(cursor, Contact.NAME.name);
					String christianname = CursorUtility.getString(cursor, Contact.CHRISTIANNAME.name);
					if (Utility.isNotEmpty(christianname)) {
						name = christianname + " " + name;
					}
				}
				return name;
			}
		};
	}

	/**
	 * Ne lehessen editelni, ha connectionar-t engedelyezik
	 */
	@Override
	public boolean hasEditPermission() {
		return super.hasEditPermission() && !controller.getUserProfile().isExchangeConnectAppointmentLicensed();
	}

	/**
	 * Reports the flag that the delete and leave threads set.
	 */
	@Override
	protected boolean isDeleteMode() {
		return deleteMode;
	}

	@Override
	protected int getNewRecordTitleResId() {
		return R.string.new_appointment;
	}

	/**
	 * Runs once per initialized flag; handler message 13 clears the flag and calls it again after
	 * an insert. For an existing record in the left panel or in a recreated layer, cached
	 * participants (103) are loaded first unless it is a holiday, which marks participants as
	 * done. Then loader 19 starts directly if the schema is known, or 16 otherwise, which the base
	 * class creates and processes. A new record needs only the schema. If an IllegalStateException
	 * is thrown, initialized stays false, so a later call tries again.
	 */
	private void init() {
		try {
			if (!initialized) {
				if (!newMode) {
					if (leftFragment || recreatedFromLayer) {
						// load the participants from the cache first
						is_loaded = true;
						if (!is_holiday) {
							getLoaderManager().initLoader(103, null, this);
						} else {
							participant_loaded = true;
						}
					}

					getLoaderManager().initLoader(isFormSchemaLoaded() ? 19 : 16, null,
							this);
					setLoaderWithDarkenerOn(true);
				} else {
					if (!isFormSchemaLoaded()) {
						getLoaderManager().initLoader(16, null, this);
						setLoaderWithDarkenerOn(true);
					}
				}
				initialized = true;
			}
		} catch (IllegalStateException e) {
			logger.e("ERROR", e);
		}
	}

	/**
	 * Drops the current linked-contact links and restarts the appointment loader, which again
	 * triggers the participant and linked-contact loaders; the dossier is rebuilt only when no
	 * parallel-editing error is set.
	 */
	private void reloadAppointmentData() {
		linkedContactHelper.clearLinks();
		reloadLoader(19);
		if (!isParallelEditingError()) {
			recreateDossierFragment();
		}
	}

	/**
	 * Replaces the dossier panel of the top layer with a new one for the current GGUID.
	 */
	private void recreateDossierFragment() {
		theTopLayerOf(getParentTabController()).reload(FragmentFactory.dossier(new Gguid(gguid)));
	}

	/**
	 * Builds a CursorLoader for each loader ID. 19 reads the appointment or holiday row, filtered
	 * by GGUID and by a team filter equal to the user's GGUID, with a null projection, so all
	 * columns come back. 3 and 103 read participant rows under that record, leaving out rows of
	 * the address type; 103 reads the path with the "_cache" suffix. 8 reads the schema, 12 reads
	 * users and groups, 57 comes from the linked-contact helper, and other IDs go to the base
	 * class.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		long time = System.currentTimeMillis();
		Uri uri = null;
		String[] selection = null;
		String where = null;
		String[] whereArgs = null;
		switch (id) {
			case 19: // appointment
				uri = Uri.withAppendedPath(is_holiday ? entities.holiday.getContentUri() : entities.appointment
						.getContentUri(), gguid);

				selection = null;
				where = Appointment.GGUID.name + " = ? AND " + Appointment.TEAM_FILTER.name + " = ?";
				String team_filter = controller.getUserProfile().getGGUID();
				whereArgs = new String[] { gguid, team_filter };

				logger.d("LOADER_ID_APPOINTMENT URI:" + uri);
				logger.d("TEAM FILTER: " + team_filter);

				break;
			case 3: // participants
				// The flag plus refreshLoaderText make getLoaderText show the participants message
				// while this loader runs.
				loading_participants = true;
				refreshLoaderText();
				Uri appointmentURI = Uri.withAppendedPath(is_holiday
						? entities.holiday.getContentUri() : entities.appointment.getContentUri(), gguid);
				uri = Uri.withAppendedPath(appointmentURI, entities.participant.getDataObjectType());
				selection = PARTICIPANT_LIST_SELECT_COLUMNS;
				where = Participant.PARENTGGUID.name + " = ?  AND " + Participant.TYPE.name + " <> ?";
				whereArgs = new String[] { gguid, Participant.PARTICIPANT_TYPE_ADDRESS };
				break;
			case 103: // participants from the cache
				loading_participants = true;
				refreshLoaderText();
				appointmentURI = Uri.withAppendedPath(is_holiday
						? entities.holiday.getContentUri() : entities.appointment.getContentUri(), gguid);
				uri = Uri.withAppendedPath(appointmentURI, entities.participant.getDataObjectType() + "_cache");
				selection = PARTICIPANT_LIST_SELECT_COLUMNS;
				where = Participant.PARENTGGUID.name + " = ? AND " + Participant.TYPE.name + " <> ?";
				whereArgs = new String[] { gguid, Participant.PARTICIPANT_TYPE_ADDRESS };
				break;
			case 8: // schema
				uri = Uri.withAppendedPath(entities.schema.getContentUri(), getProviderEntity().getDataObjectType());
				where = Schema.DATA_OBJECT.name + "=?";
				whereArgs = new String[] { getProviderEntity().getDataObjectType() };
				break;
			case 12: // users and groups
				uri = entities.ugr.getContentUri();
				selection = new String[] { Ugr.GGUID.name, Ugr.DISPLAYNAME.name, Ugr.DESCRIPTION.name,
						Ugr.USERTYPE.name, Ugr.MEMBERS.name };
				break;
			case 57: // linked contacts
				loading_linked_contacts = true;
				refreshLoaderText();
				return linkedContactHelper.createCursorLoaderToList();
			default:
				return super.onCreateLoader(id, args);
		}

		// Now create and return a CursorLoader that will take care of
		// creating a Cursor for the data being displayed.
		Loader<Cursor> loader = new CursorLoader(getActivity(), uri, selection, where, whereArgs, null);
		if (Thread.currentThread().getName().equalsIgnoreCase("main")) {
			logger.d("onCreateLoader() UI: " + (System.currentTimeMillis() - time) + " ms");
		}
		return loader;
	}

	/**
	 * Handles each result only when beforeProcessCursor accepts it; IDs not listed here go to the
	 * base class.
	 */
	@Override
	protected void processCursor(int loaderID, Cursor cursor) {
		if (beforeProcessCursor(loaderID, cursor)) {
			switch (loaderID) {
				case 103:
				case 3:
					loading_participants = false;
					participant_loaded = true;
					participant_cursor = cursor;

					// Scans the participant rows for the user's own GGUID and for any other GGUID,
					// skipping rows with an empty GGUID. Example: rows {self, X} give onlySelf
					// false and onlyOther false; rows {self} give onlySelf true; an empty cursor
					// gives both true.
					boolean has_self = false;
					boolean has_other = false;
					if (participant_cursor != null) {
						if (participant_cursor.moveToFirst()) {
							do {
								String gguid = CursorUtility.getString(cursor, Participant.GGUID.name);
								if (Utility.isNotEmpty(gguid)) {
									if (!gguid.equals(self_gguid)) {
										has_other = true;
									} else if (gguid.equals(self_gguid)) {
										has_self = true;
									} else if (has_other && has_self) {
										break;
									}
								}
							} while (participant_cursor.moveToNext());
						}
					}

					// onlySelf later decides whether the button deletes the appointment or only
					// leaves it.
					mAdapter.setOnlySelf(!has_other);
					mAdapter.setOnlyOther(!has_self);

					checkHideLoader();
					// The linked-contact loader is restarted on every participant result, so a
					// reload also refreshes linked contacts.
					getLoaderManager().restartLoader(57, null, this);

					break;
				case 8:
					if (is_holiday || newMode) { // ne várjuk a linkelt résztvevőket holidaygál
						participant_loaded = true;
					}
					// The schema is applied and its categories added to the provider entity before
					// the appointment loader starts, so the appointment is read against the
					// finished schema.
					loadSchemaFromCursor(cursor);
					addPreparedFieldCategoriesToProviderEntity();
					if (!newMode) {
						getLoaderManager().initLoader(19, null, this);
					} else {
						messageToUIThread(handler, 8, null);
					}
					break;
				// Collects every user and group except the current user and posts them as message
				// 10, which opens the participant dialog.
				case 12:
					ArrayList<ParticipantData> participants = new ArrayList<ParticipantData>();

					if (cursor != null) {
						int dataCount = cursor.getCount();
						if (cursor.moveToFirst() && dataCount > 0) {
							do {
								String heading = CursorUtility.getString(cursor, Ugr.DISPLAYNAME.name);
								String subtext = CursorUtility.getString(cursor, Ugr.DESCRIPTION.name);
								String gguid = CursorUtility.getString(cursor, Ugr.GGUID.name);
								int user_type = CursorUtility.getInt(cursor, Ugr.USERTYPE.name, 0);
								int members = CursorUtility.getInt(cursor, Ugr.MEMBERS.name, 0);
								if (!gguid.equals(self_gguid)) {
									participants.add(new ParticipantData(gguid, heading, subtext, user_type, members));
								}
							} while (cursor.moveToNext());
						}
					}
					messageToUIThread(handler, 10, participants);
					break;
				// Participants are loaded only after the appointment row arrives; a holiday has
				// none, so it is marked done at once.
				case 19:
					if (!is_holiday) {
						getLoaderManager().restartLoader(3, null, this);
					} else {
						participant_loaded = true;
					}

					OnLoadErrorListener localLoadErrorListener = loadErrorListener;
					loadErrorListener = null;

					// A null or empty cursor means the record is unavailable: the listener is
					// told, or the not-exists error is shown, and the list gets a fresh empty
					// adapter, while mAdapter stays as it was.
					if (cursor == null || cursor.getCount() == 0) {
						logger.e("onLoadFinished() - cursor is null! LoaderID = appointment");
						setLoaderWithDarkenerOn(false);
						if (localLoadErrorListener != null) {
							localLoadErrorListener.onLoadError(this, loaderID);
						} else {
							setDataRecordNotExistsError(true);
						}
						list.setAdapter(new AppointmentDetailsAdapter(getActivity(), getFormSchema(), gguid, handler));
					} else {
						if (localLoadErrorListener != null) {
							localLoadErrorListener.onLoadSuccess(this, loaderID);
						}
						setConnectionError(false);

						getHeaderInfo(cursor);
						// For appointments, the notes format flag goes to the adapter, and the
						// server version check runs only when the format is 0.
						if (!is_holiday) {
							Integer format = CursorUtility.getInt(cursor,
									Appointment.GWNOTESFORMAT.name, 0);
							mAdapter.setGWNOTESFORMATIsZero(format == 0);
							if (format == 0) {
								mAdapter.setIsServerVersionAppropriate(Utility.checkServerVersion(getActivity(),13, 0, 8));
							}
						}

						is_loaded = true;
						detailsCursor = cursor;
						checkHideLoader();

						// The write check runs only in view mode, for appointments, when no
						// parallel-editing error is set.
						if (!isParallelEditingError() && !is_holiday) {
							if (!editMode) {
								checkDetailsIsWriteable(cursor);
							}
						}

					}
					break;
				// Keeps the cursor so setEditMode can rebuild the block later, and adds the
				// linked-contacts block to the adapter.
				case 57:
					loading_linked_contacts = false;
					linkedToCursor = cursor;
					linkedContactHelper.createAndAddLinkedContactBlock(cursor, getString(R.string.linked_contacts));
					mAdapter.notifyDataSetChanged();
					break;
				default:
					super.processCursor(loaderID, cursor);
					break;
			}
		}
	}

	/**
	 * Publishes data only when both the record and participants are done and neither cursor is
	 * closed; a null cursor passes these checks. MergeCursor puts the details rows first and skips
	 * a null entry, so a holiday, which has no participant cursor, shows only its details.
	 * Publishing also leaves new mode in the adapter, refreshes the left panel and hides the
	 * loader.
	 */
	private void checkHideLoader() {
		if (is_loaded && participant_loaded) {
			if (detailsCursor == null || !detailsCursor.isClosed()) {
				if (participant_cursor == null || !participant_cursor.isClosed()) {
					merged_cursor = new MergeCursor(new Cursor[]{detailsCursor, participant_cursor});
					mAdapter.setNewMode(false);
					mAdapter.setData(merged_cursor);
					refreshDependantFragments();
					setLoaderWithDarkenerOn(false);
				}
			}
		}
	}

	/**
	 * Skipped after a parallel-editing error. A calendar list in the left panel may be rebuilt; a
	 * cockpit panel is refreshed only once after links changed on save, and the flag is then
	 * cleared.
	 */
	private void refreshDependantFragments() {
		if (!isParallelEditingError()) {
			if (layer.getLeftPanel() instanceof CalendarListFragment) {
				refreshLeftCalendarList();
			} else if (layer.getLeftPanel() instanceof CockpitFragment) {
				if (linkedContactListModified) {
					linkedContactListModified = false;
					layer.getLeftPanel().refresh();
				}
			}
		}
	}

	/**
	 * Returns early when the calendar has an init date and the adapter's start and end still equal
	 * the original times. Otherwise it sets a new calendar list at the start of the appointment's
	 * week and replaces the layer; for example, moving the start into the next week opens that
	 * week.
	 */
	private void refreshLeftCalendarList() {
		CalendarListFragment f = (CalendarListFragment) layer.getLeftPanel();
		if (f.getInitDate() != null
				&& mAdapter.getStartDt() == originalStartTime
				&& mAdapter.getEndDt() == originalEndTime) {
			return;
		}

		logger.d("XXX friss\u00fcltem");

		layer.setLeftPanel(CalendarListFragment.newInstance(true,
				"" + DateConverter.startOfTheWeekTimestamp(mAdapter.getStartDt()), gguid, is_holiday, null));
		layer.replace(true, false, false);
	}

	/**
	 * Removes the adapter's cursor so it holds no reference to released data.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		logger.d("onLoaderReset");
		mAdapter.setData(null);
	}

	/**
	 * Runs only when event lock 2 is free and releases it at the end; nothing happens while the
	 * user list is null. The clicked row decides the action: add contact, open a contact that
	 * cannot be edited, open a participant, add participants, or delete or leave.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (controller.getEventLock(2)) {
			// le kell ellenőrizni, hogy a userlist sem null-e
			ArrayList<ParticipantData> userList = controller.getUserProfile().getUgrListSelfExcluded();
			if (userList != null) {
				final Data data = (Data) mAdapter.getItem(position);
				if (linkedContactHelper.isAddNewContactButton(data)) {
					linkedContactHelper.handleAddContactToListClick(view, position);
				} else if (linkedContactHelper.isNotEditableContactData(data)) {
					// The contact GGUID comes from the row view's tag, not from the adapter item;
					// message 46 is not handled here and goes on to the base handler.
					Message message = Message.obtain();
					Bundle bundle = new Bundle();
					TwoRowsData trd = (TwoRowsData) view.getTag();
					String gguid = trd.getGguid();
					message.setTarget(handler);
					message.what = 46;
					bundle.putString("openingContact", gguid);
					bundle.putString("openingContact", gguid);
					message.setData(bundle);
					message.sendToTarget();
				} else if (data instanceof TwoRowsData) {
					TwoRowsData trd = (TwoRowsData) data;
					// Only rows with an arrow open a contact. The participant counts as a user
					// when its GGUID is in the user and group list or equals the current user's
					// GGUID.
					if (trd.hasArrow()) {
						/** Felhasznalo e? */
						boolean found = false;
						for (ParticipantData pd : controller.getUserProfile().getUgrListSelfExcluded()) {
							if (trd.getGguid().equals(pd.getGguid())) {
								found = true;
								break;
							}
						}

						// the current user counts as a user as well
						if (!found && controller.getUserProfile().getGGUID().equals(trd.getGguid())) {
							found = true;
						}

						final boolean is_user = found;

						selectedParticipantGGUID = trd.getGguid();
						logger.d("onItemClick gguid:" + selectedParticipantGGUID);
						mAdapter.setSelectedGGUID(selectedParticipantGGUID);
						mAdapter.notifyDataSetChanged();

						if (selectedParticipantGGUID != null && !selectedParticipantGGUID.equalsIgnoreCase("")) {

							// The address lookup goes through the provider, so it runs off the UI
							// thread. A user's address ID is looked up; any other participant's
							// GGUID is used as the address ID and then marked as one. Exceptions
							// are logged: a user then ends with no address ID and gets the alert,
							// while another participant keeps its GGUID, because that is assigned
							// before the marking call.
							new Thread(new Runnable() {
								@Override
								public void run() {
									String addressId = null;
									try {
										if (is_user) {
											addressId = HackEntity.getInstance().getAddressIdFromParticipantId(context,
													selectedParticipantGGUID);
										} else {
											addressId = selectedParticipantGGUID;
										}
										if (!is_user) {
											HackEntity.getInstance().markParticipantIdAsAddresId(context,
													selectedParticipantGGUID);
										}

									} catch (IOException ioe) {
										logger.e("Error!", ioe);
									} catch (URISyntaxException use) {
										logger.e("Error!", use);
									} catch (Exception e) {
										logger.e("Error!", e);
									}

									if (addressId != null) {
										// open contact
										messageToUIThread(handler,
												2, new Gguid(addressId));
									} else {
										FragmentTransaction fragmentTransaction = fragmentManager
												.beginTransaction();

										AlertDialogFragment alertFragment = AlertDialogFragment.newInstance(
												getString(R.string.cant_access_dialog_title),
												getString(R.string.no_contact_for_this_user),
												AppointmentDetailsFragment.this);
										alertFragment.show(fragmentTransaction, "alertDialog");
									}
								}
							}).start();
						}
					}
				} else if (data instanceof AddMoreButtonData) {
					messageToUIThread(handler, 10, controller.getUserProfile()
							.getUgrListWithoutEmptyGroupsSelfExcluded());
				} else if (data instanceof ButtonData) {

					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					Fragment prev = fragmentManager.findFragmentByTag("dialog");
					if (prev != null) {
						fragmentTransaction.remove(prev);
					}
					fragmentTransaction.addToBackStack(null);

					final boolean onlySelf = mAdapter.getOnlySelf();
					if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(
							Login.getUniquePrefKey(onlySelf ? "SETTING_DELETE_APP_DONT_ASK"
									: "SETTING_LEAVE_APP_DONT_ASK"), false)) {
						Message message = Message.obtain();
						message.setTarget(handler);
						// delete or leave
						message.what = onlySelf ? 29
								: 28;
						message.sendToTarget();
					} else {
						DialogFragment newFragment = AppointmentLeaveDialogFragment.newInstance(handler, !onlySelf);
						newFragment.show(fragmentTransaction, "alertDialog");
					}
				}
			}
			controller.freeEventLock();
		}
	}

	/**
	 * Sets the layer name from the appointment keyword.
	 */
	private void getHeaderInfo(Cursor cursor) {
		TextView mainText = (TextView) view.findViewById(R.id.textFragmentName);
		if (cursor.moveToFirst()) {
			String appointmentName = CursorUtility.getString(cursor, Appointment.KEYWORD.name);
			if (!isPhone) {
				if (Utility.isEmpty(appointmentName)) {
					appointmentName = getString(R.string.unknown_appointment);
				}

				if (getLayer() != null) {
					getLayer().setLayerName(appointmentName);
				}
			} else {
				if (getLayer() != null) {
					getLayer().setLayerName(getFragmentTitle());
				}
			}
			mainText.setText(R.string.details);
		}
	}

	@Override
	public int getTabIconResourceId() {
		return R.drawable.app_appointments;
	}

	/**
	 * Opens a new layer with address details, categories and dossier for the GGUID, then drops the
	 * preselected participants and the row highlight. Does nothing without a parent tab
	 * controller.
	 */
	private void openContactDetails(Gguid gguid, boolean is_organisation) {
		TabController tabController = getParentTabController();
		if (tabController != null) {
			LayerBuilder.aNewLayer(tabController, context)
					.with(ObjectType.objectTypeAddress)
					.with(FragmentFactory.details(gguid))
					.with(FragmentFactory.categories(gguid, "", "", -1))
					.with(FragmentFactory.dossier(gguid))
					.build()
					.create()
					.open();
			initialParticipantGguids = null;
			mAdapter.setSelectedGGUID(null);
		}
	}

	/**
	 * Switches buttons, panels and the adapter between view and edit mode. On a tablet with no
	 * parent tab controller it returns before the adapter is touched.
	 */
	protected void setEditMode(boolean editMode) {

		crashFixOnKitKatOnSetEditMode(editMode);

		this.editMode = editMode;

		setButtons(editMode);

		TabController tc = getParentTabController();

		if (!isPhone) {
			if (tc == null) {
				return;
			}

			// Ne lehessen editelni, ha connectionar-t engedelyezik
			if (controller.getUserProfile().isExchangeConnectAppointmentLicensed()) {
				editButton.setVisibility(View.GONE);
			} else {
				// Editing darkens the left and right panels of the top layer and hides the action
				// bar; failures are logged and do not stop the mode switch.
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
					editButton.setVisibility(View.GONE);
					saveButton.setVisibility(View.VISIBLE);
					cancelButton.setVisibility(View.VISIBLE);
				} else {
					editButton.setVisibility(View.VISIBLE);
					saveButton.setVisibility(View.GONE);
					cancelButton.setVisibility(View.GONE);
				}
			}
		} else {
			// On a phone, long clicks work only in view mode, and the dossier footer and the
			// drawer are hidden while editing.
			enableLongClick = !editMode;
			if (editMode) {
				saveButton.setVisibility(View.GONE);
				cancelButton.setVisibility(View.GONE);
				editButton.setVisibility(View.GONE);
				if (footer != null) {
					footer.setVisibility(View.GONE);
				}
				getLayer().setDrawerVisibility(View.GONE);
			} else {
				if (footer != null) {
					footer.setVisibility(View.VISIBLE);
				}
				getLayer().setDrawerVisibility(View.VISIBLE);
			}
		}
		// A new record keeps an empty form; otherwise the merged cursor from the last load is
		// shown again.
		mAdapter.setEditMode(editMode);
		mAdapter.setData(newMode ? null : merged_cursor);
		// A contact to prefill replaces the loaded linked contacts with a one-row cursor. It holds
		// _ID "1", the visible name as NAME, no first and company names, and the contact GGUID.
		if (prefillableContact != null) {
			// ADD THIS CONTACT as participant to linked contact list
			String[] columns = new String[] { BaseColumns._ID, Contact.NAME.name, Contact.CHRISTIANNAME.name,
											  Contact.COMPNAME.name, Contact.GGUID.name };
			String[] values = new String[] { "1", prefillableContact.visibleName, null, null, prefillableContact.gguid };
			MatrixCursor matrixCursor = new MatrixCursor(columns);
			matrixCursor.addRow(values);

			linkedToCursor = matrixCursor;
		}
		// The linked-contact block is rebuilt on every mode switch from the kept cursor, or from
		// the prefill cursor when one is set.
		linkedContactHelper.createAndAddLinkedContactBlock(linkedToCursor, getString(R.string.linked_contacts));
		mAdapter.notifyDataSetChanged();
		// A new record counts as having only the current user as participant, which also makes the
		// action button delete rather than leave.
		if (!isPhone) {
			titleTextView.setText(newMode ? R.string.new_appointment : R.string.details);
			if (newMode) {
				mAdapter.setOnlySelf(true);
			}
		} else {
			setupPhoneNavigationBar();
		}
	}

	/**
	 * Checks start and end, rewrites them for whole-day records, adds the duration and starts the
	 * provider write on a new thread. If start or end is missing, cannot be parsed, is not
	 * positive, or the start is not before the end, an alert is shown and nothing is written; for
	 * example start 10:00 with end 09:00. The button lock is released here unless the thread
	 * started; after that, the thread or the handler releases it.
	 */
	private void saveEdit() {
		boolean threadStarted = false;

		try {
			controller.hideKeyboard();
			final ContentValues values = mAdapter.getContentValues();
			final boolean wholeDay = mAdapter.isWholeday();

			long startDate = 0;
			long endDate = 0;
			if (values.containsKey(Appointment.START_DT.name) && values.containsKey(Appointment.END_DT.name)) {

				Calendar startCal = DateConverter.getCalendarFromString(values
						.getAsString(Appointment.START_DT.name));
				Calendar endCal = DateConverter.getCalendarFromString(values.getAsString(Appointment.END_DT.name));

				startDate = startCal != null ? startCal.getTimeInMillis() : 0;
				endDate = endCal != null ? endCal.getTimeInMillis() : 0;

				// Whole-day records get both dates rewritten by getTimestampInGenWorldFormat with
				// false as first argument; the millisecond values used for validation and duration
				// stay the same.
				if (wholeDay) {
					values.remove(Appointment.START_DT.name);
					values.remove(Appointment.END_DT.name);
					String startDateString = DateConverter.getTimestampInGenWorldFormat(false, startDate);
					String endDateString = DateConverter.getTimestampInGenWorldFormat(false, endDate);
					values.put(Appointment.START_DT.name, startDateString);
					values.put(Appointment.END_DT.name, endDateString);
				}
			}

			if (startDate <= 0 || endDate <= 0 || startDate >= endDate) {
				showAlertDialog(getString(newMode ? R.string.data_object_not_created : R.string.data_object_not_saved),
						getString(R.string.end_date_prevents_start_date));
			} else {
				setLoaderWithDarkenerOn(true);

				long startTimestamp = startDate;
				long endTimestamp = endDate;

				putDuration(values, startTimestamp, endTimestamp);

				new Thread() {
					@Override
					public void run() {
						boolean handlerCalled = false;
						try {
							// A pending link count marks the linked contacts as changed, so
							// refreshDependantFragments refreshes a cockpit panel later.
							if (linkedContactHelper.getLinkProcessCount() > 0) {
								linkedContactListModified = true;
							}
							boolean has_error = false;
							int error_code = 1;

							// Clears the parallel-editing flag before each attempt so that only
							// this save can set it.
							setParallelEditingError(false);
							if (newMode) {
								// The insert succeeds when a URI comes back that is not under the
								// error-log path; the new GGUID is its last segment, for example
								// ".../X/ABC" gives "ABC". Implicit linking and processLinks run
								// only after that because they need the GGUID, then message 13
								// reloads the record.
								Uri newUri = contentResolver.insert(entities.appointment.getContentUri(), values);
								if (newUri != null
										&& !newUri.getPath().startsWith(entities.errorLog.getContentUri().getPath())) {
									// the new GGUID is the last path segment of the returned URI
									String uri = newUri.toString();
									gguid = uri.substring(uri.lastIndexOf('/') + 1);

									doImplicitLinking();

									// Ha már kaptunk GGUID-t a létrehozásnál, beépítjük a linkedContact linkeit.
									linkedContactHelper.processLinks();
									start_dt = DateConverter.getCalendarFromString(
											values.getAsString(Appointment.START_DT.name)).getTimeInMillis();
									// reload after insert
									messageToUIThread(handler, 13, null);
									handlerCalled = true;
								} else {
									has_error = true;
									// An error URI whose error code is "timeout" or "connect" maps
									// to 200, the no-connection text.
									if (newUri != null) {
										String errorStr = getInsertErrorCode(newUri);
										logger.e("INSERT ERROR CODE: " + error_code);
										if (errorStr != null) {
											if (errorStr.equals("timeout") || errorStr.equals("connect")) {
												error_code = 200;
											}
										}
									}
								}
							} else {
								// An update sends the adapter's ETag and the GGUID with the
								// values; only a result of 1 counts as success, and only then are
								// link changes sent.
								values.put(ProviderEntity.ETAG.name, mAdapter.getETag());
								values.put(Appointment.GGUID.name, gguid);

								error_code = contentResolver.update(Uri.withAppendedPath(
										entities.appointment.getContentUri(), gguid),
										values, null, null);

								if (error_code != 1) {
									has_error = true;
								} else {
									// Változtattunk a linked contact linkeken.
									linkedContactHelper.processLinks();
								}
							}
							Bundle msg = new Bundle();
							// In new mode every error other than 200 shows the not-created text.
							// Updates map 100 and 101 to their texts, anything else to not saved;
							// 101 also sets the parallel-editing flag, which makes the handler
							// reload the record.
							if (has_error) {
								// 200: no connection, 100: no permission, 101: parallel editing
								msg.putString(KEY_ERROR_MSG, getString(
										error_code == 200 ?
												R.string.error_cant_save_no_connection_to_server :
												newMode ?
														R.string.data_object_not_created :
														error_code == 100 ?
																R.string.server_error_permission_denied_not_enough_rights_to_change_owners :
																error_code == 101 ?
																		R.string.server_error_parallel_editing :
																		R.string.data_object_not_saved));
								if (error_code == 101) {
									setParallelEditingError(true);
								}
							}

							// save finished
							messageToUIThread(handler, 7, msg);
							handlerCalled = true;
						} finally {
							// If an exception ends the thread before a message is posted, the
							// button lock is released here.
							if (!handlerCalled) {
								freeButtonLock();
							}
						}
					};
				}.start();
				setSendToServerText(true);
				threadStarted = true;
			}
		} finally {
			if (!threadStarted) {
				freeButtonLock();
			}
		}
	}

	/**
	 * Removes only the current user's participant row on the server provider, under appointment,
	 * GGUID, participant and the user's own GGUID. One affected row closes the fragment (32); any
	 * other count posts 37 with that count. If the delete throws, the finally block clears
	 * deleteMode and no message is posted.
	 */
	public void leaveAppointment() {
		new Thread() {
			@Override
			public void run() {
				deleteMode = true;
				int error_code = 0;
				try {
					error_code = contentResolver.delete(Uri.withAppendedPath(Uri.withAppendedPath(Uri.withAppendedPath(
							Uri.withAppendedPath(ServerProvider.CONTENT_URI, entities.appointment.getDataObjectType()),
							gguid), entities.participant.getDataObjectType()), self_gguid),
							Participant.PARENTGGUID.name + "= ? AND " + Participant.GGUID.name + " = ?",
							new String[] { gguid, self_gguid });
					if (error_code == 1) {
						// close fragment
						messageToUIThread(handler, 32, null);
					} else {
						// leaving failed
						messageToUIThread(handler, 37, error_code);
					}

				} finally {
					if (error_code != 1) {
						deleteMode = false;
					}
				}
			}
		}.start();
	}

	/**
	 * Deletes the whole appointment, passing the GGUID and the adapter's ETag as arguments. One
	 * affected row closes the fragment (32); any other count posts 36 with that count so the
	 * handler can show a permission text for 100.
	 */
	public void deleteAppointment() {
		new Thread() {
			@Override
			public void run() {
				deleteMode = true;
				int error_code = 0;
				try {
					error_code = contentResolver.delete(
							Uri.withAppendedPath(entities.appointment.getContentUri(), gguid),
							Appointment.GGUID + "=?", new String[] { gguid, mAdapter.getETag() });

					if (error_code == 1) {
						// close fragment
						messageToUIThread(handler, 32, null);
					} else {
						// deleting failed
						messageToUIThread(handler, 36, error_code);
					}

				} finally {
					if (error_code != 1) {
						deleteMode = false;
					}
				}
			}
		}.start();
	}

	/**
	 * The first matching item type picks the dialog: task status, multiple list, then single list.
	 * selection_in_progress is cleared again by the dialog close or cancel callbacks, or right
	 * away when the item has no dialog.
	 */
	@Override
	public void openListDialogFor(TextView v, int position) {
		// prevents a second dialog on double click
		if (!selection_in_progress) {
			Object o = mAdapter.getItem(position);
			if (o != null) {
				selection_in_progress = true;
				if (o instanceof TaskStatusEditData) {
					ListDialogFragment.newInstance(
							(TaskStatusEditData) o,
							this,
							true,
							((Data) o).getField().isCustomValueAllowed())
							.showDialog(controller, fragmentManager);
				} else if (o instanceof MultipleListData) {
					openMultipleListDialog(v, (MultipleListData) o);
				} else if (o instanceof ListData) {
					openSingleListDialog((ListData) o);
				} else {
					selection_in_progress = false;
				}
			}
		}
	}

	/**
	 * selected_date is also the guard against a second picker; onDateSet and onCancelDate clear
	 * it. Whole-day normal fields get a date-only picker, and the end field of a timed appointment
	 * passes true as the sixth argument.
	 */
	@Override
	public void openDatePickerDialogFor(DateEditData date) {
		if (selected_date == null) {
			selected_date = date;

			long startCalendarMillis = new GregorianCalendar(1983, Calendar.FEBRUARY, 31).getTimeInMillis();
			long endCalendarMillis = new GregorianCalendar(2040, Calendar.AUGUST, 29).getTimeInMillis();

			DateTimeSelectorDialogFragment newFragment =
					DateTimeSelectorDialogFragment.newInstance(
							date.getTimeStamp(),
							startCalendarMillis,
							endCalendarMillis,
							false,
							mAdapter.isWholeday() && date.getField().isNormalField(),
							!mAdapter.isWholeday() && date.getField().getFieldName().equalsIgnoreCase(
									Appointment.END_DT.name),
							mAdapter.isWholeday() && date.getField().isNormalField() ?
									DateTimeSelectorDialogFragment.Show.DATE_ONLY :
									DateTimeSelectorDialogFragment.Show.DATE_AND_TIME);
			newFragment.setOnDateSetListener(this);
			newFragment.showDialog(controller, fragmentManager);
		}
	}

	/**
	 * A whole-day start snaps to the start of the day and a whole-day end to the end of the day.
	 * Start and end go through the adapter's autoSetDateFieldFrom with both field names; any other
	 * date field takes the time directly.
	 */
	@Override
	public void onDateSet(long timeMillis) {
		long time = timeMillis;
		if (selected_date.isWholeDay() && selected_date.getField().getFieldName()
				.equalsIgnoreCase(Appointment.START_DT.name)) {
			time = DateConverter.startOfDay(time);
		}
		if (selected_date.isWholeDay() && selected_date.getField().getFieldName()
				.equalsIgnoreCase(Appointment.END_DT.name)) {
			time = DateConverter.endOfDay(time);
		}
		String fn = selected_date.getField().getFieldName();
		if (fn.equals(Appointment.START_DT.name) || fn.equals(Appointment.END_DT.name)) {
			mAdapter.autoSetDateFieldFrom(fn, Appointment.START_DT.name, Appointment.END_DT.name, time, true, false);
		} else {
			selected_date.setTimeStamp(time);
			selected_date.refresh();
		}
		selected_date = null;
	}

	@Override
	public void onCancelDate() {
		selected_date = null;
	}

	/**
	 * Clearing goes through onDateSet with 0, so a whole-day start or end is still snapped with 0
	 * as input.
	 */
	@Override
	public void onClearDate() {
		onDateSet(0);
	}

	/**
	 * The dialog lists only users and groups, so for an existing record the current participants
	 * missing from that list are appended to the caller's selected list and kept. Each entry
	 * becomes an edit row with the icon for its type; the first row gets 2 as last constructor
	 * argument and the later rows 3. The adapter's participants are then replaced.
	 */
	@Override
	public void onOkParticipantDialog(ArrayList<ParticipantData> selected, int position) {
		ArrayList<TwoRowsData> participants = new ArrayList<TwoRowsData>();
		TwoRowsData td;

		if (!newMode) {
			ArrayList<ParticipantData> ugr_list = controller.getUserProfile().getUgrListSelfExcluded();
			for (TwoRowsData p : mAdapter.getParticipants()) {
				boolean found = false;
				for (ParticipantData pd : ugr_list) {
					if (pd.getGguid().equals(p.getGguid())) {
						found = true;
						break;
					}
				}
				if (!found) {
					selected.add(new ParticipantData(p.getGguid(), p.getTitle(), p.getSubtext(), p.getFlag(), 1));
				}
			}
		}

		for (ParticipantData d : selected) {
			td = new TwoRowsEditData(resources.getDrawable(AppointmentDetailsAdapter.PARTICIPANT_ICON_RESID[d.getType()]),
					d.getHeading(), d.getSubtext(), d.getGguid(), d.getType(), participants.isEmpty() ? 2 : 3);
			td.setDataId(0);
			participants.add(td);
		}

		mAdapter.replaceParticipants(participants, true);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onDismissParticipantDialog() {
	}

	/**
	 * Ignores each checkbox toggle; the selections array is read only when the positive button is
	 * pressed.
	 */
	public class DialogSelectionClickHandler implements DialogInterface.OnMultiChoiceClickListener {
		public void onClick(DialogInterface dialog, int clicked, boolean selected) { }
	}

	/**
	 * On the positive button, joins the checked options with ", " into the text view; for example
	 * options {a, b, c} with selections {true, false, true} give "a, c". Other buttons do nothing
	 * and leave selection_in_progress set.
	 */
	public class DialogButtonClickHandler implements DialogInterface.OnClickListener {
		private TextView editText;

		private String[] options;

		private boolean[] selections;

		public DialogButtonClickHandler(TextView editText, String[] options, boolean[] selections) {
			super();
			this.editText = editText;
			this.options = options;
			this.selections = selections;
		}

		public void onClick(DialogInterface dialog, int clicked) {
			switch (clicked) {
				case DialogInterface.BUTTON_POSITIVE:
					selection_in_progress = false;
					StringBuilder builder = new StringBuilder();
					for (int i = 0; i < options.length; i++) {
						if (selections[i]) {
							if (builder.length() != 0) {
								builder.append(", ");
							}
							builder.append(options[i]);
						}
					}
					editText.setText(builder.toString());
					break;
			}
		}
	}

	/**
	 * Joins the chosen values with ", "; they come from a HashSet, so their order is not defined.
	 */
	@Override
	public void onCloseMultipleListDialog(MultipleListDialogFragment dialog, HashSet<String> selected) {
		selection_in_progress = false;
		TitleValueData tved = dialog.getData();
		StringBuilder builder = new StringBuilder();
		for (String s : selected) {
			if (builder.length() != 0) {
				builder.append(", ");
			}
			builder.append(s);
		}
		tved.setValue(builder.toString());
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onCloseAlertDialog() { }

	/**
	 * Stores the code, not the label, in the item's value.
	 */
	@Override
	public void onCloseListDialog(ListDialogFragment dialog, String code, String label) {
		selection_in_progress = false;
		dialog.getData().setValue(code);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onCancelListDialog() {
		selection_in_progress = false;
	}

	/**
	 * Only the normal WHOLEDAY field switches the adapter's whole-day mode.
	 */
	@Override
	public void onCheckboxChange(CheckboxData cdata, boolean checked) {
		if (cdata.getField().getFieldName().equals(Appointment.WHOLEDAY.name) && cdata.getField().isNormalField()) {
			mAdapter.setWholeDay(checked);
		}
	}

	/**
	 * The contact is read by setEditMode, which shows it as the only linked contact.
	 */
	public void setPrefillableContact(ContactPrefillData contactData) {
		prefillableContact = contactData;
	}

	public void setOriginalStartTime(long timestamp) {
		originalStartTime = timestamp;
	}

	public void setOriginalEndTime(long timestamp) {
		originalEndTime = timestamp;
	}

	/**
	 * Leaves edit mode, and a new record on a tablet also closes the fragment. The button lock is
	 * released only for existing records.
	 */
	@Override
	public Command createCancelCommand() {
		return new Command() {
			@Override
			public void execute() {
				if (getButtonLock()) {
					try {
						controller.hideKeyboard();
						setEditMode(false);
						if (newMode) {
							if (!isPhone){
								closeFragment();
							}
						}
						controller.freeEventLock();
					} finally {
						if (!newMode) {
							freeButtonLock();
						}
					}
				}
			}
		};
	}

	/**
	 * Saves only in edit mode while online and while event lock 2 is free. Once saveEdit runs it
	 * owns the button lock and releases it itself, so threadStarted is set even when saveEdit
	 * showed a validation alert.
	 */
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
								if (controller.getEventLock(2)) {
									try {
										saveEdit();
										threadStarted = true;
									} finally {
										controller.freeEventLock();
									}
								}
							} else {
								showNoConnectionAlertDialog();
							}
						}
					} finally {
						if (!threadStarted) {
							freeButtonLock();
						}
					}
				}
			}
		};
	}
	
	/**
	 * getString throws IllegalStateException when the fragment is not attached, and the title is
	 * then null.
	 */
	@Override
	public String getFragmentTitle() {
		String s = null;
		try {
			s = isDossier ? super.getFragmentTitle() : getString(newMode ? R.string.new_appointment : R.string.appointment);
		} catch (IllegalStateException e) { }
		return s;
	}
	
	private boolean isDossier = false;
	
	public void setIsDossier(boolean isDossier) {
		this.isDossier = isDossier;
	}
	
	/**
	 * Shows the action bar again in case edit mode hid it, and drops the title view reference.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		logger.d("onDestroyView() - " + getFragmentTag());
		((XRMBrowser) getActivity()).hideActionBar(false);
		titleTextView = null;
	}

	@Override
	protected ProviderEntity getProviderEntity() {
		return is_holiday ? entities.holiday : entities.appointment;
	}

	/**
	 * Five categories: details, date and time, keywords, permission as a radio group, and notes.
	 * The details category includes CATEGORY only when Product.HAS_APPOINTMENT_CATEGORY is set.
	 */
	@Override
	protected FormSchema instantiateFormSchema() {
		return new FormSchema(getFormSchemaKey(), new ArrayList<FieldCategory>(
					Arrays.asList(new FieldCategory[]{
							new FieldCategory(R.string.appointment_details,
									Product.HAS_APPOINTMENT_CATEGORY ?
											Arrays.asList(new Field[]{
													new Field(Appointment.KEYWORD, 16, true, true),
													new Field(Appointment.CATEGORY, 0, true, true),
													new Field(Appointment.GISDESCRIPTION, 16, true, true),
													new Field(Appointment.CASAWAY, 8, true, true),
													new Field(Holiday.CASTWPERMISSIONSTATUS, 16, false, false)}) :
											Arrays.asList(new Field[]{
													new Field(Appointment.KEYWORD, 16, true, true),
													new Field(Appointment.GISDESCRIPTION, 16, true, true),
													new Field(Appointment.CASAWAY, 8, true, true),
													new Field(Holiday.CASTWPERMISSIONSTATUS, 16, false, false)
											}), null),
							new FieldCategory(R.string.date_and_time,
									Arrays.asList(new Field[]{
											new Field(Appointment.START_DT, 5, true, true),
											new Field(Appointment.END_DT, 5, true, true),
											new Field(Appointment.WHOLEDAY, 8, true, true)
											}), null),
							new FieldCategory(R.string.keywords,
									Arrays.asList(new Field[]{
													new Field(Appointment.NOTES.name, 1, true, true,
															false, true)
									}), null),
							new FieldCategory(R.string.permission,
									Arrays.asList(new Field[]{
											new RadioGroupField(
													Appointment.FOREIGNEDITPERMISSION,
													true,
													true,
													R.array.permissions_array,
													R.array.permissions_strings_array)
									}), null),
							new FieldCategory(R.string.cform_cat_notizen,
									Arrays.asList(new Field[]{
													new Field(Appointment.NOTES2, 1, true, true,
															false, true)
									}), null)
					})
			));
	}

	/**
	 * Adds three common items of the base factory after the items of the base class.
	 */
	@Override
	public void populateViewModeMoreOverflow() {
		super.populateViewModeMoreOverflow();
		BaseDetailsFragment.MoreOverFlowItemFactory itemFactory = new BaseDetailsFragment.MoreOverFlowItemFactory();
		moreOverflowItems.add(itemFactory.getCommonItem(0));
		moreOverflowItems.add(itemFactory.getCommonItem(1));
		moreOverflowItems.add(itemFactory.getCommonItem(4));
	}

	@Override
	public LinkedContactHelper.LinkedContactListHelperAdapter getAdapter() {
		return mAdapter;
	}

	/**
	 * Only one text is shown, in this order: participants loading, linked contacts loading,
	 * sending to the server, then the base text.
	 */
	@Override
	protected String getLoaderText() {
		if (loading_participants) {
			return getString(R.string.loading_linked_participants);
		} else if (loading_linked_contacts) {
			return getString(R.string.loading_linked_contacts);
		} else if (send_data_to_server) {
			return getString(R.string.send_data_to_server);
		} else {
			return super.getLoaderText();
		}
	}

	/**
	 * Keeps only entries found in the user and group list without empty groups and without the
	 * current user; others are dropped. A null list changes nothing, and an empty list clears the
	 * participants. Each row gets the first icon and type 0, with 2 for the first row and 3 for
	 * later ones.
	 */
	public void addParticipants(ArrayList<ParticipantData> participantDatas) {
		if (participantDatas != null) {
			ArrayList<ParticipantData> ugr = controller.getUserProfile().getUgrListWithoutEmptyGroupsSelfExcluded();
			ArrayList<TwoRowsData> participants = new ArrayList<TwoRowsData>();
			for (ParticipantData gguid : participantDatas) {
				TwoRowsData td;
				ParticipantData pd = find(gguid, ugr);

				if (pd != null) {
					td = new TwoRowsEditData(
							resources.getDrawable(AppointmentDetailsAdapter.PARTICIPANT_ICON_RESID[0]),
							pd.getHeading(), pd.getSubtext(), gguid.getGguid(), 0, participants.isEmpty() ? 2 : 3);
					td.setDataId(0);
					participants.add(td);
				}
			}

			mAdapter.replaceParticipants(participants, true);
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Linear search by GGUID; returns the first match, or null.
	 */
	private ParticipantData find(ParticipantData gguid, ArrayList<ParticipantData> ugr) {
		ParticipantData result = null;
		for (ParticipantData data : ugr) {
			if (data.getGguid().equals(gguid.getGguid())) {
				result = data;
				break;
			}
		}
		return result;
	}

	private ContactPrefillData prefillableContact;
	private LinkedContactHelper linkedContactHelper;
	private boolean loading_participants = false;
	private boolean loading_linked_contacts = false;
	private boolean linkedContactListModified = false;

	/**
	 * Runs on the UI thread for messages that the loaders, background threads and dialogs post;
	 * while the browser is not running, every message is ignored.
	 */
	private BaseDetailsHandler handler = new BaseDetailsHandler() {

		public void handleMessage(android.os.Message msg) {
			if (controller.isBrowserRunning()) {
				switch (msg.what) {
					// A failed save shows the error and stays in edit mode; a successful one
					// returns to view mode. A reload follows unless edit mode with a non-parallel
					// error remains, so a 101 error reloads the current server version. A
					// successful insert keeps the button lock for message 13.
					case 7: // save finished
						setSendToServerText(false);
						boolean has_error = false;
						try {
							Bundle b = msg.getData();
							if (b != null && b.containsKey(KEY_ERROR_MSG)) {
								has_error = true;
								String error_msg = b.getString(KEY_ERROR_MSG);
								setLoaderWithDarkenerOn(false);
								showAlertDialog(getString(newMode ? R.string.new_appointment : R.string.appointment),
										error_msg);
							} else {
								setEditMode(false);
								initButtons(view);
							}

							if (editMode && has_error && !isParallelEditingError()) {
								setLoaderWithDarkenerOn(false);
							} else {
								reloadAppointmentData();
							}
						} finally {
							if (!newMode || has_error) {
								freeButtonLock();
							}
						}

						break;
					// Closes only when the current layer position is above 0, and only while event
					// lock 2 is free.
					case 32: // close fragment
						if (controller.getEventLock(2)) {
							if (getParentTabController().getCurrentLayerPosition() > 0) {
								closeFragment();
							}
							controller.freeEventLock();
						}
						break;
					// Code 100 shows the no-writing-permission text; any other count shows the
					// general error.
					case 37: // leaving failed
					case 36: // deleting failed
						setLoaderWithDarkenerOn(false);
						showAlertDialog(
								getString(msg.what == 36 ? R.string.appointment_not_deleted
										: R.string.appointment_not_leaved),
								getString(
										msg.obj != null && msg.obj instanceof Integer
												&& (Integer) msg.obj == 100 ?
												R.string.server_error_permission_denied_no_writing_permission :
												R.string.error));
						break;
					// Preselects the dialog entries whose GGUID matches a current participant.
					case 10: // open participant list
						ArrayList<ParticipantData> participants = (ArrayList<ParticipantData>) msg.obj;
						if (participants != null) {
							ArrayList<ParticipantData> selected = new ArrayList<ParticipantData>();
							for (TwoRowsData p : mAdapter.getParticipants()) {
								for (ParticipantData pd : participants) {
									if (pd.getGguid().equals(p.getGguid())) {
										selected.add(pd);
										break;
									}
								}
							}

							ParticipantDialogFragment dialog = ParticipantDialogFragment.newInstance(
									1, participants, selected, 0,
									true, AppointmentDetailsFragment.this);
							dialog.showDialog(controller, fragmentManager);
						}
						break;
					case 29: // delete
						setDarkenerOn(true);
						deleteAppointment();
						break;
					case 28: // leave
						setDarkenerOn(true);
						leaveAppointment();
						break;
					// Stores the don't-ask preference before deleting, so the next delete goes
					// straight to message 29.
					case 31: // delete, don't ask again
						PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
								.putBoolean(Login.getUniquePrefKey("SETTING_DELETE_APP_DONT_ASK"), true).commit();
						setDarkenerOn(true);
						deleteAppointment();
						break;
					// Stores the don't-ask preference before leaving, so the next leave goes
					// straight to message 28.
					case 30: // leave, don't ask again
						PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
								.putBoolean(Login.getUniquePrefKey("SETTING_LEAVE_APP_DONT_ASK"), true).commit();
						setDarkenerOn(true);
						leaveAppointment();
						break;
					case 2: // open contact
						openContactDetails((Gguid) msg.obj, false);
						break;
					// Leaves new mode and reruns init so the loaders start for the new GGUID. The
					// top layer is then replaced with details, a calendar list for the week of
					// start_dt and a dossier. The lock is released only when that replacement did
					// not happen, for example without a tab controller.
					case 13: // reload after insert
						boolean fragmentChanged = false;
						try {
							newMode = false;
							if (!isPhone) {
								setEditMode(false);
							}
							initialized = false;
							init();
							TabController tabController = getParentTabController();
							if (tabController != null) {
								Gguid gguid = new Gguid(AppointmentDetailsFragment.this.gguid);
								Gguid userGguid = Gguid.optionalGguid("");
								Date date = new Date(DateConverter.startOfTheWeekTimestamp(start_dt));
								theTopLayerOf(tabController).replaceWith(LayerBuilder.aNewLayer(tabController, context)
										.with(ObjectType.objectTypeAppointment)
										.with(FragmentFactory.details(gguid, is_holiday))
										.with(FragmentFactory.calendarList(date, gguid, is_holiday, userGguid))
										.with(FragmentFactory.dossier(gguid))
								);
								fragmentChanged = true;
							}
						} finally {
							if (!newMode && !fragmentChanged) {
								freeButtonLock();
							}
						}
						break;
					// Enters edit mode for a new record, shows its title and adds the preselected
					// participants.
					case 8: // switch to new mode
						setEditMode(true);
						setLoaderWithDarkenerOn(false);

						if (newMode) {
							TextView mainText = (TextView) view.findViewById(R.id.textFragmentName);
							int resid = getNewRecordTitleResId();
							if (resid > 0) {
								mainText.setText(getString(resid));
							}
							addParticipants(initialParticipantGguids);
						}
						break;
					case 20: // refresh list
						mAdapter.notifyDataSetChanged();
						break;
					// Messages not handled here, such as 46, go to the base handler.
					default:
						super.handleMessage(msg);
						break;
				}
			}
		}
	};
}
