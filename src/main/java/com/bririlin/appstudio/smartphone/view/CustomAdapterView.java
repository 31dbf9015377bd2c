package com.bririlin.appstudio.smartphone.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * A ViewGroup whose children come from an Adapter, with item click, long
 * click and selection listeners of its own. It is deliberately not an
 * android.widget.AdapterView, so that a listener can implement both
 * families of listener interfaces (see PageViewScrubber).
 *
 * @param <T> the kind of adapter
 */
public abstract class CustomAdapterView<T extends Adapter> extends ViewGroup {

	public static final int INVALID_POSITION = -1;
	public static final long INVALID_ROW_ID = Long.MIN_VALUE;

	/** Adapter position of the first child view */
	protected int mFirstPosition = 0;
	/** Adapter position of the selected item */
	protected int mSelectedPosition = INVALID_POSITION;

	private OnItemClickListener mOnItemClickListener;
	private OnItemLongClickListener mOnItemLongClickListener;
	private OnItemSelectedListener mOnItemSelectedListener;

	public CustomAdapterView(Context context) {
		super(context);
	}

	public CustomAdapterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomAdapterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public abstract T getAdapter();

	public abstract void setAdapter(T adapter);

	/**
	 * Makes the item at the position the selected one and tells the
	 * OnItemSelectedListener.
	 */
	public abstract void setSelection(int position);

	public int getCount() {
		T adapter = getAdapter();
		return adapter == null ? 0 : adapter.getCount();
	}

	public Object getItemAtPosition(int position) {
		T adapter = getAdapter();
		if (adapter == null || position < 0 || position >= adapter.getCount()) {
			return null;
		}
		return adapter.getItem(position);
	}

	public long getItemIdAtPosition(int position) {
		T adapter = getAdapter();
		if (adapter == null || position < 0 || position >= adapter.getCount()) {
			return INVALID_ROW_ID;
		}
		return adapter.getItemId(position);
	}

	public int getSelectedItemPosition() {
		return mSelectedPosition;
	}

	/**
	 * @return the child view of the selected item, or null when it is not
	 *         laid out
	 */
	public View getSelectedView() {
		int index = mSelectedPosition - mFirstPosition;
		if (mSelectedPosition < 0 || index < 0 || index >= getChildCount()) {
			return null;
		}
		return getChildAt(index);
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	public OnItemClickListener getOnItemClickListener() {
		return mOnItemClickListener;
	}

	public void setOnItemLongClickListener(OnItemLongClickListener listener) {
		mOnItemLongClickListener = listener;
	}

	public OnItemLongClickListener getOnItemLongClickListener() {
		return mOnItemLongClickListener;
	}

	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		mOnItemSelectedListener = listener;
	}

	public OnItemSelectedListener getOnItemSelectedListener() {
		return mOnItemSelectedListener;
	}

	/**
	 * Tells the OnItemClickListener, if any, that the item was clicked.
	 *
	 * @return true if there was a listener
	 */
	public boolean performItemClick(View view, int position, long id) {
		if (mOnItemClickListener == null) {
			return false;
		}
		playSoundEffect(SoundEffectConstants.CLICK);
		mOnItemClickListener.onItemClick(this, view, position, id);
		return true;
	}

	/**
	 * Tells the OnItemLongClickListener, if any, that the item was long
	 * pressed.
	 *
	 * @return true if the listener consumed the long press
	 */
	protected boolean performItemLongClick(View view, int position, long id) {
		return mOnItemLongClickListener != null
				&& mOnItemLongClickListener.onItemLongClick(this, view, position, id);
	}

	/**
	 * Tells the OnItemSelectedListener, if any, about the current selection.
	 */
	protected void fireOnSelected() {
		if (mOnItemSelectedListener == null) {
			return;
		}
		if (mSelectedPosition >= 0) {
			mOnItemSelectedListener.onItemSelected(this, getSelectedView(), mSelectedPosition,
					getItemIdAtPosition(mSelectedPosition));
		} else {
			mOnItemSelectedListener.onNothingSelected(this);
		}
	}

	public interface OnItemClickListener {
		void onItemClick(CustomAdapterView<?> parent, View view, int position, long id);
	}

	public interface OnItemLongClickListener {
		/**
		 * @return true if the long press was consumed
		 */
		boolean onItemLongClick(CustomAdapterView<?> parent, View view, int position, long id);
	}

	public interface OnItemSelectedListener {
		void onItemSelected(CustomAdapterView<?> parent, View view, int position, long id);

		void onNothingSelected(CustomAdapterView<?> parent);
	}
}
