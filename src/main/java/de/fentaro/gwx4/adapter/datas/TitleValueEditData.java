/*
 * Binds an editable title/value row to a list item view and keeps the data object in step with
 * what the user types. convertView finds the title and the ExtendedEditText and, on phones,
 * shrinks text and adds padding. It caps input length from the field, picks a keyboard type from
 * the field's type code, and then fills in the text and attaches listeners. While the row is
 * shown, every edit goes through the text watcher into setValue, and the IME "done" action closes
 * the keyboard. detachView undoes the listener setup on the same view, so convertView and
 * detachView are meant to be called in pairs.
 */
package de.fentaro.gwx4.adapter.datas;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.field.Field;
import de.fentaro.gwx4.widget.ExtendedEditText;

public class TitleValueEditData extends TitleValueData {

    /**
     * Set to the edit view from the latest convertView and replaced on every bind; detachView does
     * not reset it.
     */
    ExtendedEditText value;


    /**
     * Handles only IME_ACTION_DONE and returns true for it; every other action returns false, so
     * the view's default handling still runs.
     */
    private TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            logger.d("IME ACTION: " + actionId);
            boolean res = false;
            switch (actionId) {
                case EditorInfo.IME_ACTION_DONE:
                    InputMethodManager imm = (InputMethodManager) v.getContext()
                                                                   .getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden explicitly because clearing focus alone does not
                    // dismiss the soft keyboard.
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    v.clearFocus();
                    res = true;
                    break;
                default:
                    break;
            }
            return res;
        }
    };

    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Writes the full current text into the data on every change, so getValue always
            // reflects the last keystroke.
            setValue(s.toString());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };


    /**
     * Lets subclasses supply their own data type; the public constructor below fixes it to
     * TITLE_VALUE_EDIT.
     */
    protected TitleValueEditData( int dataType, int itemType, String title, String value, Field field ) {
        super( dataType, itemType, title, value, field );
    }

    public TitleValueEditData( int itemType, String title, String value, Field field ) {
        super( Types.Data.TITLE_VALUE_EDIT, itemType, title, value, field );
    }

    @Override
    protected void initValue( String value ) {
        // Stored values use only "\n" line breaks, e.g. "a\r\nb" and "a\rb" both become "a\nb".
        super.initValue( replaceNewLines( value ) );
    }

    @Override
    public void convertView( View convertView ) {
        TextView title = (TextView) convertView.findViewById( R.id.title );
        ExtendedEditText value = (ExtendedEditText) convertView.findViewById( R.id.value );
        this.value = value;
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) title.getLayoutParams();
        lp.weight = 1;
        title.setLayoutParams( lp );
        // The adapter is registered here and unregistered in detachView.
        value.setLayoutListener( adapter );
        // slightly reduce text size on phones
        if ( is_phone ) {
            title.setTextSize( TypedValue.COMPLEX_UNIT_DIP, 13 );
            value.setTextSize( TypedValue.COMPLEX_UNIT_DIP, 16 );
        }

        // set padding on small devices
        if ( is_phone ) {
            // Converts 10 dp to pixels, e.g. 20 px at density 2.0; for any field type other than
            // 1, left and right padding become 30 dp (60 px at that density), while type 1 keeps
            // 10 dp on all sides.
            int padding = (int) ( 10 * context.getResources()
                                              .getDisplayMetrics().density );
            int paddingLeftRight = padding;

            if ( field.getType() != 1 ) {
                paddingLeftRight = (int) ( 30 * context.getResources()
                                                       .getDisplayMetrics().density );
            }

            value.setPadding( paddingLeftRight, padding, paddingLeftRight, padding );
        }

        // set max length of input
        int maxLength = field.getMaxLength();
        // A max length of zero or less means no limit, so the filter is given Integer.MAX_VALUE
        // instead.
        if ( maxLength <= 0 ) {
            maxLength = Integer.MAX_VALUE;
        }
        InputFilter.LengthFilter filter = new InputFilter.LengthFilter( maxLength );
        // setFilters replaces the whole filter array, so a recycled view does not keep the limit
        // of the row it showed before.
        value.setFilters( new InputFilter[] {
                filter
        } );
        // in edit mode always show the title


        title.setVisibility( View.VISIBLE );

        // set type of edit field
        switch ( getField().getType() ) {

            // Type 1 is the only case that hides the title; the title is made visible again just
            // above, so a recycled view that last showed a type-1 row gets its title back.
            case 1:
                // multi-line field without title
                title.setVisibility( View.GONE );
                value.setMinLines( 3 );
                value.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE |
                        InputType.TYPE_TEXT_FLAG_CAP_SENTENCES );
                break;

            case 2:
                value.setInputType( InputType.TYPE_CLASS_PHONE );
                break;

            case 3:
                value.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS );
                break;

            case 4:
                value.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI );
                break;

            case 10:
                value.setInputType( InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL );
                break;

            case 16:
                value.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES );
                break;

            case 19:
                value.setInputType( InputType.TYPE_CLASS_NUMBER );
                break;

            // Any type code not listed above gets a plain text keyboard.
            default:
                value.setInputType( InputType.TYPE_CLASS_TEXT );
                break;
        }


        title.setText( getTitle() );
        value.setText( getValue() );
        value.setOnEditorActionListener( onEditorActionListener );
        // The watcher is added after setText, so filling in the initial value does not call
        // setValue.
        value.addTextChangedListener( textWatcher );
    }

    @Override
    public void detachView( View view ) {
        ExtendedEditText value = (ExtendedEditText) view.findViewById( R.id.value );
        // Without this, a recycled view would keep writing the next row's text into this object.
        value.clearTextChangedListeners();
        value.setOnEditorActionListener( null );
        value.setLayoutListener( null );
    }

    private String replaceNewLines( String text ) {
        // Null is returned unchanged.
        return text != null ? text.replaceAll( "\r\n|\r", "\n" ) : text;
    }
}
