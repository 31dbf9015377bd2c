/*
 * Shows a cover bitmap by widening or narrowing the view so the bitmap keeps its aspect ratio at
 * the view's current height. A landscape bitmap on a smartphone in portrait is the exception, and
 * there the layout width is left unchanged. setViewState must run before the bitmap arrives for
 * that exception to apply.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.bririlin.appstudio.constants.PageOrientation;

public class FeaturedItemImageView extends IssueImageView {

protected PageOrientation mOrientation;
protected Boolean mIsSmartPhone;

public FeaturedItemImageView(Context context) {
  super(context);
}

public FeaturedItemImageView(Context context, AttributeSet attrs) {
  super(context, attrs);
}

public FeaturedItemImageView(Context context, AttributeSet attrs, int defStyle) {
  super(context, attrs, defStyle);
}

public void setImageBitmap(Bitmap bm) {
  if (bm != null){
    float bitmapHeight = bm.getHeight();
    float bitmapWidth = bm.getWidth();

    boolean avoidScaling = shouldAvoidScaleIfLandscapeBitmap(bitmapWidth, bitmapHeight);

    if (!avoidScaling){
      float viewHeight = getHeight();
      // E.g. a 300-pixel-high view and a 600×800 bitmap give ratio 0.375 and width 225; before
      // layout, getHeight is 0 and the width becomes 0.
      float ratio = viewHeight / bitmapHeight;
      float viewWidth = bitmapWidth * ratio;

      ViewGroup.LayoutParams params = getLayoutParams();
      if (params != null) {
        params.width = (int) Math.ceil(viewWidth);
        setLayoutParams(params);
      }
    }
  }
  super.setImageBitmap(bm);
}

/**
 * True only when the bitmap is wider than tall; a null flag or orientation counts as false.
 */
private boolean shouldAvoidScaleIfLandscapeBitmap(float bitmapWidth, float bitmapHeight) {
  return (bitmapWidth / bitmapHeight > 1.0f) &&
          (mIsSmartPhone != null && mIsSmartPhone) &&
          (mOrientation != null && mOrientation == PageOrientation.PORTRAIT);
}

public void setViewState(PageOrientation orientation, final Boolean isSmartPhone) {
  mOrientation = orientation;
  mIsSmartPhone = isSmartPhone;
}
}
