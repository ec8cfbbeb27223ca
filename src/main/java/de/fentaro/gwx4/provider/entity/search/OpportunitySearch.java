/*
 * Search that writes -1 into the opportunity start-date column whenever a row's JSON lacks that
 * field, so such rows still carry a value there.
 */
package de.fentaro.gwx4.provider.entity.search;

import android.content.ContentValues;

import de.fentaro.gwx4.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx4.provider.entity.details.Opportunity;

import org.json.JSONObject;

public class OpportunitySearch extends BaseSearchEntity {

	public OpportunitySearch(BaseDetailsEntity parent) {
        super(parent);
	}


	@Override
	protected void markNullDate(JSONObject jsonFields, ContentValues values) {
		if (!jsonFields.has(Opportunity.START_DT.name))
			values.put(Opportunity.START_DT.name,-1);
	}

}
