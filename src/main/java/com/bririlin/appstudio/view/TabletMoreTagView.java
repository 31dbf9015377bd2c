/*
 * Shows the first tag of a bookmark or note row and, when the item has more tags, a more icon
 * whose click opens a drop-down popup listing the others. Both initializeView overloads run the
 * same steps on a different adapter's ViewHolder. When more than one tag is given, the caller's
 * list loses its first element, and that shortened list is what the popup later shows.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.UserTag;

import java.util.List;

public class TabletMoreTagView extends LinearLayout {
    
    public TabletMoreTagView(Context context) {
        super(context);
    }

    public TabletMoreTagView(Context context, AttributeSet attrs) {
	super(context, attrs);
    }

    public TabletMoreTagView(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
    }
    
    public void initializeView(TabletBookmarkGridViewAdapter.ViewHolder viewHolder , List<UserTag> userTags) {
        // With no tags, the tag text and this view are made invisible, keeping their space in the
        // row.
        boolean isTextAccessible = userTags.size() > 0;
        int textAccessible = isTextAccessible ? View.VISIBLE : View.INVISIBLE;
        viewHolder.tagMoreText.setVisibility(textAccessible);
        setVisibility(textAccessible);
        if (isTextAccessible) {
            viewHolder.tagText.setText(userTags.get(0).name);
        }
        // The icon shows only for two or more tags: {A} shows A alone, while {A, B, C} shows A
        // with the icon and puts B and C in the popup.
        int isIconAccessible = userTags.size() > 1 ? View.VISIBLE : View.INVISIBLE;
        viewHolder.tagMoreImage.setVisibility(isIconAccessible);
        if (userTags.size() > 1) {
            // Remove the first tag, get the remain tags and display in the popup view;
            userTags.remove(0);
            setClickListener(userTags);
        } else {
            // Clears any listener left from an earlier call, so a row showing one tag does not
            // open a stale popup.
            findViewById(R.id.tag_more_layout).setOnClickListener(null);
        }
    }
    
    public void initializeView(TabletNoteAdapter.ViewHolder viewHolder , List<UserTag> userTags) {
        boolean isTextAccessible = userTags.size() > 0;
        int textAccessible = isTextAccessible ? View.VISIBLE : View.INVISIBLE;
        viewHolder.tagMoreText.setVisibility(textAccessible);
        setVisibility(textAccessible);
        if (isTextAccessible) {
            viewHolder.tagText.setText(userTags.get(0).name);
        }
        int isIconAccessible = userTags.size() > 1 ? View.VISIBLE : View.INVISIBLE;
        viewHolder.tagMoreImage.setVisibility(isIconAccessible);
        if (userTags.size() > 1) {
            // Remove the first tag, get the remain tags and display in the popup view;
            userTags.remove(0);
            setClickListener(userTags);
        } else {
            findViewById(R.id.tag_more_layout).setOnClickListener(null);
        }
    }
    
    public void setClickListener(final List<UserTag> userTags) {
        RelativeLayout tagMoreLayout = (RelativeLayout) findViewById(R.id.tag_more_layout);
        // The popup is built fresh on every click from the list captured here.
        tagMoreLayout.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View moreViewLayout) {
                ListView popup = (ListView) LayoutInflater.from(getContext()).inflate(R.layout.tablet_more_tag_list, null);
        	popup.setAdapter(new TagAdapter(getContext(), R.layout.tablet_more_tag_row, userTags));

                // 170 dip wide, as tall as its rows need, and focusable so it takes touch and key
                // events while shown.
                PopupWindow popupWindow = new PopupWindow(
                	popup, 
                	AppStudioCore.getInstance().convertDipToPixels(170),
                	ViewGroup.LayoutParams.WRAP_CONTENT,
                	true
                );
                
                // Together with outside-touchable, the background lets a touch outside the popup
                // dismiss it.
                popupWindow.setBackgroundDrawable(new BitmapDrawable());
                popupWindow.setOutsideTouchable(true);
                popupWindow.showAsDropDown(moreViewLayout);
            }
        });
    }
    
    public class TagAdapter extends ArrayAdapter<UserTag>	 {
	
	private List<UserTag> tagList;
	
	public TagAdapter(Context context, int textViewResourceId, List<UserTag> objects) {
	    super(context, textViewResourceId, objects);
	    tagList = objects;
	}
	
	@Override
        public View getView(int position, View convertView, ViewGroup parent) {
	    if (convertView == null) {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// Inflated with no parent, so the layout's own size is dropped; the row height is set
		// explicitly below.
		convertView = inflater.inflate(R.layout.tablet_more_tag_row, null);
	    }
	    TextView titleText = (TextView) convertView.findViewById(R.id.tag_name);
	    titleText.setText(tagList.get(position).name);
	    // Every row is given full width and a fixed 40 dip height.
	    convertView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, AppStudioCore.getInstance().convertDipToPixels(40)));
	    return convertView;
        }
	
    }

}
