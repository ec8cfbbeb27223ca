/*
 * A tappable row showing a link icon and a title; its value is treated as a URI, and tapping the
 * row asks the system to view it. The click listener is attached in convertView and removed in
 * detachView.
 */
package de.fentaro.gwx4.adapter.datas;

import android.content.Intent;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.fentaro.gwx4.R;

public class OpenQuestionnaireData extends Data {

	public OpenQuestionnaireData(String title, String value) {
	
		super(28);
		itemType = 1;
		
		this.title = title;
		setValue(value);
	}
	
	@Override
	public void convertView(View convertView) {
		LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.item_ll);
		ImageView image = (ImageView) convertView.findViewById(R.id.item_icon);
		TextView title = (TextView) convertView.findViewById(R.id.item_text);
		ImageView arrow = (ImageView) convertView.findViewById(R.id.item_arrow);
		
		title.setText(this.getTitle());
		
		image.setImageDrawable(context.getResources().getDrawable(R.drawable.filetype_url));
		// INVISIBLE rather than GONE keeps the arrow's space in the layout.
		arrow.setVisibility(View.INVISIBLE);
		
		layout.setOnClickListener(clickListener);
		
		TextView buttonTitle = (TextView) convertView.findViewById(R.id.item_text);
		if (is_phone) {
			buttonTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		}
	}

	@Override
	public void detachView(View v) {
		LinearLayout ll = (LinearLayout) v.findViewById(R.id.item_ll);
		if (ll != null) {
			ll.setOnClickListener(null);
		}
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			String value = getValue();
			
			Uri uri = Uri.parse(value);

			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			// NEW_TASK is needed when the context is not an Activity, since Android refuses to
			// start an activity from such a context without it.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			context.startActivity(intent);
		}
	};
	
}
