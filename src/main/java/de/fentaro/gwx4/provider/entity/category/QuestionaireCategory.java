/*
 * Category table "questionaire_category" for the parent entity, filled from the
 * "gwquestionaire/view" REST path.
 */
package de.fentaro.gwx4.provider.entity.category;

import de.fentaro.gwx4.provider.entity.details.BaseDetailsEntity;

public class QuestionaireCategory extends BaseCategoryEntity {
	public QuestionaireCategory(final BaseDetailsEntity parent) {
		super(parent, "questionaire", "gwquestionaire/view");
	}
}
