/*
 * Follows a dashboard; an optional cockpit main fragment comes before naming.
 */
package de.fentaro.gwx4.dsl.layer.syntax;

public interface CockpitFragmentSyntax extends NameSyntax {
	// optional
	NameSyntax with(CockpitFragmentBuilder fragmentBuilder);
}
