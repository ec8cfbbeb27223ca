/*
 * Base of every list item model. It holds the data type chosen by the subclass constructor, an
 * item type that selects the background, an optional Field and title, and a value pair for change
 * tracking. The adapter must call setBeforeConvert before convertView: it hands over the adapter,
 * click listener, TypedAdapterListener, context and position, reads the phone flag and injects the
 * controller via RoboGuice. Subclasses fill a recycled view in convertView and remove their
 * listeners in detachView.
 */
package de.fentaro.gwx4.adapter.datas;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.google.inject.Inject;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.activity.XRMBrowser;
import de.fentaro.gwx4.adapter.typed.TypedAdapter;
import de.fentaro.gwx4.controller.Controller;
import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.field.Field;
import de.fentaro.gwx4.interfaces.TypedAdapterListener;
import de.fentaro.gwx4.util.FileLogger;

import roboguice.RoboGuice;

/**
 * Base class for all informations held in one list item.
 * Should be derived for not "standard" items, like for datepicker or pictograms display.
 */
public abstract class Data {
	protected static FileLogger.Logger logger = FileLogger.getLogger(Data.class.getSimpleName());
	
	/**
	 * Null until setBeforeConvert runs the injection; subclass click handlers rely on it.
	 */
	@Inject protected Controller controller;

	
    /**
     * -1 means no id has been assigned.
     */
    protected int dataId = -1;
	/**
	 * Value at initialization, which isModified compares against the current value.
	 */
	private String value0;
	private String value;
	protected Field field;
	protected String title;
	private int dataType;
	protected int fieldType;
	protected int itemType;
	
	protected TypedAdapterListener listener;
	protected View.OnClickListener onClickListener;
	protected TypedAdapter adapter;
	protected Context context;
	protected boolean is_phone;
	protected boolean selected;
	protected int position;
	
	/**
	 * Package-private, so only classes in this package can subclass it. The row type becomes the
	 * data type, and item type 0 gives the transparent background.
	 */
	Data(int rowType) {
		dataType = rowType;
		fieldType = 0;
		itemType = 0;
		field = null;
		title = null;
	}
	
	/**
	 * @return the dataType
	 */
	public int getDataType() {
		return dataType;
	}

	/**
	 * @return the fieldType
	 */
	public int getFieldType() {
		return fieldType;
	}

	/**
	 * @return the itemType
	 */
	public int getItemType() {
		return itemType;
	}

	/**
	 * @return the field
	 */
	public Field getField() {
		return field;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		// Returns an empty string instead of null.
		return title != null ? title : "";
	}

	public String getValue() {
		return value;
	}
	
	protected void setTitle(String title) {
		this.title = title;
	}
	
	/** If value is changed */
	public boolean isModified() {
	    // Examples: initial and current both null gives false, and both "a" gives false. Initial
	    // null with current "a" gives true, as does initial "a" with current null.
	    boolean modified = true;

	    if (value0 == null) {
	        if (getValue() == null) {
	            modified = false;
	        }
	    } else if (value0.equals(getValue())) {
	        modified = false;
	    }
	   
        return modified;
    }
    
	public void setItemType(int itemType) {
		this.itemType = itemType;
	}
	
	/**
	 * Despite its name this only returns the field and changes nothing.
	 */
	public Field setField() {
		return field;
	}
	
	public void setField(Field field) {
		this.field = field;
	}

	/**
	 * Initialize value
	 * @param value
	 */
	protected void initValue(String value) {
		this.value0 = value;		
		this.value = value;
	}
	
	/** Sets value */
	public void setValue(String value) {
		this.value = value;		
	}
	
	public abstract void convertView(View convertView);
	public abstract void detachView(View v);

	public void setBeforeConvert(TypedAdapter ta, View.OnClickListener onClickListener, TypedAdapterListener listener, Context context, int position) {
		this.adapter = ta;
		this.onClickListener = onClickListener;
		this.listener = listener;
		this.context = context;
		this.position = position;
		// The phone flag is re-read on every bind, and the selection flag is reset to false.
		is_phone = XRMBrowser.getIsPhoneConstant();
		selected = false;
		
		// Injection needs a context, so the controller is only available after this call.
		RoboGuice.getInjector(context).injectMembers(this);
	}
	
	/**
	 * Item types 0 to 5 each map to a background; any other value leaves the current background in
	 * place. The selected parameter, not the field, decides the tint.
	 */
	public void addBackgroundTo(View v, boolean selected) {
		switch (this.getItemType()) {
		case 0: 
			v.setBackgroundResource(R.drawable.transparent);
			break;
		case 1: 
			v.setBackgroundResource(R.drawable.item_one_background_selector);
			break;
		case 2: 
			v.setBackgroundResource(R.drawable.item_top_background_selector);
			break;
		case 3: 
			v.setBackgroundResource(R.drawable.item_middle_background_selector);
			break;
		case 4: 
			v.setBackgroundResource(R.drawable.item_bottom_background_selector);
			break;
		case 5: 
			v.setBackgroundResource(R.drawable.list_background_one_leave_app_selector);
			break;
		}			

		Drawable mDrawable = v.getBackground();
		// Selected rows tint the background with the adapter's selectedColor using SRC_ATOP.
		// Otherwise the filter is cleared, so a recycled background loses a tint left by an
		// earlier selected row.
		if(mDrawable != null) {
			if(selected) {
				mDrawable.setColorFilter(adapter.selectedColor, PorterDuff.Mode.SRC_ATOP);
			} else {
				mDrawable.clearColorFilter();
			}
		}
	}
	
	/**
     * @param dataId the dataId to set
     */
    public void setDataId(int dataId) {
        this.dataId = dataId;
    }

    /**
     * @return the id
     */
    public int getDataId() {
        return dataId;
    }
    
	public void invalidate() {
		// With the initial value cleared, any non-null value counts as modified. For example, "x"
		// then reports true, while null still reports false.
		value0 = null;
	}
	
	/**
	 * No-op defaults for items without a gguid.
	 */
	public void setGguid(Gguid gguid) { }
	
	public String getGguid() { return null; }
}
