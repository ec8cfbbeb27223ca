/*
 * Marks the command that LayerBuilder stores in its dossier slot.
 */
package de.fentaro.gwx4.dsl.layer.syntax;

import de.fentaro.gwx4.dsl.FragmentBuilderCommand;

public abstract class DossierFragmentBuilder extends FragmentBuilderCommand {
	// Marker class
}
