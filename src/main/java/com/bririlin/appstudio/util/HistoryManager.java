package com.bririlin.appstudio.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.db.Page;

import java.util.Stack;

/**
 * This class maintains and manages a stack of page
 * identifiers to mirror the user's page history within the app.
 */
public class HistoryManager implements Parcelable {

    public static final Creator<HistoryManager> CREATOR = new Creator<HistoryManager>() {
        public HistoryManager createFromParcel(Parcel in) {
            return new HistoryManager(in);
        }

        public HistoryManager[] newArray(int size) {
            return new HistoryManager[size];
        }
    };

    private static final String TAG = "HistoryManager";

    /**
     * The top of the stack is the current page. Only identifiers are kept, so the whole history
     * can be written to a Parcel as a string list.
     */
    private Stack<String> pageHistory;

    public HistoryManager() {
        pageHistory = new Stack<>();
    }

    public HistoryManager(Parcel in) {
        pageHistory = new Stack<>();
        // Stack is a List, so readStringList adds entries in the order writeToParcel wrote them,
        // bottom first, and the same page ends up on top.
        in.readStringList(pageHistory);
    }

    /**
     * Clear the last viewed issue identifier of the application config in the local database.
     */
    public void clearLastVisitedIssueFromApplicationConfig() {
        saveLastVisitedIssueToApplicationConfig(null);
    }

    /**
     * Saves the last viewed issue identifier of the application config to the local database.
     * @param issueIdentifier The identifier to save, or {@code null} to clear it
     */
    public void saveLastVisitedIssueToApplicationConfig(String issueIdentifier) {
        final String id = issueIdentifier;
        // The database write runs on a background thread, so this method returns before the config
        // is updated. The final copy id is what the anonymous task captures.
        AsyncTask task = new AsyncTask() {

            @Override
            protected Object doInBackground(Object... params) {
                AppStudioCore appStudioCore = AppStudioCore.getInstance();

                SQLiteDatabase db = appStudioCore.getWritableDatabase();
                Context context = appStudioCore.getApplicationContext();
                ApplicationConfigManager applicationConfigManager = AppStudioCore.getInstance().getApplicationConfigManager();
                applicationConfigManager.setLastViewedIssueIdentifier(context, db, id);

                return null;
            }
        };
        task.execute();
    }

    public String pushPage(Page page) {
        return pageHistory.push(page.getIdentifier());
    }

    public String pushPageIdentifier(String pageId) {
        return pageHistory.push(pageId);
    }

    public String popPageId() {
        // Stack.pop throws on an empty stack; here an empty history yields null instead.
        return pageHistoryIsEmpty() ? null : pageHistory.pop();
    }

    public String peekPageId() {
        return pageHistoryIsEmpty() ? null : pageHistory.peek();
    }

    /**
     * Drops the current page and returns the one beneath it, the page to go back to. Returns null
     * when the history held one entry or none.
     */
    public String popAndPeekPageId() {
        popPageId();
        return peekPageId();
    }

    public int getSize() {
        return pageHistory.size();
    }

    public boolean pageHistoryIsEmpty() {
        return pageHistory.empty();
    }

    public void clearHistory() {
        pageHistory.clear();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeStringList(pageHistory);
    }
}
