package de.fentaro.gwx4.command;

import de.fentaro.gwx4.controller.Controller;

/**
 * Command which runs its action only when the browser's event lock of the
 * controller can be acquired, and frees the lock afterwards. Compare
 * {@link de.fentaro.gwx4.util.SpecialOnClickListener}.
 */
public abstract class CommandWithEventLock implements Command {

	private final Controller controller;

	public CommandWithEventLock(Controller controller) {
		this.controller = controller;
	}

	@Override
	public void execute() {
		// When the lock is not obtained the command is dropped. The finally block frees the lock
		// even if the action throws.
		if (controller.getEventLock(Controller.ACTIVITY_ID_BROWSER)) {
			try {
				executePreventBrowserEvent();
			} finally {
				controller.freeEventLock();
			}
		}
	}

	/**
	 * The action, run while the event lock is held.
	 */
	public abstract void executePreventBrowserEvent();
}
