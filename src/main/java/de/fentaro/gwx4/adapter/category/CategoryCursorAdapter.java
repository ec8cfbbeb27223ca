/*
 * Binds each cursor row to a two-row list item with a heading, subtext, plus info, arrow and icon,
 * and highlights the row whose GGUID matches the selected one. newView inflates the layout and
 * stores its views in a BaseListViewHolder as the view's tag; bindView reads that tag back, so
 * views must come from newView. Subclasses change what a row shows by overriding the protected
 * getters and hooks, while the private setters apply those results in a fixed order. The selected
 * GGUID is the only mutable state, and both selection colouring and getSelectedPosition read it.
 */
package de.fentaro.gwx4.adapter.category;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.BaseListViewHolder;
import de.fentaro.gwx4.adapter.LazyLoaderCursorAdapter;
import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.core.entity.GguidOrAll;
import de.fentaro.gwx4.provider.ProviderEntity;
import de.fentaro.gwx4.util.CursorUtility;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.Utility;
import de.fentaro.gwx4.util.XRMDateFormatter;

public class CategoryCursorAdapter extends LazyLoaderCursorAdapter {

	private static FileLogger.Logger logger = FileLogger.getLogger(CategoryCursorAdapter.class.getSimpleName());
	private String selectedGGUID;
	
	
	/**
	 * Drawable shown when a view is created and used as the default row icon.
	 */
	private int iconResId;
	/**
	 * String resource shown as the heading whenever getText returns an empty value.
	 */
	private int unknownResId;
	
	public CategoryCursorAdapter(String selectedGGUID, Context context, Cursor c, int iconResId, int unknownResId) {
		super(context, c);
		this.iconResId = iconResId;
		this.unknownResId = unknownResId;
		logger.d("initial selected GGUID:" + selectedGGUID);
		this.selectedGGUID = selectedGGUID;
	}
	
	public String getSelectedGGUID() {
		return selectedGGUID;
	}

	@Override
	public void setSelectedGGUID(String selectedGGUID) {
		logger.d("set new selected GGUID:" + selectedGGUID);
		this.selectedGGUID = selectedGGUID;
		// Refreshes the list so visible rows are rebound and take on the new selection colours.
		this.notifyDataSetChanged();
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		logger.d("newView");
		
		View view = mInflater.inflate(R.layout.list_item_two_rows, null);

		// Subclasses can override getHolder to supply a holder subclass with extra fields.
		BaseListViewHolder holder = getHolder();
		
		holder.icon = (ImageView) view.findViewById(R.id.item_icon);
		holder.text = (TextView) view.findViewById(R.id.list_item_two_rows_heading);
		holder.subText = (TextView) view.findViewById(R.id.list_item_two_rows_subtext);
		holder.plusInfo = (TextView) view.findViewById(R.id.item_plusinfo);
		holder.arrow = (ImageView) view.findViewById(R.id.item_arrow);
		
		// The placeholder icon is replaced by setIcon on every bind.
		holder.icon.setImageResource(iconResId);
		
		view.setTag(holder);

		return view;
	}

	protected BaseListViewHolder getHolder() {
		return new BaseListViewHolder();
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		BaseListViewHolder holder = (BaseListViewHolder) view.getTag();

		if (holder == null) {
			logger.e("holder is null!");
		} else {
			// GGUID must be set first, because setSelection compares holder.gguid with the
			// selected GGUID.
			setGguid(holder, cursor);
			setText(holder, cursor, context);
			setSubText(holder, cursor, context);
			setPlusInfo(holder, cursor);
			setArrow(holder, cursor);
			setIcon(holder, cursor, context);
			setSelection(holder, cursor, view);
			super.bindView(view, context, cursor);
		}
	}

	private void setGguid(BaseListViewHolder holder, Cursor cursor) {
		// Wraps the row's GGUID column so selection can compare it as text through idAsText.
		holder.gguid = new GguidOrAll(new Gguid(CursorUtility.getString(cursor, ProviderEntity.GGUID.name)));
	}

