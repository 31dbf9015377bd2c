/*
 * Parses one publication's configuration JSON and writes it to SQLite in a single transaction. It
 * saves the config row, one Issue row per entry of "issues", any marketing tags, the raw JSON with
 * the parse time, and paid subscriptions. Subclasses supply the JSON through
 * getApplicationConfigurationJsonTokener and can hook in before, during and after issue
 * processing. Stored issues are first mapped by identifier so that matching JSON entries update
 * existing rows instead of adding new ones. Relative resource URLs are resolved against the
 * config's base resource path, and any exception rolls everything back and surfaces as a
 * ConfigurationException.
 */
package com.bririlin.appstudio.config;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.db.ApplicationConfig;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.MarketingTags;
import com.bririlin.appstudio.db.Subscription;
import com.bririlin.appstudio.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The methods in this class assume that it would normally be done on a background thread by class
 * such as {@link ConfigParserTask}.
 */
public abstract class AbstractApplicationJsonParser extends BaseAbstractConfigJsonParser {
    private static final String TAG = "AbstractApplicationJsonParser";
    
    /**
     * The pattern matches a literal trailing Z as text, not as a zone, so the initializer below
     * pins parsing to UTC. Each parser instance gets its own formatter, since SimpleDateFormat
     * keeps mutable state.
     */
    final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    {
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    
    /**
     * Every issue and paid subscription parsed here is linked to this config, which is saved twice
     * during a parse.
     */
    private ApplicationConfig mConfig;
    
    public AbstractApplicationJsonParser(ApplicationConfig config) {
        mConfig = config;
    }
    
    /**
     * Builds a fresh config with only its URL set; it gets stored on the first save during
     * parsing.
     */
    public AbstractApplicationJsonParser(String configurationBaseUrl) {
        mConfig = new ApplicationConfig();
        mConfig.setUrl(configurationBaseUrl);
    }
    
    /**
     * setTransactionSuccessful is only reached when parsing completes, so endTransaction commits
     * in that case and rolls back otherwise. Every Throwable, including errors, is rethrown
     * wrapped in a ConfigurationException.
     */
    public List<Issue> parseApplicationConfigurationJson(SQLiteDatabase db) throws ConfigurationException {
        db.beginTransaction();
        List<Issue> result;
        try {
            result = doParseApplicationConfigurationJson(db);
            db.setTransactionSuccessful();
        } catch (Throwable t) {
            throw new ConfigurationException(t);
        } finally {
           db.endTransaction();
        }
        return result;
    }
    
    /**
     * A top-level value that is not an object throws ClassCastException, and a missing "issues"
     * key throws JSONException. Either one aborts the whole parse and triggers the rollback.
     */
    private List<Issue> doParseApplicationConfigurationJson(SQLiteDatabase db) throws Exception {
        ArrayList<Issue> results = new ArrayList<Issue>();
        
        ConfigTokener tokener = getApplicationConfigurationJsonTokener();
        
        // {"publicationName": ..., "issues": [...], ...}
        JSONObject configRoot = (JSONObject)tokener.nextValue();
        
        // "publicationName"
        if ( configRoot.has("publicationName")) {
            // The "publicationName" value is stored as the config's publicationCode and is left
            // unchanged when absent.
            mConfig.publicationCode = configRoot.getString("publicationName");
        }
        // Saved before the issues, each of which references mConfig when it is saved.
        mConfig.save(db);
        
        // Get issues and handle them.
        JSONArray issuesArray = configRoot.getJSONArray("issues");
        HashMap<String, Issue> existingIssues = new HashMap<String, Issue>();
        // Stored issues are keyed by identifier; if two share an identifier, the later one in the
        // list takes the map slot.
        List<Issue> matching = new Issue().selectAll(db);
        for (Issue issue : matching) {
            issue.refreshIfLazy(db);
            existingIssues.put(issue.identifier, issue);
        }
        
        // Allow subclasses to do their own work.
        beforeProcessIssues(db, existingIssues);
        
        // Each entry is saved, passed to postProcessIssue and collected in JSON order. Stored
        // issues that the JSON does not mention are left untouched here.
        for (int i = 0; i < issuesArray.length(); i++) {
            JSONObject issueObject = issuesArray.getJSONObject(i);
            Issue issue = processIssue(db, issueObject, existingIssues);
            postProcessIssue(db, issueObject, issue);
            results.add(issue);
        }
        
        afterProcessIssues(db, results);
        
        // Process marketing tags
        if (configRoot.has("marketingTags")) { 
            JSONArray tagsArray = configRoot.getJSONArray("marketingTags");
            for (int i = 0; i < tagsArray.length();i++) {
                String tag = tagsArray.getString(i);
                // Each tag string is upserted on its own, so a tag listed twice just saves the
                // same row again.
                processMarketingTags(db, tag);
            }
        }
        
        postProcessConfigRoot(db,configRoot);
        
        // Store the raw JSON.
        mConfig.setConfigJson(tokener.getJsonSource());
        
        // Store the time that this was last parsed.
        Date now = new Date();
        // The timestamp is the moment of parsing, not any date taken from the JSON.
        mConfig.setLastModified(now);
        mConfig.save(db);
        
        // Process subscription data.
        if (configRoot.has("subscriptions")) {
            JSONArray subsArray = configRoot.getJSONArray("subscriptions");
            for (int i = 0; i < subsArray.length(); i++) {
                JSONObject subObject = subsArray.getJSONObject(i);
                // processSubscription returns null for free subscriptions, and that null is what
                // postProcessSubscription then receives.
                Subscription subscription = processSubscription(db, subObject,mConfig);
                postProcessSubscription(db, subObject, subscription);
            }
        }
        
        return results;
    }

    protected void postProcessConfigRoot(SQLiteDatabase db,JSONObject root) {
        // No work is done here by default.
    }

    /**
     * Upserts one tag. If a row with this tag exists, the first match is loaded so that save
     * updates it; otherwise a new row is created.
     */
    protected void processMarketingTags(SQLiteDatabase db,String tag) throws DatabaseException {
        
        String query = "SELECT * FROM MarketingTags WHERE tag=?";
        Cursor cursor = db.rawQuery(query, new String[]{tag});
        MarketingTags marketingTags = new MarketingTags();
        
        if (cursor.moveToNext()) {
            marketingTags.populateFromCursor(db, cursor);
        } 
        
        cursor.close();
        
        marketingTags.setTag(tag);
        marketingTags.save(db);
    }

    /**
     * A hook for subclasses to alter the subscription object being saved.
     * @param savedSubscription null if this is a free subscription.
     */
    protected void postProcessSubscription(SQLiteDatabase db, JSONObject subscriptionObject,
            Subscription savedSubscription) {
        // No work here by default.
    }
    
    /**
     * Reuses the stored Issue with the same "id" so that save updates its row, and links it to
     * mConfig. A missing "id" throws JSONException and aborts the parse.
     */
    private Issue processIssue(SQLiteDatabase db, JSONObject issueObject,
            HashMap<String,Issue> existingIssues) throws Exception {
        String identifier  = issueObject.getString("id");
        Issue issue = existingIssues.get(identifier);
        if (issue == null) {
            issue = new Issue();
            issue.setIdentifier(identifier);
        }
        
        issue.config = mConfig;
        
        setBasicIssueData(issueObject, issue);
        setBundleIssueData(issueObject, issue);
        
        issue.save(db);
        return issue;
    }
    
    /** A hook for subclasses to do initial processing of the issues in the JSON. */
    protected void beforeProcessIssues(SQLiteDatabase db, HashMap<String,Issue> existingIssues) {
        // Do nothing by default.
    }

    protected void postProcessIssue(SQLiteDatabase db, JSONObject issueObject, Issue savedIssue) {
        // No work here by default.
    }
    
    protected void afterProcessIssues(SQLiteDatabase db, List<Issue> issues) {
        // Do nothing by default.
    }
    
    /**
     * Absent keys leave the issue's current values unchanged, except isFree, which resets to false
     * when the key is missing.
     */
    private void setBasicIssueData(JSONObject issueObject, Issue issue) throws JSONException {
        // title
        if (issueObject.has("title")) {
            String title = issueObject.getString("title");
            issue.setTitle(title);
        }
        // subtitle
        if ( issueObject.has("subtitle")) {
            String subTitle = issueObject.getString("subtitle");
            issue.setSubtitle(subTitle);
        }
        // description
        if ( issueObject.has("description")) {
            String desc = issueObject.getString("description");
            issue.setDescription(desc);
        }
        // publishedDate
        if ( issueObject.has("publishedDate")) {
            String publishedDate = issueObject.getString("publishedDate");
            try {
                // If parsing fails, the published date falls back to the current time instead of
                // aborting.
                Date date = format.parse(publishedDate);
                issue.setPublishedDate(date);
            } catch (Exception e) {
                Log.w(TAG, "Failed to parse the issue publication date: " + publishedDate);
                // Fall back to the current time.
                Date date = new Date();
                issue.setPublishedDate(date);
            }
        }
        // lastPublishedDate
        if ( issueObject.has("lastPublishedDate")) {
            String lastPublishedDate = issueObject.getString("lastPublishedDate");
            try {
                Date date = format.parse(lastPublishedDate);
                // Modified is true only when a stored last-modified exists and the JSON date is
                // strictly later. For example, stored 1000 ms and JSON 2000 ms gives true, while
                // equal times or no stored date give false. If parsing fails, both the flag and
                // the date keep their old values.
                if (issue.getLastModified()!=null &&  issue.getLastModified().getTime() < date.getTime()) {
                   // set that it has been modified.
                    issue.setModified(true);
                } else {
                    issue.setModified(false);
                }
                issue.setLastModified(date);
            } catch (Exception e) {
                Log.w(TAG, "Failed to parse the issue last publication date: " + lastPublishedDate);
            }
        }
        // isFree
        boolean free = false;
        if ( issueObject.has("isFree")) {
            free = issueObject.getBoolean("isFree");
        }
        issue.setFree(free);
        // minAppVersion
        if ( issueObject.has("minimumAppVersion")) {
            String minAppVersion = issueObject.getString("minimumAppVersion");
            issue.setMinAppVersion(minAppVersion);
        }
        // appleId
        if ( issueObject.has("appleId")) {
            // The "appleId" value is stored as the issue's purchase id.
            String appleId = issueObject.getString("appleId");
            issue.setPurchaseId(appleId);
        }
    }
    
    /**
     * "bundle" is required, so getString throws JSONException when it is missing. Later keys
     * override earlier ones: "thumbnails" portrait replaces the "media:thumbnail" URL, and
     * "previews" replaces the "media:content" URLs.
     */
    private void setBundleIssueData(JSONObject issueObject, Issue issue) throws JSONException {
        // bundle
        String bundle = issueObject.getString("bundle");
        // Ensure that all URLs are absolute.
        bundle = makeAbsolute(bundle);
        issue.setUrl(bundle);
        // retinaBundle
        if ( issueObject.has("retinaBundle")) {
            String retinaBundle = issueObject.getString("retinaBundle");
            issue.setRetinaBundleUrl(makeAbsolute(retinaBundle));
        }
        if ( issueObject.has("media:thumbnail")) {
            // Only the first array entry is used, as the portrait thumbnail.
            JSONArray thumbnailsArray = issueObject.getJSONArray("media:thumbnail");
            if (thumbnailsArray.length() > 0) {
                String url = thumbnailsArray.getString(0);
                String absolute = makeAbsolute(url);
                issue.setPortraitThumbnailImageUrl(absolute);
            }
        }
        if ( issueObject.has("thumbnails")) {
            JSONObject thumbnailsObject = issueObject.getJSONObject("thumbnails");
            if (thumbnailsObject.has("portrait")) {
                String url = thumbnailsObject.getString("portrait");
                String absolute = makeAbsolute(url);
                issue.setPortraitThumbnailImageUrl(absolute);
            }
            if (thumbnailsObject.has("landscape")) {
                String url = thumbnailsObject.getString("landscape");
                String absolute = makeAbsolute(url);
                issue.setLandscapeThumbnailImageUrl(absolute);
            }
        }
        if ( issueObject.has("media:content")) {
            JSONArray previewsArray = issueObject.getJSONArray("media:content");
            // The first entry becomes the portrait preview and the second the landscape preview;
            // any further entries are ignored.
            if (previewsArray.length() > 0) {
                String url = previewsArray.getString(0);
                String absolute = makeAbsolute(url);
                issue.setPortraitPreviewImageUrl(absolute);
            }
            if (previewsArray.length() > 1) {
                String url = previewsArray.getString(1);
                String absolute = makeAbsolute(url);
                issue.setLandscapePreviewImageUrl(absolute);
            }
        }
        if ( issueObject.has("previews")) {
            JSONObject thumbnailsObject = issueObject.getJSONObject("previews");
            if (thumbnailsObject.has("portrait")) {
                String url = thumbnailsObject.getString("portrait");
                String absolute = makeAbsolute(url);
                issue.setPortraitPreviewImageUrl(absolute);
            }
            if (thumbnailsObject.has("landscape")) {
                String url = thumbnailsObject.getString("landscape");
                String absolute = makeAbsolute(url);
                issue.setLandscapePreviewImageUrl(absolute);
            }
        }
    }

    private String makeAbsolute(String relativePath) {
        if (relativePath != null
                && (relativePath.startsWith("http://") || relativePath.startsWith("https://"))) {
            return relativePath;
        } else {
            return mConfig.getBaseResourcePath() + File.separator + relativePath;
        }
    }

    protected abstract ConfigTokener getApplicationConfigurationJsonTokener()
            throws ConfigurationException;
    
    /**
     * Keeps the full source string because JSONTokener consumes its input, and the raw JSON is
     * stored after parsing.
     */
    public static class ConfigTokener extends JSONTokener {
        String jsonSource;
        
        public ConfigTokener(String json) {
            super(json);
            jsonSource = json;
        }
        
        public String getJsonSource() {
            return jsonSource;
        }
    }
    
}
