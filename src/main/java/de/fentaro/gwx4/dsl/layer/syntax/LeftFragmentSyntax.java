/*
 * Optional left step; it extends DossierFragmentSyntax, so it can be skipped entirely.
 */
package de.fentaro.gwx4.dsl.layer.syntax;

public interface LeftFragmentSyntax extends DossierFragmentSyntax {
	// optional
	DossierFragmentSyntax with(LeftFragmentBuilder fragmentBuilder);

	NameSyntax withDarkener();
}
