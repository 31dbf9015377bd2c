/*
 * Supplies one thumbnail cell per page for the scrubber strip. The constructor reads each page's
 * section title from the database once and marks where a new section begins. getView then binds
 * into each cell a decoded thumbnail bitmap, the page together with the current selection, the
 * section header and the section colour. Each inflated image view is kept as a selection listener
 * so that notifyPageChange can update cells already shown, while the stored selection covers cells
 * bound later. Subclasses must supply getLayoutParams.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.db.Section;
import com.bririlin.appstudio.util.ColorUtils;
import com.bririlin.appstudio.util.Log;

import java.util.ArrayList;
import java.util.List;

public abstract class ScrubberImageAdapter extends ArrayAdapter {
	public static final String TAG = "ScrubberImageAdapter";

	/**
	 * Indexed in step with pages: getCount uses this array while getItem and getItemId read pages,
	 * so both must have the same length.
	 */
	Uri[] thumbnailURIs;

	List<Page> pages;
	/**
	 * True at each position where a section header is shown.
	 */
	private boolean[] sectionAtIndex;

	private Page currentSelectedPage;
	private List<OnSelectedPageListener> selectedListeners = new ArrayList<OnSelectedPageListener>();

	private List<String> sectionTitleList = new ArrayList<String>();

	public class ViewHolder {
		LinearLayout titleTextContainer;
		TextView sectionTitleText;
		ScrubberImageView scrubberImageView;
	}

	public ScrubberImageAdapter(Context context, List<Page> pages, Uri[] thumbnailURIs, PageOrientation pageOrientation) {
		super(context, R.layout.scrubber_image_view, thumbnailURIs);
		this.pages = pages;
		this.thumbnailURIs = thumbnailURIs;
		assignSectionTitlePositions(pages);
	}

	@Override
	public int getCount() {
		return thumbnailURIs.length;
	}

	@Override
	public Object getItem(int position) {
		return pages.get(position);
	}

	@Override
	public long getItemId(int position) {
		final Page page = pages.get(position);
		return page.getId();
	}

	public static interface OnSelectedPageListener {
		public void onSelectedPage(Page page);
	}

	/**
	 * Refreshes the lazily loaded page and section first. A database error is logged and, like a
	 * page without a section, yields null.
	 */
	public String getSectionTitle(Page page) {
		SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
		try {
			page.refreshIfLazy(db);
			final Section section = page.getSection();
			if (section != null) {
				section.refreshIfLazy(db);
				return section.getTitle();
			}
		} catch (DatabaseException e) {
			Log.e(TAG, "getSectionTitle " + e);
		}
		return null;
	}

	public String getBackgroundColor(Page page) {
		SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
		try {
			page.refreshIfLazy(db);
			final Section section = page.getSection();
			if (section != null) {
				section.refreshIfLazy(db);
				return section.getColour();
			}
		} catch (DatabaseException e) {
			Log.e(TAG, "getBackgroundColor " + e);
		}
		return null;
	}

	/**
	 * A header is shown where the title is non-null and differs, ignoring case, from the previous
	 * page's title; for example, titles Intro, intro, null, Intro give true, false, false, true.
	 * Every title, including null, is kept in sectionTitleList by position.
	 */
	private void assignSectionTitlePositions(List<Page> entities) {
		sectionAtIndex = new boolean[entities.size()];
		String priorChar = null;
		for (int i = 0; i < entities.size(); i++) {
			final String curChar = getSectionTitle(entities.get(i));
			sectionAtIndex[i] = ((curChar != null) && !curChar.equalsIgnoreCase(priorChar));
			priorChar = curChar;
			sectionTitleList.add(curChar);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			LayoutInflater mInflater = LayoutInflater.from(getContext());
			convertView = mInflater.inflate(R.layout.scrubber_image_view, parent, false);
			viewHolder.scrubberImageView = (ScrubberImageView) convertView.findViewById(R.id.scrubber_image);
			viewHolder.sectionTitleText = (TextView) convertView.findViewById(R.id.section_text);
			viewHolder.titleTextContainer = (LinearLayout) convertView.findViewById(R.id.text_container);
			convertView.setTag(viewHolder);
			// Only newly inflated cells are registered, so this list grows with the number of
			// cells created rather than with the number of positions bound.
			selectedListeners.add(viewHolder.scrubberImageView);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		try {
			final Uri androidUri = thumbnailURIs[position];
			Bitmap b = getImageView(androidUri);
			viewHolder.scrubberImageView.setImageBitmap(b);
			viewHolder.scrubberImageView.setPage(pages.get(position), currentSelectedPage);

			if (sectionAtIndex[position]) {
				viewHolder.sectionTitleText.setVisibility(View.VISIBLE);
			} else {
				viewHolder.sectionTitleText.setVisibility(View.GONE);
			}

			// The text is set even when the header is hidden, so a reused cell never keeps another
			// page's title.
			viewHolder.sectionTitleText.setText(sectionTitleList.get(position));

			String color = getBackgroundColor(pages.get(position));
			Integer colourValue = null;
			if (color != null) {
				colourValue = ColorUtils.getColorValue(color);
			}

			// A missing colour, or a null result from ColorUtils, falls back to black.
			if(colourValue == null) {
				colourValue = Color.BLACK;
			}

			viewHolder.titleTextContainer.setBackgroundColor(colourValue);
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.gc();
		return convertView;
	}

	/**
	 * Decodes the file at full size; on OutOfMemoryError it retries once with inSampleSize 3. It
	 * returns null if the retry also runs out of memory or the file cannot be decoded.
	 */
	Bitmap getImageView(Uri androidUri) {

		final BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(androidUri.getPath(), o);

		final BitmapFactory.Options o2 = new BitmapFactory.Options();

		Bitmap bm = null;

		try {
			bm = BitmapFactory.decodeFile(androidUri.getPath(), o2);
		} catch (final OutOfMemoryError error) {
			System.gc();
			Runtime.getRuntime().gc();
			// Retry with a downsampled decode
			o2.inSampleSize = 3;
			try {
				bm = BitmapFactory.decodeFile(androidUri.getPath(), o2);
			} catch (final OutOfMemoryError e) {
			}
		}

		return bm;
	}

	public void notifyPageChange(Page newPage) {
		// The page is stored for cells bound later, then pushed to every image view registered so
		// far.
		currentSelectedPage = newPage;
		for (OnSelectedPageListener listener : selectedListeners) {
			listener.onSelectedPage(newPage);
		}
	}

	/**
	 * ScrubberGallery returns RelativeLayout params of the given size.
	 */
	protected abstract ViewGroup.LayoutParams getLayoutParams(int measuredWidth, int measuredHeight);
}
