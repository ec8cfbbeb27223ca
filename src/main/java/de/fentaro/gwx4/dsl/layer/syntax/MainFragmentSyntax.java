/*
 * Chooses the main content. The marker type of the argument selects the overload, and that
 * overload's return type decides which steps may follow.
 */
package de.fentaro.gwx4.dsl.layer.syntax;

public interface MainFragmentSyntax {
	LeftFragmentSyntax with(MainFragmentBuilder fragmentBuilder);

	NameSyntax with(EditFragmentBuilder fragmentBuilder);
	
	NewFragmentSyntax with(NewFragmentBuilder fragmentBuilder);
	
	NameSyntax with(CalendarFragmentBuilder fragmentBuilder);
	
	CockpitFragmentSyntax with(DashboardFragmentBuilder fragmentBuilder);
}
