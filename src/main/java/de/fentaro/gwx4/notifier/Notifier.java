package de.fentaro.gwx4.notifier;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a list of subscribers and notifies all of them on {@link #deliver()}.
 */
public class Notifier implements Notifiable {

	private final List<Notifiable> subscribers = new ArrayList<Notifiable>();

	/**
	 * Adds a subscriber. A subscriber that is already subscribed is not added twice.
	 */
	public synchronized void subscribe(Notifiable subscriber) {
		if (!subscribers.contains(subscriber)) {
			subscribers.add(subscriber);
		}
	}

	public synchronized void unsubscribe(Notifiable subscriber) {
		subscribers.remove(subscriber);
	}

	/**
	 * Notifies every subscriber. A copy of the list is used, so subscribers may
	 * unsubscribe while they are notified.
	 */
	@Override
	public void deliver() {
		List<Notifiable> copy;
		synchronized (this) {
			copy = new ArrayList<Notifiable>(subscribers);
		}
		for (Notifiable subscriber : copy) {
			subscriber.deliver();
		}
	}
}
