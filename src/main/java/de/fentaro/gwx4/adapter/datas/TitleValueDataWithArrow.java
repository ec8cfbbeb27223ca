/*
 * Title-value row with an optional arrow image. convertView fills the title and value as
 * TextValueData does, with the same type 1 HTML conversion and the same phone padding and font
 * sizes, and shows or hides the arrow according to arrowNeeded. Unlike TitleValueData it does not
 * linkify or attach click listeners, its detachView does nothing, and its gguid is fixed at
 * construction.
 */
package de.fentaro.gwx4.adapter.datas;

import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.field.Field;
import de.fentaro.gwx4.util.Utility;

public class TitleValueDataWithArrow extends Data {

    /**
     * Read on each bind, so setArrowNeeded takes effect the next time convertView runs.
     */
    private boolean arrowNeeded = false;
    private String gguid = null;
    private TextView valueText;

    /**
     * Title-value row with an optional arrow image.
     */
    public TitleValueDataWithArrow(int itemType, String title, String value, Field field, int fieldType, boolean arrowNeeded, String gguid) {
        super(30);
        this.itemType = itemType;
        this.title = title;
        this.field = field;
        this.fieldType = fieldType;
        this.arrowNeeded = arrowNeeded;
        this.gguid = gguid;
        initValue(value);
    }


    @Override
    public String getGguid() {
        return gguid;
    }

    public void setArrowNeeded(boolean newArrowNeeded) {
        this.arrowNeeded = newArrowNeeded;
    }

    @Override
    public void convertView(View convertView) {
        View inclRoot = null;
        // With data type 30, which the constructor passes, title and value are looked up inside
        // the include_title_value layout; otherwise they are looked up directly in the row view.
        // The arrow is always looked up in the row.
        if (getDataType() == 30) {
            inclRoot = convertView.findViewById(R.id.include_title_value);
        }
        TextView title = (TextView) (getDataType() == 30 ?
                inclRoot.findViewById(R.id.title) : convertView.findViewById(R.id.title));

        valueText = (TextView) (getDataType() == 30 ?
                inclRoot.findViewById(R.id.value) : convertView.findViewById(R.id.value));

        ImageView arrowView = (ImageView) convertView.findViewById(R.id.imageArrowRow);
        if (arrowNeeded) {
            arrowView.setVisibility(View.VISIBLE);
        } else {
            arrowView.setVisibility(View.GONE);
        }


        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) title.getLayoutParams();
        lp.weight = 1.0f;
        title.setLayoutParams(lp);

        // 10 and 30 dp in pixels, for example 20 and 60 at density 2.0; the larger side padding is
        // used only when the title is shown.
        int margin = (int) (10 * context.getResources().getDisplayMetrics().density);
        int marginBig = (int) (30 * context.getResources().getDisplayMetrics().density);

        int basePadding = margin;

        if (Utility.isEmpty(getTitle()) || getField().getType() == 1) {
            title.setVisibility(View.GONE);
        } else {
            title.setVisibility(View.VISIBLE);
            title.setText(getTitle());
            basePadding = marginBig;
        }


        String value = getValue();
        if (getField().getType() == 1) {
            String newValue = null;

            if (value != null) {
                // Same conversion as TitleValueData: HTML values are parsed as they are, plain
                // text gets its line breaks turned into br tags first so they survive parsing, and
                // text matching the comment pattern plus the whitespace after it is removed.
                if (value.toLowerCase().contains("/html>")) {
                    newValue = Html.fromHtml(value).toString();
                    newValue = newValue.replaceAll("<!--[^(-->)]*-->(\\s+)", "");
                } else {
                    newValue = Html.fromHtml(value.replaceAll("\r\n|\r|\n", "<br/>")).toString();
                    newValue = newValue.replaceAll("<!--[^(-->)]*-->(\\s+)", "");
                }
            }
            valueText.setText(newValue);
        } else {
            valueText.setText(getValue());
        }

        // on phones, we need to scale the texts
        if (is_phone) {
            valueText.setPadding(basePadding, margin, basePadding, margin);
            title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            valueText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

        }
    }

    @Override
    public void detachView(View view) {

    }
}
