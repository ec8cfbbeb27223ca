package de.fentaro.gwx4.provider.entity.category;

import de.fentaro.gwx4.provider.entity.details.BaseDetailsEntity;

public class TaskCategory extends BaseCategoryEntity {

	public TaskCategory(final BaseDetailsEntity parent) {
		super(parent, "task", "todo/view");
	}

}
