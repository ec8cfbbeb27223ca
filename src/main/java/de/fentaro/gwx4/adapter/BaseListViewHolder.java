/*
 * Public fields with no behavior of their own: three TextViews, two ImageViews, and per-item
 * values (a flag, a GguidOrAll, a type and a name).
 */
package de.fentaro.gwx4.adapter;

import android.widget.ImageView;
import android.widget.TextView;

import de.fentaro.gwx4.core.entity.GguidOrAll;

public class BaseListViewHolder {

    public TextView text;
    public TextView subText;
    public TextView plusInfo;
    public ImageView icon;
    public ImageView arrow;
    public boolean decisionFlag;
    public GguidOrAll gguid;
    public String itemType;
    public String name;
}
