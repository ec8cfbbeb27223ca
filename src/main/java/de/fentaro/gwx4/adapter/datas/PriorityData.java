/*
 * Binds a read-only priority row. convertView looks up the title and value TextViews in a recycled
 * row view, sizes and fills them, and then calls setValueColor. setValueColor tints the value only
 * when the field is the task priority field and the value is a known task priority. Both
 * constructors store the row settings on the inherited Data fields and pass the initial value
 * through initValue; the protected one lets subclasses pass their own data type.
 */
package de.fentaro.gwx4.adapter.datas;

import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.field.Field;
import de.fentaro.gwx4.provider.entity.details.Task;
import de.fentaro.gwx4.util.IconBuilder;
import de.fentaro.gwx4.util.Utility;

/**
 * Shows a priority value. For the task priority field the value is colored
 * according to the priority.
 */
public class PriorityData extends Data {

    protected String priority;

    public PriorityData(int itemType, String title, String priority, Field field,
                        int fieldType) {
        super(15);
        this.fieldType = fieldType;
        this.itemType = itemType;
        this.title = title;
        this.field = field;

        initValue(priority);
    }

    /**
     * For derived classes
     */
    protected PriorityData(int dataType, int itemType, String title, String priority,
                           Field field, int fieldType) {
        super(dataType);
        this.fieldType = fieldType;
        this.itemType = itemType;
        this.title = title;
        this.field = field;

        initValue(priority);
    }


    @Override
    public void convertView(View convertView) {
        TextView title, value;
        title = (TextView) convertView.findViewById(R.id.title);
        value = (TextView) convertView.findViewById(R.id.value);

        // The title's layout params are changed in place and set back, so the layout picks up
        // weight 1.0 on every bind, including on recycled rows.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) title.getLayoutParams();
        lp.weight = 1.0f;
        title.setLayoutParams(lp);

        if (is_phone) {
            title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            value.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        }

        if (Utility.isEmpty(getTitle())) {
            title.setVisibility(View.GONE);
        } else {
            title.setVisibility(View.VISIBLE);
            title.setText(getTitle());
        }

        value.setText(getValue());
        setValueColor(value);
    }

    /**
     * Only recolors. When the field is not the task priority field, or IconBuilder rejects the
     * value, the TextView keeps whatever color it already has. getField() must be non-null
     * whenever the value is non-null.
     */
    public void setValueColor(TextView value) {
        if (getValue() != null && getField().getFieldName().equals(Task.PRIORITY.name) && IconBuilder.isValidTaskPriority(getValue())) {
            value.setTextColor(IconBuilder.priorityColorMap.get(getValue()));
        }
    }

    @Override
    public void detachView(View v) {
        // NOOP
    }

}
