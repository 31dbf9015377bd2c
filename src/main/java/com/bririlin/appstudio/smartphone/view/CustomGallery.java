/*
 * Shows adapter items side by side in one row, keeping only the children that overlap the view and
 * pooling the rest for later getView calls. Layout either rebuilds the row around the selected
 * item (after an adapter, data or selection change) or keeps the children where they are; fillGaps
 * then trims and extends the row at both ends. Touches go to a GestureDetector: drags move the
 * children directly through trackMotionScroll, while flings and taps drive a Scroller whose steps
 * mScrollRunnable applies frame by frame. Whichever child crosses the centre becomes selected, and
 * a motion ends by scrolling the selected item to the centre and reporting any selection held
 * back.
 */
package com.bririlin.appstudio.smartphone.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;
import android.widget.SpinnerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A horizontal strip of the adapter's views. A drag or a fling scrolls it,
 * and it settles with the selected item in its centre. Only the children in
 * sight are kept; the others are handed back to the adapter as convert views.
 */
public class CustomGallery extends CustomAdapterView<SpinnerAdapter> {

	/**
	 * Length in milliseconds of the scroll that centres an item after a motion or a tap.
	 */
	private static final int SETTLE_DURATION = 250;

	private SpinnerAdapter mAdapter;
	/**
	 * Views taken off the row, handed back to the adapter as convert views, last in first out.
	 */
	private final List<View> mRecycledViews = new ArrayList<View>();
	/**
	 * Reused for every hit test in pointToPosition.
	 */
	private final Rect mTouchFrame = new Rect();
	private GestureDetector mGestureDetector;
	private Scroller mScroller;
	/**
	 * The scroller's x at the previous frame; the runnable moves the children by the difference,
	 * so it is reset to 0 whenever a scroll starts from 0.
	 */
	private int mLastScrollerX;

	/** Lay the children out again around the selected item */
	private boolean mCenterOnLayout = true;
	/**
	 * When false, selectCenterChild only marks the selection as pending and finishMotion reports
	 * it.
	 */
	private boolean mCallbackDuringFling = true;
	/** A selection change made while moving, not yet reported */
	private boolean mSelectionPending;
	/** The scroller is bringing the selected item to the centre */
	private boolean mSettling;
	/**
	 * Adapter position under the finger at the last down event, or INVALID_POSITION if it hit no
	 * child; taps and long presses act on it.
	 */
	private int mDownPosition = INVALID_POSITION;

