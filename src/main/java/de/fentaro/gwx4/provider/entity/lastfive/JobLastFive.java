/*
 * Last-five entity that, when an incoming JSON record lacks the Job.START_DT key, writes -1 under
 * that column in the content values, so the column holds -1 instead of being left out.
 */
package de.fentaro.gwx4.provider.entity.lastfive;

import android.content.ContentValues;

import de.fentaro.gwx4.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx4.provider.entity.details.Job;

import org.json.JSONObject;

public class JobLastFive extends BaseLastFiveEntity {
	
	public JobLastFive(BaseDetailsEntity parent) {
        super(parent);
    }
	
	@Override
    protected void markNullDate(JSONObject jsonFields, ContentValues cv) {
      if(!(jsonFields.has(Job.START_DT.name))){
      	cv.put(Job.START_DT.name, -1);
      }
    }
}
