/*
 * Section header row that shows the title and, only when its field is the normal notes field, a
 * timestamp button. A click on that button builds a header line with the current date and time,
 * plus the adapter's current user if there is one, and places it in front of the value of the
 * linked TitleValueEditData. The result is written into that data and its edit field, the adapter
 * rebinds, and then the field is focused with the soft keyboard open. setTvd must link the edit
 * data before the button is clicked.
 */
package de.fentaro.gwx4.adapter.datas;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.provider.ProviderEntity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Section title. For the notes field it shows a button that inserts a timestamp.
 */
public class TitleData extends Data {

	/**
	 * Linked notes edit data, set through setTvd and written by insertTimestamp.
	 */
	TitleValueEditData tvd = null;
	private ImageButton timestampButton;


	public TitleData(String title) {
		super(1);
		this.title = title;
	}

	@Override
	public void convertView(View convertView) {
		TextView tvTitle = (TextView) convertView.findViewById(R.id.title);
		timestampButton = (ImageButton) convertView.findViewById(R.id.timestamp_button);

		if(is_phone) {
			tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		}
		tvTitle.setText(getTitle());

		// Otherwise the button is hidden and its listener cleared, so a recycled row does not keep
		// the handler from an earlier bind.
		if(getField()!=null && getField().getFieldName()!=null && getField().getFieldName().equalsIgnoreCase(ProviderEntity.NOTES2.name) && getField().isNormalField()) {
			timestampButton.setOnClickListener(insertTimestampListener);
			timestampButton.setVisibility(View.VISIBLE);
		}else{
			timestampButton.setOnClickListener(null);
			timestampButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Inserts a header with the current date and time (and the current user, if known)
	 * in front of the current content of the notes editfield.
	 */
	private View.OnClickListener insertTimestampListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			insertTimestamp();
		}
	};

	private void insertTimestamp(){
		if(getField().getFieldName().equalsIgnoreCase(ProviderEntity.NOTES2.name) && getField().isNormalField()) {
			// Day.month.year hour:minute in the device's default locale and time zone.
			DateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
			df.setTimeZone(TimeZone.getDefault());
			String currentTimeAndDate = df.format(new Date());

			String oldvalue = tvd.getValue();
			StringBuilder builder = new StringBuilder();
			builder.append("----- ");
			builder.append(currentTimeAndDate);
			if(this.adapter.getCurrentUser()!=null){
				builder.append(" (");
				builder.append(this.adapter.getCurrentUser());
				builder.append(")");
			}
			builder.append(" -----");
			builder.append("\n\n");
			// curPos is the length of the header including its two line breaks, which is the
			// offset where the old notes start.
			final int curPos = (builder.length());
			if(oldvalue!=null){
				builder.append(oldvalue);
			}
			tvd.setValue(builder.toString());
			((TitleValueEditData)tvd).value.setText(builder.toString());

			adapter.notifyDataSetChanged();
			((TitleValueEditData)tvd).value.post(new Runnable() {
				@Override
				public void run() {
					((TitleValueEditData)tvd).value.requestFocus();
					InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(((TitleValueEditData)tvd).value, 0);
					if(((TitleValueEditData)tvd).value.getText().length()!=0){
						// cursor on the empty line below the header
						((TitleValueEditData)tvd).value.setSelection(curPos-1);
					}
				}
			});
		}
	}

	public void setTvd(TitleValueEditData tvd) {
		this.tvd = tvd;
	}

	@Override
	public void detachView(View v) {
		// NOOP

	}

}
