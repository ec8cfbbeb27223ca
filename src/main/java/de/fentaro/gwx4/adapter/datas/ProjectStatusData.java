/*
 * Shows a project status through three TextViews in one row. In read mode only the view whose
 * index matches the current status is visible; in edit mode all three are visible and clickable.
 * convertView first caches the view references, which every later step reads, then sets visibility
 * and bold font, shrinks the font on phones, adds listeners in edit mode, and finally sets the
 * container's weight sum. A click writes the chosen status from Project.STATUS_VALUES into the
 * value and asks the adapter to rebind, which runs convertView again so the bold marker moves.
 */
package de.fentaro.gwx4.adapter.datas;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.field.Field;
import de.fentaro.gwx4.provider.entity.details.Project;

/**
 * shows project status as clickable textviews
 */
public class ProjectStatusData extends Data {

	public static final int MODE_READ = 0;

	public static final int MODE_EDIT = 1;

	/**
	 * Filled by setViewReferences; the entries stay null until the first convertView.
	 */
	TextView statusText[] = new TextView[3];
	ViewGroup container;
	int mode = MODE_READ;

	public ProjectStatusData(int itemType, String title, String status,
			Field field, int mode) {
		super(13);

		this.field = field;
		this.itemType = itemType;
		this.title  = title;
		this.mode = mode;

		initValue(status);
	}



	@Override
	@SuppressLint("NewApi")
	public void convertView(View convertView) {

		//convert view
		setViewReferences(convertView);

		//set visibilities and font
		setStatusVisibilities();

		if(is_phone) {
			decreaseFontSize();
		}

		if(mode==MODE_EDIT) {
			setAnimation();
			addClickListenersToTextviews();
		}

		setWeightSumByMode();
	}

	private void setViewReferences(View convertView) {
		container = (ViewGroup) convertView;
		statusText[0] = (TextView) convertView.findViewById(R.id.status0);
		statusText[1] = (TextView) convertView.findViewById(R.id.status1);
		statusText[2] = (TextView) convertView.findViewById(R.id.status2);
	}

	private void setStatusVisibilities() {
		int selected = which();

		for(int i = 0;i < statusText.length; i++) {
			// The selected view is bold. If getStatusIndex returns a value outside 0 to 2, no view
			// is bold, and in read mode all three are hidden.
			statusText[i].setVisibility(i == selected || mode == MODE_EDIT ? View.VISIBLE : View.GONE);
			statusText[i].setTypeface(i == selected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		}
	}

	private void decreaseFontSize() {
		for(TextView status : statusText) {
			status.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		}
	}

	/**
	 * Empty hook, called only in edit mode just before the click listeners are attached, so a
	 * subclass can override it.
	 */
	protected void setAnimation(){
	}

	private void addClickListenersToTextviews() {
		for(int i = 0; i < statusText.length;i++) {
			statusText[i].setOnClickListener(statusClickListener);
		}
	}

	private int which() {
		return Project.getStatusIndex(getValue());
	}

	private void setWeightSumByMode() {
		// The weight sum follows the number of visible status views: 3 in edit mode, 1 in read
		// mode. The container must be a LinearLayout, or the cast throws.
		if(mode == ProjectStatusData.MODE_EDIT) {
			((LinearLayout)container).setWeightSum(3.0f);
		} else {
			((LinearLayout)container).setWeightSum(1.0f);
		}
	}

	View.OnClickListener statusClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// the tag of each status view holds its index
			int which = Integer.valueOf( (String) view.getTag());

			// Example: a click on the view tagged "2" sets the value to STATUS_VALUES[2].
			ProjectStatusData.this.setValue(Project.STATUS_VALUES[which]);

			adapter.notifyDataSetChanged();
		}
	};

	@Override
	public void detachView(View v) {
		for(TextView status : statusText) {
			// The null check covers detachView being called before convertView has filled the
			// array.
			if(status != null) {
				status.setOnClickListener(null);
			}
		}
	}

}
