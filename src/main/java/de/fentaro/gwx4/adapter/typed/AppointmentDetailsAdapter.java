/*
 * Builds and edits the row list behind an appointment details screen. setData turns a cursor of
 * appointment and participant rows into typed Data items grouped under titles. The rows are
 * filtered by a FormSchema and by view, edit or new mode. It then inserts a sorted participant
 * block and, when an existing appointment is being edited, a red delete or leave button.
 * getContentValues walks the same list back into ContentValues, writing editable values plus a
 * comma-joined participant gguid list. Set the mode setters, selfGguid and the notes flags before
 * setData, because they decide which rows are built.
 */
package de.fentaro.gwx4.adapter.typed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.StaleDataException;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.datas.AddMoreButtonData;
import de.fentaro.gwx4.adapter.datas.ButtonData;
import de.fentaro.gwx4.adapter.datas.CheckboxData;
import de.fentaro.gwx4.adapter.datas.Data;
import de.fentaro.gwx4.adapter.datas.DateEditData;
import de.fentaro.gwx4.adapter.datas.ListData;
import de.fentaro.gwx4.adapter.datas.MultipleListData;
import de.fentaro.gwx4.adapter.datas.RadioGroupData;
import de.fentaro.gwx4.adapter.datas.RedButtonData;
import de.fentaro.gwx4.adapter.datas.SpacerData;
import de.fentaro.gwx4.adapter.datas.TitleData;
import de.fentaro.gwx4.adapter.datas.TitleValueData;
import de.fentaro.gwx4.adapter.datas.TitleValueEditData;
import de.fentaro.gwx4.adapter.datas.TwoRowsData;
import de.fentaro.gwx4.adapter.datas.TwoRowsEditData;
import de.fentaro.gwx4.cache.ThumbnailLoader;
import de.fentaro.gwx4.core.entity.ParticipantData;
import de.fentaro.gwx4.field.Field;
import de.fentaro.gwx4.field.FieldCategory;
import de.fentaro.gwx4.field.FormSchema;
import de.fentaro.gwx4.field.RadioGroupField;
import de.fentaro.gwx4.provider.entity.Holiday;
import de.fentaro.gwx4.provider.entity.Participant;
import de.fentaro.gwx4.provider.entity.details.Appointment;
import de.fentaro.gwx4.util.CursorUtility;
import de.fentaro.gwx4.util.DateConverter;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.LinkedContactHelper;
import de.fentaro.gwx4.util.Utility;
import de.fentaro.gwx4.util.XRMDateFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * Item types set through setItemType place a row inside its card: 1 single, 2 first, 3 middle, 4
 * last, 5 after a group. Participant rows are told apart from other two-row items by a data id of
 * 0.
 */
public class AppointmentDetailsAdapter extends TypedAdapter implements LinkedContactHelper.LinkedContactListHelperAdapter {

	/**
	 * One hour in milliseconds (3,600,000), used to round start times and to derive a default end
	 * one hour after the start.
	 */
	private static final int HOUR = 60 * 60 * 1000;

	static FileLogger.Logger logger = FileLogger.getLogger(AppointmentDetailsAdapter.class.getSimpleName());

	/**
	 * Indexed by the participant kind worked out in setData: 0 for a user, 1 for a group, 2 for a
	 * resource.
	 */
	public final static int[] PARTICIPANT_ICON_RESID = new int[] { R.drawable.participant_user, R.drawable.participant_usergroup, R.drawable.participant_resource };

	private FormSchema formSchema;
	
	/**
	 * Start defaults to the next full hour. Both values are overwritten by START_DT and END_DT
	 * when an existing appointment is loaded, and endDt stays 0 until then.
	 */
	private long startDt;
	private long endDt;
	
	/**
	 * Kept so setWholeDay can snap the date editors; only assigned in edit mode, from fields
	 * marked normal.
	 */
	private DateEditData dateBegin;
	private DateEditData dateEnd;
	
	private CheckboxData wholeDayCheckBox;
	
	private boolean isWholeDay;
	
	/**
	 * New mode builds the form without reading the cursor, fills default dates and always counts
	 * the user as a participant.
	 */
	private boolean newMode;
	
	/**
	 * onlySelf picks the delete label over the leave label on the red button; onlyOther stops
	 * addLeaveButton from adding that button.
	 */
	private boolean onlySelf = false;
	private boolean onlyOther = false;
	
	private Context context;
	
	private ThumbnailLoader thumbnailLoader; 

