/*
 * Binds a title-value row. convertView fills the title and value TextViews, hides the title for
 * fields of type 1 or an empty title, and for type 1 converts the value from HTML to plain text.
 * On phones it widens the value's side padding when a title is shown and shrinks the fonts, then
 * it linkifies the value through the adapter according to the field type. The four constructors
 * differ only in the data type and in which optional settings they fill; detachView removes any
 * click listener again.
 */
package de.fentaro.gwx4.adapter.datas;

import android.text.Html;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.field.Field;
import de.fentaro.gwx4.util.Utility;

/**
 * Shows a title and a value; note fields are shown as text converted from html.
 */
public class TitleValueData extends Data {

    boolean smaller = false;
    /**
     * Holds the id text of the Gguid passed to setGguid; getGguid returns it, so it is null until
     * setGguid is called.
     */
    private String gguid;

    /*
     * protected subclass constructor
     */
    protected TitleValueData(int dataType, int itemType, String title,
                             String value, Field field) {
        super(dataType);

        this.itemType = itemType;
        this.title  = title;
        this.field = field;
        initValue(value);
    }

    public TitleValueData(int itemType, String title,
                          String value, Field field) {
        super(3);

        this.itemType = itemType;
        this.title  = title;
        this.field = field;

        initValue(value);
    }

    /**
     * @param fieldType employed to decide how to linkify the value
     */
    public TitleValueData(int itemType, String title,
                          String value, Field field, int fieldType) {
        super(3);

        this.itemType = itemType;
        this.fieldType = fieldType;
        this.title  = title;
        this.field = field;
        initValue(value);
    }

    public TitleValueData(int itemType, String title,
                          String value, Field field, int fieldType, boolean smallerTextSize) {
        super(3);

        smaller = smallerTextSize;

        this.itemType = itemType;
        this.fieldType = fieldType;
        this.title  = title;
        this.field = field;
        initValue(value);
    }

    @Override
    public void convertView(View convertView) {
        TextView title, valueText;
        title = (TextView) convertView.findViewById(R.id.title);
        valueText = (TextView) convertView.findViewById(R.id.value);

        // The inherited onClickListener is attached only when it is set; detachView removes it.
        if(onClickListener != null) {
            valueText.setOnClickListener(onClickListener);
        }

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) title.getLayoutParams();
        lp.weight = 1.0f;
        title.setLayoutParams(lp);

        // The paddings are 10 and 30 dp converted to pixels; at density 2.0 that is 20 and 60
        // pixels.
        int margin = (int)(10 * context.getResources().getDisplayMetrics().density);
        int marginBig = (int)(30 * context.getResources().getDisplayMetrics().density);

        int basePadding = margin;

        // For type 1 the title is hidden and the value keeps the smaller padding.
        if(Utility.isEmpty(getTitle()) || getField().getType() == 1) {
            title.setVisibility(View.GONE);
        } else {
            title.setVisibility(View.VISIBLE);
            title.setText(getTitle());
            basePadding = marginBig;
        }


        String value = getValue();
        if(getField().getType() == 1) {
            String newValue = null;
            if(null != value) {
                // A value containing a closing html tag is parsed as HTML as it is.
                if(value.toLowerCase().contains("/html>")) {
                    newValue = Html.fromHtml(value).toString();
                    // Removes text matching an HTML comment pattern, together with the whitespace
                    // that follows it.
                    newValue = newValue.replaceAll("<!--[^(-->)]*-->(\\s+)","");
                } else {
                    // Plain text has its line breaks turned into br tags first, because HTML
                    // parsing would otherwise collapse them: "a\r\nb" becomes "a<br/>b" and then
                    // "a\nb".
                    newValue = Html.fromHtml(value.replaceAll("\r\n|\r|\n", "<br/>")).toString();
                    newValue = newValue.replaceAll("<!--[^(-->)]*-->(\\s+)","");
                }
            }
            valueText.setText(newValue);
        } else {
            valueText.setText(getValue());
        }

        // on phones, we need to scale the texts
        if(is_phone) {
            valueText.setPadding(basePadding,margin,basePadding,margin);
            title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            valueText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

        }

        // Field type 3 links email addresses, 4 phone numbers and 5 web URLs; any other type
        // removes links and makes the value non-clickable.
        switch(getFieldType()) {
            case 3:
                adapter.customLinkify(valueText, Linkify.EMAIL_ADDRESSES);
                break;

            case 4:
                adapter.customLinkify(valueText, Linkify.PHONE_NUMBERS);
                break;

            case 5:
                adapter.customLinkify(valueText, Linkify.WEB_URLS);
                break;

            default:
                adapter.clearLinkify(valueText);
                valueText.setClickable(false);
                break;
        }

    }

    @Override
    public void detachView(View view) {
        TextView valueText = (TextView) view.findViewById(R.id.value);
        valueText.setOnClickListener(null);
        valueText.setClickable(false);
    }

    /**
     * stores the gguid of this data as text
     */
    @Override
    public void setGguid(Gguid gguid) {
        // Stores only the id text; the gguid passed in must be non-null.
        this.gguid = gguid.idAsText;
    }

    @Override
    public String getGguid() {
        return gguid;
    }

}
