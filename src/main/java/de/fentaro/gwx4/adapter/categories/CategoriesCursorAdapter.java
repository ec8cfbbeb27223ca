/*
 * Binds a cursor of category views, separators or recent detail rows into a two-section list, with
 * a title row at position 0 and a second title row right after dividePos. newView picks a title or
 * two-row layout by position and caches its child views in a BaseListViewHolder tag; bindView then
 * reads that tag and fills it according to which columns the cursor carries. Detail rows are
 * filled through overridable hooks for text, subtext, icon, plus info and arrow, which the
 * type-specific subclasses replace. The selected GGUID is shared state: changing it triggers a
 * rebind that recolours the matching row.
 */
package de.fentaro.gwx4.adapter.categories;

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
import de.fentaro.gwx4.adapter.CursorAdapterBase;
import de.fentaro.gwx4.core.entity.GguidOrAll;
import de.fentaro.gwx4.provider.entity.category.BaseCategoryEntity;
import de.fentaro.gwx4.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx4.util.CursorUtility;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.IconBuilder;
import de.fentaro.gwx4.util.Utility;

public class CategoriesCursorAdapter extends CursorAdapterBase {

	protected Context context;
	/**
	 * Compared case-insensitively with each row's id in setSelection to decide which row is drawn
	 * as selected.
	 */
	protected String selectedGGUID;
	/**
	 * Default icon for detail rows; subclasses pass their object-type drawable here.
	 */
	protected int iconResId;
	/**
	 * String resource shown when a detail row has no text of its own.
	 */
	protected int unknownResId;

	private static FileLogger.Logger logger = FileLogger.getLogger(CategoriesCursorAdapter.class.getSimpleName());
	/**
	 * Position of the last row of the first section; -1 (or 0) means there is no second section
	 * and no second title row.
	 */
	protected int dividePos = -1;

	
	
	public CategoriesCursorAdapter(String selectedViewID, Context context, Cursor c, int iconResId, int unknownResId) {
		super(context, c);
		logger.d("initial selected view ID:" + selectedViewID);
		this.context = context;
		selectedGGUID = selectedViewID;
		this.iconResId = iconResId;
		this.unknownResId = unknownResId;
	}
	
	
	/**
	 * Both selection setters write the same field and call notifyDataSetChanged, so visible rows
	 * rebind and the highlight moves to the new id.
	 */
	public void setSelectedViewID(String selectedViewID) {
		logger.d("set new selected view ID:" + selectedViewID);
		selectedGGUID = selectedViewID;
		notifyDataSetChanged();
	}
	@Override
	public void setSelectedGGUID(String gguid) {
		logger.d("set new selected GGUID:" + gguid);
		selectedGGUID = gguid;
		notifyDataSetChanged();
	}
	
	/**
	 * Replaces any earlier value rather than adding to it, so only one divide position exists; set
	 * it before the rows bind so titles and row types line up.
	 */
	public void addDividePos(int dividePos){
		this.dividePos = dividePos;
	}
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		logger.d("newView");
		BaseListViewHolder holder = new BaseListViewHolder();
		final View convertView;
		
		
		
		// Title rows use a layout with only a title text, so every other holder view is left null
		// and bindView must null-check them.
		if (isFirstTitleRow(cursor) || isSecondTitleRow(cursor)){
				convertView = mInflater.inflate(R.layout.list_item_title, null);
				holder.icon = null;
				holder.text = (TextView) convertView.findViewById(R.id.title);
				holder.subText = null;
				holder.plusInfo = null;
				holder.arrow = null;
		}else{
			convertView = mInflater.inflate(R.layout.list_item_two_rows, null);
			holder.icon = (ImageView) convertView.findViewById(R.id.item_icon);
			holder.text = (TextView) convertView.findViewById(R.id.list_item_two_rows_heading);
			holder.subText = (TextView) convertView.findViewById(R.id.list_item_two_rows_subtext);
			holder.plusInfo = (TextView) convertView.findViewById(R.id.item_plusinfo);
			holder.arrow = (ImageView) convertView.findViewById(R.id.item_arrow);
		}
		

