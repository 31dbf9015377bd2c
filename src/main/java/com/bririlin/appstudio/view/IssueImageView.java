package com.bririlin.appstudio.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bririlin.appstudio.core.R;

/**
 * The cover of an issue. A new issue that is not installed yet carries the
 * "new" badge, an installed issue with an update waiting the "updated" one,
 * in the top right corner of the cover.
 */
public class IssueImageView extends ImageView {

	private boolean issueIsInstalled;
	private boolean issueIsNew;
	private boolean issueIsUpdated;

	public IssueImageView(Context context) {
		super(context);
	}

	public IssueImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IssueImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setIssueIsInstalled(boolean installed) {
		issueIsInstalled = installed;
		invalidate();
	}

	public void setIssueIsNew(boolean isNew) {
		issueIsNew = isNew;
		invalidate();
	}

	public void setIssueIsUpdated(boolean updated) {
		issueIsUpdated = updated;
		invalidate();
	}

	public boolean isIssueUpdated() {
		return issueIsUpdated;
	}

	/* the cover is hidden while its image loads (FeaturedItemView) and shown once it has one */
	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		setVisibility(VISIBLE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int badgeId = 0;
		if (issueIsInstalled && issueIsUpdated) {
			badgeId = R.drawable.updated;
		} else if (!issueIsInstalled && issueIsNew) {
			badgeId = R.drawable.new_badge;
		}
		if (badgeId != 0) {
			Drawable badge = getResources().getDrawable(badgeId);
			int right = getWidth() - getPaddingRight();
			int top = getPaddingTop();
			int width = badge.getIntrinsicWidth() > 0 ? badge.getIntrinsicWidth() : getWidth() / 3;
			int height = badge.getIntrinsicHeight() > 0 ? badge.getIntrinsicHeight() : width;
			badge.setBounds(right - width, top, right, top + height);
			badge.draw(canvas);
		}
	}
}
