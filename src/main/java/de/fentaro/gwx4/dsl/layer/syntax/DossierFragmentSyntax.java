/*
 * Optional dossier step; both methods continue to naming, and without leaves the default.
 */
package de.fentaro.gwx4.dsl.layer.syntax;

public interface DossierFragmentSyntax extends NameSyntax {
	// optional
	NameSyntax with(DossierFragmentBuilder fragmentBuilder);

	NameSyntax without(NoDossierFragmentBuilder fragmentBuilder);
}
