/*
 * Search that writes -1 into the project STARTDATE column whenever a row's JSON lacks that field,
 * so such rows still carry a value there.
 */
package de.fentaro.gwx4.provider.entity.search;

import android.content.ContentValues;

import de.fentaro.gwx4.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx4.provider.entity.details.Project;

import org.json.JSONObject;

public class ProjectSearch extends BaseSearchEntity {

	public ProjectSearch(BaseDetailsEntity parent) {
		super(parent);
	}


	@Override
	protected void markNullDate(JSONObject jsonFields, ContentValues values) {
		if (!jsonFields.has(Project.STARTDATE.name))
			values.put(Project.STARTDATE.name,-1);
	}

}