	private void setText(BaseListViewHolder holder, Cursor cursor, Context context) {
		String text = getText(cursor, context);
		// Empty or null text falls back to the unknown string, which subclasses may choose per row
		// through getUnknownTextResId.
		if(!Utility.isNotEmpty(text)) {
			text = context.getString(getUnknownTextResId(cursor));
		}
		holder.name = text;
		holder.text.setText(holder.name);
	}
	
	private void setSubText(BaseListViewHolder holder, Cursor cursor, Context context) {
		String subText = getSubText(cursor, context);
		// Null becomes an empty string, which then makes the visibility check below hide the line.
		holder.subText.setText(subText != null ? subText : "");
		
		// hide the subtext if it is empty:
		holder.subText.setVisibility(Utility.isEmpty(holder.subText.getText().toString()) ? View.GONE : View.VISIBLE);
	}
	
	private void setSelection(BaseListViewHolder holder, Cursor cursor, View view) {
		// determine if we are selected
		boolean isSelected = (holder.gguid.idAsText().equalsIgnoreCase(selectedGGUID));
		
		// Unselected rows use black text and the selected row uses white; background colour is
		// handled separately by setBackground.
		int foregroundColor = Color.BLACK;
		if ( isSelected ) {
			foregroundColor = Color.WHITE; // foreground white
		}
		// set color
		holder.text.setTextColor(foregroundColor);
		holder.subText.setTextColor(foregroundColor);
		
		setBackground(isSelected, cursor, view);
	}

	/**
	 * Returns -1 when no GGUID is selected, the cursor is missing or closed, or no row matches.
	 * The search compares exact strings without ignoring case, and it leaves the cursor on the
	 * matched row or past the last row.
	 */
	public int getSelectedPosition() {
		int position = -1;

		if ( selectedGGUID == null || selectedGGUID == "" ) {
			return position;
		}
		
		Cursor crsr = getCursor();
		if ( crsr == null || crsr.isClosed()) {
			return position;
		}
		// get the selected position
        if (crsr.moveToFirst()) {
            do {
                String ggUiD = CursorUtility.getString(crsr, ProviderEntity.GGUID.name);
                if ( ggUiD.equals(selectedGGUID) ) {
                	position = crsr.getPosition();
                	break;
                }
            } while(crsr.moveToNext());
        }
		return position;
	}
	
	private void setIcon(BaseListViewHolder holder, Cursor cursor, Context context) {
		holder.icon.setImageDrawable(getIconDrawable(cursor, context));
	}
	
	protected void setPlusInfo(BaseListViewHolder holder, Cursor cursor) {
		// Default hides the plus info; subclasses override this to show a percentage.
		if (holder.plusInfo == null) {
			logger.e("holder.plusInfo is null!");
		} else {
			holder.plusInfo.setVisibility(View.GONE);
		}
	}
	
	private void setArrow(BaseListViewHolder holder, Cursor cursor) {
		holder.arrow.setVisibility(getArrowVisibility(cursor));
	}
	
	protected String getText(Cursor crsr, Context context) {
		// Default heading is the KEYWORD column.
		String text = CursorUtility.getString(crsr, "KEYWORD");

		return text;
	}
	
	protected int getUnknownTextResId(Cursor crsr) {
		return unknownResId;
	}

	protected String getSubText(Cursor crsr, Context context) {
		String subText = null;

		// Default subtext is START_DT as date and time. A null or -1 value returns null, which
		// hides the subtext.
		Long startDtTimestamp = CursorUtility.getLong(crsr, "START_DT");
		if(startDtTimestamp != null && startDtTimestamp != -1) {
			subText = XRMDateFormatter.getDateTimeWithDash(startDtTimestamp);
		}
		return subText;
	}

	protected Drawable getIconDrawable(Cursor crsr, Context context) {
		// Default icon is the fixed iconResId, the same for every row.
		Drawable drawable = context.getResources().getDrawable(iconResId);
		return drawable;
	}
	
	protected int getArrowVisibility(Cursor crsr) {
		// Arrow is visible on every row unless a subclass overrides this.
		return View.VISIBLE;
	}

}
