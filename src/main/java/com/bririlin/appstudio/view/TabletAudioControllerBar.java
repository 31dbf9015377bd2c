/*
 * Tablet audio controller bar whose show step fades the bar in with the fade_in animation and
 * makes it visible.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.bririlin.appstudio.core.R;

public class TabletAudioControllerBar extends AudioControllerBar {

	public TabletAudioControllerBar(Context context) {
		super(context);
	}

	public TabletAudioControllerBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TabletAudioControllerBar(Context context,AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void showAudioController(boolean isOpen) {
		Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
		// reset puts the animation at its start; setAnimation attaches it so it plays when the
		// view, now visible, is next drawn.
		anim.reset();
		this.setAnimation(anim);
		this.setVisibility(View.VISIBLE);
	}
}
