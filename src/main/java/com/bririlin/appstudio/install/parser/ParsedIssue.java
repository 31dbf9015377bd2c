/*
 * Root of the parsed object graph. It collects contents, pages and newly created sections while
 * IssueJsonParser walks the JSON, then writes them all in one transaction on its first save. The
 * save order matters. First comes the issue row, reusing the stored _id for its identifier, then
 * new sections, then contents gathered into an identifier map. Pages follow and use that map to
 * create PageContent links. Last, one ContentsInfo per content per orientation is written, which
 * needs those links. Font size and orientation are held as current values that addNewPage copies
 * onto each new page.
 */
package com.bririlin.appstudio.install.parser;

import android.database.sqlite.SQLiteDatabase;

import com.selvevio.android.db.DatabaseException;
import com.selvevio.android.db.DbAugmentedTable;
import com.bririlin.appstudio.constants.ContentType;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.Section;
import com.bririlin.appstudio.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@DbAugmentedTable()
public class ParsedIssue extends Issue {
    private static final String TAG = "ParsedIssue";

    /**
     * Cleared on the first save and set again if that save fails, so a failed attempt can be
     * repeated.
     */
    private boolean builtByParser = true;
    private List<ParsedContent> parsedContents = new ArrayList<ParsedContent>();
    private List<ParsedPage> parsedPages = new ArrayList<ParsedPage>();

    /**
     * Null until a variant supplies "fontSize", and null again after an unparseable one.
     */
    private Integer currentPageFontSize;
    private PageOrientation currentPageOrientation;

    /**
     * Holds only sections first created while parsing this issue. Sections already in the context
     * are reused without being saved again here.
     */
    protected Map<String, Section> mSections = new HashMap<String, Section>();
    private IssueParserContext mParserContext;

    public ParsedIssue(IssueParserContext context) {
        mParserContext = context;
    }

    public ParsedContent addNewContent(ContentType contentType, String identifier) {
        ParsedContent result = new ParsedContent(mParserContext);
        result.setIdentifier(identifier);
        result.setContentType(contentType);
        parsedContents.add(result);
        return result;
    }

    /**
     * Returns the most recently added content, or null before any was added.
     */
    public ParsedContent currentContent() {
        ParsedContent result = null;
        int size = parsedContents.size();
        if (size > 0) {
            result = parsedContents.get(size - 1);
        }
        return result;
    }

    /**
     * Looks up the shared context rather than this issue's own map, so two issues parsed with one
     * context get the same Section object for a title. A null title yields null.
     */
    public Section addOrGetSection(String title, String color) {
        Section result = null;
        if (title == null) {
            result = null;
        } else {
            result = mParserContext.mSections.get(title);
            if (result == null) {
                Section section = new Section();
                section.title = title;
                section.colour = color;
                result = section;
                mParserContext.mSections.put(title, section);
                mSections.put(title, section);
            }
        }
        return result;
    }

    public ParsedPage addNewPage(String url) {
        ParsedPage result = new ParsedPage();
        result.setFileUrl(url);
        // The current values are copied when the page is created, so a later variant changing them
        // does not alter earlier pages.
        result.setFontSize(currentPageFontSize);
        result.setOrientation(currentPageOrientation);
        parsedPages.add(result);
        return result;
    }

    public ParsedPage currentPage() {
        ParsedPage result = null;
        int size = parsedPages.size();
        if (size > 0) {
            result = parsedPages.get(size - 1);
        }
        return result;
    }

    /**
     * Reset before parsing, so a value such as "large" leaves the size null instead of keeping the
     * previous variant's size.
     */
    public void setCurrentPageFontSize(String fontSize) {
        currentPageFontSize = null;
        try {
            currentPageFontSize = Integer.valueOf(fontSize);
        } catch (NumberFormatException nfe) {
            Log.w(TAG, "Failed to set current font size to '" + fontSize + "'", nfe);
        }
    }

    public void setCurrentPageOrientation(String orientation) {
        currentPageOrientation = PageOrientation.orientationForName(orientation);
    }

    @Override
    public Long save(SQLiteDatabase db) throws DatabaseException {
        if (!builtByParser) {
            return super.save(db);
        }
        // Only save once.
        builtByParser = false;
        if (getIdentifier() == null) {
            throw new DatabaseException("Cannot save an Issue without an <id> element.");
        }

        db.beginTransaction();
        try {
            // For an identifier not yet stored, get returns null, so _id is null. Otherwise it is
            // the stored row's id.
            _id = mParserContext.mIssuesIdentifiers.get(identifier);
            // Save the Issue.
            super.save(db);

            updateOrSaveSections(db);

            // A map of all the parsed contents which aids creating relationships between Pages and Contents.
            Map<String, ParsedContent> parsedContents = updateOrSaveContents(db);
            updateOrSavePages(db, parsedContents);
            Set<String> keys = parsedContents.keySet();
            for (String key : keys) {
                ParsedContent parsedContent = parsedContents.get(key);
                // Both orientations are written for every content, whether or not it has pages in
                // each.
                parsedContent.createContentsInfoForVariation(db, PageOrientation.PORTRAIT);
                parsedContent.createContentsInfoForVariation(db, PageOrientation.LANDSCAPE);
            }

            db.setTransactionSuccessful();
        } catch (Throwable t) {
            // If an exception has occurred, we should allow another attempt to save this issue.
            builtByParser = true;
            throw new DatabaseException("Failed to save parsed issue " + getIdentifier(), t);
        } finally {
            db.endTransaction();
        }
        return _id;
    }

    void logTime(long start, String message) {
        long now = System.currentTimeMillis();
        Log.e("TIMING", message + " " + (now - start) + "ms");
    }

    private void updateOrSaveSections(SQLiteDatabase db) throws DatabaseException {
        Collection<Section> sectionSet = mSections.values();
        for (Section section : sectionSet) {
            section.save(db);
        }
    }

    /**
     * Keyed by identifier. If two contents share an id, the later one replaces the earlier in the
     * map, and pages link only to that later one.
     */
    private Map<String, ParsedContent> updateOrSaveContents(SQLiteDatabase db) throws DatabaseException {
        HashMap<String, ParsedContent> result = new HashMap<String, ParsedContent>();
        for (ParsedContent parsedContent : parsedContents) {
            parsedContent.setIssue(this);
            parsedContent.save(db);
            result.put(parsedContent.getIdentifier(), parsedContent);
        }
        return result;
    }

    /**
     * previousPage is the page saved immediately before in list order, even across variants.
     * setPreviousIfMatchingVariant receives null for the first page.
     */
    private void updateOrSavePages(SQLiteDatabase db, Map<String, ParsedContent> parsedContents) throws DatabaseException {
        ParsedPage previousPage = null;
        for (ParsedPage parsedPage : parsedPages) {
            parsedPage.setParsedContentMap(parsedContents);
            parsedPage.setIssue(this);
            parsedPage.setPreviousIfMatchingVariant(previousPage);
            parsedPage.save(db);
            previousPage = parsedPage;
        }
    }
}
