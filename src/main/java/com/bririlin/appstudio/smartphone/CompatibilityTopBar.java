/*
 * Abstract top bar that gives list navigation one interface, whether the platform ActionBar or
 * custom views render it; each setter returns this so calls can be chained.
 * DelegatingOnNavigationListener forwards every selection unchanged to a wrapped listener, so
 * subclasses can add a platform interface without writing the method again.
 */
package com.bririlin.appstudio.smartphone;

import android.widget.SpinnerAdapter;

public abstract class CompatibilityTopBar {

	public interface OnNavigationListener {
		boolean onNavigationItemSelected(int position, long id);
	}

	static class DelegatingOnNavigationListener implements
			OnNavigationListener {
		private OnNavigationListener delegate;

		public DelegatingOnNavigationListener(OnNavigationListener listener) {
			delegate = listener;
		}

		@Override
		public boolean onNavigationItemSelected(int itemPosition, long itemId) {
			return delegate.onNavigationItemSelected(itemPosition, itemId);
		}
	}

	public abstract CompatibilityTopBar setListNavigationCallbacks(
			SpinnerAdapter adapter, OnNavigationListener listener);

	public abstract CompatibilityTopBar setDefaultSelection(int i);

	public abstract CompatibilityTopBar setDropDownLayout(int id);

}
