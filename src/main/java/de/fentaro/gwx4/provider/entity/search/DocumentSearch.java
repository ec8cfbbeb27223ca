/*
 * Plain search that uses the base-class behavior unchanged, with no table suffix.
 */
package de.fentaro.gwx4.provider.entity.search;

import de.fentaro.gwx4.provider.entity.details.BaseDetailsEntity;

public class DocumentSearch extends BaseSearchEntity {

	public DocumentSearch(BaseDetailsEntity parent) {
		super(parent);
	}
	


}
