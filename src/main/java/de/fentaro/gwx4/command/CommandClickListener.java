package de.fentaro.gwx4.command;

import android.view.View;

/**
 * Click listener that runs the given command on each click.
 */
public class CommandClickListener implements View.OnClickListener {

	private final Command command;

	/**
	 * @param command the command to run on click, may be null (the click is ignored then)
	 */
	public CommandClickListener(Command command) {
		this.command = command;
	}

	@Override
	public void onClick(View v) {
		if (command != null) {
			command.execute();
		}
	}
}
