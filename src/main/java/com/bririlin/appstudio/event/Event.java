package com.bririlin.appstudio.event;

import android.os.Bundle;

/**
 * An event sent through the {@link EventCentre}: a type name and
 * optional properties.
 */
public class Event {

	private final String mType;
	private final Bundle mProperties;

	public Event(String type, Bundle properties) {
		mType = type;
		mProperties = properties;
	}

	public boolean isType(String type) {
		return mType.equals(type);
	}

	public String getStringProperty(String name) {
		return mProperties != null ? mProperties.getString(name) : null;
	}

	/**
	 * @return the long property, or null when the event does not carry it
	 */
	public Long getLongProperty(String name) {
		if (mProperties == null || !mProperties.containsKey(name)) {
			return null;
		}
		return mProperties.getLong(name);
	}
}
