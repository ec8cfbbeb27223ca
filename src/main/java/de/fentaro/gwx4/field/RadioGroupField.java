/*
 * A Field fixed to TYPE_RADIO_BTN_GROUP that also keeps two resource ids, one for the value array
 * and one for the title array; the constructors take the value id before the title id.
 * setSchemaData never remaps radio groups, so the type stays as set.
 */
package de.fentaro.gwx4.field;

public class RadioGroupField extends Field {

	private int title_array_resid;
	private int value_array_resid;
	
	public RadioGroupField(final de.fentaro.gwx4.provider.entity.Field f, final boolean editable, final boolean alwaysVisible,
					final int value_array_resid, final int title_array_resid) {
		this(f.name, editable, alwaysVisible, value_array_resid, title_array_resid);
	}
	
	public RadioGroupField(final String name, final boolean editable, final boolean alwaysVisible, 
					final int value_array_resid, final int title_array_resid) {
		super(name, TYPE_RADIO_BTN_GROUP, editable, alwaysVisible);
		this.title_array_resid = title_array_resid;
		this.value_array_resid = value_array_resid;
	}
	
	public int getValueArrayResid() {
		return value_array_resid;
	}
	
	public int getTitleArrayResid() {
		return title_array_resid;
	}
}
