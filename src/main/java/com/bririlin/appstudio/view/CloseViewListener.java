package com.bririlin.appstudio.view;

/**
 * Callback for a popup or embedded view that asks its owner to close it
 * (dismiss the popup or finish the activity).
 */
public interface CloseViewListener {
	public void notifyViewClose();
}
