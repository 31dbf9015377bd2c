/*
 * Maps one row of the SQLite Issue table onto a record object and works out what the user can do
 * with that issue. Rows are read through populateFromCursor, either from the inherited query
 * helpers or from raw SQL in the static finders. They are written back by save, which uses two
 * statements compiled once and cached in static fields. getIssueState combines the stored purchase
 * and download fields with the install manager's live task state and the billing history to give
 * one STATE_ code, while the remaining methods delete an issue's dependent rows, mark issues
 * bought and add columns when the schema version rises.
 */
package com.bririlin.appstudio.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;

import com.selvevio.android.db.DatabaseException;
import com.selvevio.android.db.DbColumn;
import com.selvevio.android.http.db.ResourceRecord;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.billing.MarketHistory;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.constants.PurchaseMethods;
import com.bririlin.appstudio.event.EventCentre;
import com.bririlin.appstudio.install.InstallManager;
import com.bririlin.appstudio.install.IssueTaskState;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Issue extends ResourceRecord
{
    //----------------------------------------
    public static final int SUPPORT_BOTH_ORIENTATION = 2;
    /**
     * State codes returned by getIssueState; each value is distinct, so callers can switch on the
     * result.
     */
    public static final int STATE_DOWNLOADABLE = 0;
    public static final int STATE_DOWNLOADING = 1;
    public static final int STATE_INSTALLED = 2;

    public static final int STATE_PURCHASABLE = 3;
    public static final int STATE_UNZIPPING = 4;
    public static final int STATE_PARSING = 5;

    public static final int STATE_UPDATING = 6;

    //----------------------------------------
    @DbColumn
    public String identifier;

    /**
     * Each field marked DbColumn from here on is written in save, at a fixed bind position, and
     * read back in populateFromCursor, so a new column must be added in both places and in both
     * cached statements.
     */
    @DbColumn
    public String minAppVersion;

    /**
     * Orders the issue lists newest first, picks the latest issue at or before a cut-off in
     * mostRecentBefore, and is passed to the subscription check in isIssueFree.
     */
    @DbColumn
    public	Date publishedDate;

    /**
     * Any non-null value grants access in isIssueFree, and setMostRecentBeforeDateAsPurchased
     * fills it only while it is still null.
     */
    @DbColumn
    public	Date purchaseDate;

    /**
     * Non-null means the issue is on disk: getIssueState then reports STATE_INSTALLED unless the
     * install task is MODIFIED, and isDownloaded returns true.
     */
    @DbColumn
    public	Date downloadedDate;

    @DbColumn
    public	String landscapePreviewImageUrl;

    @DbColumn
    public	String landscapeThumbnailImageUrl;

    @DbColumn
    public	String portraitPreviewImageUrl;

    @DbColumn
    public	String portraitThumbnailImageUrl;

    /**
     * Nullable; isFree() reads null as false.
     */
    @DbColumn
    public	Boolean	isFree;

    @DbColumn
    public	String displayPrice;

    @DbColumn
    public String purchaseId;

    @DbColumn
    public String title;

    @DbColumn
    public String subtitle;

    @DbColumn
    public String description;

    /**
     * When set, with no install task and no downloaded date, getIssueState reports
     * STATE_DOWNLOADING.
     */
    @DbColumn
    public Long downloadManagerId;

    @DbColumn
    public String lastViewedPageId;

    /**
     * Nullable; isModified() reads null as false.
     */
    @DbColumn
    public Boolean	isModified;

    /**
     * Compiled once by getUpdateStatement and shared by the save of every Issue object.
     */
    public static SQLiteStatement updateStatement;

    /**
     * Compiled once by getInsertStatement and shared by the save of every Issue object.
     */
    public static SQLiteStatement insertStatement;

    /**
     * Soft-delete flag. allIssuesByPublishedDate and allIssuesForPublication drop rows where it is
     * true, but allPurchasableIssues, mostRecentBefore and the single-issue finders keep them.
     */
    @DbColumn
    public Boolean	isDeleted;

    @DbColumn
    public Boolean	autoDownload;

    @DbColumn
    public String retinaBundleUrl;

    /**
     * populateFromCursor fills only this config's _id and marks it lazy, so its other fields need
     * a refresh before use.
     */
    @DbColumn(cascadeSetNull=true)
    public	ApplicationConfig config;

    @DbColumn
    public String direction;

    /**
     * Stored as the integer code of a PurchaseMethods value; the typed getter and setter convert
     * in both directions.
     */
    @DbColumn
    public Integer purchaseMethod;

    /**
     * Cache for baseIssuePath. It stays null while identifier is null, so the path is computed
     * again on each call until an identifier exists.
     */
    private String calculatedBaseIssuePath;

    /**
     * Default constructor.
    */
    public Issue()
    {
        super();
    }

    private static final String TAG = "Issue";

    /**
     * Helper function to notifying that issue has been saved/updated in db.
     */
    public void notifySaved() {		
        // send notification for issue saved.
        EventCentre eventCentre = AppStudioCore.getEventCentre();
        // Listeners receive the identifier, not the row id, under the ISSUE_ID key of an
        // ISSUE_SAVED event.
        Bundle msgBundle = new Bundle();
        msgBundle.putString("ISSUE_ID", identifier);
        eventCentre.send("ISSUE_SAVED", msgBundle);
    }

    /**
     * Starts from the state of a never-downloaded issue: purchasable when in-app purchase is on,
     * downloadable otherwise. It then overrides that state in priority order: a MODIFIED task
     * gives updating, a downloaded date gives installed, any other task maps to unzipping, parsing
     * or downloading, a download id gives downloading, and a free or paid issue gives
     * downloadable. Example: purchase enabled, no task, no download id and a purchaseDate set
     * returns 0.
     */
    public int getIssueState(){
        int state = 0;
        if(Constants.ENABLE_IN_APP_PURCHASE){
            state = STATE_PURCHASABLE;
        }
        else{
            state = STATE_DOWNLOADABLE;
        }
        IssueTaskState installState = getInstallState();
        // MODIFIED is checked before downloadedDate, so an installed issue that is being updated
        // shows STATE_UPDATING rather than STATE_INSTALLED.
        if(installState!=null && installState==IssueTaskState.MODIFIED){
            state = STATE_UPDATING;
        }
        else if(downloadedDate != null){
            state = STATE_INSTALLED;
        }
        else if(installState!=null)
        {
            //purchased and waiting for download complete.
            switch(installState){
            // Both the finished download and the unzip in progress are reported as unzipping, so
            // the UI sees one state until unzipping ends.
            case DOWNLOAD_COMPLETE:
            case UNZIPPING:
                state = STATE_UNZIPPING;
                break;
            // A finished unzip and parsing in progress both count as parsing.
            case UNZIP_COMPLETE:
            case PARSING:
                state = STATE_PARSING;
                break;
            // Every other task state counts as downloading.
            default:
                state = STATE_DOWNLOADING;
                break;
            }
        }
        else if(downloadManagerId != null){
            state = STATE_DOWNLOADING;
        }
        else if(isIssueFree()){
            state = STATE_DOWNLOADABLE;
        }
        return state;
    }

    /**
     * True when the issue needs no payment: it is flagged free, has a null or empty purchase id,
     * already has a purchase date, is in the purchase history, or falls under a subscription.
     * Checks short-circuit left to right, so billing history is consulted only after the stored
     * fields fail, and config must be non-null when the subscription check is reached.
     */
    public boolean isIssueFree(){
        /*
        if issue is free or has no purchase id
        if issue is purchased already
        if issue is subscribed
         */
        return isFree() || purchaseId == null ||
               "".equals(purchaseId) || purchaseDate!=null ||
               MarketHistory.isPurchased(purchaseId) ||
               MarketHistory.isUnderSubscription(publishedDate, config._id);
    }

    /**
     * The install task state lives in the install manager, keyed by identifier, and is not stored
     * in the Issue row.
     */
    private IssueTaskState getInstallState(){
        InstallManager installManager = AppStudioCore.getInstance().getInstallManager();
        return installManager.getIssueTaskState(identifier);
    }

    /**
     * Loads lazily held fields first, then answers true only for STATE_INSTALLED; a
     * DatabaseException during the refresh is logged and gives false.
     */
    public boolean viewable(SQLiteDatabase db)
    {
        boolean result = false;
        try
        {
            refreshIfLazy(db);
            if (getIssueState() == STATE_INSTALLED)
            {
                result = true;
            }
        }
        catch (DatabaseException de)
        {
            Log.w(TAG, "Failed to check if the issue was viewable.", de);
        }
        return result;
    }

    /**
     * Passes a probe Issue holding only the identifier to the inherited selectAll and returns the
     * first match, or null when nothing matches or the query fails. When refreshIfLazy is true,
     * the found record also has its lazy fields loaded.
     */
    public static Issue issueForIdentifier(SQLiteDatabase db, String identifier, boolean refreshIfLazy)
    {
        Issue result = null;
        Issue queryIssue = new Issue();
        queryIssue.setIdentifier(identifier);
        try
        {
            List<Issue> issues = queryIssue.selectAll(db);
            if (issues.size() > 0)
            {
                result = issues.get(0);
                if (refreshIfLazy)
                {
                    result.refreshIfLazy(db);
                }

            }
        }
        catch (DatabaseException de)
        {
            Log.w(TAG, "Error trying to find and issue with identifier " + identifier, de);
        }
        return result;
    }

    /**
     * get Issue by purchase id
     * @param purchaseId
     * @return
     */
    public static Issue issueForPurchaseId(String purchaseId){
        Issue issue = null;
        Issue queryIssue = new Issue();
        queryIssue.setPurchaseId(purchaseId);
        Cursor cur = null;
        try{
            SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
            // Several issues may share a purchase id. The loop breaks after the first row, so the
            // one returned follows SQLite's row order. Any exception, including one from opening
            // the database, is logged and gives null.
            String query = "SELECT * FROM Issue WHERE purchaseId=?";
            cur = db.rawQuery(query, new String[] { purchaseId});
            while (cur.moveToNext()) {
                Issue found = new Issue();
                found.populateFromCursor(db, cur);
                issue = found;
                break;
            }
        }
        catch(Exception ex){
            Log.e(TAG,"fail to get issue identifier "+ex);
        }
        finally
        {
            if (cur != null && !cur.isClosed())
            {
                cur.close();
            }
        }
        return issue;
    }

    //deletes search data for this issue
    public void deleteSearchData(){
        // Search entries sit in a separate database and are removed by identifier rather than by
        // row id.
        SearchDatabaseHelper searchDb = AppStudioCore.getInstance().getSearchDatabaseHelper();
        searchDb.deleteRecordsById(getIdentifier());
    }


    /**
     * Deletes the ContentsInfo, Page and Content rows linked to this issue's _id in one
     * transaction, so all three deletes apply or none do, and any throwable gives false. The issue
     * must already be saved so that _id is set.
     */
    public boolean deleteContentsAndPages(SQLiteDatabase db)
    {
        boolean result = false;
        db.beginTransaction();
        try
        {
            db.delete("ContentsInfo", "issue=" + _id, null);
            db.delete("Page", "issue=" + _id, null);
            db.delete("Content", "issue=" + _id, null);
            // Marked successful only after all three deletes; endTransaction in finally commits in
            // that case and rolls back otherwise.
            db.setTransactionSuccessful();
            result = true;
        }
        catch (Throwable t)
        {
            Log.e(TAG, "Failed to delete issue content and pages", t);
        }
        finally
        {
            db.endTransaction();
        }
        return result;
    }
    /**
     * Bookmarks are tied to page identifiers, not to the issue, so this issue's page identifiers
     * are collected first and the BookMarks rows of each are then deleted. It must run before
     * deleteContentsAndPages removes the Page rows, or no pages are found and nothing is deleted.
     * An issue without pages deletes nothing and still returns true.
     */
    public boolean deleteBookmarks(SQLiteDatabase db)
    {
        boolean result = false;
        List<String> pageIdentifierList = new ArrayList<String>();
        try 
        {
            String query= "SELECT identifier FROM Page WHERE issue=?";
            Cursor bmkCursor =  db.rawQuery(query,new String[] { _id.toString() });
            while(bmkCursor.moveToNext()){
                String identifier = DbHelper.stringFromCursor(bmkCursor, "identifier");
                pageIdentifierList.add(identifier);
            }
            // The cursor is read fully into the list and closed before any delete runs.
            bmkCursor.close();
            for(String pageIdentifier : pageIdentifierList){
                db.delete("BookMarks","pageIdentifier=?",new String[] { pageIdentifier });
            }
            result = true;
        }
        catch (Exception e) {
            Log.e(TAG, "Fail to delete bookmarks"+e);
        }

        return result;
    }

    /**
     * Deletes the tag links first, found through a subquery on this issue's UserBookmark ids, and
     * only then the bookmarks. In the reverse order the subquery would find no ids and the
     * UserItemTags rows would stay.
     */
    public void deleteUserBookmarks(SQLiteDatabase db)
    {
        String deleteRelationshipsSql =
                "DELETE FROM UserItemTags WHERE userBookmark IN (" +
                "SELECT ub._id FROM UserBookmark AS ub WHERE ub.issue=?" +
                ")";
        SQLiteStatement deleteRelationships = db.compileStatement(deleteRelationshipsSql);
        DbHelper.bindLong(deleteRelationships, 1, getId());
        deleteRelationships.execute();
        db.delete("UserBookmark", "issue=?", new String[]{"" + getId()});
    }

    /**
     * Same two-step order as deleteUserBookmarks, here for UserNote rows and their tag links.
     */
    public void deleteUserNotes(SQLiteDatabase db)
    {
        String deleteRelationshipsSql =
                "DELETE FROM UserItemTags WHERE userNote IN (" +
                "SELECT un._id FROM UserNote AS un WHERE un.issue=?" +
                ")";
        SQLiteStatement deleteRelationships = db.compileStatement(deleteRelationshipsSql);
        DbHelper.bindLong(deleteRelationships, 1, getId());
        deleteRelationships.execute();
        db.delete("UserNote", "issue=?", new String[]{"" + getId()});
    }


    public boolean isDownloaded()
    {
        return downloadedDate != null;
    }

    public Long getDownloadManagerId() {
        return downloadManagerId;
    }
    public void setDownloadManagerId(Long downloadManagerId) {
        this.downloadManagerId = downloadManagerId;
    }

    public String getMinAppVersion() {
        return minAppVersion;
    }

    public void setMinAppVersion(String minAppVersion) {
        this.minAppVersion = minAppVersion;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    /**
     * Swaps each character other than a letter, digit or underscore for one underscore; for
     * example "vol.3 x" becomes "vol_3_x". Distinct identifiers such as "a-b" and "a.b" therefore
     * give the same name. A null identifier gives null.
     */
    public String identifierAsDirectoryName()
    {
        String result = null;
        if (identifier != null)
        {
            result = identifier.replaceAll("\\W", "_");
        }
        return result;
    }

    public String baseIssuePath(Context context)
    {
        // Computed once and cached, so changing identifier afterwards does not change the path
        // returned.
        if (calculatedBaseIssuePath == null)
        {
            String directoryName = identifierAsDirectoryName();
            if (directoryName != null)
            {
                calculatedBaseIssuePath = AppStudioCore.getInstance().getAppStudioFilesDirectory(null) +
                        File.separator + directoryName;
            }
        }
        return calculatedBaseIssuePath;
    }

    /**
     * Path of issue.xml inside the directory given by baseIssuePath.
     */
    public String issueXmlPath(Context context)
    {
        return baseIssuePath(context) + File.separator + "issue.xml";
    }

    /**
     * Path of issue.json inside the same issue directory.
     */
    public String issueJsonPath(Context context){
        return baseIssuePath(context) + File.separator + "issue.json";
    }

    public Date getPublishedDate() {
        return publishedDate;
    }

    public void setPublishedDate(Date publishedDate) {
        this.publishedDate = publishedDate;
    }

    public Date getPurchaseDate() {
        return purchaseDate;
    }

    public void setPurchaseDate(Date purchaseDate) {
        this.purchaseDate = purchaseDate;
    }

    public Date getDownloadedDate() {
        return downloadedDate;
    }

    public void setDownloadedDate(Date downloadedDate) {
        this.downloadedDate = downloadedDate;
    }

    public String getLandscapePreviewImageUrl() {
        return landscapePreviewImageUrl;
    }

    public void setLandscapePreviewImageUrl(String landscapePreviewImageUrl) {
        this.landscapePreviewImageUrl = landscapePreviewImageUrl;
    }

    public String getLandscapeThumbnailImageUrl() {
        return landscapeThumbnailImageUrl;
    }

    public void setLandscapeThumbnailImageUrl(String landscapeThumbnailImageUrl) {
        this.landscapeThumbnailImageUrl = landscapeThumbnailImageUrl;
    }

    public String getPortraitPreviewImageUrl() {
        return portraitPreviewImageUrl;
    }

    public void setPortraitPreviewImageUrl(String portraitPreviewImageUrl) {
        this.portraitPreviewImageUrl = portraitPreviewImageUrl;
    }

    public String getPortraitThumbnailImageUrl() {
        return portraitThumbnailImageUrl;
    }

    public void setPortraitThumbnailImageUrl(String portraitThumbnailImageUrl) {
        this.portraitThumbnailImageUrl = portraitThumbnailImageUrl;
    }

    /**
     * Null is read as false, here and in the other Boolean getters below.
     */
    public boolean isFree() {
        return (isFree != null) ? isFree : false;
    }
    public void setFree(Boolean isFree) {
        this.isFree = isFree;
    }

    public boolean isModified() {
        return (isModified != null) ? isModified : false;
    }
    public void setModified(Boolean isModified) {
        this.isModified = isModified;
    }
    
    public boolean isDeleted() {
        return (isDeleted != null) ? isDeleted : false;
    }
    public void setDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }
    
    public void setAutoDownload(boolean autoDownload) {
        this.autoDownload = autoDownload;
    }
    public boolean isAutoDownload() {
        return (autoDownload != null) ? autoDownload : false;
    }

    public String getDisplayPrice() {
        return displayPrice;
    }
    public void setDisplayPrice(String displayPrice) {
        this.displayPrice = displayPrice;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public void setPurchaseId(String purchaseId) {
        this.purchaseId = purchaseId;
    }

    /**
     * Null clears the stored code; otherwise the enum's integer code is stored, so the column
     * stays an integer.
     */
    public void setPurchaseMethod(PurchaseMethods paymentMode){
        if(paymentMode == null){
            this.purchaseMethod = null;
        }
        else{
            this.purchaseMethod = paymentMode.getCode();
        }
    }

    /**
     * Maps the stored code back through purchaseMethodsForCode, or returns null when no code is
     * stored.
     */
    public PurchaseMethods getPurchaseMethod(){
        return purchaseMethod!=null?PurchaseMethods.purchaseMethodsForCode(purchaseMethod):null;
    }

    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLastViewedPageId()
    {
        return lastViewedPageId;
    }
    public void setLastViewedPageId(String lastViewedPageId)
    {
        this.lastViewedPageId = lastViewedPageId;
    }

    public String getRetinaBundleUrl() {
        return retinaBundleUrl;
    }

    public void setRetinaBundleUrl(String retinaBundleUrl) {
        this.retinaBundleUrl = retinaBundleUrl;
    }
    
    public void setDirection(String dir) {
        direction = dir;
    }
    public String getDirection() {
        return direction;
    }
    
    /**
     * Reads every row newest first through the inherited query, then drops soft-deleted issues in
     * memory. A DatabaseException is logged and gives an empty list.
     */
    public static List<Issue> allIssuesByPublishedDate(SQLiteDatabase db)
    {
        ArrayList<Issue> result = new ArrayList<Issue>();
        try
        {
            Issue queryIssue = new Issue();
            List<Issue> all = queryIssue.query(db, null, null, null, null, null, "publishedDate DESC");
            for (Issue issue : all)
            {
                if (!issue.isDeleted())
                {
                    result.add(issue);
                }
            }
        }
        catch (DatabaseException de)
        {
            Log.w(TAG, "Failed to query issues", de);
        }
        return result;
    }

    /**
     * Filters out soft-deleted issues like allIssuesForPublication's sibling above, but only for
     * the given configuration's rows, and in SQLite's row order because there is no ORDER BY. Any
     * throwable is logged and the list built up to that point is returned.
     */
    public static List<Issue> allIssuesForPublication( SQLiteDatabase db, ApplicationConfig config)
    {
        ArrayList<Issue> result = new ArrayList<Issue>();
        Cursor cur  = null;
        try {
            String query = "SELECT * FROM Issue WHERE config=?";
            cur = db.rawQuery(query,new String[]{""+config._id});
            Issue issue = null;

            while(cur.moveToNext())
            {
                issue = new Issue();
                issue.populateFromCursor(db,cur);
                if(!issue.isDeleted()){
                    result.add(issue);
                }
            }
            // On the error path this line is skipped, and the guarded close in finally releases
            // the cursor instead.
            cur.close();
           
        } catch (Throwable t) {
            Log.w(TAG, "Failed to query issues", t);
        } 
        finally
        {
            if (cur != null && !cur.isClosed()){
                cur.close();
            }
        }
        return result;
    }

    /**
     * @param db
     * @return list of issues with a purchase id, sorted by descending published date
     */
    public static List<Issue> allPurchasableIssues(SQLiteDatabase db)
    {
        ArrayList<Issue> result = new ArrayList<Issue>();
        // TRIM also excludes ids made only of spaces. Unlike the other list methods, soft-deleted
        // issues are kept here.
        String query = "SELECT * FROM Issue WHERE purchaseId IS NOT NULL AND TRIM(purchaseId) <> '' ORDER BY publishedDate DESC";
        Cursor cur = null;
        try{
            cur = db.rawQuery(query, null);
            Issue issue = null;
            while(cur.moveToNext())
            {
                issue = new Issue();
                issue.populateFromCursor(db, cur);
                result.add(issue);
            }
            cur.close();

        } catch (DatabaseException e)
        {
            Log.w(TAG, "Failed to query issues ", e);
        }
        finally
        {
            if (cur != null && !cur.isClosed()){
                cur.close();
            }
        }
        return result;
    }

    /**
     * @param db
     * @param purchaseId
     * @param nextPurchaseDate
     * @return true if the matching issues were updated, false on a database error
     */
    public static boolean issuePurchased(SQLiteDatabase db, String purchaseId, Date nextPurchaseDate)
    {
        boolean result;
        try
        {
            Issue queryIssue = new Issue();
            queryIssue.setPurchaseId(purchaseId);
            List<Issue> matchingIssues = queryIssue.selectAllOnColumns(db, "purchaseId");
            for (Issue issue : matchingIssues)
            {
                issue.setPurchaseDate(nextPurchaseDate);
                issue.save(db);
            }
            result = true;
        }
        catch (DatabaseException de)
        {
            result = false;
            Log.e(TAG, "Failed to update issue with a purchase id: " + purchaseId, de);
        }

        return result;
    }
    /**
     * @param date The data that should limit the Issues to be marked as purchased
     * @param subsIdentifier Identifier of the subscription.
     * @throws DatabaseException A problem with the database.
     */
    public static void setMostRecentBeforeDateAsPurchased(Date date, String subsIdentifier)
            throws DatabaseException
    {
        // The second argument to subscriptionForIdentifier is passed as true. A null result makes
        // the overload below mark nothing.
        Subscription subscription = Subscription.subscriptionForIdentifier(subsIdentifier, true);
        setMostRecentBeforeDateAsPurchased(date, subscription);
    }
    /**
     * @param date The data that should limit the Issues to be marked as purchased
     * @param subscription Given subscription. If it has no config, all configurations will be taken into account.
     *                     If null, no issue is marked.
     * @throws DatabaseException A problem with the database.
     */
    public static void setMostRecentBeforeDateAsPurchased(Date date, Subscription subscription)
            throws DatabaseException
    {
        // Collects target configurations: only the subscription's own config, all configurations
        // when it has none, or none for a null subscription. For each, the newest issue published
        // at or before date gets the current time as purchase date, unless it already has one, and
        // is saved with an ISSUE_SAVED notification.
        SQLiteDatabase readDb = AppStudioCore.getInstance().getWritableDatabase();
        List<ApplicationConfig> configs = new ArrayList<ApplicationConfig>();
        if (subscription != null)
        {
            if (subscription.config != null)
            {
                configs.add(subscription.config);
            }
            else
            {
                configs = ApplicationConfig.allConfigs(readDb);
            }
        }
        List<Issue> mostRecentBefore = mostRecentBefore(readDb, date, configs);

        SQLiteDatabase writeDb = AppStudioCore.getInstance().getWritableDatabase();
        for (Issue mostRecent : mostRecentBefore)
        {
            // An existing purchase date is kept, so repeated calls do not move it.
            if (mostRecent.purchaseDate == null)
            {
                mostRecent.setPurchaseDate(new Date());
                mostRecent.save(writeDb, true);
            }
        }
    }
    /**
     * Runs one lookup per configuration, in the order given. Configurations without a qualifying
     * issue add nothing, so the list can be shorter than configs, and an empty configs list gives
     * an empty result.
     */
    public static List<Issue> mostRecentBefore(SQLiteDatabase db, Date date, List<ApplicationConfig> configs)
    {
        List<Issue> result = new ArrayList<Issue>();
        for (ApplicationConfig config : configs)
        {
            Issue mostRecent = mostRecentBefore(db, date, config._id);
            if (mostRecent != null)
            {
                result.add(mostRecent);
            }
        }
        return result;
    }
    /**
     * Returns the single latest issue of configId whose publishedDate is at or before date, or
     * null. Soft-deleted rows are not excluded. A null date or configId throws inside the try and
     * is logged, giving null.
     */
    public static Issue mostRecentBefore(SQLiteDatabase db, Date date, Long configId)
    {
        Issue result = null;
        Cursor cur = null;
        try
        {
            // The cut-off is bound as the date's millisecond count in text form.
            String dateString = "" + date.getTime();
            String query = "SELECT * FROM Issue " +
                    "WHERE config=? AND publishedDate <= ? " +
                    "ORDER BY publishedDate DESC LIMIT 1";
            cur = db.rawQuery(query, new String[]{configId.toString(), dateString});
            if (cur.moveToNext())
            {
                result = new Issue();
                result.populateFromCursor(db, cur);
            }
        }
        catch (Exception ex)
        {
            Log.w(TAG, "Failed to find an Issue.", ex);
        }
        finally
        {
            if (cur != null && !cur.isClosed())
            {
                cur.close();
            }
        }
        return result;
    }

    /**
     * Passes a probe ContentsInfo holding this issue and the orientation to the inherited
     * selectAll. On DatabaseException the stack trace is printed and an empty list is returned.
     */
    public List<ContentsInfo> getContentsInfoForVariation(SQLiteDatabase db, PageOrientation orientation)
    {
        List<ContentsInfo> result = new ArrayList<ContentsInfo>();
        ContentsInfo contentsInfo = new ContentsInfo();
        contentsInfo.setOrientation(orientation);
        contentsInfo.setIssue(this);
        try
        {
            result = contentsInfo.selectAll(db);
        }
        catch (DatabaseException e)
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same probe lookup as getContentsInfoForVariation, for Page rows of one orientation; an error
     * gives an empty list.
     */
    public List<Page> getPagesForVariation(SQLiteDatabase db, PageOrientation orientation)
    {
        List<Page> result = new ArrayList<Page>();
        Page page = new Page();
        page.setOrientation(orientation);
        page.setIssue(this);
        try
        {
            result = page.selectAll(db);
        }
        catch (DatabaseException e)
        {
            e.printStackTrace();
        }
        return result;
    }

    // Returns the orientation code shared by the first and last page of this issue,
    // or SUPPORT_BOTH_ORIENTATION when they differ, are unknown, or on error.
    public int getSupportedOrientation()
    {
        // Only the first and last rows the cursor yields are compared, and the query has no ORDER
        // BY, so pages in between are never checked. Example: two pages with different orientation
        // codes give SUPPORT_BOTH_ORIENTATION, while a single page yields its own code from both
        // reads.
        int result = SUPPORT_BOTH_ORIENTATION;
        Cursor cur = null;
        try
        {
            SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
            String query = "SELECT orientation FROM Page WHERE issue=?";
            cur =  db.rawQuery(query, new String[]{this._id.toString()});
            PageOrientation firstOrientation = null;
            PageOrientation lastOrientation = null;
            // We get the first page
            if (cur.moveToFirst())
            {
                Integer orientationInt = DbHelper.integerFromCursor(cur, "orientation");
                if (orientationInt != null)
                {
                    firstOrientation = PageOrientation.orientationForCode(orientationInt);
                }
            }
			
            // We get the last page
            if (cur.moveToLast())
            {
                Integer orientationInt = DbHelper.integerFromCursor(cur, "orientation");
                if (orientationInt != null)
                {
                    lastOrientation = PageOrientation.orientationForCode(orientationInt);
                }
            }
	
            if (firstOrientation == null || lastOrientation == null)
            {
                // Unknown orientation, e.g. when there are no pages:
                // applicable for both portrait and landscape orientations
                return result;
            }
			
            // Indeterminate result
            if (firstOrientation != lastOrientation)
            {
                // Returning from inside try still runs finally, so the cursor is closed on these
                // early paths too.
                return result;
            }
			
            result = firstOrientation.getCode();
        }
        catch (Exception ex)
        {
            Log.e(TAG, "failed to get supported orientation "+ ex);
        }
        finally
        {
            if (cur != null && !cur.isClosed())
            {
                cur.close();
            }
        }
        return result;
    }

    public PageOrientation getFirstPageOrientation()
    {
        // LIMIT 1 without ORDER BY gives whichever page row SQLite returns first. The result is
        // null when the issue has no pages, the stored code is null or the query fails.
        PageOrientation result = null;
        Cursor cur = null;
        try
        {
            //get the first page
            SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
            String query = "SELECT orientation FROM Page " +
                    "WHERE issue=? LIMIT 1";
            cur =  db.rawQuery(query, new String[]{this._id.toString()});
            // We get the first page
            if (cur.moveToFirst())
            {
                Integer orientationInt = DbHelper.integerFromCursor(cur, "orientation");
                if (orientationInt != null)
                {
                    result = PageOrientation.orientationForCode(orientationInt);
                }
            }
        }
        catch (Exception ex)
        {
            Log.e(TAG, "failed to get supported orientation "+ ex);
        }
        finally
        {
            if (cur != null && !cur.isClosed())
            {
                cur.close();
            }
        }
        return result;
    }

    public Page getFirstPage(SQLiteDatabase db)
    {
        // Loads the full Page row chosen the same way as in getFirstPageOrientation; null when the
        // issue has no pages or on any exception.
        Page result = null;
        Cursor cur = null;
        try
        {			
            String query = "SELECT * FROM Page WHERE issue=? LIMIT 1";
            cur =  db.rawQuery(query, new String[]{this._id.toString()});
            if (cur.moveToFirst())
            {
                result = new Page();
                result.populateFromCursor(db, cur);
            }
        }
        catch (Exception ex)
        {
            Log.e(TAG, "failed to get supported orientation "+ ex);
        }
        finally
        {
            if (cur != null && !cur.isClosed())
            {
                cur.close();
            }
        }
        return result;
    }

    @Override
    public int hashCode()
    {
        return super.hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        // Two issues are equal when their identifiers match, whatever their _id or other fields
        // hold; the Issue passed in must have a non-null identifier.
        if (!(obj instanceof Issue))
        {
            return false;
        }
        Issue issueObj = (Issue)obj;
        return issueObj.getIdentifier().equals(getIdentifier());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The inherited upgrade runs first. Each later block applies when upgrading from any
        // version below its threshold, so an upgrade from version 9 adds autoDownload,
        // retinaBundleUrl, config, direction and purchaseMethod, in that order.
        super.onUpgrade(db, oldVersion, newVersion);
        if(oldVersion <  5){
            db.execSQL(" ALTER TABLE Issue ADD description String");
        }
        if (oldVersion < 8)
        {
            db.execSQL(" ALTER TABLE Issue ADD COLUMN isModified boolean");
        }
        if (oldVersion < 9) {
            db.execSQL(" ALTER TABLE Issue ADD COLUMN isDeleted boolean");
        }
        if (oldVersion < 10)
        {
            db.execSQL(" ALTER TABLE Issue ADD COLUMN autoDownload boolean");
        }
        if (oldVersion < 15)
        {
            db.execSQL(" ALTER TABLE Issue ADD COLUMN retinaBundleUrl String");
        }
        if (oldVersion < 22) {
            db.execSQL("ALTER TABLE Issue ADD COLUMN config Integer");
            // When this returns an id, every existing row is assigned that configuration;
            // otherwise config stays null for old rows.
            Long theDefaultConfigId = ApplicationConfig.getDefaultRecordIdIfNotMultiPub(db);
            if (theDefaultConfigId != null) {
                db.execSQL("UPDATE Issue SET config=" + theDefaultConfigId);
            }
        }

        if(oldVersion < 23){
            db.execSQL("ALTER TABLE Issue ADD COLUMN direction String");
            db.execSQL("ALTER TABLE Issue ADD COLUMN purchaseMethod Integer");
        }
    }

    /**
     * The notification is sent only after save returns, so a DatabaseException skips it.
     */
    public Long save(SQLiteDatabase db, boolean notify) throws DatabaseException
    {
        Long result = save(db);
        if(notify)				
        	notifySaved();
        
        return result;
    }

    /**
     * Save this object to the database. Return the rowid of the inserted
     * object.
     * @param db The database to put it in.
     * @throws DatabaseException Error during the operation.
     */
    @Override
    public Long save(SQLiteDatabase db) throws DatabaseException
    {
        // Inserts when _id is null and updates otherwise, binding positions 1 to 28 in the column
        // order both cached statements list. Position 29 fills the update's WHERE identifier, so
        // an update finds its row by identifier, not by _id. Returns _id, which executeInsert
        // assigns on insert.
        SQLiteStatement stmt = null;
        if (_id == null)
        {
            stmt = getInsertStatement(db);
        }
        else
        {
            stmt = getUpdateStatement(db);
        }
        // The statement is shared by all Issue objects, so earlier bindings are cleared before
        // this object's values are bound.
        stmt.clearBindings();
        // Positions 1 to 4 hold the inherited resource fields; moving any index here must be
        // matched in getInsertStatement and getUpdateStatement.
        DbHelper.bindString(stmt, 1, url);
        DbHelper.bindString(stmt, 2, etag);
        DbHelper.bindDate(stmt, 3, lastModified);
        DbHelper.bindDate(stmt, 4, lastPolled);

        DbHelper.bindString(stmt, 5, minAppVersion);
        DbHelper.bindString(stmt, 6, identifier);

        DbHelper.bindDate(stmt, 7, publishedDate);
        DbHelper.bindDate(stmt, 8, purchaseDate);
        DbHelper.bindDate(stmt, 9, downloadedDate);

        DbHelper.bindString(stmt, 10, landscapePreviewImageUrl);
        DbHelper.bindString(stmt, 11, landscapeThumbnailImageUrl);
        DbHelper.bindString(stmt, 12, portraitPreviewImageUrl);
        DbHelper.bindString(stmt, 13, portraitThumbnailImageUrl);

        DbHelper.bindBoolean(stmt, 14, isFree);
        DbHelper.bindString(stmt, 15, displayPrice);
        DbHelper.bindString(stmt, 16, purchaseId);

        DbHelper.bindString(stmt, 17, title);
        DbHelper.bindString(stmt, 18, subtitle);
        DbHelper.bindString(stmt, 19, description);
        DbHelper.bindLong(stmt, 20, downloadManagerId);
        DbHelper.bindString(stmt, 21, lastViewedPageId);
        DbHelper.bindBoolean(stmt, 22, isModified);
        DbHelper.bindBoolean(stmt, 23, isDeleted);
        DbHelper.bindBoolean(stmt, 24, autoDownload);
        DbHelper.bindString(stmt, 25, retinaBundleUrl);
        DbHelper.bindActiveRecord(stmt, 26, config);
        DbHelper.bindString(stmt, 27, direction);
        DbHelper.bindInteger(stmt, 28, purchaseMethod);

        // Only the update statement has a 29th placeholder, so the identifier is bound there only
        // on this branch.
        if (_id != null)
        {
            DbHelper.bindString(stmt, 29, identifier);
            stmt.execute();
        }
        else
        {
            _id = stmt.executeInsert();
        }
        return _id;
    }

    @Override
    public void populateFromCursor(SQLiteDatabase db, Cursor cur) throws DatabaseException
    {
        // Reads back every column save writes, plus _id, so the cursor is expected to come from a
        // SELECT of whole Issue rows.
        _id = DbHelper.longFromCursor(cur, "_id");
        url = DbHelper.stringFromCursor(cur, "url");
        etag = DbHelper.stringFromCursor(cur, "etag");
        lastModified = DbHelper.dateFromCursor(cur, "lastModified");
        lastPolled = DbHelper.dateFromCursor(cur, "lastPolled");
        minAppVersion = DbHelper.stringFromCursor(cur, "minAppVersion");
        identifier = DbHelper.stringFromCursor(cur, "identifier");
        publishedDate = DbHelper.dateFromCursor(cur, "publishedDate");
        purchaseDate = DbHelper.dateFromCursor(cur, "purchaseDate");
        downloadedDate = DbHelper.dateFromCursor(cur, "downloadedDate");
        landscapePreviewImageUrl = DbHelper.stringFromCursor(cur, "landscapePreviewImageUrl");
        landscapeThumbnailImageUrl = DbHelper.stringFromCursor(cur, "landscapeThumbnailImageUrl");
        portraitPreviewImageUrl = DbHelper.stringFromCursor(cur, "portraitPreviewImageUrl");
        portraitThumbnailImageUrl = DbHelper.stringFromCursor(cur, "portraitThumbnailImageUrl");
        isFree = DbHelper.booleanFromCursor(cur, "isFree");
        displayPrice = DbHelper.stringFromCursor(cur, "displayPrice");
        purchaseId = DbHelper.stringFromCursor(cur, "purchaseId");
        title = DbHelper.stringFromCursor(cur, "title");
        subtitle = DbHelper.stringFromCursor(cur, "subtitle");
        description = DbHelper.stringFromCursor(cur, "description");
        downloadManagerId = DbHelper.longFromCursor(cur, "downloadManagerId");
        lastViewedPageId = DbHelper.stringFromCursor(cur, "lastViewedPageId");
        isModified = DbHelper.booleanFromCursor(cur, "isModified");
        isDeleted = DbHelper.booleanFromCursor(cur, "isDeleted");
        autoDownload = DbHelper.booleanFromCursor(cur, "autoDownload");
        retinaBundleUrl = DbHelper.stringFromCursor(cur, "retinaBundleUrl");
        direction = DbHelper.stringFromCursor(cur, "direction");
        purchaseMethod = DbHelper.integerFromCursor(cur,"purchaseMethod");

        // The config is created as a lazy stub holding only its id, so no second query runs here;
        // a null column leaves config unchanged.
        Long ownerConfig = DbHelper.longFromCursor(cur, "config");
        if (ownerConfig != null) {
            config = new ApplicationConfig();
            config._id = ownerConfig;
            config.setLazy(true);
        }

        handleOneToManyRelationships(db);
    }

    public static SQLiteStatement getInsertStatement(SQLiteDatabase db)
    {
        // Compiled on first use against the database passed at that time, then reused; its 28
        // placeholders line up with save's bind positions 1 to 28.
        if (insertStatement == null)
        {
            insertStatement = db.compileStatement("INSERT INTO Issue" +
                    " (url, etag, lastModified, lastPolled, " +
                    "minAppVersion, identifier, " +
                    "publishedDate, purchaseDate, downloadedDate, " +
                    "landscapePreviewImageUrl, landscapeThumbnailImageUrl, " +
                    "portraitPreviewImageUrl, portraitThumbnailImageUrl, " +
                    "isFree, displayPrice, purchaseId, " +
                    "title, subtitle, description, " +
                    "downloadManagerId, lastViewedPageId, isModified, isDeleted, autoDownload, retinaBundleUrl, config, " +
                    "direction, purchaseMethod" +
                    ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        }
        return insertStatement;
    }

    public static SQLiteStatement getUpdateStatement(SQLiteDatabase db)
    {
        if (updateStatement == null)
        {
            // Has 29 placeholders, 28 SET values plus the identifier in the WHERE clause, which
            // save binds last.
            updateStatement = db.compileStatement("UPDATE Issue" +
                    " SET " +
                    "url=?, etag=?, " +
                    "lastModified=?, lastPolled=?, " +
                    "minAppVersion=?, identifier=?, " +
                    "publishedDate=?, purchaseDate=?, downloadedDate=?, " +
                    "landscapePreviewImageUrl=?, landscapeThumbnailImageUrl=?, " +
                    "portraitPreviewImageUrl=?, portraitThumbnailImageUrl=?, " +
                    "isFree=?, displayPrice=?, purchaseId=?, " +
                    "title=?, subtitle=?, description=?, " +
                    "downloadManagerId=?, lastViewedPageId=?, isModified=?, isDeleted=?, autoDownload=?, retinaBundleUrl=?, config=?, direction=?, purchaseMethod=? " +
                    "WHERE identifier=?");
        }
        return updateStatement;
    }
}
