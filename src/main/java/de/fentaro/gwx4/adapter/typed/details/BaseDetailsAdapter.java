package de.fentaro.gwx4.adapter.typed.details;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.StaleDataException;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import de.fentaro.gwx4.Product;
import de.fentaro.gwx4.adapter.datas.CheckboxData;
import de.fentaro.gwx4.adapter.datas.ColleagueData;
import de.fentaro.gwx4.adapter.datas.CountryEditData;
import de.fentaro.gwx4.adapter.datas.Data;
import de.fentaro.gwx4.adapter.datas.DateEditData;
import de.fentaro.gwx4.adapter.datas.DurationEditData;
import de.fentaro.gwx4.adapter.datas.ListData;
import de.fentaro.gwx4.adapter.datas.MultipleListData;
import de.fentaro.gwx4.adapter.datas.PercentSliderData;
import de.fentaro.gwx4.adapter.datas.PositionData;
import de.fentaro.gwx4.adapter.datas.RadioGroupData;
import de.fentaro.gwx4.adapter.datas.SpacerData;
import de.fentaro.gwx4.adapter.datas.TitleData;
import de.fentaro.gwx4.adapter.datas.TitleValueData;
import de.fentaro.gwx4.adapter.datas.TitleValueEditData;
import de.fentaro.gwx4.adapter.datas.TwoRowsData;
import de.fentaro.gwx4.adapter.datas.WebViewData;
import de.fentaro.gwx4.adapter.typed.TypedAdapter;
import de.fentaro.gwx4.cache.ThumbnailLoader;
import de.fentaro.gwx4.field.Field;
import de.fentaro.gwx4.field.FieldCategory;
import de.fentaro.gwx4.field.FormSchema;
import de.fentaro.gwx4.field.RadioGroupField;
import de.fentaro.gwx4.provider.ProviderEntity;
import de.fentaro.gwx4.provider.entity.PositionEntity;
import de.fentaro.gwx4.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx4.util.ContactPrefillData;
import de.fentaro.gwx4.util.CursorUtility;
import de.fentaro.gwx4.util.DateConverter;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.LinkedContactHelper;
import de.fentaro.gwx4.util.Utility;
import de.fentaro.gwx4.util.XRMDateFormatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Builds the rows of a details form (view, edit or new mode) from a cursor and the form schema:
 * one title row per field category and one row per field, whose kind depends on the field type
 * and the mode. Subclasses change single rows through the hooks getValuesForField,
 * getListItemInDisplayMode, getListItemInEditMode and putDataToContentValues. The same
 * algorithm as {@link de.fentaro.gwx4.adapter.typed.AppointmentDetailsAdapter}.
 */
public class BaseDetailsAdapter extends TypedAdapter implements LinkedContactHelper.LinkedContactListHelperAdapter {

	protected static FileLogger.Logger logger = FileLogger.getLogger(BaseDetailsAdapter.class.getSimpleName());

	private FormSchema formSchema;

	private boolean editMode;

	protected boolean newMode;

	/** Currency code used for currency fields, e.g. "EUR". */
	protected String defaultCurrencyNat;

	private String eTag;

	private boolean isServerVersionAppropriate = true;

	private boolean GWNOTESFORMATIsZero = false;

	private LinkedContactHelper linkedContactHelper;

	private Handler handler;

	private ThumbnailLoader thumbnailLoader;

	/** The rows added by addPositionList, replaced when the positions are loaded again. */
	private ArrayList<Data> positionRows = new ArrayList<Data>();

	public BaseDetailsAdapter(Context context, FormSchema formSchema, String selectedGGUID) {
		super(context, selectedGGUID);
		this.formSchema = formSchema;
	}

	/**
	 * With a handler, the images of contacts shown in two-row items (e.g. linked contacts) are
	 * loaded in the background; the handler receives the loader's messages.
	 */
	public BaseDetailsAdapter(Context context, FormSchema formSchema, String selectedGGUID, Handler handler) {
		this(context, formSchema, selectedGGUID);
		this.handler = handler;
		this.thumbnailLoader = new ThumbnailLoader(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);

		if (thumbnailLoader != null && view.getTag() instanceof TwoRowsData) {
			TwoRowsData contactData = (TwoRowsData) view.getTag();
			if (contactData.getGguid() != null && contactData.getIcon() != null) {
				thumbnailLoader.DisplayImage(contactData.getGguid(), contactData.getIcon(), false, contactData.getFlag(),
						handler);
			}
		}
		return view;
	}

