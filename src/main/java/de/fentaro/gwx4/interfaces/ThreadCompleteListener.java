/*
 * Notified with the thread that finished when a thread completes its work.
 */
package de.fentaro.gwx4.interfaces;

public interface ThreadCompleteListener {
	void notifyOfThreadComplete( final Thread thread);
}
