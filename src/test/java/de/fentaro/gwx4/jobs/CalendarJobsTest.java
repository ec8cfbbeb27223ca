package de.fentaro.gwx4.jobs;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import de.fentaro.gwx4.Preferences;
import de.fentaro.gwx4.R;
import de.fentaro.gwx4.UserProfile;
import de.fentaro.gwx4.XRMApplication;
import de.fentaro.gwx4.activity.Login;
import de.fentaro.gwx4.core.entity.ParticipantData;
import de.fentaro.gwx4.fragment.CalendarFragment;
import de.fentaro.gwx4.fragment.details.ContactDetailsFragment;
import de.fentaro.gwx4.fragment.dialog.DateTimeSelectorDialogFragment;
import de.fentaro.gwx4.fragment.dialog.ParticipantDialogFragment;
import de.fentaro.gwx4.support.Host;
import de.fentaro.gwx4.support.LoggedInTest;
import de.fentaro.gwx4.support.ScreenTest;
import de.fentaro.gwx4.widget.calendar.BlockView;
import de.fentaro.gwx4.widget.calendar.TimeRulerView;
import de.fentaro.gwx4.widget.calendar.weekly.WeeklyBlocksLayout;

/**
 * Calendar jobs: own and team calendar, opening, creating and editing, participants, leaving and deleting
 * appointments, against the stand-in's sample appointments of 2025-06-16/17.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalendarJobsTest extends LoggedInTest {

	@Test
	public void ownCalendarShowsAppointmentsAtTheirHoursAndMovesWithPickerSwipeAndToday() throws Exception {
		// the setting "show phone calls in the calendar", stored as the Settings screen stores it
		String key = Login.getUniquePrefKey("SETTING_SHOW_PHONE_CALLS_IN_CALENDAR");
		Preferences.getInstance(browser).getPreference(key, false);
		Preferences.getInstance(browser).setPreference(key, true);

		openApp(2);
		pickDate(2025, 5, 16);
		View page = waitForBlock("Kick-off meeting Acme");
		assertTrue(Host.visibleTexts(page).toString(), Host.visibleTexts(page).contains("16.6."));
		WeeklyBlocksLayout layout = (WeeklyBlocksLayout) page.findViewById(R.id.appointments);
		BlockView kickOff = block(layout, "Kick-off meeting Acme");
		int hh = layout.getHourHeight();
		int startTop = TimeRulerView.START_HOUR * hh / 2;
		// 09:00-10:00, 14:00-14:30 and the phone call 10:30-10:45 (the machine's zone is the sample data's UTC)
		assertEquals(startTop + hh, kickOff.getTop());
		assertEquals(startTop + 2 * hh, kickOff.getBottom());
		assertEquals(startTop + 6 * hh, block(layout, "Call with Peter Smith").getTop());
		waitForBlock("Follow-up Peter");
		assertEquals(startTop + 2 * hh + hh / 2, block(layout, "Follow-up Peter").getTop());
		assertEquals(BlockView.AppointmentType.PHONE_CALL, block(layout, "Follow-up Peter").getAppointmentType());

		// swipe to the next day: the whole-day trade fair is in the all-day row, max's support rota is not shown
		pager().setCurrentItem(pager().getCurrentItem() + 1);
		page = waitForBlock("Trade fair");
		assertNotNull(block(page.findViewById(R.id.fullDayAppointments), "Trade fair"));
		assertTrue(Host.visibleTexts(page).contains("17.6."));
		assertNull(block(page, "Support rota"));

		// the holiday on Friday
		pickDate(2025, 5, 20);
		assertNotNull(block(waitForBlock("Vacation").findViewById(R.id.fullDayAppointments), "Vacation"));

		// "today" in the date picker
		Host.idleUntil(() -> false, 700);
		browser.findViewById(R.id.calendar_date_picker_btn).performClick();
		Host.idleUntil(() -> browser.getSupportFragmentManager().findFragmentByTag("weekPicker") != null, 3000);
		View dialog = ((DateTimeSelectorDialogFragment) browser.getSupportFragmentManager().findFragmentByTag("weekPicker"))
				.getDialog().getWindow().getDecorView();
		dialog.findViewById(R.id.btnToday).performClick();
		final String today = new java.text.SimpleDateFormat("d.M.").format(new java.util.Date());
		assertTrue("today is shown", Host.idleUntil(() -> currentDay() != null && Host.visibleTexts(currentDay().getView()).contains(today), 5000));
	}

	@Test
	public void tappingABlockOpensTheAppointmentWithParticipantsAndLinkedContacts() throws Exception {
		openKickOff();
		// the confidential appointment opened after the participant check; its participants: the user and the room
		List<String> rows = listTexts();
		assertTrue(rows.toString(), rows.contains("Kick-off meeting Acme"));
		assertTrue(rows.toString(), rows.contains("Jun 16, 2025 - 9:00 AM") && rows.contains("Jun 16, 2025 - 10:00 AM"));
		int participants = rows.indexOf("Participants");
		assertTrue(rows.toString(), participants > 0 && rows.subList(participants, rows.size()).containsAll(
				java.util.Arrays.asList("Dana Demo", "Meeting room 1")));
		// and the contacts linked to it in the stand-in
		assertTrue("linked contacts", Host.idleUntil(() -> listTexts().contains("Linked contacts"), 5000));
		rows = listTexts();
		int linked = rows.indexOf("Linked contacts");
		String linkedRows = rows.subList(linked, rows.size()).toString();
		assertTrue(linkedRows, linkedRows.contains("Peter Smith") && linkedRows.contains("Acme Tools GmbH"));
	}

	@Test
	public void aTapBeforeTheColleaguesHaveLoadedLeavesLaterTapsWorking() throws Exception {
		openKickOff();
		final String contact = "Peter Smith, Acme Tools GmbH";
		assertTrue("linked contacts", Host.idleUntil(() -> listTexts().contains(contact), 5000));
		// the colleagues, groups and resources load after the login; the first tap comes before them
		UserProfile profile = XRMApplication.getAppUserProfile();
		ArrayList<ParticipantData> loaded = profile.getUgrList();
		profile.setUgrList(null);
		tapButtonRow(contact);
		profile.setUgrList(loaded);
		tapButtonRow(contact);
		assertTrue("the linked contact opens", Host.idleUntil(() -> XRMApplication.getAppNavigationController().getActiveTabController()
				.getTopLayer().getLeftPanel() instanceof ContactDetailsFragment, 10000));
	}

	@Test
	public void teamCalendarShowsAColleaguesAppointmentsAndHisPrivateOneStaysClosed() throws Exception {
		openApp(2);
		pickDate(2025, 5, 16);
		waitForBlock("Kick-off meeting Acme");
		Host.idleUntil(() -> false, 700);
		browser.findViewById(R.id.calendar_team_btn).performClick();
		ParticipantDialogFragment dialog = participantDialog();
		View content = dialog.getDialog().getWindow().getDecorView();
		// the stand-in's users without the user herself; groups; resources
		assertEquals(java.util.Arrays.asList("Max Muster", "Anna Admin"), dialogRows(content));
		content.findViewById(R.id.btn_groups).performClick();
		assertEquals(java.util.Arrays.asList("Sales team"), dialogRows(content));
		content.findViewById(R.id.btn_resources).performClick();
		assertEquals(java.util.Arrays.asList("Meeting room 1", "Projector"), dialogRows(content));
		content.findViewById(R.id.btn_users).performClick();
		dialogRow(content, "Max Muster").performClick();

		// on a phone one colleague is chosen at a time: Max's calendar, his appointments in a colleague's colour
		View page = waitForBlock("Dentist");
		assertNull(block(page, "Kick-off meeting Acme"));
		assertNotNull(block(page, "Support rota") == null ? block(waitForBlock("Dentist"), "Dentist") : null);
		assertTrue(screenShows("Max Muster"));
		// his private appointment does not open for a user who is not its participant
		Host.idleUntil(() -> false, 700);
		block(page, "Dentist").performClick();
		Host.idleUntil(() -> false, 3000);
		assertFalse("nothing opens", screenShows("Participants") || screenShows("Dentist"));
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp-land")
	public void teamCalendarOnATabletTakesFiveChoicesInTheirColoursAndRefusesASixth() throws Exception {
		openApp(2);
		pickDate(2025, 5, 16);
		Host.idleUntil(() -> false, 700);
		browser.findViewById(R.id.calendar_team_btn).performClick();
		View content = participantDialog().getDialog().getWindow().getDecorView();
		// the user's own calendar is chosen already; four more: two colleagues, a group, a room
		dialogRow(content, "Max Muster").performClick();
		dialogRow(content, "Anna Admin").performClick();
		content.findViewById(R.id.btn_groups).performClick();
		dialogRow(content, "Sales team").performClick();
		content.findViewById(R.id.btn_resources).performClick();
		assertFalse(content.findViewById(R.id.max_participants_tv).isShown());
		dialogRow(content, "Meeting room 1").performClick();
		Host.idleUntil(() -> false, 300);
		assertTrue("the limit is told", content.findViewById(R.id.max_participants_tv).isShown());
		assertTrue(Host.visibleTexts(content).contains("The maximum number of participants is reached."));
		// a sixth choice is refused: the projector stays unchosen and greyed
		View projector = dialogRow(content, "Projector");
		projector.performClick();
		Host.idleUntil(() -> false, 300);
		android.widget.ListView list = (android.widget.ListView) content.findViewById(R.id.list);
		de.fentaro.gwx4.adapter.dialog.ParticipantDialogListAdapter adapter = (de.fentaro.gwx4.adapter.dialog.ParticipantDialogListAdapter) list.getAdapter();
		List<String> chosen = new ArrayList<String>();
		BlockView.AppointmentType maxColour = null;
		for (de.fentaro.gwx4.core.entity.ParticipantData p : adapter.getSelectedData()) {
			chosen.add(p.getHeading());
			if (p.getHeading().equals("Max Muster")) {
				maxColour = p.getColorType();
			}
		}
		assertEquals(chosen.toString(), 5, chosen.size());
		assertFalse(chosen.contains("Projector"));
		assertEquals(browser.getResources().getColor(R.color.grey133),
				((android.widget.TextView) dialogRow(content, "Projector").findViewById(R.id.item_heading)).getCurrentTextColor());

		// OK: the calendar shows the chosen ones' appointments, Max's private one in his colour
		content.findViewById(R.id.dialogAccept_btn).performClick();
		View page = waitForBlock("Dentist");
		assertNotNull(maxColour);
		assertEquals(maxColour, block(page, "Dentist").getAppointmentType());
		assertNotNull(waitForBlock("Kick-off meeting Acme"));
		assertTrue(screenShows("Max Muster") && screenShows("Sales team"));
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp-land")
	public void newAppointmentFromThePlusButtonIsSavedOnTheStandInAndShownInTheCalendar() throws Exception {
		openApp(2);
		Host.idleUntil(() -> false, 700);
		browser.findViewById(R.id.calendar_add_btn).performClick();
		assertTrue("the form opens", Host.idleUntil(() -> screenShows("New appointment") && field("Keyword") != null, 10000));
		field("Keyword").setText("Planning Acme");
		// the form starts on today; the start is moved to a day of the sample week, the end moves with it
		pickDateAndTime("Start", 2025, 5, 18, 10, 0);
		assertEquals("Jun 18, 2025 - 11:00 AM", ScreenTest.value(browser, "End"));
		browser.findViewById(R.id.btnEditSave).performClick();
		// saved on the stand-in: the new appointment opens in view mode beside the calendar's week list, which shows it
		assertTrue("saved", Host.idleUntil(() -> !screenShows("New appointment") && screenShows("Details")
				&& screenShows("10:00 - 11:00") && detailsShow("Planning Acme", "Dana Demo"), 15000));
		List<String> screen = Host.visibleTexts(browser.getWindow().getDecorView());
		assertTrue(screen.toString(), screen.subList(0, screen.indexOf("Details")).contains("Planning Acme"));
		assertEquals("2025-06-18T10:00:00.000Z", appointmentOnStandIn("Planning Acme").getJSONObject("fields").getString("START_DT"));
	}

	/** Picks day and time of the form's date row in the date dialog (on a tablet both on one page). */
	private void pickDateAndTime(String title, int year, int month, int day, int hour, int minute) {
		Host.idleUntil(() -> false, 300);
		ScreenTest.rowView(ScreenTest.screen(browser), title).findViewById(R.id.value).performClick();
		View picker = ScreenTest.dialogView(browser);
		((android.widget.DatePicker) picker.findViewById(R.id.datePicker)).updateDate(year, month, day);
		de.fentaro.gwx4.widget.picker.TimePicker time = (de.fentaro.gwx4.widget.picker.TimePicker) picker.findViewById(R.id.timePicker);
		time.setCurrentHour(hour);
		time.setCurrentMinute(minute);
		picker.findViewById(R.id.dialogAccept_btn).performClick();
		assertTrue(Host.idleUntil(() -> ScreenTest.topDialog(browser) == null, 3000));
	}

	/** Whether the details panel (after its title "Details") shows all the texts. */
	private boolean detailsShow(String... texts) {
		List<String> screen = Host.visibleTexts(browser.getWindow().getDecorView());
		int at = screen.indexOf("Details");
		return at >= 0 && screen.subList(at, screen.size()).containsAll(java.util.Arrays.asList(texts));
	}

	@Test
	public void doubleTapOnAnHourOpensANewAppointmentThereWhichRefusesAnEndAtItsStartAndIsSavedFromTheMenu() throws Exception {
		openApp(2);
		pickDate(2025, 5, 18);
		Host.idleUntil(() -> false, 700);
		// a double tap on 11:00 of Wednesday
		WeeklyBlocksLayout layout = (WeeklyBlocksLayout) currentDay().getView().findViewById(R.id.appointments);
		int hh = layout.getHourHeight();
		doubleTap(layout, layout.getRulerWidth() + 20, TimeRulerView.START_HOUR * hh / 2 + 3 * hh + hh / 2);
		assertTrue("the form opens", Host.idleUntil(() -> screenShows("New appointment") && screenShows("Keyword"), 10000));
		assertEquals("Jun 18, 2025 - 11:00 AM", ScreenTest.value(browser, "Start"));
		assertEquals("Jun 18, 2025 - 12:00 PM", ScreenTest.value(browser, "End"));
		assertTrue("the away flag has its name", screenShows("Away") && !screenShows("CASAWAY"));
		ScreenTest.type(ScreenTest.screen(browser), "Keyword", "Workshop Acme");
		// an end before the start is not taken; an end at the start is, but saving refuses it with the code's message
		ScreenTest.pickDate(browser, "End", 2025, 5, 18, 10, 0);
		assertEquals("Jun 18, 2025 - 12:00 PM", ScreenTest.value(browser, "End"));
		ScreenTest.pickDate(browser, "End", 2025, 5, 18, 11, 0);
		assertEquals("Jun 18, 2025 - 11:00 AM", ScreenTest.value(browser, "End"));
		saveFromMenu();
		assertTrue("refused", Host.idleUntil(() -> ScreenTest.topDialog(browser) != null
				&& Host.visibleTexts(ScreenTest.dialogView(browser)).contains(browser.getString(R.string.end_date_prevents_start_date)), 5000));
		assertFalse(ScreenTest.listed(server, "appointment").contains("Workshop Acme"));
		ScreenTest.dialogView(browser).findViewById(R.id.dialogCancel_btn).performClick();
		Host.idleUntil(() -> ScreenTest.topDialog(browser) == null, 3000);
		ScreenTest.pickDate(browser, "End", 2025, 5, 18, 12, 30);
		saveFromMenu();
		// saved on the stand-in with the user as its participant
		assertTrue("saved", Host.idleUntil(() -> ScreenTest.listed(server, "appointment").contains("Workshop Acme"), 10000));
		org.json.JSONObject saved = appointmentOnStandIn("Workshop Acme");
		assertEquals("2025-06-18T11:00:00.000Z", saved.getJSONObject("fields").getString("START_DT"));
		assertEquals("2025-06-18T12:30:00.000Z", saved.getJSONObject("fields").getString("END_DT"));
		assertTrue(ScreenTest.get(server, "/type/appointment/" + saved.getJSONObject("fields").getString("GGUID") + "/participant")
				.contains("10000000000000000000000000000001"));
	}

	@Test
	public void editingAnAppointmentSavesItWithParticipantsAndALinkedContactOnTheStandIn() throws Exception {
		String etag = ScreenTest.stored(server, "appointment", KICK_OFF).getString("_ETAG");
		openKickOff();
		editFromMenu();
		// typed first: the list is rebuilt below (new participants, linked contact), the typed keyword stays
		ScreenTest.type(ScreenTest.screen(browser), "Keyword", "Kick-off meeting Acme (moved)");
		// a new start moves the end with it
		ScreenTest.pickDate(browser, "Start", 2025, 5, 16, 13, 0);
		assertEquals("Jun 16, 2025 - 2:00 PM", ScreenTest.value(browser, "End"));

		// participants: a colleague and a resource from the participant dialog
		tapAdd(0);
		View content = participantDialog().getDialog().getWindow().getDecorView();
		assertEquals(java.util.Arrays.asList("Max Muster", "Anna Admin"), dialogRows(content));
		dialogRow(content, "Max Muster").performClick();
		content.findViewById(R.id.btn_resources).performClick();
		dialogRow(content, "Projector").performClick();
		content.findViewById(R.id.dialogAccept_btn).performClick();
		assertTrue(Host.idleUntil(() -> listTexts().contains("Max Muster") && listTexts().contains("Projector"), 5000));
		// a linked contact found by the server's contact search
		tapAdd(1);
		View search = ScreenTest.dialogView(browser);
		((android.widget.EditText) search.findViewById(R.id.participants_search)).setText("Jones");
		search.findViewById(R.id.participants_search_btn).performClick();
		final android.widget.ListView hits = (android.widget.ListView) search.findViewById(R.id.list);
		assertTrue("found", Host.idleUntil(() -> hits.isShown() && hits.getAdapter() != null && hits.getAdapter().getCount() == 1, 5000));
		hits.performItemClick(hits.getAdapter().getView(0, null, hits), 0, hits.getAdapter().getItemId(0));
		assertTrue(Host.idleUntil(() -> ScreenTest.topDialog(browser) == null && listShows("Julia Jones"), 5000));

		saveFromMenu();
		assertTrue("saved", Host.idleUntil(() -> "Kick-off meeting Acme (moved)".equals(
				ScreenTest.stored(server, "appointment", KICK_OFF).optString("KEYWORD")), 10000));
		org.json.JSONObject saved = ScreenTest.stored(server, "appointment", KICK_OFF);
		assertNotEquals(etag, saved.getString("_ETAG"));
		assertEquals("2025-06-16T13:00:00.000Z", saved.getString("START_DT"));
		assertEquals("2025-06-16T14:00:00.000Z", saved.getString("END_DT"));
		String participants = ScreenTest.get(server, "/type/appointment/" + KICK_OFF + "/participant");
		for (String g : new String[] { DEMO, MAX, "30000000000000000000000000000001", "30000000000000000000000000000002" }) {
			assertTrue(participants, participants.contains(g));
		}
		assertTrue("linked", Host.idleUntil(() -> ScreenTest.get(server, "/type/address?linked-to=" + KICK_OFF)
				.contains("A0000000000000000000000000000003"), 5000));
	}

	@Test
	public void appointmentFromAContactsMenuIsSavedLinkedToTheContact() throws Exception {
		ScreenTest.openApp(browser, 1, "Contacts");
		ScreenTest.tapRow(ScreenTest.screen(browser), "All contacts");
		ScreenTest.tapRow(ScreenTest.screen(browser), "Smith, Peter");
		assertTrue(Host.idleUntil(() -> screenShows("Peter Smith"), 10000));
		Host.idleUntil(() -> false, 300);
		browser.findViewById(R.id.right_image_button).performClick();
		ScreenTest.tapRow(ScreenTest.dialogView(browser), browser.getString(R.string.appointment));
		assertTrue("the form opens", Host.idleUntil(() -> screenShows("New appointment") && field("Keyword") != null, 10000));
		// the contact is linked already
		List<String> rows = listTexts();
		assertTrue(rows.toString(), rows.subList(rows.indexOf("Linked contacts"), rows.size()).contains("Peter Smith"));
		ScreenTest.type(ScreenTest.screen(browser), "Keyword", "Offer talk Peter");
		saveFromMenu();
		assertTrue("saved", Host.idleUntil(() -> appointmentOnStandIn("Offer talk Peter") != null, 10000));
		final String gguid = appointmentOnStandIn("Offer talk Peter").getJSONObject("fields").getString("GGUID");
		assertTrue("linked", Host.idleUntil(() -> ScreenTest.get(server, "/type/address?linked-to=" + gguid)
				.contains("A0000000000000000000000000000002"), 5000));
	}

	@Test
	public void deletingAnAppointmentOfTheUserAloneIsConfirmedFirst() throws Exception {
		editOn16June("Call with Peter Smith");
		// the user is its only participant: the appointment is deleted after the question, which is not asked again
		question(R.string.appointment_delete, R.string.appointment_delete_question).findViewById(R.id.btnDontAsk).performClick();
		assertTrue("deleted", Host.idleUntil(() -> !ScreenTest.listed(server, "appointment").contains("Call with Peter Smith"), 10000));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(browser).getBoolean(Login.getUniquePrefKey("SETTING_DELETE_APP_DONT_ASK"), false));
	}

	@Test
	public void leavingAnAppointmentWithOthersIsConfirmedClosesTheFormAndDropsItFromTheCalendar() throws Exception {
		// the kick-off has a room besides the user: the user leaves it, asked first (leaving has its own question)
		editOn16June("Kick-off meeting Acme");
		question(R.string.appointment_leave, R.string.appointment_leave_question).findViewById(R.id.btnYes).performClick();
		assertTrue("left", Host.idleUntil(() -> !ScreenTest.get(server, "/type/appointment/" + KICK_OFF + "/participant").contains(DEMO), 10000));
		assertTrue(ScreenTest.get(server, "/type/appointment/" + KICK_OFF + "/participant").contains("30000000000000000000000000000001"));
		assertTrue(ScreenTest.listed(server, "appointment").contains("Kick-off meeting Acme"));
		final String leave = browser.getString(R.string.appointment_leave);
		Host.idleUntil(() -> ScreenTest.topDialog(browser) != null || !listTexts().contains(leave), 10000);
		assertNull("no \"not left\" error", ScreenTest.topDialog(browser));
		assertFalse("the form closes", listTexts().contains(leave));
		assertTrue("gone from the calendar", Host.idleUntil(() -> currentDay() != null && block(currentDay().getView(), "Kick-off meeting Acme") == null, 10000));
	}

	/** Taps the form's button row (leave or delete) and returns the question that it asks. */
	private View question(int button, int question) {
		tapButtonRow(browser.getString(button));
		View dialog = ScreenTest.dialogView(browser);
		assertTrue(Host.visibleTexts(dialog).contains(browser.getString(question)));
		return dialog;
	}

	/** Taps the form's row (a button row such as leave or delete, or a linked contact) that shows the text, once it shows. */
	private void tapButtonRow(String text) {
		assertTrue(text, Host.idleUntil(() -> listTexts().contains(text), 10000));
		Host.idleUntil(() -> false, 500);
		android.widget.ListView list = (android.widget.ListView) find(browser.getWindow().getDecorView(), R.id.listDetails);
		for (int pos = 0; pos < list.getAdapter().getCount(); pos++) {
			View row = list.getAdapter().getView(pos, null, list);
			List<String> texts = new ArrayList<String>();
			rowTexts(row, texts);
			if (texts.contains(text)) {
				list.setSelection(pos);
				Host.idleUntil(() -> false, 200);
				list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, list.getAdapter().getItemId(pos));
				return;
			}
		}
		fail(text);
	}

	private static View find(View root, int id) {
		for (View v : all(root)) {
			if (v.getId() == id && v.isShown()) {
				return v;
			}
		}
		return null;
	}

	static final String KICK_OFF = "B0000000000000000000000000000001";
	static final String DEMO = "10000000000000000000000000000001";
	static final String MAX = "10000000000000000000000000000002";

	/** Opens the form of the appointment of 2025-06-16 from its block and the menu's "Edit". */
	private void editOn16June(String title) {
		openOn16June(title);
		editFromMenu();
	}

	/** Opens the appointment of 2025-06-16 from its block in the calendar. */
	private void openOn16June(String title) {
		openApp(2);
		pickDate(2025, 5, 16);
		BlockView appointment = block(waitForBlock(title), title);
		Host.idleUntil(() -> false, 700);
		appointment.performClick();
	}

	/** On a phone: "Edit" from the navigation bar's menu of the shown appointment. */
	private void editFromMenu() {
		assertTrue(Host.idleUntil(() -> screenShows("Participants"), 10000));
		Host.idleUntil(() -> false, 300);
		browser.findViewById(R.id.right_image_button).performClick();
		ScreenTest.tapRow(ScreenTest.dialogView(browser), browser.getString(R.string.option_dialog_edit));
		assertTrue("the form opens", Host.idleUntil(() -> field("Keyword") != null, 10000));
	}

	/** Opens the kick-off meeting of 2025-06-16 from its block, as a person would. */
	private void openKickOff() {
		openOn16June("Kick-off meeting Acme");
		assertTrue("the appointment opens", Host.idleUntil(() -> screenShows("Meeting room 1") && screenShows("Dana Demo"), 10000));
	}

	/** Taps the n-th "Add" row of the form (0: participants, 1: linked contacts). */
	private void tapAdd(int n) {
		android.widget.ListView list = null;
		for (View v : all(browser.getWindow().getDecorView())) {
			if (v instanceof android.widget.ListView && v.isShown() && v.getId() == R.id.listDetails) {
				list = (android.widget.ListView) v;
			}
		}
		for (int pos = 0; pos < list.getAdapter().getCount(); pos++) {
			if (list.getAdapter().getItem(pos) instanceof de.fentaro.gwx4.adapter.datas.AddMoreButtonData && n-- == 0) {
				list.setSelection(pos);
				Host.idleUntil(() -> false, 200);
				View row = list.getChildAt(pos - list.getFirstVisiblePosition());
				list.performItemClick(row, pos, list.getAdapter().getItemId(pos));
				Host.idleUntil(() -> false, 300);
				return;
			}
		}
		fail("no add row " + listTexts());
	}

	/** A double tap as the gesture detector sees it: down, up, and a second down 100 ms later. */
	private static void doubleTap(View v, float x, float y) {
		long t = android.os.SystemClock.uptimeMillis();
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t + 150, t + 150, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t + 150, t + 200, android.view.MotionEvent.ACTION_UP, x, y, 0));
	}

	/** On a phone: the navigation bar's menu button; its only entry, "Save", runs at once. */
	private void saveFromMenu() {
		Host.idleUntil(() -> false, 300);
		browser.findViewById(R.id.right_image_button).performClick();
	}

	/** The appointment with the keyword as the stand-in holds it. */
	private org.json.JSONObject appointmentOnStandIn(String keyword) throws Exception {
		org.json.JSONArray all = new org.json.JSONArray(ScreenTest.listed(server, "appointment"));
		for (int i = 0; i < all.length(); i++) {
			if (keyword.equals(all.getJSONObject(i).getJSONObject("fields").optString("KEYWORD"))) {
				return all.getJSONObject(i);
			}
		}
		return null;
	}

	/** The edit field of the shown form row with the given label. */
	private android.widget.EditText field(String label) {
		for (View v : all(browser.getWindow().getDecorView())) {
			if (v instanceof android.widget.TextView && v.isShown() && label.equals(((android.widget.TextView) v).getText().toString())) {
				View row = v;
				while (row.getParent() instanceof View && !(row.getParent() instanceof android.widget.ListView)) {
					row = (View) row.getParent();
				}
				for (View e : all(row)) {
					if (e instanceof android.widget.EditText) {
						return (android.widget.EditText) e;
					}
				}
			}
		}
		return null;
	}

	private ParticipantDialogFragment participantDialog() {
		assertTrue("the participant dialog opens", Host.idleUntil(() -> browser.getSupportFragmentManager()
				.findFragmentByTag("ParticipantDialogFragment") != null, 5000));
		Host.idleUntil(() -> false, 300);
		return (ParticipantDialogFragment) browser.getSupportFragmentManager().findFragmentByTag("ParticipantDialogFragment");
	}

	/** The headings of the participant dialog's rows. */
	private static List<String> dialogRows(View content) {
		android.widget.ListView list = (android.widget.ListView) content.findViewById(R.id.list);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(((android.widget.TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.item_heading)).getText().toString());
		}
		return rows;
	}

	private static View dialogRow(View content, String heading) {
		android.widget.ListView list = (android.widget.ListView) content.findViewById(R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (heading.equals(((android.widget.TextView) row.findViewById(R.id.item_heading)).getText().toString())) {
				return row;
			}
		}
		return null;
	}

	/** The texts of every row of the shown lists, as a person sees them when scrolling down. */
	private List<String> listTexts() {
		List<String> texts = new ArrayList<String>();
		for (View v : all(browser.getWindow().getDecorView())) {
			if (v instanceof android.widget.ListView && v.isShown()) {
				android.widget.ListView list = (android.widget.ListView) v;
				for (int i = 0; i < list.getAdapter().getCount(); i++) {
					rowTexts(list.getAdapter().getView(i, null, list), texts);
				}
			}
		}
		return texts;
	}

	/** The texts of a list row that is not on the screen (Host.visibleTexts counts only views drawn on it). */
	private static void rowTexts(View row, List<String> texts) {
		for (View v : all(row)) {
			if (v instanceof android.widget.TextView && v.getVisibility() == View.VISIBLE) {
				CharSequence t = ((android.widget.TextView) v).getText();
				if (t != null && t.toString().trim().length() > 0) {
					texts.add(t.toString().trim());
				}
			}
		}
	}

	/** Whether a row of the shown lists has a text that starts with the given one. */
	private boolean listShows(String text) {
		for (String t : listTexts()) {
			if (t.startsWith(text)) {
				return true;
			}
		}
		return false;
	}

	private boolean screenShows(String text) {
		for (String t : Host.visibleTexts(browser.getWindow().getDecorView())) {
			if (t.contains(text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp-land")
	public void teamWeekOnATabletShowsItsAllDayRowWithItsEntriesAndLabel() throws Exception {
		openApp(2);
		pickDate(2025, 5, 16);
		waitForBlock("Trade fair");
		Host.idleUntil(() -> false, 700);
		browser.findViewById(R.id.calendar_team_btn).performClick();
		View content = participantDialog().getDialog().getWindow().getDecorView();
		// Anna's calendar, loaded first, has no all-day entry that week; Max's trade fair comes with the second load
		dialogRow(content, "My calendar").performClick();
		dialogRow(content, "Anna Admin").performClick();
		dialogRow(content, "Max Muster").performClick();
		content.findViewById(R.id.dialogAccept_btn).performClick();
		View page = waitForBlock("Dentist");
		Host.idleUntil(() -> false, 1500);
		View row = page.findViewById(R.id.fullDayAppointments);
		TimeRulerView ruler = (TimeRulerView) page.findViewById(R.id.fullDayRuler);
		assertEquals("the all-day row holds the trade fair", block(row, "Trade fair").getBottom(), row.getHeight());
		assertTrue("room for the label: " + ruler.getHeight(), ruler.getHeight() >= ruler.getHourHeight() / 2);
	}

	// ---- helpers: drive the calendar as a person would ----

	private void openApp(long appId) {
		browser.findViewById(R.id.left_image_button).performClick();
		Host.idleUntil(() -> browser.findViewById(R.id.dashboard_gridview) != null, 3000);
		GridView grid = (GridView) browser.findViewById(R.id.dashboard_gridview);
		int pos = -1;
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (grid.getAdapter().getItemId(i) == appId) {
				pos = i;
			}
		}
		grid.performItemClick(grid.getAdapter().getView(pos, null, grid), pos, appId);
		if (appId == 2) {
			assertTrue("the calendar opens", Host.idleUntil(() -> currentDay() != null, 10000));
		}
		Host.idleUntil(() -> false, 1500);
	}

	private ViewPager pager() {
		return (ViewPager) find(browser.getWindow().getDecorView(), ViewPager.class, R.id.fragment_pager);
	}

	/** The calendar page the pager shows now. */
	private CalendarFragment currentDay() {
		ViewPager pager = pager();
		if (pager == null) {
			return null;
		}
		for (int days : new int[] { 1, 7 }) {
			Fragment f = browser.getSupportFragmentManager().findFragmentByTag(
					"CalendarFragment_pagerID" + pager.getId() + "_" + pager.getCurrentItem() + "_" + days);
			if (f instanceof CalendarFragment && f.getView() != null) {
				return (CalendarFragment) f;
			}
		}
		return null;
	}

	private void pickDate(int year, int month, int day) {
		Host.idleUntil(() -> false, 700); // the pager takes no taps for half a second after it moved
		browser.findViewById(R.id.calendar_date_picker_btn).performClick();
		Host.idleUntil(() -> browser.getSupportFragmentManager().findFragmentByTag("weekPicker") != null, 3000);
		DateTimeSelectorDialogFragment picker = (DateTimeSelectorDialogFragment) browser.getSupportFragmentManager()
				.findFragmentByTag("weekPicker");
		View dialog = picker.getDialog().getWindow().getDecorView();
		((android.widget.DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(year, month, day);
		dialog.findViewById(R.id.dialogAccept_btn).performClick();
		Host.idleUntil(() -> false, 300);
	}

	private View waitForBlock(final String title) {
		assertTrue("shown: " + title, Host.idleUntil(() -> currentDay() != null && block(currentDay().getView(), title) != null, 10000));
		return currentDay().getView();
	}

	private static BlockView block(View root, String title) {
		for (View v : all(root)) {
			if (v instanceof BlockView && v.getContentDescription() != null && v.getContentDescription().toString().startsWith(title)) {
				return (BlockView) v;
			}
		}
		return null;
	}

	private static View find(View root, Class<?> type, int parentId) {
		for (View v : all(root)) {
			if (type.isInstance(v)) {
				return v;
			}
		}
		return null;
	}

	private static List<View> all(View root) {
		List<View> list = new ArrayList<View>();
		list.add(root);
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i) instanceof ViewGroup) {
				ViewGroup g = (ViewGroup) list.get(i);
				for (int c = 0; c < g.getChildCount(); c++) {
					list.add(g.getChildAt(c));
				}
			}
		}
		return list;
	}
}
