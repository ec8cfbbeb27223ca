/*
 * Marks the plain main command, the choice that is followed by the left and dossier steps.
 */
package de.fentaro.gwx4.dsl.layer.syntax;

import de.fentaro.gwx4.dsl.FragmentBuilderCommand;

public abstract class MainFragmentBuilder extends FragmentBuilderCommand {
	// Marker class
}
