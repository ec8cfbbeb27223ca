/*
 * First step; because it extends MainFragmentSyntax, callers may skip the object type.
 */
package de.fentaro.gwx4.dsl.layer.syntax;

import de.fentaro.gwx4.core.entity.ObjectType;

public interface ObjectTypeFragmentSyntax extends MainFragmentSyntax {
	// mandatory
	MainFragmentSyntax with(ObjectType objectType);

}
