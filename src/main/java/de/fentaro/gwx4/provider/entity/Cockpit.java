/*
 * Keeps a local cockpit table that merges appointments, the contacts linked to them, tasks, jobs,
 * opportunities, phonecalls and holidays for one date range and team filter, each row tagged with
 * a TYPE constant. Only queryListNet writes it, all inside one SQLite transaction: it marks the
 * existing rows, reloads each object kind from the server, writes each record, deletes the rows
 * still marked and then answers from the cache. Contacts, tasks, jobs, opportunities and
 * phonecalls are written by an insert that falls back to an update when a constraint clashes.
 * Session settings decide whether tasks, jobs, opportunities and phonecalls are loaded at all. A
 * server, I/O or other failure outside the per-record catches ends in an error cursor, and the
 * transaction is rolled back.
 */
package de.fentaro.gwx4.provider.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.provider.ProviderEntity;
import de.fentaro.gwx4.provider.QueryParameter;
import de.fentaro.gwx4.provider.entity.details.Appointment;
import de.fentaro.gwx4.provider.entity.details.Contact;
import de.fentaro.gwx4.provider.entity.details.Job;
import de.fentaro.gwx4.provider.entity.details.Opportunity;
import de.fentaro.gwx4.provider.entity.details.Phonecall;
import de.fentaro.gwx4.provider.entity.details.Task;
import de.fentaro.gwx4.provider.exceptions.ServerException;
import de.fentaro.gwx4.util.DateConverter;
import de.fentaro.gwx4.util.FileLogger;

import java.io.IOException;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * database table: cockpit
 *
 * The data of cockpit composites with data of other object type. The other object type is described in TYPE. Possible object type:
 * appointment, holiday, contact, task, job, opportunity and phonecall
 *
 */
public class Cockpit extends ProviderEntity {

	private static FileLogger.Logger	logger		= FileLogger.getLogger(Cockpit.class.getSimpleName());

	/**
	 * the type of the objects
	 */
	public static final int		TYPE_APPOINTMENT	= 0;
	public static final int		TYPE_HOLIDAY		= 1;
	public static final int		TYPE_CONTACT		= 2;
	public static final int		TYPE_TASK			= 3;
	public static final int		TYPE_JOB			= 4;
	public static final int		TYPE_OPPORTUNITY	= 5;
	public static final int		TYPE_PHONECALL		= 6;
	public static final int		TYPE_UNKNOWN		= -1;

	/**
	 * the type of the objects
	 */
	public static final Field	TYPE				= new Field("TYPE", "INTEGER");
	/**
	 * the gguid of the corresponding objects
	 */
	public static final Field	GGUID				= new Field("GGUID", "TEXT");
	/**
	 * the team filter the records were loaded for
	 */
	public static final Field	TEAM_FILTER			= new Field("TEAM_FILTER", "TEXT", true);
	/**
	 * the start of the cockpit range the records were loaded for
	 */
	public static final Field	CONTACT_START		= new Field("CONTACT_START", "INTEGER", true);
	/**
	 * The keyword the objects.
	 */
	public static final Field	KEYWORD				= new Field("KEYWORD", "TEXT");
	/**
	 * The start date of the objects.
	 * 
	 * field type is date integer
	 */
	public static final Field	START_DT			= new Field("START_DT", "DATEINT");
	/**
	 * The end date of the objects.
	 * 
	 * field type is date integer
	 */
	public static final Field	END_DT				= new Field("END_DT", "DATEINT");
	/**
	 * the sub title of the objects
	 */
	public static final Field	SUBTITLE			= new Field("SUBTITLE", "TEXT");
	/**
	 * the wholeDay identification
	 */
	public static final Field	WHOLEDAY			= new Field("WHOLEDAY", "TEXT");
	/**
	 * Reuses the column name of Task.PRIORITY; only task rows fill it, with the third entry
	 * returned by getKeywordAndSubtitleFromFields.
	 */
	public static final Field	PRIORITY			= new Field(Task.PRIORITY.name, "TEXT");
	/**
	 * Contact rows store 1 here when getKeywordAndSubtitleFromFields returns the text IS_COMPANY
	 * as its third entry, and 0 otherwise.
	 */
	public static final Field	IS_COMPANY			= new Field("IS_COMPANY", "TEXT");

