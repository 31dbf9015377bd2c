/*
 * Grid cell showing one bookmark on tablets, filled by TabletBookmarkGridViewAdapter through its
 * ViewHolder. Binding first loads the bookmark's lazy fields. It then shows the bookmark's own
 * saved thumbnail for the current orientation, falling back to the other orientation and then to
 * the issue's thumbnail URL through the app's ImageDownloader. The bookmark is stored as a keyed
 * tag on the image, so one shared click listener can recover which bookmark was tapped.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.UserBookmark;
import com.bririlin.appstudio.db.UserTag;
import com.bririlin.appstudio.util.ImageDownloader;
import com.bririlin.appstudio.util.Log;

import java.util.List;

public class TabletBookmarkGridView extends BookmarkView {

	public static final String TAG = "TabletBookmarkGridView";
	/**
	 * Set on each bind; chooses which thumbnail orientation is tried first.
	 */
	private boolean isPortrait;
	
	public TabletBookmarkGridView(Context context) {
		super(context);
	}

	public TabletBookmarkGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TabletBookmarkGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void initializeView(UserBookmark userBookmark, TabletBookmarkGridViewAdapter.ViewHolder viewHolder, boolean isPortrait, UserTag currentSelectedTag) {
		this.isPortrait = isPortrait;
		// The adapter overwrites this checkbox tag with the row position right after this call.
		viewHolder.bookmarkCheckBox.setTag(userBookmark);
		// A keyed tag keeps the plain tag slot free; the click listener reads it back with the
		// same key.
		viewHolder.bookmarkImage.setTag(R.id.bookmark_image, userBookmark);
		try {
			userBookmark.refreshIfLazy(db);
			Bitmap bookmarkImage = getBitmapImage(userBookmark);
			if (bookmarkImage != null) {
				viewHolder.bookmarkImage.setImageBitmap(bookmarkImage);
			} else {
				// No saved thumbnail, so the issue's cover image is used instead.
				setIssueThumbnail(userBookmark.issue, viewHolder.bookmarkImage);
			}
			Issue issue = userBookmark.issue;
			issue.refreshIfLazy(db);
		} catch (DatabaseException e) {
			e.printStackTrace();
		}
		viewHolder.issueTitle.setText(userBookmark.issue.getTitle());
		viewHolder.bookmarkName.setText(userBookmark.name);
		List<UserTag> userTags =userBookmark.getUserTags(db);
		// Drops the tag currently being browsed, matched by equals, so the extra-tags view lists
		// only the other tags.
		userTags.remove(currentSelectedTag);
		viewHolder.bookmarkCheckBox.setChecked(userBookmark.isSelected);
		viewHolder.bookmarkImage.setOnClickListener(imageViewClickListener);
		viewHolder.moreTagView.initializeView(viewHolder, userTags);
	}
	
	/**
	 * One listener serves every bound image; it works because each image carries its own bookmark
	 * as a tag.
	 */
	private View.OnClickListener imageViewClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View view) {
			UserBookmark userBookmark = (UserBookmark) view.getTag(R.id.bookmark_image);
			handleBookmarkItemClick(userBookmark);
		}
	};

	public Bitmap getBitmapImage(UserBookmark bookmark) {
		String imagePath;
		if(isPortrait) {
			// Example: in portrait with no portrait path but a landscape path, the landscape file
			// is used; the path is null only when both are missing.
			imagePath = bookmark.portraitThumbnailPath == null ? bookmark.landscapeThumbnailPath : bookmark.portraitThumbnailPath;
		} else {
			imagePath = bookmark.landscapeThumbnailPath == null ? bookmark.portraitThumbnailPath : bookmark.landscapeThumbnailPath;
		}
		if (imagePath == null) {
			return null;
		}
		// BitmapFactory.decodeFile returns null when the file cannot be decoded, which also sends
		// the caller to the issue thumbnail.
		Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
		return bitmap;
	}
	
	public void setIssueThumbnail(Issue issue, ImageView bookmarkImage) {
		if (issue == null) {
			return;
		}
		try {
			issue.refreshIfLazy(db);
		} catch (Throwable e) {
			Log.w(TAG, "Failed to refresh issue", e);
		}
		String url = null;
		if(isPortrait) {
			url = issue.getPortraitThumbnailImageUrl() == null ? issue.getLandscapeThumbnailImageUrl() : issue.getPortraitThumbnailImageUrl();
		} else {
			url = issue.getLandscapeThumbnailImageUrl() == null ? issue.getPortraitThumbnailImageUrl() : issue.getLandscapeThumbnailImageUrl();
		}
		// With no URL in either orientation, no download is started.
		if (url != null) {
			final AppStudioCore application = AppStudioCore.getInstance();
			final ImageDownloader myImageDownloader = application.getImageDownloader();
			myImageDownloader.download(bookmarkImage, new String[]{url});
		}
	}
	

}
