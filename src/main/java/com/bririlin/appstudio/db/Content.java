/*
 * Content rows are articles in an issue, linked to pages through the PageContent table by a
 * page-of-content number and an orientation. The page lookups try an exact page number in the
 * requested orientation first, then the nearest lower one; getPageForVariationOnMatchingContent
 * repeats that over each content row selectAll returns until one yields a page.
 * getContentsInfoForVariation walks the same links to collect the first page, section title and
 * multi-page flag. save and populateFromCursor use hand-written SQL with statements compiled once
 * and shared statically, whose bind indexes must follow the column order of both SQL strings. The
 * issue and section foreign keys come back as lazy stubs holding only an _id.
 */
package com.bririlin.appstudio.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.selvevio.android.db.ActiveRecord;
import com.selvevio.android.db.DatabaseException;
import com.selvevio.android.db.DbColumn;
import com.bririlin.appstudio.constants.ContentType;
import com.bririlin.appstudio.constants.PageOrientation;

import java.util.Date;
import java.util.List;

public class Content extends ActiveRecord
{

    @DbColumn
    public String identifier;
    @DbColumn
    public Integer issuePosition;
    @DbColumn
    public String title;
    @DbColumn
    public Issue issue;
    @DbColumn
    public String articleAbstract;
    @DbColumn
    public Date publishedDate;
    @DbColumn
    public Boolean read;
    @DbColumn
    public Section section;
    @DbColumn
    public Integer contentType;
    @DbColumn
    public String socialComment;
    @DbColumn
    public String socialUrl;
    @DbColumn
    public String socialImageUrl;
    
    /**
     * Compiled on first use and shared by every instance, so they stay bound to the database
     * passed on that first call.
     */
    public static SQLiteStatement insertStatement;
    public static SQLiteStatement updateStatement;
        
    /**
     * Larger than any gap expected between page numbers, so the first lower page found always
     * becomes the current nearest.
     */
    private static final int STARTING_VARIATION_DISTANCE = 999999;
    

    /**
     * Stops at the first content row whose lookup returns a page, refreshing each row from the
     * database before asking it.
     */
    public Page getPageForVariationOnMatchingContent(SQLiteDatabase db, PageOrientation orientation, Integer pageOfContentNumber) throws DatabaseException
    {
    	Page page = null;
    	
    	List<Content> allMatchingContent = selectAll(db);
        for (int item = 0; item < allMatchingContent.size() && page == null; item++)
        {
            Content content = allMatchingContent.get(item);
            content.refresh(db);
            page = content.getPageForVariation(db, orientation, pageOfContentNumber);
        }
    	
    	return page;
    }
    
