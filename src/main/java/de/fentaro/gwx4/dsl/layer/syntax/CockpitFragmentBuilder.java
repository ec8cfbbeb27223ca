/*
 * Marks the command that fills the main slot after a dashboard.
 */
package de.fentaro.gwx4.dsl.layer.syntax;

import de.fentaro.gwx4.dsl.FragmentBuilderCommand;

public abstract class CockpitFragmentBuilder extends FragmentBuilderCommand {
	// Marker class
}
