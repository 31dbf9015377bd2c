/*
 * A page for adding a folder or editing a bookmark or folder: one of three action codes picks the
 * title, the subtitle and whether the delete icon shows, and the text field is prefilled with the
 * given name. initializePage must run before getEditText, since the widget fields are only looked
 * up there.
 */
package com.bririlin.appstudio.smartphone.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bririlin.appstudio.core.R;

public class PhoneBookmarkView extends RelativeLayout {
	
	private TextView pageTitle, pageSubTitle;
	private EditText editText;
	private ImageView deleteImage;
	/**
	 * Action codes understood by initializePage and the lookup methods below; any other value
	 * yields 0 for title and subtitle and leaves the delete icon unchanged.
	 */
	public static final int Add_NEW_FOLDER_ACTION = 1;
	public static final int EDIT_BOOKMARK_ACTION = 2;
	public static final int EDIT_FOLDER_ACTION = 3;

	public PhoneBookmarkView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PhoneBookmarkView(Context context) {
		super(context);
	}
	
	public void initializeWidgets() {
		pageTitle = (TextView) findViewById(R.id.bookmark_page_title);
		pageSubTitle = (TextView) findViewById(R.id.bookmark_page_subtitle);
		deleteImage = (ImageView) findViewById(R.id.bookmark_delete);
		editText = (EditText) findViewById(R.id.folder_name);
		
		Button cancelButton = (Button) findViewById(R.id.cancel_action);
		Button setButton = (Button) findViewById(R.id.set_action);
		
		// Each button gets half the screen width in pixels so the pair spans the display; an odd
		// width leaves one pixel over.
		int width = getResources().getDisplayMetrics().widthPixels;
		
		cancelButton.setWidth(width/2);
		setButton.setWidth(width/2);
	}
	
	public void initializePage(int action, String edit) {
		
		// Widgets are looked up on every call, so the page can be set up again for a different
		// action.
		initializeWidgets();
		
		pageTitle.setText(getPageTitle(action));
		pageSubTitle.setText(getPageSubTitle(action));
		setDeleteImageVisibility(action);
		editText.setText(edit);
	}
	
	public String getEditText() {
		return editText.getText().toString();
	}
	
	/**
	 * Both edit actions share one title string; adding a folder has its own.
	 */
	public int getPageTitle(int action) {
		
		int result = 0;
		switch (action) {
		case Add_NEW_FOLDER_ACTION:
			result = R.string.add_folder;
			break;
			
		case EDIT_BOOKMARK_ACTION:
			result = R.string.phone_bookmark_edit;
			break;

		case EDIT_FOLDER_ACTION:
			result = R.string.phone_bookmark_edit;
			break;
			
		default:
			break;
		}
		
		return result;
	}
	
	public int getPageSubTitle(int action) {
		
		int result = 0;
		switch (action) {
		case Add_NEW_FOLDER_ACTION:
			result = R.string.phone_add_bookmarks_uppercase;
			break;

		case EDIT_BOOKMARK_ACTION:
			result = R.string.phone_add_folder_uppercase;
			break;
			
		case EDIT_FOLDER_ACTION:
			result = R.string.phone_add_bookmarks_uppercase;
			break;
			
		default:
			break;
		}
		
		return result;
	}
	
	/**
	 * The delete icon is hidden when adding a folder and shown for both edit actions.
	 */
	public void setDeleteImageVisibility(int action) {
		
		switch (action) {
		case Add_NEW_FOLDER_ACTION:
			deleteImage.setVisibility(View.GONE);
			break;

		case EDIT_BOOKMARK_ACTION:
			deleteImage.setVisibility(View.VISIBLE);
			break;
			
		case EDIT_FOLDER_ACTION:
			deleteImage.setVisibility(View.VISIBLE);
			break;
			
		default:
			break;
		}
	}
}