	public static final Field	CASTWPERMISSIONSTATUS	= new Field("CASTWPERMISSIONSTATUS", "INTEGER");

	/**
	 * Registers table cockpit with its columns and one set of ACCOUNT_ID, GGUID, TEAM_FILTER and
	 * CONTACT_START; every contact, task, job, opportunity and phonecall row gets all four of
	 * these filled before it is inserted.
	 */
	public Cockpit() {
		super("cockpit", false, new Field[] {
				DELETE_MARK,
				ACCOUNT_ID,
				CONTACT_START,
				GGUID,
				TYPE,
				TEAM_FILTER,
				KEYWORD,
				START_DT,
				END_DT,
				SUBTITLE,
				WHOLEDAY,
				PRIORITY,
				IS_COMPANY,
				CASTWPERMISSIONSTATUS },
				(Set[])new Set[] {
						newSet(
								ACCOUNT_ID,
								GGUID,
								TEAM_FILTER,
								CONTACT_START) });
	}

	@Override
	public Cursor queryNet(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		logger.w("queryNet() - Not implemented yet!");
		return null;
	}

	@Override
	public int updateNet(Context context, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		logger.w("updateNet() - Not implemented yet!");
		return 0;
	}

	@Override
	public int deleteNet(Context context, Uri uri, String selection, String[] selectionArgs) {
		logger.w("deleteNet() - Not implemented yet!");
		return 0;
	}

