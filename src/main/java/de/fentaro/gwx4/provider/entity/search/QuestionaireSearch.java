/*
 * Plain search that keeps every base-class behavior unchanged and adds no table suffix.
 */
package de.fentaro.gwx4.provider.entity.search;

import de.fentaro.gwx4.provider.entity.details.BaseDetailsEntity;

public class QuestionaireSearch extends BaseSearchEntity {

	public QuestionaireSearch(BaseDetailsEntity parent) {
        super(parent);
	}

}
