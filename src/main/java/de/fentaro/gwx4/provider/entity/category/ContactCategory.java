/*
 * Category table "address_category" for the parent entity, filled from the "address/view" REST
 * path.
 */
package de.fentaro.gwx4.provider.entity.category;

import de.fentaro.gwx4.provider.entity.details.BaseDetailsEntity;

public class ContactCategory extends BaseCategoryEntity {

	public ContactCategory(BaseDetailsEntity parent) {
		super(parent, "address", "address/view");
	}
	
}
