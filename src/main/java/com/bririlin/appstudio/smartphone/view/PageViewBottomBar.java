/*
 * Builds the bottom bar of a page view from its inflated children: two sliding drawers, a row of
 * action icons and a bookmark toast label. onFinishInflate finds every child, wires the drawer and
 * more/close handlers, and starts back, forward and audio in their disabled look. Callers then
 * attach click listeners through the typed setters and switch icons on or off as navigation or
 * audio becomes available. The two drawers are linked: opening the horizontal one hides the
 * vertical content, and closing the vertical one also closes the horizontal one before the outside
 * OnVerticalDrawerOpenCloseListener is told.
 */
package com.bririlin.appstudio.smartphone.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.util.PageViewNavigationProvider;

public class PageViewBottomBar extends RelativeLayout implements PageViewNavigationProvider {

	private SlidingDrawer verticalSlidingDrawer;
	private SlidingDrawer horizontalSlidingDrawer;
	private ImageView shareAction;
	private ImageView searchAction;
	private ImageView audioAction;
	private TextView bookmarkToastText;
	private ImageView bookmarkAction;
	private ImageView backAction;
	private ImageView forwardAction;
	private LinearLayout mVerticalContent;
	/**
	 * Receives vertical drawer open and close events. The drawer callbacks call it without a null
	 * check, so it has to be set through setOnVerticalDrawerOpenCloseListener before the drawer
	 * first moves.
	 */
	private OnVerticalDrawerOpenCloseListener openCloseListener;

	public PageViewBottomBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PageViewBottomBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PageViewBottomBar(Context context) {
		super(context);
	}

	/**
	 * Runs once the XML children exist, so findViewById can resolve them here and not in the
	 * constructors. The lookups come before the set...Listener calls because those methods
	 * dereference the drawer, content and image fields.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		verticalSlidingDrawer = (SlidingDrawer) findViewById(R.id.vertical_drawer);
		horizontalSlidingDrawer = (SlidingDrawer) findViewById(R.id.horizontal_drawer);
		mVerticalContent = (LinearLayout) findViewById(R.id.vertical_content);
		bookmarkAction = (ImageView) findViewById(R.id.bookmark_action);
		bookmarkToastText = (TextView) findViewById(R.id.bookmark_toast_text);
		searchAction = (ImageView) findViewById(R.id.search_action);
		audioAction = (ImageView) findViewById(R.id.audio_action);
		backAction = (ImageView) findViewById(R.id.go_back_action);
		forwardAction = (ImageView) findViewById(R.id.go_forward_action);
	
		setVerticalDrawerOpenCloseListener();
		setHorizontalSlidingDrawerOpenCloseListener();
		shareAction = (ImageView) findViewById(R.id.share_action);
		setViewMoreAction();
		setViewCloseAction();
		
		// Back, forward and audio start disabled with their greyed icons; callers switch them on
		// with the enable methods.
		disableBackAction();
		disableForwardAction();
		disableAudioAction();
	}

	/**
	 * Enabling sets clickable as well as enabled and restores the normal headphones icon;
	 * disableAudioAction reverses all three.
	 */
	public void enableAudioAction() {
		audioAction.setClickable(true);
		audioAction.setEnabled(true);
		audioAction.setImageResource(R.drawable.icon_headphones);
	}
	
	public void disableAudioAction() {
		audioAction.setClickable(false);
		audioAction.setEnabled(false);
		audioAction.setImageResource(R.drawable.icon_headphones_disabled);
	}
	
	/**
	 * Back and forward only toggle the enabled flag and the icon; a disabled view does not pass
	 * clicks to its listener.
	 */
	public void enableBackAction() {
		backAction.setEnabled(true);
		backAction.setImageResource(R.drawable.icon_phone_back);
	}

	public void disableBackAction() {
		backAction.setEnabled(false);
		backAction.setImageResource(R.drawable.icon_phone_back_disabled);
	}

	public void enableForwardAction() {
		forwardAction.setEnabled(true);
		forwardAction.setImageResource(R.drawable.icon_phone_forward);
	}

	public void disableForwardAction() {
		forwardAction.setEnabled(false);
		forwardAction.setImageResource(R.drawable.icon_phone_forward_disabled);
	}
	
