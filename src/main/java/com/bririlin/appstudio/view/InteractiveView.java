package com.bririlin.appstudio.view;

/**
 * A view placed on a page (a widget or an HTML5 video) that is told when the
 * page comes on and goes off screen, so that it can start or stop itself.
 */
public interface InteractiveView {
	public void notifyWillAppear();

	public void notifyWillDisappear();
}
