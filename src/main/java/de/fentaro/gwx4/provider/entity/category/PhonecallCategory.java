/*
 * Category table "gwphonecall_category" for the parent entity, filled from the "gwphonecall/view"
 * REST path.
 */
package de.fentaro.gwx4.provider.entity.category;

import de.fentaro.gwx4.provider.entity.details.BaseDetailsEntity;

public class PhonecallCategory extends BaseCategoryEntity {
	public PhonecallCategory(final BaseDetailsEntity parent) {
		super(parent, "gwphonecall", "gwphonecall/view");
	}
}
