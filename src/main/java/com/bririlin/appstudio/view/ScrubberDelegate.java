package com.bririlin.appstudio.view;

/**
 * Class to specify the delegate that controls the overriding of certain
 * behaviors in the Scrubber.
 */
public class ScrubberDelegate {
	/**
	 * By default every request is ignored and the scrubber is not hidden.
	 */
	public void requestSpinnerShown() {
	}

	public void requestSpinnerHidden() {
	}

	public void requestSeekBarShown() {
	}

	public void requestSeekBarHidden() {
	}

	public boolean hideScrubber() {
		return false;
	}

}
