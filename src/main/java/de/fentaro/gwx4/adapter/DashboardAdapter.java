/*
 * Grid adapter over a product's app list, showing one cell per app with its icon and name. One app
 * id is marked as selected, starting from the id given to the constructor. setSelectedAppId stores
 * a new id and triggers a redraw, and getView compares each app's id against it. Item ids are app
 * ids, not positions.
 */
package de.fentaro.gwx4.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.fentaro.gwx4.Application;
import de.fentaro.gwx4.Product;
import de.fentaro.gwx4.R;
import de.fentaro.gwx4.util.FileLogger;

public class DashboardAdapter extends BaseAdapter
{
  private static FileLogger.Logger logger = FileLogger.getLogger(DashboardAdapter.class.getSimpleName());
  private LayoutInflater mInflater;
  private Product product;
  /**
   * Compared with each app's getAppId in getView.
   */
  private int selectedAppId;
  private Context context;

  /**
   * Not static, because setSelected reads colors through the adapter's context.
   */
  public class ViewHolder
  {
    public ImageView icon;
    public TextView name;

    /**
     * Called on every bind, so recycled cells get the icon, label and selector background of their
     * new app.
     */
    public void populateFrom(Application app)
    {
      this.icon.setImageResource(app.getIconResourceId());
      this.name.setText(app.getName());
      icon.setBackgroundResource(R.drawable.grid_item_background_selector);
    }

    /**
     * A selected cell gets the focused color from resources for its name and black otherwise.
     * Selecting the icon lets its selector background show the selected state.
     */
    public void setSelected(boolean selected)
    {
      if(selected)
      {
        this.name.setTextColor(context.getResources().getColor(R.color.list_item_default_focused_end));
      }
      else
      {
        this.name.setTextColor(Color.BLACK);
      }
      this.icon.setSelected(selected);
    }

  }

  public DashboardAdapter(Context context, Product product, int defaultAppId)
  {
    mInflater = LayoutInflater.from(context);
    this.product = product;
    this.selectedAppId = defaultAppId;
    this.context = context;
  }

  @Override
  public int getCount()
  {
    // Read on each call, so changes to the app list show once the grid is notified.
    return product.getApps().size();
  }

  @Override
  public Object getItem(int position)
  {
    return product.getApps().get(position);
  }

  @Override
  public long getItemId(int position)
  {
    // Returns the app id, so the ids are stable if the list order changes.
    return product.getApps().get(position).getAppId();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    try
    {

      ViewHolder holder;
      // Only a new view needs inflating and lookups; a reused view already carries its holder in
      // its tag.
      if(convertView == null)
      {
        holder = new ViewHolder();
        convertView = mInflater.inflate(R.layout.grid_element, null);
        holder.icon = (ImageView) convertView.findViewById(R.id.grid_element_icon);
        holder.name = (TextView) convertView.findViewById(R.id.grid_element_label);
      }
      else
      {
        holder = (ViewHolder) convertView.getTag();
      }

      Application app = product.getApps().get(position);
      holder.populateFrom(app);

      holder.setSelected(selectedAppId == app.getAppId());

      // Set on both paths, so a later reuse of this view finds its holder.
      convertView.setTag(holder);
    }
    catch(Exception ex)
    {
      // On any exception the view is returned as it stands.
      logger.e("Error in getView()!", ex);
    }
    return convertView;
  }

  public int getSelectedAppId()
  {
    return selectedAppId;
  }

  public void setSelectedAppId(int selectedAppId)
  {
    this.selectedAppId = selectedAppId;
    // Makes the grid rebind, so both the old and the new selected cell redraw.
    notifyDataSetChanged();
  }
}
