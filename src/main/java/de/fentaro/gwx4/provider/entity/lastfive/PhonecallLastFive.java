/*
 * Last-five entity that checks incoming JSON for the key named by Opportunity.START_DT and, when
 * it is absent, writes -1 under that column name in the content values instead of omitting it.
 */
package de.fentaro.gwx4.provider.entity.lastfive;

import android.content.ContentValues;

import de.fentaro.gwx4.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx4.provider.entity.details.Opportunity;

import org.json.JSONObject;

public class PhonecallLastFive extends BaseLastFiveEntity {
	
	public PhonecallLastFive(BaseDetailsEntity parent) {
        super(parent);
    }
	
	@Override
    protected void markNullDate(JSONObject jsonFields, ContentValues cv) {
      if(!(jsonFields.has(Opportunity.START_DT.name))){
      	cv.put(Opportunity.START_DT.name, -1);
      }
    }
}
