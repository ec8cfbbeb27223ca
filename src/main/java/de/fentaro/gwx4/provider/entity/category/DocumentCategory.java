/*
 * Category table "document_category" for the parent entity, filled from the "document/view" REST
 * path.
 */
package de.fentaro.gwx4.provider.entity.category;

import de.fentaro.gwx4.provider.entity.details.BaseDetailsEntity;

public class DocumentCategory extends BaseCategoryEntity {

	public DocumentCategory(final BaseDetailsEntity parent) {
		super(parent, "document", "document/view");
	}
	
}
