/*
 * Linked-to entity that writes -1 into the Opportunity.START_DT column of the content values when
 * a record's JSON lacks that key; everything else comes from the base class.
 */
package de.fentaro.gwx4.provider.entity.linkedto;

import android.content.ContentValues;

import de.fentaro.gwx4.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx4.provider.entity.details.Opportunity;

import org.json.JSONObject;

public class OpportunityLinkedTo extends BaseLinkedToEntity {
	
	public OpportunityLinkedTo(BaseDetailsEntity parent) {
        super(parent);
    }
	
	@Override
    protected void markNullDate(JSONObject jsonFields, ContentValues cv) {
      if(!(jsonFields.has(Opportunity.START_DT.name))){
      	cv.put(Opportunity.START_DT.name, -1);
      }
    }
}
