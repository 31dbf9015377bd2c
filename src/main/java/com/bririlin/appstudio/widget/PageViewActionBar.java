/*
 * Action bar whose child views are looked up after inflation: an issues button, a title and a menu
 * button whose icon depends on a build constant. The setters route title text and click listeners
 * to those children. They dereference fields assigned in onFinishInflate, so callers must use them
 * only after the layout has been inflated.
 */
package com.bririlin.appstudio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.util.Constants;

public class PageViewActionBar extends RelativeLayout {

    private ImageView issuesButton;
    private TextView titleView;
    private ImageView menuButton;
    
    public PageViewActionBar(Context context) {
        super(context);
    }

    public PageViewActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PageViewActionBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The layout must contain these ids; otherwise findViewById yields null, and
        // initializeMenuIcon or the setters would throw.
        issuesButton = (ImageView) findViewById(R.id.issuesButton);
        titleView = (TextView) findViewById(R.id.title);
        menuButton = (ImageView) findViewById(R.id.menuButton);
        
        initializeMenuIcon();
    }
    
    /**
     * With the phone content list enabled, the button shows a contents icon; otherwise it shows
     * the scrubber icon.
     */
    public void initializeMenuIcon(){
    	if (Constants.ENABLE_PHONE_CONTENT_LIST) {
    		menuButton.setImageResource(R.drawable.icon_contents);
    	} else {
    		menuButton.setImageResource(R.drawable.icon_phone_scrubber);
    	}
    }
    
    public void setTitleText(String text){
    	titleView.setText(text);
    }
    
    public void setOnIssueButtonClickListener(PageViewActionBar.OnIssueButtonClickListener listener) {
        issuesButton.setOnClickListener(listener);
    }
    
    public void setOnContentButtonClickListener(PageViewActionBar.OnContentButtonClickListener listener) {
        menuButton.setOnClickListener(listener);
    }
    
    /**
     * Empty marker interfaces let callers state which button a click listener is meant for.
     */
    public interface OnIssueButtonClickListener extends View.OnClickListener {
    }
    
    public interface OnContentButtonClickListener extends View.OnClickListener {
    }

}
