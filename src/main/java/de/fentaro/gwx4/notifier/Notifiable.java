package de.fentaro.gwx4.notifier;

/**
 * For Objects that are able to notify something.
 * 
 */
public interface Notifiable {

	/**
	 * delivers notification
	 */
	void deliver();
}