	@Override
	public synchronized void setData(Cursor cursor) {
		setData(cursor, null);
	}

	/**
	 * Rebuilds all rows. In new mode there is no cursor and the fields are built once without
	 * values.
	 *
	 * @param participants not used here; subclasses with a list of their own may pass it
	 */
	public synchronized void setData(Cursor cursor, ArrayList<TwoRowsData> participants) {
		logger.d("setData");
		if (!newMode && (cursor == null || cursor.isClosed())) {
			this.data.clear();
			notifyDataSetChanged();
			return;
		}

		try {
			ArrayList<Data> data = new ArrayList<Data>();
			boolean editing = editMode || newMode;

			if (newMode || cursor.moveToFirst()) {
				do {
					if (!newMode) {
						eTag = CursorUtility.getString(cursor, ProviderEntity.ETAG.name);
					}

					for (FieldCategory group : formSchema.getFieldCategories()) {
						String groupTitle = group.getTitle(mContext);
						TitleData header = null;
						ArrayList<Data> groupData = new ArrayList<Data>();
						Data last = null;
						int cnt = 0;

						for (Field field : group.getFields()) {
							// In edit and new mode only fields that may be changed are shown.
							if (editing && !field.isEditable() && !(newMode && field.isEditableInNewMode())) {
								continue;
							}
							// View mode lists only fields that are always visible (e.g. not a
							// document's GGUID, TYPE or EXTERNALLINK, which are only loaded).
							if (!editing && !field.isAlwaysVisible()) {
								continue;
							}

							ContentValues cv = getValuesForField(field, newMode ? null : cursor, selectedGGUID);
							String value = cv.getAsString("value");

							// Outside edit mode, empty values are skipped (custom fields build their
							// rows from other columns).
							if (!editing && Utility.isEmpty(value) && field.getType() != Field.TYPE_CUSTOM) {
								continue;
							}

							// Long NOTES2 values are left out in edit mode unless the server can
							// handle them.
							boolean isNotes2Field = editMode && field.isNormalField()
									&& field.getFieldName().equalsIgnoreCase(ProviderEntity.NOTES2.name);
							if (isNotes2Field && value != null && !GWNOTESFORMATIsZero && !isServerVersionAppropriate
									&& value.length() > 254) {
								continue;
							}

							// Item types: 1 single, 2 first, 3 middle, 4 last.
							int itemType = cnt == 0 ? 2 : 3;
							Data d = editing ? getListItemInEditMode(itemType, cv, field)
									: getListItemInDisplayMode(itemType, cv, field);
							if (d == null) {
								continue;
							}

							if (header == null) {
								header = new TitleData(groupTitle != null ? groupTitle : field.getTitle());
								groupData.add(header);
							}
							if (isNotes2Field) {
								header.setField(field);
								if (d instanceof TitleValueEditData) {
									header.setTvd((TitleValueEditData) d);
								}
							}

							groupData.add(d);
							last = d;
							cnt++;
						}

						// groups without rows are left out
						if (cnt > 0) {
							last.setItemType(cnt == 1 ? 1 : 4);
							data.addAll(groupData);
						}
					}
				} while (!newMode && cursor.moveToNext());
			}

			if (editing) {
				data.add(new SpacerData(0));
			}

			// The visible list is swapped only after it is fully built.
			this.data = data;
			positionRows.clear();
			notifyDataSetChanged();
		} catch (StaleDataException e) {
			logger.e("", e);
			this.data.clear();
			notifyDataSetChanged();
		}
	}

