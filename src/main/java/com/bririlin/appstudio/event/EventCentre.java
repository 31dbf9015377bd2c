package com.bririlin.appstudio.event;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Passes events from their senders to the listeners registered for their type.
 * <p>
 * Events may be sent from any thread. They are always delivered later on the
 * main thread, in the order they were sent, so that a listener never runs inside
 * the sender's call (or inside another listener) and sees the same order whether
 * the sender was a worker or the main thread. An event goes to the listeners that
 * are registered for its type when it is delivered; a listener unregistered by an
 * earlier listener of the same delivery does not get it.
 */
public class EventCentre {

	private final Map<String, List<EventListener>> mListeners = new HashMap<String, List<EventListener>>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public synchronized void registerEventListener(EventListener listener, String... types) {
		for (String type : types) {
			List<EventListener> listeners = mListeners.get(type);
			if (listeners == null) {
				listeners = new ArrayList<EventListener>();
				mListeners.put(type, listeners);
			}
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	/**
	 * Unregisters the listener from every type.
	 */
	public synchronized void unregisterEventListener(EventListener listener) {
		for (List<EventListener> listeners : mListeners.values()) {
			listeners.remove(listener);
		}
	}

	public synchronized void unregisterEventListener(String type, EventListener listener) {
		List<EventListener> listeners = mListeners.get(type);
		if (listeners != null) {
			listeners.remove(listener);
		}
	}

	public void send(String type) {
		send(type, null);
	}

	/**
	 * @param properties the event's properties, or null
	 */
	public void send(final String type, Bundle properties) {
		final Event event = new Event(type, properties);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				deliver(type, event);
			}
		});
	}

	private void deliver(String type, Event event) {
		List<EventListener> listeners;
		synchronized (this) {
			List<EventListener> registered = mListeners.get(type);
			if (registered == null) {
				return;
			}
			listeners = new ArrayList<EventListener>(registered);
		}
		for (EventListener listener : listeners) {
			if (isRegistered(type, listener)) {
				listener.handleEvent(event);
			}
		}
	}

	private synchronized boolean isRegistered(String type, EventListener listener) {
		List<EventListener> registered = mListeners.get(type);
		return registered != null && registered.contains(listener);
	}
}
