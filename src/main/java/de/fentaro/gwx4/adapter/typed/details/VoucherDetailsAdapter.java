/*
 * Shows voucher details. The status field's raw codes STATUSOPEN and STATUSCLOSED are replaced by
 * their localized "open" and "closed" strings. Any other status text is shown as stored, and all
 * other fields are built by the base class.
 */
package de.fentaro.gwx4.adapter.typed.details;

import android.content.ContentValues;
import android.content.Context;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.datas.Data;
import de.fentaro.gwx4.adapter.datas.TitleValueData;
import de.fentaro.gwx4.field.Field;
import de.fentaro.gwx4.field.FormSchema;
import de.fentaro.gwx4.provider.entity.details.Voucher;

/**
 * Adapter which handle presentation of details for data type Voucher.
 */

public class VoucherDetailsAdapter extends BaseDetailsAdapter {

    public VoucherDetailsAdapter(Context context, FormSchema formSchema, String other_gguid) {
        super(context, formSchema, other_gguid);
    }

    @Override
    public Data getListItemInDisplayMode(int type, ContentValues cv, Field f) {
        String value = cv.getAsString("value");
        String title = f.getTitle();
    	Data result = null;

    	if (f.getFieldName().equals(Voucher.STATUS.name)) {
            // Only these two exact codes are translated; any other status string passes through
            // unchanged.
            if (value.equals("STATUSOPEN")) {
                value = mContext.getString(R.string.open_noun);
            } else if (value.equals("STATUSCLOSED")) {
                value = mContext.getString(R.string.closed);
            }
            result = new TitleValueData(type, title, value, f);

        } else {
            result = super.getListItemInDisplayMode(type, cv, f);
        }

        return result;
    }
}
