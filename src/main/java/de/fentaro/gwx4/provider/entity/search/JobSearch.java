/*
 * Search that writes -1 into the job start-date column whenever a row's JSON lacks that field, so
 * such rows still carry a value there.
 */
package de.fentaro.gwx4.provider.entity.search;

import android.content.ContentValues;

import de.fentaro.gwx4.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx4.provider.entity.details.Job;

import org.json.JSONObject;

public class JobSearch extends BaseSearchEntity {

	public JobSearch(BaseDetailsEntity parent) {
		super(parent);
	}


	@Override
	protected void markNullDate(JSONObject jsonFields, ContentValues values) {
		if (!jsonFields.has(Job.START_DT.name))
			values.put(Job.START_DT.name,-1);
	}

}
