package com.bririlin.appstudio.view;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The frame of the web view that holds an HTML5ReplacementVideoView over its
 * HTML5 video element. It shows itself when the video is to be seen and hides
 * when it is not, and passes both on to the video view.
 */
public class HTML5ReplacementVideoViewContainer extends FrameLayout implements InteractiveView {

    public HTML5ReplacementVideoViewContainer(Context context) {
        super(context);
    }

    public void notifyWillAppear() {
        setVisibility(View.VISIBLE);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof InteractiveView) {
                ((InteractiveView) child).notifyWillAppear();
            }
        }
    }

    public void notifyWillDisappear() {
        setVisibility(View.GONE);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof InteractiveView) {
                ((InteractiveView) child).notifyWillDisappear();
            }
        }
    }
}
