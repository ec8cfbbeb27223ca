package de.fentaro.gwx4.command;

/**
 * Command that works on a parameter which is set before each run.
 *
 * @param <T> type of the parameter
 */
public abstract class ParametrizedCommand<T> implements Command {

	private T parameter;

	/**
	 * Sets the parameter used by the next {@link #execute()}.
	 */
	public void set(T parameter) {
		this.parameter = parameter;
	}

	@Override
	public void execute() {
		execute(parameter);
	}

	/**
	 * The action for the given parameter.
	 */
	protected abstract void execute(T parameter);
}