	/**
	 * The values a row is built from: "value" (the column of the field, null in new mode) and
	 * "timestamp" (the value as epoch milliseconds for date fields, else 0).
	 */
	public ContentValues getValuesForField(Field field, Cursor cursor, String entityGGUID) {
		ContentValues values = new ContentValues();
		String value = (newMode || cursor == null) ? null : CursorUtility.getString(cursor, field.getFieldName());
		values.put("value", value);

		long timestamp = 0;
		if ((field.getType() == Field.TYPE_DATE || field.getType() == Field.TYPE_DATE_WHOLEDAY)
				&& Utility.isNotEmpty(value)) {
			try {
				timestamp = Long.parseLong(value);
			} catch (NumberFormatException e) {
				logger.w("no timestamp: " + value);
			}
		}
		values.put("timestamp", timestamp);
		return values;
	}

	/**
	 * @return the row showing the field in view mode, or null for no row
	 */
	public Data getListItemInDisplayMode(int itemType, ContentValues values, Field field) {
		String value = values.getAsString("value");
		String title = field.getTitle();

		switch (field.getType()) {
		case Field.TYPE_DATE:
		case Field.TYPE_DATE_WHOLEDAY: {
			Long timestamp = values.getAsLong("timestamp");
			if (timestamp != null && timestamp != 0) {
				value = field.getType() == Field.TYPE_DATE_WHOLEDAY ? XRMDateFormatter.getFullDate(timestamp)
						: XRMDateFormatter.getDateTimeWithDash(timestamp);
			}
			return new TitleValueData(itemType, title, value, field);
		}
		case Field.TYPE_CHECKBOX:
			// only set checkboxes are shown
			if (value != null && value.trim().equalsIgnoreCase("true")) {
				return new CheckboxData(itemType, title, true, true, field);
			}
			return null;
		case Field.TYPE_LIST:
		case Field.TYPE_MULTIPLE_LIST:
		case Field.TYPE_KEY_VALUE_LIST:
			return new TitleValueData(itemType, title, field.getLabelFromList(value), field, getFieldType(field));
		case Field.TYPE_RADIO_BTN_GROUP:
			// the title that belongs to the stored number, shown without the field title
			if (value != null && field instanceof RadioGroupField) {
				RadioGroupField rgf = (RadioGroupField) field;
				String[] titles = mContext.getResources().getStringArray(rgf.getTitleArrayResid());
				int[] numbers = mContext.getResources().getIntArray(rgf.getValueArrayResid());
				try {
					int state = Integer.parseInt(value);
					for (int i = 0; i < numbers.length && i < titles.length; i++) {
						if (numbers[i] == state) {
							value = titles[i];
							break;
						}
					}
				} catch (NumberFormatException e) {
					logger.e("" + e);
				}
			}
			return new TitleValueData(itemType, null, value, field);
		case Field.TYPE_COUNTRY: {
			String country = new Locale(Utility.getDeviceLanguageCode(), value.toUpperCase().trim()).getDisplayCountry();
			return new TitleValueData(itemType, title, Utility.isEmpty(country) ? value : country, field);
		}
		case Field.TYPE_CURRENCY:
			return new TitleValueData(itemType, title, Utility.formatPrice(value, Utility.getCurrency(defaultCurrencyNat)),
					field);
		case Field.TYPE_DURATION:
			return new TitleValueData(itemType, title, DateConverter.getStringFromDuration(value), field);
		case Field.TYPE_PERCENT_SLIDER:
			return new PercentSliderData(itemType, title, value, field, false);
		case Field.TYPE_CUSTOM:
			// built by the subclasses
			return null;
		case Field.TYPE_TEXTAREA:
			// a whole html document (e.g. an e-mail body)
			if (value != null && value.toLowerCase().contains("/html>")) {
				return new WebViewData(itemType, title, value, field);
			}
			return new TitleValueData(itemType, title, value, field, getFieldType(field));
		default:
			return new TitleValueData(itemType, title, value, field, getFieldType(field));
		}
	}

