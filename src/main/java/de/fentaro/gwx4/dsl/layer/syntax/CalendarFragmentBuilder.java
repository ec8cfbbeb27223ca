/*
 * Marks the command that is stored in the calendar slot.
 */
package de.fentaro.gwx4.dsl.layer.syntax;

import de.fentaro.gwx4.dsl.FragmentBuilderCommand;

public abstract class CalendarFragmentBuilder extends FragmentBuilderCommand {
	// Marker class
}
