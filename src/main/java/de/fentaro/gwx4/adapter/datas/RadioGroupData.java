/*
 * Builds one radio button per entry of the field's title array at bind time. It checks the button
 * whose entry in the parallel integer value array equals the parsed current value. Button ids are
 * the index plus 100, and the check listener maps the id back into values, so values must be
 * loaded by convertView before any check event. detachView removes the listener before removing
 * the buttons and clearing the check, so the teardown does not write a value.
 */
package de.fentaro.gwx4.adapter.datas;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.field.Field;
import de.fentaro.gwx4.field.RadioGroupField;

/**
 * Shows the values of a radio group field as radio buttons.
 */
public class RadioGroupData extends Data {
	
	/**
	 * Read from the field's value array resource in convertView and indexed by the check listener;
	 * titles and values are expected in the same order.
	 */
	int[] values;


	public RadioGroupData(int itemType, String title,
			String value, Field field) {
		super(12);

		this.title = title;
		this.itemType = itemType;
		this.field = field;

		initValue(value);
	}

	@Override
	public void convertView(View convertView) {

		RadioGroup group = (RadioGroup)convertView.findViewById(R.id.radiogroup);
		RadioButton rb;
		RadioGroup.LayoutParams params;

		RadioGroupField rgf = (RadioGroupField)getField();

		String[] titles = convertView.getResources().getStringArray(rgf.getTitleArrayResid());
		values = convertView.getResources().getIntArray(rgf.getValueArrayResid());


		// state stays -1 for a null or non-numeric value. Then no button matches unless the value
		// array contains -1, and check(-1) clears the selection.
		int state = -1;
		if(null != getValue() ) {
			String value = getValue();
			try {
				state = Integer.parseInt(value);
			} catch ( NumberFormatException e) {
				logger.e(""+e);
			}
		}
		int selected_id = -1;

		// button ids are offset by 100 from the index in values
		for(int id = 0;id < titles.length; id++) {

			rb = new RadioButton(convertView.getContext());
			params = new RadioGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			rb.setLayoutParams(params);
			rb.setText(titles[id]);
			rb.setTextColor(Color.BLACK);
			rb.setId(100+id);

			group.addView(rb);


			if(state == values[id]) {
				selected_id = 100+id;
			}
		}

		// The listener is attached after check, so selecting the stored value does not write it
		// back.
		group.check(selected_id);

		group.setOnCheckedChangeListener(checkListener);

	}

	private RadioGroup.OnCheckedChangeListener checkListener =
			new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {

			// Example: checking the button with id 102 stores values[2] as a string.
			RadioGroupData.this.setValue(""+values[checkedId-100]);
		}
	};

	@Override
	public void detachView(View view) {
		RadioGroup group = (RadioGroup)view.findViewById(R.id.radiogroup);
		group.setOnCheckedChangeListener(null);
		group.removeAllViews();
		group.clearCheck();

	}


}
