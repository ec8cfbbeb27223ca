/*
 * A row showing a percentage as colored text, with a SeekBar that is visible only in edit mode.
 * Dragging the bar writes the new progress back as the value and updates the text in place;
 * releasing it makes the adapter refresh so the list redraws from the stored value.
 */
package de.fentaro.gwx4.adapter.datas;

import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.field.Field;
import de.fentaro.gwx4.util.Utility;

public class PercentSliderData extends Data {

	private boolean editMode = false;
	private SeekBar valueControl;
	
	public PercentSliderData(int itemType, String title, String value, Field field, boolean editMode) {
		
		super(26);
		
		this.itemType = itemType;		
		this.title = title;
		this.field = field;
		this.editMode = editMode;
		
		// Null or empty becomes "0" so the parseInt in convertView has a number; any other
		// non-numeric text still throws there.
		if (value == null || value.equals("")) {
			value = "0";
		}
		
		initValue(value);
	}	
	
	@Override
	public void convertView(View convertView) {
        TextView titleText = (TextView) convertView.findViewById(R.id.title);
        TextView valueText = (TextView) convertView.findViewById(R.id.value);
        LinearLayout valueTextContainer = (LinearLayout) convertView.findViewById(R.id.value_container);
        valueControl = (SeekBar) convertView.findViewById(R.id.valuecontrol);

        // The listener is attached before setProgress, so a recycled bar whose old progress
        // differs fires onProgressChanged, which writes the bar's progress back as the value and
        // text.
        valueControl.setOnSeekBarChangeListener(seekBarChangeListener);
        
        final float dpMultiplier = context.getResources().getDisplayMetrics().density;
		int basePadding = (int) (10 * dpMultiplier);
		int moreSpacing = basePadding;

		if (editMode) {
			valueControl.setVisibility(View.VISIBLE);
		} else {
			valueControl.setVisibility(View.GONE);
		}
		
        if (!Utility.isEmpty(getTitle()) && getField().getType() != 1) {
			moreSpacing = (int) (30 * dpMultiplier);
			titleText.setVisibility(View.VISIBLE);
			titleText.setText(getTitle());
		} else {
			titleText.setVisibility(View.GONE);
		}

        int progress = Integer.parseInt(getValue());
        valueControl.setProgress(Integer.parseInt(getValue()));

        // Shown as, e.g., "42 %"; onProgressChanged uses the same format.
        valueText.setText("" + progress + " %");

        if (is_phone) {
        	valueTextContainer.setPadding(moreSpacing, basePadding, moreSpacing, basePadding);
        	titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        	valueText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        }
        
        // flag entfernen
        adapter.clearLinkify(valueText);

		Utility.setProgressColor(valueText, progress);
	}

	/**
	 * Only the bar inside the detached view has its listener cleared.
	 */
	@Override
	public void detachView(View v) {
		SeekBar bar = v != null ? (SeekBar) v.findViewById(R.id.valuecontrol) : null;
		if (bar != null) {
			bar.setOnSeekBarChangeListener(null);
		}		 
	}	
	
	private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Both adapter calls run only when the user lifts the finger, not on every progress
            // step.
            adapter.notifyAfterStatusBarChanged();
            adapter.notifyDataSetChanged();
        }

        public void onStartTrackingTouch(SeekBar seekBar) {}

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            setValue("" + progress);
            // Requires the bar's direct parent to be a LinearLayout that contains the R.id.value
            // text.
            LinearLayout parent = (LinearLayout) seekBar.getParent();
            TextView progressText = (TextView) parent.findViewById(R.id.value);
            Utility.setProgressColor(progressText, progress);
            progressText.setText("" + progress + " %");
        }
    };
}
