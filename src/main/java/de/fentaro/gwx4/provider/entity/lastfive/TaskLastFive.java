/*
 * Last-five entity that, when an incoming JSON record lacks the Task.START_DT key, writes -1 under
 * that column in the content values instead of leaving it out.
 */
package de.fentaro.gwx4.provider.entity.lastfive;

import android.content.ContentValues;

import de.fentaro.gwx4.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx4.provider.entity.details.Task;

import org.json.JSONObject;

public class TaskLastFive extends BaseLastFiveEntity {
	public TaskLastFive(BaseDetailsEntity parent) {
        super(parent);
    }
	
	@Override
    protected void markNullDate(JSONObject jsonFields, ContentValues cv) {
      if(!(jsonFields.has(Task.START_DT.name))){
      	cv.put(Task.START_DT.name, -1);
      }
    }
}