	/**
	 * <p>
	 * the data in cockpit table will ONLY changed here! </br> the selectionArgs hold start_dt, end_dt and team_filter_id
	 * </p>
	 * 
	 * <p>
	 * All records are marked for deletion first, then the appointments, contacts linked to them, tasks, jobs, opportunities,
	 * phonecalls and holidays of the range are loaded from the server and stored. At last the records still marked are deleted.
	 * </p>
	 */
	@Override
	public Cursor queryListNet(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		logger.d("queryListNet()");
		SQLiteDatabase db;
		JSONArray jsonAppointment;

		try {
			// Appointments are fetched with the raw selectionArgs before the transaction opens, so
			// a failure here returns an error cursor without writing to the table.
			jsonAppointment = getEntities().appointment.getEntityObjectList(selectionArgs);
		} catch (Exception e) {
			logger.e("return error cursor", e);
			return getErrorCursor(e);
		}

		// selectionArgs must hold at least three entries: range start, range end and team filter
		// id. The first two are later read with Long.parseLong and compared with millisecond
		// values from DateConverter, so they must be numeric millisecond strings.
		String start_dt = selectionArgs[0];
		String end_dt = selectionArgs[1];

		db = getDBHelper(context).getWritableDatabase();

		try {
			// Only setTransactionSuccessful near the end commits this transaction, so any early
			// return or exception makes endTransaction in the finally block roll it back.
			db.beginTransaction();
			markToDeleteRecords(context, selection, selectionArgs);

			String team_filter_id = selectionArgs[2];
			// Appointment and holiday rows get 0 in CONTACT_START, while contact, task, job,
			// opportunity and phonecall rows get the range start string.
			int contact_start = 0;
			String table_name = getTableName();

			if (jsonAppointment != null) {
				// store the appointments with the cockpit specific values
				ContentValues values = new ContentValues();
				values.put(TYPE.name, TYPE_APPOINTMENT);
				values.put(TEAM_FILTER.name, team_filter_id);
				values.put(CONTACT_START.name, contact_start);
				updateTableWithDate(context, jsonAppointment, values);

				// load the contacts linked to the appointments
				if (jsonAppointment != null) {
					try {
						if (jsonAppointment.length() > 0) {
							String app_gguid_list = null;

							// Only the appointments inside the cockpit range are used to look up the linked contacts
							for (int i = 0; i < jsonAppointment.length(); i++) {
								JSONObject cockpit_tmp_object = jsonAppointment.getJSONObject(i);
								JSONObject fields = cockpit_tmp_object.getJSONObject("fields");

								String cockpit_gguid = fields.getString(Appointment.GGUID.name);
								String dynStart = fields.getString(Appointment.START_DT.name);
								String dynEnd = fields.getString(Appointment.END_DT.name);

								// WHOLEDAY arrives as text; only a case-insensitive true marks a
								// whole-day appointment, whose dates then go through the whole-day
								// converter together with the field name.
								boolean appointmentIsWholeDay = false;
								if (fields.has(Appointment.WHOLEDAY.name)) {
									String temp = fields.getString(Appointment.WHOLEDAY.name);
									if (temp != null) {
										appointmentIsWholeDay = temp.equalsIgnoreCase("true");
									}
								}

								long elmsStart;
								long elmsEnd;
								if (appointmentIsWholeDay) {
									elmsStart = DateConverter.getWholeDayTimeMillisFromString(Appointment.START_DT.name, dynStart);
									elmsEnd = DateConverter.getWholeDayTimeMillisFromString(Appointment.END_DT.name, dynEnd);
								} else {
									elmsStart = DateConverter.getTimeMillisFromString(dynStart);
									elmsEnd = DateConverter.getTimeMillisFromString(dynEnd);
								}

								// Example: a range from 1000 to 2000 keeps an appointment from
								// 1500 to 2500 (2500 >= 1000 and 1500 <= 2000) and drops one from
								// 500 to 900 (900 < 1000); an end of exactly 1000 still counts as
								// inside.
								long cockpitStart = Long.parseLong(start_dt);
								long cockpitEnd = Long.parseLong(end_dt);
								// if appointment-end before start day of calendar week OR appointment-start after last day of calendarweek,
								// than dismiss this appointment
								if ((elmsEnd >= cockpitStart) && (elmsStart <= cockpitEnd)) {
									// Kept gguids are joined with commas, e.g. A then B gives A,B,
									// for the linked-to parameter; if none is kept the list stays
									// null and no contact request is sent.
									if (app_gguid_list == null) {
										app_gguid_list = cockpit_gguid;
									} else {
										app_gguid_list += ("," + cockpit_gguid);
									}
								}
							}
							if (app_gguid_list != null) {
								// One request loads every contact linked to any of the kept
								// appointments, sorted by name and then by company name.
								JSONArray jsonDossier = getObjectList(getEntities().contact.getRestPathName(), new QueryParameter<String>("linked-to", app_gguid_list),
										new QueryParameter<String>("linked-to-type", "appointment"),
										new QueryParameter<String>("fields", "NAME,CHRISTIANNAME,COMPNAME,GGUID,TOWN1," + Contact.GWISCONTACT.name),
										new QueryParameter<String>("order-by", "NAME ASC,COMPNAME ASC"));

								for (int i = 0; i < jsonDossier.length(); ++i) {
									try {
										JSONObject dossier_o = jsonDossier.getJSONObject(i);
										JSONObject dossier_fields = dossier_o.getJSONObject("fields");
										String dossier_gguid = dossier_fields.getString(Contact.GGUID.name);

										// Contact rows store the cockpit range strings as START_DT
										// and END_DT and the range start as CONTACT_START, not
										// dates of their own.
										String[] keywordAndSubTitle = getKeywordAndSubtitleFromFields(dossier_fields, TYPE_CONTACT);
										ContentValues singleValues = new ContentValues();
										singleValues.put(IS_COMPANY.name, keywordAndSubTitle[2] != null && keywordAndSubTitle[2].equals(IS_COMPANY.name) ? 1 : 0);
										singleValues.put(TYPE.name, TYPE_CONTACT);
										singleValues.put(START_DT.name, start_dt);
										singleValues.put(END_DT.name, end_dt);
										singleValues.put(KEYWORD.name, keywordAndSubTitle[0]);
										singleValues.put(SUBTITLE.name, keywordAndSubTitle[1]);
										singleValues.put(DELETE_MARK.name, 0);
										singleValues.put(ACCOUNT_ID.name, getAccountId());
										singleValues.put(GGUID.name, dossier_gguid);
										singleValues.put(TEAM_FILTER.name, team_filter_id);
										singleValues.put(CONTACT_START.name, start_dt);
										// A constraint clash means a matching row already exists;
										// it is then updated in place, with a condition built by
										// parseCondition from getKey() and the values, and the
										// getKey() entries are removed from the values first.
										try {
											// try to insert a single dossier for corresponding contact
											db.insertOrThrow(table_name, null, singleValues);
										} catch (SQLiteConstraintException e) {
											final String condition = parseCondition(getKey(), singleValues);
											removeFromValues(getKey(), singleValues);
											db.update(table_name, singleValues, condition, null);
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (ServerException e) {
						e.printStackTrace();
						throw e;
					} catch (IOException e) {
						e.printStackTrace();
						throw e;
					}
				}
			}

			// Tasks are loaded only when the session setting asks for them; jobs, opportunities
			// and phonecalls below are gated the same way.
			if (getSessionTasksInCockpit()) {
				JSONArray jsonTask;

				QueryParameter[] parameters;
				if (getSessionFinishedButOpenTasksInCockpit()) {
					// no interval start, so tasks started before the cockpit range are loaded too
					parameters = new QueryParameter[] {
							new QueryParameter<String>("fields", "KEYWORD,WORKINGSTATUS,WORKINGPERCENT,PRIORITY,GGUID,START_DT,END_DT"),
							new QueryParameter<String>("interval-end", DateConverter.getTimestampInGenWorldFormat(true, Long.parseLong(end_dt))),
							new QueryParameter<String>("team-filter", team_filter_id + ",00000000000000000000000000000000;'PARTICIPANT'"),
							new QueryParameter<String>("order-by", Task.START_DT.name + " ASC") };
				} else {
					// Otherwise both interval bounds are sent, each converted from the millisecond
					// range by getTimestampInGenWorldFormat.
					parameters = new QueryParameter[] {
							new QueryParameter<String>("fields", "KEYWORD,WORKINGSTATUS,WORKINGPERCENT,PRIORITY,GGUID,START_DT,END_DT"),
							new QueryParameter<String>("interval-start", DateConverter.getTimestampInGenWorldFormat(true, Long.parseLong(start_dt))),
							new QueryParameter<String>("interval-end", DateConverter.getTimestampInGenWorldFormat(true, Long.parseLong(end_dt))),
							new QueryParameter<String>("team-filter", team_filter_id + ",00000000000000000000000000000000;'PARTICIPANT'"),
							new QueryParameter<String>("order-by", Task.START_DT.name + " ASC") };
				}
				jsonTask = getObjectList(getEntities().task.getRestPathName(), parameters);

				for (int i = 0; i < jsonTask.length(); i++) {
					try {
						JSONObject dossier_o = jsonTask.getJSONObject(i);
						JSONObject dossier_fields = dossier_o.getJSONObject("fields");

						boolean getBackDossier = true;

						// the completion percentage only counts if only unfinished tasks are to be shown
						int percent_completion = 0;
						// Without the only-unfinished setting, percent_completion stays 0, so
						// fully completed tasks pass the check below; a value that getInt cannot
						// read also leaves it at 0.
						if (getSessionOnlyUnfinishedTasksInCockpit() && !dossier_fields.isNull(Task.WORKINGPERCENT.name)) {
							try {
								percent_completion = dossier_fields.getInt(Task.WORKINGPERCENT.name);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// A task is kept only when it has a START_DT. For example, with
						// only-unfinished on, WORKINGPERCENT 100 drops it and 60 keeps it.
						getBackDossier = (!dossier_fields.isNull(Task.START_DT.name)) && (percent_completion != 100);

						if (getSessionFinishedButOpenTasksInCockpit()) {
							// finished tasks that ended before the cockpit range are not shown
							if (!dossier_fields.isNull(Task.WORKINGPERCENT.name)) {
								// END_DT is read only for tasks that have a WORKINGPERCENT; a
								// missing END_DT key throws JSONException, and the catch below
								// then skips that task.
								long task_end_dt = DateConverter.getTimeMillisFromString(dossier_fields.getString(Task.END_DT.name));
								if (task_end_dt <= Long.parseLong(start_dt)) {
									// if task_end_dt <= first day of current cockpit-week, it should not be shown in cockpit
									int percentage = dossier_fields.optInt(Task.WORKINGPERCENT.name);
									// Example: with range start 1000, a task ending at 800 with
									// 100 percent is dropped; the same task at 90 percent, or one
									// ending at 1200, stays.
									if (percentage == 100) {
										getBackDossier = false;
									}
								}
							}
						}

						if (getBackDossier) {
							String task_gguid = dossier_fields.getString(Task.GGUID.name);
							String[] keywordAndSubTitle = getKeywordAndSubtitleFromFields(dossier_fields, TYPE_TASK);
							// Unlike contacts, task rows store their own start and end as
							// milliseconds.
							long start_time_millis = DateConverter.getTimeMillisFromString(dossier_fields.getString(Task.START_DT.name));
							long end_time_millis = DateConverter.getTimeMillisFromString(dossier_fields.getString(Task.END_DT.name));
							ContentValues singleValues = new ContentValues();
							singleValues.put(TYPE.name, TYPE_TASK);
							singleValues.put(START_DT.name, start_time_millis);
							singleValues.put(END_DT.name, end_time_millis);
							singleValues.put(KEYWORD.name, keywordAndSubTitle[0]);
							singleValues.put(SUBTITLE.name, keywordAndSubTitle[1]);
							singleValues.put(PRIORITY.name, keywordAndSubTitle[2]);
							singleValues.put(DELETE_MARK.name, 0);
							singleValues.put(ACCOUNT_ID.name, getAccountId());
							singleValues.put(GGUID.name, task_gguid);
							singleValues.put(TEAM_FILTER.name, team_filter_id);
							singleValues.put(CONTACT_START.name, start_dt);
							try {
								// insertOrThrow, if there is already the same key in the database, an
								// android.database.sqlite.SQLiteConstraintException will be thrown.
								db.insertOrThrow(table_name, null, singleValues);
							} catch (SQLiteConstraintException e) {
								final String condition = parseCondition(getKey(), singleValues);
								removeFromValues(getKey(), singleValues);
								db.update(table_name, singleValues, condition, null);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			if (getSessionJobsInCockpit()) {
				JSONArray jsonJob;
				{

					// Jobs are requested with the same interval, team filter and start-date order
					// as tasks; only entries with a START_DT are stored.
					jsonJob = getObjectList(getEntities().job.getRestPathName(), new QueryParameter<String>("fields", "KEYWORD,START_DT,END_DT,GGUID,START_DT,END_DT"),
							new QueryParameter<String>("interval-start", DateConverter.getTimestampInGenWorldFormat(true, Long.parseLong(start_dt))),
							new QueryParameter<String>("interval-end", DateConverter.getTimestampInGenWorldFormat(true, Long.parseLong(end_dt))),
							new QueryParameter<String>("team-filter", team_filter_id + ",00000000000000000000000000000000;'PARTICIPANT'"),
							new QueryParameter<String>("order-by", Job.START_DT.name + " ASC"));
				}
				for (int i = 0; i < jsonJob.length(); i++) {
					try {
						JSONObject dossier_o = jsonJob.getJSONObject(i);
						JSONObject dossier_fields = dossier_o.getJSONObject("fields");

						if (!dossier_fields.isNull(Job.START_DT.name)) {
							String job_cocgpit_gguid = dossier_fields.getString(Job.GGUID.name);
							String[] keywordAndSubTitle = getKeywordAndSubtitleFromFields(dossier_fields, TYPE_JOB);
							long start_time_millis = DateConverter.getTimeMillisFromString(dossier_fields.getString(Task.START_DT.name));
							long end_time_millis = DateConverter.getTimeMillisFromString(dossier_fields.getString(Task.END_DT.name));
							ContentValues singleValues = new ContentValues();
							singleValues.put(TYPE.name, TYPE_JOB);
							singleValues.put(START_DT.name, start_time_millis);
							singleValues.put(END_DT.name, end_time_millis);
							singleValues.put(KEYWORD.name, keywordAndSubTitle[0]);
							singleValues.put(SUBTITLE.name, keywordAndSubTitle[1]);
							singleValues.put(DELETE_MARK.name, 0);
							singleValues.put(ACCOUNT_ID.name, getAccountId());
							singleValues.put(GGUID.name, job_cocgpit_gguid);
							singleValues.put(TEAM_FILTER.name, team_filter_id);
							singleValues.put(CONTACT_START.name, start_dt);
							try {
								// insertOrThrow, if there is already the same key in the database, an
								// android.database.sqlite.SQLiteConstraintException will be thrown.
								db.insertOrThrow(table_name, null, singleValues);
							} catch (SQLiteConstraintException e) {
								final String condition = parseCondition(getKey(), singleValues);
								removeFromValues(getKey(), singleValues);
								db.update(table_name, singleValues, condition, null);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			if (getSessionOpportunitiesInCockpit()) {
				JSONArray jsonOpportunity;
				{

					// Opportunities follow the job pattern with their own field list and order.
					jsonOpportunity = getObjectList(getEntities().opportunity.getRestPathName(), new QueryParameter<String>("fields", "KEYWORD,START_DT,END_DT,GGUID"),
							new QueryParameter<String>("interval-start", DateConverter.getTimestampInGenWorldFormat(true, Long.parseLong(start_dt))),
							new QueryParameter<String>("interval-end", DateConverter.getTimestampInGenWorldFormat(true, Long.parseLong(end_dt))),
							new QueryParameter<String>("team-filter", team_filter_id + ",00000000000000000000000000000000;'PARTICIPANT'"),
							new QueryParameter<String>("order-by", Opportunity.START_DT.name + " ASC"));
				}
				for (int i = 0; i < jsonOpportunity.length(); i++) {
					try {
						JSONObject dossier_o = jsonOpportunity.getJSONObject(i);
						JSONObject dossier_fields = dossier_o.getJSONObject("fields");

						if (!dossier_fields.isNull(Opportunity.START_DT.name)) {
							String opp_cocgpit_gguid = dossier_fields.getString(Opportunity.GGUID.name);
							String[] keywordAndSubTitle = getKeywordAndSubtitleFromFields(dossier_fields, TYPE_OPPORTUNITY);
							long start_time_millis = DateConverter.getTimeMillisFromString(dossier_fields.getString(Opportunity.START_DT.name));
							long end_time_millis = DateConverter.getTimeMillisFromString(dossier_fields.getString(Opportunity.END_DT.name));
							ContentValues singleValues = new ContentValues();
							singleValues.put(TYPE.name, TYPE_OPPORTUNITY);
							singleValues.put(START_DT.name, start_time_millis);
							singleValues.put(END_DT.name, end_time_millis);
							singleValues.put(KEYWORD.name, keywordAndSubTitle[0]);
							singleValues.put(SUBTITLE.name, keywordAndSubTitle[1]);
							singleValues.put(DELETE_MARK.name, 0);
							singleValues.put(ACCOUNT_ID.name, getAccountId());
							singleValues.put(GGUID.name, opp_cocgpit_gguid);
							singleValues.put(TEAM_FILTER.name, team_filter_id);
							singleValues.put(CONTACT_START.name, start_dt);
							try {
								// insertOrThrow, if there is already the same key in the database, an
								// android.database.sqlite.SQLiteConstraintException will be thrown.
								db.insertOrThrow(table_name, null, singleValues);
							} catch (SQLiteConstraintException e) {
								final String condition = parseCondition(getKey(), singleValues);
								removeFromValues(getKey(), singleValues);
								db.update(table_name, singleValues, condition, null);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			if (getSessionPhonecallsInCockpit()) {
				JSONArray jsonPhonecall;
				{

					// Phonecalls follow the same pattern; DIALLEDNUMBER is requested along with
					// the keyword and dates and is passed to getKeywordAndSubtitleFromFields with
					// the other fields.
					jsonPhonecall = getObjectList(getEntities().phonecall.getRestPathName(), new QueryParameter<String>("fields", "KEYWORD,START_DT,END_DT,DIALLEDNUMBER,GGUID"),
							new QueryParameter<String>("interval-start", DateConverter.getTimestampInGenWorldFormat(true, Long.parseLong(start_dt))),
							new QueryParameter<String>("interval-end", DateConverter.getTimestampInGenWorldFormat(true, Long.parseLong(end_dt))),
							new QueryParameter<String>("team-filter", team_filter_id + ",00000000000000000000000000000000;'PARTICIPANT'"),
							new QueryParameter<String>("order-by", Phonecall.START_DT.name + " ASC"));
				}
				for (int i = 0; i < jsonPhonecall.length(); i++) {
					try {
						JSONObject dossier_o = jsonPhonecall.getJSONObject(i);
						JSONObject dossier_fields = dossier_o.getJSONObject("fields");

						if (!dossier_fields.isNull(Phonecall.START_DT.name)) {
							String phonecall_cocgpit_gguid = dossier_fields.getString(Phonecall.GGUID.name);
							String[] keywordAndSubTitle = getKeywordAndSubtitleFromFields(dossier_fields, TYPE_PHONECALL);
							long start_time_millis = DateConverter.getTimeMillisFromString(dossier_fields.getString(Phonecall.START_DT.name));
							long end_time_millis = DateConverter.getTimeMillisFromString(dossier_fields.getString(Phonecall.END_DT.name));
							ContentValues singleValues = new ContentValues();
							singleValues.put(TYPE.name, TYPE_PHONECALL);
							singleValues.put(START_DT.name, start_time_millis);
							singleValues.put(END_DT.name, end_time_millis);
							singleValues.put(KEYWORD.name, keywordAndSubTitle[0]);
							singleValues.put(SUBTITLE.name, keywordAndSubTitle[1]);
							singleValues.put(DELETE_MARK.name, 0);
							singleValues.put(ACCOUNT_ID.name, getAccountId());
							singleValues.put(GGUID.name, phonecall_cocgpit_gguid);
							singleValues.put(TEAM_FILTER.name, team_filter_id);
							singleValues.put(CONTACT_START.name, start_dt);
							try {
								// insertOrThrow, if there is already the same key in the database, an
								// android.database.sqlite.SQLiteConstraintException will be thrown.
								db.insertOrThrow(table_name, null, singleValues);
							} catch (SQLiteConstraintException e) {
								final String condition = parseCondition(getKey(), singleValues);
								removeFromValues(getKey(), singleValues);
								db.update(table_name, singleValues, condition, null);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			{
				JSONArray jsonStatus;
				try {
					// fetch the holidays
					jsonStatus = getEntities().holiday.getEntityObjectList(selectionArgs);
				} catch (Exception e) {
					// A holiday fetch failure returns from inside the transaction; the finally
					// block then ends it without success, so the rows written so far are rolled
					// back.
					logger.e("return error cursor", e);
					return getErrorCursor(e);
				}
				if (jsonStatus != null) {
					// store the holidays with the cockpit specific values
					ContentValues values = new ContentValues();
					values.put(TYPE.name, TYPE_HOLIDAY);
					values.put(TEAM_FILTER.name, team_filter_id);
					values.put(CONTACT_START.name, contact_start);
					// Holidays go through updateTableWithDate like the appointments did, but with
					// an extra true argument.
					updateTableWithDate(context, jsonStatus, values, true);
				}
			}

			// Delete all records that are still marked for deletion, so the cockpit only shows current data
			deleteMarkedRecords(context);
			// Marking success only after deleteMarkedRecords commits the marking, the reload and
			// the deletion together.
			db.setTransactionSuccessful();
			// The cache is queried before endTransaction runs in the finally block.
			return queryCache(context, uri, projection, selection, selectionArgs, sortOrder);
		} catch (Exception e) {
			logger.e("return error cursor", e);
			return getErrorCursor(e);
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Picks objtype_holiday when hasNormalIcon is true, otherwise objtype_not_approved_holiday.
	 */
	public static Drawable getHolidayImageDrawable(Context context, boolean hasNormalIcon) {
		return context.getResources().getDrawable(hasNormalIcon ? R.drawable.objtype_holiday : R.drawable.objtype_not_approved_holiday);
	}
}
