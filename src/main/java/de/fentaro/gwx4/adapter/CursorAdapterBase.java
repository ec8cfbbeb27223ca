/*
 * Base class for the cursor-backed list adapters. The constructor creates the inflater, reads the
 * selection tint from resources and then has RoboGuice fill the injected fields. Subclasses call
 * setBackground from their bind code. It picks a row background by the cursor's position (only,
 * first, middle or last row) and tints that background when the row is selected.
 */
package de.fentaro.gwx4.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;

import com.google.inject.Inject;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.UserProfile;
import de.fentaro.gwx4.util.Utility;

import roboguice.RoboGuice;

public abstract class CursorAdapterBase extends CursorAdapter
{

  /**
   * View-type ids for ListView recycling; TYPE_MAX_COUNT works out to 0 + 1 + 1 = 2.
   */
  protected static final int TYPE_SEPARATOR = 1;
  protected static final int TYPE_ITEM = 0;
  protected static final int TYPE_MAX_COUNT = TYPE_ITEM + TYPE_SEPARATOR + 1;

  /**
   * Null while the CursorAdapter constructor runs; the injector sets it as the last step of this
   * class's constructor.
   */
  @Inject
  protected UserProfile userProfile;
  /**
   * Used as an SRC_ATOP color filter over the background of selected rows.
   */
  protected int selectedColor;

  /**
   * Only stored here; nothing in this class reads it.
   */
  protected boolean active;
  protected LayoutInflater mInflater;

  public CursorAdapterBase(Context context, Cursor c)
  {
    super(context, c);
    mInflater = LayoutInflater.from(context);
    selectedColor = context.getResources().getColor(R.color.list_item_default_selected_start);
    RoboGuice.getInjector(context).injectMembers(this);
  }

  public void setActive(boolean active)
  {
    this.active = active;
  }

  /**
   * The subclass shown here stores the id and calls notifyDataSetChanged so that every visible row
   * re-evaluates its selection.
   */
  public abstract void setSelectedGGUID(String selectedGGUID);

  /**
   * The background resource is replaced before it is read back, so the tint or clear applies to
   * the drawable just installed. Unselected rows clear the filter so a recycled view does not keep
   * an earlier tint.
   */
  protected void setBackground(boolean selected, Cursor cursor, View v)
  {
    int type = getType(cursor);
    setBackGround(v, type);
    Drawable d = v.getBackground();
    if(d != null)
    {
      if(selected)
      {
        d.setColorFilter(selectedColor, PorterDuff.Mode.SRC_ATOP);
      }
      else
      {
        d.clearColorFilter();
      }
    }
  }

  // 1 = only item, 2 = first, 4 = last, 3 = in between
  protected int getType(Cursor cursor)
  {
    // The "both" test must come first, or a single-row cursor would get 2. A three-row cursor
    // yields 2, 3, 4.
    return cursor.isFirst() && cursor.isLast() ? 1 : cursor.isFirst() ? 2 : cursor.isLast() ? 4 : 3;
  }

  /**
   * Any value outside 1 to 4 falls back to the transparent drawable.
   */
  private void setBackGround(View v, int type)
  {
    final int bg;

    switch(type)
    {
    case 1:
      bg = R.drawable.item_one_background_selector;
      break;
    case 2:
      bg = R.drawable.item_top_background_selector;
      break;
    case 3:
      bg = R.drawable.item_middle_background_selector;
      break;
    case 4:
      bg = R.drawable.item_bottom_background_selector;
      break;
    default:
      bg = R.drawable.transparent;
      break;
    }
    v.setBackgroundResource(bg);
  }

  /**
   * Skips layouts with no plusInfo view. A null progress hides the field. For example, 75 shows
   * "75 %" colored by Utility.setProgressColor.
   */
  protected void setPercentPlusInfo(BaseListViewHolder holder, Integer progress)
  {
    if(holder.plusInfo != null)
    {
      if(progress != null)
      {
        holder.plusInfo.setText(progress + " %");
        Utility.setProgressColor(holder.plusInfo, progress);
        holder.plusInfo.setVisibility(View.VISIBLE);
      }
      else
      {
        holder.plusInfo.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Every row reports the same type, so any recycled view can serve any row.
   */
  @Override
  public int getItemViewType(int position)
  {
    return TYPE_ITEM;
  }

  @Override
  public int getViewTypeCount()
  {
    return TYPE_MAX_COUNT;
  }
}
