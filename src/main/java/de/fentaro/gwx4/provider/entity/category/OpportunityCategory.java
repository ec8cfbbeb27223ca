/*
 * Category table "opportunity_category" for the parent entity, filled from the
 * "gwopportunity/view" REST path.
 */
package de.fentaro.gwx4.provider.entity.category;

import de.fentaro.gwx4.provider.entity.details.BaseDetailsEntity;

public class OpportunityCategory extends BaseCategoryEntity {

	public OpportunityCategory(BaseDetailsEntity parent) {
		super(parent, "opportunity", "gwopportunity/view");
	}

}
