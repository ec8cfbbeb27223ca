package de.fentaro.gwx4.command;

/**
 * An action that can be handed around (buttons, menus, layers) and run later.
 */
public interface Command {

	/**
	 * Runs the action.
	 */
	void execute();
}
