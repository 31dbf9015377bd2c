/*
 * Couples a seek bar with a page thumbnail strip so that moving one moves the other. After
 * inflation it wires up the child views, the delegate and the slide animations, and initialize
 * must then be called to load the current page set, collect page ids and thumbnail file URIs, and
 * install the listeners. Seek bar progress runs from 0 to 10000 and is split into one equal slice
 * per page. The selection listener is switched off while the user drags or taps, so that a change
 * made by one control is not echoed back by the other. Show and hide requests go through the
 * delegate, which the strip or setScrubberDelegate can replace.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Page;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.Arrays;
import java.util.List;

public class Scrubber extends LinearLayout {
	private SeekBar mSeekBar;
	private PageViewScrubber spinner;
	private PageViewScrubber.OnItemClickListener spinnerOnClickListener = null;
	private GalleryOnItemSelectedListener spinnerListener = null;
	/**
	 * Holds the ids of the loaded pages in order. It stays empty until initialize succeeds, so
	 * getPageIndex returns -1 before then.
	 */
	private long[] pageIds = new long[0];
	private int maxSelection = 0;

	private Animation fadeIn;
	private Animation fadeOut;
	/**
	 * The default delegate posts each request to the UI thread and animates the strip or the seek
	 * bar. It depends on onFinishInflate having set spinner, mSeekBar and both animations.
	 */
	protected ScrubberDelegate mDelegate = new ScrubberDelegate() {
		public void requestSpinnerShown() {
			post(new Runnable() {
				@Override
				public void run() {
					spinner.startAnimation(fadeIn);
					spinner.setVisibility(View.VISIBLE);

				}
			});
		}

		public void requestSpinnerHidden() {
			post(new Runnable() {
				@Override
				public void run() {
					spinner.startAnimation(fadeOut);
					spinner.setVisibility(View.GONE);

				}
			});
		}

		public void requestSeekBarShown() {
			post(new Runnable() {
				@Override
				public void run() {
					mSeekBar.startAnimation(fadeIn);
					mSeekBar.setVisibility(View.VISIBLE);

				}
			});
		}

		public void requestSeekBarHidden() {
			post(new Runnable() {
				@Override
				public void run() {
					// Hiding the seek bar also hides the strip if it is visible.
					if (spinner.getVisibility() == View.VISIBLE) {
						hideSpinner();
					}
					mSeekBar.startAnimation(fadeOut);
					mSeekBar.setVisibility(View.GONE);

				}
			});
		}
	};

	private int seekBarMax = 10000;

	public Scrubber(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrubberDelegate(ScrubberDelegate delegate) {
		this.mDelegate = delegate;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		this.spinner = (PageViewScrubber) this.findViewById(R.id.scrubber_spinner);

		// A non-null delegate from the strip replaces the default one before hideScrubber is
		// checked.
		ScrubberDelegate customDelegate = spinner.createCustomScrubberDelegate();
		if (customDelegate != null) {
			mDelegate = customDelegate;
		}

		if (mDelegate.hideScrubber()) {
			setVisibility(View.GONE);
		}
		else {
			setVisibility(View.VISIBLE);
		}

		mSeekBar = (SeekBar) findViewById(R.id.scrubber_seek);
		fadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_up);
		fadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_up);
	}

	public void hideSpinner() {
		mDelegate.requestSpinnerHidden();
	}

	public void showSpinner() {
		mDelegate.requestSpinnerShown();
	}

	public void hideSeekBar() {
		mDelegate.requestSeekBarHidden();
	}

	public void showSeekBar() {
		mDelegate.requestSeekBarShown();
	}


	public void initialize() {
		try {
			SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
			PageOrientation orientation = PageOrientation.getPageOrientation(this);

			Context context = getContext();
			Page[] pagesArray = AppStudioCore.getInstance().getCurrentPageSet();
			// With no pages, no arrays or listeners are set and any earlier state is kept.
			if(pagesArray == null || pagesArray.length == 0) {
				return;
			}

			List<Page> pages = Arrays.asList(pagesArray);
			int count = 0;
			Uri[] thumbnailURIs = new Uri[pages.size()];
			pageIds = new long[pages.size()];
			maxSelection = pages.size() - 1;
			try {
				for (Page page : pages) {
					page.refreshIfLazy(db);
					pageIds[count] = page.getId();

					String thumbnailImagePath = page.getThumbnailPath(context, db);

					File thumbnailFile = new File(thumbnailImagePath);
					URI uri = thumbnailFile.toURI();
					// Each thumbnail path becomes a file URI; for example /x/t.png becomes
					// file:/x/t.png.
					thumbnailURIs[count++] = Uri.parse(uri.toURL().toExternalForm());
				}
			}
			catch (DatabaseException e) {
				// Checked database and URL errors are rethrown unchecked, and the outer catch
				// wraps them again.
				throw new RuntimeException(e);
			}
			catch (MalformedURLException e) {
				throw new RuntimeException(e);
			}

			// seekBarMax / size is integer division done before the value is widened to float, so
			// 3 pages give 3333.0 and not 3333.33.
			final float progressPerPage = seekBarMax / pages.size();
			spinner.initializeWithPages(pages, thumbnailURIs, orientation);
			spinnerListener = new GalleryOnItemSelectedListener(progressPerPage);
			spinner.setOnItemSelectedListener(spinnerListener);
			spinner.setFocusableInTouchMode(false);
			spinner.setOnItemClickListener(new PageViewScrubber.OnItemClickListener() {
				public void onItemClick(PageViewScrubber parent, View view, int pos, long id) {
					// The selection listener stays off after a tap until the next drag on the seek
					// bar ends.
					spinnerListener.setEnabled(false);
					// The thumb goes to the middle of the page's slice: with 3333 per page, pos 2
					// gives 6666 + 1666 = 8332.
					final int seekBarPos = (int)progressPerPage * pos + (int)(progressPerPage / 2);
					mSeekBar.setProgress(seekBarPos);
					if (spinnerOnClickListener != null) {
						spinnerOnClickListener.onItemClick(parent, view, pos, id);
					}
					hideSpinner();
				}
			});

			mSeekBar.setMax(seekBarMax);
			mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				public void onStopTrackingTouch(SeekBar seekBar) {
					spinnerListener.setEnabled(true);
				}

				// During a drag, selections made by setSelection below must not move the bar back.
				public void onStartTrackingTouch(SeekBar seekBar) {
					spinnerListener.setEnabled(false);
				}

				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser) {
						// Progress at the maximum is lowered by one so it lands in the last slice.
						// With 3 pages, 10000 becomes 9999, and 9999 / 3333 = 3, which the clamp
						// below turns into 2.
						final int posFromBar = (int)Math.floor((progress == seekBarMax ? progress - 1 : progress) / progressPerPage);
						if (posFromBar > maxSelection) {
							spinner.setSelection(maxSelection);
						} else {
							spinner.setSelection(posFromBar);
						}
					}
				}
			});

			mSeekBar.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					// A touch while the strip is hidden only reveals it: returning true consumes
					// the event so the thumb does not jump. Once the strip is visible, returning
					// false lets the SeekBar handle the touch.
					final boolean spinnerWasHidden = spinner.getVisibility() != View.VISIBLE;
					if (spinnerWasHidden) {
						showSpinner();
					}
					return spinnerWasHidden;
				}
			});

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}


	/**
	 * Searches linearly by id and returns -1 if the page is not in the loaded set.
	 */
	public int getPageIndex(Page page) {
		long pageId = page.getId();

		for (int i = 0; i < pageIds.length; i++) {
			if (pageIds[i] == pageId) {
				return i;
			}
		}

		return -1;
	}

	public void setGalleryOnItemClickListener(PageViewScrubber.OnItemClickListener listener) {
		spinnerOnClickListener = listener;
	}

	public Page getPageAtPosition(int pos) {
		final Page page = (Page)spinner.getItemAtPosition(pos);
		return page;
	}

	public void setPage(Page newPage) {
		final int newPageIndex = getPageIndex(newPage);
		if (newPageIndex != -1) {
			spinner.setSelection(newPageIndex);

			// pageIds is non-empty here because an index was found; the progress uses the same
			// slice-centre formula as a tap.
			final float progressPerPage = seekBarMax / pageIds.length;
			final int seekBarPos = (int)progressPerPage * newPageIndex + (int)(progressPerPage / 2);
			mSeekBar.setProgress(seekBarPos);
		}

		// The strip is told about the new page even when that page is not in the loaded set.
		spinner.notifyPageChange(newPage);
	}

	/**
	 * Moves the seek bar to follow the strip's selection unless it is disabled, and on request
	 * also sets the secondary progress once.
	 */
	class GalleryOnItemSelectedListener extends PageViewScrubber.OnItemSelectedListener {
		public boolean setSecondary = false;
		public boolean enabled = true;
		private float seekBarProgressPerPosition = 1;

		public GalleryOnItemSelectedListener(float seekBarProgressPerPosition) {
			this.seekBarProgressPerPosition = seekBarProgressPerPosition;
		}


		@Override
		public void onNothingSelected(PageViewScrubber parent) {

		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}

		public void shouldSetSecondary() {
			setSecondary = true;
		}

		@Override
		public void onItemSelected(PageViewScrubber parent, View view, int pos, long id) {
			if (enabled) {
				// With 3333 per position, pos 1 gives ceil(3333) + 1666 = 4999, the same centre
				// that a tap produces.
				final int seekBarPosition = ((int)Math.ceil(pos * seekBarProgressPerPosition)) + (int)(seekBarProgressPerPosition / 2);
				// shouldSetSecondary arms a one-shot flag: the next enabled selection also sets
				// the secondary progress and then clears the flag.
				if (setSecondary) {
					mSeekBar.setSecondaryProgress(seekBarPosition);
					setSecondary = false;
				}

				mSeekBar.setProgress(seekBarPosition);
			}
		}



	}
}
