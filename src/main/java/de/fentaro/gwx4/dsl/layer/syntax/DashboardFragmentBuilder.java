/*
 * Marks the command for the dashboard slot; choosing it leads to CockpitFragmentSyntax.
 */
package de.fentaro.gwx4.dsl.layer.syntax;

import de.fentaro.gwx4.dsl.FragmentBuilderCommand;

public abstract class DashboardFragmentBuilder extends FragmentBuilderCommand {
	// Marker class
}
