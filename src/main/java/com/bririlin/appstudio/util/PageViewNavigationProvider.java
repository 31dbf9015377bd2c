package com.bririlin.appstudio.util;

import android.view.View;

/**
 * A view with back and forward buttons that move through the history of the
 * pages read.
 */
public interface PageViewNavigationProvider {

    public static interface OnNavigationBackClickListener extends View.OnClickListener {
    }

    public static interface OnNavigationForwardClickListener extends View.OnClickListener {
    }

    public void setOnBackClickListener(OnNavigationBackClickListener listener);

    public void setOnForwardClickListener(OnNavigationForwardClickListener listener);

    public void enableBackAction();

    public void disableBackAction();

    public void enableForwardAction();

    public void disableForwardAction();
}
