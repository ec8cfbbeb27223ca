/*
 * Plain search whose table carries the "_company" suffix, keeping it apart from other searches on
 * the same parent.
 */
package de.fentaro.gwx4.provider.entity.search;

import de.fentaro.gwx4.provider.entity.details.BaseDetailsEntity;

public class CompanyContactSearch extends BaseSearchEntity {

	public CompanyContactSearch(BaseDetailsEntity parent) {
		super(parent, "_company");
	}

}
