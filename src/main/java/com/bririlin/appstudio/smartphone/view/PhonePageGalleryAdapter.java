/*
 * Supplies thumbnail tiles for a strip of pages, each with a caption bar holding the page's
 * section title on the section's colour. At construction assignSectionTitlePositions works out
 * which positions start a new section, and getView shows the caption only there. For each tile
 * getView takes the readable database from AppStudioCore, loads the page thumbnail, and through
 * getSectionTitle and getBackgroundColor looks the page up again by identifier to load its
 * section. sectionAtIndex is sized from the list at construction, so the list is expected not to
 * grow afterwards.
 */
package com.bririlin.appstudio.smartphone.view;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.db.Section;
import com.bririlin.appstudio.util.ColorUtils;
import com.bririlin.appstudio.util.Log;

import java.util.List;

public class PhonePageGalleryAdapter extends BaseAdapter {

	private Context context;
	private List<Page> pageList;

	private static final String TAG = "PhonePageGalleryAdapter";

	/**
	 * Entry i is true when page i begins a new section; its length is fixed to the page count at
	 * construction.
	 */
	private boolean sectionAtIndex[];

	public PhonePageGalleryAdapter(Context context, List<Page> pageList) {
		this.context = context;
		this.pageList = pageList;
		assignSectionTitlePositions(pageList);
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {

		ViewHolder viewHolder = null;
		Log.e(TAG, "RECYCLE VIEW: " + view);
		if (view == null) {

			LayoutInflater layoutInflater = LayoutInflater.from(context);
			view = layoutInflater.inflate(R.layout.smartphone_scrubber_item,
					null);

			viewHolder = new ViewHolder();
			
			viewHolder.pageImage = (ImageView) view.findViewById(R.id.scrubber_image_item);
			viewHolder.sectionText = (TextView) view.findViewById(R.id.scrubber_caption);
			viewHolder.textContainer = (LinearLayout) view.findViewById(R.id.text_container);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}		

		Page info = pageList.get(position);		

		// INVISIBLE rather than GONE keeps the space, so tiles with and without a caption stay the
		// same height.
		if (sectionAtIndex[position]) {
			viewHolder.sectionText.setVisibility(View.VISIBLE);
		} else {
			viewHolder.sectionText.setVisibility(View.INVISIBLE);
		}
		
		// The title is set even when hidden, so a recycled tile never keeps another page's text.
		viewHolder.sectionText.setText(getSectionTitle(info.getIdentifier()));

		SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
		Bitmap contentsImage = null;

		// Any failure leaves contentsImage null, and setImageBitmap(null) then clears the image a
		// recycled tile was showing.
		try {
			contentsImage = getImageView(db, info);
		} catch (Exception e) {
			Log.e(TAG, "getImageView " + e);
			
		}

		viewHolder.pageImage  .setImageBitmap(contentsImage);
		
		// Falls back to black when the section has no colour string or ColorUtils yields no value
		// for it.
		String color = getBackgroundColor(info.getIdentifier());
		Integer colourValue = null;
		if(color!=null)
		{
			colourValue = ColorUtils.getColorValue(color);
		}
		
		if (colourValue == null){
			colourValue = Color.BLACK;
		}
		
		viewHolder.textContainer.setBackgroundColor(colourValue);
		
		return view;

	}

	@Override
	public int getCount() {
		return pageList.size();
	}

	@Override
	public Object getItem(int position) {

		return position;
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	/**
	 * Marks each position whose section title is present and differs from the
	 * title of the previous page, i.e. where a new section starts.
	 */
	private void assignSectionTitlePositions(List<Page> entities) {
		// Example with titles A, A, null, B, b: A differs from the initial null so true; A equals
		// A so false; null gives false and resets currentChar; B differs from null so true; b
		// equals B ignoring case so false.
		sectionAtIndex = new boolean[entities.size()];
		String currentChar = null;
		for (int i = 0; i < entities.size(); i++) {
			String title = getSectionTitle(entities.get(i).getIdentifier());
			sectionAtIndex[i] = (title != null && !title.equalsIgnoreCase(currentChar));
			currentChar = title;
		}
	}

	private Bitmap getImageView(SQLiteDatabase db, Page page) throws Exception {

		// The page is loaded before its thumbnail path is read; BitmapFactory.decodeFile returns
		// null when the file cannot be decoded.
		page.refreshIfLazy(db);
		String thumbPath = page.getThumbnailPath(AppStudioCore.getAppContext(),
				db);

		return BitmapFactory.decodeFile(thumbPath);

	}
	
	/*
	 * Method returns section background color value
	 */
	public String getBackgroundColor(String pageIdentifier) {

		// Returns the section's colour string, or null when the page has no section or loading it
		// throws DatabaseException.
		SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();

		Page page = Page.pageForIdentifier(db, String.valueOf(pageIdentifier));
		Section section = page.getSection();
		if (section != null) {
			try {
				section.refreshIfLazy(db);
				return section.getColour();
			} catch (DatabaseException e) {
				Log.e(TAG, "getBackgroundColor " + e);
			}
		}

		return null;
	}
	
	

	/**
	 * Uses the same lookup as getBackgroundColor but returns the section title; null when there is
	 * no section or loading fails, which assignSectionTitlePositions treats as no new section.
	 */
	public String getSectionTitle(String pageIdentifier) {

		SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();

		Page page = Page.pageForIdentifier(db, String.valueOf(pageIdentifier));
		Section section = page.getSection();
		if (section != null) {
			try {
				section.refreshIfLazy(db);
				return section.getTitle();
			} catch (DatabaseException e) {
				Log.e(TAG, "getSectionTitle " + e);
			}
		}

		return null;
	}
	
	private class ViewHolder{
		 ImageView pageImage;
		 TextView sectionText;
		 LinearLayout textContainer;
		
		}

}
