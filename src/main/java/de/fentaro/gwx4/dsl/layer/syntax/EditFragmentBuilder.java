/*
 * Marks a main command whose choice skips the left and dossier steps.
 */
package de.fentaro.gwx4.dsl.layer.syntax;

import de.fentaro.gwx4.dsl.FragmentBuilderCommand;

public abstract class EditFragmentBuilder extends FragmentBuilderCommand {
	// Marker class
}