		// The holder travels with the view so bindView can reuse its child views without looking
		// them up again.
		convertView.setTag(holder);
		
		return convertView;
	}

	@Override
	public void bindView(final View view, Context context, Cursor cursor) {
		BaseListViewHolder holder = (BaseListViewHolder) view.getTag();
		// A view without a holder tag cannot be filled, so binding stops here and the row keeps
		// whatever it last showed.
		if (holder==null){
			logger.e("holder is null!");
			return;
		}

		
		
		// The row kind is chosen by which columns the cursor has, not by position: a SEPARATOR
		// column wins, then VIEWTYPE for categories, then SESSION_ITEMTYPE for recent detail
		// items; a cursor with none of these binds nothing.
		if (cursor.getColumnIndex("SEPARATOR") > -1) {
			holder.itemType = "adapter_separator";
			holder.name = CursorUtility.getString(cursor, "LABEL");
			holder.text.setText(holder.name);
			// Separators are always drawn unselected, whatever the current selection.
			this.setBackground(false, cursor, view);
		} else if (cursor.getColumnIndex(BaseCategoryEntity.VIEWTYPE.name) > -1) {
			holder.itemType = "adapter_category";
			holder.gguid = GguidOrAll.fromString(CursorUtility.getString(cursor,
					BaseCategoryEntity.VIEWID.name));
			holder.name = CursorUtility.getString(cursor,
					BaseCategoryEntity.VIEWNAME.name);
			holder.text.setText(holder.name);
			
			
			// These checks matter when a category row lands on a title position and so was
			// inflated without icon, arrow or subtext views.
			if (holder.icon!=null)
				holder.icon.setImageDrawable(getCategoriesDrawable());
			
			if (holder.arrow!=null)
				holder.arrow.setVisibility(View.VISIBLE);
			
			if (holder.subText!=null)
				holder.subText.setVisibility(View.GONE);
			
			if (holder.plusInfo!=null)
				holder.plusInfo.setVisibility(View.GONE);
			
			this.setSelection(holder, cursor, view);
		} else if (cursor.getColumnIndex(BaseDetailsEntity.SESSION_ITEMTYPE.name) > -1) {
			holder.itemType = "lastfive_item";
			setGguid(holder, cursor);
			setText(holder, cursor, context);
			setSubText(holder, cursor, context);
			setIcon(holder, cursor, context);
			setPlusInfo(holder, cursor);
			setArrow(holder, cursor);
			
			this.setSelection(holder, cursor, view);
		}
	}
	
	/**
	 * Converts a dp-style value to pixels by multiplying by the screen density and truncating; 10
	 * at density 2.625 gives 26.
	 */
	protected int scaleWithDensityDensity(int value){
		return (int) (value * context.getResources().getDisplayMetrics().density);
	}
	
	private boolean isSecondTitleRow(Cursor cursor){
		// The row right after dividePos is a title. For example, dividePos 4 makes position 5 a
		// title. dividePos 0 or -1 gives no second title.
		return (cursor.getPosition() == dividePos + 1 && dividePos > 0) ;
	}
	private boolean isFirstTitleRow(Cursor cursor){
		return cursor.getPosition() == 0;
	}
	
	private void setGguid(BaseListViewHolder holder, Cursor cursor){
		holder.gguid = GguidOrAll.fromString(CursorUtility.getString(cursor,BaseDetailsEntity.GGUID.name));
	}
	
	private void setText(BaseListViewHolder holder, Cursor cursor, Context context){
		String text = getText(cursor, context);
		// Empty or null text falls back to the unknown-item string from getUnknownTextResId.
		if (!Utility.isNotEmpty(text)){
			text = context.getString(getUnknownTextResId(cursor));
		}
		holder.name = text;
		holder.text.setText(holder.name);
	}
	private void setSubText(BaseListViewHolder holder, Cursor cursor, Context context){
		if (holder.subText==null){
			logger.e("holder.subText is null!");
		}else{
			String subText = getSubText(cursor, context);
			// A null subtext becomes an empty string, and an empty subtext hides the view, so the
			// heading uses the full row height.
			holder.subText.setText(subText==null?"":subText);
			holder.subText.setVisibility(Utility.isEmpty(holder.subText.getText().toString())?View.GONE:View.VISIBLE);
		}
	}
	
	protected void setPlusInfo(BaseListViewHolder holder, Cursor cursor){
		if (holder.plusInfo==null){
			logger.e("holder.plusInfo is null!");
		}else{
			holder.plusInfo.setVisibility(View.GONE);
		}
	}
	
	private void setIcon(BaseListViewHolder holder, Cursor cursor, Context context){
		if (holder.icon==null){
			logger.e("holder.icon is null!");
		}else{
			holder.icon.setImageDrawable(getIconDrawable(cursor, context));
		}
	}
	private void setArrow(BaseListViewHolder holder, Cursor cursor){
		if (holder.arrow==null){
			logger.e("holder.arrow is null!");
		}else{
			holder.arrow.setVisibility(getArrowVisibility(cursor));
		}
	}
	private void setSelection(BaseListViewHolder holder, Cursor cursor, View view){
		// Selected rows get white text and unselected rows black, and setBackground draws the
		// matching background.
		boolean selected = holder.gguid.idAsText().equalsIgnoreCase(selectedGGUID);
		int color = selected?Color.WHITE:Color.BLACK;
		holder.text.setTextColor(color);
		if (holder.subText!=null)
			holder.subText.setTextColor(color);
		this.setBackground(selected, cursor, view);
	}
	
	@Override
	protected int getType(Cursor cursor) {
		// 0: title, 1: single element, 2: first element, 3: middle element, 4: last element
		int type = 1;
		// Example with 6 rows and dividePos 3: position 0 is a title, 1 is first (2), 2 is middle
		// (3), 3 is last (4), 4 is the second title, and 5 is both last and dividePos+2, so it is
		// a single element (1).
		if (isFirstTitleRow(cursor) || isSecondTitleRow(cursor))
			type = 0;
		else if (!((cursor.isFirst() && cursor.isLast()) || (cursor.getPosition() == 1 && cursor.isLast()) || (dividePos == cursor.getPosition() && cursor.getPosition() == 1) || (dividePos + 2 == cursor.getPosition() && cursor.isLast()))) {
			if (cursor.getPosition() == 1 || dividePos + 2 == cursor.getPosition()) {
				type = 2;
			} else if (cursor.isLast() || dividePos  == cursor.getPosition()) {
				type = 4;
			} else {
				type = 3;
			}
		}
		return type;
	}
	@Override
	public int getItemViewType(int position) {
     // Returns 1 for the same title positions that newView inflates with the title layout and 0
     // otherwise, so recycled views keep the layout their position needs.
     if (position == 0 || (position == dividePos + 1 && dividePos > 0))
			return 1;
		else
			return 0;
	}
	
	/**
	 * The methods from here down are the per-row hooks; the subclasses override the text, subtext,
	 * unknown-text, icon and category-icon ones.
	 */
	protected int getUnknownTextResId(Cursor cursor){
		return unknownResId ;
	}
	protected String getText(Cursor cursor, Context context) {
		
		return CursorUtility.getString(cursor, "KEYWORD");
	}
	protected String getSubText(Cursor cursor, Context context) {
		return "";
	}
	protected Drawable getIconDrawable(Cursor cursor, Context context){
		return context.getResources().getDrawable(iconResId);
	}
	protected int getArrowVisibility(Cursor cursor){
		return View.VISIBLE;
	}
	/**
	 * Icon for category rows; each subclass returns its own object-type icon.
	 */
	protected Drawable getCategoriesDrawable(){
		return new IconBuilder(context.getResources()).buildCategoryIcon(null);
	}

}
