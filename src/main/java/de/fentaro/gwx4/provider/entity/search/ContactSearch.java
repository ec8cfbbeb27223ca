/*
 * Plain search that uses the base-class behavior unchanged, with no table suffix.
 */
package de.fentaro.gwx4.provider.entity.search;

import de.fentaro.gwx4.provider.entity.details.BaseDetailsEntity;

public class ContactSearch extends BaseSearchEntity {

	public ContactSearch(BaseDetailsEntity parent) {
		super(parent);
	}

}
