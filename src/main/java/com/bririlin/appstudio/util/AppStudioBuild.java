/*
 * Reads build metadata from a git.properties asset once, when the object is constructed, into a
 * Properties object. Every getter and the logging helper then read from that object. Each getter
 * returns the value stored under one fixed key, or null when the asset was missing, did not load,
 * or lacked that key. logGitProperties hands all eight key/value pairs to Log.setString in a fixed
 * order.
 */
package com.bririlin.appstudio.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.InputStream;
import java.util.Properties;

public class AppStudioBuild {
    private static final String TAG = AppStudioBuild.class.getSimpleName();
    /**
     * Filled only by the constructor. If loading fails, it holds only what loaded before the
     * failure, so lookups return null rather than throwing.
     */
    private Properties mGitProperties = new Properties();

    /**
     * Keys expected in the git.properties asset. Each is read by one getter, and all eight are
     * passed on by logGitProperties.
     */
    private static final String KEY_GIT_BRANCH_NAME = "git.branch";
    private static final String KEY_GIT_BUILD_USER = "git.build.user.name";
    private static final String KEY_GIT_BUILD_TIME = "git.build.time";
    private static final String KEY_GIT_COMMIT_ID = "git.commit.id";
    private static final String KEY_GIT_COMMIT_TIME = "git.commit.time";
    private static final String KEY_GIT_COMMIT_MSG_SHORT = "git.commit.message.short";
    private static final String KEY_GIT_COMMIT_USER = "git.commit.user.name";
    private static final String KEY_GIT_COMMIT_DESCRIBE = "git.commit.id.describe";

    public AppStudioBuild(Context context) {
        Resources resources = context.getResources();
        AssetManager assets = resources.getAssets();
        InputStream inputStream;

        // Any Throwable, including a missing asset, is caught and logged, so construction never
        // fails. The instance then answers null for keys that did not load.
        try {
            inputStream = assets.open("git.properties");
            mGitProperties.load(inputStream);
        } catch (Throwable t) {
            Log.w(TAG, "Failed to open build properties", t);
        }
    }

    public void logGitProperties() {
        logGitProperty(KEY_GIT_BRANCH_NAME);
        logGitProperty(KEY_GIT_BUILD_USER);
        logGitProperty(KEY_GIT_BUILD_TIME);
        logGitProperty(KEY_GIT_COMMIT_ID);
        logGitProperty(KEY_GIT_COMMIT_TIME);
        logGitProperty(KEY_GIT_COMMIT_MSG_SHORT);
        logGitProperty(KEY_GIT_COMMIT_USER);
        logGitProperty(KEY_GIT_COMMIT_DESCRIBE);
    }

    private void logGitProperty(String key) {
        // A key absent from the properties passes null as the value.
        Log.setString(key, mGitProperties.getProperty(key));
    }

    public String getGitBranchName() {
        return mGitProperties.getProperty(KEY_GIT_BRANCH_NAME);
    }

    public String getGitBuildUser() {
        return mGitProperties.getProperty(KEY_GIT_BUILD_USER);
    }

    public String getGitBuildTime() {
        return mGitProperties.getProperty(KEY_GIT_BUILD_TIME);
    }

    public String getGitCommitUser() {
        return mGitProperties.getProperty(KEY_GIT_COMMIT_USER);
    }

    public String getGitCommitId() {
        return mGitProperties.getProperty(KEY_GIT_COMMIT_ID);
    }

    public String getGitCommitDescribe() {
        return mGitProperties.getProperty(KEY_GIT_COMMIT_DESCRIBE);
    }

    public String getGitCommitMsgShort() {
        return mGitProperties.getProperty(KEY_GIT_COMMIT_MSG_SHORT);
    }

    public String getGitCommitTime() {
        return mGitProperties.getProperty(KEY_GIT_COMMIT_TIME);
    }
}