	private final DataSetObserver mDataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			handleDataChanged();
		}

		@Override
		public void onInvalidated() {
			handleDataChanged();
		}
	};

	private final Runnable mScrollRunnable = new Runnable() {
		public void run() {
			// Each frame moves the children by the scroller's progress since the last frame. It
			// keeps going while the scroller runs and the children follow; a nonzero step that
			// moves nothing means an end of the list was reached, so the scroll stops early. A
			// stopped fling then settles, while a stopped settle just finishes the motion.
			boolean more = mScroller.computeScrollOffset();
			int x = mScroller.getCurrX();
			int delta = x - mLastScrollerX;
			mLastScrollerX = x;
			boolean moved = trackMotionScroll(delta);
			if (more && (moved || delta == 0)) {
				postOnAnimation(this);
			} else {
				mScroller.forceFinished(true);
				if (mSettling) {
					finishMotion();
				} else {
					settle();
				}
			}
		}
	};

	public CustomGallery(Context context) {
		this(context, null);
	}

	public CustomGallery(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CustomGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mScroller = new Scroller(context);
		mGestureDetector = new GestureDetector(context, new GestureListener());
	}

	@Override
	public SpinnerAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(SpinnerAdapter adapter) {
		// The old adapter must stop notifying this view before it is replaced; pooled views are
		// dropped too, as the old adapter made them.
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
		}
		stopScrolling();
		mAdapter = adapter;
		mRecycledViews.clear();
		removeAllViewsInLayout();
		mFirstPosition = 0;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataSetObserver);
		}
		// With items, the first one is selected and the next layout centres it.
		mSelectedPosition = getCount() > 0 ? 0 : INVALID_POSITION;
		mCenterOnLayout = true;
		requestLayout();
		invalidate();
	}

	/**
	 * Whether the selection listener hears of each item passing the centre
	 * during a drag or a fling, or only of the one it stops on.
	 */
	public void setCallbackDuringFling(boolean shouldCallback) {
		mCallbackDuringFling = shouldCallback;
	}

	@Override
	public void setSelection(int position) {
		// Positions outside the adapter are ignored; the listener is told only when the position
		// actually changes.
		if (position < 0 || position >= getCount()) {
			return;
		}
		stopScrolling();
		boolean changed = position != mSelectedPosition;
		mSelectedPosition = position;
		mCenterOnLayout = true;
		updateSelectedStates();
		requestLayout();
		invalidate();
		if (changed) {
			fireOnSelected();
		}
	}

	private void handleDataChanged() {
		// Keeps the selection inside the new count: with 5 items and position 7 selected, item 4
		// becomes selected; an empty adapter has no selection.
		int count = getCount();
		if (count == 0) {
			mSelectedPosition = INVALID_POSITION;
		} else if (mSelectedPosition < 0) {
			mSelectedPosition = 0;
		} else if (mSelectedPosition >= count) {
			mSelectedPosition = count - 1;
		}
		stopScrolling();
		mCenterOnLayout = true;
		requestLayout();
		invalidate();
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height;
		// Without an exact height, the gallery is as tall as one item measured at the gallery's
		// width, plus padding.
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
			height = MeasureSpec.getSize(heightMeasureSpec);
		} else {
			// as high as an item
			View sample = getChildCount() > 0 ? getChildAt(0) : obtainSampleView();
			int itemHeight = 0;
			if (sample != null) {
				measureChild(sample, MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				itemHeight = sample.getMeasuredHeight();
			}
			height = resolveSize(Math.max(itemHeight + getPaddingTop() + getPaddingBottom(),
					getSuggestedMinimumHeight()), heightMeasureSpec);
		}
		setMeasuredDimension(width, height);
	}

	private View obtainSampleView() {
		if (getCount() == 0) {
			return null;
		}
		// The sample view goes to the pool, so the next layout reuses it instead of asking the
		// adapter for another.
		View view = mAdapter.getView(Math.max(mSelectedPosition, 0), takeRecycledView(), this);
		if (view.getLayoutParams() == null) {
			view.setLayoutParams(generateDefaultLayoutParams());
		}
		mRecycledViews.add(view);
		return view;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (getCount() == 0 || mSelectedPosition < 0) {
			recycleAllChildren();
			return;
		}
		// Rebuild: the selected item alone is added with its centre on the gallery's centre; with
		// a width of 480, no padding and a 200-pixel item, its left is 240 - 100 = 140. fillGaps
		// then adds its neighbours.
		if (mCenterOnLayout || getChildCount() == 0) {
			recycleAllChildren();
			mFirstPosition = mSelectedPosition;
			View child = makeAndAddView(mSelectedPosition, true);
			placeChild(child, getCenterOfGallery() - child.getMeasuredWidth() / 2);
			mCenterOnLayout = false;
		} else {
			// keep the children where they are, but let them take their new sizes
			int left = getChildAt(0).getLeft();
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				measureItem(child);
				placeChild(child, left);
				left = child.getRight();
			}
		}
		fillGaps();
	}

	/**
	 * Drops the children that went out of sight and adds the items that came
	 * into sight on either side.
	 */
	private void fillGaps() {
		// The row is trimmed against the view's edges 0 and width, not its padding, and always
		// keeps one child. Children are removed before new ones are added, so the removed views
		// can serve as convert views right away.
		int width = getWidth();
		while (getChildCount() > 1 && getChildAt(0).getRight() < 0) {
			recycleChild(getChildAt(0));
			mFirstPosition++;
		}
		while (getChildCount() > 1 && getChildAt(getChildCount() - 1).getLeft() > width) {
			recycleChild(getChildAt(getChildCount() - 1));
		}
		// New items are added on the left while the first child starts right of 0 and earlier
		// positions exist, then on the right likewise.
		while (mFirstPosition > 0 && getChildAt(0).getLeft() > 0) {
			int right = getChildAt(0).getLeft();
			mFirstPosition--;
			View child = makeAndAddView(mFirstPosition, false);
			placeChild(child, right - child.getMeasuredWidth());
		}
		int lastPosition = mFirstPosition + getChildCount() - 1;
		while (lastPosition < getCount() - 1 && getChildAt(getChildCount() - 1).getRight() < width) {
			int left = getChildAt(getChildCount() - 1).getRight();
			lastPosition++;
			View child = makeAndAddView(lastPosition, true);
			placeChild(child, left);
		}
	}

	private View makeAndAddView(int position, boolean atEnd) {
		View child = mAdapter.getView(position, takeRecycledView(), this);
		LayoutParams lp = child.getLayoutParams();
		if (lp == null) {
			lp = generateDefaultLayoutParams();
		}
		// Index -1 appends and 0 prepends; passing true to addViewInLayout skips a layout request,
		// as this runs during layout or scrolling.
		addViewInLayout(child, atEnd ? -1 : 0, lp, true);
		child.setSelected(position == mSelectedPosition);
		measureItem(child);
		return child;
	}

	private void measureItem(View child) {
		// Measured against the gallery's own size; measureChild takes off the padding and applies
		// the child's layout params.
		measureChild(child, MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
	}

	/** Lays the child out at the left edge, centred vertically */
	private void placeChild(View child, int left) {
		int space = getHeight() - getPaddingTop() - getPaddingBottom();
		// Example: height 300, padding 10 above and below and a child 200 high give space 280 and
		// top 10 + 40 = 50.
		int top = getPaddingTop() + (space - child.getMeasuredHeight()) / 2;
		child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
	}

	private View takeRecycledView() {
		return mRecycledViews.isEmpty() ? null : mRecycledViews.remove(mRecycledViews.size() - 1);
	}

	private void recycleChild(View child) {
		removeViewInLayout(child);
		mRecycledViews.add(child);
	}

	private void recycleAllChildren() {
		for (int i = 0; i < getChildCount(); i++) {
			// All children are pooled first, since removeAllViewsInLayout empties the child list.
			mRecycledViews.add(getChildAt(i));
		}
		removeAllViewsInLayout();
	}

	private int getCenterOfGallery() {
		return getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2;
	}

	private static int getCenterOfView(View view) {
		return view.getLeft() + view.getWidth() / 2;
	}

	/**
	 * Moves the children by deltaX pixels (to the right if positive), no
	 * further than to bring the first or the last item to the centre.
	 *
	 * @return whether the children moved
	 */
	private boolean trackMotionScroll(int deltaX) {
		int childCount = getChildCount();
		int width = getWidth();
		if (childCount == 0 || width <= 1 || deltaX == 0) {
			return false;
		}
		// less than a width per step, so that some child stays in sight
		deltaX = Math.max(-(width - 1), Math.min(width - 1, deltaX));
		int center = getCenterOfGallery();
		// At the ends the step is cut so the first or last item stops with its centre on the
		// gallery's centre: centre 240, first child's centre 200 and deltaX 100 give min(100, 40)
		// = 40. Once it is there the step becomes 0 and nothing moves.
		if (deltaX > 0 && mFirstPosition == 0) {
			deltaX = Math.min(deltaX, Math.max(0, center - getCenterOfView(getChildAt(0))));
		} else if (deltaX < 0 && mFirstPosition + childCount == getCount()) {
			deltaX = Math.max(deltaX, Math.min(0, center - getCenterOfView(getChildAt(childCount - 1))));
		}
		if (deltaX == 0) {
			return false;
		}
		for (int i = 0; i < childCount; i++) {
			getChildAt(i).offsetLeftAndRight(deltaX);
		}
		// The row is trimmed and extended before the centre child is chosen, as the choice reads
		// the children and mFirstPosition that fillGaps leaves.
		fillGaps();
		selectCenterChild();
		invalidate();
		return true;
	}

	/** Makes the child at the centre the selected item */
	private void selectCenterChild() {
		int center = getCenterOfGallery();
		int closest = 0;
		int closestDistance = Integer.MAX_VALUE;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// A child that spans the centre wins at once; otherwise the child whose nearer edge is
			// closest to the centre is taken.
			if (child.getLeft() <= center && child.getRight() >= center) {
				closest = i;
				break;
			}
			int distance = Math.min(Math.abs(child.getLeft() - center), Math.abs(child.getRight() - center));
			if (distance < closestDistance) {
				closestDistance = distance;
				closest = i;
			}
		}
		int position = mFirstPosition + closest;
		if (position != mSelectedPosition) {
			mSelectedPosition = position;
			updateSelectedStates();
			if (mCallbackDuringFling) {
				fireOnSelected();
			} else {
				mSelectionPending = true;
			}
		}
	}

	private void updateSelectedStates() {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setSelected(mFirstPosition + i == mSelectedPosition);
		}
	}

	/** Scrolls the selected item to the centre, then ends the motion */
	private void settle() {
		View selected = getSelectedView();
		// a pending layout centres the selected item anyway
		int delta = (selected == null || mCenterOnLayout) ? 0 : getCenterOfGallery() - getCenterOfView(selected);
		if (delta == 0) {
			finishMotion();
		} else {
			// mSettling makes the runnable call finishMotion, not settle again, when this scroll
			// ends.
			mSettling = true;
			startScroller();
			mScroller.startScroll(0, 0, delta, 0, SETTLE_DURATION);
		}
	}

	private void finishMotion() {
		mSettling = false;
		if (mSelectionPending) {
			mSelectionPending = false;
			fireOnSelected();
		}
	}

	private void startScroller() {
		removeCallbacks(mScrollRunnable);
		mScroller.forceFinished(true);
		// startScroll and fling both begin at x 0, so the last x must be 0 for the first frame's
		// delta to be right.
		mLastScrollerX = 0;
		postOnAnimation(mScrollRunnable);
	}

	private void stopScrolling() {
		removeCallbacks(mScrollRunnable);
		mScroller.forceFinished(true);
		mSettling = false;
		// Any selection not yet reported is dropped here.
		mSelectionPending = false;
	}

	private int pointToPosition(int x, int y) {
		// Searched from the last child down, so the child added last wins where two overlap.
		for (int i = getChildCount() - 1; i >= 0; i--) {
			getChildAt(i).getHitRect(mTouchFrame);
			if (mTouchFrame.contains(x, y)) {
				return mFirstPosition + i;
			}
		}
		return INVALID_POSITION;
	}

	/** The gallery takes every touch itself; its children get none */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mGestureDetector.onTouchEvent(event);
		int action = event.getActionMasked();
		// The detector runs first, so a fling or tap has already started the scroller and the
		// runnable will end that motion; only after a plain drag is nothing scrolling, and the row
		// settles here.
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mScroller.isFinished()) {
			settle();
		}
		return true;
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			// A touch halts any fling or settle where it is; a pending selection stays pending
			// until the next motion ends.
			removeCallbacks(mScrollRunnable);
			mScroller.forceFinished(true);
			mSettling = false;
			mDownPosition = pointToPosition((int) e.getX(), (int) e.getY());
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// The tap is ignored if the touched item has since left the row.
			if (mDownPosition < mFirstPosition || mDownPosition >= mFirstPosition + getChildCount()) {
				return false;
			}
			View child = getChildAt(mDownPosition - mFirstPosition);
			// bring the tapped item to the centre
			mSettling = true;
			startScroller();
			mScroller.startScroll(0, 0, getCenterOfGallery() - getCenterOfView(child), 0, SETTLE_DURATION);
			// The click is reported at once, while the centring scroll runs; the selection changes
			// as the item passes the centre.
			performItemClick(child, mDownPosition, getItemIdAtPosition(mDownPosition));
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			if (mDownPosition < mFirstPosition || mDownPosition >= mFirstPosition + getChildCount()) {
				return;
			}
			View child = getChildAt(mDownPosition - mFirstPosition);
			// Haptic feedback is given only when the listener consumed the long press.
			if (performItemLongClick(child, mDownPosition, getItemIdAtPosition(mDownPosition))) {
				performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			}
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (getParent() != null) {
				// keep a scrolling parent (a list) from taking the drag
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			// distanceX is the previous x minus the current one, so it is negated: a finger moving
			// 30 pixels right gives distanceX -30 and moves the children 30 pixels right.
			trackMotionScroll(-(int) distanceX);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			startScroller();
			// The fling has no x bounds; the runnable stops it once trackMotionScroll can move no
			// further, then settles.
			mScroller.fling(0, 0, (int) velocityX, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
			return true;
		}
	}
}