    public Page getPageForVariation(SQLiteDatabase db, PageOrientation orientation, Integer pageOfContentNumber) throws DatabaseException
    {
    	Page page = null;

    	Cursor cursor = null;
        try
        {
            String sql = "SELECT p.* FROM " + "PageContent AS pc" + " INNER JOIN " + "Page AS p"
                    + " ON pc." + "page" + "=p._id" + " WHERE pc." + "content" + "=? AND pc."
                    + "pageOfContent" + "=? AND p." + "orientation" + "=?";
            // _id and pageOfContentNumber must be non-null or toString throws, so the content has
            // to be saved first; the orientation is passed as its code.
            cursor = db.rawQuery(sql, new String[] { _id.toString(), pageOfContentNumber.toString(), orientation.getCode() + "" });
            // Only the first matching row is used.
            if (cursor.moveToFirst())
            {
            	page = new Page();
            	page.populateFromCursor(db, cursor);
            }
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }
        // With no exact match, falls back to the nearest lower page in the same orientation.
        if (page == null)
        {
        	page = getNearestPageForVariation(db, orientation, pageOfContentNumber);
        }
        return page;
    }
    
    
    /*
     * if there is a variation available for the content, returns it otherwise picks the nearest lower page to the current page
     */
    private Page getNearestPageForVariation(SQLiteDatabase db, PageOrientation orientation, Integer pageOfContentNumber) throws DatabaseException
    {
    	Page page = null;

    	Cursor cursor = null;
    	// Holds the smallest gap below the requested number seen so far.
    	int currPageCounter =  STARTING_VARIATION_DISTANCE;

    	int nearestPageCursorPosition = -1;
        try
        {
            String sql = "SELECT p.*, pc." + "pageOfContent" + " FROM " + "PageContent AS pc" + " INNER JOIN " + "Page AS p"
                    + " ON pc." + "page" + "=p._id" + " WHERE pc." + "content" + "=? AND p." + "orientation" 
                    + "=?";
            cursor = db.rawQuery(sql, new String[] { _id.toString(), orientation.getCode() + "" });
            
            // The column index is looked up only when rows exist; with none, the loop below never
            // reads it.
            int pageOfContentColumnIndex=0;
            if (cursor.getCount()>0) {
            	pageOfContentColumnIndex = cursor.getColumnIndex("pageOfContent");
            }
            
            // step through the cursor looking for either a page exactly of the required number or the nearest lowest matching page.
            while (cursor.moveToNext() && page == null)
            {
            	int tmpPageOfContent = cursor.getInt(pageOfContentColumnIndex);
            	// The Integer is unboxed here, so this compares values, not references.
            	if (pageOfContentNumber==tmpPageOfContent)
            	{
                	// we have found an exact match, so we'll stop right here.
            		page = new Page();
                	page.populateFromCursor(db, cursor);
            	}
            	else if (pageOfContentNumber>tmpPageOfContent)
            	{
                	int tmpDistance = pageOfContentNumber - tmpPageOfContent;
                	// Strictly less, so on equal gaps the earlier row is kept.
                	if (tmpDistance<currPageCounter)
                	{
                		currPageCounter = tmpDistance;
                		// this is the current nearest page so save it
                		nearestPageCursorPosition = cursor.getPosition();
                	}
            	}
            }
            
            if (page == null)
            {
                if (nearestPageCursorPosition!=-1) 
                {
                	// got an entry to use from the cursor.
                	cursor.moveToPosition(nearestPageCursorPosition);
                	page = new Page();
                	page.populateFromCursor(db, cursor);
                }
            }
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }

    	return page;
    }


    /**
     * For each PageContent row of this content, its page is loaded and checked against the
     * orientation: pageOfContent 1 supplies the first page, the section title and the content's
     * title as the abstract, while any other number only sets the multiple-pages flag. Reading
     * stops once the info reports itself initialized.
     */
    public ContentsInfo getContentsInfoForVariation(SQLiteDatabase db, PageOrientation orientation) throws DatabaseException
    {
    	ContentsInfo info = new ContentsInfo();
    	
    	// The query runs outside the try, so if it throws there is no cursor to close.
    	Cursor cursor = db.rawQuery("SELECT * FROM PageContent WHERE content=?", new String[] { _id.toString() });
        try
        {
            while (cursor.moveToNext() && !info.initialized())
            {
                PageContent pageContent = new PageContent();
                pageContent.populateFromCursor(db, cursor);
                Page page = pageContent.getPage();
                // Pages from populateFromCursor may be lazy stubs, so each is refreshed before its
                // orientation is read.
                page.refreshIfLazy(db);
                if (page.getOrientation() == orientation)
                {
                	// pageOfContent == 1 --> this is the first page in the content, so no multi-page indicator
                	// any other pageOfContent --> this means there are more pages so indicate it.
                	if (pageContent.getPageOfContent().intValue() == 1)
                	{
                		info.setFirstPage(page);
		                
		                Content content = pageContent.getContent();
		                content.refreshIfLazy(db);
		                Section section = content.getSection();
		                if (section != null)
		                {
		                	section.refreshIfLazy(db);
		                	info.setSectionTitle(section.getTitle());
		                }
		                info.setAbstract(content.getTitle());
	                }
                	else {
                		info.setMultiplePages(true);
                	}
                }
            }
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }

    	return info;
    }
    
    
    
    
    
