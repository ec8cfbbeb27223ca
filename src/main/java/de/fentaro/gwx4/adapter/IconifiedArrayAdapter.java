/*
 * Array adapter for a dialog list: each row shows a heading and, when an icon array is given, the
 * icon at the same index. Every getView call inflates a fresh row.
 */
package de.fentaro.gwx4.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.fentaro.gwx4.R;

public class IconifiedArrayAdapter extends ArrayAdapter<String>
{
  private final Context context;
  private final String[] headings;
  /**
   * Parallel to headings by index. It may be null; otherwise it needs at least as many entries as
   * headings.
   */
  private final int[] icons;

  public IconifiedArrayAdapter(Context context, String[] headings, int[] icons)
  {
    super(context, R.layout.dialog_content_template_item, headings);
    this.context = context;
    this.headings = headings;
    this.icons = icons;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // convertView is ignored, so each call inflates a new row. Passing parent with attachToRoot
    // false applies its layout params without adding the row to it.
    View rowView = inflater.inflate(R.layout.dialog_content_template_item, parent, false);
    TextView textView = (TextView) rowView.findViewById(R.id.item_heading);
    ImageView imageView = (ImageView) rowView.findViewById(R.id.item_icon);
    textView.setText(headings[position]);
    // With no icon array the layout's own image stays.
    if(icons != null)
    {
      imageView.setImageResource(icons[position]);
    }

    return rowView;
  }
}
