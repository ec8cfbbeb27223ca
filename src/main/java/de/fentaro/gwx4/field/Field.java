/*
 * Describes one form field: its name, widget type constant, edit and visibility flags, and an
 * optional list of selectable values. Constructors set the name, type and flags; setSchemaData
 * then refines the type, title, length, precision, cardinality and value lists from a per-field
 * JSON schema object. The value list drives the lookup helpers that turn stored codes into labels,
 * positions and default values. The type chooses the storage column type, and the cardinality
 * chooses which list data class a key-value list uses.
 */
package de.fentaro.gwx4.field;

import de.fentaro.gwx4.adapter.datas.Data;
import de.fentaro.gwx4.adapter.datas.ListData;
import de.fentaro.gwx4.adapter.datas.MultipleListData;
import de.fentaro.gwx4.adapter.dialog.ListDialogItem;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.Utility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Field {

	/**
	 * Returned by position lookups when a code is not found, and used as the "no default" marker
	 * for defaultValuePosition.
	 */
	public static final int INVALID_POSITION = -1;
	public static final int TYPE_PERCENT_SLIDER = 18;
	public static final int TYPE_NUMBER_INT = 19;
	private static FileLogger.Logger logger = FileLogger
			.getLogger(Field.class.getSimpleName());

	public static final int TYPE_LINK = 4;
	public static final int TYPE_TEXTAREA = 1;
	public static final int TYPE_TEXT = 0;
	public static final int TYPE_PHONENUMBER = 2;
	public static final int TYPE_EMAIL = 3;
	public static final int TYPE_DATE_WHOLEDAY = 6;
	public static final int TYPE_DATE = 5;
	public static final int TYPE_COUNTRY = 7;
	public static final int TYPE_CHECKBOX = 8;
	public static final int TYPE_LIST = 9;
	public static final int TYPE_NUMBER = 10;
	public static final int TYPE_GGUID = 11;
	public static final int TYPE_MULTIPLE_LIST = 12;
	public static final int TYPE_RADIO_BTN_GROUP = 13;
	public static final int TYPE_KEY_VALUE_LIST = 14;
	public static final int TYPE_CURRENCY = 15;
	public static final int TYPE_TEXT_CAP_NAME = 16;
	public static final int TYPE_DURATION = 17;
	public static final int TYPE_CUSTOM = 20;

	public static final int FORM_BOTH = 0;
	public static final int FORM_PERSON = 1;
	public static final int FORM_COMPANY = 2;

	private String fieldName;
	private int type;
	private ArrayList<ListDialogItem> possibleValues;
	private int maxLength;
	private String title;
	private boolean mandatory;
	/**
	 * By default a field shows in both view and edit mode, has no default value, and allows no
	 * custom values until setSchemaData says otherwise.
	 */
	private Display display = Display.BOTH;
	private int defaultValuePosition = INVALID_POSITION;
	private boolean customValueAllowed = false;
    private int precision;

    public enum Cardinality {
		ZERO_TO_N,
		ZERO_TO_ONE,
		ONE,
		ONE_TO_N
    }

    private Cardinality cardinality;

    /*
     * contact person
     */
    boolean disableContactPersonEdit;

	boolean editable;
	boolean editableInNewMode;
	boolean alwaysVisible;

	/**
	 * Stays false unless setAdditionalField changes it, as the additional-fields XML parser does.
	 */
	boolean additionalField = false;

    /**
     * copy ctor
     * @param other
     */
    public Field(final Field other) {
        this.fieldName = other.fieldName;
        this.type = other.type;
        this.possibleValues = other.possibleValues;
        this.customValueAllowed = other.customValueAllowed;
        this.disableContactPersonEdit = other.disableContactPersonEdit;
        this.title = other.title;
        this.maxLength = other.maxLength;
        this.alwaysVisible = other.alwaysVisible;
        this.editable = other.editable;
        this.editableInNewMode = other.editableInNewMode;
        this.precision = other.precision;
        this.mandatory = other.mandatory;
        this.cardinality = other.cardinality;
        this.display = other.display;
        this.defaultValuePosition = other.defaultValuePosition;
    }

    /**
     * Every other constructor delegates here. Members without a parameter keep their defaults:
     * title null, maxLength and precision 0, not mandatory, no cardinality and no value list.
     */
    public Field(final String fieldName, final int type, final boolean editable,
			final boolean alwaysVisible,
			final boolean disableContactPersonEdit,
			final boolean editableInNewMode){
		   this.fieldName = fieldName;
		   this.type = type;
		   this.editable = editable;
		   this.editableInNewMode = editableInNewMode;
		   this.alwaysVisible = alwaysVisible;
		   this.disableContactPersonEdit = disableContactPersonEdit;
	}

	/**
	 * Only keys that are present and not JSON null are read, so absent keys keep earlier values.
	 * One JSONException handler covers the whole method: if a value such as maxLength is not a
	 * number, settings read before it stay applied and the rest are skipped.
	 */
	public void setSchemaData(JSONObject js) {
		try {
			if (!js.isNull("displayname")) {
				this.title = js.getString("displayname");
				
				logger.d(fieldName + " displayname:"
						+ title);
			}

			if (!js.isNull("maxLength")) {

				this.maxLength = js.getInt("maxLength");
				
				logger.d(fieldName + " maxLength:"
						+ maxLength);
			}
            if (!js.isNull("precision")) {
                this.precision = js.getInt("precision");
            }
			
			if (!js.isNull("type")) {
				String type_str = js.getString("type");

                // Types chosen in the constructor for radio groups, durations, currencies, phone
                // numbers and percent sliders are kept whatever the schema type says.
                if (this.type == TYPE_RADIO_BTN_GROUP
                      || this.type == TYPE_DURATION
                      || this.type == TYPE_CURRENCY
                      || this.type == TYPE_PHONENUMBER
                      || this.type == TYPE_PERCENT_SLIDER) {
				    // ignore type mapping
                } else if (type_str.equalsIgnoreCase("DATETIME")) {
					// A whole-day date stays whole-day; any other field with a DATETIME schema
					// type becomes TYPE_DATE.
					if (this.type != TYPE_DATE_WHOLEDAY)
						this.type = TYPE_DATE;
				} else if (type_str.equalsIgnoreCase("INT")) {
					
					// new type for only number & no float 
					if (this.type != TYPE_KEY_VALUE_LIST)
						this.type = TYPE_NUMBER_INT;
						
						
				} else if (type_str.equalsIgnoreCase("DECIMAL")) {
					this.type = TYPE_NUMBER;
				} else if (type_str.equalsIgnoreCase("DOUBLE")) {
					this.type = TYPE_NUMBER;
				} else if (type_str.equalsIgnoreCase("STRING")) {

					// check if skip
					if (this.type != TYPE_LINK && this.type != TYPE_PHONENUMBER
							&& this.type != TYPE_NUMBER
							&& this.type != TYPE_EMAIL
							&& this.type != TYPE_TEXTAREA
							&& this.type != TYPE_TEXT_CAP_NAME
							&& this.type != TYPE_COUNTRY
							&& this.type != TYPE_KEY_VALUE_LIST) {

						// STRING only turns types without their own text-based handling into plain
						// text: a field built as TYPE_EMAIL stays TYPE_EMAIL, while a
						// TYPE_CHECKBOX field becomes TYPE_TEXT.
						this.type = TYPE_TEXT;
					}
				} else if (type_str.equalsIgnoreCase("TEXT")) {
					this.type = TYPE_TEXTAREA;
				} else if (type_str.equalsIgnoreCase("BOOLEAN")) {
					this.type = TYPE_CHECKBOX;
				} 
				
				else if (type_str.equalsIgnoreCase("GGUID")) {
					this.type = TYPE_GGUID;
				} 
				else if(type_str.equalsIgnoreCase("STRINGSUGGEST")){
					// Suggest types switch to single or multiple choice lists, except that country
					// fields keep TYPE_COUNTRY.
					if(this.type != TYPE_COUNTRY){
						
						logger.w("TYPETO LIST BEF: " + this.type+ " - " + this.fieldName);
						
						this.type = TYPE_LIST;
						
						
					}
				}
				else if(type_str.equalsIgnoreCase("STRINGLISTSUGGEST")){
					if(this.type != TYPE_COUNTRY){
						
						logger.w("TYPETO LIST BEF: " + this.type+ " - " + this.fieldName);
						
						this.type = TYPE_MULTIPLE_LIST;
						
						
					}
				}
                else if(type_str.equalsIgnoreCase("SELECTIONVALUELIST")){
                    this.type = TYPE_KEY_VALUE_LIST;
                    // The cardinality string must exactly match an enum constant name such as
                    // "ZERO_TO_N"; otherwise Enum.valueOf throws IllegalArgumentException, which
                    // the JSONException handler does not catch. Setting the cardinality also sets
                    // the mandatory flag.
                    if (!js.isNull("cardinality")) {
                        setCardinality(Cardinality.valueOf(js.getString("cardinality")));
                    }
                }
                else if(type_str.equalsIgnoreCase("CURRENCY")){
					this.type = TYPE_CURRENCY;
				}
			}

			/*
			 * suggestedValues
						        "suggestedValues": [
                                            "aa",
                                            "bb"
                                        ]
			 */
			if (!js.isNull("suggestedValues")) {
				// Suggested values are plain strings used as both code and label, so ["aa","bb"]
				// gives the items (aa, aa) and (bb, bb).
				JSONArray list = js.getJSONArray("suggestedValues");
				possibleValues = new ArrayList<ListDialogItem>();

				/*
				 * name == code?
				 */
				
				for (int j = 0; j < list.length(); j++) {
						
						final String value = list.getString(j);
						possibleValues.add(new ListDialogItem(value, value));
						
				}
			}

			/*
			 * possibleValues: objects with "GGUID" (code) and "displayName" (label)
			 */
			if (!js.isNull("possibleValues")) {
				// Handled after suggestedValues, so when both keys exist this list replaces the
				// suggestions. Entries without both GGUID and displayName are skipped.
				JSONArray list = js.getJSONArray("possibleValues");
				possibleValues = new ArrayList<ListDialogItem>();

				for (int j = 0; j < list.length(); j++) {
						
						final JSONObject objj = list.getJSONObject(j);

						if (objj.isNull("GGUID") || objj.isNull("displayName"))
							continue;

						final String code = objj.getString("GGUID");
						final String disp = objj.getString("displayName");
	
						possibleValues.add(new ListDialogItem(code, disp));
						
					}
			}

			if (!js.isNull("customValueAllowed")) {
				customValueAllowed = js.getBoolean("customValueAllowed");
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

    /**
	 * Field for normal metadata xml ctors
	 * @param f
	 */
	public Field(final de.fentaro.gwx4.provider.entity.Field f) {
		this(f.name, TYPE_TEXT, false, true, false);
	}

	public Field(final de.fentaro.gwx4.provider.entity.Field f, final int type,
			final boolean editable, final boolean alwaysVisible) {
		this(f.name, type, editable, alwaysVisible, false);
	}

	public Field(final de.fentaro.gwx4.provider.entity.Field f, final int type,
			final boolean editable, final boolean alwaysVisible,

			final boolean disableContactPersonEdit) {
		this(f.name, type, editable, alwaysVisible, disableContactPersonEdit, false);
	}

	public Field(final de.fentaro.gwx4.provider.entity.Field f, final int type,
			final boolean editable, final boolean alwaysVisible,
			final boolean disableContactPersonEdit,

			final boolean editableInNewMode) {
		this(f.name, type, editable, alwaysVisible, disableContactPersonEdit, editableInNewMode);
		
	}
	 public Field(final String fieldName){
         this(fieldName, TYPE_TEXT, false, true, false);
	 }

    public Field(final String fieldName, final int type, final boolean editable,
                 final boolean alwaysVisible) {
        this(fieldName, type, editable, alwaysVisible, false);
    }

    public Field(final String fieldName, final int type, final boolean editable,
                 final boolean alwaysVisible,
                 final boolean disableContactPersonEdit) {
        this(fieldName, type, editable, alwaysVisible, disableContactPersonEdit, false);
    }

	public boolean isCPEditDisabled(){
		return disableContactPersonEdit;
	}
	
	public String getFieldName() {
		return fieldName;
	}


	public boolean isAlwaysVisible() {
		return alwaysVisible;
	}

	public ArrayList<ListDialogItem> getPossibleValues() {
		return possibleValues;
	}
	public ListDialogItem getItemFromList(final String code) {
			return Utility.getItemFromList(possibleValues, code);
	}
	/**
	 * Walks the list while counting positions; a negative or too large pos, or a missing list,
	 * gives null.
	 */
	public ListDialogItem getItemFromList(final int pos) {
		if (possibleValues != null) {
			int i = 0;
			for (final ListDialogItem item : possibleValues) {
				if (i == pos)
					return item;
				i++;
			}
                        return null;
		} else
			return null;
	}

    /**
     * Tries the whole code first. If that finds nothing and the code contains commas, each trimmed
     * part is looked up and the found labels are joined with ", ", using an item's code when its
     * label is null. Parts without a match are left out, and if no part matches, the raw code is
     * returned. Example: for "a, b", where "a" finds label "Alpha" and "b" finds an item without a
     * label, the result is "Alpha, b".
     */
    public String getLabelFromList(final String code) {
        if (code == null)
            return null;

        String label = null;

        ListDialogItem item = getItemFromList(code);

        if (item != null) {
            label = item.getLabel();
        } else {
            if (code.indexOf(",") != -1) {

                String[] parts = code.split(",");

                for (final String part : parts) {
                    item = getItemFromList(part.trim());
                    if (item != null) {
                        String lab;
                        if (item.getLabel() != null) {
                            lab = item.getLabel();
                        } else {
                            lab = item.getCode();
                        }
                        if (label == null) {
                            label = lab;
                        } else {
                            label += ", " + lab;
                        }
                    }
                }
            }

            if (label == null) {
                label = code;
            }

        }

        return label;
    }
	
	/**
	 * Uses an exact, case-sensitive comparison of item codes and returns the index of the first
	 * match, or INVALID_POSITION.
	 */
	public int getValuePositionInList(final String code) {
		if (possibleValues != null) {
			int i = 0;
			for (final ListDialogItem item : possibleValues) {
				if (item.getCode().equals(code))
					return i;
				i++;
			}
                        return INVALID_POSITION;
		} else
			return INVALID_POSITION;
	}

    /**
     * Mandatory follows the lower bound: ZERO_TO_N and ZERO_TO_ONE make the field optional, while
     * ONE and ONE_TO_N make it mandatory.
     */
    private void setCardinality(Cardinality cardinality) {
        this.cardinality = cardinality;
        switch (this.cardinality) {
            case ZERO_TO_N:
            case ZERO_TO_ONE:
                setMandatory(false);
                break;
            case ONE:
            case ONE_TO_N:
                setMandatory(true);
                break;
        }
    }

    public Cardinality getCardinality() {
        return this.cardinality;
    }

    public int getPrecision() {
        return this.precision;
    }

	public boolean isCustomValueAllowed() {
		return customValueAllowed;
	}

	public boolean isEditable() {
		return editable;
	}

	public boolean isEditableInNewMode() {
		return editableInNewMode;
	}

	public String getTitle() {
		// When Utility.isEmpty reports the title empty, the field name is shown instead, for
		// example "END_DT".
		return Utility.isEmpty(title) ? fieldName : title;
	}
	
	public int getMaxLength() {
		return maxLength;
	}

	public int getType() {
		return type;
	}

	/**
	 * Gives the column type for the stored value: whole numbers and durations as INTEGER, both
	 * date types as DATEINT, and everything else, checkboxes included, as TEXT.
	 */
	public String getDBType(){
		String st;
		switch(type){
			
			case (Field.TYPE_NUMBER_INT):
				st = "INTEGER";
				break;
			case(Field.TYPE_CHECKBOX) :
				st = "TEXT";
				break;
			case(Field.TYPE_DATE):
			case(Field.TYPE_DATE_WHOLEDAY):
				st = "DATEINT";
				break;
			case (de.fentaro.gwx4.field.Field.TYPE_DURATION):
				st = "INTEGER";
				break;
			default:
				st = "TEXT";
				break;
		}
		return st;
	}
	
	

	public void setType(final int type) {
		this.type = type;
	}

	public void setEditable(final boolean editable) {
		this.editable = editable;
	}
	
	public boolean isEndDate() {
		// Case-sensitive match on the two end-date field names only.
		return fieldName.equals("END_DT") || fieldName.equals("ENDDATE");
	}

	public String toString() {
		return fieldName;
	}

	/**
	 * Returns this so that setter calls can be chained.
	 */
	public Field setMandatory(final boolean mandatory) {
		this.mandatory = mandatory;
		return this;
	}

	public boolean isMandatory() {
		return mandatory;
	}

	public Field setDefaultValuePosition(final int defaultValuePosition) {
		this.defaultValuePosition = defaultValuePosition;
		return this;
	}
	
	/**
	 * Returns the code of the item at defaultValuePosition, or an empty string when no default is
	 * set, there is no value list, or the position is past its end. Example: position 1 in a list
	 * with the codes x and y gives "y", while position 2 gives "".
	 */
	public String getDefaultValue(){
		if(defaultValuePosition == INVALID_POSITION)
			return "";
		else if(getPossibleValues() != null && defaultValuePosition < getPossibleValues().size())
			return getItemFromList(defaultValuePosition).getCode();
		else if(getPossibleValues() != null && defaultValuePosition < getPossibleValues().size())
			return "" + defaultValuePosition;
		else return "";
	}

	public Field setPossibleValues(final ArrayList<ListDialogItem> list) {
		this.possibleValues = list;
		return this;
	}

	public boolean visibleInView() {
		return display == Display.VIEW || display == Display.BOTH;
	}

	public boolean visibleInEdit() {
		return display == Display.EDIT || display == Display.BOTH;
	}

	public Field setDisplay(final Display display) {
		this.display = display;
		return this;
	}

	public static enum Display {
		VIEW, EDIT, BOTH
	}

    /**
     * A missing cardinality counts as single choice: null, ZERO_TO_ONE and ONE give ListData,
     * while ZERO_TO_N and ONE_TO_N give MultipleListData.
     */
    public Data getKeyValueListData(final int id, final String label, final String code) {
        if (cardinality == null || cardinality == Cardinality.ZERO_TO_ONE || cardinality == Cardinality.ONE) {
            return new ListData(id, label, code, this);
        } else {
            return new MultipleListData(id, label, code, this);
        }
    }

	public boolean isNormalField() {
		return !additionalField;
	}
	
	public boolean isAdditionalField() {
		return additionalField;
	}

	public void setAdditionalField(boolean additionalField) {
		this.additionalField = additionalField;
	}
}
