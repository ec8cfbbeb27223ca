/*
 * Extends the two-row item with a remove toggle icon, a remove button and an add icon. Tapping the
 * icon flips show_remove_btn and redraws, which shows the button and rotates the icon; tapping the
 * button takes the row out of the adapter's data. A non-permanent row is dropped and the next
 * row's item type is adjusted to keep group positions consistent. A permanent row is replaced at
 * the same index by a blank copy that keeps its icon, subtext, flag, type, field, gguid0, dialog
 * title and data id. Both click listeners do nothing unless controller.isBrowserRunning() is true.
 * If the adapter is a LinkedContactListHelperAdapter, each removal is also queued with its
 * linked-contact helper.
 */
package de.fentaro.gwx4.adapter.datas;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.field.Field;
import de.fentaro.gwx4.util.LinkedContactHelper.LinkedContactListHelperAdapter;
import de.fentaro.gwx4.util.Utility;
import de.fentaro.gwx4.widget.RemoveIcon;

public class TwoRowsEditData extends TwoRowsData {

    /**
     * Copied onto the blank replacement row when a permanent row is cleared.
     */
    private String gguid0;
    private RemoveIcon remove_icon;
    private Button remove_button;
    /**
     * Sent to the linked-contact helper together with the gguid on removal; null unless set.
     */
    private String linkAttribute = null;
    /**
     * Defaults to the contacts string and is carried over to the replacement row.
     */
    private int dialogTitleResId = R.string.contacts;



    private OnClickListener removeButtonListener = new OnClickListener() {

        @Override
        public void onClick( View v ) {
            if (controller.isBrowserRunning()){
                TwoRowsEditData thisTRED = TwoRowsEditData.this;
                // The index is taken before removal, so the next row or the replacement is found
                // and placed at the same position.
                final int position = adapter.getData().indexOf( thisTRED );

                if (!permanentField) {
                    adapter.getData().remove( thisTRED );
                    // After the removal, the row that came after this one now sits at the same
                    // index.
                    Data nextData = (Data) adapter.getData().get( position );
                    // fix itemtypes
                    if ( nextData.getItemType() == Types.Item.BOTTOM &&
                            getItemType() == Types.Item.TOP ) {
                        // A TOP row followed directly by a BOTTOM row leaves that row alone in its
                        // group, so it becomes ONE.
                        nextData.setItemType( Types.Item.ONE );
                    } else if ( nextData.getItemType() != Types.Item.BOTTOM ) {
                        // Otherwise a following row that is not BOTTOM takes the removed row's
                        // type, e.g. removing TOP before MIDDLE makes that row the new TOP; a
                        // BOTTOM row after a MIDDLE stays BOTTOM.
                        nextData.setItemType( getItemType() );
                    }

                    if ( adapter instanceof LinkedContactListHelperAdapter ){
                        passRemoveToLinkedContactHelper( (LinkedContactListHelperAdapter)adapter );
                    }

                } else {
                    //disable remove icon for permanent field
                    //keep add_icon
                    adapter.getData().remove( thisTRED );
                    // The copy has an empty heading and an empty gguid, so its convertView shows
                    // the add icon and hides the remove icon; permanentField is true, so removing
                    // it again replaces it instead of dropping it.
                    TwoRowsEditData tred = new TwoRowsEditData( thisTRED.getIconDrawable(), "", thisTRED.getSubtext(), "", thisTRED.getFlag(),
                                                                  thisTRED.getItemType(), true, thisTRED.getField());
                    tred.setGguid0( thisTRED.getGguid0() );
                    tred.setDialogTitleResId( thisTRED.getDialogTitleResId() );
                    tred.setDataId( thisTRED.dataId );


                    if ( adapter instanceof LinkedContactListHelperAdapter ){
                        // Uses this removed row's gguid and link attribute, not the blank copy's.
                        passRemoveToLinkedContactHelper( (LinkedContactListHelperAdapter)adapter );
                    }

                    // The blank copy goes back at the old index, so the list order is unchanged.
                    adapter.getData().add( position, tred );
                }

                adapter.notifyDataSetChanged();
            }
        }
    };

    private OnClickListener removeIconListener = new OnClickListener() {

        @Override
        public void onClick( View v ) {
            if (controller.isBrowserRunning()){
                // Only flips the flag; the button's visibility and the icon's rotation are applied
                // from it on the redraw.
                setShowRemoveBtn( !isShowRemoveBtn() );
                adapter.notifyDataSetChanged();
            }
        }
    };

    protected boolean show_remove_btn = false;
    protected boolean disable_remove = false;
    protected boolean permanentField = false;

