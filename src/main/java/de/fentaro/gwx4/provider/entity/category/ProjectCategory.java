/*
 * Category table "project_category" for the parent entity, filled from the "project/view" REST
 * path.
 */
package de.fentaro.gwx4.provider.entity.category;

import de.fentaro.gwx4.provider.entity.details.BaseDetailsEntity;

public class ProjectCategory extends BaseCategoryEntity {

	public ProjectCategory(final BaseDetailsEntity parent) {
		super(parent, "project", "project/view");
	}

}
