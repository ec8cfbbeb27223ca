/*
 * Shows one page of a calendar: a row of day headers, a collapsible all-day strip and a timed grid
 * of appointment, holiday and phone call blocks covering displayed_days days from actualDate. Data
 * arrives through a chain of cursor loaders: onCreateLoader builds each query from the current
 * date span and participant, and processCursor turns the rows into BlockView instances, starts the
 * next loader in the chain and then moves on to the next selected participant, so several
 * participants' blocks merge into one grid. A tap on a block opens a details layer, in some cases
 * only after a participant lookup decides whether the user may see it. A double tap or long press
 * on empty space posts a handler message that opens a new appointment at the touched day and hour.
 * The participant dialog is shown through the same handler, and its result goes back to the parent
 * TabController, which swaps in a new calendar fragment.
 */
package de.fentaro.gwx4.fragment;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import de.fentaro.gwx4.Defect;
import de.fentaro.gwx4.Preferences;
import de.fentaro.gwx4.Product;
import de.fentaro.gwx4.R;
import de.fentaro.gwx4.UserProfile;
import de.fentaro.gwx4.activity.Login;
import de.fentaro.gwx4.controller.TabController;
import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.core.entity.ObjectType;
import de.fentaro.gwx4.core.entity.ParticipantData;
import de.fentaro.gwx4.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx4.dsl.layer.builder.LayerBuilder;
import de.fentaro.gwx4.fragment.dialog.ParticipantDialogFragment;
import de.fentaro.gwx4.interfaces.ParticipantDialogFragmentListener;
import de.fentaro.gwx4.layer.NewEntityLayer;
import de.fentaro.gwx4.provider.entity.Holiday;
import de.fentaro.gwx4.provider.entity.Participant;
import de.fentaro.gwx4.provider.entity.PhonecallInCalendar;
import de.fentaro.gwx4.provider.entity.Ugr;
import de.fentaro.gwx4.provider.entity.details.Appointment;
import de.fentaro.gwx4.util.CursorUtility;
import de.fentaro.gwx4.util.DateConverter;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.LinkItem;
import de.fentaro.gwx4.util.Utility;
import de.fentaro.gwx4.util.XRMDateFormatter;
import de.fentaro.gwx4.widget.calendar.BlockView;
import de.fentaro.gwx4.widget.calendar.BlockView.AppointmentType;
import de.fentaro.gwx4.widget.calendar.DayHeaderView;
import de.fentaro.gwx4.widget.calendar.TimeRulerView;
import de.fentaro.gwx4.widget.calendar.weekly.WeeklyAllDayBlocksLayout;
import de.fentaro.gwx4.widget.calendar.weekly.WeeklyBlocksLayout;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acts as its own gesture, touch, click and loader listener and as the participant dialog's
 * listener, so every callback works on the shared fields below; the view fields are only set
 * between onCreateView and onDestroyView.
 */
