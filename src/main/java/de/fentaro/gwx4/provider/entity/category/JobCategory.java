/*
 * Category table "job_category" for the parent entity, filled from the "task/view" REST path.
 */
package de.fentaro.gwx4.provider.entity.category;

import de.fentaro.gwx4.provider.entity.details.BaseDetailsEntity;

public class JobCategory extends BaseCategoryEntity {

	public JobCategory(final BaseDetailsEntity parent) {
		super(parent, "job", "task/view");
	}

}