	/**
	 * hasSelfGGuid records that the user belongs to the participants even when edit mode keeps
	 * them out of the visible list, so getContentValues can add selfGguid back.
	 */
	private boolean hasSelfGGuid;
	private String selfGguid;

	private Handler handler;
	
	/**
	 * Taken from the appointment row on each load of an existing appointment; stays null in new
	 * mode.
	 */
	private String eTag;
	private boolean isEditMode;

	/**
	 * Together with GWNOTESFORMATIsZero decides whether a long NOTES2 value gets an editor row in
	 * setData.
	 */
	private boolean isServerVersionAppropriate = true;
	
	private boolean GWNOTESFORMATIsZero = false;
	
	public AppointmentDetailsAdapter(Context context, FormSchema formSchema, String selectedGGUID, Handler handler) {
		super(context, selectedGGUID);
		this.context = context;
		this.formSchema = formSchema;
		this.startDt = System.currentTimeMillis();
		// Rounds up to the next full hour of epoch time: 10:25 becomes 11:00, and an exact 10:00
		// also becomes 11:00.
		startDt = startDt - (startDt % HOUR) + HOUR;
		this.thumbnailLoader = new ThumbnailLoader(context);
		this.handler = handler;
	}

	public void setNewMode(boolean newMode) {
		this.newMode = newMode;
	}

	public void setEditMode(boolean is_edit_mode) {
		this.isEditMode = is_edit_mode;
	}

	/**
	 * Unlike the constructor this rounds down, so 10:25 gives 10:00; in new mode START_DT defaults
	 * to this value and END_DT to one hour later.
	 */
	public void setStartDt(long start_dt) {
		// Round down to the full hour.
		startDt = start_dt - (start_dt % HOUR);
	}

	/**
	 * Turning whole-day on snaps the begin editor to the start and the end editor to the end of
	 * their days. Turning it off keeps the timestamps and only changes how the editors display.
	 * Editors that do not exist yet are skipped.
	 */
	public void setWholeDay(boolean isWholeday) {
		this.isWholeDay = isWholeday;
		
		if (dateBegin!=null) {
			if (isWholeday) {
				dateBegin.setTimeStamp(DateConverter.startOfDay(dateBegin.getTimeStamp()));
			}
			
			dateBegin.setWholeDay(isWholeday);
			dateBegin.refresh();
		}
		if (dateEnd!=null) {
			if (isWholeday) {
				dateEnd.setTimeStamp(DateConverter.endOfDay(dateEnd.getTimeStamp()));
			}
			
			dateEnd.setWholeDay(isWholeday);
			dateEnd.refresh();
		}
	}

	public boolean isWholeday() {
		return isWholeDay;
	}

	/**
	 * After the base class builds the row, two-row items get their thumbnail loaded into their
	 * icon through the loader and handler. Only participant rows ask the loader to convert the
	 * gguid first.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		
		if (view.getTag() instanceof TwoRowsData) {
			TwoRowsData contactData = (TwoRowsData)view.getTag();
			boolean needToConvertGguid = false;
			if (isParticipantData(contactData)) {
				needToConvertGguid = true;
			} 

			String gguid = contactData.getGguid();
			ImageView image = contactData.getIcon();
			thumbnailLoader.DisplayImage(gguid, image, needToConvertGguid, contactData.getFlag(), handler);
		}

		return view;
	}

	/**
	 * Dates are written whenever nonzero, whether or not they changed. Text and checkbox values
	 * are written only when modified and editable, and radio groups whenever editable.
	 * Participants are joined in list order: A and B, with selfGguid S absent but hasSelfGGuid
	 * set, give "A,B,S". With no participants and no self the key is still put, with null.
	 */
	@Override
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		
		String participants = null;
		boolean has_self = false;
		for( Data d : data ) {
		
			if (d instanceof DateEditData) {
				DateEditData ded = (DateEditData)d;
				if (ded.getTimeStamp()!=0) { // shall not send 0
					values.put(ded.getField().getFieldName(), DateConverter.getTimestampInGenWorldFormat(true, ded.getTimeStamp()));
				}
				
			} else if (d instanceof TitleValueData) {
				TitleValueData tved = (TitleValueData)d;	
				
				// Only editable fields are written.
				if (tved.isModified() && (tved.getField().isEditable() || newMode && tved.getField().isEditableInNewMode())) {
					putDataToContentValues(tved, values);
				}
			} else if (d instanceof CheckboxData) {
				CheckboxData cdata = (CheckboxData)d;
				// Only editable fields are written.
				if (cdata.isModified() && (cdata.getField().isEditable() || newMode && cdata.getField().isEditableInNewMode())) {
					values.put(cdata.getField().getFieldName(), cdata.isChecked());
				}
			} else if (d instanceof RadioGroupData) {
				RadioGroupData rgd = (RadioGroupData)d;
				// Only editable fields are written.
				if (!rgd.getField().isEditable() && (!newMode || !rgd.getField().isEditableInNewMode())) {
					continue;
				}

				values.put(rgd.getField().getFieldName(), rgd.getValue());
			} else if (isParticipantData(d)) {
				TwoRowsEditData tred = (TwoRowsEditData) d;

				String name = tred.getGguid();
				// Detects whether the user is already listed, so the append after the loop does
				// not add selfGguid twice.
				if (name.equals(selfGguid))
					has_self = true;

				if (participants == null) {
					participants = tred.getGguid();
				} else {
					participants = participants + "," + tred.getGguid();
				}
			}
		}

