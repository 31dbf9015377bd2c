/*
 * Gallery-based thumbnail strip for the scrubber. initializeWithPages builds a
 * ScrubberImageAdapter whose item layout params are RelativeLayout ones, and page changes are
 * forwarded to that adapter. The listener setters pass the scrubber's listener types straight to
 * the base gallery, since those types also implement the custom adapter view's listener
 * interfaces.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.net.Uri;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.smartphone.view.CustomGallery;
import com.bririlin.appstudio.util.Constants;

import java.util.List;

public class ScrubberGallery extends CustomGallery implements PageViewScrubber {

	ScrubberImageAdapter adapter;

	public ScrubberGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	@Override
	public void initializeWithPages(List<Page> data, Uri[] androidUris, PageOrientation pageOrientation) {
		adapter = new ScrubberImageAdapter(getContext(), data, androidUris, pageOrientation) {

			@Override
			protected ViewGroup.LayoutParams getLayoutParams(int measuredWidth, int measuredHeight) {
				return new RelativeLayout.LayoutParams(measuredWidth, measuredHeight);
			}

		};
		this.setAdapter(adapter);
	}

	@Override
	protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
		/*
		 * Intentionally skips restoring the state of the children after
		 * re-population.
		 */
		return;
	}

	@Override
	public void notifyPageChange(Page newPage) {
		// Before initializeWithPages there is no adapter, so the change is dropped.
		if (adapter != null) {
			adapter.notifyPageChange(newPage);
		}
	}

	@Override
	public ScrubberDelegate createCustomScrubberDelegate() {
		// do not hide the scrubber if we want to show the tablet page scrubber
		if (Constants.ENABLE_TABLET_PAGE_SCRUBBER) {
			// Returning null leaves Scrubber with its own animating delegate.
			return null;
		}

		// Otherwise the returned delegate overrides only hideScrubber, returning true, so Scrubber
		// sets itself GONE in onFinishInflate and its show and hide requests fall through to the
		// base class's empty methods.
		return new ScrubberDelegate() {
			@Override
			public boolean hideScrubber() {
				return true;
			}
		};
	}

	@Override
	public void setOnItemClickListener(PageViewScrubber.OnItemClickListener onItemClickListener) {
		super.setOnItemClickListener(onItemClickListener);
	}

	@Override
	public void setOnItemSelectedListener(PageViewScrubber.OnItemSelectedListener spinnerListener) {
		super.setOnItemSelectedListener(spinnerListener);
	}

}