public class CalendarFragment extends FragmentBase implements GestureDetector.OnGestureListener, View.OnTouchListener,
        View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>, ParticipantDialogFragmentListener {
    private static FileLogger.Logger logger = FileLogger.getLogger(CalendarFragment.class.getSimpleName());

    /**
     * Serves as a Bundle key for loader 3 and as a column alias in that loader's projection, where
     * it carries a constant 1 or 0 so that processCursor can tell holidays from appointments.
     */
    private static final String IS_HOLIDAY = "IS_HOLIDAY";
    /**
     * Day arithmetic below adds this fixed length to millisecond timestamps rather than stepping a
     * Calendar.
     */
    private static final long ONE_DAY_IN_MILLIS = 1000L * 60 * 60 * 24;
    private static final long ONE_HOUR_IN_MILLIS = 1000L * 60 * 60;

    /**
     * Projection for holiday loader 9; processCursor reads these columns by name through
     * CursorUtility.
     */
    private static final String[] HOLIDAY_SELECT_COLUMNS = {BaseColumns._ID, Holiday.GGUID.name, Holiday.KEYWORD.name,
            Holiday.START_DT.name, Holiday.END_DT.name, Holiday.TEAM_FILTER.name, Holiday.CASTWPERMISSIONSTATUS.name};

    /**
     * Projection for appointment loader 11; WHOLEDAY and CASAWAY arrive as strings that are
     * compared case-insensitively with "true", and FOREIGNEDITPERMISSION decides the confidential
     * and personal flags.
     */
    private static final String[] APPOINTMENT_SELECT_COLUMNS = {BaseColumns._ID, Appointment.GGUID.name,
            Appointment.KEYWORD.name, Appointment.START_DT.name, Appointment.END_DT.name, Appointment.GISDESCRIPTION.name,
            Appointment.FOREIGNEDITPERMISSION.name, Appointment.WHOLEDAY.name, Appointment.CASAWAY.name, Appointment.TEAM_FILTER.name};

    /**
     * Participants whose calendars are overlaid, or null for the user's own calendar;
     * processCursor loads them one after another, using selectedParticipantsCounter as the index.
     */
    private ArrayList<ParticipantData> selectedParticipants = null;
    private int[] colors = null;
    private String selectedUserGGUID = null;

    /**
     * Built by the handler for message 10 and exposed through getParticipantDialog.
     */
    private ParticipantDialogFragment participantDialog = null;

    /**
     * Index into selectedParticipants of the participant whose data is loading now. refresh resets
     * it to 0, and a value of 0 is also the signal to clear the existing blocks before the first
     * participant's appointments are drawn.
     */
    private int selectedParticipantsCounter = 0;
    /**
     * Last list offered in the participant dialog, passed back to the TabController by
     * onOkParticipantDialog.
     */
    private ArrayList<ParticipantData> allParticipants;
    /**
     * Set when runningLoaderCounter falls to zero and cleared whenever a loader is created;
     * startTeamCalendar refuses to open the dialog while a load is running.
     */
    private boolean allDataLoaded = false;

    private String selectedName;

    private ProgressBar progressbar;

    private ScrollView scroll;
    private LinearLayout daysHeader;
    private WeeklyAllDayBlocksLayout allDayAppointments;
    private WeeklyBlocksLayout appointments;
    private TextView allDayClosed;

    /**
     * Number of day columns. It drives the header count, the ruler and block layouts, the query
     * end date and the width of each tap column.
     */
    private int displayed_days;
    private boolean allDayVisible;

    /**
     * initialized makes onCreateView start the first load only once per fragment instance;
     * refreshNeeded is set in onDestroyView so that a rebuilt view reloads its data.
     */
    private boolean initialized;
    private boolean refreshNeeded;

    /**
     * initDate is the start of day the page was created for, and refresh returns to it. actualDate
     * is the date last passed to setDate; it anchors the queries, the column maths and the saved
     * state.
     */
    private Date initDate;
    private Date actualDate;

    /**
     * Caches, per entry GGUID, whether the current user may open a confidential or personal entry.
     * Loader 3 fills it, and onClick checks it before starting another lookup.
     */
    private Map<String, Boolean> hasViewDetailsRight;

    /**
     * Vertical offset that processCursor restores after each cursor; it is read from a dimension
     * resource in onActivityCreated.
     */
    private int scrollY;

    /**
     * Gate for loader 12: its cursor becomes a participant list for the dialog only while this
     * flag is true, and the flag is cleared on first use.
     */
    private boolean displayParticipantsDialog;

    private GestureDetector mGestureDetector;
    private MyDoubleTapListener doubleTapListener;

    /**
     * Stops startTeamCalendar from showing a second dialog; onDismissParticipantDialog clears it.
     */
    private boolean isParticipantDialogCalled;

    /**
     * The signed-in user's entry, as found in the last participant list on tablets.
     */
    private ParticipantData currentUserParticipantData;

    private SimpleDateFormat dayHeaderDateFormat;

    /**
     * Start and end of the block that started a rights lookup, kept so that loader 3's result can
     * open the details layer with the right times.
     */
    private long selectedStartDate;

    private long selectedEndDate;

    /**
     * Counts loaders that were created but not yet processed. onCreateLoader raises it, and
     * processCursor lowers it in its finally block; reaching zero hides the progress bar and marks
     * all data as loaded.
     */
    private int runningLoaderCounter = 0;

    /**
     * Stores the parameters in the arguments bundle, from which onCreate rebuilds them, and also
     * sets the matching fields directly. A null participant list or name is left out of the
     * bundle. The rights cache is created here and nowhere else in this class.
     */
    public static CalendarFragment newInstance(long initDate, ArrayList<ParticipantData> participants,
            String selectedName, int displayed_days, boolean allDayVisible) {
        CalendarFragment newFragment = new CalendarFragment();
        Bundle args = new Bundle();
        args.putLong("selected_date", initDate);
        if (participants != null)
            args.putSerializable("selected_participants", participants);
        if (selectedName != null)
            args.putString("selected_name", selectedName);
        args.putInt("displayed_days", displayed_days);
        args.putBoolean("allday_visible", allDayVisible);
        newFragment.setArguments(args);
        newFragment.hasViewDetailsRight = new ConcurrentHashMap<String, Boolean>();
        newFragment.displayed_days = displayed_days;
        newFragment.allDayVisible = allDayVisible;
        // Marks the new fragment active so that onClick handles its taps.
        newFragment.setActive(true);
        return newFragment;
    }

    // **************************************
    // ************* LIFECYCLE **************
    // **************************************
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.d("onCreate");
        initialized = false;
        // Restored values are read first. If arguments exist, they are read afterwards and replace
        // those values, so a saved date only survives when getArguments returns null.
        if (savedInstanceState != null) {
            logger.d("Recovering saved instance state");
            // getLong returns 0 for a missing key, so only a positive value replaces initDate.
            Long initDateMillis = savedInstanceState.getLong("selected_date");
            if ((initDateMillis != null) && (initDateMillis > 0)) {
                initDate = new Date(initDateMillis);
            }
            selectedParticipants = (ArrayList<ParticipantData>) savedInstanceState.getSerializable("selected_participants");
            selectedName = savedInstanceState.getString("selected_name");
            displayed_days = savedInstanceState.getInt("displayed_days");
            allDayVisible = savedInstanceState.getBoolean("allday_visible");
        }

        // load input params
        if (getArguments() != null) {
            logger.d("Processing arguments");
            // A missing or zero date falls back to the start of today. Every date is normalized to
            // the start of its day, so the column and today calculations begin at midnight.
            Long initDateMillis = getArguments().getLong("selected_date", 0);
            if (initDateMillis > 0) {
                initDate = DateConverter.startOfDay(new Date(initDateMillis));
            } else {
                logger.d("Init date is today!");
                initDate = DateConverter.startOfDay(new Date());
            }

            selectedParticipants = (ArrayList<ParticipantData>) getArguments().getSerializable("selected_participants");
            selectedName = getArguments().getString("selected_name");
            displayed_days = getArguments().getInt("displayed_days");

            allDayVisible = getArguments().getBoolean("allday_visible");
        }

        // Guarantees a non-null initDate, which onCreateView and refresh both depend on.
        if (initDate == null) {
            logger.d("Init date is null! it is set to today");
            initDate = DateConverter.startOfDay(new Date());
        }

        // The gesture detector is created on tablets always and on phones only for the user's own
        // calendar. Without it, onTouch passes nothing on and onLongPress is never reached.
        if ((selectedParticipants == null) || !isPhone) {
            // set up double tap detection
            doubleTapListener = new MyDoubleTapListener();
            mGestureDetector = new GestureDetector(getActivity(), this);
            mGestureDetector.setOnDoubleTapListener(doubleTapListener);
            // Long presses arrive at onLongPress, which handles them like a double tap.
            mGestureDetector.setIsLongpressEnabled(true);
        }

        setDateFormat();

        logger.d("Initial parameters - date:" + initDate + " sGGUID:" + selectedParticipants + " colors:" + colors);
    }

    /**
     * Picks the day-of-month format that setDate uses for the header labels.
     */
    private void setDateFormat() {
        if (isPhone) {
            dayHeaderDateFormat = DayHeaderView.PHONE_DATE_FORMAT;
        } else {
            dayHeaderDateFormat = DayHeaderView.TABLET_DATE_FORMAT;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // actualDate stays null until setDate runs in onCreateView, so the date is only saved once
        // a view has been built.
        if (actualDate != null)
            outState.putLong("selected_date", actualDate.getTime());
        outState.putSerializable("selected_participants", selectedParticipants);
        outState.putString("selected_name", selectedName);
        outState.putInt("displayed_days", displayed_days);

        outState.putBoolean("allday_visible", allDayVisible);

        logger.d("Saving instance state - date:" + actualDate + " sGGUID:" + selectedParticipants + " colors:" + colors);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        logger.d("onActivityCreated");
        if (savedInstanceState != null) {
            logger.d("Saved instance state is not null");
        }

        // Initial scroll position of the timed grid; processCursor applies it after every cursor.
        scrollY = (int) resources.getDimension(R.dimen.scroll_init_position);
    }

    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger.d("onCreateView");
        if (savedInstanceState != null) {
            logger.d("Saved instance state is not null");
        }

        // The header row and both block layouts are set up for displayed_days columns before the
        // first load, because setDate writes into the headers and processCursor adds blocks to the
        // layouts.
        View view = inflater.inflate(R.layout.fragment_calendar, container, false);
        this.view = view;

        // Reset so that it is looked up again in the new view the first time it is needed.
        progressbar = null;

        scroll = (ScrollView) view.findViewById(R.id.calendar_scrollview);

        // init day name headers
        daysHeader = (LinearLayout) view.findViewById(R.id.include_days_header);
        // This array is indexed with the Monday-based weekday computed below.
        String[] weekday_titles = resources.getStringArray(R.array.week_day_names);
        DayHeaderView dhv;

        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(initDate.getTime());
        // Turns Calendar.DAY_OF_WEEK (Sunday 1 to Saturday 7) into a Monday-based index from 0 to
        // 6; Sunday gives -1 and wraps to 6.
        int firstColumn = cal.get(Calendar.DAY_OF_WEEK) - 2;
        if (firstColumn < 0)
            firstColumn += 7;

        for (int i = 1; i <= displayed_days; i++) {
            // Each header shows the weekday offset from the start day. For a Thursday start,
            // firstColumn is 3, so i = 1 uses index 3 and i = 5 uses (4 + 3) % 7 = 0.
            int header_i = (i - 1 + firstColumn) % 7;
            dhv = new DayHeaderView(getActivity().getBaseContext(), weekday_titles[header_i], i);
            // A width of zero with weight 3 makes all day headers share the row equally.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 3);
            dhv.setLayoutParams(params);
            if (isPhone && displayed_days > 1) {
                dhv.setSmallerFonts();
            }
            daysHeader.addView(dhv);
        }

        ((TimeRulerView) ((TimeRulerView) view.findViewById(R.id.fullDayRuler))).setColumns(displayed_days);
        ((TimeRulerView) ((TimeRulerView) view.findViewById(R.id.ruler))).setColumns(displayed_days);

        allDayClosed = (TextView) view.findViewById(R.id.calendar_fullday_closed);
        // The collapsed label and the all-day layout both report clicks to onClick, which opens or
        // closes the all-day strip through the pager.
        allDayClosed.setOnClickListener(this);
        allDayAppointments = (WeeklyAllDayBlocksLayout) view.findViewById(R.id.fullDayAppointments);
        allDayAppointments.setColumns(displayed_days);
        allDayAppointments.setIsPhone(isPhone);
        // ensureChildren runs before refreshAllDayVisible, whose block count leaves one child out
        // of getChildCount.
        allDayAppointments.ensureChildren();
        allDayAppointments.setOnClickListener(this);
        refreshAllDayVisible();

        appointments = (WeeklyBlocksLayout) view.findViewById(R.id.appointments);
        appointments.setColumns(displayed_days);
        appointments.ensureChildren();
        // Touches on the timed grid go to onTouch and from there to the gesture detector, which
        // recognizes double taps and long presses.
        appointments.setOnTouchListener(this);

        // setDate must run before the loader starts, because onCreateLoader builds its date span
        // from actualDate.
        if (!initialized) {
            setDate(initDate);
            // Loader 11 loads appointments. In processCursor its result chains on to the holiday
            // and phone call loaders and then to the next participant.
            getLoaderManager().initLoader(11, null, this);
            setLoaderWithDarkenerOn(true, false);

            initialized = true;
        }

        // After the view was destroyed and rebuilt, refresh reloads everything from initDate with
        // the forced darkener.
        if (refreshNeeded) {
            refresh();
            refreshNeeded = false;
        }

        this.view = view;
        return view;
    }

    public void refreshAllDayVisible() {
        setAllDayVisible(allDayVisible);
    }

    /**
     * When the strip is hidden, the label shows how many entries are collapsed. One child of the
     * layout is not counted, so 4 children give "(3)". With no entries, the strip stays visible
     * instead of showing an empty label.
     */
    public void setAllDayVisible(boolean allDayVisible) {
        this.allDayVisible = allDayVisible;
        if (allDayVisible) {
            allDayClosed.setVisibility(View.GONE);
            allDayAppointments.setVisibility(View.VISIBLE);
        } else {
            int children = allDayAppointments.getChildCount() - 1;
            if (children > 0) {
                allDayClosed.setText(getString(R.string.tap_to_open_allday_apps) + " (" + children + ")");
                allDayClosed.setVisibility(View.VISIBLE);
                allDayAppointments.setVisibility(View.GONE);
            } else {
                allDayClosed.setVisibility(View.GONE);
                allDayAppointments.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Drops the references to the destroyed views and flags that a reload is needed. processCursor
     * and setDate use these fields, so they expect a live view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        logger.d("onDestroyView() - " + getFragmentTag());
        refreshNeeded = true;

        appointments = null;
        allDayAppointments = null;
        allDayClosed = null;
        scroll = null;
        daysHeader = null;
        progressbar = null;
    }

    // **************************************
    // ************* LOADERS ****************
    // **************************************
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Every loader creation is counted, including restarts made from within processCursor, so
        // the progress bar stays on until the whole chain has been processed.
        runningLoaderCounter++;

        // Cleared because a new load is running; it is set again only when the counter returns to
        // zero.
        allDataLoaded = false;
        logger.d("onCreateLoader");

        CursorLoader cursorLoader = null;
        String startDateString = null;
        String endDateString = null;
        long startDateMS;
        long endDateMS;

        // set the date span for the calendar list
        Calendar interval = new GregorianCalendar();
        interval.setFirstDayOfWeek(Calendar.MONDAY);
        // The span starts at actualDate as stored, which is the start of a day when it came from
        // onCreate.
        interval.setTime(actualDate);
        startDateMS = interval.getTimeInMillis();
        startDateString = DateConverter.getStringFromCalendar(interval);
        logger.d("Start date string: " + startDateString + " ms:" + startDateMS);

        // The span ends at the end of the last displayed day: for a Monday start and 7 days,
        // endOfDay(Monday) plus 6 days is the end of Sunday.
        interval.setTime(DateConverter.endOfDay(actualDate));
        interval.add(Calendar.DAY_OF_YEAR, displayed_days - 1);
        endDateMS = interval.getTimeInMillis();
        endDateString = DateConverter.getStringFromCalendar(interval);
        logger.d("End date string: " + endDateString + " ms:" + endDateMS);

        String team_filter;
        // Queries are scoped by team filter. That is the participant at the current counter when
        // calendars are overlaid, and otherwise the signed-in user's GGUID.
        if ((selectedParticipants != null) && selectedParticipants.get(selectedParticipantsCounter) != null) {
            team_filter = selectedParticipants.get(selectedParticipantsCounter).getGguid();
        } else {
            team_filter = controller.getUserProfile().getGGUID();
        }

        switch (id) {
        // calendar view
            case 11:
                // Overlap condition: an entry is included when it ends at or after the span start
                // and starts at or before the span end, so entries that began earlier or run past
                // the last day still appear. Timestamps are passed as strings of milliseconds.
                cursorLoader = new CursorLoader(getActivity(), entities.appointment.getContentUri(),
                        APPOINTMENT_SELECT_COLUMNS, Appointment.END_DT.name + " >= ? AND " + Appointment.START_DT.name
                                + " <= ? AND " + Appointment.TEAM_FILTER.name + " = ?", new String[] {
                                Long.valueOf(startDateMS).toString(), Long.valueOf(endDateMS).toString(), team_filter },
                        Appointment.START_DT.name);
                break;
            // calendar list - holiday
            case 9:
                // The same overlap query for holidays, ordered by start.
                cursorLoader = new CursorLoader(getActivity(), entities.holiday.getContentUri(), HOLIDAY_SELECT_COLUMNS,
                        Holiday.END_DT.name + " >= ? AND " + Holiday.START_DT.name + " <= ? AND " + Holiday.TEAM_FILTER.name
                                + " = ?", new String[] { Long.valueOf(startDateMS).toString(),
                                Long.valueOf(endDateMS).toString(), team_filter }, Holiday.START_DT.name);
                break;
            // set the name of the participant
            case 12:
                // Fetches every UGR row, unfiltered, for the participant dialog; processCursor
                // drops the user's own row.
                cursorLoader = new CursorLoader(getActivity(), entities.ugr.getContentUri(), new String[] {
                        Ugr.GGUID.name, Ugr.DISPLAYNAME.name, Ugr.DESCRIPTION.name, Ugr.USERTYPE.name,
                        Ugr.MEMBERS.name }, null, null, null);
                break;
            // phonecall view
            case 69:
                // Phone calls in the span for the same team filter; processCursor only starts this
                // loader for the signed-in user's own calendar.
                cursorLoader = new CursorLoader(getActivity(), entities.phonecallInCalendar.getContentUri(),
                        entities.phonecallInCalendar.getFieldNamesShortWithId(), PhonecallInCalendar.END_DT.name + " >= ? AND "
                                + PhonecallInCalendar.START_DT.name + " <= ? AND " + PhonecallInCalendar.TEAM_FILTER.name
                                + " = ?", new String[] { Long.valueOf(startDateMS).toString(),
                                Long.valueOf(endDateMS).toString(), team_filter }, PhonecallInCalendar.START_DT.name);
                break;
        // get details of the entry: who is there
            case 3:
                // Participant lookup for one entry. The arguments carry the entry GGUID and
                // whether it is a holiday; the holiday flag picks the parent URI and comes back as
                // a constant IS_HOLIDAY column, so the result handler knows the object type.
                String appointmentGGUID = args.getString(Appointment.GGUID.name);
                boolean is_holiday = args.getBoolean(IS_HOLIDAY);
                Uri appointmentURI = Uri.withAppendedPath(is_holiday ? entities.holiday.getContentUri()
                        : entities.appointment.getContentUri(), appointmentGGUID);
                Uri participantURI = Uri.withAppendedPath(appointmentURI, entities.participant.getDataObjectType());
                cursorLoader = new CursorLoader(getActivity(), participantURI, new String[] { Participant.PARENTGGUID.name,
                        Participant.GGUID.name, (is_holiday ? "1" : "0") + " AS " + IS_HOLIDAY },
                        Participant.PARENTGGUID.name + " = ?", new String[] { appointmentGGUID }, null);
                break;
        }
        // Stays null for any id not listed in the switch.
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        handleLoadFinished(loader, cursor);
    }

    @Override
    protected void processCursor(int loaderID, Cursor cursor) {
        String team_filter = null;

        try {
            // For the participant lookup, the listed error codes are dropped without flagging a
            // connection error. Any other null or failed cursor sets the connection error and
            // stops processing.
            if (cursor == null || checkError(cursor)) {
                logger.e("onLoadFinished() - cursor is null or error occured!");
                // these errors of the participant check are ignored
                if (loaderID == 3 && (getErrorCode(cursor).equals("unknown") || getErrorCode(cursor).equals("not-found")
                        || getErrorCode(cursor).equals("access-denied"))) {
                    return;
                }
                setConnectionError(true);
                return;
            } else {
                setConnectionError(false);
            }

            logger.d("onLoadFinished Id:" + loaderID + " cursor row count:" + cursor.getCount() + " thread:"
                    + Thread.currentThread().getName());
            logCursorData(cursor);

            // Blocks are cleared only before the first participant's appointments, so later
            // participants' results merge into what is already shown.
            if ((selectedParticipantsCounter == 0)
                    && ((loaderID == 11) || (loaderID == 106))) {
                appointments.removeAllBlocks();
                allDayAppointments.removeAllBlocks();
            }

            if (cursor.moveToFirst()) {
                switch (loaderID) {
                // calendar view
                    case 11:
                    case 106: {
                        logger.d("CALENDAR_LIST cursor row count:" + cursor.getCount());

                        Calendar interval = new GregorianCalendar();
                        interval.setFirstDayOfWeek(Calendar.MONDAY);

                        String appointmentGGUID;
                        String appointmentName;
                        String appointmentLocation;

                        String startTimeString;
                        String endTimeString;

                        long startTimeLong = 0;
                        long endTimeLong = 0;
                        int startColumn = 0;
                        int endColumn = 0;
                        int firstColumn = 0;

                        boolean wholeDay = false;
                        boolean multiDay = false;
                        boolean casAway = false;
                        boolean holiday = false;
                        boolean confidential = false;
                        boolean personally = false;

                        String wholeDayString;
                        String casAwayString;

                        int foreignEditPermission = 0;

                        BlockView newBlock;
                        // Each row either merges into a timed block that has the same GGUID or
                        // becomes a new block.
                        do {
                            appointmentGGUID = CursorUtility.getString(cursor, Appointment.GGUID.name);

                            // Merged blocks collect the team filter of every participant they
                            // appear for, and fadeOutAppointments later walks through these
                            // filters.
                            team_filter = CursorUtility.getString(cursor, Appointment.TEAM_FILTER.name);

                            // merge with an already shown block of another participant
                            boolean isEquals = false;
                            for (int i = 0; i < appointments.getChildCount(); i++) {
                                if (appointments.getChildAt(i) instanceof BlockView) {
                                    // this is the equals - check the users differences
                                    if (((BlockView) appointments.getChildAt(i)).getBlockId().equals(appointmentGGUID)) {
                                        isEquals = true;
                                        ((BlockView) appointments.getChildAt(i)).setTeamFilter(team_filter);
                                        if (((BlockView) appointments.getChildAt(i)).getAppointmentType() != AppointmentType.WITH_OTHERS) {
                                            ((BlockView) appointments.getChildAt(i))
                                                    .setAppointmentType(AppointmentType.WITH_OTHERS);
                                            ((BlockView) appointments.getChildAt(i)).applyColorScheme();
                                        }
                                    }
                                }
                            }

                            if (!isEquals) {

                                appointmentName = CursorUtility.getString(cursor, Appointment.KEYWORD.name);
                                appointmentLocation = CursorUtility.getString(cursor, Appointment.GISDESCRIPTION.name);

                                startTimeString = CursorUtility.getString(cursor, Appointment.START_DT.name);
                                endTimeString = CursorUtility.getString(cursor, Appointment.END_DT.name);

                                wholeDayString = CursorUtility.getString(cursor, Appointment.WHOLEDAY.name);
                                // Any value other than a case-insensitive "true", null included,
                                // counts as false.
                                wholeDay = wholeDayString != null && wholeDayString.equalsIgnoreCase("true");
                                casAwayString = CursorUtility.getString(cursor, Appointment.CASAWAY.name);
                                casAway = casAwayString != null && casAwayString.equalsIgnoreCase("true");

                                // Drives the confidential and personal flags set below.
                                foreignEditPermission = CursorUtility.getInt(cursor, Appointment.FOREIGNEDITPERMISSION.name);

                                // A row that is not shown yet needs both timestamps to become a
                                // block.
                                if (Utility.isNotEmpty(startTimeString) && Utility.isNotEmpty(endTimeString)) {
                                    startTimeLong = Long.parseLong(startTimeString);
                                    endTimeLong = Long.parseLong(endTimeString);

                                    interval.setTimeInMillis(startTimeLong);
                                    // Monday-based weekday of the start, as in onCreateView: a
                                    // Wednesday (DAY_OF_WEEK 4) becomes 2.
                                    startColumn = interval.get(Calendar.DAY_OF_WEEK) - 2;
                                    if (startColumn < 0)
                                        startColumn += 7;

                                    interval.setTimeInMillis(endTimeLong);
                                    endColumn = interval.get(Calendar.DAY_OF_WEEK) - 2;
                                    if (endColumn < 0)
                                        endColumn += 7;

                                    // The page's first weekday is recomputed from actualDate for
                                    // every row.
                                    interval.setTimeInMillis(actualDate.getTime());
                                    firstColumn = interval.get(Calendar.DAY_OF_WEEK) - 2;
                                    if (firstColumn < 0)
                                        firstColumn += 7;

                                    // Shifts the columns so that the page's first day is column 0,
                                    // wrapping around the week. With a Wednesday first day (2), a
                                    // Friday start (4) becomes 2 and a Monday end (0) becomes -2 +
                                    // 7 = 5.
                                    startColumn -= firstColumn;
                                    endColumn -= firstColumn;
                                    if (startColumn < 0)
                                        startColumn += 7;
                                    if (endColumn < 0)
                                        endColumn += 7;

                                    // An entry counts as multi-day when it ends on another weekday
                                    // or lasts more than 24 hours. Monday 23:00 to Tuesday 01:00
                                    // differs in column. Monday 09:00 to the next Monday 10:00 has
                                    // equal columns but exceeds 24 hours.
                                    multiDay = (startColumn != endColumn || endTimeLong - startTimeLong > ONE_DAY_IN_MILLIS);
                                    holiday = false;
                                    // Permission 0 makes the block confidential and -1 makes it
                                    // personal; for such blocks onClick checks view rights before
                                    // opening them.
                                    confidential = foreignEditPermission == 0;
                                    personally = foreignEditPermission == -1;

                                    // create new block
                                    newBlock = new BlockView(getActivity());

                                    newBlock.setWholeDay(wholeDay);
                                    newBlock.setMultiDay(multiDay);
                                    newBlock.setCasAway(casAway);
                                    newBlock.setHoliday(holiday);
                                    newBlock.setConfidential(confidential);
                                    newBlock.setPersonally(personally);
                                    newBlock.setAppointmentId(appointmentGGUID);
                                    newBlock.setObjectType(ObjectType.objectTypeAppointment);
                                    newBlock.setTitle(appointmentName);
                                    newBlock.setLocation(appointmentLocation);
                                    newBlock.setStartTime(startTimeLong);
                                    newBlock.setEndTime(endTimeLong);
                                    newBlock.setColumn(startColumn);
                                    newBlock.setTeamFilter(team_filter);

                                    // On tablets blocks take the current participant's color type;
                                    // on phones they always take the own-calendar type.
                                    newBlock.setAppointmentType(getAppointmentType());

                                    newBlock.populate();
                                    newBlock.setOnClickListener(this);

                                    // add new block to layout
                                    if (wholeDay || multiDay) {
                                        // add new block to layout
                                        boolean isEqualsAllDay = false;
                                        for (int i = 0; i < allDayAppointments.getChildCount(); i++) {
                                            if (allDayAppointments.getChildAt(i) instanceof BlockView) {
                                                // this is the equals - check the users differences
                                                if (((BlockView) allDayAppointments.getChildAt(i)).getBlockId().equals(
                                                        newBlock.getBlockId())) {
                                                    isEqualsAllDay = true;
                                                    ((BlockView) allDayAppointments.getChildAt(i))
                                                            .setTeamFilter(team_filter);
                                                    if (((BlockView) allDayAppointments.getChildAt(i)).getAppointmentType() != AppointmentType.WITH_OTHERS) {
                                                        ((BlockView) allDayAppointments.getChildAt(i))
                                                                .setAppointmentType(AppointmentType.WITH_OTHERS);
                                                        ((BlockView) allDayAppointments.getChildAt(i)).applyColorScheme();
                                                    }
                                                }
                                            }
                                        }

                                        if (!isEqualsAllDay) {
                                            // Only a GGUID not yet in the strip adds a block; a
                                            // match has already merged its team filter.
                                            allDayAppointments.addBlock(newBlock);
                                        }

                                    } else {
                                        // add new block to layout
                                        // we dont need to check if is equals because its never will be!
                                        appointments.addBlock(newBlock);
                                    }

                                }
                            }

                        } while (cursor.moveToNext());

                        // Holidays follow appointments in the chain only when the product supports
                        // them. restartLoader, unlike initLoader, always runs a fresh query for
                        // the current participant and span.
                        if (Product.HAS_HOLIDAY) {
                            // Now loop holidays
                            if (loaderID == 106) {
                                getLoaderManager().restartLoader(104, null, this);
                            } else if (loaderID == 11) {
                                getLoaderManager().restartLoader(9, null, this);
                            }
                        }

                        // Recomputed because team_filter now holds the last row's value.
                        if ((selectedParticipants != null) && (selectedParticipants.get(selectedParticipantsCounter) != null)) {
                            team_filter = selectedParticipants.get(selectedParticipantsCounter).getGguid();
                        } else {
                            team_filter = controller.getUserProfile().getGGUID();
                        }

                        // Phone calls are only added to the signed-in user's own calendar, and
                        // only when the per-user setting is on.
                        Preferences pref = Preferences.getInstance(context);
                        if (((Boolean) pref.getPreference(
                                Login.getUniquePrefKey("SETTING_SHOW_PHONE_CALLS_IN_CALENDAR"), false))
                                && team_filter.equals(controller.getUserProfile().getGGUID())) {
                            if (loaderID == 106) {
                                getLoaderManager().restartLoader(70, null, this);
                            } else if (loaderID == 11) {
                                getLoaderManager().restartLoader(69, null, this);
                            }
                        }
                        // Updates the collapsed-label count after blocks were added.
                        refreshAllDayVisible();

                        break;
                    }
                    // get details of the entry: who is there - even for appointments, not only holidays!
                    case 3:
                        // Collects the entry's participants. The query filters on one parent
                        // GGUID, so the GGUID and holiday flag taken from the last row apply to
                        // the whole cursor.
                        if (cursor != null && cursor.moveToFirst()) {
                                HashSet<String> participants = new HashSet<String>();
                            String appointmentGGUID;
                            boolean is_holiday;
                            do {
                                    appointmentGGUID = CursorUtility.getString(cursor, Participant.PARENTGGUID.name);
                                is_holiday = CursorUtility.getInt(cursor, IS_HOLIDAY, 0) == 1;
                                String gguid = CursorUtility.getString(cursor, Participant.GGUID.name);
                                participants.add(gguid);
                            } while (cursor.moveToNext());
                            // Only a participant of the entry may see its details. The answer is
                            // cached for onClick and, when access is allowed, the details layer
                            // opens at once with the times remembered in onClick.
                            if (appointmentGGUID != null) {
                            if (!participants.contains(controller.getUserProfile().getGGUID())) {
                                hasViewDetailsRight.put(appointmentGGUID, false);
                            } else {
                                hasViewDetailsRight.put(appointmentGGUID, true);
                                TabController tabController = getParentTabController();
                                ObjectType gwObjectType;
                                if (is_holiday) {
                                    gwObjectType = ObjectType.objectTypeHoliday;
                                } else {
                                    gwObjectType = ObjectType.objectTypeAppointment;
                                }
                                    // Uses the current participant's GGUID as the user context, or
                                    // the user's own GGUID when no participants are overlaid.
                                    openObjectOnNewLayer(tabController, actualDate, appointmentGGUID,
                                            selectedParticipants == null ? controller
                                                    .getUserProfile().getGGUID() : selectedParticipants
                                        .get(selectedParticipantsCounter).getGguid(), is_holiday, selectedStartDate,
                                        selectedEndDate, gwObjectType);
                                }
                            } else {
                                hasViewDetailsRight.put(appointmentGGUID, false);
                            }
                        }
                        // Removes the lookup loader once it is handled, so its result is not
                        // delivered again when the fragment restarts.
                        getLoaderManager().destroyLoader(loaderID);
                        break;
                    // holiday
                    case 9:
                    case 104: {
                        // The progress bar is looked up lazily from the current view.
                        if (progressbar == null) {
                            progressbar = (ProgressBar) view.findViewById(R.id.progressMiddle);
                        }
                        progressbar.setVisibility(View.GONE);

                        // Holidays are the last step of the regular chain, so the middle progress
                        // bar is hidden here.
                        logger.d("HOLIDAY cursor row count:" + cursor.getCount());

                            String holidayName;
                            String holidayGGUID;
                            String startTimeString;
                            String endTimeString;
                            long startTimeLong;
                            long endTimeLong;
                        BlockView newBlock;
                        String castWPermissionStatus;

                        do {

                            holidayName = CursorUtility.getString(cursor, Holiday.KEYWORD.name);
                            holidayGGUID = CursorUtility.getString(cursor, Holiday.GGUID.name);
                                startTimeString = CursorUtility.getString(cursor, Holiday.START_DT.name);
                                endTimeString = CursorUtility.getString(cursor, Holiday.END_DT.name);

                            team_filter = CursorUtility.getString(cursor, Appointment.TEAM_FILTER.name);

                            castWPermissionStatus = CursorUtility.getString(cursor, Holiday.CASTWPERMISSIONSTATUS.name);

                            // A row without both timestamps adds nothing.
                            if (Utility.isNotEmpty(startTimeString) && Utility.isNotEmpty(endTimeString)) {
                                startTimeLong = Long.parseLong(startTimeString);
                                endTimeLong = Long.parseLong(endTimeString);

                                // create new block
                                newBlock = new BlockView(getActivity());

                                newBlock.setHoliday(true);
                                // Approval is true only for the status string "2". The result of
                                // formatCastWPermissionStatus is appended to the title.
                                newBlock.setApproved("2".equals(castWPermissionStatus));
                                newBlock.setAppointmentId(holidayGGUID);

                                newBlock.setObjectType(ObjectType.objectTypeHoliday);
                                newBlock.setTitle(holidayName
                                        + Utility.formatCastWPermissionStatus(castWPermissionStatus, false));
                                newBlock.setLocation(null);
                                newBlock.setStartTime(startTimeLong);
                                newBlock.setEndTime(endTimeLong);
                                // Holiday blocks always sit in column 0 of the all-day strip.
                                newBlock.setColumn(0);
                                newBlock.setTeamFilter(team_filter);

                                newBlock.setAppointmentType(getAppointmentType());

                                newBlock.populate();
                                newBlock.setOnClickListener(this);

                                // add new block to layout
                                boolean isEquals = false;
                                // Same GGUID merge as for all-day appointments: a holiday already
                                // shown for another participant gains this team filter and becomes
                                // WITH_OTHERS.
                                for (int i = 0; i < allDayAppointments.getChildCount(); i++) {
                                    if (allDayAppointments.getChildAt(i) instanceof BlockView) {
                                        // this is the equals - check the users differences
                                        if (((BlockView) allDayAppointments.getChildAt(i)).getBlockId().equals(newBlock.getBlockId())) {
                                            isEquals = true;
                                            ((BlockView) allDayAppointments.getChildAt(i)).setTeamFilter(team_filter);
                                            if (((BlockView) allDayAppointments.getChildAt(i)).getAppointmentType()!=AppointmentType.WITH_OTHERS){
                                                ((BlockView) allDayAppointments.getChildAt(i)).setAppointmentType(AppointmentType.WITH_OTHERS);
                                                ((BlockView) allDayAppointments.getChildAt(i)).applyColorScheme();
                                            }
                                        }
                                    }
                                }

                                if (!isEquals) {
                                    allDayAppointments.addBlock(newBlock);
                                }
                            }
                        } while (cursor.moveToNext());
                        // Updates the collapsed-label count after the holidays were added.
                        refreshAllDayVisible();

                        break;
                    }
                    // participants dialog
                    case 12:
                        // Runs only while displayParticipantsDialog is set, and clears it first so
                        // that a redelivered cursor does not show the dialog twice.
                        if (displayParticipantsDialog) {
                            displayParticipantsDialog = false;
                            ArrayList<ParticipantData> participants = new ArrayList<ParticipantData>();
                            String self_gguid = controller.getUserProfile().getGGUID();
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
                            // Message 10 builds and shows the dialog on the UI thread through the
                            // handler.
                            messageToUIThread(handler, 10, participants);
                        }
                        break;
                    // phonecall
                    case 69:
                    case 70:
                        if (progressbar == null) {
                            progressbar = (ProgressBar) view.findViewById(R.id.progressMiddle);
                        }
                        progressbar.setVisibility(View.GONE);

                        logger.d("PHONECALL cursor row count:" + cursor.getCount());

                        // Each phone call row becomes its own block; phone calls are not merged by
                        // GGUID.
                        do {
                            processPhonecallRow(cursor);
                        } while (cursor.moveToNext());
                        refreshAllDayVisible();

                        break;
                }

            }
            // maybe there was no appointment matching the criteria, hence loaders are not run!
            else {
                // An empty appointment cursor must still move the chain on. Otherwise holidays,
                // phone calls and the next participant would never load.
                if (Product.HAS_HOLIDAY) {
                    if (loaderID == 106) {
                        getLoaderManager().restartLoader(104, null, this);
                    } else if (loaderID == 11) {
                        getLoaderManager().restartLoader(9, null, this);
                    }
                }
                if ((selectedParticipants != null) && (selectedParticipants.get(selectedParticipantsCounter) != null)) {
                    team_filter = selectedParticipants.get(selectedParticipantsCounter).getGguid();
                } else {
                    team_filter = controller.getUserProfile().getGGUID();
                }

                Preferences pref = Preferences.getInstance(context);
                if (((Boolean) pref.getPreference(
                        Login.getUniquePrefKey("SETTING_SHOW_PHONE_CALLS_IN_CALENDAR"), false))
                        && team_filter.equals(controller.getUserProfile().getGGUID())) {
                    if (loaderID == 106) {
                        // As in the non-empty case, phone calls use restartLoader, so
                        // onCreateLoader always runs and the counter is incremented.
                        getLoaderManager().restartLoader(70, null, this);
                    } else if (loaderID == 11) {
                        getLoaderManager().restartLoader(69, null, this);
                    }
                }
            }

            // load the calendar of the next selected participant
            if (Product.HAS_HOLIDAY ? loaderID == 9 : loaderID == 11) {
                if (selectedParticipants != null && selectedParticipantsCounter < selectedParticipants.size() - 1) {
                    selectedParticipantsCounter++;
                    getLoaderManager().restartLoader(11, null, this);
                }
            }

            // Puts the grid back at its initial scroll offset after every result.
            scroll.scrollTo(0, scrollY);
        } finally {
            // Loaders restarted earlier in this call have already run onCreateLoader and raised
            // the counter, so it only reaches zero after the last chained result.
            runningLoaderCounter--;
            if (runningLoaderCounter == 0) {
                setLoaderWithDarkenerOn(false, false);
                allDataLoaded = true;
            }
        }
    }

    /**
     * Builds one phone call block with the same Monday-based column maths as for appointments. A
     * row with an empty start produces no block. Multi-day calls go to the all-day strip, all
     * others to the grid.
     */
    private void processPhonecallRow(Cursor cursor) {
        String phonecallName;
        String phonecallGGUID;
        String startTimeString;
        String endTimeString;
        long startTimeLong;
        long endTimeLong;
        int startColumn;
        Calendar interval;
        int firstColumn;
        int endColumn;
        boolean multiDay;
        BlockView newBlock;

        phonecallName = CursorUtility.getString(cursor, PhonecallInCalendar.KEYWORD.name);
        phonecallGGUID = CursorUtility.getString(cursor, PhonecallInCalendar.GGUID.name);
        startTimeString = CursorUtility.getString(cursor, PhonecallInCalendar.START_DT.name);
        endTimeString = CursorUtility.getString(cursor, PhonecallInCalendar.END_DT.name);

        if (!Utility.isEmpty(startTimeString)) {
            startTimeLong = Long.parseLong(startTimeString);
            endTimeLong = Long.parseLong(endTimeString);

            interval = new GregorianCalendar();
            interval.setFirstDayOfWeek(Calendar.MONDAY);

            interval.setTimeInMillis(startTimeLong);
            // Calendar.MONDAY = 2, 0 based
            startColumn = interval.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY;
            if (startColumn < 0)
                startColumn += 7;

            interval.setTimeInMillis(endTimeLong);
            endColumn = interval.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY;
            if (endColumn < 0)
                endColumn += 7;

            interval.setTimeInMillis(actualDate.getTime());
            firstColumn = interval.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY;
            if (firstColumn < 0)
                firstColumn += 7;

            startColumn -= firstColumn;
            endColumn -= firstColumn;
            if (startColumn < 0)
                startColumn += 7;
            if (endColumn < 0)
                endColumn += 7;
            // A call that ends on another weekday or lasts more than 24 hours goes to the all-day
            // strip.
            multiDay = (startColumn != endColumn || endTimeLong - startTimeLong > ONE_DAY_IN_MILLIS);

            // create new block
            newBlock = new BlockView(getActivity());

            newBlock.setHoliday(false);
            newBlock.setMultiDay(multiDay);
            newBlock.setColumn(startColumn);
            newBlock.setAppointmentId(phonecallGGUID);
            newBlock.setObjectType(ObjectType.objectTypePhonecall);
            newBlock.setTitle(phonecallName);
            newBlock.setLocation(null);
            newBlock.setStartTime(startTimeLong);
            newBlock.setEndTime(endTimeLong);
            // Phone calls always carry the signed-in user's GGUID as team filter and the
            // PHONE_CALL type, so fadeOutAppointments treats them as the user's own.
            newBlock.setTeamFilter(controller.getUserProfile().getGGUID());

            newBlock.setAppointmentType(AppointmentType.PHONE_CALL);

            newBlock.populate();
            newBlock.setOnClickListener(this);

            // add new block to layout
            if (multiDay) {
                allDayAppointments.addBlock(newBlock);
            } else {
                appointments.addBlock(newBlock);
            }
        }
    }

    /**
     * On tablets, the color type of the participant that is loading now; phones always use
     * ONLY_ME, as does the user's own calendar.
     */
    private BlockView.AppointmentType getAppointmentType() {
        BlockView.AppointmentType type;
        if (selectedParticipants != null && !isPhone) {
            type = selectedParticipants.get(selectedParticipantsCounter).getColorType();
        } else {
            type = AppointmentType.ONLY_ME;
        }
        return type;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        logger.d("onLoaderReset");
    }

    // **************************************
    // ********** CALENDAR METHODS **********
    // **************************************

    public void setDate(Date date) {
        // Stores the page date and updates the headers: each DayHeaderView gets the next day's
        // label and the today marker, and any other header child gets the year and abbreviated
        // month. It also gives the all-day strip the page's start of day.
        this.actualDate = date;
        Date today = new Date();
        int todayColumn = -1;
        DayHeaderView c;

        Calendar cal = new GregorianCalendar();

        long today_milis = today.getTime();
        long date_milis = date.getTime();
        // Today is marked only when it falls in the displayed span. With a date of Monday 00:00
        // and today Tuesday 10:00, 34 h / 24 h = 1, plus 1 gives 2, which is compared with the
        // header child index below. Otherwise todayColumn stays -1 and no header matches.
        if ((date_milis <= today_milis) && (today_milis <= ONE_DAY_IN_MILLIS * displayed_days + date_milis)) {
            todayColumn = (int) ((today_milis - date_milis) / ONE_DAY_IN_MILLIS) + 1;
            appointments.setTodayColumn(todayColumn);
        }

        cal.setTime(date);
        int childCount = daysHeader.getChildCount();
        allDayAppointments.setStartMillis(DateConverter.startOfDay(actualDate).getTime());

        for (int i = 0; i < childCount; i++) {
            View child = daysHeader.getChildAt(i);

            if (child instanceof DayHeaderView) {
                c = (DayHeaderView) child;
                c.setDayOfMonth(dayHeaderDateFormat.format(cal.getTime()));
                // Advanced after the label is set, so successive DayHeaderViews show consecutive
                // days.
                cal.add(Calendar.DAY_OF_YEAR, 1);
                if (i == todayColumn) {
                    c.setTodayHeader(true);
                } else {
                    c.setTodayHeader(false);
                }
            } else {
                ((TextView) child).setText(cal.get(Calendar.YEAR) + " "
                        + XRMDateFormatter.getDate("MMM", date));
            }
        }
        logger.d("set date: " + DateFormat.getDateInstance().format(date));

    }

    @Override
    public void setActive(boolean active) {
        super.setActive(active);
        // Re-enables double tap each time the fragment becomes active, undoing the one-time
        // disable in onDoubleTap.
        if (doubleTapListener != null) {
            doubleTapListener.doubleTapEnabled  = true;
        }
        // toggle the visibility so the allday layout is laid out again
        if (isPhone && active && allDayAppointments != null && allDayVisible) {
            allDayAppointments.setVisibility(View.GONE);
            allDayAppointments.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Week number with Monday as the first day; the minimal days in the first week still come from
     * the default locale.
     */
    private int getWeekOfYear(Date date) {
        Calendar cal = new GregorianCalendar();
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        cal.setTime(date);
        // we need to adjust sunday, as it belongs to the previous week number
        if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            cal.add(Calendar.DAY_OF_YEAR, -1);
        }
        return cal.get(Calendar.WEEK_OF_YEAR);
    }

    @Override
    public void onOkParticipantDialog(ArrayList<ParticipantData> selected, int position) {
        TabController tc = getParentTabController();
        boolean iAmParticipant = false;
        // No selection, or only the user, means the own calendar. On tablets this is requested
        // only when participants were overlaid, with null lists and the my_calendar title. Phones
        // do nothing in this case.
        if (selected == null || selected.isEmpty() || selected.size() == 1 && amIThisParticipant(selected.get(0))) {
            if (!isPhone) {
                if ((tc != null) && (selectedParticipants != null)) {
                    ArrayList<ParticipantData> participants = new ArrayList<ParticipantData>();
                    // currentUserParticipantData comes from the handler's last dialog setup and is
                    // reset to ONLY_ME coloring.
                    currentUserParticipantData.setColorType(AppointmentType.ONLY_ME);
                    currentUserParticipantData.setInitColorType(AppointmentType.ONLY_ME);
                    participants.add(currentUserParticipantData);
                    // getActualTime keeps the new fragment on this page's date.
                    tc.requestCalendarFragmentChange(getActualTime(), null, null, getString(R.string.my_calendar),
                            displayed_days);
                }
            }
        } else {
            if (tc != null) {
                StringBuilder strBuilder = new StringBuilder();
                boolean firstIteration = true;
                ParticipantData userParticipantData = controller.getUserProfile().getUserAsParticipantData();
                // Moves the user's own entry, matched by ParticipantData equality, to the end so
                // that the title ends with the my_calendar text.
                if (selected.contains(userParticipantData) && selected.size() != 1) {
                    ParticipantData userParticipantData1 = selected.get(selected.indexOf(userParticipantData));
                    selected.remove(userParticipantData1);
                    selected.add(userParticipantData1);

                }
                // On phones each heading replaces the layer name, so the last selected one wins.
                // On tablets the title is the calendar string and ": ", then each other heading
                // followed by ", ", with the user's text last. For example, [H1, Me, H2] is
                // reordered to [H1, H2, Me] and gives "…: H1, H2, " followed by my_calendar.
                for (ParticipantData p : selected) {
                    if (isPhone) {
                        getLayer().setLayerName(p.getHeading());
                    } else {
                        if (amIThisParticipant(p)) {
                            strBuilder.append(getString(R.string.my_calendar));
                            iAmParticipant = true;
                        } else {
                            if (firstIteration && !isPhone) {
                                strBuilder.append(resources.getString(R.string.calendar) + ": ");
                                firstIteration = false;
                            }
                            strBuilder.append(p.getHeading() + ", ");
                        }
                    }
                }
                // Without the user, the trailing ", " is cut, so "…: H1, H2, " becomes "…: H1,
                // H2". On phones the builder stays empty and nothing is cut.
                if (!isPhone && !iAmParticipant) {
                    int strBuilderLength = strBuilder.toString().length();
                    strBuilder.delete(strBuilderLength - 2, strBuilderLength);
                }
                // Passes the reordered selection as the new overlay list.
                tc.requestCalendarFragmentChange(getActualTime(), allParticipants, selected, strBuilder.toString(),
                        displayed_days);
            }
        }
    }

    /**
     * Compares only the GGUID with the signed-in user's, not the whole ParticipantData.
     */
    protected boolean amIThisParticipant(ParticipantData p) {
        if (p.getGguid().equals(controller.getUserProfile().getGGUID())) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * With forceDarkener, the base class indicator is used. Otherwise only the page's own progress
     * bar changes, and hiding it also switches the base indicator off so that both end in the same
     * state.
     */
    protected void setLoaderWithDarkenerOn(boolean on, boolean forceDarkener) {

        if (forceDarkener) {
            super.setLoaderWithDarkenerOn(on);
        } else {
            if (progressbar == null) {
                progressbar = (ProgressBar) view.findViewById(R.id.progressMiddle);
            }
            if (on) {
                progressbar.setVisibility(View.VISIBLE);
            } else {
                progressbar.setVisibility(View.GONE);
                // don't forget to keep activity indicator correctly
                super.setLoaderWithDarkenerOn(false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The body runs only when getEventLock(2) returns true, and the lock is freed only in that
        // case.
        if (controller.getEventLock(2)) {
            if (active) {
                logger.d("onClick view: " + v);

                TabController tabController = getParentTabController();
                // A tap on a block opens details only when the top layer's left panel is the
                // calendar pager.
                if ((tabController != null) && (v instanceof BlockView)) {
            BlockView block = (BlockView)v;
            // The block id is the entry GGUID set through setAppointmentId in processCursor.
            String selectedGGUID = block.getBlockId();
            boolean is_holiday = block.isHoliday();
            logger.d("sUG: " + selectedUserGGUID);

                    // now open the new page, only from the calendar pager on the top layer
                    FragmentBase fragment = tabController.getTopLayer().getLeftPanel();
                    if (fragment instanceof CalendarPagerFragment) {
                        boolean has_right = true; // this is usually true, except in case of block with confidential or
                                                  // personal flag set
                if (block.isConfidential() || block.isPersonally()) {
                    logger.w("isConfidential():" + block.isConfidential() + "   isPersonally():"
                                    + block.isPersonally());
                            if (hasViewDetailsRight.containsKey(selectedGGUID)) {
                        has_right = hasViewDetailsRight.get(selectedGGUID);
                                logger.w("hasViewDetailsRight.get(selectedGGUID):"
                                        + String.valueOf(hasViewDetailsRight.get(selectedGGUID)));
                            } else {
                        // no info about the user rights yet, load the participants of the entry to check them
                        Bundle bundle = new Bundle();
                        bundle.putString(Appointment.GGUID.name, selectedGGUID);
                        bundle.putBoolean(IS_HOLIDAY, is_holiday);
                        // Remembered for processCursor, which opens the details with these times
                        // once the lookup allows it.
                        selectedStartDate = block.getStartTime();
                        selectedEndDate = block.getEndTime();
                        getLoaderManager().restartLoader(3, bundle, this);
                        has_right = false;
                    }
                }

                        // now we may or may not access the details
                if (has_right) {
                            CalendarPagerFragment pager = (CalendarPagerFragment) tabController.getTopLayer()
                                    .getLeftPanel();
                            // check if there is selected participants
                            if (pager.getSelectedParticipants() != null) {
                                // get the current selected one by the counter
                                selectedUserGGUID = pager.getSelectedParticipants().get(selectedParticipantsCounter)
                                        .getGguid();
                                logger.d("left fragment sUG: " + selectedUserGGUID);
                    }
                            // The block's own object type picks the appointment, holiday or phone
                            // call details.
                            openObjectOnNewLayer(tabController, actualDate, selectedGGUID, selectedUserGGUID, is_holiday,
                                    block.getStartTime(), block.getEndTime(), block.getObjectType());
                        }
                    } else {
                        logger.e("ERROR - CalendarFragment onClick() - top left fragment is not instance of CalendarPagerFragment!");
                    }
                } else if ((tabController != null) && (getLayer() != null)) {
                    FragmentBase fragment = getLayer().getLeftPanel();
                    if ((fragment != null) && (fragment instanceof CalendarPagerFragment)) {
                        if (v == allDayAppointments) {
                            ((CalendarPagerFragment) fragment).setAllDayVisible(false);
                        } else if (v == allDayClosed) {
                            ((CalendarPagerFragment) fragment).setAllDayVisible(true);
                        }
                    }
                }
            } else {
                logger.w("CalendarFragment onClick() - the fragment is not active!");
            }

            controller.freeEventLock();
        }
    }

    /**
     * Opens a layer for the object type with details, calendar list and dossier fragments built by
     * FragmentFactory; the user GGUID may be null because it goes through optionalGguid.
     */
    private void openObjectOnNewLayer(TabController tabController, Date date, String gguidStr, String userGguidStr,
                                      boolean is_holiday, long startTimestamp, long endTimestamp, ObjectType gwObjectType) {
        Gguid gguid = new Gguid(gguidStr);
        Gguid userGguid = Gguid.optionalGguid(userGguidStr);

        LayerBuilder.aNewLayer(tabController, context)
                .with(gwObjectType)
                .with(FragmentFactory.details(gguid, is_holiday, 1, startTimestamp, endTimestamp))
                .with(FragmentFactory.calendarList(date, gguid, is_holiday, userGguid))
                .with(FragmentFactory.dossier(gguid))
                .build()
                .create()
                .open();
    }

    /**
     * Reloads from initDate, not from the last actualDate. The participant counter is reset so
     * that the first result clears the grid, and the forced darkener uses the base class
     * indicator.
     */
    @Override
    public void refresh() {
        setDate(initDate);
        selectedParticipantsCounter = 0;
        getLoaderManager().restartLoader(11, null, this);
        setLoaderWithDarkenerOn(true, true);

    }

    /**
     * Opens the dialog only when none is pending and the last load has finished. Phones offer the
     * profile's UGR list without the user, tablets the list passed in; both post message 10 to the
     * handler. displayParticipantsDialog is also armed for loader 12.
     */
    public void startTeamCalendar(ArrayList<ParticipantData> participants) {
        if (!isParticipantDialogCalled && allDataLoaded) {
            isParticipantDialogCalled = true;
            displayParticipantsDialog = true;
            if (isPhone) {
                messageToUIThread(handler, 10, controller.getUserProfile()
                        .getUgrListSelfExcluded());
            } else {
                messageToUIThread(handler, 10, participants);
            }
        }

    }

    public ParticipantDialogFragment getParticipantDialog() {
        return participantDialog;
    }

    public Date getActualDate() {
        return actualDate;
    }

    // **************************************
    // ****** OnGestureListener METHODS *****
    // **************************************
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // touches on blocks are not passed to the gesture detector
        if ((!(v instanceof BlockView)) && (mGestureDetector != null))
            return mGestureDetector.onTouchEvent(event);
        else
            return false;
    }

    /**
     * Returning true claims the gesture, so the detector keeps receiving the events it needs to
     * recognize double taps and long presses.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * A long press on empty grid space behaves exactly like a double tap.
     */
    @Override
    public void onLongPress(MotionEvent e) {
        doubleTapListener.onDoubleTap(e);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * Maps a touch to a timestamp: the day column is x past the ruler divided by the integer
     * column width, and the hour comes from getTouchedHour. With width 700, ruler 50 and 7 days, a
     * column is 650 / 7 = 92 pixels, so x = 300 gives (300 - 50) / 92 = 2, the third day. Minutes
     * are dropped.
     */
    private long determineStartTime(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        // Uses the whole fragment width, minus only the ruler width.
        int width = getView().getWidth();
        int rulerWidth = appointments.getRulerWidth();
        int day = (int) (x - rulerWidth) / ((width - appointments.getRulerWidth()) / displayed_days);

        long startTime = DateConverter.startOfDay(actualDate).getTime();
        startTime += ONE_DAY_IN_MILLIS * day;

        int hours = getTouchedHour((int) x, (int) y);
        startTime += ONE_HOUR_IN_MILLIS * hours;

        logger.d("determineStartTime() day:" + day + " hours:" + hours);
        return startTime;
    }

    /**
     * Reverses the grid's uneven hour heights with integer pixel maths. With hourHeight 60, y =
     * 200 is under 240 and gives 200 / 30 = 6. y = 500 gives 8 + 260 / 60 = 12. y = 900 passes 240
     * + 540 and gives 17 + 120 / 30 = 21.
     */
    private int getTouchedHour(int x, int y) {
        int returnValue = 0;
        int hourHeight = appointments.getHourHeight();

        // the first 8 hours are drawn at half the hour height
        if (y > (hourHeight / 2) * 8) {
            int i = y - ((hourHeight / 2) * 8);
            returnValue += 8;

            // the next 9 hours are drawn at the full hour height, the rest at half height
            if (i > hourHeight * 9) {
                i -= hourHeight * 9;
                returnValue += 9;
                returnValue += i / (hourHeight / 2);

            } else {
                returnValue += (int) (i / hourHeight);
            }
        } else {
            // Inside the first eight half-height hours, for example y = 100 with hourHeight 60
            // gives 100 / 30 = 3.
            returnValue += (int) (y / (hourHeight / 2));
        }
        logger.d("tapHours:" + returnValue);
        return returnValue;

    }

    @Override
    public void onCloseAlertDialog() {

    }

    @Override
    protected String getLoaderText() {
        return getString(R.string.loading_data);
    }

    /**
     * This page has no new-entity layer for the base class; asking for one throws Defect.
     */
    @Override
    protected NewEntityLayer getNewEntityLayer(final TabController tabController, LinkItem linkTo) {
        throw new Defect();
    }

    /**
     * Fades the appointments not belonging to the given participant and shadows the ones that do.
     * @param gguid
     *            the gguid of the participant whose appointments should not fade.
     * @param isFadeOut
     *            true to fade out, false to restore the opacity.
     */
    public void fadeOutAppointments(String gguid, boolean isFadeOut) {
        // All alpha animations are collected and then started together at the end.
        ArrayList<Animator> animators = new ArrayList<Animator>();
        int i;

        for (i = 0; i < appointments.getChildCount(); i++) {
            View v = appointments.getChildAt(i);
            if (v instanceof BlockView) {
                boolean teamFilterIsEquals = false;

                for (String s : ((BlockView) v).getTeamFilter()) {
                    if (s.equals(gguid)) {
                        ((BlockView) v).setDrawShadow(true);
                        ((BlockView) v).invalidate();
                        teamFilterIsEquals = true;
                        break;
                    }
                }

                // A block without the participant's GGUID in its team filter animates to half or
                // full opacity; a matching block keeps its opacity and only gains the shadow.
                if (!teamFilterIsEquals) {
                    if (isFadeOut) {
                        ObjectAnimator animator = ObjectAnimator.ofFloat(v, "alpha", 0.5f);
                        animator.setDuration(context.getResources().getInteger(R.integer.animation_duration_short));
                        animators.add(animator);
                    } else {
                        ObjectAnimator animator = ObjectAnimator.ofFloat(v, "alpha", 1f);
                        animator.setDuration(context.getResources().getInteger(R.integer.animation_duration_short));
                        animators.add(animator);
                    }
                }

                // When restoring, every shadow is cleared, including one set just above in the
                // same call, so no block keeps a shadow after a restore call.
                if (!isFadeOut && ((BlockView) v).isDrawShadow()) {
                    ((BlockView) v).setDrawShadow(false);
                    ((BlockView) v).invalidate();
                }
            }
        }

        for (i = 0; i < allDayAppointments.getChildCount(); i++) {
            View v = allDayAppointments.getChildAt(i);
            if (v instanceof BlockView) {
                boolean teamFilterIsEquals = false;

                for (String s : ((BlockView) v).getTeamFilter()) {
                    if (s.equals(gguid)) {
                        ((BlockView) v).setDrawShadow(true);
                        ((BlockView) v).invalidate();
                        teamFilterIsEquals = true;
                        break;
                    }
                }

                // In the all-day strip, a block that does not match also loses its shadow right
                // away, not only when restoring.
                if (!teamFilterIsEquals) {
                    ((BlockView) v).setDrawShadow(false);

                    if (isFadeOut) {
                        ObjectAnimator animator = ObjectAnimator.ofFloat(v, "alpha", 0.5f);
                        animator.setDuration(context.getResources().getInteger(R.integer.animation_duration_short));
                        animators.add(animator);
                    } else {
                        ObjectAnimator animator = ObjectAnimator.ofFloat(v, "alpha", 1f);
                        animator.setDuration(context.getResources().getInteger(R.integer.animation_duration_short));
                        animators.add(animator);
                    }

                }
                if (!isFadeOut && ((BlockView) v).isDrawShadow()) {
                    ((BlockView) v).setDrawShadow(false);
                    ((BlockView) v).invalidate();
                }
            }
        }

        // One AnimatorSet starts every collected fade at once; with no animators nothing visible
        // happens.
        AnimatorSet animSetXY = new AnimatorSet();
        animSetXY.playTogether(animators);
        animSetXY.start();
    }

    @Override
    public int getTabIconResourceId() {
        return R.drawable.app_calendar;
    }

    public int getDisplayedDays() {
        return displayed_days;
    }

    /**
     * Returns the same instant as actualDate; the Monday week start does not change the
     * millisecond value.
     */
    public long getActualTime() {
        Calendar interval = new GregorianCalendar();
        interval.setFirstDayOfWeek(Calendar.MONDAY);
        interval.setTime(actualDate);

        return interval.getTimeInMillis();
    }

    // this method receives startTime in ms, and duration as "1.25" days
    protected long calculateEndTime(long startTime, String duration) {
        // One day is 8.64E07 ms, so "1.25" with a start of 0 gives 108,000,000 ms, which is 30
        // hours. Float.parseFloat throws NumberFormatException for text that is not a number.
        Float d = Float.parseFloat(duration);
        return (long) (startTime + d * 8.64E07);
    }

    /**
     * Opens a new appointment from a double tap on empty grid space, at most once per activation.
     */
    private class MyDoubleTapListener implements GestureDetector.OnDoubleTapListener {
        public boolean doubleTapEnabled = true;

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            // When offline, a tap only shows the no-connection dialog.
            if (isOnline()) {
                logger.d("onDoubleTap, double tap disabled? " + doubleTapEnabled);
                // new appointments are only opened here without an Exchange connect licence
                if (!controller.getUserProfile().isExchangeConnectAppointmentLicensed() && doubleTapEnabled) {
                    // disabled until the fragment is set active again
                    doubleTapEnabled = false;
                    {
                        // determine start time
                        long time = determineStartTime(event);

                        // The open is posted to the handler as message 60 so that it runs on the
                        // UI thread.
                        messageToUIThread(handler, 60, new Long(time));
                    }
                }
            } else {
                showNoConnectionAlertDialog();
            }

            // Always consumes the double tap, even when nothing is opened.
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent event) {
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            return false;
        }

    }

    /**
     * Handles new-appointment and dialog requests on the UI thread, and only while
     * controller.isBrowserRunning() returns true.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (controller.isBrowserRunning()) {
                switch (msg.what) {
                    // open a new appointment
                    case 60:
                        TabController tabController = getParentTabController();
                        long time = (Long) msg.obj;
                        // Passes the overlaid participants, which may be null, and the tapped
                        // timestamp.
                        openNewAppointmentLayer(tabController, context, selectedParticipants, time);
                        break;
                    // show the participants dialog
                    case 10:
                        ArrayList<ParticipantData> participants = (ArrayList<ParticipantData>) msg.obj;
                        // Kept so that onOkParticipantDialog can pass the offered list on.
                        allParticipants = participants;

                        ArrayList<ParticipantData> selected = new ArrayList<ParticipantData>();
                        if (isPhone) {
                            participantDialog = ParticipantDialogFragment.newInstance(2, participants, selected, 0, false,
                                    CalendarFragment.this);
                        } else {
                            participantDialog = ParticipantDialogFragment.newInstance(2, participants, selected, 0, true,
                                    CalendarFragment.this);
                        }
                        // Tablets preselect in the dialog every overlaid participant found by
                        // GGUID in the offered list, in overlay order. When nothing is overlaid,
                        // the user is preselected alone with ONLY_ME coloring.
                        if (!isPhone)
                        {
                            currentUserParticipantData = null;
                            if (participants != null) {
                                UserProfile up = controller.getUserProfile();
                                // The loop does not break, so the last entry with the user's GGUID
                                // wins.
                                for (ParticipantData p : participants) {
                                    if (p.getGguid().equals(up.getGGUID())) {
                                        currentUserParticipantData = p;
                                    }
                                }
                            }

                            if (selectedParticipants != null) {
                                for (ParticipantData participantData : selectedParticipants) {
                                    for (ParticipantData pd : participants) {
                                        if (pd.getGguid().equals(participantData.getGguid())) {
                                            selected.add(pd);
                                            break;
                                        }
                                    }
                                }
                            } else {
                                currentUserParticipantData.setColorType(AppointmentType.ONLY_ME);
                                selected.add(currentUserParticipantData);
                            }
                            participantDialog.setCurrentUser(currentUserParticipantData);
                        }

                        participantDialog.showDialog(controller, fragmentManager);
                        break;
                }
            }
        }
    };

    @Override
    public void onDismissParticipantDialog() {
        // Lets startTeamCalendar open the dialog again.
        isParticipantDialogCalled = false;

    }
}
