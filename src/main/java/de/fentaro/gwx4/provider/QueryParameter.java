package de.fentaro.gwx4.provider;

/**
 * One name=value pair of the query string of a server call. A parameter whose
 * value is null is left out of the call.
 *
 * @param <T> type of the value; the call sends its String.valueOf
 */
public class QueryParameter<T> {

	private final String name;
	private final T value;

	public QueryParameter(String name, T value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public T getValue() {
		return value;
	}

	@Override
	public String toString() {
		return name + "=" + value;
	}
}
