package com.bririlin.appstudio.event;

/**
 * Receives the events of the types it was registered for on the
 * {@link EventCentre}. Events are always handled on the main thread.
 */
public interface EventListener {

	public void handleEvent(Event event);
}
