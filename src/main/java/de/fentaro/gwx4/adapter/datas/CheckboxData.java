/*
 * Editable boolean row that keeps the current and the initial checked state and binds them to a
 * CheckBox. The change listener attached in convertView writes user toggles back into this item
 * and reports them to the TypedAdapterListener. detachView removes that listener. isModified
 * compares the current state with the initial one.
 */
package de.fentaro.gwx4.adapter.datas;

import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.field.Field;

/**
 * Data for checkbox edit.
 */
public class CheckboxData extends Data {
	private boolean readonly;
	private boolean checked;
	
	/**
	 * Checked state given to the constructor; isModified compares against it.
	 */
	private boolean checked0;
	
	private CompoundButton.OnCheckedChangeListener changeListener = new CompoundButton.OnCheckedChangeListener() {	
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Callbacks where the box already matches the stored state are ignored, so the
			// listener only hears real changes. An example is the setChecked in convertView on a
			// rebind.
			if(isChecked() != isChecked) {
				setChecked(isChecked);
				if(listener != null) {
					listener.onCheckboxChange(CheckboxData.this, isChecked);
				}
			}	    			    
		}
	};

	public CheckboxData(int itemType, String title, boolean checked, boolean readonly, Field field) {
		super(8);
		
		this.itemType = itemType;
		this.title = title;
		
		checked0 = checked;
		this.checked = checked;
		this.field = field;
		this.readonly = readonly;
	}
	
	public boolean isChecked() {
		return checked;
	}
	
	public boolean isReadOnly() {
		return readonly;
	}
	
	public void setChecked(boolean isChecked) {
		checked = isChecked;
	}

	@Override
	public boolean isModified() {
		return checked != checked0;
	}

	@Override
	public void convertView(View convertView) {
		TextView checkboxTitle = (TextView) convertView.findViewById(R.id.title);
		final CheckBox label = (CheckBox)convertView.findViewById(R.id.value);
		

		// The label comes from the field's title, not the title passed to the constructor, so a
		// non-null field is needed here.
		checkboxTitle.setText(getField().getTitle());
		if(is_phone) {
        	checkboxTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);        	
        }
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)checkboxTitle.getLayoutParams();
		lp.weight = 1.0f;
		checkboxTitle.setLayoutParams(lp);			


		// The listener is attached before the state is set. setChecked on a recycled box then
		// fires a callback that the equality check above filters out.
		label.setEnabled(true);
		label.setOnCheckedChangeListener(changeListener);


		label.setChecked(isChecked());
		// Read-only rows still show their state but cannot be toggled.
		label.setEnabled(isReadOnly() ? false : true);
	}
	
	@Override
	public void detachView(View v) {
		CheckBox label = (CheckBox)v.findViewById(R.id.value);
		// Detaching keeps a recycled checkbox from reporting changes to this item.
		label.setOnCheckedChangeListener(null);
	}

}
