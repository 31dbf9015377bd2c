/*
 * Implements the top bar on the platform ActionBar of the given activity, which must therefore
 * have one. Selections reach the caller's listener through an adapter that is both a
 * DelegatingOnNavigationListener and an ActionBar.OnNavigationListener. The inherited
 * onNavigationItemSelected(int, long) satisfies both interfaces, so the adapter's body is empty.
 * The drop-down layout id is ignored.
 */
package com.bririlin.appstudio.smartphone;

import android.app.ActionBar;
import android.app.Activity;
import android.widget.SpinnerAdapter;

public class ICSTopBar extends CompatibilityTopBar {
	private Activity mActivity;

	public ICSTopBar(Activity activity) {
		this.mActivity = activity;
	}

	@Override
	public CompatibilityTopBar setListNavigationCallbacks(SpinnerAdapter adapter, OnNavigationListener listener) {
		final ActionBar.OnNavigationListener icecreamListener = new ActionBarOnNavigationListener(listener);
		mActivity.getActionBar().setListNavigationCallbacks(adapter, icecreamListener);
		return this;
	}

	@Override
	public CompatibilityTopBar setDefaultSelection(int i) {
		mActivity.getActionBar().setSelectedNavigationItem(i);
		return this;
	}

	@Override
	public CompatibilityTopBar setDropDownLayout(int id) {
		return this;
	}

	private static class ActionBarOnNavigationListener extends DelegatingOnNavigationListener implements
			ActionBar.OnNavigationListener {
		public ActionBarOnNavigationListener(OnNavigationListener delegate) {
			super(delegate);
		}
	}
}