	/**
	 * Routes the search icon to the given activity's onSearchRequested, the standard Activity hook
	 * that starts its search UI. Until this is called the icon has no click handler.
	 */
	public void setSearchAction(final Activity activity) {
		searchAction.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick (View v) {
				activity.onSearchRequested();
			}
		});
	}
	
	/**
	 * Closing the vertical drawer first closes the horizontal drawer if it is open, so the pair
	 * never stays half open, and only then tells openCloseListener. Opening just forwards the
	 * event.
	 */
	public void setVerticalDrawerOpenCloseListener() {
		
		verticalSlidingDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
				@Override
				public void onDrawerClosed() {
					if (horizontalSlidingDrawer.isOpened()) {
						horizontalSlidingDrawer.close();
					}
					openCloseListener.onDrawerClose();
				}
		});
		
		verticalSlidingDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
			
			@Override
			public void onDrawerOpened() {
				openCloseListener.onDrawerOpen();
			}
		});
		
	}

	/**
	 * Keeps the vertical drawer's content and the horizontal drawer from showing together: the
	 * content is GONE while the horizontal drawer is open and VISIBLE again once it closes.
	 */
	public void setHorizontalSlidingDrawerOpenCloseListener() {
		
		horizontalSlidingDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
			@Override
			public void onDrawerClosed() {
				mVerticalContent.setVisibility(View.VISIBLE);
			}
		});
		
		horizontalSlidingDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
			@Override
			public void onDrawerOpened() {
				mVerticalContent.setVisibility(View.GONE);
			}
		});
		
	}
	
	public boolean isVerticalDrawerOpen() {
		return verticalSlidingDrawer.isOpened();
	}
	
	public void setOnVerticalDrawerOpenCloseListener (OnVerticalDrawerOpenCloseListener listener) {
		this.openCloseListener = listener;
	}
	
	/**
	 * The view-more icon opens the horizontal drawer; the drawer's open listener then hides the
	 * vertical content.
	 */
	public void setViewMoreAction() {
		ImageView viewMoreImageView = (ImageView) findViewById(R.id.view_more_action);
		viewMoreImageView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				horizontalSlidingDrawer.open();
			}
		});
	}
	
	public void setOnShareClickListener(OnShareClickListener listener) {
		shareAction.setOnClickListener(listener);
	}
	
	public void setBookmarkAction(onBookmarkClickListener listener) {
		bookmarkAction.setOnClickListener(listener);
	}
	
	/**
	 * true shows the bookmarked icon, false the unbookmarked one.
	 */
	public void setBookmarkIcon(boolean isBookmarkPage) {
		
		if (isBookmarkPage) {
			bookmarkAction.setImageResource(R.drawable.icon_phone_bookmark);
		} else {
			bookmarkAction.setImageResource(R.drawable.icon_phone_unbookmark);
		}
	}
	
	/**
	 * Shows a short toast-like message in the bar: true shows the removed-from-bookmarks text,
	 * false the added text. The label fades in at once, and a runnable posted on the label itself
	 * fades it out and sets it GONE 2000 ms later.
	 */
	public void setBookmarkToastText(boolean saveBookmark) {
		
		if (saveBookmark) {
			bookmarkToastText.setText(R.string.removed_from_bookmarks);
		} else {
			bookmarkToastText.setText(R.string.added_to_bookmarks);
		}
		
		// reset rewinds the freshly loaded animation so it starts from its first frame when
		// attached.
		Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
		animation.reset();
		bookmarkToastText.setAnimation(animation);
		bookmarkToastText.setVisibility(View.VISIBLE);
		
		bookmarkToastText.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
				animation.reset();
				bookmarkToastText.setAnimation(animation);
				bookmarkToastText.setVisibility(View.GONE);
			}
		}, 2000);
		
	}
	
	/**
	 * The close icon closes the horizontal drawer, which brings the vertical content back through
	 * the drawer's close listener.
	 */
	public void setViewCloseAction() {
		ImageView viewCloseImageView = (ImageView) findViewById(R.id.view_close_action);
		viewCloseImageView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				horizontalSlidingDrawer.close();
			}
		});
	}
	
	public void setOnAudioClickListener(onAudioClickListener listener) {
		
		audioAction.setOnClickListener(listener);
	}

	public void setOnBackClickListener(OnNavigationBackClickListener listener) {
		backAction.setOnClickListener(listener);
	}

	public void setOnForwardClickListener(OnNavigationForwardClickListener listener) {
		forwardAction.setOnClickListener(listener);
	}

	/**
	 * Lets the owner react when the vertical drawer finishes opening or closing; onDrawerClose
	 * fires after any open horizontal drawer has been closed.
	 */
	public static interface OnVerticalDrawerOpenCloseListener {
		
		public void onDrawerOpen();
		
		public void onDrawerClose();
		
	}
	
	/**
	 * Empty subinterfaces of View.OnClickListener that give each setter its own listener type;
	 * they add no methods.
	 */
	public static interface onAudioClickListener extends View.OnClickListener {
		
	}
	
	public static interface onBookmarkClickListener extends View.OnClickListener {
		
	}
	
	public static interface OnShareClickListener extends View.OnClickListener {
		
	}
}
