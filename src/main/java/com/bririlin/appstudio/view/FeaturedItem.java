/*
 * Wraps an Issue and its ApplicationConfig as the model behind one FeaturedItemView, and turns
 * user actions into named events sent through the shared EventCentre, with the issue identifier in
 * a Bundle. Attaching a view with setFeaturedItemView registers three listeners once. Each
 * listener reports this issue's identifier and pushes progress or state changes back into
 * whichever view the weak reference still holds. The item and the view point at each other, so
 * switching either side unsets the other's reference. A "NewBadge" preferences file stores, per
 * publication, the last published time seen, and featuredItemIsNew compares against it.
 */
package com.bririlin.appstudio.view;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.db.ApplicationConfig;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.event.Event;
import com.bririlin.appstudio.event.EventCentre;
import com.bririlin.appstudio.install.IssueEventListener;
import com.bririlin.appstudio.util.Log;

import java.lang.ref.WeakReference;
import java.util.Date;

public class FeaturedItem {
private static final String TAG = FeaturedItem.class.getSimpleName();
protected Issue mIssue;
protected ApplicationConfig mConfig;
/**
 * Weak so the item does not keep its view alive; every listener reads it with get() and skips all
 * work once it is cleared or collected.
 */
protected WeakReference<FeaturedItemView> featuredItemViewRef;
/**
 * Guards registerListeners so repeated setFeaturedItemView calls add each listener only once;
 * unregisterListeners resets it.
 */
protected boolean mRegisteredListeners;

public FeaturedItem(Issue issue, ApplicationConfig config){
  mIssue = issue;
  mConfig = config;
}

/**
 * Clears this side's view reference without calling unsetFeaturedItem, so the view still holds
 * this item; the listeners are then removed from the EventCentre.
 */
public void cleanUp(){
  if(featuredItemViewRef != null){
    featuredItemViewRef.clear();
  }
  unregisterListeners();
}
/**
 * Called from FeaturedItemView.setFeaturedItem when the view takes another item; needs
 * setFeaturedItemView to have run first, because the reference is used without a null check.
 * Listeners stay registered but find no view.
 */
public void detachFromView() {
  FeaturedItemView view = featuredItemViewRef.get();
  featuredItemViewRef.clear();
  if (view != null) {
    view.unsetFeaturedItem();
  }

}

public long getItemId(){
  // Widened from the identifier's int hash code, so two identifiers with equal hash codes get the
  // same id.
  return mIssue.identifier.hashCode();
}

/**
 * Unsetting the old view's back-reference stops that view from acting on this item after the new
 * view takes over.
 */
public void setFeaturedItemView(FeaturedItemView view) {
  if (featuredItemViewRef != null) {
    FeaturedItemView oldView = featuredItemViewRef.get();
    if (oldView != null) {
      oldView.unsetFeaturedItem();
    }
  }
  featuredItemViewRef = new WeakReference<FeaturedItemView>(view);
  registerListeners();
}

public void registerListeners() {
  if (!mRegisteredListeners) {
    mRegisteredListeners = true;
    EventCentre eventCentre = AppStudioCore.getEventCentre();
    eventCentre.registerEventListener(progressListener, "DOWNLOAD_PROGRESS", "UZIP_PROGRESS");
    eventCentre.registerEventListener(installProcessListener, "ISSUE_INSTALL_REQUEST", "DOWNLOAD_ENDED", "DOWNLOAD_COMPLETE", "UZIP_COMPLETE");
    eventCentre.registerEventListener(issueStateChangeListener, "ISSUE_INSTALL_START", "ISSUE_INSTALL_COMPLETE", "ISSUE_INSTALL_ENDED", "ISSUE_SAVED");
  }
}

public void unregisterListeners() {
  EventCentre eventCentre = AppStudioCore.getEventCentre();
  eventCentre.unregisterEventListener(progressListener);
  eventCentre.unregisterEventListener(installProcessListener);
  eventCentre.unregisterEventListener(issueStateChangeListener);
  mRegisteredListeners = false;
}

public String getPublication() {
  return mConfig.displayName;
}

/**
 * Tries the requested orientation's thumbnail first, then the other one's; e.g. LANDSCAPE with no
 * landscape thumbnail returns the portrait URL, and the result is null only when both are missing.
 */
public String getImageUrl(PageOrientation orientation) {
  String url;
  if (orientation == PageOrientation.PORTRAIT) {
    url = mIssue.getPortraitThumbnailImageUrl();
    if (url == null) {
      url = mIssue.getLandscapeThumbnailImageUrl();
    }
  } else {
    url = mIssue.getLandscapeThumbnailImageUrl();
    if (url == null) {
      url = mIssue.getPortraitThumbnailImageUrl();
    }
  }
  return url;
}

/**
 * Same fallback as getImageUrl for preview images; FeaturedItemView shows a toast when this
 * returns null.
 */
public String getImagePreviewUrl(PageOrientation orientation) {
  String url;
  if (orientation == PageOrientation.PORTRAIT) {
    url = mIssue.getPortraitPreviewImageUrl();
    if (url == null) {
      url = mIssue.getLandscapePreviewImageUrl();
    }
  } else {
    url = mIssue.getLandscapePreviewImageUrl();
    if (url == null) {
      url = mIssue.getPortraitPreviewImageUrl();
    }
  }
  return url;
}

public String getTitle() {
  return mIssue.getTitle();
}

public String getDescription() {
  return mIssue.getDescription();
}

public String getPrice() {
  return mIssue.getDisplayPrice();
}

/**
 * Unlike the other requests, the purchase event also carries the purchase id.
 */
public void requestPurchase() {
  Bundle msgBundle = new Bundle();
  msgBundle.putString("ISSUE_ID", mIssue.identifier);
  msgBundle.putString("ISSUE_PURCHASE_ID", mIssue.purchaseId);
  AppStudioCore.getEventCentre().send("ISSUE_PURCHASE_REQUEST", msgBundle);
}

public void requestInstall() {
  sendEvent("ISSUE_INSTALL_REQUEST");
}

public void requestCancelInstall() {
  sendEvent("ISSUE_INSTALL_CANCEL_REQUEST");
}

public void requestViewIssue() {
  sendEvent("ISSUE_VIEW_REQUEST");
}

public void requestUpdateIssue() {
  sendEvent("ISSUE_UPDATE_REQUEST");
}

/**
 * Keyed by the config's row id, so the store request concerns the publication rather than this
 * issue.
 */
public void requestViewStore() {
  Bundle msgBundle = new Bundle();
  msgBundle.putLong("CONFIG_ID", mConfig._id);
  AppStudioCore.getEventCentre().send("STORE_VIEW_REQUEST", msgBundle);
}

private void sendEvent(String eventName) {
  Bundle msgBundle = new Bundle();
  msgBundle.putString("ISSUE_ID", mIssue.identifier);
  EventCentre eventCentre = AppStudioCore.getEventCentre();
  eventCentre.send(eventName, msgBundle);
}

public void requestDeleteIssue() {
  Bundle msgBundle = new Bundle();
  msgBundle.putString("ISSUE_ID", mIssue.getIdentifier());
  EventCentre eventCentre = AppStudioCore.getEventCentre();
  eventCentre.send("ISSUE_DELETE_REQUEST", msgBundle);
}

public int getIssueState() {
  return mIssue.getIssueState();
}

/**
 * Any failure is logged and swallowed; if the issue refresh throws, the config is not refreshed
 * either.
 */
public void refresh(SQLiteDatabase db) {
  try {
    mIssue.refresh(db);
    mConfig.refresh(db);
  } catch(Throwable t) {
    Log.w(TAG, "Failed to refresh featured item.", t);
  }
}

/**
 * A missing published date falls back to the current time, so saveLastSeenDate then records "now".
 */
public long getPublishedTime() {
  long result;
  Date date = mIssue.getPublishedDate();
  if ( date != null ) {
    result = date.getTime();
  }
  else {
    result = System.currentTimeMillis();
  }
  return result;
}

/**
 * One key per publication: identifier first, otherwise the URL hash, e.g. a URL hash of 12345
 * gives "lastSeenDate12345"; with both null the suffix is "null".
 */
private String getLastSeenDateKey() {
  String suffix = mConfig.identifier;
  if ( suffix == null && mConfig.url != null) {
    suffix = mConfig.url.hashCode() + "";
  }
  return "lastSeenDate" + suffix;
}

public void saveLastSeenDate() {
  SharedPreferences sharedPreferences = AppStudioCore.getInstance().getSharedPreferences("NewBadge", 0);
  String lastSeenKey = getLastSeenDateKey();
  SharedPreferences.Editor editor = sharedPreferences.edit();
  editor.putLong(lastSeenKey, getPublishedTime());
  editor.commit();
}

/**
 * With no stored value the default is the current time, so a never-seen publication is new only if
 * its published time is in the future; no published date gives false.
 */
public boolean featuredItemIsNew() {
  boolean result = false;
  Date publishedDate = mIssue.getPublishedDate();
  if ( publishedDate != null ) {
    long publishedTime = publishedDate.getTime();
    String lastSeenKey = getLastSeenDateKey();
    SharedPreferences sharedPreferences = AppStudioCore.getAppContext().getSharedPreferences("NewBadge", 0);
    long lastSeenDate = sharedPreferences.getLong(lastSeenKey, System.currentTimeMillis());
    if (publishedTime > lastSeenDate) {
      result = true;
    } else {
      result = false;
    }
  }
  return result;
}

/**
 * Both byte counts positive gives determinate progress, with text only for DOWNLOAD_PROGRESS
 * events (UZIP_PROGRESS moves the bar only); otherwise the bar becomes indeterminate.
 */
private IssueEventListener progressListener = new IssueEventListener() {

  public void handleIssueEvent(Event event) {
    FeaturedItemView featuredItemView = featuredItemViewRef.get();
    if (featuredItemView != null) {
      long expected = event.getLongProperty("BYTES_EXPECTED");
      long soFar = event.getLongProperty("BYTES_SO_FAR");
      if (expected > 0 && soFar > 0) {
        featuredItemView
                .notifyDownloadProgress(soFar, expected, event.isType("DOWNLOAD_PROGRESS"));
      } else {
        featuredItemView.notifyDownloadProgressIndeterminate();
      }
    }
  }

  @Override
  public String getIssueIdentifier() {
    return mIssue.identifier;
  }
};

/**
 * Install events only redraw the view from the issue's current state.
 */
private IssueEventListener installProcessListener = new IssueEventListener() {

  public void handleIssueEvent(Event event) {
    FeaturedItemView featuredItemView = featuredItemViewRef.get();
    if (featuredItemView != null) {
      featuredItemView.updateViewState();
    }
  }

  @Override
  public String getIssueIdentifier() {
    return mIssue.identifier;
  }
};

/**
 * Reloads the issue from the database before redrawing so the new state is shown; if the reload
 * fails, the view is still redrawn from the old data.
 */
private IssueEventListener issueStateChangeListener = new IssueEventListener() {

  public void handleIssueEvent(Event event) {
    FeaturedItemView featuredItemView = featuredItemViewRef.get();
    if (featuredItemView != null) {
      try {
        SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
        mIssue.refresh(db);
      } catch(Throwable t) {
        Log.w(TAG, "Failed to refresh issue.");
      }
      featuredItemView.updateViewState();
    }
  }

  @Override
  public String getIssueIdentifier() {
    return mIssue.identifier;
  }
};
}
