/*
 * Builds display rows for questionnaire records. An empty value produces no row: the method
 * returns null. Insert and update timestamps are parsed from their string form and shown as
 * date-time. The online link becomes an OpenQuestionnaireData titled with the localized "open
 * questionnaire" string. All other fields are built by the base class.
 */
package de.fentaro.gwx4.adapter.typed.details;

import android.content.ContentValues;
import android.content.Context;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.adapter.datas.Data;
import de.fentaro.gwx4.adapter.datas.OpenQuestionnaireData;
import de.fentaro.gwx4.adapter.datas.TitleValueData;
import de.fentaro.gwx4.field.Field;
import de.fentaro.gwx4.field.FormSchema;
import de.fentaro.gwx4.provider.entity.details.Questionaire;
import de.fentaro.gwx4.util.DateConverter;
import de.fentaro.gwx4.util.FileLogger;
import de.fentaro.gwx4.util.Utility;
import de.fentaro.gwx4.util.XRMDateFormatter;

/**
 * Displays questionnaire info to user.
 */
public class QuestionnaireDetailsAdapter extends BaseDetailsAdapter {
  private static FileLogger.Logger logger = FileLogger.getLogger(QuestionnaireDetailsAdapter.class.getSimpleName());

  public QuestionnaireDetailsAdapter(Context context, FormSchema formSchema, String other_gguid) {
    super(context, formSchema, other_gguid);
  }

  @Override
  public Data getListItemInDisplayMode(int type, ContentValues cv, Field f) {
    String value = cv.getAsString("value");
    String title = f.getTitle();
    String fieldName = f.getFieldName();
    Data result = null;

    // Fields with empty values skip every branch, including the base class, so result stays null.
    if (!Utility.isEmpty(value)) {

      // The timestamp names are matched ignoring case, while the link field below is matched
      // exactly.
      if (fieldName.equalsIgnoreCase(Questionaire.INSERTTIMESTAMP.name) || fieldName.equalsIgnoreCase(Questionaire.UPDATETIMESTAMP.name)) {
        long timestamp = DateConverter.getTimeMillisFromString(value);
        value = XRMDateFormatter.getDateTimeWithDash(timestamp);
        result = new TitleValueData(type, title, value, f);
      } else if (f.getFieldName().equals(Questionaire.ONLINE_LINK.name)) {
        title = mContext.getResources().getString(R.string.open_questionnaire);

        // The link row is built from the title and the link value only, without type or field.
        result = new OpenQuestionnaireData(title, value);

      } else {
        result = super.getListItemInDisplayMode(type, cv, f);
      }
    }
    return result;
  }

}
