/*
 * Hosts the pages of one issue in a swipeable pager and acts as the delegate for page web views,
 * turning their requests into navigation, media playback and external intents. initializeWithIssue
 * must run before most other methods, because it stores the parent activity, loads the issue and
 * builds the adapter, and those fields are then used without null checks. Page moves go through
 * the adapter, which reports back through onPageSelected and finishUpdate to the one registered
 * listener. Back navigation reads from the HistoryManager fetched after inflation. Links into
 * another issue are handed to the activity to reinitialize, and each video launch records its
 * start time and URI for later lookup.
 */
package com.bririlin.appstudio.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.activities.PageViewActivity;
import com.bririlin.appstudio.activities.SlideShowActivity;
import com.bririlin.appstudio.activities.WebViewActivity;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Content;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.util.HistoryManager;
import com.bririlin.appstudio.util.Log;

import java.io.File;
import java.net.URL;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * This class hosts the pages of an issue for display purposes. An issue is initialized with {@link #initializeWithIssue(PageViewActivity, String)} and pages displayed
 * with {@link #setCurrentPage(Page)}.
 * 
 */
public class AppStudioViewPager extends ViewPager implements AppStudioWebView.AppStudioWebViewDelegate {

    private static final String TAG = AppStudioViewPager.class.getSimpleName();

    /**
     * Fetched in onFinishInflate, so it stays null when the pager is built in code instead of
     * inflated; onBackPressed and clearHistory use it directly.
     */
    private HistoryManager historyManager;

    /**
     * Created in initializeWithIssue; setCurrentItem and the page navigation methods dereference
     * it without checking, so they must not run earlier.
     */
    protected AppStudioViewPagerAdapter mPagerAdapter;

    protected Issue mIssue;
    
    /**
     * Only one listener is kept; each call to setOnChangedPageListener replaces the previous one.
     */
    private OnChangedPageListener mOnChangedPageListener;

    /**
     * Cached handle that getDb replaces whenever it is null or has been closed.
     */
    private SQLiteDatabase mDb;
    
    /**
     * Set by initializeWithIssue; most delegate callbacks forward straight to it.
     */
    private PageViewActivity mParentActivity;
    
    /** The start time of the video. **/
    private long mVideoStartTime = 0;
    
    /** The URL of the web video that was last played. **/
    private String mWebVideoUrl = null;

    public AppStudioViewPager(Context context) {
        super(context);
    }

    public AppStudioViewPager(Context context, AttributeSet in) {
        super(context, in);
    }

    /**
     * Swipes are not intercepted while the current web view says the app cannot scroll, so those
     * touches stay with the page content. A throwable from ViewPager's own handling is logged and
     * treated as no interception.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
    	
    	boolean canScroll = true;
		if(mPagerAdapter != null) {
			AppStudioWebView webView = mPagerAdapter.currentWebView();
			if(webView != null) {
				canScroll = webView.appCanScroll();
			}
    	}
    	
    	boolean result = false;
    	if(canScroll) {
    		try {
    			result = super.onInterceptTouchEvent(event);
    		} catch(Throwable t) {
    			Log.w(TAG, "Problem in view pager internals touch handling : " + t.getMessage());
    		}
    	}
    	
		return canScroll && result;
    }
    
    public void setOnChangedPageListener(OnChangedPageListener listener) {
        mOnChangedPageListener = listener;
    }

    /**
     * Returns an open readable database on every call, fetching a new one from the core when the
     * cached handle is missing or closed.
     */
    protected SQLiteDatabase getDb() {
        if (mDb == null || !mDb.isOpen()) {
            mDb = AppStudioCore.getInstance().getReadableDatabase();
        }
        return mDb;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        historyManager = AppStudioCore.getInstance().getHistoryManager();
    }

    /**
     * Schedules a delayed action bar toggle; receivedJavascriptNotification cancels it when the
     * tap turns out to be a page interaction.
     */
    public void handleSimpleTap() {
    	mParentActivity.requestToggleActionBarDelayed(500);
    }

    public void highlightSearchTerm(String term) {
        AppStudioWebView webView = mPagerAdapter.currentWebView();
        if (webView != null) {
            webView.highlightSearchTerm(term);
        }
    }

    /**
     * Classifies the move by delta = oldIndex - newIndex, with oldIndex -1 meaning nothing was
     * selected before. For example, 3 to 4 gives -1 (RIGHT), 3 to 6 gives -3 (JUMP_RIGHT), 4 to 3
     * gives 1 (LEFT) and 6 to 3 gives 3 (JUMP_LEFT). A delta of 0 matches no branch, so the
     * listener then receives null.
     */
    protected void onPageSelected(int oldIndex, int newIndex) {
        if (mOnChangedPageListener != null) {
            PageChangeType changeType = null;
            int delta = oldIndex - newIndex;
            if (oldIndex == -1) {
                changeType = PageChangeType.FIRST_SELECTION;
            } else if (delta == -1) {
                changeType = PageChangeType.RIGHT;
            } else if (delta < -1) {
                changeType = PageChangeType.JUMP_RIGHT;
            } else if (delta == 1) {
                changeType = PageChangeType.LEFT;
            } else if (delta > 1) {
                changeType = PageChangeType.JUMP_LEFT;
            }

            mOnChangedPageListener.onChangePage(changeType);
        }
    }

    /**
     * Forwards a completed page change to the listener; with no listener set the call does
     * nothing.
     */
    protected void finishUpdate(Page page, int index, boolean invokedByHistory, boolean pushHistory) {
        if (mOnChangedPageListener != null) {
            mOnChangedPageListener.onChangedPage(page, index, invokedByHistory, pushHistory);
        }
    }

    /**
     * Order matters: the activity and issue are stored and the adapter is installed before any
     * position is set, because setCurrentItem needs the adapter.
     */
    public void initializeWithIssue(PageViewActivity parentActivity, String issueId) {
    	mParentActivity = parentActivity;
    	
        SQLiteDatabase db = getDb();
        mIssue = Issue.issueForIdentifier(db, issueId, true);

        mPagerAdapter = new AppStudioViewPagerAdapter(this, mIssue, db);
        setAdapter(mPagerAdapter);
        
        // A right-to-left issue opens on the last position, e.g. index 11 for 12 pages; for other
        // directions no position is set here.
        if("rtl".equals(mIssue.getDirection())) {
        	setCurrentItem(mPagerAdapter.getCount() - 1);
        }
    }
    
    /**
     * Navigates to the page id that history gives after popping. The move is made with history
     * management off, and a null id makes the method return false.
     */
    public boolean onBackPressed() {
    	String previousPageId = historyManager.popAndPeekPageId();
    	return setPageByIdentifier(previousPageId, false);
    }
    
    public void clearHistory() {
    	historyManager.clearHistory();
    }
    
    public void stopInteractiveElements() {
    	if(mPagerAdapter != null) {
    		mPagerAdapter.stopInteractiveElements();
    	}
    }
    
    public void startInteractiveElements() {
    	if(mPagerAdapter != null) {
    		mPagerAdapter.startInteractiveElements();
    	}
    }
    
    public boolean isPagerAdapterAvailable() {
    	return(mPagerAdapter != null);
    }

    @Override
    public void setCurrentItem(int position) {
    	// Each programmatic position change first tells the adapter the target, then lets
    	// ViewPager move.
    	mPagerAdapter.noteTargetItem(position);
    	super.setCurrentItem(position);
    }

    @Override
    public void setCurrentItem(int position, boolean smooth) {
    	mPagerAdapter.noteTargetItem(position);
    	super.setCurrentItem(position, smooth);
    }
    
    public void setCurrentPage(Page page) throws Exception {
    	setCurrentPage(page, true);
    }

    /**
     * The adapter performs the move and the history bookkeeping; this passes false as its third
     * flag.
     */
    public void setCurrentPage(Page page, boolean manageHistory) throws Exception {
        mPagerAdapter.setCurrentPage(page, manageHistory, false);
    }

    public Page getCurrentPage() {
        return mPagerAdapter.getCurrentPage();
    }

    public int getCurrentPageIndex() {
        return mPagerAdapter.getCurrentPageIndex();
    }

    public boolean setPageByIdentifier(String targetPageIdentifier, boolean manageHistory) {
        return setPageByIdentifier(targetPageIdentifier, manageHistory, false);
    }
    
    /**
     * Returns false only for a null id. When the adapter throws, the exception is logged and true
     * is still returned.
     */
    public boolean setPageByIdentifier(String targetPageIdentifier, boolean manageHistory, boolean invokedByHistory) {
    	boolean result = true;
    	if(targetPageIdentifier == null) {
    		result = false;
    	} else {
	        try {
	        	mPagerAdapter.setCurrentPageByIdentifier(targetPageIdentifier, manageHistory, invokedByHistory);
	        } catch (Exception e) {
	            Log.e(TAG, "Failed to set a page by identifier.", e);
	        }
    	}
    	
    	return(result);
    }
    
    @Override
    public void receivedJavascriptNotification(String data) {
    	// Notify the Activity that an interaction happened so that the toggle does not happen.
    	mParentActivity.cancelPendingToggleActionBar();
    }

    /**
     * A plain hyperlink carries only an article id and opens page 1 of that article's matching
     * page for the current orientation.
     */
    @Override
    public void hyperlink(AppStudioWebView appStudioWebView, String data) {
        hyperlink(data, 1);
    }

    /**
     * Looks the issue up by id first. An unknown issue or one not in the installed state shows a
     * toast instead of navigating.
     */
    private void hyperlink(String issueId, String articleId, int pageNumber) {
    	SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
    	Issue issue = Issue.issueForIdentifier(db, issueId, true);
    	if(issue != null) { 
    		if(issue.getIssueState() == Issue.STATE_INSTALLED) {
    			hyperlink(issue, articleId, pageNumber);
    		} else {
    			Toast.makeText(getContext(), R.string.issue_not_installed, Toast.LENGTH_LONG).show();
    		}
    	} else {
    		Toast.makeText(getContext(), R.string.issue_not_available, Toast.LENGTH_LONG).show();
    	}
    }
    
    /**
     * Searches for the article by id alone in the current orientation. It then compares the found
     * page's issue with the loaded one by database id to choose between moving within this pager
     * and asking the activity to load the other issue.
     */
    private void hyperlink(String articleId, int pageNumber) {
        Page page = null;
        Content searchContent = new Content();
        searchContent.setIdentifier(articleId);
        try {
            PageOrientation orientation = PageOrientation.getPageOrientation(this);
            page = searchContent.getPageForVariationOnMatchingContent(getDb(), orientation, pageNumber);
            if (page != null) {
            	Issue targetIssue = page.getIssue();
            	// refreshIfLazy is called before _id and identifier are read from the page's
            	// issue.
            	targetIssue.refreshIfLazy(getDb());
            	if(targetIssue._id.equals(mIssue._id)) {
            		// Within the same issue.
                    setCurrentPage(page, true);
            	} else {
            		// Going to a different issue.
            		mParentActivity.reinitializeIssue(targetIssue.identifier, page.identifier);
            	}
            } else {
                Toast.makeText(AppStudioCore.getAppContext(), R.string.article_not_exist, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to hyperlink to an article : " + articleId);
        }
    }
    
    /**
     * Same flow as the id-only variant, but the search is bound to the given issue, so that issue
     * is compared directly with the loaded one.
     */
    private void hyperlink(Issue issue, String articleId, int pageNumber) {
        Page page = null;
        Content searchContent = new Content();
        searchContent.setIdentifier(articleId);
        searchContent.setIssue(issue);
        try {
            PageOrientation orientation = PageOrientation.getPageOrientation(this);
            page = searchContent.getPageForVariationOnMatchingContent(getDb(), orientation, pageNumber);
            if (page != null) {
            	if(issue._id.equals(mIssue._id)) {
            		// Within the same issue.
                    setCurrentPage(page, true);
            	} else {
            		// Going to a different issue.
            		mParentActivity.reinitializeIssue(issue.identifier, page.identifier);
            	}
            } else {
                Toast.makeText(AppStudioCore.getAppContext(), R.string.article_not_exist, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to hyperlink to an article : " + articleId);
        }
    }

    @Override
    public void audio(AppStudioWebView appStudioWebView, String data) {
        // The asset path is resolved against the current page before playback. Any failure,
        // including a missing current page, is only logged.
        Log.v(TAG, "Received audio request for asset: " + data);
        /*
         * Get full path of media asset.
         */
        try {
            Context context = getContext();
            String path = getCurrentPage().resolveRelativePath(data, context, getDb());
            mParentActivity.playAudio(path);
        } catch (Exception e) {
            Log.w(TAG, "Could not play audio asset " + data, e);
        }
    }

    @Override
    public void pauseAudio(AppStudioWebView webView) {
    	mParentActivity.pauseMediaPlayer();
    }
    
    @Override
    public void inlineAudio(String audioJsonLink) {
    	// Expects a JSON object with optional src, loop and action fields; the defaults are play
    	// without looping. Any action other than play (case-insensitive) pauses. For example,
    	// action pause with src a.mp3 pauses that resolved source, while a pause without src
    	// pauses the player as a whole. A non-object payload fails the cast and is logged.
    	try {
    		JSONTokener jtk = new JSONTokener(audioJsonLink);
    		JSONObject jo = (JSONObject)jtk.nextValue();
    		String source = null;
    		boolean loop = false;
    		boolean play = true;
    		
    		if(jo.has("src")) {
    			source = jo.getString("src");
    			// An empty src is left unresolved and passed on as is.
    			if((null != source) && (source.length() > 0)) {
    				source = getCurrentPage().resolveRelativePath(source, getContext(), getDb());
    			}
    		}
    		
    		if(jo.has("loop")) {
    			loop = jo.getBoolean("loop");
    		}
    		
    		if(jo.has("action")) {
    			String action = jo.getString("action");
    			play = "play".equalsIgnoreCase(action);
    		}
    		
    		if(play) {
    			mParentActivity.playAudioIfNotAlreadyPlaying(source, loop);
    		} else {
    			if((null != source) && (source.length() > 0)) {
    				mParentActivity.pauseMediaPlayer(source);
    			} else {
    				mParentActivity.pauseMediaPlayer();
    			}
    		}
    	} catch(Throwable t) {
    		Log.w(TAG, "Could not handle inline audio: " + audioJsonLink, t);
    	}
    }

    @Override
    public void openImage(AppStudioWebView appStudioWebView, String data) {
        // Resolves the image path against the current page; errors are logged and no image is
        // shown.
        Log.v(TAG, "Received image request for asset: " + data);
        /*
         * Get full path of image asset.
         */
        try {
            Context context = getContext();
            String path = getCurrentPage().resolveRelativePath(data, context, getDb());
            mParentActivity.showImageView(path);
        } catch (Exception e) {
            Log.e(TAG, "Could not show image " + data, e);
        }
    }
    
    /**
     * The raw data string is passed unchanged to the activity's map view.
     */
    @Override
    public void geoLocation(AppStudioWebView appStudioWebView, String data) {
    	Log.v(TAG, "Received geolocation request.");
    	mParentActivity.showMapView(data);
    }

    /**
     * Try to open the local resource as a URL from a local file in local storage.
     * 
     * @param appStudioWebView
     * @param data
     */
    @Override
    public void localResource(AppStudioWebView appStudioWebView, String data) {
        try {
            /*
             * First begin by resolving the path of the local resource.
             */
            SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
            Context context = getContext();
            // Relative resource paths are resolved against the current page, using a fresh
            // readable database from the core.
            String relativePath = getCurrentPage().resolveRelativePath(data, context, db);

            // The extension is the text after the last period. A path with no period, or ending in
            // one, gives an empty extension and falls to the generic viewer branch;
            // docs/guide.html gives html.
            String ext = "";
            int lastPeriod = relativePath.lastIndexOf(".");
            if (lastPeriod != -1 && lastPeriod != relativePath.length() - 1) {
                ext = relativePath.substring(lastPeriod + 1);
            }

            // An HTML file opens in WebViewActivity through its file URL only if it exists;
            // otherwise a toast is shown.
            if ("html".equalsIgnoreCase(ext)) {
	            File f = new File(relativePath);
	            if (f.exists()) {
	                URL url = f.toURI().toURL();
	                String stringUrl = url.toExternalForm();
	                Intent i = new Intent(mParentActivity, WebViewActivity.class);
	                i.putExtra("com.bririlin.appstudio.activities.WebViewActivity.url", stringUrl);
	                context.startActivity(i);
	            } else {
	                Toast.makeText(context, R.string.error_local_resource_not_found, Toast.LENGTH_SHORT).show();
	            }
            } else if("mp4".equalsIgnoreCase(ext)) {
            	File mFile = new File(relativePath);
            	startVideoPlayActivity(Uri.fromFile(mFile));
            } else {
            	// Any other type is opened by whichever app handles the MIME type that MimeTypeMap
            	// derives from the file URI. If starting it fails, a toast is shown.
            	File mFile = new File(relativePath);
            	Uri path = Uri.fromFile(mFile);
	            String urlString = path.toString(); 
	            String extension = MimeTypeMap.getFileExtensionFromUrl(urlString);
	            MimeTypeMap mime = MimeTypeMap.getSingleton();
	            String type = mime.getMimeTypeFromExtension(extension);     //getting the mimetype
	            Intent intent = new Intent(Intent.ACTION_VIEW);
	            intent.setDataAndType(path, type);   //set the data and type
	            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	
	            try {
	                context.startActivity(intent); //call the activity with the intent
	            } catch (Exception e) {
	                Toast.makeText(context, R.string.error_local_resource_no_app_available, Toast.LENGTH_SHORT).show();
	            }
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to open local resource: " + data, e);
        }
    }

    @Override
    public void handleMailTo(String data) {
    	mParentActivity.handleMailTo(data);
    }

    /**
     * Returns the activity's current issue rather than mIssue.
     */
    @Override
    public Issue getIssue() {
        return mParentActivity.getCurrentIssue();
    }

    /**
     * Derives the article from the issue's last viewed page id rather than the pager's current
     * page. Any missing activity, issue, page id or page yields null.
     */
    @Override
    public String getArticleId() {
        String articleId = null;

        if (mParentActivity != null) {
            Issue issue = mParentActivity.getCurrentIssue();
            if (issue != null) {
            	String lastViewedPageId = issue.getLastViewedPageId();
                if (lastViewedPageId != null) {
                    Page page = mParentActivity.getPage(issue.getLastViewedPageId());
                    if (page != null) {
                        articleId = mParentActivity.getArticleId(page);
                    }
                }
            }
        }

        return articleId;
    }

    @Override
    public void handInlineVideo(String url) {
        // Paths that start with neither / nor http are resolved against the current page. An
        // absolute result gets a file: prefix, so /sdcard/x.mp4 becomes file:/sdcard/x.mp4; http
        // URLs are parsed unchanged.
        try {
            String videoPath = url;
            if (!videoPath.startsWith("/") && !videoPath.startsWith("http")) {
                SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
                Page currentPage = getCurrentPage();
                videoPath = currentPage.resolveRelativePath(videoPath, getContext(), db);
            }
            Uri videoUri = Uri.parse(videoPath.startsWith("/") ? "file:" + videoPath : videoPath);
            startVideoPlayActivity(videoUri);
        } catch (Exception e) {
            Log.e(TAG, "Failed to start video activity.", e);
        }
    }

	@Override
	public void handleTags(String tags) {
		// No HTML tag handling for AppStudioViewPager.
	}
	
	@Override
	public void html5ReplacementVideo(String webVideoURL) {
		// Not used for AppStudioViewPager...
	}

	/**
	 * Moves to the adapter page after the current index with history on. When the adapter returns
	 * no page, nothing happens.
	 */
	@Override
	public void nextPage() {
		int pageIndex = getCurrentPageIndex();
		Page page = mPagerAdapter.getPage(pageIndex + 1);
		if(page != null) {
			try {
				setCurrentPage(page);
			} catch(Exception e) {
				Log.w(TAG, "Failed to set page.", e);
			}
		}
	}

	/**
	 * Mirror of nextPage for the index before the current one.
	 */
	@Override
	public void previousPage() {
		int pageIndex = getCurrentPageIndex();
		Page page = mPagerAdapter.getPage(pageIndex - 1);
		if(page != null) {
			try {
				setCurrentPage(page);
			} catch(Exception e) {
				Log.w(TAG, "Failed to set page.", e);
			}
		}
	}
	
	/**
	 * Reads articleId, index and issueId from a JSON object. Without an article, index is a
	 * zero-based pager position checked against the adapter count. With an article, index becomes
	 * a one-based page number in that article, so index 2 asks for page 3. An issueId sends the
	 * link through the installed-issue check.
	 */
	@Override
	public void navigateTo(String targetJSON) {
		if((targetJSON == null) || (targetJSON.length() == 0)) {
			Log.w(TAG, "Could not process an empty navigateTo link");
		} else {
			try {
				JSONTokener jtk = new JSONTokener(targetJSON);
				JSONObject jo = (JSONObject)jtk.nextValue();
				String articleId = null;
				if(jo.has("articleId")) {
					articleId = jo.getString("articleId");
				}
				
				// A missing index means the first position, or page 1 of the article.
				int pageIndex = 0;
				if(jo.has("index")) {
					pageIndex = jo.getInt("index");
				}

				String targetIssueId = null;
				if(jo.has("issueId")) {
					targetIssueId = jo.getString("issueId");
				}
				
				if(articleId == null) {
					if((pageIndex >= 0) && (pageIndex < mPagerAdapter.getCount())) {
						setCurrentItem(pageIndex);
					} else {
						Log.w(TAG, "The requested page index was out of scope: " + pageIndex);
					}
				} else if(targetIssueId != null) {
					hyperlink(targetIssueId, articleId, pageIndex + 1);
				} else {
					hyperlink(articleId, pageIndex + 1);
				}
			} catch(Throwable t) {
				Log.w(TAG, "Could not process navigateTo link - " + targetJSON);
			}
		}
	}

	@Override
	public void imageSlideShow(String urls) {
		// An empty or null list starts nothing. The prefix is the current page's path resolved for
		// an empty relative path; if that throws a DatabaseException, the activity still starts
		// without a prefix.
		if(urls != null && urls.length() != 0) {
			Intent intent = new Intent(getContext(), SlideShowActivity.class);
			try {
				String imagePrefix = getCurrentPage()
										.resolveRelativePath("", getContext(), 
										AppStudioCore.getInstance().getReadableDatabase());
				intent.putExtra("slide_show_activity_image_prefix", imagePrefix);
			}catch(DatabaseException e) {
				Log.e(TAG, "fail to get image prefix " + e);
			}
			intent.putExtra("slide_show_activity_gallery_json", urls);
			getContext().startActivity(intent);
		}
	}

	@Override
	public void backToStorePage() {
		mParentActivity.finishAndStartIssueManagerStandalone();
	}

	@Override
	public void setHardwareAccelerationState(boolean toAccelerate) {
		// Not used for AppStudioViewPager...
	}

	@Override
	public void takeScreenShot() {
		mParentActivity.takeScreenShot();
	}
	
	/**
	 * The view's context must be an Activity for the cast. The start time and URI string are
	 * recorded after launch, so getVideoStartTime and getWebVideoUrl describe the latest launch;
	 * request code 6 tags the result.
	 */
	public void startVideoPlayActivity(Uri path) { 	
    	Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(path, "video/*");
		// Started for a result so the activity can act when playback ends.
		((Activity)getContext()).startActivityForResult(i, 6);
		mVideoStartTime = System.currentTimeMillis();
		mWebVideoUrl = path.toString();
    }

	@Override
	public void handleShoppingList(String data) {
		// Not used for AppStudioViewPager...
	}
	
	/** Accessor for the most recently played web video, returns null if none played. **/
	public String getWebVideoUrl() {
		return(mWebVideoUrl);
	}
	
	/** Gets the start time of the most recently played video in milliseconds since the epoch. **/
	public long getVideoStartTime() {
		return(mVideoStartTime);
	}

	@Override
	public void handleWebLink(String data) {
		// When offline only a dialog is shown. A URL containing .mp4 anywhere goes to the video
		// player. Other links open in an external viewer and are then reported to the tracker with
		// the current issue.
		boolean isOnline = AppStudioCore.getInstance().isConnected();
		if(!isOnline) {
			showOfflineNotification();
		} else if(data.contains(".mp4")) {
			startVideoPlayActivity(Uri.parse(data));
		} else {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
			getContext().startActivity(intent);
			AppStudioCore.getInstance().getGATracker().trackExternalWebLinkEvent(mParentActivity.getCurrentIssue(), data);
		}
	}
	
	/**
	 * Informational dialog with a single OK button that only dismisses it.
	 */
	public void showOfflineNotification() {
		new AlertDialog.Builder(getContext())
			.setMessage(R.string.no_network_details)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.show();
	}

    /**
     * Implemented by the host to follow page changes: onChangePage is sent from onPageSelected and
     * onChangedPage from finishUpdate.
     */
    public interface OnChangedPageListener {

        /**
         * Called when the selected page changes. Called with {@link PageChangeType#FIRST_SELECTION}
         * on the first page shown.
         * 
         * @param changeType
         *            the type of change that occurred
         */
        public void onChangePage(AppStudioViewPager.PageChangeType changeType);

        /**
         * Called when a page change completes.
         * 
         * @param page
         *            the now-visible page
         * @param index
         *            the index of the now-visible page
         * @param invokedByHistory
         * 			  indicates whether the page change came from the history.
         * @param pushHistory
         * 			  indicates whether the page change should be logged to the history mgr.
         */
        public void onChangedPage(Page page, int index, boolean invokedByHistory, boolean pushHistory);
    }

    /**
     * LEFT and RIGHT are one-position moves to a lower or higher index; the JUMP variants cover
     * moves of more than one position.
     */
    public enum PageChangeType {
        FIRST_SELECTION, LEFT, RIGHT, JUMP_LEFT, JUMP_RIGHT;
    }
}