	/**
	 * @return the row to edit the field in edit or new mode, or null for no row
	 */
	public Data getListItemInEditMode(int itemType, ContentValues values, Field field) {
		String value = values.getAsString("value");
		String title = field.getTitle();

		switch (field.getType()) {
		case Field.TYPE_DATE:
		case Field.TYPE_DATE_WHOLEDAY: {
			DateEditData d = new DateEditData(itemType, title, field, values.getAsLong("timestamp"));
			d.setWholeDay(field.getType() == Field.TYPE_DATE_WHOLEDAY);
			return d;
		}
		case Field.TYPE_COUNTRY:
			// the list dialog sets the chosen country code as value
			return new CountryEditData(itemType, title, value, field, value);
		case Field.TYPE_LIST:
			return new ListData(itemType, title, value, field);
		case Field.TYPE_MULTIPLE_LIST:
			return new MultipleListData(itemType, title, value, field);
		case Field.TYPE_RADIO_BTN_GROUP:
			return new RadioGroupData(itemType, title, value, field);
		case Field.TYPE_KEY_VALUE_LIST:
			return field.getKeyValueListData(itemType, title, value);
		case Field.TYPE_CHECKBOX:
			return new CheckboxData(itemType, title, value != null && value.trim().equalsIgnoreCase("true"), false, field);
		case Field.TYPE_DURATION: {
			double days = 0;
			if (Utility.isNotEmpty(value)) {
				try {
					days = Double.parseDouble(value);
				} catch (NumberFormatException e) {
					logger.w("no duration: " + value);
				}
			}
			return new DurationEditData(itemType, title, field, days);
		}
		case Field.TYPE_PERCENT_SLIDER:
			return new PercentSliderData(itemType, title, value, field, true);
		case Field.TYPE_CUSTOM:
			return null;
		default:
			return new TitleValueEditData(itemType, title, value, field);
		}
	}

	/**
	 * Collects the values of all editable rows to be saved; a row is written when it was changed
	 * (in new mode also when it holds a value). Radio groups are always written.
	 */
	@Override
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();

		for (Data d : data) {
			Field field = d.getField();
			if (field == null || d instanceof TitleData) {
				continue;
			}
			// Only editable fields are written.
			if (!field.isEditable() && !(newMode && field.isEditableInNewMode())) {
				continue;
			}
			boolean modified = d.isModified() || d instanceof RadioGroupData
					|| (newMode && Utility.isNotEmpty(d.getValue()));
			putDataToContentValues(d, values, modified);
		}
		// a saved start or end goes with the other one that holds a date, so the duration is computed from both
		String start = BaseDetailsEntity.START_DT.name, end = BaseDetailsEntity.END_DT.name;
		for (Data d : data) {
			if (d.getField() != null && values.containsKey(start) != values.containsKey(end) && Utility.isNotEmpty(d.getValue())
					&& (start.equals(d.getField().getFieldName()) || end.equals(d.getField().getFieldName()))) {
				putDataToContentValues(d, values, true);
			}
		}

