package com.bririlin.appstudio.view;

import android.net.Uri;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;

import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.smartphone.view.CustomAdapterView;

import java.util.List;

/**
 * Interface that enables a View to be used as the page viewer for the
 * Scrubber View.
 *
 * @see ScrubberGallery
 */
public interface PageViewScrubber {
	/**
	 * Returns an implementation of a ScrubberDelegate to override the default
	 * methods, or null to keep the Scrubber's own delegate.
	 */
	public ScrubberDelegate createCustomScrubberDelegate();

	/**
	 * These four match View's own method signatures, so a View subclass that implements this
	 * interface already satisfies them.
	 */
	public int getVisibility();

	public void setVisibility(int visible);

	public void startAnimation(Animation fadeAway);

	public void setFocusableInTouchMode(boolean areUp);

	/**
	 * Initializes the Scrubber with the data for the journal.
	 *
	 * @param data
	 * @param androidUris
	 * @param pageOrientation
	 */
	public void initializeWithPages(List<Page> data, Uri[] androidUris, PageOrientation pageOrientation);

	/**
	 * Sets the page at the specified position as the selected page
	 *
	 * @param location
	 */
	public void setSelection(int location);

	/**
	 * Scrubber casts the result to Page, so implementations must return the Page at that position.
	 */
	public Object getItemAtPosition(int pos);

	public void notifyPageChange(Page page);

	/**
	 * Interface definition for a callback to be invoked when an list item is
	 * clicked.
	 */
	public abstract class OnItemClickListener implements AdapterView.OnItemClickListener, CustomAdapterView.OnItemClickListener {

		/**
		 * Both bridges cast the parent to PageViewScrubber, so this listener only works on a view
		 * that also implements this interface; any other parent throws ClassCastException.
		 */
		public final void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
			onItemClick((PageViewScrubber) adapterView, view, pos, id);
		}

		/**
		 * Unlike the AdapterView bridge this one is not final, so a subclass can override it and
		 * skip the forwarding.
		 */
		public void onItemClick(CustomAdapterView<?> parent, View view, int pos, long id) {
			onItemClick((PageViewScrubber) parent, view, pos, id);
		}

		abstract public void onItemClick(PageViewScrubber parent, View view, int pos, long id);

	}

	/**
	 * Both bridges are final, so subclasses can only implement the PageViewScrubber overload.
	 */
	public abstract class OnItemLongClickListener implements AdapterView.OnItemLongClickListener, CustomAdapterView.OnItemLongClickListener {
		public final boolean onItemLongClick(android.widget.AdapterView<?> adapterView, android.view.View view, int pos, long id) {
			return onItemLongClick((PageViewScrubber) adapterView, view, pos, id);
		}

		public final boolean onItemLongClick(CustomAdapterView<?> parent, View view, int pos, long id) {
			return onItemLongClick((PageViewScrubber) parent, view, pos, id);
		}

		abstract public boolean onItemLongClick(PageViewScrubber parent, View view, int pos, long id);
	}

	/**
	 * None of these bridges is final; both selection callbacks reach the abstract pair unless a
	 * subclass overrides them.
	 */
	public abstract class OnItemSelectedListener implements AdapterView.OnItemSelectedListener, CustomAdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			onItemSelected((PageViewScrubber) parent, view, pos, id);
		}

		public void onNothingSelected(AdapterView<?> parent) {
			onNothingSelected((PageViewScrubber) parent);
		}

		public void onItemSelected(CustomAdapterView<?> parent, View view, int pos, long id) {
			onItemSelected((PageViewScrubber) parent, view, pos, id);
		}

		public void onNothingSelected(CustomAdapterView<?> parent) {
			onNothingSelected((PageViewScrubber) parent);
		}

		abstract public void onItemSelected(PageViewScrubber parent, View view, int pos, long id);

		abstract public void onNothingSelected(PageViewScrubber parent);

	}

	/**
	 * Register a callback to be invoked when an item is selected.
	 *
	 * @param listener The OnItemSelectedListener to attach to the Scrubber
	 */
	public void setOnItemSelectedListener(OnItemSelectedListener listener);

	public void setOnItemClickListener(final OnItemClickListener listener);
}
