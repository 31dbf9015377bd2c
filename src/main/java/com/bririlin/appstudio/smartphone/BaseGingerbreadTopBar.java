/*
 * Imitates action-bar list navigation with a plain TextView from the activity's layout that acts
 * as a spinner, plus a PopupWindow with exactly two choices. setListNavigationCallbacks stores the
 * adapter and the listener, and setDropDownLayout stores the popup layout. setDefaultSelection
 * then reports the default item, builds the popup and wires the click handlers, so it must be
 * called after the other two. The inner SpinnerSelectionListener owns the popup and passes a
 * choice on only when it differs from the label shown.
 */
package com.bririlin.appstudio.smartphone;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;

public class BaseGingerbreadTopBar extends CompatibilityTopBar {
	private TextView fakeSpinner;
	private LayoutInflater inflater;
	private int dropDownLayout;
	private OnNavigationListener navigationListener;
	private int defaultSelection;
	private SpinnerSelectionListener spinnerSelectionListener;

	/**
	 * fake_spinner is looked up right away, so the activity's content view must already be set.
	 */
	public BaseGingerbreadTopBar(Activity activity) {
		this.inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.fakeSpinner = (TextView) activity.findViewById(R.id.fake_spinner);
	}

	@Override
	public CompatibilityTopBar setListNavigationCallbacks(
			SpinnerAdapter adapter, OnNavigationListener listener) {
		this.spinnerSelectionListener = new SpinnerSelectionListener(adapter,
				listener);
		navigationListener = listener;
		return this;
	}

	@Override
	public CompatibilityTopBar setDefaultSelection(int i) {
		this.defaultSelection = i;
		navigationListener.onNavigationItemSelected(i, 0);
		this.spinnerSelectionListener.initPopUpWindow();
		this.spinnerSelectionListener.setUpItemSelectedListener();
		return this;
	}

	@Override
	public CompatibilityTopBar setDropDownLayout(int id) {
		this.dropDownLayout = id;
		return this;
	}

	/**
	 * Holds the popup and its two item views; the adapter must supply at least items 0 and 1,
	 * whose labels fill the popup.
	 */
	private class SpinnerSelectionListener extends
			DelegatingOnNavigationListener {
		private SpinnerAdapter adapter;
		private OnNavigationListener delegate;
		private PopupWindow popupWindow;
		private TextView firstItem;
		private TextView secondItem;

		public SpinnerSelectionListener(SpinnerAdapter adapter,
				OnNavigationListener delegate) {
			super(delegate);
			this.delegate = delegate;
			this.adapter = adapter;
		}

		public void initPopUpWindow() {
			View layout = inflater.inflate(dropDownLayout, null);
			popupWindow = new PopupWindow(layout,
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
			// Setting a background together with setOutsideTouchable lets a touch outside the
			// popup dismiss it.
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			popupWindow.setOutsideTouchable(true);
			firstItem = (TextView) layout.findViewById(R.id.pop_first_btn);
			secondItem = (TextView) layout.findViewById(R.id.pop_second_btn);
			// The spinner label is read from the adapter at defaultSelection, which
			// setDefaultSelection stores before calling this.
			fakeSpinner.setText(adapter.getItem(defaultSelection).toString());
			firstItem.setText(adapter.getItem(0).toString());
			secondItem.setText(adapter.getItem(1).toString());
		}

		public void setUpItemSelectedListener() {

			fakeSpinner.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Each click on the label toggles the popup, which is dropped 10 dip below the
					// label after conversion to pixels.
					if (popupWindow.isShowing()) {
						popupWindow.dismiss();
					} else {
						popupWindow.showAsDropDown(fakeSpinner, 0, AppStudioCore.getInstance().convertDipToPixels(10));
					}
				}
			});
			firstItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Because labels are compared, choosing the item already shown (for example
					// item 0 right after a default of 0) only closes the popup and does not notify
					// the delegate.
					if (!fakeSpinner.getText().equals(
							adapter.getItem(0).toString())) {
						delegate.onNavigationItemSelected(0, 0);
						fakeSpinner.setText(adapter.getItem(0).toString());
					}
					popupWindow.dismiss();
				}
			});
			secondItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (!fakeSpinner.getText().equals(
							adapter.getItem(1).toString())) {
						delegate.onNavigationItemSelected(1, 0);
						fakeSpinner.setText(adapter.getItem(1).toString());
					}
					popupWindow.dismiss();
				}
			});
		}
	}
}
