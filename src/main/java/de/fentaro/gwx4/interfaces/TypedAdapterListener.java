/*
 * Lets typed list rows ask the host to open a date picker or a list dialog, and report checkbox
 * changes together with the new checked state.
 */
package de.fentaro.gwx4.interfaces;

import android.widget.TextView;

import de.fentaro.gwx4.adapter.datas.CheckboxData;
import de.fentaro.gwx4.adapter.datas.DateEditData;

public interface TypedAdapterListener {
	public void openDatePickerDialogFor( DateEditData data );
	
	public void openListDialogFor( TextView mTextView, int pos );
	
	public void onCheckboxChange( CheckboxData data, boolean isChecked );
}
