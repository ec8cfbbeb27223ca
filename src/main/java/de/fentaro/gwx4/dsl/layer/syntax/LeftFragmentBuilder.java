/*
 * Marks the command that LayerBuilder stores in its left slot.
 */
package de.fentaro.gwx4.dsl.layer.syntax;

import de.fentaro.gwx4.dsl.FragmentBuilderCommand;

public abstract class LeftFragmentBuilder extends FragmentBuilderCommand {
	// Marker class
}
