/*
 * Describes a Content row built from parsed JSON that also carries its tag titles and its links to
 * pages. Its first save writes the content row, then replaces its ContentTags rows, creating any
 * Tag the shared context does not know yet. While pages are saved, ParsedPage hands it the
 * PageContent rows that point at it. ParsedIssue then calls createContentsInfoForVariation once
 * per orientation, so every content must be saved before any page and every page before those
 * calls.
 */
package com.bririlin.appstudio.install.parser;

import android.database.sqlite.SQLiteDatabase;

import com.selvevio.android.db.DatabaseException;
import com.selvevio.android.db.DbAugmentedTable;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.db.Content;
import com.bririlin.appstudio.db.ContentTags;
import com.bririlin.appstudio.db.ContentsInfo;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.db.PageContent;
import com.bririlin.appstudio.db.Section;
import com.bririlin.appstudio.db.Tag;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@DbAugmentedTable()
public class ParsedContent extends Content {

    /**
     * Only the first save takes the parser path. Every later save goes straight to Content.save.
     */
    private boolean builtByParser = true;
    /**
     * A set, so a tag listed twice for one content produces only one ContentTags row.
     */
    private Set<String> tagTitles = new HashSet<String>();
    /**
     * Empty until pages are saved. createContentsInfoForVariation finds nothing if it runs
     * earlier.
     */
    protected List<PageContent> mParsedPageContent = new ArrayList<PageContent>();
    private IssueParserContext mParserContext;

    public ParsedContent(IssueParserContext parserContext) {
        mParserContext = parserContext;
    }

    public void addParsedPageContent(PageContent pageContent) {
        mParsedPageContent.add(pageContent);
    }

    public void setSectionTitle(String title) {
    }

    public void addTag(String tagTitle) {
        tagTitles.add(tagTitle);
    }

    @Override
    public Long save(SQLiteDatabase db) throws DatabaseException {
        if (!builtByParser) {
            return super.save(db);
        }
        // Only save once.
        builtByParser = false;
        if (identifier == null) {
            throw new DatabaseException("Cannot save Content without an identifier.");
        }

        // Relies on the base save having set _id, which the tag rows below reference.
        super.save(db);

        updateOrSaveTags(db);

        return _id;
    }
    
    
    /**
     * Deleting first makes a re-import replace the content's tags instead of adding to them. A
     * newly created Tag is saved and put into the shared map, so later contents with the same
     * title link to that same row instead of creating another.
     */
    private void updateOrSaveTags(SQLiteDatabase db) throws DatabaseException {
        // Remove existing tags.
        db.delete("ContentTags", "content=?", new String[]{"" + _id});
        // Add the tags.
        for (String tagName : tagTitles) {
            Tag tag = mParserContext.mTags.get(tagName);
            if (tag == null) {
                tag = new Tag();
                tag.setTitle(tagName);
                tag.save(db);
                mParserContext.mTags.put(tagName, tag);
            }
            ContentTags contentTags = new ContentTags();
            contentTags.setContent(this);
            contentTags.setTag(tag);
            contentTags.save(db);
        }
    }
    
    
    /**
     * Scans the collected links in the order pages were saved, and ends early once
     * result.initialized() reports true. If portrait links arrive as page 2 and then page 1, the
     * first sets multiple pages and the second sets the first page. A content with no page in this
     * orientation still gets a ContentsInfo that holds only the issue and orientation.
     */
    public void createContentsInfoForVariation(SQLiteDatabase db, PageOrientation orientation) throws DatabaseException {
        ContentsInfo result = new ContentsInfo();
        // Find the first page of the content for this variation.
        for (int i=0,n=mParsedPageContent.size();i<n && !result.initialized();i++) {
            PageContent pageContent = mParsedPageContent.get(i);
            Page candidatePage = pageContent.getPage();
            // We are only interested in the PageContent with the matching orientation...
            if (candidatePage.getOrientation() == orientation) {
                // ... and only the first page of the content.
                if (pageContent.getPageOfContent() == 1) {
                    result.setFirstPage(candidatePage);
                    Content content = pageContent.getContent();
                    Section section = content.getSection();
                    if (section != null) {
                        result.setSectionTitle(section.getTitle());
                    }
                    result.setAbstract(content.getTitle());
                } else {
                    result.setMultiplePages(true);
                }
            } 
        }
        result.setIssue(issue);
        result.setOrientation(orientation);
        result.save(db);
    }
}