    /**
     * @return the contentType
     */
    public ContentType getContentType()
    {
    	// A null stored code stays null rather than being mapped to a type.
    	return contentType!=null ? ContentType.contentTypeForCode(contentType) : null;
    }


	/**
	 * @param contentType the contentType to set
	 */
	public void setContentType(ContentType contentType)
	{
		// The argument must not be null, since its code is read directly.
		this.contentType = contentType.getCode();
	}


	public String getIdentifier()
    {
        return identifier;
    }

    public void setIdentifier(String identifier)
    {
        this.identifier = identifier;
    }

    public Integer getIssuePosition()
    {
        return issuePosition;
    }

    public void setIssuePosition(Integer pageNumber)
    {
        this.issuePosition = pageNumber;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    /**
     * @return the issue
     */
    public Issue getIssue()
    {
        return issue;
    }

    /**
     * @param issue the issue to set
     */
    public void setIssue(Issue issue)
    {
        this.issue = issue;
    }


	/**
	 * @return the articleAbstract
	 */
	public String getArticleAbstract() {
		return articleAbstract;
	}


	/**
	 * @param articleAbstract the articleAbstract to set
	 */
	public void setArticleAbstract(String articleAbstract) {
		this.articleAbstract = articleAbstract;
	}


	/**
	 * @return the date
	 */
	public Date getPublishedDate() {
		return publishedDate;
	}


	/**
	 * @param date the date to set
	 */
	public void setPublishedDate(Date date) {
		this.publishedDate = date;
	}


	public Boolean getRead() {
		return read;
	}


	public void setRead(Boolean read) {
		this.read = read;
	}

    public Section getSection(){
    	return this.section;
    }
    
    public void setSection(Section section){
    	this.section = section;
    }
    
    public String getSocialComment() {
		return socialComment;
	}


	public void setSocialComment(String socialComment) {
		this.socialComment = socialComment;
	}
	
	public String getSocialUrl() {
		return socialUrl;
	}


	public void setSocialUrl(String socialUrl) {
		this.socialUrl = socialUrl;
	}

	public String getSocialImageUrl() {
		return socialImageUrl;
	}


	public void setSocialImageUrl(String socialImageUrl) {
		this.socialImageUrl = socialImageUrl;
	}
	

	@Override
    public Long save(SQLiteDatabase db) throws DatabaseException
    {
        SQLiteStatement statement;
        // A null _id means the row has never been stored, so it is inserted; otherwise the
        // existing row is updated.
        if (_id == null)
        {
            statement = getInsertStatement(db);
        }
        else
        {
            statement = getUpdateStatement(db);
        }

        // The statement is shared across instances, so values bound for the previous record are
        // cleared first.
        statement.clearBindings();
         
        // Indexes 1 to 12 follow the column order used in both the INSERT and UPDATE strings;
        // changing a column means changing all three together.
        DbHelper.bindInteger(statement, 1, contentType);
        DbHelper.bindString(statement, 2, identifier);
        DbHelper.bindInteger(statement, 3, issuePosition);
        DbHelper.bindString(statement, 4, title);
        DbHelper.bindActiveRecord(statement, 5, issue);
        DbHelper.bindString(statement, 6, articleAbstract);
        DbHelper.bindDate(statement, 7, publishedDate);
        DbHelper.bindBoolean(statement, 8, read);
         DbHelper.bindActiveRecord(statement, 9, section);
        DbHelper.bindString(statement, 10, socialComment);
        DbHelper.bindString(statement, 11, socialUrl);
        DbHelper.bindString(statement, 12, socialImageUrl);
       	
        if (_id != null)
        {
            // Index 13 fills the WHERE _id placeholder, which exists only in the UPDATE string.
            DbHelper.bindLong(statement, 13, (_id));
            statement.execute();
        }
        else
        {
            // The new row id is kept, so a later save of this object updates instead of inserting
            // again.
            _id = statement.executeInsert();
        }

        return _id;
    }
	
    @Override
    public void populateFromCursor(SQLiteDatabase db, Cursor cursor) throws DatabaseException
    {
        // Columns are read by name, so any cursor carrying these columns works, whatever their
        // order.
        this._id = DbHelper.longFromCursor(cursor, "_id");
        this.contentType = DbHelper.integerFromCursor(cursor, "contentType");
        this.identifier = DbHelper.stringFromCursor(cursor, "identifier");
        this.issuePosition = DbHelper.integerFromCursor(cursor, "issuePosition");
        this.title = DbHelper.stringFromCursor(cursor, "title");
        this.articleAbstract = DbHelper.stringFromCursor(cursor, "articleAbstract");
        this.publishedDate = DbHelper.dateFromCursor(cursor, "publishedDate");
        this.read = DbHelper.booleanFromCursor(cursor, "read");
        this.socialComment = DbHelper.stringFromCursor(cursor, "socialComment");
        this.socialUrl = DbHelper.stringFromCursor(cursor, "socialUrl");
        this.socialImageUrl = DbHelper.stringFromCursor(cursor, "socialImageUrl");
        
        // Each foreign key becomes a stub holding only _id and the lazy flag; callers call
        // refreshIfLazy before reading its other fields.
        Long fKey = DbHelper.longFromCursor(cursor, "issue");
        if (fKey != null)
        {
            this.issue = new Issue();
            this.issue._id = fKey;
            this.issue.setLazy(true);
        }
        
        fKey = DbHelper.longFromCursor(cursor, "section");
        if (fKey != null)
        {
            this.section = new Section();
            this.section._id = fKey;
            this.section.setLazy(true);
        }
        
        handleOneToManyRelationships(db);
    }

    public static SQLiteStatement getInsertStatement(SQLiteDatabase db)
    {
        if (insertStatement == null)
        {
            // The placeholders must follow this column order, which save mirrors with indexes 1 to
            // 12.
            String insert = "INSERT INTO " + "Content" + " (" + "contentType" + ", " + 
            		"identifier" + ", " + "issuePosition" + ", " + "title" + ", " + "issue" + ", " + "articleAbstract" + ", " + 
            		"publishedDate" + ", " + "read" + ", " + "section" + ", " +
            		"socialComment" + ", " + "socialUrl" + ", " + "socialImageUrl" +")"
                    + " VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";

            insertStatement = db.compileStatement(insert);
        }
        return insertStatement;
    }

    public static SQLiteStatement getUpdateStatement(SQLiteDatabase db)
    {
        if (updateStatement == null)
        {
            // Same column order as the insert, with _id appended as the last placeholder.
            String update = "UPDATE " + "Content" + " SET " + "contentType" + "=?, " + 
            		"identifier" + "=?, " + "issuePosition" + "=?, " + "title" + "=?, " + "issue" + "=?, " + 
            		"articleAbstract" + "=?, " + "publishedDate" + "=?, " + "read" + "=?, " + "section" + "=?, " +
            		"socialComment" + "=?, " + "socialUrl" + "=?, " + "socialImageUrl" + "=?" 
            		+ " WHERE _id=?";
            updateStatement = db.compileStatement(update);
        }
        return updateStatement;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        super.onUpgrade(db, oldVersion, newVersion);

        // Databases older than version 6 get the three social columns after the base upgrade has
        // run.
        if (oldVersion < 6)
        {
            {
                String sql = "ALTER TABLE Content ADD COLUMN socialComment STRING";
                db.execSQL(sql);
            }
            {
                String sql = "ALTER TABLE Content ADD COLUMN socialUrl STRING";
                db.execSQL(sql);
            }
            {
                String sql = "ALTER TABLE Content ADD COLUMN socialImageUrl STRING";
                db.execSQL(sql);
            }
        }
    }

	

}
