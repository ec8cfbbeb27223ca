package de.fentaro.gwx4.util;

/**
 * Simple unique string factory. It generates unique strings using an internal
 * counting integer.
 */
public class UniqueStringFactory {

	private Integer counter = 0;

	/**
	 * @return a unique string
	 */
	public String next() {
		// Pre-increment, so the first value is "1". Values are unique only within one instance,
		// and only until the int wraps past 2147483647.
		return (++counter).toString();
	}

}
