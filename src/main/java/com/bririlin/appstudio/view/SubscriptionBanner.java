/*
 * Inflates a featured-subscription banner in one of two layouts chosen at construction and fills
 * in its title, description and action text. The horizontal layout also switches between phone and
 * tablet variants. Each call to getLayout inflates a fresh view and keeps it as the latest one.
 */
package com.bririlin.appstudio.view;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;

/**
 * This class is responsible for maintain subscription featured banner
 * 
 */
public class SubscriptionBanner {

	public final static Integer HORIZONTAL = 0;
	public final static Integer VERTICAL = 1;
	private Integer mLayout = HORIZONTAL;
	private ViewGroup mView;

	public SubscriptionBanner(Integer layout) {
		super();
		mLayout = layout;
	}

	/**
	 * This method is responsible for initialise layout based on layout type
	 * 
	 * @param inflater
	 *            , title, description, action
	 * @return ViewGroup
	 * */
	public ViewGroup getLayout(LayoutInflater inflater, String title,
			String description, String action) {

		Integer layoutResource = null;

		// The constants are Integer objects, so the layout is compared with equals. A value other
		// than HORIZONTAL or VERTICAL leaves the resource null.
		if (mLayout.equals(HORIZONTAL)) {

			layoutResource = AppStudioCore.getInstance().isSmartPhone() ? R.layout.featured_subscription_item_horizontal
					: R.layout.featured_subscription_item_horizontal_tablet;
		}
		if (mLayout.equals(VERTICAL)) {
			layoutResource = R.layout.featured_subscription_item_vertical;
		}

		// The view is inflated with no parent, so the caller attaches it.
		mView = (ViewGroup) inflater.inflate(layoutResource, null);

		TextView titleView = (TextView) mView
				.findViewById(R.id.feature_subscription_title);
		TextView descriptionView = (TextView) mView
				.findViewById(R.id.feature_subscription_description);
		TextView actionView = (TextView) mView
				.findViewById(R.id.feature_subscription_action);

		titleView.setText(title);
		descriptionView.setText(description);
		actionView.setText(action);

		return mView;
	}
}