		// Edit mode hides the user from the list but sets hasSelfGGuid, so this is where the user
		// is put back into the saved list.
		if ((has_self == false) && (hasSelfGGuid == true)) {
			if (participants == null) {
				participants = selfGguid;
			} else {
				participants = participants + "," + selfGguid;
			}
		}

		values.put("_participants", participants);

		return values;
	}

	public void setSelfGguid(String self_gguid) {
		this.selfGguid = self_gguid;
	}

	public void setIsServerVersionAppropriate(boolean appropriate) {
		this.isServerVersionAppropriate = appropriate;
	}

	public void setGWNOTESFORMATIsZero(boolean isZero){
		this.GWNOTESFORMATIsZero = isZero;
	}

	/**
	 * Returns a new list holding the same item objects, in their current display order.
	 */
	public ArrayList<TwoRowsData> getParticipants() {
		ArrayList<TwoRowsData> participants = new ArrayList<TwoRowsData>();

		for( Data d : data ) {
			if( isParticipantData(d) ) {
				participants.add((TwoRowsData) d);
			}
		}
		
		return participants;
	}
	
	/**
	 * Linear scan over all rows, comparing gguids exactly; false when no participant matches.
	 */
	public boolean isInParticipants(String gguid) {
		for( Data d : data ) {
			if( isParticipantData(d) ) {
				TwoRowsData trd = (TwoRowsData)d;
				if (trd.getGguid().equals(gguid)) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Reads the participants from the cursor itself.
	 */
	@Override
	public synchronized void setData(Cursor cursor) {
		setData(cursor, null);
	}
	
	/**
	 * Builds the full row list in a local list and swaps it in only at the end, so the old rows
	 * stay until the new ones are complete. A non-null participants list replaces the participant
	 * rows in the cursor, and that list is sorted in place later.
	 */
	public synchronized void setData(Cursor cursor, ArrayList<TwoRowsData> participants) {
		logger.d("setData");
		// A missing or closed cursor empties the list for an existing appointment, but new mode
		// builds its empty form without one.
		if (cursor==null || cursor.isClosed()) {
			if (newMode) {
				// Ignore.
			} else {
				this.data.clear();
				notifyDataSetChanged();
				return;
			}
		}

		// A new appointment always includes the user, so getContentValues appends selfGguid.
		if (newMode) {
			hasSelfGGuid = true;
		}
				
		try {
			ArrayList<Data> data = new ArrayList<Data>();

			boolean has_participants = participants != null;
			if (!has_participants) {
				participants = new ArrayList<TwoRowsData>();
			}
			
			int dataCount = 0;
			if (newMode==false) {
				dataCount = cursor.getCount();
			}
			
			// In new mode the body runs exactly once without moving through rows; otherwise it
			// runs once per cursor row, and not at all when the cursor is empty. Each continue
			// jumps to the while test, which ends the loop in new mode.
			if (newMode || (cursor.moveToFirst() && dataCount>0)) {
			do {
				
				// Rows with a display name describe participants.
				String heading = CursorUtility.getString(cursor, Participant.DISPLAYNAME.name);

				// When the caller supplied participants, participant rows in the cursor are
				// skipped.
				if (heading != null) {

					if (has_participants) {
						continue;
					}

					String subtext = CursorUtility.getString(cursor, Participant.DESCRIPTION.name);
					String gguid = CursorUtility.getString(cursor, Participant.GGUID.name);
					
					String type = CursorUtility.getString(cursor, Participant.TYPE.name);

					// A null type or any type other than RESOURCE or GROUP counts as a user (0);
					// the value indexes PARTICIPANT_ICON_RESID.
					int user_type = 0;
					if (type != null) {
						if (type.equalsIgnoreCase("RESOURCE")) {
							user_type = 2;
						} else if (type.equalsIgnoreCase("GROUP")) {
							user_type = 1;
						} else {
							user_type = 0;
						}
					}
				
					// These item types are provisional; setViewRelatedDataToParticipants reassigns
					// them after sorting.
					int type_new_mode = 3; // middle item
					if (participants.isEmpty()) {
						type_new_mode = 2; // first item
					} 

					TwoRowsData d = null;
					if (isEditMode) {
						d = new TwoRowsEditData(context.getResources().getDrawable(PARTICIPANT_ICON_RESID[user_type]), heading, subtext, gguid, user_type, type_new_mode);
					} else {
						d = new TwoRowsData(context.getResources().getDrawable(PARTICIPANT_ICON_RESID[user_type]), heading, subtext, gguid, user_type, user_type == 0, type_new_mode);
					}
					
					// Data id 0 is what isParticipantData uses to recognise these rows later.
					d.setDataId(0);

					// ADDRESS rows never become visible participants. In edit mode the user is
					// held out of the list and remembered through hasSelfGGuid instead.
					if( !"ADDRESS".equals(type) ) {
						if( this.isEditMode ) {
							if( !gguid.equals(selfGguid) ) participants.add(d);
							else hasSelfGGuid = true;
						} else {
							participants.add(d);
						}
					}
					
					// In view mode the user stays listed and is also flagged, including for
					// ADDRESS rows.
					if (!isEditMode) {
						if( gguid.equals(selfGguid) ) hasSelfGGuid = true;
					}
					
					continue;
				}
				
				if (!newMode) {
					eTag = CursorUtility.getString(cursor, Appointment.ETAG.name);
				} 

				// Whole-day is read before any field is built, so the date fields below are
				// formatted as dates only; new mode starts as not whole-day.
				boolean temp_wholeday = false;
				if (cursor!=null && newMode == false) {
					String v = CursorUtility.getString(cursor, Appointment.WHOLEDAY.name);
					if (v != null) {
						temp_wholeday = (v.trim().equalsIgnoreCase("true"));
					} else {
						temp_wholeday = false;
					}
				}
				
				setWholeDay(temp_wholeday); // notify to dateBegin, dateEnd

				// Each schema category becomes a titled block. Fields are filtered by mode and
				// value, and the block is dropped when no field produced a row.
				for(FieldCategory group : formSchema.getFieldCategories()) {

					Data last = null;
					String groupTitle;
					
					TitleData header = null;
					boolean has_title = false;
					groupTitle = group.getTitle(mContext);
					
					ArrayList<Data> group_data = new ArrayList<Data>();

					int cnt = 0;
					Data tvd = null;

					Iterator<Field> it = group.getFields().iterator();
					while(it.hasNext()) {
						Field field = it.next();

						// In view mode, away and wholeday are only shown when set.
						if(cursor != null && (field.getFieldName().equals(Appointment.CASAWAY.name) || field.getFieldName().equals(Appointment.WHOLEDAY.name))) {
							
							String value = CursorUtility.getString(cursor, field.getFieldName()); 
							
							if(isEditMode == false) {	
								if(newMode == false) {
									if (value != null) {
										if (value.equals("false")) {
											continue;
										}
									}
								}
								
							}
						}

						// For the edit mode, get only editable fields. 
						if (isEditMode) {
							// In edit mode a field passes if it is editable, or, in new mode, if
							// it is editable there.
							if (!field.isEditable() && (!newMode || !field.isEditableInNewMode())) {
								continue;
							}
						}
						
						String value = null;
						
						// New mode ignores the cursor, so every field starts empty.
						if (newMode) {
							value = null;
						} else {							
								value = CursorUtility.getString(cursor, field.getFieldName());
						}
						
						long timestamp = 0;
						if (value != null) {
							if (Utility.isNotEmpty(value)) {
								try {
									// Types 5 and 6 hold millisecond timestamps: the number is
									// kept in timestamp for the editors, and the display value
									// becomes a formatted string. A parse failure is only logged,
									// leaving timestamp 0 and the raw value.
									if (field.getType()==5 || field.getType()==6) {
										timestamp = Long.parseLong(value);
										
										if (field.isNormalField() && field.getFieldName().equals(Appointment.START_DT.name)) {
											this.startDt = timestamp;
										} else if (field.isNormalField() && field.getFieldName().equals(Appointment.END_DT.name)) {
											this.endDt = timestamp;
										}
										
										if (isWholeday() && field.isNormalField()) { // For wholeday, the date should show date only.
											value = XRMDateFormatter.getFullDate(timestamp);
										} else {
											value = XRMDateFormatter.getDateTimeWithDash(timestamp);
										}										
									}
								} catch (Exception e) {
									logger.e(e.toString());
								}
							}
						} else {
							// New appointments get a preset value for FOREIGNEDITPERMISSION, so
							// that field is filled even though nothing was read.
							if (newMode && field.getFieldName().equals(Appointment.FOREIGNEDITPERMISSION.name)) { // For set a default value when create the new appointment.
								value = "65535";
							}
						}

						// Outside edit mode, empty values are skipped.
						if (Utility.isNotEmpty(value) || isEditMode) {
						
							boolean isNotes2Field = false;
							
							// Long NOTES2 values are left out unless the server can handle them.
							if (isEditMode && field.getFieldName().equalsIgnoreCase(Appointment.NOTES2.name)) {
								
								logger.d("isServerVersionApproriate: " + isServerVersionAppropriate);
								logger.d("gwnotesformat is zero: " + GWNOTESFORMATIsZero);
								
								if (value != null) {
									logger.d("value length: " + value.length());
									// With both flags false, a 300-character NOTES2 value gets no
									// row at all, so it can be neither edited nor written back. A
									// value of 254 characters or fewer is kept.
									if (!GWNOTESFORMATIsZero && (isServerVersionAppropriate == false) && value.length() > 254) {
										continue;
									}
																			
								} else {
									logger.d("value length: " + null);
								}
								
								// Marks the default editor built below so it can be attached to
								// the group header.
								isNotes2Field = true;
							}
							
							String title = field.getTitle();
							
							// The header is created at the first row of the group. It is titled by
							// the category, or by that field's title when the category has none,
							// and in edit mode it also carries the field.
							if (!has_title) {
								has_title = true;
								header = new TitleData(groupTitle != null ? groupTitle : title);
								
								if (isEditMode) {
									header.setField(field);
								}
								
								group_data.add(header);
							}
							
							// cnt counts rows actually added: the first gets type 2 and later ones
							// 3 until the last is fixed up after the loop.
							int item_type_in_list = 3; // middle item
							if (cnt == 0) {
								item_type_in_list = 2; // first item
								
							}

							if (isEditMode) {
								
								switch (field.getType()) {								
								case 5:
								case 6: {
									
									// In new mode only type 5 fields get default times: start at
									// startDt and end one hour later, e.g. 11:00 to 12:00. Type 6
									// and existing appointments use the loaded timestamp, which is
									// 0 when empty.
									if (field.getFieldName().equals(Appointment.END_DT.name)) {
										if (newMode == true && field.getType()==5) {										
											timestamp = startDt + HOUR;
										}
										tvd = new DateEditData(item_type_in_list, title, field, timestamp);
										
										if (field.isNormalField()) {
											this.dateEnd = (DateEditData)tvd;
										}
									} else if (field.getFieldName().equals(Appointment.START_DT.name)) {
										if (newMode == true && field.getType()==5) {										
											timestamp = startDt;
										}
										tvd = new DateEditData(item_type_in_list, title, field, timestamp);
										
										if (field.isNormalField()) {
											this.dateBegin = (DateEditData)tvd;
										}
									} else {
										tvd = new DateEditData(item_type_in_list, title, field, timestamp);
									}										
								} break;
								case 9: {
									tvd = new ListData(item_type_in_list, title, value, field);
								} break;
								case 12: {
									tvd = new MultipleListData(item_type_in_list, title, value, field);
								} break;									
								case 13: {
									tvd = new RadioGroupData(item_type_in_list, title, value, field);
								} break;
								case 8: {
									
									boolean checked = false;
									// compare case-insensitively
									if ((value != null) && value.trim().equalsIgnoreCase("true")) {
										checked = true;
									}
														
									CheckboxData cbd = new CheckboxData(item_type_in_list, title, checked, false, field);
									
									// The whole-day checkbox applies its state at once, so date
									// editors already built switch their display; the checkbox is
									// kept as wholeDayCheckBox.
									if (cbd.getField().getType() == 8 && cbd.getField().getFieldName().equals(Appointment.WHOLEDAY.name)) {
										if (field.isNormalField()) {
											this.wholeDayCheckBox = cbd;
											setWholeDay(this.wholeDayCheckBox.isChecked());
										}
									}
									tvd = cbd;
								} break;
								case 14: {
									tvd = field.getKeyValueListData(item_type_in_list, title, value);
								} break;
								default: {
									tvd = new TitleValueEditData(item_type_in_list, title, value, field);
									
									// Lets the header reach the NOTES2 editor; only done for that
									// field.
									if (isNotes2Field == true && header != null) {
										header.setTvd((TitleValueEditData)tvd);
									}
								} break;
								}

							} else {	
								
								// In view mode checkboxes show only when checked. Type 14 shows
								// the label for the stored key, type 13 the title for the stored
								// number, and everything else plain text.
								if (((field.getType() == 5) || (field.getType() == 6))  
										&& (field.getFieldName().equals(Appointment.START_DT.name) || field.getFieldName().equals(Appointment.END_DT.name))
										) {
									tvd = new TitleValueData(item_type_in_list, title, value, field);
								}
								
								if( field.getType() == 8 ) {
									
									// compare case-insensitively
									boolean checked = false;
									if ((value != null) && value.trim().equalsIgnoreCase("true")) {
										checked = true;
									}
										
									if (checked) { // only if checked
										tvd = new CheckboxData(item_type_in_list, title, checked, true, field);
									} else {
										tvd = null;
									}
								} else if( field.getType() == 14 ) {
									tvd = new TitleValueData(item_type_in_list, title, field.getLabelFromList(value), field);
								} else if( field.getType() == 13 ) {

									// Show the title that belongs to the stored number.
									if (value!=null && field instanceof RadioGroupField) {
										RadioGroupField rgf = (RadioGroupField) field;
										String[] titles = mContext.getResources().getStringArray(rgf.getTitleArrayResid());
										int[] values = mContext.getResources().getIntArray(rgf.getValueArrayResid());

										// the value may not be numeric
										int state = -1;
						                	// A non-numeric value keeps state at -1, which matches
						                	// no entry unless the value array holds -1, so the raw
						                	// value is shown.
						                	try {
								            	state = Integer.parseInt(value);
								        } catch (NumberFormatException e) {
								          logger.e(""+e);
									}

										// titles and values are parallel arrays: a match at index
										// i replaces the number with titles[i], and with no match
										// the stored value stays.
										for(int i=0;i<values.length;i++) {
											if( values[i] == state ) {
												value = titles[i];
												break;
											}
										}
									}
									// This row carries no title, unlike the other view rows.
									tvd = new TitleValueData(item_type_in_list, null, value, field);
									
									
									
								} else {									
									
									// include castw's permission
									if (field.getFieldName().equals(Holiday.CASTWPERMISSIONSTATUS.name)) {	

							            // CASTWPERMISSIONSTATUS values are reformatted before
							            // display.
							            value = Utility.formatCastWPermissionStatus(value, true);
									}

									tvd = new TitleValueData(item_type_in_list, title, value, field);
								}
							}

							// A null tvd, as for an unchecked view-mode checkbox, adds nothing and
							// does not advance cnt.
							if( tvd != null ) {
								group_data.add(tvd);
								last = tvd;
								cnt++;
							}
						}
					}

					// remove when no data available.
					if (cnt == 0) {
						// Nothing from this block reaches data; only blocks with rows are added.
						group_data.remove(header);
					} else {
						// A block with one row marks it type 1; otherwise its last row becomes
						// type 4.
						if( last != null ) last.setItemType(cnt==1?1:4); // single or last item
						data.addAll(group_data);
					}
					
					if( tvd instanceof ButtonData ) {
						tvd.setItemType(5); // after group
					}
				}

			} while(!newMode && cursor.moveToNext());
			}

			// Participants and the leave button go in after the form rows, so their insert points
			// come from the final field positions.
			this.data = data;
			replaceParticipants(participants, false);
			
			addLeaveButton();
			
			notifyDataSetChanged();
		} catch (StaleDataException e) {
			logger.e("", e);
			this.data.clear();
			notifyDataSetChanged();
		}
	}

	/**
	 * Appends a spacer 20 dp tall, converted to pixels by screen density, then the red delete or
	 * leave button. This happens only for an existing appointment in edit mode without onlyOther.
	 * Call it after replaceParticipants with remove set, because that removal also takes out these
	 * two rows.
	 */
	public void addLeaveButton() {
		if (isEditMode && !newMode && !onlyOther) {
			data.add(new SpacerData((int)(20 * mContext.getResources().getDisplayMetrics().density)));
			data.add(createDeleteLeaveAppointmentButton());
		}
	}
		
	/**
	 * With remove set, the old participant block, spacers and red button are taken out first; the
	 * button is not re-added here. The title is shown when there are participants or in edit mode.
	 * It is followed by the sorted participants and, in edit mode, the add button. Sorting
	 * reorders the caller's list.
	 */
	public void replaceParticipants(ArrayList<TwoRowsData> participants, boolean remove) {
		if (remove) removeParticipantData();
		
		// 참석자 목록을 정렬(sort)한다.
		Collections.sort(participants);
		
		int nextPosition = calculateInsertPointForParticipantList();
		int participantCount = participants.size();
		
		// 참석자가 없고 (참석자 데이터가 추가되는 것이 아니면) Paricipant 타이틀은 보여줄 필요 없음.
		if (participantCount > 0 || isEditMode) {
			data.add(nextPosition++, createParticipantTitleData());
		}
		
		setViewRelatedDataToParticipants(participants);
		data.addAll(nextPosition, participants);
		nextPosition += participantCount;
		
		if (isEditMode) {
			data.add(nextPosition++, createAddMoreParticipantButton(participantCount == 0));
		}
	}

	/**
	 * Matching rows are collected first and removed afterwards, because removing from data while
	 * iterating it would throw a ConcurrentModificationException. Every spacer is removed, not
	 * only the one before the button.
	 */
	private void removeParticipantData() {
		ArrayList<Data> datasToRemove = new ArrayList<Data>();
		for (Iterator<Data> iterator = data.iterator(); iterator.hasNext(); ) {
			Data currentData = iterator.next();
			if (isParticipantData(currentData) || 
				isAddMoreParticipantButton(currentData) ||
				isDeleteLeaveAppointmentButton(currentData) ||
				isParticipantTitle(currentData) ||
				isSpacerData(currentData)) {

				datasToRemove.add(currentData);
			}
		}
		
		for (Iterator<Data> iterator = datasToRemove.iterator(); iterator.hasNext();) {
			Data currentData = iterator.next();
			data.remove(currentData);
		}
	}

		/**
		 * Participants get first and middle types; in view mode the last becomes 4, or 1 when it
		 * is alone. In edit mode the add button that follows closes the block instead.
		 */
		private void setViewRelatedDataToParticipants(ArrayList<TwoRowsData> participants) {
		// 리스트에서 뷰와 관련된 내용을 설정함...
		// item type 등
		int participantCount = participants.size();
		boolean first = true;
		
		// In the editor, only participants whose gguid appears in this self-excluded ugr list can
		// be removed; all others get removal disabled, as does everyone when the list is null.
		ArrayList<ParticipantData> ugr_list = userProfile.getUgrListSelfExcluded();
		for (TwoRowsData p: participants) {
			if( first ) {
				// 첫번째 Item
				first = false;
				p.setItemType(2);
			} else {
				// 중간 Item!!
				p.setItemType(3);
			}
			
			// the ugr list excludes self
			boolean found = false;
			if (ugr_list != null) {
				for (ParticipantData pd : ugr_list) {
					if( p.getGguid().equals(pd.getGguid()) ) {
						found = true;
						break;
					}
				}
			}
			
			if (p instanceof TwoRowsEditData) { // participants are editable only in edit mode
				((TwoRowsEditData) p).setDisableRemove( (found == false) );
			}
		}
		
		if (!isEditMode) {
			if( participantCount == 1 ) {
				// 하나의 Item
				participants.get(0).setItemType(1);
			} else if( participantCount > 1 ) {
				// 마지막 Item
				participants.get(participantCount - 1).setItemType(4);
			}
		}
	}

	/**
	 * Recognises participant rows by class and by the data id 0 set in setData.
	 */
	private boolean isParticipantData(Data data) {
		return data instanceof TwoRowsData && ((TwoRowsData)data).getDataId() == 0; 
	}

	/**
	 * Matched by class, the add label and data id 0, the same values
	 * createAddMoreParticipantButton sets.
	 */
	private boolean isAddMoreParticipantButton(Data data) {
		return data instanceof AddMoreButtonData && data.getTitle().equals(mContext.getString(R.string.general_add_button_text)) && data.getDataId() == 0;
	}

	/**
	 * stayAlone makes the button a single card (type 1) when no participants precede it; otherwise
	 * it closes the participant block as type 4.
	 */
	private AddMoreButtonData createAddMoreParticipantButton(boolean stayAlone) {
		AddMoreButtonData button = new AddMoreButtonData(mContext.getString(R.string.general_add_button_text));
		button.setDataId(0);
		if( stayAlone )
			button.setItemType(1);
		else
			button.setItemType(4);
		return button;
	}

	/**
	 * Buttons are identified by their label, so any ButtonData titled delete or leave counts.
	 */
	private boolean isDeleteLeaveAppointmentButton(Data data) {
		return data instanceof ButtonData && (data.getTitle().equals(mContext.getString(R.string.appointment_delete)) || data.getTitle().equals(mContext.getString(R.string.appointment_leave)));
	}

	private ButtonData createDeleteLeaveAppointmentButton() {
		return new RedButtonData(mContext.getString(onlySelf?R.string.appointment_delete:R.string.appointment_leave));
	}

	private boolean isParticipantTitle(Data data) {
		return data instanceof TitleData && data.getTitle().equals(mContext.getString(R.string.appointment_details_participants));
	}

	private TitleData createParticipantTitleData() {
		return new TitleData(mContext.getString(R.string.appointment_details_participants));
	}
	
	private boolean isSpacerData(Data data) {
		return data instanceof SpacerData;
	}

	public String getETag() {
		return eTag;
	}

	public void setOnlySelf(boolean os) {
		this.onlySelf = os;
	}

	public boolean getOnlySelf() {
		return onlySelf;
	}
	
	public void setOnlyOther(boolean oo) {
		this.onlyOther = oo;
	}

	/**
	 * Index right after the last form row for START_DT, END_DT, WHOLEDAY or NOTES, or 0 when there
	 * is none; participants are inserted there. Rows without a field are skipped.
	 */
	private int calculateInsertPointForParticipantList() {
		int insertPointForLinkedToList = 0;
		for (Iterator<Data> iterator = data.iterator(); iterator.hasNext();) {
			Data d = iterator.next();
			Field field = d.getField();
			
			if( field == null ) continue;
			
			String fieldName = field.getFieldName(); 
			if (fieldName.equals(Appointment.START_DT.name) || fieldName.equals(Appointment.END_DT.name) || fieldName.equals(Appointment.WHOLEDAY.name) || fieldName.equals(Appointment.NOTES.name)) {
				insertPointForLinkedToList = data.indexOf(d) + 1;
			}
		}
		
		return insertPointForLinkedToList;
	}

	/**
	 * Linked contacts go at the FOREIGNEDITPERMISSION row's index in edit mode and one position
	 * earlier in view mode. Without that row, an existing appointment in edit mode gets size minus
	 * two, keeping the two rows addLeaveButton can append at the end.
	 */
	@Override
	public int getLinkedContactListInsertPosition() {
		for (Iterator<Data> iterator = data.iterator(); iterator.hasNext();) {
			Data d = iterator.next();
			Field field = d.getField();
			
			if( field == null ) continue;
			
			String fieldName = field.getFieldName(); 
			if (fieldName.equals(Appointment.FOREIGNEDITPERMISSION.name) && field.isNormalField()) {
				return isEditMode ? data.indexOf(d) : data.indexOf(d) - 1;				
			}
		}

		return (isEditMode && !newMode) ? data.size() - 2 : data.size();
	}

	@Override
	public boolean isEditMode() {
		return isEditMode;
	}

	@Override
	public boolean isNewMode() {
		return newMode;
	}

	@Override
	public LinkedContactHelper getLinkedContactHelper() {
		return linkedContactHelper;
	}

	@Override
	public void setLinkedContactHelper(LinkedContactHelper linkedContactHelper) {
		this.linkedContactHelper = linkedContactHelper;
	}

	/**
	 * Does nothing here.
	 */
	@Override
	public void dataChanged(int position, Bundle extraInfo) {
	}
	
	private LinkedContactHelper linkedContactHelper;

	/**
	 * Returns the loaded start, or in new mode the rounded default.
	 */
	public long getStartDt() {
		return startDt;
	}
	
	public long getEndDt() {
		return endDt;
	}

}