		additionalContentValues(values);
		return values;
	}

	/**
	 * Writes one row into the values, if modified is true.
	 */
	public void putDataToContentValues(Data data, ContentValues values, boolean modified) {
		if (!modified) {
			return;
		}
		String fieldName = data.getField().getFieldName();

		if (data instanceof DurationEditData) {
			values.put(fieldName, ((DurationEditData) data).getAsDay());
		} else if (data instanceof DateEditData) {
			long timestamp = ((DateEditData) data).getTimeStamp();
			// 0 and -1 mean no date: a changed date that was cleared is sent empty, so the server drops it
			if (timestamp != 0 && timestamp != -1) {
				values.put(fieldName, DateConverter.getTimestampInGenWorldFormat(true, timestamp));
			} else {
				values.put(fieldName, "");
			}
		} else if (data instanceof CheckboxData) {
			values.put(fieldName, ((CheckboxData) data).isChecked());
		} else {
			putDataToContentValues(data, values);
		}
	}

	/**
	 * Called at the end of getContentValues to add values of subclasses.
	 */
	protected void additionalContentValues(ContentValues values) {
	}

	/**
	 * Appends the positions (e.g. of a voucher or an opportunity) under a title; positions loaded
	 * before are replaced.
	 */
	public void addPositionList(Cursor cursor, PositionEntity entity, int titleResId) {
		data.removeAll(positionRows);
		positionRows.clear();

		if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
			positionRows.add(new TitleData(mContext.getString(titleResId)));
			do {
				String pos = CursorUtility.getString(cursor, entity.getPositionField().name);
				String title = CursorUtility.getString(cursor, entity.getTitleField().name);
				String quantity = CursorUtility.getString(cursor, entity.getQuantityField().name);
				String unit = CursorUtility.getString(cursor, entity.getQuantityUnitField().name);
				String value = CursorUtility.getString(cursor, entity.getValueField().name);
				String currency = CursorUtility.getString(cursor, entity.getCurrentcyNatField().name);

				String quantityText = quantity == null ? null : (unit == null ? quantity : quantity + " " + unit);
				String valueText = value == null ? null : Utility.formatPrice(value, Utility.getCurrency(currency));

				positionRows.add(new PositionData(getItemType(cursor), pos, title, quantityText, valueText, null));
			} while (cursor.moveToNext());
			data.addAll(positionRows);
		}
		notifyDataSetChanged();
	}

	/**
	 * Shows the chosen colleague in the row of the given field.
	 */
	public void refreshColleague(String displayName, String fieldName) {
		for (Data d : data) {
			if (d instanceof ColleagueData && d.getField() != null && d.getField().getFieldName().equals(fieldName)) {
				d.setValue(displayName);
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * The working comment is needed while the status is the fourth possible value ("deferred").
	 */
	protected boolean checkIsWorkingCommentNeeded(String statusValue, Field statusField) {
		return Product.HAS_WORKINGSTATUS && statusValue != null && statusField != null
				&& statusField.getValuePositionInList(statusValue) == 3;
	}

	/**
	 * @return today 00:00:00 in the default time zone
	 */
	protected Calendar getStartOfTodayCalendar() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(DateConverter.startOfToday());
		return calendar;
	}

	/**
	 * A changed whole-day date holds local midnight; before saving, the callers shift it by the
	 * time zone offset so that it is saved as midnight UTC.
	 */
	protected boolean needCorrectDatesBeforeSave(Data data) {
		return data instanceof DateEditData && !(data instanceof DurationEditData) && data.getField() != null
				&& data.getField().getType() == Field.TYPE_DATE_WHOLEDAY && data.isModified();
	}

	/**
	 * Link types for TitleValueData: 3 e-mail, 4 phone number, 5 web address.
	 */
	@Override
	protected int getFieldType(Field field) {
		switch (field.getType()) {
		case Field.TYPE_EMAIL:
			return 3;
		case Field.TYPE_PHONENUMBER:
			return 4;
		case Field.TYPE_LINK:
			return 5;
		default:
			return super.getFieldType(field);
		}
	}

	public FormSchema getFormSchema() {
		return formSchema;
	}

	public void setFormSchema(FormSchema formSchema) {
		this.formSchema = formSchema;
	}

	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}

	public void setNewMode(boolean newMode) {
		this.newMode = newMode;
	}

	@Override
	public boolean isEditMode() {
		return editMode;
	}

	@Override
	public boolean isNewMode() {
		return newMode;
	}

	public String getETag() {
		return eTag;
	}

	public void setGWNOTESFORMATIsZero(boolean isZero) {
		this.GWNOTESFORMATIsZero = isZero;
	}

	public void setIsServerVersionAppropriate(boolean appropriate) {
		this.isServerVersionAppropriate = appropriate;
	}

	public void setDefaultCurrencyNat(String defaultCurrencyNat) {
		this.defaultCurrencyNat = defaultCurrencyNat;
	}

	/**
	 * Contact data to fill into a new record; used by the phone call adapter.
	 */
	public void setPrefillableContact(ContactPrefillData contactPrefillData) {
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
	 * Linked contacts go to the end, above the spacer of the edit mode.
	 */
	@Override
	public int getLinkedContactListInsertPosition() {
		int size = data.size();
		return size > 0 && data.get(size - 1) instanceof SpacerData ? size - 1 : size;
	}

	@Override
	public void dataChanged(int position, Bundle extras) {
	}
}