    public TwoRowsEditData( Drawable iconDrawbale, String heading, String subtext, String gguid, int falg,
            int itemType ) {
        super( Types.Data.TWO_ROWS_EDIT, iconDrawbale, heading, subtext, gguid, falg, false, itemType );
        initValue(heading);
    }

    public TwoRowsEditData( Drawable iconDrawbale, String heading, String subtext, String gguid, int falg,
                            int itemType, boolean permanentField ) {
        super( Types.Data.TWO_ROWS_EDIT, iconDrawbale, heading, subtext, gguid, falg, false, itemType );
        this.permanentField = permanentField;
        initValue(heading);
    }

    public TwoRowsEditData( Drawable iconDrawbale, String heading, String subtext, String gguid, int falg,
                            int itemType, boolean permanentField, Field field ) {
        super( Types.Data.TWO_ROWS_EDIT, iconDrawbale, heading, subtext, gguid, falg, false, itemType, field );
        this.permanentField = permanentField;
        initValue(heading);
    }

    public boolean isPermanentField(){
        return permanentField;
    }

    public void setLinkAttribute(String linkAttribute){
        this.linkAttribute = linkAttribute;
    }

    public String getLinkAttribute(){
        return linkAttribute;
    }

    public boolean isDisableRemove() {
        return disable_remove;
    }

    public boolean isShowRemoveBtn() {
        return show_remove_btn;
    }

    public void setDisableRemove( boolean b ) {
        disable_remove = b;
    }

    public void setShowRemoveBtn( boolean b ) {
        show_remove_btn = b;
    }

    @Override
    public void convertView( View convertView ) {
        TextView heading = (TextView) convertView.findViewById( R.id.list_item_two_rows_heading );
        TextView subtext = (TextView) convertView.findViewById( R.id.list_item_two_rows_subtext );
        icon = (ImageView) convertView.findViewById( R.id.item_icon );
        remove_icon = (RemoveIcon) convertView.findViewById( R.id.remove_icon );
        remove_button = (Button) convertView.findViewById( R.id.remove_button );
        ImageView add_icon = (ImageView) convertView.findViewById( R.id.add_icon );
        heading.setText( getTitle() );
        subtext.setText( getSubtext() );

        icon.setImageDrawable( getIconDrawable() );

        selected = adapter.getSelectedGGUID() != null && getGguid() != null &&
                adapter.getSelectedGGUID().equalsIgnoreCase( getGguid() );
        int color = selected ? Color.WHITE : Color.BLACK;
        heading.setTextColor( color );
        subtext.setTextColor( color );

        // Listeners are set again on every bind because the view may be recycled from another row.
        remove_button.setVisibility( isShowRemoveBtn() ? View.VISIBLE : View.GONE );
        remove_button.setOnClickListener( removeButtonListener );
        // INVISIBLE keeps the icon's space in the layout but makes it untappable.
        if ( isDisableRemove() ) {
            remove_icon.setVisibility( View.INVISIBLE );
            remove_icon.setEnabled( false );
        } else {
            remove_icon.setVisibility( View.VISIBLE );
            remove_icon.setEnabled( true );
            remove_icon.setRotated( isShowRemoveBtn() );
            remove_icon.setOnClickListener( removeIconListener );
        }

        // An empty gguid overrides the branch above: the add icon is shown and the remove icon is
        // hidden completely.
        if (Utility.isEmpty(gguid)){
            add_icon.setVisibility( View.VISIBLE );
            remove_icon.setVisibility( View.GONE );
        } else {
            add_icon.setVisibility( View.GONE );
        }

    }

    public String getGguid0() {
        return gguid0;
    }

    public void setGguid0( String gguid0 ) {
        this.gguid0 = gguid0;
    }


    @Override
    public void detachView( View view ) {
        RemoveIcon remove_icon = (RemoveIcon) view.findViewById( R.id.remove_icon );
        Button remove_button = (Button) view.findViewById( R.id.remove_button );
        // Keeps a recycled view from removing or toggling this row.
        remove_button.setOnClickListener( null );
        remove_icon.setOnClickListener( null );
    }

    private void passRemoveToLinkedContactHelper(LinkedContactListHelperAdapter adapter ){
        // Queues this row's gguid with its link attribute and the flag true.
        adapter.getLinkedContactHelper().addLinkToProcessQueue( getGguid(), linkAttribute, true );
    }

    public int getDialogTitleResId() {
        return dialogTitleResId;
    }

    public void setDialogTitleResId( int dialogTitleResId ) {
        this.dialogTitleResId = dialogTitleResId;
    }

    // the value is shown in the top line
    @Override
    public void setValue(String value){
        // Only the heading changes; the subtext is left as it is.
        title = value;
    }

}
