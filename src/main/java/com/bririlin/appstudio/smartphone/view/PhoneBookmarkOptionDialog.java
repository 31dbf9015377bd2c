/*
 * A small dialog offering two bookmark actions for the current page and passing the chosen one to
 * a PhoneBookmarkActionListener. The first option reads add or remove according to the
 * isBookmarked flag given at construction.
 */
package com.bririlin.appstudio.smartphone.view;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bririlin.appstudio.core.R;

public class PhoneBookmarkOptionDialog extends AlertDialog {

	private PhoneBookmarkActionListener listener;
	private boolean isBookmarked;
	
	public PhoneBookmarkOptionDialog(Context context, PhoneBookmarkActionListener listener, boolean isBookmarked) {
		super(context);
		this.listener = listener;
		this.isBookmarked = isBookmarked;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The content is set before initializeViews, whose findViewById calls search this layout.
		setContentView(R.layout.phone_bookmark_pop_up);
		
		initializeViews();
	}
	
	public void initializeViews() {
		RelativeLayout addBookmarkLayout = (RelativeLayout) findViewById(R.id.phone_add_bookmark);
		RelativeLayout showBookmarkLayout = (RelativeLayout) findViewById(R.id.show_bookmarks);
		
		TextView addOrRemoveText = (TextView) findViewById(R.id.add_or_remove_text); 
		
		if(isBookmarked) {
			addOrRemoveText.setText(R.string.remove_bookmark_text);	
		} else {
			addOrRemoveText.setText(R.string.add_bookmark);
		}
		
		// Each handler dismisses the dialog first and then forwards the choice to the listener.
		addBookmarkLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				listener.addOrRemoveBookmark();
				
			}
		});
		
		showBookmarkLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				listener.showBookmarks();
			}
		});
	}
}
