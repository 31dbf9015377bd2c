/*
 * Places the shared audio controller bar on phones by changing only its bottom margin: a larger
 * gap while the drawer is open, a smaller one while it is closed. The margins are worked out once
 * after inflation and reused by every move.
 */
package com.bririlin.appstudio.smartphone.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.view.AudioControllerBar;

public class PhoneAudioControllerBar extends AudioControllerBar {

	private int bottomMarginDrawerOpened;
	private int bottomMarginDrawerClosed;

	public PhoneAudioControllerBar(Context context) {
		super(context);
	}

	public PhoneAudioControllerBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PhoneAudioControllerBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Both margins are converted from dp to pixels and truncated to int; at a density of 2.0,
		// 10 dp gives 20 px and 57 dp gives 114 px.
		bottomMarginDrawerClosed = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
				getResources().getDisplayMetrics());
		bottomMarginDrawerOpened = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 57,
				getResources().getDisplayMetrics());
	}

	@Override
	public void showAudioController(boolean isOpen) {

		// The cast assumes the bar sits inside a RelativeLayout; setLayoutParams is called
		// afterwards so the new margin is laid out.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
		if (isOpen) {
			lp.setMargins(0, 0, 0, bottomMarginDrawerOpened);
		} else {
			lp.setMargins(0, 0, 0, bottomMarginDrawerClosed);
		}
		setLayoutParams(lp);

		// animation
		Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
		// The fade-in is rewound and attached before the bar becomes visible, so it plays on the
		// change of visibility.
		animation.reset();
		setAnimation(animation);
		setVisibility(View.VISIBLE);

	}

	/**
	 * These two only change the margin, without the fade or visibility change that
	 * showAudioController applies.
	 */
	@Override
	public void moveUpAudioController() {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
		lp.setMargins(0, 0, 0, bottomMarginDrawerOpened);
		setLayoutParams(lp);
	}

	@Override
	public void moveDownAudionController() {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
		lp.setMargins(0, 0, 0, bottomMarginDrawerClosed);
		setLayoutParams(lp);
	}

}
