/*
 * Follows a new-fragment choice; setting a link is optional before naming.
 */
package de.fentaro.gwx4.dsl.layer.syntax;

import de.fentaro.gwx4.util.LinkItem;

public interface NewFragmentSyntax extends NameSyntax {
	NameSyntax linktTo(LinkItem linkTo);
}
