/*
 * Shows a two-line list row with an icon, a heading, a subtext and an optional arrow, identified
 * by a gguid string. convertView fills the row's views and colours both lines white when the
 * adapter's selected gguid equals this row's gguid (ignoring case), and black otherwise. compareTo
 * sorts rows by title without regard to case. setImage swaps the icon drawable and asks the
 * adapter to redraw, and the new drawable is applied on the next convertView.
 */
package de.fentaro.gwx4.adapter.datas;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.field.Field;

public class TwoRowsData extends Data implements Comparable<TwoRowsData> {

    protected Drawable iconDrawable;
    protected String subtext;
    protected String gguid;
    /**
     * Icon view from the latest convertView; null until the row has been bound once.
     */
    protected ImageView icon;
    private int flag;
    private boolean has_arrow;


    public TwoRowsData( Drawable iconDrawbale, String heading, String subtext, String gguid, int flag, boolean has_arrow, int itemType, Field field ) {
        this( Types.Data.TWO_ROWS, iconDrawbale, heading, subtext, gguid, flag, has_arrow, itemType, field );

    }

    public TwoRowsData( Drawable iconDrawbale, String heading, String subtext, String gguid, int flag,
            boolean has_arrow, int itemType ) {
        this( Types.Data.TWO_ROWS, iconDrawbale, heading, subtext, gguid, flag, has_arrow, itemType );

    }

    protected TwoRowsData( int dataType, Drawable iconDrawbale, String heading, String subtext, String gguid,
            int flag, boolean has_arrow, int itemType, Field field ) {
        super( dataType );
        this.itemType = itemType;
        this.title = heading;
        this.iconDrawable = iconDrawbale;
        this.subtext = subtext;
        this.gguid = gguid;
        this.flag = flag;
        this.has_arrow = has_arrow;
        this.field = field;
    }

    /**
     * Same as the constructor above but leaves field unset.
     */
    protected TwoRowsData( int dataType, Drawable iconDrawbale, String heading, String subtext, String gguid,
            int flag, boolean has_arrow, int itemType ) {
        super( dataType );
        this.itemType = itemType;
        this.title = heading;
        this.iconDrawable = iconDrawbale;
        this.subtext = subtext;
        this.gguid = gguid;
        this.flag = flag;
        this.has_arrow = has_arrow;
    }

    public void setImage( Drawable image ) {
        iconDrawable = image;
        // Needs the adapter to be set; the redraw goes through convertView, which applies the new
        // drawable.
        adapter.notifyDataSetChanged();
    }

    @Override
    public String getGguid() {
        return gguid;
    }

    public String getSubtext() {
        return subtext;
    }

    public int getFlag() {
        return flag;
    }

    public boolean hasArrow() {
        return has_arrow;
    }

    @Override
    public int compareTo( TwoRowsData another ) {
        // Orders rows alphabetically ignoring case, e.g. "apple" before "Banana"; both titles must
        // be non-null.
        return getTitle().compareToIgnoreCase( another.getTitle() );
    }

    public ImageView getIcon() {
        return icon;
    }

    public Drawable getIconDrawable() {
        return iconDrawable;
    }

    @Override
    public void convertView( View convertView ) {
        TextView title_view = (TextView) convertView.findViewById( R.id.list_item_two_rows_heading );
        TextView subtext_view = (TextView) convertView.findViewById( R.id.list_item_two_rows_subtext );
        icon = (ImageView) convertView.findViewById( R.id.item_icon );

        title_view.setText( getTitle() );
        subtext_view.setText( getSubtext() );

        icon.setImageDrawable( getIconDrawable() );

        // A row is selected only when both ids are non-null and match ignoring case, e.g. "ABC"
        // matches "abc"; the result is also kept in the selected field.
        selected = adapter.getSelectedGGUID() != null && getGguid() != null &&
                adapter.getSelectedGGUID().equalsIgnoreCase( getGguid() );
        int color = selected ? Color.WHITE : Color.BLACK;
        title_view.setTextColor( color );
        subtext_view.setTextColor( color );

        ImageView item_arrow = (ImageView) convertView.findViewById( R.id.item_arrow );
        // GONE rather than INVISIBLE, so a row without an arrow leaves no empty space for it.
        item_arrow.setVisibility( !has_arrow ? View.GONE : View.VISIBLE );
    }

    @Override
    public void detachView( View view ) {

    }


    @Override
    public void setGguid( Gguid gguidNew ) {
        // Only the text form of the new id is kept.
        this.gguid = gguidNew.idAsText;
    }
}
